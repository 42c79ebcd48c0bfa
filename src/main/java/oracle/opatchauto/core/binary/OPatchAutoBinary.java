package oracle.opatchauto.core.binary;

import com.oracle.cie.common.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.opatch.opatchsdk.OPatchContext;
import oracle.opatch.opatchsdk.OPatchException;
import oracle.opatch.opatchsdk.OPatchPatch;
import oracle.opatch.opatchsdk.OPatchTarget;
import oracle.opatchauto.core.binary.action.ActionResult;
import oracle.opatchauto.core.binary.action.AutoUpdateAnalyzeAction;
import oracle.opatchauto.core.binary.action.BinaryAction;
import oracle.opatchauto.core.binary.action.CASApplyAction;
import oracle.opatchauto.core.binary.action.CASRollbackAction;
import oracle.opatchauto.core.binary.action.LegacyPatchAction;
import oracle.opatchauto.core.binary.action.OnlineAnalyzeAction;
import oracle.opatchauto.core.binary.action.PatchBag;
import oracle.opatchauto.core.binary.action.PatchParamBag;
import oracle.opatchauto.core.binary.systempatch.SystemPatchData;
import oracle.opatchauto.core.binary.systempatch.SystemPatchInformationLoader;
import oracle.opatchauto.core.binary.systempatch.SystemPatchStorageHelper;
import oracle.opatchauto.core.validator.JdkPatchingValidator;
import oracle.opatchauto.core.validator.JdkValidatorResult;

/**
 * OPatchAutoBinary.java
 * Core Patching Session Manager class.
 * Exposes, among others, these methods - 
 *  analyze() -- to analyze the list of patches specified in this session
 *  apply()   -- to apply all the patches specified in this session to the target
 *  rollback()-- to rollback all the patches specified in this session
 *
 */
public class OPatchAutoBinary
{
    private PatchingSessionOptions sessionOptions;
    private String targetType;

    private OPatchContext context;
    private OPatchTarget  target;

    /* Session Options */
    private final boolean analyze;
    private final String oracleHome;
    private final String invPtrLoc;
    private final boolean isFileBusyPatching;

    private BinaryPatchFilter binaryPatchFilter;
    {
        binaryPatchFilter=new BinaryPatchFilter();
    }

    public OPatchAutoBinary(PatchingSessionOptions options)
    throws OPatchException
    {      
        this.sessionOptions = options;
        String type = this.sessionOptions.getTarget().getTargetType();
        // A null or blank target type leaves targetType null, and that null is passed to the patch
        // filter as it is.
        if(type!=null && type.trim().length()>=1){

            this.targetType=type;
        }

        this.analyze   = this.sessionOptions.getAnalyze();
        this.oracleHome= this.sessionOptions.getTarget().getOracleHome();
        this.invPtrLoc = this.sessionOptions.getInvPtrLocn();
        this.isFileBusyPatching = this.sessionOptions.getIsFileBusyPatchingMode();

        // The system property and a fresh context are set before anything else. Destroying the old
        // context reference makes sure getInstance builds one for this home and inventory pointer,
        // not one left from an earlier session.
        System.setProperty("OPatch.ORACLE_HOME", this.oracleHome);
        OPatchContext.destroyContextReference();
        this.context = OPatchContext.getInstance(this.oracleHome,this.invPtrLoc);
        this.context.setCustomScratchWorkingdirectory(OPatchAutoBinaryUtil.getCustomLogDirForCore(this.oracleHome));

        // File busy patching mode is only ever switched on here, never explicitly turned off.
        if(isFileBusyPatching) {
            this.context.setFileBusyPatchingMode(this.isFileBusyPatching);
        }

        this.target = new OPatchTarget(this.context);
      

        OACLogger.info("\nSession Options:\n" + options.toString() );  
    }         

    public OPatchBinarySessionResult getHomePatchLevels() throws OPatchException
    {
        PatchLevelReportSessionResult results = new PatchLevelReportSessionResult();
       
        OPatchPatch[] pArray = this.context.getInstalledActivePatches();
        results.setHomePatchLevel(pArray);

        return results;
    }

    public SessionResults analyze(SessionPatches patches,
                                  boolean isRollback)
    throws OPatchException
    {
      if (isRollback) {
        // On rollback, patch IDs registered for rollback count as input too, so the check fails
        // only when there are neither locations nor IDs.
        if (patches.getAllRegisteredPatches().size() < 1 && patches.getRegisteredRollbackPatchIDs().size() < 1) { //check if there are any patches registered
          OACLogger.severe("INVALID : No patches have been registered for this session");
          return new SessionResults(this.analyze, true);
        }
      } else {
        if (patches.getAllRegisteredPatches().size() < 1) { //check if there are any patches registered
          OACLogger.severe("INVALID : No patches have been registered for this session");
          return new SessionResults(this.analyze, false);
        }
      } 

      return NAnalyze(patches,isRollback);
    }

    public SessionResults analyzeForApply(SessionPatches patches) throws OPatchException
    {
        if(patches.getAllRegisteredPatches().size()<1){ //check if there are any valid patches registered
            OACLogger.severe("INVALID : No patches have been registered for this session");
            return new SessionResults(this.analyze,false);
        }
        return NAnalyze(patches,false);
    }

    public SessionResults analyzeForRollback(SessionPatches patches) throws OPatchException
    {
    	
        if((patches.getAllRegisteredPatches().size()<1) && (patches.getRegisteredRollbackPatchIDs().size()<1)){
            OACLogger.severe("INVALID : No patches have been registered for this session");
            return new SessionResults(this.analyze,true);
        }
        return NAnalyze(patches,true);
    }

    private SessionResults NAnalyze(SessionPatches patches,
                                    boolean rollback)
    throws OPatchException
    {
        // Results built here are always flagged as analysis results, so patchWithoutAnalyze can
        // later check their mode through isRollback.
        SessionResults results = new SessionResults(true, rollback);
        results.setNAnalysis(true);
      
        BinaryPatchFilter.PatchData patchData = binaryPatchFilter.getPatchInfoFromLocation(this.oracleHome,this.targetType,patches,rollback);

        // build the skipped patch results
        for(String patch:patchData.getSkippedListOfPatches())
        {
            results.addPatchResult(OPatchAutoBinaryUtil.buildSkippedPR(patch, patchData.getSkippedReason().get(patch)));
        }
        ArrayList<OPatchPatch> completeList = new ArrayList<OPatchPatch>();
        ArrayList<String> patchLocationList = new ArrayList<String>();
        boolean new_opatch_session_started = false;

        OACLogger.info("Starting Patch Analysis ... ");
        // Each location is analyzed on its own. A Throwable from one location is recorded as that
        // patch's failure and the loop moves on to the rest.
        for (String patchLoc : patchData.getCroppedListOfPatches()) {
            try {

                boolean isComposite = OPatchAutoBinaryUtil.isComposite(patchLoc); 

                if (rollback) {

                    List<OPatchPatch> opatchPatchList =  OPatchAutoBinaryUtil.getPatchListFromPatchLocnForRollback(this.target, patchLoc, isComposite); 

                    // For rollback, a location with no matching installed patch is reported as
                    // skipped rather than failed.
                    if (opatchPatchList.isEmpty()) {

                        results.addPatchResult(OPatchAutoBinaryUtil.buildSkippedPR(patchLoc, "This Patch does not exist in the home, it cannot be rolled back."));


                    } else {
                    
                        completeList.addAll(opatchPatchList);
                        patchLocationList.add(patchLoc);

                    }

                } else {

                    List<OPatchPatch> opatchPatchList = OPatchAutoBinaryUtil.getPatchListFromPatchLocnForApply(this.target, patchLoc, isComposite);

                    // For apply, an empty list means every patch at the location is already in the
                    // home.
                    if(opatchPatchList.size() < 1) {
                
                        results.addPatchResult(OPatchAutoBinaryUtil.buildSkippedPR(patchLoc, "This patch is already been applied, so not going to apply again."));

                    } else {

                        // A composite location adds all its member patches to the list but only
                        // one entry to the location list, so the two lists can differ in length.
                        if (isComposite) {

			    OPatchPatch[] p_array = OPatchPatch.getPatches(patchLoc);
                            completeList.addAll(Arrays.asList(p_array));
                            
                        } else {

			    OPatchPatch patch = new OPatchPatch(patchLoc);
                            completeList.add(patch);
                            
                        }

			patchLocationList.add(patchLoc);

                    }

                }

            } catch (Throwable t) {

                OACLogger.console ("Patch " + patchLoc + "Analysis FAILED.");
                OACLogger.printStackTrace(t);
                // The flag is never set to true in this method, so the log file passed on is
                // always the empty string.
                String logFile = new_opatch_session_started ? target.getLastSessionLogFile() : "";
                results.addPatchResult(OPatchAutoBinaryUtil.buildFailedPR(patchLoc, "Failed during listing in Analysis: ", new Exception(t), logFile));

            }   
        }

        ArrayList<OPatchPatch> rollbackList = new ArrayList<OPatchPatch>();
        ArrayList<String> rollbackIDList =new ArrayList<String>();
        if (rollback) {
          List<String> registeredRollBackIDList = patches.getRegisteredRollbackPatchIDs();
          if (!registeredRollBackIDList.isEmpty()) {
            BinaryPatchFilter.PatchData rollBackIDPatchData = binaryPatchFilter.getPatchInfoFromID(this.oracleHome, this.targetType, registeredRollBackIDList);
            List<String> skippedIDList = rollBackIDPatchData.getSkippedListOfPatches();
            if (!skippedIDList.isEmpty()) {
              for (String skippedID : skippedIDList) {
                results.addPatchResult(OPatchAutoBinaryUtil.buildSkippedPRwithID(skippedID, rollBackIDPatchData.getSkippedReason().get(skippedID)));
              }
            }
            List<String> validPatchIdList = rollBackIDPatchData.getCroppedListOfPatches();
            // When every registered rollback ID is skipped and no location-based patch was gathered
            // above, there is nothing left to analyze.
            if (validPatchIdList.isEmpty() && completeList.isEmpty()) {
              return results;
            }
            for (String id : validPatchIdList) {
              // IDs that pass the filter can still be missing from the installed active patches;
              // these are reported as skipped.
              OPatchPatch patch = this.context.getInstalledActivePatch(id);
              if (null == patch) {
                results.addPatchResult(OPatchAutoBinaryUtil.buildSkippedPRwithID(id, "This Patch does not exist in the home, it cannot be rolled back."));
                continue;
              }
              rollbackList.add(patch);
              rollbackIDList.add(id);
            }
          }
        }

      // Patches to roll back by ID come before the location-based patches in the list handed to
      // validation and analysis.
      List<OPatchPatch> patchList= new ArrayList<OPatchPatch>();
      patchList.addAll(rollbackList);
      patchList.addAll(completeList);

        // Skip validation if ignoreJDKDupValidation
        if (!sessionOptions.isIgnoreJdkValidation()) {
            // Validate the JDK patches first
            JdkValidatorResult jdkValidationResult = new JdkValidatorResult();

            if (null != patchList && patchList.size() > 0) {
                jdkValidationResult = JdkPatchingValidator.validate(patchList, this.oracleHome);
                // Each JDK patch that fails validation gets a failed result and is removed from
                // the list, so it never reaches the analyze action.
                if (null != jdkValidationResult && jdkValidationResult.getResult().equals("FAILED")) {
                    // Create dummy result for every incompatible JDK patch, mark as failure and remove from patchlist
                    for (OPatchPatch patch : jdkValidationResult.getInvalidPatches()) {
                        results.addPatchResult(OPatchAutoBinaryUtil.buildFailedPR(patch.getPatchLocation(), patch.getPatchId(), jdkValidationResult.getPatchErrorMessage(patch.getPatchId()), ""));
                        patchList.remove(patch);
                    }
                }
            }             
        }

        // When validation has removed everything, or nothing was collected, the method returns
        // without running the analyze action.
        if (patchList.size() == 0)  // Nothing left to analyze
        {
            return results;
        }

        OACLogger.console("Analysing this list of patches : " + "\n" + (patchLocationList.size()>0?patchLocationList:"") + (rollbackIDList.size()>0?rollbackIDList:"") + " ...");

        // === Prepare the Parameter Bag for the OACActions
        BinaryAction analyzeAction = null;
        // The analyze action is chosen by stop-on-prereq-failure, which also decides later whether
        // one failure cancels the session.
        if(this.sessionOptions.getStopOnPrereqFailure())
        {
            analyzeAction = new OnlineAnalyzeAction(rollback);
        }
        else
        {
            analyzeAction = new AutoUpdateAnalyzeAction(rollback);
        }
        PatchBag patchbag = new PatchBag(patchLocationList, rollbackIDList, patchList);
        PatchParamBag paramBag = new PatchParamBag();
        paramBag.setContext(context);
        paramBag.setTarget(this.target);
        paramBag.setPatchbag(patchbag);
        paramBag.setSessionOptions(this.sessionOptions);
        
        // === Perform the Analyze
        ActionResult analyzeResult = analyzeAction.execute(paramBag);
        
        // Gather results
        for (PatchResult r: analyzeResult.getPatchResultList()){
            results.addPatchResult(r);
        }

        results.setIAnalysisReport(analyzeResult.getAnalysisReport());

        // record the SystemPatch metadata in the results
        SystemPatchInformationLoader instance = SystemPatchInformationLoader.getInstance();
        // Only the system patch data for the current mode is copied from the loader singleton into
        // the results.
        if(rollback){
        	results.setSystemPatchDataToBeRollback(instance.getSystempatchInfoToBeRolledBack());
        }else{
            results.setSystemPatchDataToBeApplied(instance.getSystemPatchInfoToBeApplied());
        }
        
        OACLogger.info(results.collectSessionSummary());
        OACLogger.info("... Patch Analysis Completed.");
        return results;
    }


    /**
     * Applies the given patches in the specified patching session on the target specified
     * in the session.
     * 
     * This is a blocking function.
     * 
     * @param patches - list of patches to apply. Note: OPatchAutoBinaryUtil.isComposite()
     * must be called passing in the corresponding patch locations to identify if the
     * patch being specified to this function is a collection of individual patches
     * or not. All the individual patches in this collection will be applied.
     * @return A SessionResults object with the complete patching report.
     * @exception OPatchException if a patching operation could not be performed.
     * @exception BinarySessionException if the parameters passed into this function are
     * of incorrect or conflicting types.
     * @see OPatchAutoBinaryUtil
     *
     */
    public SessionResults apply(SessionPatches patches) throws OPatchException, BinarySessionException
    {    	
        return this.patch(patches, false);
    }


    /**
     * Rollbacks the given patches in the specified patching session 
     * from the target specified in the session.
     * 
     * This is a blocking function.
     * 
     * @param patches - list of patches to rollback. Note: OPatchAutoBinaryUtil.isComposite()
     * must be called passing in the corresponding patch locations to identify if the
     * patch being specified to this function is a collection of individual patches
     * or not. All the individual patches in this collection will be rolledback.
     * @return A SessionResults object with the complete rolledback report.
     * @exception OPatchException if a patching operation could not be performed.
     * @exception BinarySessionException if the parameters passed into this function are
     * of incorrect or conflicting types.
     * @see OPatchAutoBinaryUtil
     */
    public SessionResults rollback(SessionPatches patches) throws OPatchException, BinarySessionException
    {
        return this.patch(patches, true);
    }
    

    /**
     * Patches the given list of patches in the context of the Patching Session 
     * - by applying or rolling back the given patches as specified by the
     * rollback flag. 
     * <p>
     * Internally, this function does the following things:
     * a) It validates the input patches to this function.
     * b) It performs the analyze() on the patches in the Session to arrive at the list of patches to be patched.
     * c) It patches these patches through a series of OACActions. 
     * d) It constructs & stores the PatchResult reports of the above operations into the SessionResults class.
     * 
     * This function is a blocking call.
     * 
     * @param patches - list of patches to patch. Note: OPatchAutoBinaryUtil.isComposite()
     * must be called passing in the corresponding patch locations to identify if the
     * patch being specified to this function is a collection of individual patches
     * or not. All the individual patches in this collection will be patched.
     * @param rollback - boolean flag which when set to <i>true</i> performs the Rollback.
     * Applies the patches in all other cases.
     * @return A SessionResults object with the complete patching report.
     * @exception OPatchException if a patching operation could not be performed.
     * @exception BinarySessionException if the parameters passed into this function are
     * of incorrect or conflicting types.
     * @see OPatchAutoBinaryUtil
     */
    public SessionResults patch(SessionPatches patches, boolean rollback) 
    throws OPatchException, BinarySessionException 
    {
        // The same registration check as analyze, applied to both modes before any analysis runs.
        if((!rollback && (patches.getAllRegisteredPatches().size()<1)) || (rollback && (patches.getAllRegisteredPatches().size()<1) && (patches.getRegisteredRollbackPatchIDs().size()<1))){
            OACLogger.severe("INVALID : No patches have been registered for this session");
            return new SessionResults(this.analyze, rollback);
        }

        SessionResults analyze_results = NAnalyze(patches, rollback);
        // In analyze-only sessions the analysis is the final result, and nothing is patched.
        if(this.analyze)
        {
            return analyze_results;
        }
        else
        { 
            return patchWithoutAnalyze(analyze_results, rollback);
        }
    }

    /**
     * Applies the patches that succeeded in the given analysis results,
     * without analyzing them again.
     * @param analyzeResults - results of an earlier analysis done in apply mode.
     * @return A SessionResults object with the complete apply report.
     * @exception OPatchException if a patching operation could not be performed.
     * @exception BinarySessionException if the analysis was done in rollback mode.
     * @see OPatchAutoBinaryUtil
     * */
    public SessionResults applyWithoutAnalyze(SessionResults analyzeResults ) 
    throws OPatchException, BinarySessionException 
    {
        return patchWithoutAnalyze(analyzeResults,false);
    }

    /**
     * Rolls back the patches that succeeded in the given analysis results,
     * without analyzing them again.
     * @param analyzeResults - results of an earlier analysis done in rollback mode.
     * @return A SessionResults object with the complete rollback report.
     * @exception OPatchException if a patching operation could not be performed.
     * @exception BinarySessionException if the analysis was done in apply mode.
     * @see OPatchAutoBinaryUtil
     * */
    public SessionResults rollbackWithoutAnalyze(SessionResults analyzeResults) 
    throws OPatchException, BinarySessionException 
    {
        return patchWithoutAnalyze(analyzeResults,true);
    }


    private SessionResults patchWithoutAnalyze(SessionResults analyzeResults, 
            boolean rollback) throws OPatchException, BinarySessionException 
            {
        // the analysis must have been done in the same mode as the patching
        if(rollback!=analyzeResults.isRollback()  )
        {
            String msg = "ERROR: Analysis was performed in "+ (analyzeResults.isRollback()?"ROLLBACK":"APPLY") +" mode, whereas, patching is being attempted for "+ (rollback?"ROLLBACK":"APPLY");
            throw new BinarySessionException(BinarySessionErrorID.INVALID_ANALYZE_RESULT.getValue(), msg);
        }

        SessionResults results = new SessionResults(false, rollback);

        // Step 1: register all the skipped&failed patches into session results
        results.addPatchResults(analyzeResults.getSkippedPatches());
        results.addPatchResults(analyzeResults.getFailedPatches());

        // Step 2: if this is atomic patching a.k.a StopOnPrereqFailure
        // and at least one patch failed during analysis
        // then, the session should end by marking all other patches that succeeded during
        // analysis as skipped (i.e., CANCELLED !)
        ArrayList<PatchResult> successfulAnalyzedResultResults = analyzeResults.getSuccessfulPatches();
        // With stop-on-prereq-failure, a single failed analysis cancels the whole session. Every
        // patch that passed analysis is turned into a skip and nothing is patched, so the session
        // is all or nothing.
        if(this.sessionOptions.getStopOnPrereqFailure())
        {
            if(analyzeResults.getFailedPatches().size()>0)
            {
                for(PatchResult pr:successfulAnalyzedResultResults)
                {
                    pr.setResultAsSkip();
                    pr.setReason("This patch has succeeded during analysis. However, some other patches failed during analysis and hence, ending the session by skipping this patch.");
                    results.addPatchResult(pr);
                }
                OACLogger.info(results.collectSessionSummary());
                return results;
            }
        }

        // Nothing passed analysis, so only the skipped and failed entries copied in step 1 are
        // returned, and the system patch metadata is not touched.
        if (successfulAnalyzedResultResults == null || successfulAnalyzedResultResults.size() == 0) return results;


        /* Steps 3: Apply all the successful patches in sortedList order */

        PatchBag patchbag  = null;
        BinaryAction patchAction = null;
        if (OPatchAutoBinaryUtil.isCASEnabled()) {

            List<String> patchLocationList = new ArrayList<String>();
            List<String> rollbackIDList    = new ArrayList<String>();
            List<OPatchPatch> patchList = new ArrayList<OPatchPatch>();

            for (PatchResult result : successfulAnalyzedResultResults) {

                // A blank location marks a result that came from a rollback by patch ID. Its patch
                // is looked up in the home again, and one that is no longer installed is left out
                // without any result being recorded.
                if (StringUtil.isNullOrEmpty (result.getPatchLocn (), true)) {

                    OPatchPatch patch = this.context.getInstalledActivePatch(result.getPatchID());
                    if (patch != null) {

                        patchList.add(patch);
                        rollbackIDList.add(result.getPatchID());
                        

                    }
                    continue;
                }
                String patchLoc = result.getPatchLocn();
                boolean isComposite = OPatchAutoBinaryUtil.isComposite(patchLoc);

                if (isComposite) {
                
                    OPatchPatch[] p_array = OPatchPatch.getPatches(patchLoc);
                    patchList.addAll(Arrays.asList(p_array));
                    
                } else {
      
                    OPatchPatch patch = new OPatchPatch(patchLoc);
                    patchList.add(patch);
                    
                }

                patchLocationList.add(result.getPatchLocn());
  
            }

            patchbag = new PatchBag(patchLocationList, rollbackIDList, patchList);

            if (rollback) {

                patchAction = new CASRollbackAction();

            } else {

                patchAction = new CASApplyAction();

            }

            // The action reads the system patch metadata from the shared loader singleton, so the
            // analysis data has to be copied back into it before the action runs.
            updateAnalyzeData (analyzeResults, rollback);
          

        } else {

            // In this branch the patch bag stays null. The legacy action works from the analyzed
            // results, which are reordered here into the order the analysis produced.
            List<String> orderedList = analyzeResults.getSortedListofPatchIDs();
            successfulAnalyzedResultResults= this.getSortedListOfPatchResultsFromAnalysisResults(orderedList, successfulAnalyzedResultResults);
            patchAction = new LegacyPatchAction (rollback);
            updateAnalyzeData (analyzeResults, rollback);

        }

        OACLogger.info("Started patching operations ...");

        // === Prepare the Parameter Bag for the OACActions
        PatchParamBag paramBag  = new PatchParamBag();
        paramBag.setContext(this.context);
        paramBag.setTarget(this.target);
        paramBag.setPatchbag(patchbag);
        paramBag.setSessionOptions(this.sessionOptions);
        paramBag.setAnalyzedResult(successfulAnalyzedResultResults);


        // === Perform the patching action
        ActionResult patchActionResult = patchAction.execute(paramBag);
        
        // Gather the action results into session results
        for (PatchResult r: patchActionResult.getPatchResultList()) {

            results.addPatchResult(r);

        }

        // Step 4: Collect session summary
        OACLogger.info(results.collectSessionSummary());
        OACLogger.info("... Patching operations Completed.");

        // persist SystemPatch Metadata.
        SystemPatchInformationLoader sysInfoLoader = SystemPatchInformationLoader.getInstance();
        // Rollback metadata is cleaned only when no patch failed, so a partial rollback keeps the
        // stored entities. On apply, the metadata is stored whenever the analysis gathered any
        // entries, even if some patches failed.
        if(rollback){
            if(results.getFailedPatches().size() == 0){
                OACLogger.info("Cleaning the SystemPatch metadata ...");
                SystemPatchStorageHelper.cleanupSystemPatchEntities(sysInfoLoader.getSystempatchInfoToBeRolledBack());
            }
        }else{
            if( sysInfoLoader.getSystemPatchInfoToBeApplied().size() > 0){
                OACLogger.info("Backing up the SystemPatch metadata ...");
                SystemPatchStorageHelper.storeSystemPatchEntities(this.oracleHome, sysInfoLoader.getSystemPatchInfoToBeApplied());
            }
        }
        return results;
    }

    /**
     * The per-mode system patch data is pushed item by item into the shared loader singleton.
     */
    private void updateAnalyzeData( SessionResults analyzeResults, boolean isRollBack ) {

        if ( isRollBack ) {

            List<SystemPatchData> systempatchdata = analyzeResults.getSystemPatchDataToBeRollback();

            for ( SystemPatchData data : systempatchdata ) {

                SystemPatchInformationLoader.getInstance().setSystempatchInfoToBeRolledBack(data);

            }

        } else {

            List<SystemPatchData> systempatchdata = analyzeResults.getSystemPatchDataToBeApplied();

            for ( SystemPatchData data : systempatchdata ) {

                SystemPatchInformationLoader.getInstance().setSystemPatchInfoToBeApplied (data);

            }

        }

    }

    private ArrayList<PatchResult> getSortedListOfPatchResultsFromAnalysisResults(   
            List<String> orderedList, 
            ArrayList<PatchResult> patch_results
            ) throws OPatchException
            {
        ArrayList<PatchResult> sortedResults = new ArrayList<PatchResult>();
        // A null or empty order keeps the incoming results as they are, in their original order.
        if (orderedList == null || orderedList.size() == 0) // worst case, the sorted result is same as the ones coming in
        {
            sortedResults = patch_results;
        }
        else {
            String patch_locn = null;
            List<String> tempPatchIDs = new  ArrayList<String>();
            // Each result is placed at most once, at the position of the first ordered ID it
            // carries. A composite location is matched through any of its member IDs, and the
            // contains check stops it being added again for a later member ID. Results whose IDs
            // appear in no ordered ID are dropped from the returned list.
            for (String patch_id : orderedList) {
                for (PatchResult singlePatchResult : patch_results) {
                    // The contains check relies on PatchResult equality and scans the sorted list
                    // on every pass, so the cost grows with the ordered IDs times the results
                    // squared.
                    if (sortedResults.contains(singlePatchResult)) continue;
                    tempPatchIDs.clear();
                    patch_locn = singlePatchResult.getPatchLocn();
                    // A result with no location, or only blanks, comes from a rollback by ID, so
                    // its own patch ID is the only one to match against.
                    if (patch_locn != null && !patch_locn.trim().equals("")) {

                        boolean isComposite = OPatchAutoBinaryUtil.isComposite(patch_locn);
                        tempPatchIDs.addAll (OPatchAutoBinaryUtil.getAllPatchIds(patch_locn, isComposite));

                    }

                    else

                        tempPatchIDs.add (singlePatchResult.getPatchID());

                    if (tempPatchIDs.contains(patch_id)) {

                        OACLogger.info("Adding patch result for " + (patch_locn != null && !patch_locn.trim().equals("") ? patch_locn : singlePatchResult.getPatchID ()));
                        sortedResults.add(singlePatchResult);
                        break;

                    }

                }

            }

        }
        return sortedResults;
            }


}

/* EOF */
