/*
 * Classifies patch directories and keeps the list of patches chosen for a session. Static helpers
 * classify a location as a system patch, composite or one-off through OPatchAutoBinaryUtil, expand
 * a parent directory or a system patch into patch locations, and ask the RHP and OJVM helpers
 * whether patches need special handling. The instance methods addParentLocn and addPatch register
 * locations and return a SessionResults entry per location, and the registered lists they share
 * make a repeat registration come back skipped. Rollback patch IDs are held separately and
 * replaced wholesale.
 */
package oracle.opatchauto.core.binary;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.opatch.opatchsdk.OJVMHelper;
import oracle.opatch.opatchsdk.OJVMHelperFactory;
import oracle.opatch.opatchsdk.RHPHelper;
import oracle.opatch.opatchsdk.RHPHelperFactory;

/**
 * Class SessionPatches
 * <p/>
 * This class manages a user session
 */

public class SessionPatches {
    /**
     * ERROR covers an invalid location or an exception during detection; UNKNOWN covers a valid
     * directory that matches no patch kind.
     */
    public enum PatchType {ONE_OFF, COMPOSITE, SYSTEM_PATCH, ERROR, UNKNOWN}

    /**
     * Canonical paths that addPatch registered, in order; addPatch keeps duplicates out.
     */
    private ArrayList<String> registeredPatchLocations = new ArrayList<String>();
    /**
     * Parent locations exactly as passed to addParentLocn, compared by plain string equality.
     */
    private ArrayList<String> registeredParentLocations = new ArrayList<String>();
    private ArrayList<String> rollbackPatchIDs = new ArrayList<String>();

    /**
     * The checks run in a fixed order, so a location that passes more than one check gets the
     * first kind: system patch before composite before one-off. An exception from any check yields
     * ERROR.
     */
    public static PatchType getPatchType(String patchLocn) {
        if (OPatchAutoBinaryUtil.checkValidLocn(patchLocn) == false) {
            OACLogger.info("INVALID: Either this location does not exist or it is not a Directory.");

            return PatchType.ERROR;
        }

        try {
            if (OPatchAutoBinaryUtil.isSystemPatch(patchLocn) == true) {
                return PatchType.SYSTEM_PATCH;
            }
            if (OPatchAutoBinaryUtil.isComposite(patchLocn) == true) {
                return PatchType.COMPOSITE;
            }
            if (OPatchAutoBinaryUtil.isOneOff(patchLocn) == true) {
                return PatchType.ONE_OFF;
            }
        }
        catch (Exception e) {
            return PatchType.ERROR;
        }

        return PatchType.UNKNOWN;
    }

    /**
     * Any kind other than ERROR or UNKNOWN counts as valid.
     */
    public static boolean isPatchValid(String patchLocn) {
        boolean isPatchValid = true;
        PatchType patchType =  getPatchType(patchLocn);
        if((patchType == PatchType.ERROR) || (patchType == PatchType.UNKNOWN)){
            isPatchValid=false;
        }
        return isPatchValid;
    }

    /**
     * Returns canonical paths of the patch subdirectories under parentLocn without registering
     * anything; skipped entries are reported only to the log. A system patch is listed as itself,
     * not as its inner patches, and only when it holds at least one inner patch.
     */
    public static ArrayList<String> readParentLocation(String parentLocn) {
        // list all files in parent location
        ArrayList<String> completePatchList = new ArrayList<String>();
        File parentDirectory = new File(parentLocn);
        // listFiles returns null when the parent is not a readable directory, which holds no
        // usable patch directories.
        File[] patchDirlist = parentDirectory.listFiles(new FilterDirectories());
        if (patchDirlist == null) {
            return completePatchList;
        }

        for (File patchDir : patchDirlist) {
            String patchLocation = "";

            try {
                patchLocation = patchDir.getCanonicalPath();
                PatchType patchType = SessionPatches.getPatchType(patchLocation);

                if ((patchType == PatchType.ERROR) || (patchType == PatchType.UNKNOWN)) {
                    OACLogger.info("Unable to detect patch type of \"" + patchLocation + "\". This directory will be ignored.");
                    continue;
                }

                if (patchType == PatchType.SYSTEM_PATCH) {
                    List<String> innerPatches = OPatchAutoBinaryUtil.getSubPatchesInSystemPatch(patchLocation);
                    if (innerPatches.size() < 1) {
                        OACLogger.info("Unable to locate valid patches inside \"" + patchLocation + "\". This directory will be ignored.");
                        continue;
                    }
                    else {
                        // The system patch directory is added, not its inner patches.
                        completePatchList.add(patchLocation);
                    }

                    continue;
                }

                if ((patchType == PatchType.ONE_OFF) ||
                        (patchType == PatchType.COMPOSITE)) {
                    completePatchList.add(patchLocation);
                }
            }
            catch (Exception e) {
                OACLogger.info("Error handling this patch location \"" + patchLocation + "\". This directory will be ignored.");
                OACLogger.printStackTrace(e);
                continue;
            }
        }

        return completePatchList;
    }

    /**
     * A system patch yields its inner patch list, a one-off or composite yields a one-element list
     * with the location itself, and an invalid location or an error yields an empty list, never
     * null.
     */
    public static List<String> getAllSubpatches(String patchLocn) {
        List<String> innerPatches = new ArrayList<String>();

        try {
            // Check if location is valid
            PatchType pt = SessionPatches.getPatchType(patchLocn);
            if ((pt == PatchType.ERROR) || (pt == PatchType.UNKNOWN)) {
                OACLogger.info(
                    "INVALID: Unable to detect patch type of this location: " +
                    patchLocn);
                return new ArrayList<String>();
            }

            if (PatchType.SYSTEM_PATCH == pt) {
                innerPatches =
                        OPatchAutoBinaryUtil.getSubPatchesInSystemPatch(patchLocn);
                if (innerPatches.size() < 1) {
                    OACLogger.info(
                        "INVALID: Unable to locate valid patches inside this SystemPatch: " +
                        patchLocn);
                    return new ArrayList<String>();
                }

                return innerPatches;
            } else if ((PatchType.ONE_OFF == pt) ||
                       (PatchType.COMPOSITE == pt)) {
                innerPatches.add(patchLocn);

                return innerPatches;
            }

        }
        catch (Exception e) {
            OACLogger.info("ERROR handling this patch location: " + patchLocn);
            OACLogger.printStackTrace(e);
            innerPatches = new ArrayList<String>();
        }

        // Each of the five patch kinds returns above, so this line is reached only after the
        // catch, with an empty list.
        return innerPatches;
    }

    /**
     * Any exception from the RHP helper is logged and treated as false, so a failed check reads as
     * "not an RHP patch".
     */
    public static boolean isRHPPatchForApply(String patchLocation) {
        RHPHelper rhphelper  = RHPHelperFactory.getInstance();
        boolean isRHPPatchForApply;
        try{
            isRHPPatchForApply = rhphelper.isRHPPatchForPatchApply(patchLocation);
            OACLogger.info("isRHPPatchForApply patchLocation " + patchLocation +
                           " isRHPPatchForApply " + isRHPPatchForApply);
        }catch(Exception e) {
            isRHPPatchForApply = false;
            OACLogger.info("Unable to determine RHP Patch for apply " + e.getMessage());
        }
        return isRHPPatchForApply;
    }

    /**
     * Same rule as the apply check: an exception from the helper gives false.
     */
    public static boolean isRHPPatchForRollback(String oracleHome, String patchID) {
        RHPHelper rhphelper  = RHPHelperFactory.getInstance();
        boolean isRHPPatchForRollback;
        try{
            isRHPPatchForRollback = rhphelper.isRHPPatchForPatchRollback(oracleHome, patchID);
            OACLogger.info("isRHPPatchForRollback patchID " + patchID +
                           " isRHPPatchForRollback " + isRHPPatchForRollback);
        }catch(Exception e) {
            isRHPPatchForRollback = false;
            OACLogger.info("Unable to determine RHP Patch for rollback " + e.getMessage());
        }
        return isRHPPatchForRollback;
    }

    /**
     * True only when the lookup returns a non-empty path or ID. The lookup is given the patches
     * under phBaseDir when one is set, else the patch at patchLoc, with patchID for a rollback by
     * ID.
     */
    public static boolean isOJVMPatching(String home, boolean rollbackUsingID, boolean rollback,
                                         String patchID, String patchLoc, String phBaseDir) {

        ArrayList<OPatchPatchInfo> patchList = new ArrayList<OPatchPatchInfo>();
        // Without a base directory this is a one-element list even when patchLoc is null, so the
        // single entry then carries a null location.
        List<String> locations = (phBaseDir != null && phBaseDir.length() > 0) ? readParentLocation(phBaseDir) : Arrays.asList(patchLoc);
        for (String location : locations) {
            OPatchPatchInfo patchInfo = new OPatchPatchInfo();
            // A null ID makes the rollback check in getOJVMPatchPathOrID take the ID from the
            // patch directory name.
            patchInfo.setPatchID(rollbackUsingID ? patchID : null);
            patchInfo.setPatchLocation(location);
            patchList.add(patchInfo);
        }
        String patchPath = getOJVMPatchPathOrID(home, rollbackUsingID, rollback, patchID, patchLoc, phBaseDir, patchList);

        if((patchPath != null) && (patchPath.length() > 0)) {
                return true;
        }
        return false;
    }

    /**
     * Returns the location of the first patch in the list found to be OJVM, or its ID when it has
     * no location, or null for a null or empty list or no match. patchID, patchLoc,
     * rollbackUsingID and phBaseDir are not used in the decision.
     */
    public static String getOJVMPatchPathOrID(String home, boolean rollbackUsingID, boolean rollback,
                                         String patchID, String patchLoc, String phBaseDir, ArrayList<OPatchPatchInfo> patchList) {
        OJVMHelper ojvmHelper = OJVMHelperFactory.getInstance();
        // There can be more than one patch
        // process one patch at a time
        String patchLocation = patchLoc;
        if((patchList != null) && (!patchList.isEmpty())) {
            for(OPatchPatchInfo individualPatchInfo: patchList){
                String individualPatch = individualPatchInfo.getPatchLocation();

                // Rollback needs a patch ID: the entry's own ID, or the name of its directory, so
                // a location of /stage/12345 is checked as ID 12345.
                if(rollback) {
                    OACLogger.info("Identifying OJVM for rollback");
                    String pid = individualPatchInfo.getPatchID();

                    if(null == pid) {
                        OACLogger.info("PID is null");
                        if(null == individualPatch) {
                            OACLogger.info("PID not found");
                            // An entry with neither ID nor location ends the whole scan with null,
                            // even if later entries would match.
                            return null;
                        }

                        File patch = new File(individualPatch);
                        pid = patch.getName();
                        OACLogger.info("PID from path is " + pid);
                    }

                    OACLogger.info("PID being checked : " + pid);

                    try {
                        // A rollback match needs the helper to call the patch OJVM and the
                        // classes.bin lookup to return a non-null, non-empty list; the lookup is
                        // made twice.
                        if( ojvmHelper.isOJVMPatchForPatchRollback(home, pid)){
                            if(null != ojvmHelper.getFileLocationForPatchRollback(home,
                                   "classes.bin", pid)) {
                                if (ojvmHelper.getFileLocationForPatchRollback(home,
                                          "classes.bin", pid).size() > 0) {
                                    return (null != individualPatch) ? individualPatch : pid;
                                }
                            }
                        }
                    }catch(Exception e) {
                        continue;
                    }

                    continue;
                }

                // The apply check sits outside any try, so an unchecked exception from the helper
                // reaches the caller.
                if(ojvmHelper.isOJVMPatchForPatchApply(individualPatch)) {
                    return individualPatch;
                }
            }
        }

        return null;
    }

    /**
     * Returns the first location the helper finds; an empty result makes get(0) throw
     * IndexOutOfBoundsException, so callers must expect at least one match.
     */
    public static String getFileLocationForPatchApply(String patch, String libName) {
        OJVMHelper ojvmHelper = OJVMHelperFactory.getInstance();
        return ojvmHelper.getFileLocationForPatchApply(patch, libName).get(0);
    }

    /**
     * Same first-match rule for the rollback lookup, with the same exception on an empty result.
     */
    public static String getFileLocationForPatchRollback(String home, String libName, String patchID) {
        OJVMHelper ojvmHelper = OJVMHelperFactory.getInstance();
        return ojvmHelper.getFileLocationForPatchRollback(home, libName, patchID).get(0);
    }

    /**
     * A parent already registered gives an empty result with a warning. An unreadable parent gives
     * one failed result and is not registered, so it can be retried. Otherwise each subdirectory
     * adds skipped, failed or addPatch results, and the parent is registered afterwards even if no
     * patch was valid.
     */
    public SessionResults addParentLocn(String parentLocn) {
        SessionResults results = new SessionResults();

        if (registeredParentLocations.contains(parentLocn)) {
            OACLogger.info(
                "WARNING : This parent location has already been registered: " +
                parentLocn);
            return results;
        }

        // list all files in parent location
        File parentDirectory = new File(parentLocn);
        File[] patchDirList = parentDirectory.listFiles(new FilterDirectories());
        if (patchDirList == null) {
            results.addPatchResult(OPatchAutoBinaryUtil.buildFailedPR(parentLocn,
                    "Unable to read this parent location: " + parentLocn));
            return results;
        }

        for (File patchDir : patchDirList) {
            String patchLocation = "";
            String reason = "";

            try {
                patchLocation = patchDir.getCanonicalPath();
                PatchType pt = SessionPatches.getPatchType(patchLocation);
                if ((pt == PatchType.ERROR) || (pt == PatchType.UNKNOWN)) {
                    reason =
                            "Unable to detect patch type of \"" + patchLocation +
                            "\". This directory will be ignored.";

                    OACLogger.info(reason);
                    // An unrecognised directory is recorded as skipped, while the errors below are
                    // recorded as failed.
                    results.addPatchResult(OPatchAutoBinaryUtil.buildSkippedPR(patchLocation,
                                                                               reason));

                    continue;
                }

                if (PatchType.SYSTEM_PATCH == pt) {
                    List<String> innerPatches =
                        OPatchAutoBinaryUtil.getSubPatchesInSystemPatch(patchLocation);
                    if (innerPatches.size() < 1) {
                        reason =
                                "Unable to locate valid patches inside \"" + patchLocation +
                                "\". This directory will be ignored.";
                        OACLogger.info(reason);
                        results.addPatchResult(OPatchAutoBinaryUtil.buildFailedPR(patchLocation,
                                                                                  reason));
                    } else {
                        // The system patch location itself is registered through addPatch, not its
                        // inner patches.
                        SessionResults single = this.addPatch(patchLocation);
                        results.addPatchResults(single.getAllResults());
                    }

                    continue;
                }

                if ((PatchType.ONE_OFF == pt) ||
                    (PatchType.COMPOSITE == pt)) {
                    SessionResults single = this.addPatch(patchLocation);
                    results.addPatchResults(single.getAllResults());
                }
            }
            catch (Exception e) {
                reason =
                        "Error handling this patch location \"" + patchLocation +
                        "\". This directory will be ignored";

                OACLogger.info(reason);
                OACLogger.printStackTrace(e);
                // The exception text is added to the reason so the failed result keeps the cause.
                results.addPatchResult(OPatchAutoBinaryUtil.buildFailedPR(patchLocation,
                                                                          reason +
                                                                          ":\n" +
                                                                          e.toString()));
                continue;
            }
        // for each patch directory, check the patch type
        }

        OACLogger.info("Registered this parent location: " + parentLocn);
        registeredParentLocations.add(parentLocn);
        // Only a warning: the parent stays registered, so calling again with the same path is
        // skipped.
        if (results.getSuccessfulPatches().size() < 1) {
            OACLogger.info("WARNING: No VALID patches found inside this parent location: " +
                           parentLocn);
        }
        return results;
    }

    /**
     * Returns one result: skipped for a location already registered or of unknown type, or
     * successful after the canonical path is registered. Only a successful call changes the
     * registered list.
     */
    public SessionResults addPatch(String location) {
        String patchLocn = location;
        SessionResults result = new SessionResults();
        // Registered locations are canonical, so the location is checked in its canonical form,
        // which also catches a relative or linked spelling of a registered path.
        if (registeredPatchLocations.contains(this.getAbsolutepath(patchLocn))) {
            String reason = "This patch location has already been registered: " + patchLocn;

            OACLogger.info("WARNING : " + reason);
            // The skipped result names the location as the caller gave it, not its canonical form.
            result.addPatchResult(OPatchAutoBinaryUtil.buildSkippedPR(patchLocn, reason));

            return result;
        }

        patchLocn = this.getAbsolutepath(patchLocn);

        PatchType pt = SessionPatches.getPatchType(patchLocn);
        if ((pt == PatchType.ERROR) || (pt == PatchType.UNKNOWN)) {
            String reason =
                "Unable to detect patch type at this location: " + patchLocn;

            OACLogger.info(reason);
            result.addPatchResult(OPatchAutoBinaryUtil.buildSkippedPR(patchLocn, reason));

            return result;
        }


        // Registration comes only after classification succeeds, so a rejected location can be
        // added again later.
        registeredPatchLocations.add(patchLocn);
        OACLogger.console("Patch selected: " + patchLocn + "\n");
        result.addPatchResult(OPatchAutoBinaryUtil.buildSuccessfulPR(patchLocn));
        return result;
    }
    /**
     * Gives the canonical path, or the absolute path when canonicalization throws IOException; for
     * example "p/123" under /stage becomes /stage/p/123 when the first fails.
     */
    private String getAbsolutepath(String patchLocn)
    {
        String patchLocation = patchLocn;
        try {
            patchLocation = new File(patchLocation).getCanonicalPath();
        } catch (IOException e) {
            patchLocation = new File(patchLocation).getAbsolutePath();
        }
        return patchLocation;
    }

    /**
     * Stores the caller's list object itself, so later changes the caller makes to it show up
     * here.
     */
    public List<String> registerRollbackPatchIDs(ArrayList<String> patchIDs) {
        rollbackPatchIDs = patchIDs;
        return this.rollbackPatchIDs;
    }

    public List<String> getRegisteredRollbackPatchIDs() {
        return this.rollbackPatchIDs;
    }

    /**
     * Returns the internal list itself, so a change made by the caller alters the session's
     * registrations.
     */
    public List<String> getAllRegisteredPatches() {
        return this.registeredPatchLocations;
    }

    public List<String> getAllRegisteredParentLocns() {
        return this.registeredParentLocations;
    }
}
