/* Stand-in for the single-patch engine SDK's options of an apply. */
package oracle.opatch.opatchsdk;

public class OPatchNApplyOptions {
    boolean ohInstanceUp;
    boolean forceConflict;
    boolean skipConflict;
    boolean noRelink;
    boolean noPatchgen;
    boolean continueOnPrereqFailure;

    public OPatchNApplyOptions ohInstanceUp(boolean value) {
        ohInstanceUp = value;
        return this;
    }

    /** Conflicting installed patches are rolled back instead of failing the check. */
    public OPatchNApplyOptions forceConflict(boolean value) {
        forceConflict = value;
        return this;
    }

    /** Conflicting patches are skipped instead of failing the check. */
    public OPatchNApplyOptions skipConflict(boolean value) {
        skipConflict = value;
        return this;
    }

    public OPatchNApplyOptions noRelink(boolean value) {
        noRelink = value;
        return this;
    }

    public OPatchNApplyOptions noPatchgen(boolean value) {
        noPatchgen = value;
        return this;
    }

    /** Without it, a failed check throws FailedPrereqException instead of returning the report. */
    public OPatchNApplyOptions continueOnPrereqFailure(boolean value) {
        continueOnPrereqFailure = value;
        return this;
    }
}
