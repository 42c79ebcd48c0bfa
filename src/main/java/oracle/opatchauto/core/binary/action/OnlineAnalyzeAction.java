/*
 * Runs an OPatch prerequisite analysis, optionally with home preparation, for a batch of patches
 * being applied or rolled back, and turns the resulting report into one PatchResult per requested
 * patch. execute pulls the target, session options and PatchBag from the PatchParamBag, builds
 * apply or rollback options, and calls the matching target method once for the whole patch object
 * list. It then calls analyzePrereqResult once per patch location and once per patch ID.
 * analyzePrereqResult checks the report's failed map first, then its skipped map, then the
 * applicable list, and stops at the first category that matches. If the analysis call throws,
 * every location and ID is instead recorded as failed against the last session log.
 */
package oracle.opatchauto.core.binary.action;

import com.oracle.cie.common.util.StringUtil;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import oracle.opatch.opatchsdk.FailedPrereqException;
import oracle.opatch.opatchsdk.IAnalysisReport;
import oracle.opatch.opatchsdk.OPatchException;
import oracle.opatch.opatchsdk.OPatchNApplyOptions;
import oracle.opatch.opatchsdk.OPatchNRollbackOptions;
import oracle.opatch.opatchsdk.OPatchPatch;
import oracle.opatch.opatchsdk.OPatchPatchPrereq;
import oracle.opatch.opatchsdk.OPatchTarget;
import oracle.opatch.opatchsdk.OPatchTarget.StatusCheck;
import oracle.opatchauto.core.binary.OACLogger;
import oracle.opatchauto.core.binary.OPatchAutoBinaryUtil;
import oracle.opatchauto.core.binary.PatchResult;
import oracle.opatchauto.core.binary.PatchingSessionOptions;

public class OnlineAnalyzeAction implements BinaryAction {

    /**
     * Switches several things together: the options type, the target call, which applicable list
     * analyzePrereqResult reads, and the wording of skip reasons.
     */
    private final boolean isRollback;

    public OnlineAnalyzeAction(boolean isRollback) {
        this.isRollback = isRollback;
    }

    @Override
    public ActionResult execute(PatchParamBag paramBag) {

        OPatchTarget target = paramBag.getTarget();
        PatchingSessionOptions sessionOptions = paramBag.getSessionOptions();
        PatchBag patchbag = paramBag.getPatchbag();
        ActionResult actionResult = new ActionResult();
        IAnalysisReport report = null;
        List<OPatchPatch> patchObjList = patchbag.getPatchObjList();

        List<String> patchLocationList = patchbag.getPatchLocationList();

        List<String> patchIDList = patchbag.getPatchIDList();

        try {

            if (isRollback) {
                OPatchNRollbackOptions rollbackOptions = new OPatchNRollbackOptions();
                // continueOnPrereqFailure is set to true on both the rollback and apply paths;
                // per-patch outcomes are then read from the report's failed, skipped and
                // applicable collections by analyzePrereqResult.
                rollbackOptions.ohInstanceUp(sessionOptions.isOhInstanceRunning())
                        .noRelink(sessionOptions.isNoRelink()).noPatchgen(sessionOptions.isNoPatchgen())
                        .continueOnPrereqFailure(true);

                // The prepare variant is used only when the CAS check passes and the session asks
                // to prepare the home; otherwise only the report is produced.
                if (OPatchAutoBinaryUtil.isCASEnabled() && sessionOptions.isPrepareHome()) {
                    // prepare home & run analysis
                    OACLogger.info("Analysing patches and preparing home to rollback.");
                    report = target.nrollbackPrepare(patchObjList.toArray(new OPatchPatch[patchObjList.size()]),
                                    rollbackOptions);
                }
                else {
                    // run only analysis
                    OACLogger.info("Analysing patches to rollback.");
                    report = target.NRollbackReportForAllPrereqs(patchObjList.toArray(new OPatchPatch[patchObjList
                            .size()]), rollbackOptions);
                }
            }
            else {

                OPatchNApplyOptions options = new OPatchNApplyOptions();
                options.ohInstanceUp(sessionOptions.isOhInstanceRunning()).forceConflict(sessionOptions.isForceConflict())
                        .skipConflict(sessionOptions.isSkipConflict()).noRelink(sessionOptions.isNoRelink())
                        .noPatchgen(sessionOptions.isNoPatchgen()).continueOnPrereqFailure(true);

                if (OPatchAutoBinaryUtil.isCASEnabled() && sessionOptions.isPrepareHome()) {
                    // prepare home & run analysis
                    OACLogger.info("Analysing patches and preparing home to apply.");
                    report = target.napplyPrepare(patchObjList.toArray(new OPatchPatch[patchObjList.size()]), options);
                }
                else {
                    // run only analysis
                    OACLogger.info("Analysing patches to apply.");
                    report = target.NApplyReportForAllPrereqs(
                            patchObjList.toArray(new OPatchPatch[patchObjList.size()]), options);

                }


            }
            if(sessionOptions.isPrepareHome()) {
                OACLogger.console("Analysis completed and prepared the home for patching.");
            } else {
                OACLogger.console("Analysis completed.");
            }

            PatchResult result = null;
            // Patches given by location pass an empty ID, and patches given by ID pass an empty
            // location; analyzePrereqResult uses the empty location to switch to ID matching.
            // Results are added with all locations first, then all IDs.
            for (String patchLocn : patchLocationList) {

                result = analyzePrereqResult(patchLocn, "", target.getLastSessionLogFile(), report, isRollback,
                        target.getOracleHome());

                actionResult.addPatchResult(result);

            }

            for (String patchId : patchIDList) {

                result = analyzePrereqResult("", patchId, target.getLastSessionLogFile(), report, isRollback,
                        target.getOracleHome());

                actionResult.addPatchResult(result);
            }

            // The report is stored only on success; the catch branch never sets it.
            actionResult.setAnalysisReport(report);

        }
        catch (OPatchException | FailedPrereqException e) {

            OACLogger.console("Patch Analysis FAILED.");
            OACLogger.printStackTrace(e);

            // Every failed result shares the target's last session log, and each one wraps the
            // same caught exception in a new Exception.
            String logFile = target.getLastSessionLogFile();

            for (String patchLoc : patchLocationList) {

                actionResult.addPatchResult(OPatchAutoBinaryUtil.buildFailedPR(patchLoc,
                        "Failed during Analysis: ", new Exception(e), logFile));

            }
            for (String patchId : patchIDList) {

                actionResult.addPatchResult(OPatchAutoBinaryUtil.buildFailedPRwithID(patchId,
                        "Failed during Analysis: ", new Exception(e), logFile));
            }

        }

        return actionResult;
    }

    /**
     * Returns the verdict from the first category that matches, in the order failed, skipped,
     * applicable. execute always passes one of patchLocation and patchID as empty. An empty
     * location makes every check compare the report's patch ID directly. A location is instead
     * expanded through getAllPatchIds, which takes composite patches into account, and it matches
     * if any contained ID appears in the report.
     */
    private PatchResult analyzePrereqResult(String patchLocation, String patchID, String log,
            IAnalysisReport report, boolean isRollback, String oracleHome) {

        PatchResult patchResult = null;

        boolean found = false;

        StringBuffer reason = new StringBuffer();

        StringBuffer prereqSummary = new StringBuffer();
        // The header names the ID when the location is empty; for example, location "" and ID 123
        // give "Analyzing prereq results of 123 :".
        prereqSummary.append("Analyzing prereq results of " + (patchLocation.length() < 1 ? patchID : patchLocation)
                + " :\n");

        Map<OPatchPatch, Map<OPatchPatchPrereq, StatusCheck>> failedPatches = report.getFailedPatches();

        Map<OPatchPatch, Map<OPatchPatchPrereq, StatusCheck>> skipPatches = report.getSkipPatches();

        if (failedPatches != null && failedPatches.size() > 0) {

            Set<Entry<OPatchPatch, Map<OPatchPatchPrereq, StatusCheck>>> failedList = failedPatches
                    .entrySet();

            for (Entry<OPatchPatch, Map<OPatchPatchPrereq, StatusCheck>> tmpPatchPrereqInfo : failedList) {

                OPatchPatch failedPatch = tmpPatchPrereqInfo.getKey();
                OACLogger.info("Failed patch ID::" + failedPatch.getPatchId());

                if (StringUtil.isNullOrEmpty(patchLocation, true)) {

                    if (failedPatch.getPatchId().equals(patchID)) {

                        // The reason buffer is replaced rather than appended to, so it holds only
                        // this patch's failed-prereq text.
                        reason = fillFailedPrereqDetails(tmpPatchPrereqInfo);

                        patchResult = OPatchAutoBinaryUtil.buildFailedPR("", patchID, reason.toString(),
                                log);
                        found = true;
                        break;
                    }
                }
                else {

                    boolean isComposite = OPatchAutoBinaryUtil.isComposite(patchLocation);

                    try {
                        // Example: if the location expands to IDs [A, B] and B is in the failed
                        // map, the whole location is reported failed. A lookup exception only
                        // skips this entry, and the loop moves on to the next failed patch.
                        List<String> patchIDList = OPatchAutoBinaryUtil.getAllPatchIds(patchLocation, isComposite);

                        if (patchIDList.contains(failedPatch.getPatchId())) {

                            reason = fillFailedPrereqDetails(tmpPatchPrereqInfo);

                            patchResult = OPatchAutoBinaryUtil.buildFailedPR(patchLocation, "", reason.toString(),
                                    log);
                            found = true;
                            break;
                        }
                    }
                    catch (OPatchException e) {
                    }// Do nothing
                }

            }
        }

        // Skipped entries are consulted only when no failed entry matched, so a patch that appears
        // in both maps is reported failed.
        if (!found && skipPatches != null && skipPatches.size() > 0) {

            Set<Entry<OPatchPatch, Map<OPatchPatchPrereq, StatusCheck>>> skippedList = skipPatches
                    .entrySet();

            for (Entry<OPatchPatch, Map<OPatchPatchPrereq, StatusCheck>> tmpPatchPrereqInfo : skippedList) {

                OPatchPatch skippedpatch = tmpPatchPrereqInfo.getKey();
                OACLogger.info("Skipped patch ID::" + skippedpatch.getPatchId());

                if (StringUtil.isNullOrEmpty(patchLocation, true)) {

                    if (skippedpatch.getPatchId().equals(patchID)) {

                        // For ID input the skip message names the ID where the location case names
                        // the location.
                        reason.append(getSkippedReason(oracleHome, patchID));

                        prereqSummary.append(reason.toString());
                        OACLogger.info(prereqSummary.toString());

                        // Unlike the location case, the ID-based skipped result is built without
                        // the log file.
                        patchResult = OPatchAutoBinaryUtil.buildSkippedPRwithID(patchID, reason.toString());

                        found = true;
                        break;
                    }

                }
                else {

                    boolean isComposite = OPatchAutoBinaryUtil.isComposite(patchLocation);

                    try {
                        List<String> patchIDList = OPatchAutoBinaryUtil.getAllPatchIds(patchLocation, isComposite);

                        if (patchIDList.contains(skippedpatch.getPatchId())) {

                            reason.append(getSkippedReason(oracleHome, patchLocation));

                            prereqSummary.append(reason.toString());
                            OACLogger.info(prereqSummary.toString());

                            patchResult = OPatchAutoBinaryUtil.buildSkippedPR(patchLocation, reason.toString(),
                                    log);

                            found = true;
                            break;
                        }
                    }
                    catch (OPatchException e) {
                        // A lookup failure is logged, and the entry is treated as not matching.
                        OACLogger.info("Exception while getting patch IDs" + e.getLocalizedMessage());


                    }
                }
            }

        }

        // Neither failed nor skipped: look the patch up among the applicable patches
        if (!found) {

            // This is reached only when neither the failed map nor the skipped map matched;
            // rollback reads the rollback list and apply reads the apply list.
            List<OPatchPatch> successfulPatches = null;

            if (isRollback) {
                successfulPatches = report.getNRollbackPatches();
            }
            else {
                successfulPatches = report.getNApplyPatches();
            }

            // An empty applicable list marks the patch as failed with a not-applicable reason. For
            // ID input the message starts with the empty location text, so it begins with " is not
            // applicable".
            if (successfulPatches.size() == 0) {
                reason.append("Failed during Analysis: ").append(
                        patchLocation + " is not applicable to the oracle home " + oracleHome);

                prereqSummary.append(reason.toString());

                if (StringUtil.isNullOrEmpty(patchLocation, true)) {
                    patchResult = OPatchAutoBinaryUtil.buildFailedPR("", patchID, reason.toString(), log);
                }
                else {
                    patchResult = OPatchAutoBinaryUtil.buildFailedPR(patchLocation, "", reason.toString(), log);

                }

            }
            else {

                // The loop does not break, so when several applicable patches match, the last
                // match sets the result; each iteration expands the location again.
                for (OPatchPatch patch : successfulPatches) {

                    if (StringUtil.isNullOrEmpty(patchLocation, true)) {

                        if (patch.getPatchId().equals(patchID)) {

                            patchResult = OPatchAutoBinaryUtil.buildSuccessfulPRwithID(patchID, log);
                            prereqSummary.append("Patch analysis completed successfully for " + patchID);
                            found = true;
                        }
                    }
                    else {

                        boolean isComposite = OPatchAutoBinaryUtil.isComposite(patchLocation);

                        try {
                            List<String> patchIDList = OPatchAutoBinaryUtil.getAllPatchIds(patchLocation,
                                    isComposite);

                            if (patchIDList.contains(patch.getPatchId())) {

                                patchResult = OPatchAutoBinaryUtil.buildSuccessfulPR(patchLocation, log);

                                prereqSummary.append("Patch analysis completed successfully for " + patchLocation);
                                found = true;
                            }
                        }
                        catch (OPatchException e) {
                        }// Do nothing
                    }
                }

                // When nothing matched on apply, the patch is reported as skipped and not
                // applicable. On rollback nothing sets a result here, so null is returned.
                if (!found && !isRollback) {

                    reason.append(patchLocation + " is not applicable to the oracle home " + oracleHome);
                    prereqSummary.append(reason.toString());
                    patchResult = OPatchAutoBinaryUtil.buildSkippedPR(patchLocation, reason.toString(), log);

                }

            }
            // The summary is logged here only for this path; the failed and skipped branches log
            // their own.
            OACLogger.info(prereqSummary.toString());

        }

        return patchResult;
    }

    /**
     * Example: apply with location P and home H gives "P is not required to be applied to oracle
     * home H"; rollback uses the rolled-back wording instead.
     */
    private String getSkippedReason(String oracleHome, String patchLocation) {
        String reason = null;

        if (isRollback) {

            reason = patchLocation + " is not required to be rolled back from oracle home " + oracleHome;

        }
        else {
            reason = patchLocation + " is not required to be applied to oracle home " + oracleHome;
        }

        return reason;
    }

    /**
     * Builds the returned reason from only the prereqs whose status code is 1, while logging every
     * prereq with its status. Example: prereq X with code 1 and prereq Y with code 0 give the
     * reason "Failed during Analysis: X Failed, " followed by X's status text, and a log line
     * listing both.
     */
    private StringBuffer fillFailedPrereqDetails(
            Entry<OPatchPatch, Map<OPatchPatchPrereq, StatusCheck>> tmpPatchPrereqInfo) {

        StringBuffer reason = new StringBuffer();

        StringBuffer prereqSummary = new StringBuffer();
        reason.append("Failed during Analysis: ");
        // At this point reason holds only the prefix, so only the prefix is copied into the
        // summary.
        prereqSummary.append(reason);

        Map<OPatchPatchPrereq, StatusCheck> prereqs = tmpPatchPrereqInfo.getValue();

        Set<Entry<OPatchPatchPrereq, StatusCheck>> prereqList = prereqs.entrySet();

        for (Entry<OPatchPatchPrereq, StatusCheck> prereq : prereqList) {

            prereqSummary.append(prereq.getKey().toString() + " :- " + prereq.getValue().toString());

            // status code 1 marks a failed prereq
            if (prereq.getValue().getStatusCode() == 1) {

                // Successive failed prereqs are concatenated with no separator between them.
                reason.append(prereq.getKey().toString()).append(" Failed, ").append(prereq.getValue().toString());

            }

        }

        OACLogger.info(prereqSummary.toString());

        return reason;
    }


}
