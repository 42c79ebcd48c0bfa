/*
 * Gathers the patch results and analysis report produced by one binary action; getStatus folds the
 * results into a single success or failure.
 */
package oracle.opatchauto.core.binary.action;

import java.util.ArrayList;
import java.util.List;

import oracle.opatch.opatchsdk.IAnalysisReport;
import oracle.opatchauto.core.binary.PatchResult;

public class ActionResult {

    /**
     * Package-private, so only classes in this package can inspect the status directly.
     */
    enum Status {SUCCESS, FAILED}

    private List<PatchResult> patchResultList = new ArrayList<PatchResult>();
    private IAnalysisReport report;

    public ActionResult() {
    }

    public void addPatchResult( PatchResult result) {
        // Guards against a null list, which would otherwise make indexOf throw.
        if (patchResultList == null) {
            patchResultList = new ArrayList<PatchResult>();
        }
        // indexOf uses PatchResult.equals, so an equal result replaces the earlier one in place
        // and keeps its position.
        int index = patchResultList.indexOf(result);
        if (index == -1) {
            patchResultList.add(result);
        }
        else {
            patchResultList.set(index, result);
        }
    }

    public List<PatchResult> getPatchResultList() {
        return patchResultList;
    }

    public IAnalysisReport getAnalysisReport() {
        return report;
    }

    public void setAnalysisReport( IAnalysisReport report) {
        this.report = report;
    }

    // Check the results of all the patches
    // and figure out the status
    public Status getStatus() {
        // No results count as success; one FAILED result is enough for failure.
        Status status = Status.SUCCESS;

        if (patchResultList != null) {
            for (PatchResult result: patchResultList) {
                // Each result must have a non-null status, since equals is called on it.
                if (result.getResult().equals(PatchResult.FAILED)) {
                    status = Status.FAILED;
                    break;
                }
            }
        }

        return status;
    }
}
