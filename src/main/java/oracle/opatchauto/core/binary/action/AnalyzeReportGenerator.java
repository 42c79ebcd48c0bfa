/*
 * Runs the OPatch prerequisite analysis for one patch request and wraps the outcome in an
 * ActionResult. execute resolves the request to a list of OPatchPatch objects, by installed patch
 * ID for ID-based rollbacks and from the patch location otherwise. It returns early with a skipped
 * result when there is nothing to roll back or apply. analyzePatch asks the target for an NApply
 * or NRollback report built with session options, and processAnalyzeResults turns the first failed
 * prerequisite it meets into a failed result. The report is kept only when the result is not
 * failed, and execute clears it first, so a report from an earlier call never carries over.
 */
package oracle.opatchauto.core.binary.action;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.opatch.opatchsdk.FailedPrereqException;
import oracle.opatch.opatchsdk.IAnalysisReport;
import oracle.opatch.opatchsdk.OPatchContext;
import oracle.opatch.opatchsdk.OPatchException;
import oracle.opatch.opatchsdk.OPatchNApplyOptions;
import oracle.opatch.opatchsdk.OPatchNRollbackOptions;
import oracle.opatch.opatchsdk.OPatchPatch;
import oracle.opatch.opatchsdk.OPatchPatchPrereq;
import oracle.opatch.opatchsdk.OPatchTarget;
import oracle.opatchauto.core.binary.OACLogger;
import oracle.opatchauto.core.binary.OPatchAutoBinaryUtil;
import oracle.opatchauto.core.binary.PatchResult;
import oracle.opatchauto.core.binary.PatchingSessionOptions;

/**
 * AnalyzeReportGenerator class run analyze process for specified patch(es). and generate an IAnalysisReport for the result. 
 * The IAnalysisReport is used for further processing patch(es).
 */
public class AnalyzeReportGenerator {

    private final OPatchTarget        _target;
    private final PatchingSessionOptions _sessionOptions;
    private OPatchContext             _context;
    /**
     * Shared across calls: cleared at the start of each execute and set only by analyzePatch for a
     * result that is not failed.
     */
    private IAnalysisReport                 _analysisResult   = null;

    /**
     * Construct ReportGenerator instance.
     * 
     * @param target
     * @param options
     */
    public AnalyzeReportGenerator(OPatchTarget target, PatchingSessionOptions options) {
        this._target = target;
        // The context is taken once from the target here and reused for every installed-patch
        // lookup.
        this._context = _target.getContext();
        this._sessionOptions = options;
    }

    /**
     * Run the analyze process on the target specified patch(es).
     * 
     * @param patchResult
     * @param rollback
     */
    public ActionResult execute( PatchResult patchResult, boolean rollback) {
        ActionResult actionResult = new ActionResult();
        // Cleared so that every early return below reports a null analysis report.
        _analysisResult = null;
        List<OPatchPatch> allPatchesList = null;
        PatchResult patchAnalysisResult = null;
        try {
            // The ID-based path is taken only for rollback; an apply request always goes through
            // the patch location, even when it carries an ID.
            if (rollback && patchResult.isPatchIDbased()) {
                String patchId = patchResult.getPatchID();
                OPatchPatch patch = _context.getInstalledActivePatch( patchId);

                // A null patch means no active patch with this ID is installed, so the request is
                // skipped rather than failed.
                if (null == patch) {
                    patchAnalysisResult =
                            OPatchAutoBinaryUtil.buildSkippedPRwithID(patchId, "This Patch does not exist in the home, it cannot be rolled back." );
                    actionResult.addPatchResult(patchAnalysisResult);
                    actionResult.setAnalysisReport(_analysisResult);
                    OACLogger.info("Patch " + patchId + " doesn't exist at home, so skipping.");
                    return actionResult;
                }
                OACLogger.console("Analyzing before rolling back " + patchId + " ...");
                allPatchesList = new ArrayList<OPatchPatch>();
                allPatchesList.add(patch);
            }
            else {
                String patchLocation = patchResult.getPatchLocn();
                boolean isComposite =
                        OPatchAutoBinaryUtil.isComposite(patchLocation);
                OPatchPatch[] allPatchArray;

                if (rollback) {
                    allPatchesList = OPatchAutoBinaryUtil.getPatchListFromPatchLocnForRollback(_target, patchLocation, isComposite);
                    if (allPatchesList.isEmpty()) {
                        patchAnalysisResult =
                                OPatchAutoBinaryUtil.buildSkippedPR(patchLocation, "This Patch does not exist in the home, it cannot be rolled back." );
                        actionResult.addPatchResult(patchAnalysisResult);
                        actionResult.setAnalysisReport(_analysisResult);
                        OACLogger.info("Patch " + patchLocation + " doesn't exist at home, so skipping.");
                        return actionResult;
                    }

                    OACLogger.console("Analyzing before rolling back " + patchLocation + " ...");
                }
                else {
                    allPatchesList = OPatchAutoBinaryUtil.getPatchListFromPatchLocnForApply(_target, patchLocation, isComposite);
                    // An empty list is taken to mean the patch is already in the home, so it is
                    // skipped.
                    if ( allPatchesList.size() < 1) {
                        patchAnalysisResult =
                                OPatchAutoBinaryUtil.buildSkippedPR (patchLocation, "This patch is already been applied, so not going to apply again." );
                        actionResult.addPatchResult(patchAnalysisResult);
                        actionResult.setAnalysisReport(_analysisResult);
                        OACLogger.info("Patch " + patchLocation + " already exist at home, so skipping.");
                        return actionResult;
                    }

                    // The util list only decides whether to skip; the list that is analyzed is
                    // rebuilt from the location itself, as all sub-patches for a composite or the
                    // single patch otherwise.
                    if (isComposite) {
                        allPatchArray = OPatchPatch.getPatches(patchLocation);
                    }
                    else {
                        OPatchPatch patch = new OPatchPatch(patchLocation);
                        allPatchArray = new OPatchPatch[] { patch };
                    }
                    allPatchesList = Arrays.asList(allPatchArray);
                    OACLogger.console("Analyzing before applying " + patchLocation + " ...");
                }
            }
        }
        catch (OPatchException e) {
            // Failures while resolving patches pass an empty log path, because no analysis session
            // has run yet.
            OACLogger.console("Patch " + (patchResult.isPatchIDbased()?patchResult.getPatchID():patchResult.getPatchLocn()) + " failed due to analyze failure.");
            OACLogger.printStackTrace(e);
            patchAnalysisResult =
                    OPatchAutoBinaryUtil.buildFailedPR(patchResult.getPatchLocn(), patchResult.getPatchID(), "Failed during Patching: ", e, "");
            actionResult.addPatchResult(patchAnalysisResult);
            actionResult.setAnalysisReport(_analysisResult);
            return actionResult;
        }

        //START analyze the patch
        patchAnalysisResult = analyzePatch(allPatchesList, patchResult, rollback);

        actionResult.addPatchResult(patchAnalysisResult);
        actionResult.setAnalysisReport(_analysisResult);
        return actionResult;
        //END analyze the patch
    }

    /**
     * Run the analyze process on the target specified patches.
     * 
     * @param patches
     * @param patchResult
     * @param isRollback
     */
    private PatchResult analyzePatch( List<OPatchPatch> patches, PatchResult patchResult, boolean isRollback) {
        // If no prerequisite fails, the incoming result is returned unchanged.
        PatchResult analyzedResult = patchResult;
        IAnalysisReport report = null;
        String log = "";

        try {
            if (isRollback) {
                OPatchNRollbackOptions nRollbackOptions = new OPatchNRollbackOptions();
                // Rollback analysis uses only the instance-up, relink and patchgen settings; the
                // two conflict settings apply only to apply.
                nRollbackOptions.ohInstanceUp( _sessionOptions.isOhInstanceRunning())
                                .noRelink( _sessionOptions.isNoRelink())
                                .noPatchgen( _sessionOptions.isNoPatchgen());
                report = _target.NRollbackReportForAllPrereqs( patches.toArray( new OPatchPatch[patches.size()]), nRollbackOptions);
            }
            else {
                OPatchNApplyOptions nApplyOptions = new OPatchNApplyOptions();
                nApplyOptions.ohInstanceUp(_sessionOptions.isOhInstanceRunning())
                             .forceConflict(_sessionOptions.isForceConflict())
                             .skipConflict(_sessionOptions.isSkipConflict())
                             .noRelink(_sessionOptions.isNoRelink())
                             .noPatchgen(_sessionOptions.isNoPatchgen());
                report = _target.NApplyReportForAllPrereqs( patches.toArray( new OPatchPatch[patches.size()]), nApplyOptions);
            }
            // The log path is read after the report so that a failed result can point to the
            // session that produced it.
            log = _target.getLastSessionLogFile();
            analyzedResult = processAnalyzeResults( report, patchResult , log);
            // A failed analysis leaves _analysisResult null, so callers receive no report for it.
            if ( !PatchResult.FAILED.equals(analyzedResult.getResult())) {
                _analysisResult = report;
            }
        }
        catch (OPatchException | FailedPrereqException e) {
            OACLogger.console("Patch " + (patchResult.isPatchIDbased()?patchResult.getPatchID():patchResult.getPatchLocn()) + " failed due to analyze failure.");
            OACLogger.printStackTrace(e);
            // The log is still fetched here, since the OPatch call may have started a session
            // before it threw.
            log = _target.getLastSessionLogFile();
            analyzedResult =
                    OPatchAutoBinaryUtil.buildFailedPR(patchResult.getPatchLocn(), patchResult.getPatchID(), "Failed during Patching: ", e, log);
        }
        return analyzedResult;
    }

    /**
     * Process the status after analyze for the specified patch(es).
     * 
     * @param report
     * @param patchResult
     * @param log
     */
    private PatchResult processAnalyzeResults(IAnalysisReport report, PatchResult patchResult, String log) {
        // Only the first failing prerequisite met during map iteration is reported; with several
        // failures, which one that is depends on the map's iteration order.
        PatchResult patchAnalyzeResult = patchResult;
        Map<OPatchPatchPrereq, OPatchTarget.StatusCheck> prereqResults = report.getPrereqResults();
        Set<OPatchPatchPrereq> patchPrereqs = prereqResults.keySet();
        for ( OPatchPatchPrereq patchPrereq: patchPrereqs) {
            OPatchTarget.StatusCheck status = prereqResults.get(patchPrereq);
            // status code 1 marks a failed prereq
            if ( status.getStatusCode() == 1) {

                StringBuffer reason = new StringBuffer();
                // Produces a reason such as "Failed during Analysis: <prereq> Failed, <status>"
                // from the two objects' toString output.
                reason.append( "Failed during Analysis: ").append(patchPrereq.toString() + " Failed, " + status.toString());
                patchAnalyzeResult =
                        OPatchAutoBinaryUtil.buildFailedPR(patchResult.getPatchLocn(), patchResult.getPatchID(), reason.toString(), log);
                break;
            }
        }

        return patchAnalyzeResult;
    }
}
