/*
 * Drives one command-line binary patching run against an Oracle home. parseArgs fills the option
 * fields, validateParams checks them and may fill the home, and runOPatchAutoBinary turns them
 * into PatchingSessionOptions and SessionPatches for an OPatchAutoBinary apply or rollback. A
 * result saved earlier with -persistresult can be passed back with -analyzedresult, so a run
 * without -analyze skips its own analysis. The outcome is written to a file or printed as a
 * summary. The process ends through System.exit in a finally block: 0 on success, 1 when a patch
 * failed, 2 on a parse error or other exception, or the BinarySessionException's error ID.
 */
package oracle.opatchauto.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import oracle.opatch.opatchlogger.OLogger;
import oracle.opatchauto.core.binary.BinarySessionErrorID;
import oracle.opatchauto.core.binary.BinarySessionException;
import oracle.opatchauto.core.binary.OACLogger;
import oracle.opatchauto.core.binary.OPatchAutoBinary;
import oracle.opatchauto.core.binary.OPatchAutoBinaryUtil;
import oracle.opatchauto.core.binary.OracleTarget;
import oracle.opatchauto.core.binary.PatchingSessionOptions;
import oracle.opatchauto.core.binary.SessionPatches;
import oracle.opatchauto.core.binary.SessionResults;

/**
 * Main entry point for Opatchauto Binary Patching.
 */

public class OPatchAutoCore
{
    /**
     * First command-line argument: apply and rollback run a session, version or -version prints
     * version info, and anything else fails validateSession.
     */
    private String session           =  "";
    private String patch_locn        =  "";
    private String oracle_home       =  "";
    private String invPtrLoc         =  "";
    private String target_type       =  "";
    private String patchBaseDir     =  "";
    /**
     * Patch IDs from every -id option, comma-split and appended, so repeated options accumulate
     * and duplicates are kept.
     */
    private ArrayList<String>  rollbackIDs       =  new ArrayList<String>();
    private boolean analyze          =  false;
    private boolean help             =  false;
    private boolean isFileBusyPatchingMode = false;
    /**
     * Path from -persistresult; when set, the results are serialized there instead of the summary
     * being printed.
     */
    private String persistSessionResultFile = null;
    /**
     * Path from -analyzedresult to a result file written by an earlier -persistresult run; it is
     * read only when -analyze is not given.
     */
    private String analyzeSessionResult = null;
    private boolean isOhInstanceRunning = false;
    private boolean version;
    private boolean isForceConflict = false;
    private boolean isSkipConflict = false;
    private boolean isNoRelink = false;
    private boolean isNoPatchgen = false;
    private boolean prepareHome = false;
    private boolean ignoreJdkValidation = false;

    public static void main(String[] args) throws BinarySessionException
    {
        OPatchAutoCore core = new OPatchAutoCore();
        core.runOPatchAutoBinary(args);
    }

    /**
     * Runs the binary patching session and exits the JVM with its result code.
     *
     * @param args
     *            Arguments from the command line
     */

    public void runOPatchAutoBinary (String[] args) throws BinarySessionException {
        // Read by the finally block: it stays 0 on success, becomes 1 when any patch failed, and
        // becomes 2 or an exception's error ID on failure.
        int exitCode = 0;
        try {
            OACLogger.enableConsoleOutput();
            try {
                // A parse error is logged and turned into the help text, and exitCode 2 survives
                // the return because the finally block exits with it. An empty args array throws
                // ArrayIndexOutOfBoundsException instead, which reaches the outer generic catch
                // and also gives 2.
                parseArgs(args);
            } catch (BinarySessionException e) {
                exitCode = 2;
                OACLogger.severe(e.getMessage());
                help = true;
            }
            if (help)
            {
                OPatchAutoBinaryUtil.printOutFile("binary_help.txt");
                return;
            }
            // Version needs no Oracle home, so it is handled before validateParams, and
            // printSessionInfo gets null so the home line is left out.
            if (isVersionCommand()) {
                printSessionInfo(null, args);
                return;
            }

            // Must run before OracleTarget is built, because validateHome may fill oracle_home
            // from the OPatchauto.ORACLE_HOME system property.
            validateParams();
            OracleTarget ot = new OracleTarget(oracle_home);
            printSessionInfo(oracle_home, args);
            System.out.println("opatchauto log file: " + OACLogger.binaryLog + "\n");

            if (target_type != null && !target_type.equals(""))
            {
                ot.setTargetType(target_type);
            }

            PatchingSessionOptions options = new PatchingSessionOptions(ot);
            if (invPtrLoc != null && !invPtrLoc.equals(""))
            {
                options.setInvPtrLocn(invPtrLoc);
            }
            if (analyze)
            {
                options.setAnalyze(true);
            }
            options.setStopOnPrereqFailure(true);
            options.setStopOnPatchFailure(true);

            // At most one of these two flags ends up true, since validatePatchLocnOrDir throws
            // when a patch location and -phBaseDir are both given.
            if (patch_locn != null && patch_locn.length() > 0)
                options.setHasPatchLocn(true);

            if (patchBaseDir != null && patchBaseDir.length() > 0)
                options.setHasPatchDir(true);

            if (isFileBusyPatchingMode)
            {
                options.setIsFileBusyPatchingMode(true);
            }
           
            options.setOHInstanceRunning(isOhInstanceRunning);
            options.setForceConflict(isForceConflict);
            options.setSkipConflict(isSkipConflict);
            options.setNoRelink(isNoRelink);
            options.setNoPatchgen(isNoPatchgen);
            options.setPrepareHome(prepareHome);
            options.setIgnoreJdkValidation(ignoreJdkValidation);
            SessionPatches patches = new SessionPatches();
            // Rollback IDs are registered for apply sessions as well as rollback sessions.
            patches.registerRollbackPatchIDs(rollbackIDs);
            // When neither a patch location nor a patch directory is given, nothing is added here
            // and the empty-result check below raises nothing, so the session runs with only the
            // registered rollback IDs.
            SessionResults result = new SessionResults();
            if (options.getHasPatchLocn()) {
                result = patches.addPatch(patch_locn);
            } else if(options.getHasPatchDir()) {
                result = patches.addParentLocn(patchBaseDir);
            } 

            if (result.getSuccessfulPatches().isEmpty()) {
                if (options.getHasPatchLocn()) {
                    String errorStr = "ERROR: Unable to register this patch " + patch_locn;
                    System.out.println(errorStr);
                    throw new BinarySessionException(BinarySessionErrorID.NO_VALID_PATCH_FOR_OH.getValue(),
                            errorStr + ". Selected Patch is not valid.");
                } else if (options.getHasPatchDir()) {
                    String errorStr = "ERROR: Unable to register the patches in " + patchBaseDir;
                    System.out.println(errorStr);
                    throw new BinarySessionException(BinarySessionErrorID.NO_VALID_PATCH_FOR_OH.getValue(),
                            errorStr + ". None of the patches in the patch directory are valid patches.");

                }
            }

            OPatchAutoBinary binaryPatching = new OPatchAutoBinary(options);
            SessionResults results = new SessionResults(false, false);
            // validateSession has already limited the session to apply or rollback, so exactly one
            // of the two blocks below replaces the default results.
            if (session.equalsIgnoreCase("apply"))
            {
                if (analyze)
                {
                    results = binaryPatching.apply(patches);
                }
                else
                {
                    // Without -analyze, a saved analyze result lets applyWithoutAnalyze reuse it.
                    // A missing or unreadable file yields null and falls back to a full apply.
                    SessionResults analyzedResult = getAnalyzeSessionResult();
                    if (analyzedResult == null)
                    {
                        results = binaryPatching.apply(patches);
                    }
                    else
                    {
                        results = binaryPatching.applyWithoutAnalyze(analyzedResult);
                    }
                }
            }
            // Same choice as for apply, using the rollback methods.
            if (session.equalsIgnoreCase("rollback"))
            {
                if (analyze)
                {
                    results = binaryPatching.rollback(patches);
                }
                else
                {
                    SessionResults analyzedResult = getAnalyzeSessionResult();
                    if (analyzedResult == null)
                    {
                        results = binaryPatching.rollback(patches);
                    }
                    else
                    {
                        results = binaryPatching.rollbackWithoutAnalyze(analyzedResult);
                    }
                }
            }

            // A persisted result goes only to the file, with no summary printed. A write failure
            // reaches the generic catch and exits with code 2.
            if (persistSessionResultFile != null)
            {
                persistResult(results);
            }
            else
            {
                // The summary must reach the console even if console output was turned off during
                // the session.
                if (OLogger.isConsoleOutputDisabled())
                    OLogger.enableConsoleOutput();
                System.out.println(results.collectSessionSummary());
            }

            // A single failed patch gives exit code 1 even when the others succeeded.
            if (results.getFailedPatches().size() > 0) {
                OACLogger.severe("\nopatchauto FAILED on some patches.\n");
                exitCode = 1;
            } else
                OACLogger.console("\nopatchauto SUCCEEDED.\n");
        }
        catch (BinarySessionException e)
        {
            OACLogger.severe("OPatchAutoBinary hit Binary Exception: " + e.toString());
            OACLogger.printStackTrace(e);
            OACLogger.console("\nopatchauto FAILED with an Exception.");
            System.err.println(e.getLocalizedMessage());
            exitCode = e.getErrorID();
        }
        catch (Exception e)
        {
            OACLogger.severe("OPatchAutoBinary hit an Exception: " + e.toString());
            OACLogger.printStackTrace(e);
            OACLogger.console("\nopatchauto FAILED with an Exception.");
            System.err.println(e.getLocalizedMessage());
            exitCode = 2;
        }
        finally
        {
            // Errors while closing the logs are swallowed so System.exit is reached. Because this
            // is a finally block, the help and version returns above also end the JVM here.
            try {
                OACLogger.closeLogFiles();
            } catch(Exception e) {}
            System.exit(exitCode);
        }
    }

    /**
     * Rebuilds a SessionResults from the -analyzedresult file through readExternal. It returns
     * null when no file was given or when opening or reading fails, and callers treat null as
     * having no saved analysis.
     */
    private SessionResults getAnalyzeSessionResult()
    {
        SessionResults results = null;
        if (analyzeSessionResult != null)
        {
            File sessionResultFile = new File(analyzeSessionResult);
            try (FileInputStream inputStream = new FileInputStream(sessionResultFile))
            {
                ObjectInputStream objectInputStream = new ObjectInputStream(inputStream);
                results = new SessionResults();
                results.readExternal(objectInputStream);
                objectInputStream.close();
                OACLogger.console("Analyze session result created from file :: " + analyzeSessionResult);
            }
            catch (FileNotFoundException e)
            {
                results = null;
            }
            catch (IOException e)
            {
                results = null;
            }
            catch (ClassNotFoundException e)
            {
                results = null;
            }
        }
        return results;
    }

    /**
     * A failure to write is logged and thrown on, so the run fails with an exception.
     */
    private void persistResult(SessionResults results) throws IOException
    {
        // writeExternal produces the layout that getAnalyzeSessionResult reads back with
        // readExternal. The flush pushes buffered object data to the file before
        // try-with-resources closes it.
        try (FileOutputStream outputStream = new FileOutputStream(persistSessionResultFile))
        {
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(outputStream);
            results.writeExternal(objectOutputStream);
            objectOutputStream.flush();
        }
        catch (FileNotFoundException e)
        {
            OACLogger.severe("Failed while persisting result " + e.toString());
            throw e;
        }
        catch (IOException e)
        {
            OACLogger.severe("Failed while persisting result " + e.toString());
            throw e;
        }
    }

    /**
     * Reads the session from the first argument and the options and patch
     * location from the rest.
     *
     * @param args
     *            Arguments from the command line
     * @throws BinarySessionException
     *             if an argument is not recognized
     */
    private  void parseArgs(String[] args) throws BinarySessionException
    {

        int count = 0;
        // The first argument is always taken as the session, even when it looks like an option
        // such as -version.
        session = args[count];
        ++count;

        while (count < args.length)
        {
            // Arguments starting with - and the bare words help and version are options; any other
            // argument is taken as the patch location.
            if (args[count].startsWith("-") || args[count].equalsIgnoreCase("help") 
                    || args[count].equalsIgnoreCase("version")) {
                if (args[count].equalsIgnoreCase("-id"))
                {
                    // Value-taking options consume the next argument through ++count, and an
                    // option given last runs past the array and throws
                    // ArrayIndexOutOfBoundsException. Example: -id 101,102 adds 101 and 102 to
                    // rollbackIDs.
                    String id_list = args[++count];
                    rollbackIDs.addAll(Arrays.asList(id_list.split(",")));
                }
                else if (args[count].equalsIgnoreCase("-oh"))
                {
                    oracle_home = args[++count];
                }
                else if (args[count].equalsIgnoreCase("-invPtrLoc"))
                {
                    invPtrLoc =  args[++count];
                }
                else if (args[count].equalsIgnoreCase("-target_type"))
                {
                    target_type =  args[++count];
                }
                else if (args[count].equalsIgnoreCase("-jre"))
                {
                    // Ignore the value given with this option
                    ++count;
                }
                else if (args[count].equalsIgnoreCase("-analyze"))
                {
                    analyze = true;
                }
                else if (args[count].equalsIgnoreCase("-phBaseDir"))
                {
                    patchBaseDir = args[++count];
                }
                else if (args[count].equalsIgnoreCase("-customLogDir"))
                {
                    // The log directory is applied to the logger at once, during parsing, rather
                    // than stored in a field.
                    OACLogger.setCustomLogDir(args[++count]);
                }
                else if (args[count].equalsIgnoreCase("-binary"))
                {
                    // The increment plus continue skips the ++count at the end of the loop, so
                    // -binary advances by one argument like any flag.
                    count++;
                    continue;
                }
                else if (args[count].equalsIgnoreCase("-filebusypatching"))
                {
                    isFileBusyPatchingMode = true;
                }
                else if (args[count].equalsIgnoreCase("-version")
                        || args[count].equalsIgnoreCase("version"))
                {
                    version = true;
                }
                else if (args[count].equalsIgnoreCase("-help")
                        || args[count].equalsIgnoreCase("help"))
                {
                    help = true;
                } else if (args[count].equalsIgnoreCase("-persistresult"))
                {
                    persistSessionResultFile =  args[++count];
                } else if (args[count].equalsIgnoreCase("-analyzedresult"))
                {
                    analyzeSessionResult =  args[++count];
                } else if (args[count].equalsIgnoreCase("-online"))
                {
                    isOhInstanceRunning =  true;
                } else if (args[count].equalsIgnoreCase("-force_conflict"))
                {
                    isForceConflict =  true;
                } else if (args[count].equalsIgnoreCase("-skip_conflict"))
                {
                    isSkipConflict =  true;
                } else if (args[count].equalsIgnoreCase("-no_relink"))
                {
                    isNoRelink =  true;
                } else if (args[count].equalsIgnoreCase("-no_patchgen"))
                {
                    isNoPatchgen =  true;
                } else if (args[count].equalsIgnoreCase("-prepare_home"))
                {
                    prepareHome =  true;
                } else if (args[count].equalsIgnoreCase("-ignoreJdkValidation"))
                {
                	ignoreJdkValidation =  true;
                }  
                else
                {
                    //Throw Binary Exception with Error code for unrecognized option.
                    throw new BinarySessionException(BinarySessionErrorID.UNRECOGNIZED_OPTIONS.getValue(),
                            "ERROR :- Invalid argument.\n  \t The argument specified is invalid: "+args[count]+"\n \t Verify the arguments provided on the command line.");
                }
            }
            else if(patch_locn == null || (patch_locn != null && patch_locn.equals(""))) {
                // The first non-option argument becomes the patch location, and a second one falls
                // through to the error below.
                patch_locn = args[count];
            } else {
                //Throw Binary Exception with Error code for unrecognized option.
                throw new BinarySessionException(BinarySessionErrorID.UNRECOGNIZED_OPTIONS.getValue(),"ERROR :- Unrecognized option: "+args[count]);
            }
            ++count;
        }
    }

    /**
     * Each check throws its own error ID, and their order means a bad session is reported before a
     * bad home, inventory pointer or patch location.
     */
    private void validateParams() throws BinarySessionException { 
        if (help || isVersionCommand())
        {
            return;
        }
        if (!validateSession())
        {

            //Throw Binary Exception with Error code for Invalid Session.
            throw new BinarySessionException(BinarySessionErrorID.INVALID_SESSION.getValue(),"ERROR: Invalid session: " + session);
        }
        if (!validateHome())
        {
            //Throw Binary Exception with Error code for invalid home.
            throw new BinarySessionException(BinarySessionErrorID.INVALID_HOME.getValue(),"ERROR: Invalid value for ORACLE HOME: " +  oracle_home);
        }
        if (!validateInvPtrLoc())
        {
            //Throw Binary Exception with Error code for invalid Inventory Pointer.
            throw new BinarySessionException(BinarySessionErrorID.INVALID_INVPTR_LOC.getValue(),"ERROR: Invalid value for Inventory Pointer: " + invPtrLoc);
        }
        if (!validatePatchLocnOrDir())
        {
            // validatePatchLocnOrDir returned false without throwing, so the message names
            // whichever of the directory or the location was given.
            if (patchBaseDir != null && !patchBaseDir.equals(""))
            {
                System.out.println("ERROR: Invalid Patch directory: " + patchBaseDir);
                //Throw Binary Exception with Error code for invalid Patch Base Directory.
                throw new BinarySessionException(BinarySessionErrorID.INVALID_PATCH_LOCATION.getValue(),"ERROR: Invalid Patch directory: " + patchBaseDir);
            }
            else
            {
                System.out.println("ERROR: Invalid Patch location: " + patch_locn);
                //Throw Binary Exception with Error code for invalid Patch Location.
                throw new BinarySessionException(BinarySessionErrorID.INVALID_PATCH_LOCATION.getValue(),"ERROR: Invalid Patch location: " + patch_locn);
            }
        }
    }

    private boolean validateSession()
    {
        return ((session.equalsIgnoreCase("apply")) || (session
                .equalsIgnoreCase("rollback")));
    }

    /**
     * Falls back to the OPatchauto.ORACLE_HOME system property and stores it in oracle_home, so
     * later code uses that value. The home must be an existing directory.
     */
    private boolean validateHome()
    {
        if (oracle_home == null || oracle_home.equals(""))
        {
            oracle_home = System.getProperty("OPatchauto.ORACLE_HOME");
            if (oracle_home == null || oracle_home.equals(""))
            {
                System.out.println("ERROR: Need to select an Oracle Home to patch.");
                return false;
            }
        }
        File home = new File(oracle_home);
        return (home.exists() && home.isDirectory());
    }

    /**
     * A null or empty pointer means none was given and passes. A given pointer must be an existing
     * non-directory file named oraInst.loc, in any letter case.
     */
    private boolean validateInvPtrLoc()
    {
        if(invPtrLoc != null && !invPtrLoc.equals(""))
        {
            File inv = new File(invPtrLoc);
            if(inv.exists() && !inv.isDirectory() && inv.getName().equalsIgnoreCase("oraInst.loc"))
                return true;
            else 
                return false;
        } else {
            return true;
        }
    }

    /**
     * Throws when a patch location and -phBaseDir are both given; otherwise it returns whether the
     * one in use points to a usable directory.
     */
    private boolean validatePatchLocnOrDir() throws BinarySessionException
    {
        if (!((patchBaseDir == null) || (patchBaseDir.equals(""))) && !((patch_locn == null) || (patch_locn.equals(""))))
        {
            System.out.println("ERROR: Patch location \"" + patch_locn + "\" and -phBaseDir \"" + patchBaseDir + "\" cannot be used at the same time.");
            //Throw Binary Exception with Error code for invalid Patch Base Directory.
            throw new BinarySessionException(BinarySessionErrorID.INVALID_PATCH_LOCATION.getValue(),"ERROR: Patch location \"" + patch_locn + "\" and -phBaseDir \"" + patchBaseDir + "\" cannot be used at the same time.");
        }

        if (patchBaseDir != null && !patchBaseDir.equals(""))
        {
            // Check if the patch Base Directory is a valid one
            File patchBaseDirFile = new File(patchBaseDir);

            // Validate the phBase directory.
            boolean validPatch = false;
            if (patchBaseDirFile.exists() && patchBaseDirFile.isDirectory())
            {
                File[] patchDirList = patchBaseDirFile.listFiles();
                // An unreadable directory lists as null and is invalid.
                if (patchDirList == null)
                    return false;
                // A base directory is valid if it holds at least one subdirectory; plain files
                // only get an INFO line. Example: entries a.zip and a directory 101 print INFO for
                // a.zip and return true, while a directory with only files or no entries returns
                // false.
                for (File patchDir : patchDirList)
                {
                    if (!patchDir.isDirectory())
                    {
                        System.out.println("INFO: \"" + patchDir.getName() + "\" under " + patchBaseDir + " is not a valid patch location.");
                    }
                    else
                    {
                        validPatch = true;
                    }
                }
            }
            return validPatch;
        }
        else if (patch_locn != null && !patch_locn.equals(""))
        {
            File patch = new File(patch_locn);
            return (patch.exists() && patch.isDirectory());
        }
        // With neither option given, the current working directory is checked instead.
        File patch = new File(".");
        return (patch.exists() && patch.isDirectory());
    }

    /**
     * Prints the banner and version to stdout and to the log; the Java home and the full argument
     * list go only to the log.
     */
    private void printSessionInfo(String oh, String[] args)
    {
        StringBuffer info = new StringBuffer();
        info.append("OPatchAuto binary patching Tool\n");
        info.append("Copyright (c)2014, Example Vendor Inc. All rights reserved.\n\n");
        info.append ("OPatchauto Version : "+OPatchAutoBinaryUtil.getOPatchAutoVersion()+"\n");
        if (oh != null && oh.length() > 0)
        {
            info.append("Running from       : " + oh + "\n");
        }
        System.out.println(info.toString());
        OACLogger.info(info.toString());
        OACLogger.info("Java Home : "+System.getProperty("java.home"));
        OACLogger.info("Command-line Arguments : " + Arrays.asList(args));
    }

    private boolean isVersionCommand() {
        // True when a -version or version option appeared anywhere, or when the session itself is
        // version or -version.
        return (version || session.equalsIgnoreCase("version")
                || session.equalsIgnoreCase("-version"));
    }

}
