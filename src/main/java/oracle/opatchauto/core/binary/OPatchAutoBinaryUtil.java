package oracle.opatchauto.core.binary;

import com.oracle.cie.common.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import oracle.opatch.opatchsdk.OPatchException;
import oracle.opatch.opatchsdk.OPatchPatch;
import oracle.opatch.opatchsdk.OPatchTarget;
import oracle.opatch.ops.Feature;
import oracle.opatch.ops.OPS;
import oracle.opatchauto.core.patchanalyzer.PatchAnalyzer;
import oracle.opatchauto.core.patchanalyzer.PatchingConstants;
import oracle.opatchauto.core.patchanalyzer.systempatch.SystemPatchBundleXML;

/**
 * Static helpers that classify patch locations, build PatchResult objects and do small file and
 * path chores; none of them keeps state.
 */
public class OPatchAutoBinaryUtil {

    /**
     * Find whether the patch in the path "patch_locn" is a one-off patch
     * 
     * @param patch_locn
     *	 the location of patch
     * @return true if the patch is one-off, or false
     */
    public static boolean isOneOff(String patch_locn) {

        // Every failure path below returns false, so an unreadable location is reported as "not
        // one-off" and the caller gets no exception.
        boolean value = false;

        try {
            // Only Create one OPatchPatch object here!!!
            OPatchPatch[] patches = OPatchPatch.getPatchesNoSymbolResolve(patch_locn);

            // Only a location that yields exactly one patch counts as one-off; zero or several
            // patches give false.
            if (patches.length == 1)
                value = true;
            else
                value = false;
        } catch (OPatchException e) {
            value = false;
            OACLogger.info("This is not a OneOff patch: \"" + patch_locn + "\"");
            OACLogger.printStackTrace(e);
        } catch (Throwable t) {
            value = false;
            OACLogger.info("This is not a OneOff patch: \"" + patch_locn + "\"");
            OACLogger.printStackTrace(t);
        }
        return value;
    }

/**
     * Find whether the patch in the path "patch_locn" contains a
     * composite patch
     *
     * @param patch_locn
     *   the location of patch
     * @return true if the patch is  composite, or false
     */
    public static boolean isComposite(String patch_locn) {

        // Stays false when no entry is composite, including when the location yields an empty
        // array.
        boolean value = false;

        try {
            // Only Create one OPatchPatch object here!!!
            OPatchPatch[] patches = OPatchPatch.getPatchesNoSymbolResolve(patch_locn);

            // Returns on the first composite entry, so later entries are never inspected.
            for (OPatchPatch subPatch : patches) {
                if (subPatch.isComposite()) {
                    OACLogger.info("Detected a composite Patch inside the patch at: " +
                            subPatch.getPatchLocation() + "\n" + "Subpatches : " +
                            subPatch.getSubPatchIds());
                    return true;
                }
            }
        } catch (OPatchException ex) {
            OACLogger.info("This is not a Composite patch: \"" + patch_locn + "\"");
            OACLogger.printStackTrace(ex);
            value = false;
        } catch (Throwable t) {
            OACLogger.info("Hit an Error with this patch: \"" + patch_locn + "\"");
            OACLogger.printStackTrace(t);
            value = false;
        }
        return value;
    }

    /**
    * Get an OPatchPatch object representing the patch to the patch location provided.
    * 
    * @param patchLocation
    * 			location of the patch
    * @return OPatchPatch object representing the given patch location.
    */
    public static OPatchPatch[] getOpatchPatch(String patchLocation) {
        // Stays null when either catch runs, so callers must check for null before using the
        // array.
        OPatchPatch[] patches = null;
        try {
            patches = OPatchPatch.getPatchesNoSymbolResolve(patchLocation);
        } catch (OPatchException e) {
            OACLogger.info("This is not a valid patch: \"" + patchLocation + "\"");
            OACLogger.printStackTrace(e);
        } catch (Throwable t) {
            OACLogger.info("Hit an Error with this patch: \"" + patchLocation + "\"");
            OACLogger.printStackTrace(t);
        }
        return patches;
    }

    /**
     * A system patch needs both a bundle.xml directly under the location and at least one
     * sub-patch found by the analyzer.
     */
    public static boolean isSystemPatch(String patch_locn) {

        boolean value = false;

        try {
            File patch_directory = new File(patch_locn);
            File bundle = new File(patch_directory, "bundle.xml");
            if (bundle.exists()) {
                // check if there is sub-patch inside
                if (getSubPatchesInSystemPatch(patch_locn).size() > 0) value = true;
                else {
                    value = false;
                    OACLogger.info("No sub-patches found here, " + "it is not " +
                            "a valid SystemPatch: \"" + patch_locn + "\"");
                }
            } else {
                value = false;
                OACLogger.info("This is not a SystemPatch: \"" + patch_locn + "\"");
            }

        } catch (Exception e) {
            value = false;
            OACLogger.info("Unable to study this patch location \"" + patch_locn +
                    "\". This directory will be ignored:");
            OACLogger.printStackTrace(e);
        }

        return value;
    }

    /**
     * Returns only the sub-patch locations, in the order the analyzer reports them; an empty list
     * means no sub-patches.
     */
    public static List<String> getSubPatchesInSystemPatch(String patchLocation) {
        List<String> patchLocationList = new ArrayList<String>();
        //Contains SubPatch informations
        List<PatchAnalyzer.SubPatchInfo> patchDataList = new ArrayList<PatchAnalyzer.SubPatchInfo>();

        PatchAnalyzer patchAnalyzer = new PatchAnalyzer();

        SystemPatchBundleXML systemPatchDetails =
                patchAnalyzer.analyzePatch(patchLocation);

        // The null second argument is passed through unchanged to the analyzer.
        patchDataList = patchAnalyzer.getSubPatchesInfoFromModel(systemPatchDetails, null);

        for (PatchAnalyzer.SubPatchInfo data : patchDataList) {
            patchLocationList.add(data.getPatchLocation());
        }

        return patchLocationList;
    }


    /**
     * True only when the path exists and is a directory; a plain file at that path gives false.
     */
    protected static boolean checkValidLocn(String location) {
        File dirLoc = new File(location);
        if (!dirLoc.exists() || !dirLoc.isDirectory()) return false;
        return true;
    }

    /**
     * The configured log directory takes precedence; otherwise logs go under
     * <oh>/cfgtoollogs/opatchauto/core.
     */
    protected static String getCustomLogDirForCore(String oh) {


        String customDir = null;
        if (!StringUtil.isNullOrEmpty(OACLogger.logDir))
            customDir =
                    OACLogger.logDir + File.separator + "core";
        else {
            customDir =
                    oh + File.separator +
                            "cfgtoollogs" + File.separator + "opatchauto" +
                            File.separator + "core";
        }

        File customDirFile = new File(customDir);

        // If the directory is missing and cannot be created, the system temp directory is returned
        // instead, so the result is always a path the caller can try to write to.
        if (!customDirFile.exists()) {
            if (!customDirFile.mkdirs()) {
                customDir = System.getProperty("java.io.tmpdir");
            }
        }

        return customDir;
    }


    public static String getOPatchAutoVersion() {
        return "13.9.5.0.0";
    }

    /**
     * Reads a classpath resource, drops lines starting with "/", and prints the rest with a
     * leading blank line.
     */
    public static void printOutFile(String helpFileName) {
        StringBuffer helpM = new StringBuffer("\n");
        try {
            InputStream is =
                    new OPatchAutoBinaryUtil().getClass().getResourceAsStream(helpFileName);
            // Uses the platform default charset to decode the resource.
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String thisLine;
            while ((thisLine = br.readLine()) != null) {
                //Lines starting with "/" are skipped since they are comments in the 
                //resource property file
                if (thisLine.startsWith("/")) {
                    continue;
                }
                helpM.append(thisLine);
                helpM.append("\n");
            }
            //print the help message
            System.out.println(helpM.toString());
            br.close();
            is.close();
        } catch (Exception e) {
            OACLogger.console("File not found : " + helpFileName);
        }
    }

    /**
     * build a successful result object from patch on Oracle Home
     * 
     * @param patch
     *   the patch on Oracle Home
     * @return PatchResult
     */
    public static PatchResult buildSuccessfulPR(String patch) {

        // Location and log are passed through, and the patch ID is left empty.
        return buildSuccessfulPR(patch, "", "");
    }

    /**
     * build a successful result object from patch on Oracle Home with logLocn set
     * 
     * @param patch
     *   the patch on Oracle Home
     * @param log
     *   logLocn string
     * @return PatchResult
     * @see #buildSuccessfulPR(String) 
     */
    public static PatchResult buildSuccessfulPR(String patch, String log) {

        return buildSuccessfulPR(patch, "", log);
    }

    /**
     * build a successful result object from patch on Oracle Home with logLocn set and patchIdentifier set and patchLocn unset
     * 
     * @param patch_id
     *   the ID of the patch
     * @param log
     *   logLocn string
     * @return PatchResult
     * @see #buildSuccessfulPR(String, String)
     */
    public static PatchResult buildSuccessfulPRwithID(String patch_id, String log) {

        return buildSuccessfulPR("", patch_id, log);
    }

    /**
     * build a successful result object from patch on Oracle Home with logLocn, patchIdentifier and patchLocn set
     * 
     * @param patch_locn
     *   the location of patch
     * @param patch_id
     *   the ID of the patch
     * @param log
     *   logLocn string
     * @return PatchResult
     * @see #buildSuccessfulPR(String, String)
     */
    public static PatchResult buildSuccessfulPR(String patch_locn, String patch_id, String log) {
        // The three-argument form is the one every successful-result overload funnels into.
        PatchResult pr = new PatchResult(patch_locn, patch_id);
        pr.setLogLocn(log);
        pr.setResultAsSuc();
        return pr;
    }

    /**
     * build a failed patch result with failed reason.
     * @param patch
     *   the location of patch
     * @param reason
     *   the reason of failure
     * @return PatchResult
     * @see #buildFailedPR(String, String, Exception, String) 
     */
    public static PatchResult buildFailedPR(String patch, String reason) {

        return buildFailedPR(patch, "", reason, "");
    }

    /**
     * append the exception to the reason string and build a failed patch result
     * @param patch
     *   the location of patch
     * @param msg
     *   the reason of failure
     * @param e
     *   the exception to append to the reason
     * @param log
     *   logLocn string
     * @return the resulting PatchResult with log append
     */
    public static PatchResult buildFailedPR(String patch, String msg, Exception e, String log) {
        // The exception text is appended directly after msg with no separator, for example "copy
        // failed" plus the exception text.
        return buildFailedPR(patch, "", msg + e.toString(), log);
    }

    /**
     * append the exception to the reason string and build a failed patch result
     * @param patch_id
     *   the patch ID
     * @param msg
     *   the reason of failure
     * @param e
     *   the exception to append to the reason
     * @param log
     *   logLocn string
     * @return the resulting PatchResult with log append
     * @see #buildFailedPR(String, String, Exception, String)
      */	 
    public static PatchResult buildFailedPRwithID(String patch_id, String msg, Exception e, String log) {
        return buildFailedPR("", patch_id, msg + e.toString(), log);
    }

    /**
     * append the exception to the reason string and build a failed patch result
     * @param patch
     *   the location of patch
     * @param patch_id
     *   the patch ID
     * @param msg
     *   the reason of failure
     * @param e
     *   the exception to append to the reason
     * @param log
     *   logLocn string
     * @return the resulting PatchResult with log append
     * @see #buildFailedPRwithID(String, String, Exception, String)
     */
    public static PatchResult buildFailedPR(String patch, String patch_id, String msg, Exception e, String log) {
        return buildFailedPR(patch, patch_id, msg + e.toString(), log);
    }

    /**
     * build a failed patch result with patchID
     * @param patch
     *   the location of patch
     * @param patch_id
     *   the patch ID
     * @param reason
     *   the reason of failure
     * @param log
     *   logLocn string
     * @return the resulting PatchResult with either reason (with good size) or reason with " ..." appended; log set
     * @see oracle.opatchauto.core.binary.PatchResult
     */
    public static PatchResult buildFailedPR(String patch, String patch_id, String reason, String log) {
        // Every failed-result overload funnels into this method, so the length cap applies to all
        // of them.
        PatchResult pr = new PatchResult(patch, patch_id);
        // Reasons longer than 500 characters are cut to the first 500 and " ..." is added, giving
        // at most 504 characters.
        if (reason.length() > 500) {
            String short_reason = reason.substring(0, 500);
            short_reason += " ...";
            pr.setReason(short_reason);
        } else pr.setReason(reason);
        pr.setLogLocn(log);
        pr.setResultAsFail();
        return pr;
    }

    /**
     * build a skipped patch result with empty reason
     * @param patch
     *   the location of patch
     * @return the resulting PatchResult with reason set empty, result as skipped
     
     */
    public static PatchResult buildSkippedPR(String patch) {
        return buildSkippedPR(patch, "");
    }

    /**
     * build a skipped patch result with given reason
     * @param patch
     *   the location of patch
     * @param reason
     *   the reason of skipped result
     * @return the resulting PatchResult with reason, result as skipped
     
     */
    public static PatchResult buildSkippedPR(String patch, String reason) {
        // This overload uses the one-argument PatchResult constructor and sets no log location.
        PatchResult pr = new PatchResult(patch);
        pr.setReason(reason);
        pr.setResultAsSkip();
        return pr;
    }

    /**
     * build a skipped patch result with reason, result as skipped
     * @param id
     *   the patch ID of patch to set
     * @param reason
     *   the reason of skipped result
     * @return the resulting PatchResult with reason, result as skipped, patchID given
    
     */
    public static PatchResult buildSkippedPRwithID(String id, String reason) {
        PatchResult pr = new PatchResult("", id);
        pr.setReason(reason);
        pr.setResultAsSkip();
        return pr;
    }

    public static PatchResult buildSkippedPR(String patch, String reason, String log) {
        return buildSkippedPR(patch, "", reason, log);
    }

    protected static PatchResult buildSkippedPRwithID(String id, String reason, String log) {
        return buildSkippedPR("", id, reason, log);
    }

    /**
     * All skipped-result overloads that take a log location funnel into this method.
     */
    protected static PatchResult buildSkippedPR(String patch, String id, String reason, String log) {
        PatchResult pr = new PatchResult(patch, id);
        pr.setReason(reason);
        pr.setLogLocn(log);
        pr.setResultAsSkip();
        return pr;
    }


    /**
     * Method to copy the file from source to target
     */
    public static boolean copyFile(File source, File destination) {
        // The streams start as null so that the finally block can close them.
        FileInputStream is = null;
        FileOutputStream os = null;
        try {
            // Creating the file first is not strictly required, since FileOutputStream also
            // creates a missing file and truncates an existing one.
            if (!destination.exists()) {
                destination.createNewFile();
            }
            is = new FileInputStream(source);
            os = new FileOutputStream(destination);
            byte[] buffer = new byte[1024];
            int size = 0;
            while (true) {
                // The loop stops when read returns -1 at end of stream; with a non-empty buffer,
                // read does not return 0.
                size = is.read(buffer);
                if (size > 0) {
                    os.write(buffer, 0, size);
                    os.flush();
                } else {
                    break;
                }
            }
        } catch (Exception e) {
            OACLogger.printStackTrace(e);
            return false;
        } finally {
            // If source fails to open, is is still null and is.close() throws; that exception is
            // caught here and logged, and the method still returns false from the catch above.
            try {
                is.close();
                os.close();
            } catch (Exception e) {
                OACLogger.console("Exception occured while trying to close " +
                        "the input or output streams");
                OACLogger.printStackTrace(e);
            }
        }
        return true;
    }

    /**
     * this method recursively deletes the directory or file
     * 
     * @param path
     *   directory to delete
     * @return true if it successfully deletes this directory
     */
    public static boolean deleteFileOrDirectory(String path) {
        try {
            File file = new File(path);
            // listFiles() can return null for an unreadable directory, and the
            // NullPointerException that follows is caught below and turned into false. A symbolic
            // link is deleted itself and never followed into the directory it points to.
            if (file.isDirectory() && !Files.isSymbolicLink(file.toPath()) && file.listFiles().length != 0) {
                /* delete every file in this directory */
                File sub_files[] = file.listFiles();
                for (File subfile : sub_files) {
                    if (!subfile.isDirectory()) {
                        // A failed delete of a single file does not stop the walk, but the
                        // directory then stays and the result is false; a failure in a
                        // subdirectory stops the walk.
                        subfile.delete();
                    } else {
                        if (!deleteFileOrDirectory(subfile.getPath())) {
                            return false;
                        }
                    }
                }
            } else {
                /* delete the file or an empty directory */
                file.delete();
            }
            // Second delete removes the directory once its children are gone; for the else branch
            // it just repeats the attempt.
            file.delete();
        } catch (Exception e) {
            OACLogger.printStackTrace(e);
            return false;
        }
        // True only when the path is gone, so a file or directory left behind gives false.
        return !new File(path).exists();
    }

/**
    * Check whether the patch in the path "subLocation" contains a composite patch.
    *<p>
    * If the parameter "subLocation" is the location of sub-patches of a system patch, this function could check whether there is  a composite patch in that location.
    * @param subLocation
    *   location of one-off patch/composite patch
    */

    public static boolean IsSubPatchCompositePatch(String subLocation) {
        // Looks one level down: a child directory that contains both the inventory XML and the
        // composite XML marks a composite patch.
        File compositePatchDir = new File(subLocation);
        if (!compositePatchDir.exists()) return false;
        File subPatchinvxml;
        File compositeXml;

        // listFiles() returns null when the path exists but is a plain file, and this loop would
        // then throw NullPointerException.
        for (File subPatch : compositePatchDir.listFiles()) {
            if (!subPatch.isDirectory()) continue;

            subPatchinvxml = new File(subPatch, PatchingConstants.INVENTORY_XML);
            compositeXml = new File(subPatch, PatchingConstants.COMPOSITE_XML);

            if (subPatchinvxml.isFile() && compositeXml.isFile()) {
                OACLogger.info("There is a composite patch in " + subLocation);
                return true;
            }
        }
        return false;
    }

    /**
     * Trims whitespace and strips every trailing separator, for example "/u01/oh//" becomes
     * "/u01/oh". A bare "/" becomes "".
     */
    public static String removeFileSeperatorAtEnd(String source) {

        String tmpS = source.trim();
        while (tmpS.endsWith(File.separator)) {
            tmpS = tmpS.substring(0, tmpS.length() - 1);
        }

        return tmpS;
    }


    /**
     * Composite locations go through getPatches and yield one ID per patch; any other location
     * yields exactly one ID.
     */
    public static List<String> getAllPatchIds(String patch_locn, boolean isComposite)
            throws OPatchException {

        ArrayList<String> patchIds = new ArrayList<String>();

        if (isComposite) {

            OPatchPatch patchList[] = OPatchPatch.getPatches(patch_locn);
            for (OPatchPatch patch : patchList) {
                patchIds.add(patch.getPatchId());
            }
        } else {

            OPatchPatch patch = new OPatchPatch(patch_locn);
            patchIds.add(patch.getPatchId());
        }

        return patchIds;
    }

    public static List<OPatchPatch> getPatchListFromPatchLocnForRollback(OPatchTarget target,
                                                                         String patch_locn, boolean isComposite)
            throws OPatchException {

        // The IDs are read from the patch on disk, then only those active in the target home are
        // kept, in the same order.
        List<String> patchIds = getAllPatchIds(patch_locn, isComposite);

        List<OPatchPatch> allPatchesList = new ArrayList<OPatchPatch>();
        OPatchPatch patch;


        for (String id : patchIds) {
            patch = target.getContext().getInstalledActivePatch(id);
            if (patch != null) {
                allPatchesList.add(patch);
            }
        }

        return allPatchesList;
    }

    public static List<OPatchPatch> getPatchListFromPatchLocnForApply(OPatchTarget target,
                                                                      String patch_locn, boolean isComposite)
            throws OPatchException {

        List<OPatchPatch> allPatchesList = new ArrayList<OPatchPatch>();


        // For a composite, sub-patches that are already active in the home are left out; a
        // non-composite patch is always returned, installed or not.
        if (isComposite) {

            OPatchPatch patchList[] = OPatchPatch.getPatches(patch_locn);
            for (OPatchPatch patch : patchList) {

                OPatchPatch installedPatch =
                        target.getContext().getInstalledActivePatch(patch.getPatchId());
                if (installedPatch == null) allPatchesList.add(patch);
            }

        } else {

            OPatchPatch patch = new OPatchPatch(patch_locn);
            allPatchesList.add(patch);
        }

        return allPatchesList;
    }

    /**
     * @param path1 the First Path to compare.
     * @param path2 the Second Path to compare.
     * @return boolean- to show if the two path are same.
     */
    public static boolean comparePaths(String path1, String path2) {
        // Two nulls count as equal; a single null never matches a path.
        if (path1 == null && path2 == null) {
            return true;
        } else if (path1 == null || path2 == null) {
            return false;
        }

        if (path1.equals(path2)) {
            return true;
        }

        // Canonical paths resolve symbolic links and "..", so different spellings of the same
        // directory compare equal.
        File file1 = new File(path1);
        File file2 = new File(path2);

        try {
            return file1.getCanonicalFile().equals(file2.getCanonicalFile());
        } catch (Exception ex) {
            // Falls back to absolute paths when canonicalization fails, and these do not resolve
            // symbolic links.
            return file1.getAbsoluteFile().equals(file2.getAbsoluteFile());
        }
    }

    public static boolean isCASEnabled()
    {

        // Use CAS feature only if the sdk supports it.
        boolean isCAS =
                OPS.INSTANCE.getSupportServices().isSupport(Feature.CAS);
        OACLogger.info("Is CAS Enabled=" + isCAS);
        return isCAS;
    }

}
