/* Stand-in for the single-patch engine SDK's analysis report: the outcome of the prerequisite
 * checks of a set of patches. */
package oracle.opatch.opatchsdk;

import java.util.List;
import java.util.Map;

public interface IAnalysisReport {
    /** Every check of every patch. */
    Map<OPatchPatchPrereq, OPatchTarget.StatusCheck> getPrereqResults();

    /** Patches with a failed check, with their checks. */
    Map<OPatchPatch, Map<OPatchPatchPrereq, OPatchTarget.StatusCheck>> getFailedPatches();

    /** Patches that need nothing done, with their checks. */
    Map<OPatchPatch, Map<OPatchPatchPrereq, OPatchTarget.StatusCheck>> getSkipPatches();

    /** Patches to apply, for an apply report. */
    List<OPatchPatch> getNApplyPatches();

    /** Patches to roll back, for a rollback report. */
    List<OPatchPatch> getNRollbackPatches();
}
