/*
 * Rolls back a bag of patches on one target through the commit call, mirroring the apply flow. It
 * commits directly when phase one has run, else it analyzes and prepares first and rolls back only
 * the patches that passed. Unlike apply, the bag can name patches both by location and by
 * installed patch ID. Its messages and results cover both kinds.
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

public class CASRollbackAction extends CASAction {

    /**
     * Only select the before or after console message in printPatchDetails.
     */
    private static final byte ROLLINGBACK = 0;
    private static final byte ROLLEDBACK = 1;

    @Override
    public ActionResult execute(PatchParamBag paramBag) {
        OPatchTarget target = paramBag.getTarget();
        PatchingSessionOptions sessionOptions = paramBag.getSessionOptions();
        PatchBag patchbag = paramBag.getPatchbag();
        ActionResult actionResult = new ActionResult();

        List<OPatchPatch> patchList = patchbag.getPatchObjList();
        // Phase one is checked against the incoming bag's patch objects.
        boolean hasRunPhaseOne = target.hasRunPhaseOne(patchList.toArray(new OPatchPatch[patchList.size()]));
        OACLogger.info("Has phase one executed for patches for target " + target.getOracleHome() + ":" + hasRunPhaseOne);

        if (hasRunPhaseOne) {
            actionResult = rollBackPatches(target, patchbag);
        } else {
            OACLogger.info("Analyzing patches before CAS rollback");
            actionResult = analyzeAndPreparePatches(target, sessionOptions, patchbag, true);
            // A FAILED analysis is returned unchanged and no rollback is committed.
            if (actionResult.getStatus() != ActionResult.Status.FAILED) {
                try{
                    // Bags built here hold IDs for rollbacks by ID and locations for rollbacks by
                    // location. If building the bag throws, the patches that passed analysis are
                    // marked failed and nothing is rolled back.
                    PatchBag updatedPatchBag = getUpdatedPatchBag(actionResult, paramBag.getContext());
                    actionResult = rollBackPatches(target, updatedPatchBag);
                } catch (OPatchException e) {
                    failSuccessfulResults(actionResult, e);
                }
            }
        }

        return actionResult;
    }

    /**
     * Rolls back all patches in one nrollbackCommit call. Success updates the system patch store
     * with the rollback flag set; an OPatchException turns every location and ID into a failed
     * result sharing the last session log file.
     */
    private ActionResult rollBackPatches(OPatchTarget target, PatchBag patchbag) {
        OACLogger.info("Committing patches rollback");

        ActionResult actionResult = new ActionResult();
        List<PatchResult> resultList = new ArrayList<PatchResult>();

        List<OPatchPatch> patchList = patchbag.getPatchObjList();

        printPatchDetails(patchbag, ROLLINGBACK);

        try {
            target.nrollbackCommit(patchList.toArray(new OPatchPatch[patchList.size()]));
            // Runs only when the rollback commit did not throw.
            updateSystemPatchInformation(target.getOracleHome(), patchList, true);

            resultList = createPatchResult(patchbag, target.getLastSessionLogFile(), null);

            printPatchDetails(patchbag, ROLLEDBACK);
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
        List<String> rollbackIDList = patchbag.getPatchIDList();

        // Locations win: IDs are printed only when the bag has no locations. A bag with one
        // location and two IDs prints one line per phase.
        if (!patchLocationList.isEmpty()) {
            for (String patchLoc : patchLocationList) {
                if (status == ROLLINGBACK) {
                    OACLogger.console("Rolling back patch " + patchLoc + "...\n");
                } else {
                    OACLogger.console("Patch " + patchLoc + " rolled back.");
                }
            }
        } else {
            for (String id : rollbackIDList) {
                if (status == ROLLINGBACK) {
                    OACLogger.console("Rolling back patch " + id + "...\n");
                } else {
                    OACLogger.console("Patch " + id + " rolled back.");
                }
            }
        }

    }

    /**
     * Reports every location first, then every ID, so both lists contribute. For a bag with 1
     * location and 2 IDs this returns 3 results, all failed when e is non-null. Both empty gives
     * an empty list.
     */
    private List<PatchResult> createPatchResult(PatchBag patchbag, String logFile, Exception e) {
        List<PatchResult> patchResultList = new ArrayList<PatchResult>();
        List<String> patchLocationList = patchbag.getPatchLocationList();
        List<String> rollbackIDList = patchbag.getPatchIDList();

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

        // ID-based results use the ID builders because these entries have no patch location.
        if (!rollbackIDList.isEmpty()) {
            for (String id : rollbackIDList) {
                PatchResult result = null;
                if (e != null) {
                    result = OPatchAutoBinaryUtil.buildFailedPRwithID(id, "Failed during Patching: ", e, logFile);
                } else {
                    result = OPatchAutoBinaryUtil.buildSuccessfulPRwithID(id, logFile);
                }
                patchResultList.add(result);
            }
        }
        return patchResultList;
    }
}
