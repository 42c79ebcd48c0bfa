/* Stand-in for the single-patch engine SDK's options of a rollback. */
package oracle.opatch.opatchsdk;

public class OPatchNRollbackOptions {
    boolean ohInstanceUp;
    boolean noRelink;
    boolean noPatchgen;
    boolean continueOnPrereqFailure;

    public OPatchNRollbackOptions ohInstanceUp(boolean value) {
        ohInstanceUp = value;
        return this;
    }

    public OPatchNRollbackOptions noRelink(boolean value) {
        noRelink = value;
        return this;
    }

    public OPatchNRollbackOptions noPatchgen(boolean value) {
        noPatchgen = value;
        return this;
    }

    /** Without it, a failed check throws FailedPrereqException instead of returning the report. */
    public OPatchNRollbackOptions continueOnPrereqFailure(boolean value) {
        continueOnPrereqFailure = value;
        return this;
    }
}
