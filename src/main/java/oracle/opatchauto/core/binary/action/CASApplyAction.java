/*
 * Applies a bag of patches to one target through the commit call. If the target reports phase one
 * already run for these patches, it commits at once. Otherwise it analyzes and prepares first,
 * then commits only the patches that passed analysis. Results and console messages are produced
 * per patch location in the bag.
 */
package oracle.opatchauto.core.binary.action;

import java.util.ArrayList;
import java.util.List;

import oracle.opatch.opatchsdk.OPatchException;
import oracle.opatch.opatchsdk.OPatchPatch;
import oracle.opatch.opatchsdk.OPatchTarget;
import oracle.opatchauto.core.binary.OACLogger;
import oracle.opatchauto.core.binary.OPatchAutoBinaryUtil;
import oracle.opatchauto.core.binary.PatchResult;
import oracle.opatchauto.core.binary.PatchingSessionOptions;

public class CASApplyAction extends CASAction {

    /**
     * Only select which console message printPatchDetails writes: before or after the commit.
     */
    private static final byte APPLYING = 0;
    private static final byte APPLIED = 1;

    @Override
    public ActionResult execute(PatchParamBag paramBag) {
        OPatchTarget target = paramBag.getTarget();
        PatchingSessionOptions sessionOptions = paramBag.getSessionOptions();
        PatchBag patchbag = paramBag.getPatchbag();
        ActionResult actionResult = new ActionResult();

        List<OPatchPatch> patchList = patchbag.getPatchObjList();
        // Phase one is checked against the incoming bag's patches, not the analyzed subset.
        boolean hasRunPhaseOne = target.hasRunPhaseOne(patchList.toArray(new OPatchPatch[patchList.size()]));
        OACLogger.info("Has phase one executed for patches for target " + target.getOracleHome() + ":" + hasRunPhaseOne);

        if (hasRunPhaseOne) {
            actionResult = applyPatches(target, patchbag);
        } else {
            OACLogger.info("Analyzing patches before CAS apply");

            actionResult = analyzeAndPreparePatches(target, sessionOptions, patchbag, false);

            // A FAILED analysis is returned as the result and nothing is committed.
            if (actionResult.getStatus() != ActionResult.Status.FAILED) {
                try{
                    // If building the bag throws, the patches that passed analysis are marked
                    // failed and nothing is committed.
                    PatchBag updatedPatchBag = getUpdatedPatchBag(actionResult, paramBag.getContext());
                    actionResult = applyPatches(target, updatedPatchBag);
                } catch (OPatchException e) {
                    failSuccessfulResults(actionResult, e);
                }
            }
        }
        return actionResult;
    }

    /**
     * Commits all patches in one napplyCommit call. On success the system patch store is updated
     * and each location gets a successful result. On OPatchException each location gets a failed
     * result, all pointing to the same session log file.
     */
    private ActionResult applyPatches(OPatchTarget target, PatchBag patchbag) {
        OACLogger.info("Committing patches apply");

        ActionResult actionResult = new ActionResult();
        List<PatchResult> resultList = new ArrayList<PatchResult>();

        List<OPatchPatch> patchList = patchbag.getPatchObjList();

        printPatchDetails(patchbag, APPLYING);

        try {
            target.napplyCommit(patchList.toArray(new OPatchPatch[patchList.size()]));
            // Runs only after the commit returns without an exception, so failed applies never
            // touch the subpatch store.
            updateSystemPatchInformation(target.getOracleHome(), patchList, false);

            // Results follow the location list, so a composite location yields one result, not one
            // per subpatch.
            resultList = createPatchResult(patchbag, target.getLastSessionLogFile(), null);

            printPatchDetails(patchbag, APPLIED);
        } catch (OPatchException e) {
            resultList = createPatchResult(patchbag, target.getLastSessionLogFile(), e);
        }

        for (PatchResult result : resultList) {
            actionResult.addPatchResult(result);
        }
        return actionResult;
    }

    private void printPatchDetails(PatchBag patchbag, byte status) {

        List<String> patchLocationList = patchbag.getPatchLocationList();

        if (!patchLocationList.isEmpty()) {
            for (String patchLoc : patchLocationList) {
                if (status == APPLYING) {
                    OACLogger.console("Applying patch " + patchLoc + "...\n");
                } else {
                    OACLogger.console("Patch " + patchLoc + " applied.");
                }
            }
        }
    }

    /**
     * An empty location list gives an empty result list, so the returned ActionResult then holds
     * no patch results. Rollback IDs in the bag are not reported here.
     */
    private List<PatchResult> createPatchResult(PatchBag patchbag, String logFile, Exception e) {
        List<PatchResult> patchResultList = new ArrayList<PatchResult>();
        List<String> patchLocationList = patchbag.getPatchLocationList();

        if (!patchLocationList.isEmpty()) {
            for (String patchLoc : patchLocationList) {
                PatchResult result = null;
                if (e != null) {
                    result = OPatchAutoBinaryUtil.buildFailedPR(patchLoc, "Failed during Patching: ", e, logFile);
                } else {
                    result = OPatchAutoBinaryUtil.buildSuccessfulPR(patchLoc, logFile);
                }
                patchResultList.add(result);
            }
        }
        return patchResultList;
    }
}
