/*
 * Runs online analysis on a patch bag, possibly several times. When isCASEnabled is true, each
 * round removes the failed patches from the bag and analyzes the rest again. It stops when a round
 * has no failures or the bag is empty. Failed results from every round and all results of the last
 * complete round are merged into one ActionResult, which carries only the last round's report. The
 * bag passed in is changed in place.
 */
package oracle.opatchauto.core.binary.action;

import com.oracle.cie.common.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import oracle.opatchauto.core.binary.OACLogger;
import oracle.opatchauto.core.binary.OPatchAutoBinaryUtil;
import oracle.opatchauto.core.binary.PatchResult;

/**
 * AutoUpdateAnalyzeAction class run analyze process for a given inner patchbag. 
 * Check whether any patch failed during OPatchSession analysis phase. 
 * If any patch failed then it run analysis only for passed patches and detailsfailure information for failed patches.
 * The ActionResult have the analysis report and result.
 */
public class AutoUpdateAnalyzeAction implements BinaryAction {
    
    private final boolean isRollback;

    public AutoUpdateAnalyzeAction( boolean isRollback){
        this.isRollback = isRollback;
    }

    public ActionResult execute(PatchParamBag paramBag) {
        PatchBag patchbag = paramBag.getPatchbag();
        ActionResult autoUpdateAnalyzeResult = new ActionResult();

        // One OnlineAnalyzeAction is reused for every round, each round reading the bag as it
        // stands after earlier removals.
        OnlineAnalyzeAction analyzeAction = new OnlineAnalyzeAction(isRollback);

        boolean analysisCompleted= false;

        while(!analysisCompleted) {
            ActionResult analyzeResult = analyzeAction.execute(paramBag);

            //gets list of patchResult for failed patches
            List<PatchResult> failedpatchResultList = getFailedPatchDetails(analyzeResult);

            // Without CAS, failures are kept and the first round's results and report are taken as
            // final.
            if((OPatchAutoBinaryUtil.isCASEnabled() && !failedpatchResultList.isEmpty())) {
                for(PatchResult failedResult : failedpatchResultList) {

                    autoUpdateAnalyzeResult.addPatchResult(failedResult);
                    // A blank location marks an ID-based result, so the patch is removed from the
                    // ID list; otherwise it is removed by location, and the next round no longer
                    // analyzes it.
                    if(StringUtil.isNullOrEmpty(failedResult.getPatchLocn(), true)) {
                        patchbag.getPatchIDList().remove(failedResult.getPatchID());
                    } else {
                        patchbag.getPatchLocationList().remove(failedResult.getPatchLocn());
                    }
                }
            } else {
                for(PatchResult result: analyzeResult.getPatchResultList()) {
                    autoUpdateAnalyzeResult.addPatchResult(result);
                }

                // Only the report from the round that ends the loop is kept.
                autoUpdateAnalyzeResult.setAnalysisReport(analyzeResult.getAnalysisReport());
                analysisCompleted = true;
            }
            // If every patch failed and was removed, the loop ends here with no report set, so the
            // merged result's report stays null.
            if(patchbag.getPatchLocationList().isEmpty() && patchbag.getPatchIDList().isEmpty()) {
                analysisCompleted = true;
            }
        }

        return autoUpdateAnalyzeResult;
    }

    private List<PatchResult> getFailedPatchDetails(ActionResult analyzeResult) {

        List<PatchResult> failedpatchList = new ArrayList<PatchResult>();

        for(PatchResult result: analyzeResult.getPatchResultList()) {
            if(result.getResult().equals(PatchResult.FAILED)) {
                failedpatchList.add(result);
            }

        }
        OACLogger.info("Failed patch result list:" + failedpatchList);
        return failedpatchList;
    }
}
