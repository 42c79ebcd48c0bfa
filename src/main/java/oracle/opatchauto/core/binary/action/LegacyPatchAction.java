/*
 * Applies or rolls back patches one at a time from earlier analysis results, with the direction
 * fixed at construction. For each result it builds a fresh analysis report and runs NApply or
 * NRollback on the report when it lists patches. It then records a success and updates the system
 * patch store. An analysis failure or any exception marks the session failed; with
 * stop-on-patch-failure, every later patch is skipped instead of run.
 */
package oracle.opatchauto.core.binary.action;

import java.util.ArrayList;
import java.util.List;

import oracle.opatch.opatchsdk.IAnalysisReport;
import oracle.opatch.opatchsdk.OPatchPatch;
import oracle.opatch.opatchsdk.OPatchTarget;
import oracle.opatchauto.core.binary.OACLogger;
import oracle.opatchauto.core.binary.OPatchAutoBinaryUtil;
import oracle.opatchauto.core.binary.PatchResult;
import oracle.opatchauto.core.binary.PatchingSessionOptions;
import oracle.opatchauto.core.binary.systempatch.SystemPatchInformationLoader;

public class LegacyPatchAction implements BinaryAction {

    /**
     * Fixed for the action's life; it chooses the report list, the target call and the message
     * wording.
     */
    private final boolean isRollback;

    public LegacyPatchAction(boolean isRollback) {
        super();
        this.isRollback = isRollback;
    }

    @Override
    public ActionResult execute(PatchParamBag paramBag) {
        OPatchTarget target = paramBag.getTarget();
        PatchingSessionOptions sessionOptions = paramBag.getSessionOptions();
        List<PatchResult> analyzeResultList = paramBag.getAnalyzedResult();

        ActionResult actionResult = new ActionResult();

        AnalyzeReportGenerator analyzeExecutor = new AnalyzeReportGenerator(target, sessionOptions);
        IAnalysisReport report = null;
        // Once set it is never reset, so a single failure affects all remaining patches in the
        // loop.
        boolean sessionFailed = false;

        SystemPatchInformationLoader instance =  SystemPatchInformationLoader.getInstance();

        for (PatchResult patchResult : analyzeResultList) {
            // The incoming analysis result object itself is marked skipped and recorded, keeping
            // its patch identity.
            if (sessionFailed && sessionOptions.getStopOnPatchFailure()) {
                patchResult.setReason("This patch has succeeded during analysis. "
                        + "However, some other patches failed during patching "
                        + "and hence, ending the session by skipping this patch.");
                patchResult.setResultAsSkip();
                actionResult.addPatchResult(patchResult);
            } else {
                try {
                    ActionResult analyzeExecutionResult = analyzeExecutor.execute(patchResult, isRollback);
                    List<PatchResult> analyzedPatchResultList = analyzeExecutionResult.getPatchResultList();
                    PatchResult analyzedPatchResult = null;
                    // Only the first analyzed result is used; it stays null when the list is null
                    // or empty.
                    if (analyzedPatchResultList != null && !analyzedPatchResultList.isEmpty()) {
                        analyzedPatchResult = analyzedPatchResultList.get(0);
                    }

                    // A FAILED analysis records the analyzed result and runs nothing for this
                    // patch.
                    if (analyzeExecutionResult.getStatus() == ActionResult.Status.FAILED) {
                        sessionFailed = true;
                        actionResult.addPatchResult(analyzedPatchResult);
                    } else {

                        // A SKIPPED analysis is recorded here, but the report is still checked
                        // below.
                        if (analyzedPatchResult != null && PatchResult.SKIPPED.equals(analyzedPatchResult.getResult())) {
                            actionResult.addPatchResult(analyzedPatchResult);
                        }

                        report = analyzeExecutionResult.getAnalysisReport();

                        // Work is needed only when a report exists and its list for this direction
                        // is non-empty. For example, a rollback whose report has 0 rollback
                        // patches falls to the skip branch.
                        boolean isExecutionRequired = (report != null)
                                && (isRollback ? (report.getNRollbackPatches().size() > 0) : (report
                                        .getNApplyPatches().size() > 0));

                        if (isExecutionRequired) {
                            if (isRollback) {
                                OACLogger
                                        .console("Rolling back "
                                                + (patchResult.isPatchIDbased() ? patchResult.getPatchID() : patchResult
                                                        .getPatchLocn()) + " ...");
                                target.NRollback(report);

                                OACLogger
                                        .console("Rollback of "
                                                + (patchResult.isPatchIDbased() ? patchResult.getPatchID() : patchResult
                                                        .getPatchLocn()) + " completed.");

                            } else {
                                OACLogger.console("Applying " + patchResult.getPatchLocn() + " ...");
                                target.NApply(report);
                                OACLogger.console("Patch " + patchResult.getPatchLocn() + " applied.");
                            }

                            // Read after NApply or NRollback so the log belongs to this patch's
                            // session.
                            String logFile = target.getLastSessionLogFile();

                            if(patchResult.isPatchIDbased()){
                                actionResult.addPatchResult(OPatchAutoBinaryUtil.buildSuccessfulPRwithID(patchResult.getPatchID(), logFile));
                            } else {
                                actionResult.addPatchResult(OPatchAutoBinaryUtil.buildSuccessfulPR(patchResult.getPatchLocn(), logFile));
                            }


                            //Add the subpatch information for the system patch after the patch has been applied.
                            List<OPatchPatch> patchList = isRollback ? report.getNRollbackPatches() : report.getNApplyPatches();
                            // Uses the report's patch list, so every patch the report applied or
                            // rolled back is counted toward the system patch.
                            String systempatchID = instance.getSystemPatchID(patchList, isRollback);
                            if (systempatchID != null) {
                                List<String> patchIDList = new ArrayList<String>();
                                for(OPatchPatch patch : patchList) {
                                    patchIDList.add(patch.getPatchId());
                                }

                                // The home comes from the session options' target rather than the
                                // target passed in the bag.
                                instance.updateSubpatchInformationStore(sessionOptions.getTarget().getOracleHome(),
                                        systempatchID, patchIDList, isRollback);
                            }

                        } else {
                            // Adds a skip result unless the analyzed result is already recorded as
                            // FAILED or SKIPPED. This keeps a skip added above from being listed
                            // twice.
                            if (!isPatchResultAvailable(actionResult, analyzedPatchResult)) {
                                String reason = null;

                                if(patchResult.isPatchIDbased()){

                                    // Names the target type when one is set, else the Oracle home.
                                    reason = "This patch is not applicable to the oracle home - \"" +
                                            (sessionOptions.getTarget().getTargetType() == null ?
                                                    sessionOptions.getTarget().getOracleHome() :
                                                    sessionOptions.getTarget().getTargetType()) + "\"";

                                    actionResult.addPatchResult(OPatchAutoBinaryUtil.buildSkippedPRwithID(patchResult.getPatchID(), reason));
                                } else {
                                    actionResult.addPatchResult(buildSkippedPR(patchResult.getPatchLocn(),
                                            sessionOptions.getTarget().getOracleHome(), sessionOptions.getTarget()
                                                    .getTargetType()));
                                }
                            }

                        }

                    }
                } catch (Exception e) {
                    // Any exception from analysis or patching lands here. The failed result
                    // carries both location and ID, so it serves either kind of patch.
                    OACLogger.console("Patch " + (patchResult.isPatchIDbased() ? patchResult.getPatchID() : patchResult.getPatchLocn()) + " FAILED.");
                    sessionFailed = true;
                    OACLogger.printStackTrace(e);
                    String logFile = target.getLastSessionLogFile();
                    actionResult.addPatchResult(OPatchAutoBinaryUtil.buildFailedPR(patchResult.getPatchLocn(),
                            patchResult.getPatchID(), "Failed during Patching: ", e, logFile));

                }

            }
        } // End of for loop
        OACLogger.info("... Patching operations Completed.");
        return actionResult;
    }

    /**
     * True only when the list is non-empty, holds the analyzed result by equals, and that result
     * is FAILED or SKIPPED; a SUCCESSFUL entry gives false.
     */
    private boolean isPatchResultAvailable(ActionResult actionResult, PatchResult analyzedPatchResult) {
        boolean isAvailable = false;
        if ((actionResult.getPatchResultList() != null && !actionResult.getPatchResultList().isEmpty())) {
            isAvailable = actionResult.getPatchResultList().contains(analyzedPatchResult)
                    && (PatchResult.FAILED.equals(analyzedPatchResult.getResult()) || PatchResult.SKIPPED.equals(analyzedPatchResult.getResult()));
        }

        return isAvailable;
    }

    /**
     * This build the skip patch result object during execution in case the patch is inapplicable to the target.
     */
    private PatchResult buildSkippedPR(String patch, String oracleHome, String targetType) {
        String reason = null;

        // A null target type picks the Oracle home message; otherwise the target type message is
        // used.
        if (targetType == null) {
            reason = "This patch is not applicable to the oracle home - \"" + oracleHome + "\"";
        } else {
            reason = "This patch is not applicable to this specified target type - \"" + targetType + "\"";
        }

        return OPatchAutoBinaryUtil.buildSkippedPR(patch, reason);
    }
}
