/*
 * Shared base for actions that commit patches in two steps on one target. When phase one has not
 * run yet, a subclass calls analyzeAndPreparePatches to analyze with home preparation switched on.
 * It then calls getUpdatedPatchBag to turn the SUCCESSFUL analysis results into a new bag, and
 * commits that bag. After a successful commit, updateSystemPatchInformation records subpatch IDs.
 * If the bag cannot be built, failSuccessfulResults marks those results failed instead.
 */
package oracle.opatchauto.core.binary.action;

import com.oracle.cie.common.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.opatch.opatchsdk.OPatchContext;
import oracle.opatch.opatchsdk.OPatchException;
import oracle.opatch.opatchsdk.OPatchPatch;
import oracle.opatch.opatchsdk.OPatchTarget;
import oracle.opatchauto.core.binary.OACLogger;
import oracle.opatchauto.core.binary.OPatchAutoBinaryUtil;
import oracle.opatchauto.core.binary.PatchResult;
import oracle.opatchauto.core.binary.PatchingSessionOptions;
import oracle.opatchauto.core.binary.systempatch.SystemPatchInformationLoader;

/**
 * Declares no execute of its own; each concrete subclass supplies it and calls these helpers in
 * the order above.
 */
public abstract class CASAction implements BinaryAction {

    /**
     * Stores subpatch IDs only when the loader finds a system patch ID for this list; on null
     * nothing is written. IDs are collected one per patch, in list order, so a list of three
     * patches stores three IDs under the one system patch.
     */
    protected void updateSystemPatchInformation(String oracleHome, List<OPatchPatch> patchList, boolean isRollback) {
        SystemPatchInformationLoader instance =  SystemPatchInformationLoader.getInstance();
        String systempatchID = instance.getSystemPatchID(patchList, isRollback);
        if (systempatchID != null) {
            List<String> patchIDList = new ArrayList<String>();
            for (OPatchPatch patch : patchList) {
                patchIDList.add(patch.getPatchId());
            }

            instance.updateSubpatchInformationStore(oracleHome, systempatchID, patchIDList, isRollback);

        }
    }

    /**
     * When the patches to commit cannot be read, the error is logged and the results marked
     * SUCCESSFUL by the analysis are marked failed, as nothing is committed for them.
     */
    protected void failSuccessfulResults(ActionResult actionResult, OPatchException e) {
        OACLogger.printStackTrace(e);
        for (PatchResult result : actionResult.getPatchResultList()) {
            // Only SUCCESSFUL results change; results already failed or skipped keep their own
            // reason.
            if (PatchResult.SUCCESSFUL.equals(result.getResult())) {
                result.setResultAsFail();
                result.setReason("Failed during Patching: " + e.toString());
            }
        }
    }

    /**
     * Builds a bag from the SUCCESSFUL results only. A result without a location is treated as a
     * rollback by ID and looked up among installed active patches; if none is found it is dropped
     * silently. A result with a location adds one entry to the location list but possibly several
     * patch objects. For example, a composite with 3 subpatches plus one ID rollback gives 4 patch
     * objects, 1 location and 1 ID, so the three lists need not match in length.
     */
    protected PatchBag getUpdatedPatchBag(ActionResult actionResult, OPatchContext context) throws OPatchException {
        List<String> patchLocationList = new ArrayList<String>();
        List<String> rollbackIDList = new ArrayList<String>();
        List<OPatchPatch> patchList = new ArrayList<OPatchPatch>();
        OPatchPatch patch;

        // Updating the patchbag based on the results
        List<PatchResult> patchResultList = actionResult.getPatchResultList();
        for (PatchResult result : patchResultList) {

            if (PatchResult.SUCCESSFUL.equals(result.getResult())) {// Add only the successfully executed patches on to the patchlist
                if (StringUtil.isNullOrEmpty(result.getPatchLocn(), true)) {
                    // will be executed for rollback action
                    OPatchPatch tempPatch = context.getInstalledActivePatch(result.getPatchID());
                    if (tempPatch != null) {
                        patchList.add(tempPatch);
                        rollbackIDList.add(result.getPatchID());
                    }
                } else {
                    String patchLoc = result.getPatchLocn();
                    boolean isComposite = OPatchAutoBinaryUtil.isComposite(patchLoc);
                    // A composite location expands into all of its patches, so the commit covers
                    // each subpatch.
                    if (isComposite) {
                        OPatchPatch[] patchArray = OPatchPatch.getPatches(patchLoc);
                        patchList.addAll(Arrays.asList(patchArray));
                    } else {
                        patch = new OPatchPatch(patchLoc);
                        patchList.add(patch);
                    }
                    patchLocationList.add(result.getPatchLocn());// This can be used later if needed to get the pr for
                                                                 // only the executed patches
                }
            } // end of if
        } // end of for
        // Constructor order is locations, rollback IDs, then patch objects.
        return new PatchBag(patchLocationList, rollbackIDList, patchList);
    }

    /**
     * Picks OnlineAnalyzeAction when the session stops on prerequisite failure, otherwise
     * AutoUpdateAnalyzeAction; both get the same direction flag.
     */
    protected ActionResult analyzeAndPreparePatches(OPatchTarget target, PatchingSessionOptions sessionOptions,
            PatchBag patchbag, boolean isRollBack) {
        BinaryAction analyzeAction = null;
        if (sessionOptions.getStopOnPrereqFailure()) {
            analyzeAction = new OnlineAnalyzeAction(isRollBack);
        } else {
            analyzeAction = new AutoUpdateAnalyzeAction(isRollBack);
        }
        // This sets prepare-home on the caller's own options object, so the change stays on it
        // after this method returns.
        sessionOptions.setPrepareHome(true);

        PatchParamBag paramBag = new PatchParamBag();
        paramBag.setTarget(target);
        paramBag.setPatchbag(patchbag);
        paramBag.setSessionOptions(sessionOptions);

        return analyzeAction.execute(paramBag);
    }

}
