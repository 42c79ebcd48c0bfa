/*
 * Collects the switches for one patching session on an OracleTarget. The constructor sets every
 * flag to false and derives the inventory pointer path from the target's Oracle home. Callers
 * change settings through paired setters and getters, and nothing here derives one flag from
 * another. The console output methods call OACLogger statically instead of storing a flag, so this
 * object keeps no record of that choice. toString prints the inventory path and the flags for a
 * session summary, leaving out the target and the JDK validation flag.
 */
package oracle.opatchauto.core.binary;

import java.io.File;

public class PatchingSessionOptions {
    /**
     * The constructor fixes the target; no setter replaces it.
     */
    private OracleTarget target;
    private boolean isOhInstanceUp;
    private boolean analyze;
    private boolean hasPatchLocn;
    private boolean hasPatchDir;
    private boolean isFileBusyPatchingMode;
    private boolean stopOnPrereqFailure;
    private boolean stopOnPatchFailure;
    /**
     * Starts as oraInst.loc inside the target's home and is replaced only through setInvPtrLocn.
     */
    private String invPtrLoc;
    private boolean isForceConflict;
    private boolean isSkipConflict;
    private boolean isNoRelink;
    private boolean isNoPatchgen;
    private boolean prepareHome;
    private boolean ignoreJdkValidation;

    public PatchingSessionOptions(OracleTarget oracleTarget) {
        this.target = oracleTarget;

        analyze = false;
        stopOnPrereqFailure = false;
        stopOnPatchFailure = false;
        isOhInstanceUp = false;
        // The target must not be null because its home is read here; for a home of /u01/app/db on
        // a system using "/" this gives /u01/app/db/oraInst.loc.
        invPtrLoc = oracleTarget.getOracleHome() + File.separator + "oraInst.loc";

        hasPatchDir = false;
        hasPatchLocn = false;
        isFileBusyPatchingMode = false;

        isForceConflict = false;
        isSkipConflict = false;
        isNoRelink = false;
        isNoPatchgen = false;
        prepareHome = false;
        ignoreJdkValidation = false;
    }

    public OracleTarget getTarget() {
        return target;
    }

    /**
     * Stores the caller's statement that the home's instance is running; nothing in this class
     * checks it.
     */
    public void setOHInstanceRunning(boolean isOhInstanceUp) {
        this.isOhInstanceUp = isOhInstanceUp;
    }

    public boolean isOhInstanceRunning() {
        return isOhInstanceUp;
    }

    public void setAnalyze(boolean analyze) {
        this.analyze = analyze;
    }

    public boolean getAnalyze() {
        return analyze;
    }

    /**
     * The patch location and patch directory flags are set by the caller and are not derived from
     * each other or from the target.
     */
    public void setHasPatchLocn(boolean hasPatchLocn) {
        this.hasPatchLocn = hasPatchLocn;
    }

    public boolean getHasPatchLocn() {
        return hasPatchLocn;
    }

    public void setHasPatchDir(boolean hasPatchDir) {
        this.hasPatchDir = hasPatchDir;
    }

    public boolean getHasPatchDir() {
        return hasPatchDir;
    }

    public void setIsFileBusyPatchingMode(boolean isFileBusyPatchingMode) {
        this.isFileBusyPatchingMode = isFileBusyPatchingMode;
    }

    public boolean getIsFileBusyPatchingMode() {
        return isFileBusyPatchingMode;
    }

    public void setStopOnPatchFailure(boolean stopOnError) {
        this.stopOnPatchFailure = stopOnError;
    }

    public boolean getStopOnPatchFailure() {
        return stopOnPatchFailure;
    }

    /**
     * The parameter is named stopOnError, but this setter changes only the prerequisite flag;
     * setStopOnPatchFailure controls the patch flag separately.
     */
    public void setStopOnPrereqFailure(boolean stopOnError) {
        this.stopOnPrereqFailure = stopOnError;
    }

    public boolean getStopOnPrereqFailure() {
        return stopOnPrereqFailure;
    }

    public void setInvPtrLocn(String invPtrLoc) {
        this.invPtrLoc = invPtrLoc;
    }

    public String getInvPtrLocn() {
        return invPtrLoc;
    }

    /**
     * The effect reaches OACLogger and is not confined to this options object.
     */
    public void enableConsoleOutput() {
        OACLogger.enableConsoleOutput();
    }

    public void disableConsoleOutput() {
        OACLogger.disableConsoleOutput();
    }

    public boolean isForceConflict() {
        return isForceConflict;
    }

    public void setForceConflict(boolean force_conflict) {
        this.isForceConflict = force_conflict;
    }

    public boolean isSkipConflict() {
        return isSkipConflict;
    }

    public void setSkipConflict(boolean isSkipConflict) {
        this.isSkipConflict = isSkipConflict;
    }

    public boolean isNoRelink() {
        return isNoRelink;
    }

    public void setNoRelink(boolean noRelink) {
        this.isNoRelink = noRelink;
    }

    public boolean isNoPatchgen() {
        return isNoPatchgen;
    }

    public void setNoPatchgen(boolean noPatchgen) {
        this.isNoPatchgen = noPatchgen;
    }

    public boolean isPrepareHome() {
        return prepareHome;
    }

    public void setPrepareHome(boolean prepareHome) {
        this.prepareHome = prepareHome;
    }

    public boolean isIgnoreJdkValidation() {
        return ignoreJdkValidation;
    }

    public void setIgnoreJdkValidation(boolean ignoreJdkValidation) {
        this.ignoreJdkValidation = ignoreJdkValidation;
    }

    /**
     * Gives the same text as toString.
     */
    public String getOptionDetails() {
        return this.toString();
    }

    /**
     * Each line pairs a label with the current value, for example "Analyze     : false" just after
     * construction.
     */
    public String toString() {
        StringBuffer summary = new StringBuffer();

        summary.append("Analyze     : " + analyze + "\n");
        summary.append("Inventory   : " + invPtrLoc + "\n");
        summary.append("StopOnPrereqFailure : " + stopOnPrereqFailure + "\n");
        summary.append("StopOnPatchFailure  : " + stopOnPatchFailure + "\n");
        summary.append("IsFileBusyPatchingMode  : " + isFileBusyPatchingMode + "\n");
        summary.append("IsOhInstance Running   : " + isOhInstanceUp + "\n");
        summary.append("Force conflict   : " + isForceConflict + "\n");
        summary.append("Skip conflict   : " + isSkipConflict + "\n");
        summary.append("No relink   : " + isNoRelink + "\n");
        summary.append("No patchgen   : " + isNoPatchgen + "\n");
        summary.append("prepare home   : " + prepareHome + "\n");

        return summary.toString();
    }
}
