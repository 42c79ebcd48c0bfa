/*
 * Carries the inputs a binary action needs: target, session options, patch batch and OPatch
 * context. Callers set these before running an action, and OnlineAnalyzeAction reads the target,
 * options and PatchBag. It also collects analysis results across calls, so results from several
 * runs can be gathered in one list.
 */
package oracle.opatchauto.core.binary.action;

import java.util.ArrayList;
import java.util.List;

import oracle.opatch.opatchsdk.OPatchContext;
import oracle.opatch.opatchsdk.OPatchTarget;
import oracle.opatchauto.core.binary.PatchResult;
import oracle.opatchauto.core.binary.PatchingSessionOptions;

public class PatchParamBag {

    private OPatchTarget target;
    private PatchingSessionOptions sessionOptions;
    private PatchBag patchbag;
    private List<PatchResult> analyzedResult;
    private OPatchContext context;

    public OPatchContext getContext() {
        return context;
    }

    public void setContext(OPatchContext context) {
        this.context = context;
    }

    public OPatchTarget getTarget() {
        return target;
    }

    public void setTarget(OPatchTarget target) {
        this.target = target;
    }

    public PatchingSessionOptions getSessionOptions() {
        return sessionOptions;
    }

    public void setSessionOptions(PatchingSessionOptions sessionOptions) {
        this.sessionOptions = sessionOptions;
    }

    public PatchBag getPatchbag() {
        return patchbag;
    }

    public void setPatchbag(PatchBag patchbag) {
        this.patchbag = patchbag;
    }

    public List<PatchResult> getAnalyzedResult() {
        return analyzedResult;
    }

    /**
     * Appends rather than replaces: the list is created on the first call, and later calls add to
     * it, so two calls with two results each leave four. Passing null throws from addAll.
     */
    public void setAnalyzedResult(List<PatchResult> analyzedResult) {
        if (this.analyzedResult == null) {
            this.analyzedResult = new ArrayList<PatchResult>();
        }
        this.analyzedResult.addAll(analyzedResult);
    }

}
