/*
 * Collects the per-patch results of one patching session and turns them into text summaries
 * grouped by status. Results enter through addPatchResult, which replaces an equal entry, and
 * every status query filters the whole list again. setIAnalysisReport fills an ordered patch info
 * list from the analysis report, using rollback or apply order as set by the rollback flag, and
 * collectSuccessfulPatchList matches that list against the successful results by patch ID. The
 * registration, analysis and rollback flags only change the wording of the summaries.
 * writeExternal and readExternal must keep the same field order, and the analysis report itself is
 * never written.
 */
package oracle.opatchauto.core.binary;

import com.oracle.cie.common.util.StringUtil;

import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import oracle.opatch.opatchsdk.IAnalysisReport;
import oracle.opatch.opatchsdk.OPatchPatch;
import oracle.opatchauto.core.binary.systempatch.SystemPatchData;

/**
 * SessionResults class holds all the results of the entire patching session and
 * provides methods to extract different types of results. The methods
 * extracting different types of results include accessing all results, sucessful
 * results only, skipped results only and failed results only.
 */
public class SessionResults implements Externalizable {

    /**
     * Holds at most one result per patch as judged by PatchResult.equals; a replaced entry moves
     * to the end of the list, so order reflects the latest update.
     */
    private ArrayList<PatchResult>  allPatchResults      = new ArrayList<PatchResult>();
    /**
     * Filled only by setIAnalysisReport, in the order the report returns;
     * collectSuccessfulPatchList may later set missing patch IDs on these entries.
     */
    private ArrayList<OPatchPatchInfo> sortedPatchInfoList = new ArrayList<OPatchPatchInfo>();
    /**
     * Not written by writeExternal, so after deserialization this stays null and
     * getIAnalysisReport returns null.
     */
    private IAnalysisReport            iAnalysisReport     = null;
    /**
     * Set to true by setIAnalysisReport even when the report passed in is null.
     */
    private boolean                 nAnalysis           = false;
    private boolean                 analysis            = false;
    private boolean                 rollback            = false;
    private boolean                 registration        = false;
    private List<SystemPatchData>   rollBackBundlePatchData = new ArrayList<SystemPatchData>();
    private List<SystemPatchData>   systemPatchToBeApplied  = new ArrayList<SystemPatchData>();

    /**
     * Constructor
     *
     * @param analyze
     * @param rollback
     */
    public SessionResults( boolean analyze, boolean rollback ) {
        this.analysis = analyze;
        this.rollback = rollback;
    }

    /**
     * Cstr
     */
    public SessionResults() {
        // Deserialization goes through this public no-arg constructor, so registration starts as
        // true; readExternal then overwrites it with the stored value.
        this.registration = true;
    }

    /**
     * @return String
     */
    public String collectSuccessSummary() {
        StringBuffer summary = new StringBuffer();

        // With registration set, each entry prints only its directory; otherwise the heading
        // combines the flags, e.g. analysis true and rollback false gives "SUCCESSFULLY analyzed
        // to be applied:".
        ArrayList<PatchResult> successfulPatches = getSuccessfulPatches();
        if (successfulPatches.size() > 0) {
            if (registration) {
                summary.append(
                    "\n==Following directories were SUCCESSFULLY registered for patching:\n");
            }
            else {
                summary.append("\n==Following patches were SUCCESSFULLY " +
                               (analysis ? "analyzed to be " : "") +
                               (rollback ? "rolled back:\n" : "applied:\n"));
            }

            for (PatchResult success : successfulPatches) {
                if (registration) {
                    summary.append("\nDirectory: ").append(success.getPatchLocn()).append("\n");
                } else {
                    summary.append("\n" + success.toStringShort());
                }
            }
        } else {
            // This line is worded about patches even for a registration session.
            summary.append("None of the patches succeeded.\n");
        }
        return summary.toString();
    }

    /**
     * @return String
     */
    public String collectFailSummary() {
        StringBuffer summary = new StringBuffer();
        ArrayList<PatchResult> failedPatches = getFailedPatches();
        if (failedPatches.size() > 0) {
            if (registration) {
                summary.append("\n==Following directories FAILED in registration for patching:\n");
            } else {
                // For example, analysis and rollback both true give "FAILED in analysis for
                // rollback:".
                summary.append("\n==Following patches FAILED in " + (analysis ? "analysis for " : "") +
                               (rollback ? "rollback:\n" : "apply:\n"));
            }
            for (PatchResult failed : failedPatches) {
                if (registration) {
                    summary.append("\nDirectory: ").append(failed.getPatchLocn()).append("\n");
                    // Only registration failures print the reason here; for other failures,
                    // toStringShort is the only source of detail.
                    summary.append("Reason: ").append( failed.getReason() ).append("\n");
                } else {
                    summary.append("\n" + failed.toStringShort());
                }
            }
        } else {
            summary.append("None of the patches failed.\n");
        }
        return summary.toString();
    }

    /**
     * @return String
     */
    public String collectSkipSummary() {
        StringBuffer summary = new StringBuffer();

        ArrayList<PatchResult> skippedPatches = getSkippedPatches();
        if (skippedPatches.size() > 0) {
            if (registration) {
                summary.append(
                    "\n==Following directories were SKIPPED because they were not been identified as patches:\n");
            }
            else {
                summary.append("\n==Following patches were SKIPPED:\n");
            }
            for (PatchResult skipped : skippedPatches) {
                if (registration) {
                    // Skipped registration entries are labelled "Patch:" rather than "Directory:",
                    // unlike the other two summaries.
                    summary.append("\nPatch: ").append(skipped.getPatchLocn()).append("\n");
                } else {
                    summary.append("\n" + skipped.toStringShort());
                }
            }
        } else {
            summary.append("None of the patches were skipped.\n");
        }
        return summary.toString();
    }

    /**
     * This method appends and returns the summary analysis results
     *
     * @return
     */
    public String collectSessionSummary() {
        // Sections appear in the order failed, skipped, successful, and empty sections are left
        // out, so the "None of ..." lines never show here and an empty session yields an empty
        // string.
        StringBuffer summary = new StringBuffer();
        ArrayList<PatchResult> successfulPatches = getSuccessfulPatches();
        ArrayList<PatchResult> skippedPatches = getSkippedPatches();
        ArrayList<PatchResult> failedPatches = getFailedPatches();

        if (failedPatches.size() > 0) {
            summary.append("\n" + collectFailSummary());
        }
        if (skippedPatches.size() > 0) {
            summary.append("\n" + collectSkipSummary());
        }
        if (successfulPatches.size() > 0) {
            summary.append("\n" + collectSuccessSummary());
        }

        return summary.toString();
    }

    /**
     * @param status
     * @return ArrayList<PatchResult>
     */
    private ArrayList<PatchResult> scanAllPatchResults( String status) {
        ArrayList<PatchResult> listOfPR = new ArrayList<PatchResult>();
        // Every stored result must have a non-null status, because equals is called on it.
        for (PatchResult pr : allPatchResults) {
            String pr_status = pr.getResult();
            if ( pr_status.equals( status) ) {
                listOfPR.add(pr);
            }
        }
        return listOfPR;
    }

    /**
     * @param patch_locn
     * @return PatchResult
     */
    protected PatchResult getExistingPR(String patch_locn) {
        // Returns the first result whose location string matches exactly, or null if none does.
        for (PatchResult pr : allPatchResults) {
            if (pr.getPatchLocn().equals(patch_locn)) {
                return pr;
            }
        }
        return null;
    }

    /**
     * @param incoming
     */
    protected void addPatchResult(PatchResult incoming) {
        PatchResult removable = null;
        // Only the first entry equal to the incoming one is removed; the incoming object is then
        // appended, so it replaces the old entry's content but not its position.
        for (PatchResult current : allPatchResults) {
            if ( current.equals(incoming) ) {
                removable = current;
                break;
            }
        }
        if (null != removable ) {
            allPatchResults.remove(removable);
        }
        allPatchResults.add(incoming);
    }

    /**
     * @param prList
     */
    protected void addPatchResults(ArrayList<PatchResult> prList) {
        // Entries are added in list order, so when two entries in prList are equal, the later one
        // wins.
        for (PatchResult pr : prList) {
            addPatchResult(pr);
        }
    }

    /**
     * @return ArrayList<PatchResult>
     */
    public ArrayList<PatchResult> getAllResults() {
        // Returns the live list, so changes made by a caller alter the session's results.
        return allPatchResults;
    }

    /**
     * @return ArrayList<PatchResult>
     */
    public ArrayList<PatchResult> getSuccessfulPatches() {
        return scanAllPatchResults( PatchResult.SUCCESSFUL );
    }

    /**
     * Collect the Successful PatchInfo's from the Patch Result list
     *
     * @return ArrayList<OPatchPatchInfo>
     */
    public ArrayList<OPatchPatchInfo> collectSuccessfulPatchList() {
        // For each successful result, every analyzed patch info is scanned. An info is added once
        // for each successful result whose ID it matches, so it can appear more than once.
        ArrayList<OPatchPatchInfo> piList = new ArrayList<OPatchPatchInfo>();
        for ( PatchResult pr: getSuccessfulPatches() ) {
            for (OPatchPatchInfo pi : getAnalyzedOpatchPatchList() ) {
                String prId = pr.getPatchID();
                // Fallback ID is the last path component: "/stage/123456/" loses its trailing
                // slashes to become "/stage/123456", then the text after the last separator gives
                // "123456".
                if (StringUtil.isNullOrEmpty(prId)) {
                    String prLocation = pr.getPatchLocn();
                    prLocation = prLocation.replaceAll("/+$", "");
                    prId = prLocation.substring(prLocation.lastIndexOf(File.separator) +
                                                1, prLocation.length());
                }

                String piId = pi.getPatchID();
                if (StringUtil.isNullOrEmpty(piId)) {
                    String piLocation = pi.getPatchLocation();
                    piLocation = piLocation.replaceAll("/+$", "");
                    piId = piLocation.substring(piLocation.lastIndexOf(File.separator) +
                                                1, piLocation.length());
                    // The derived ID is written back onto the patch info, so later calls and
                    // getSortedListofPatchIDs see it.
                    pi.setPatchID( piId );
                }

                if ( prId.equals(piId) ) {
                    piList.add(pi);
                } 
            }
        }
        return piList;
    }

    /**
     * @return ArrayList<PatchResult>
     */
    public ArrayList<PatchResult> getSkippedPatches() {
        return scanAllPatchResults( PatchResult.SKIPPED );
    }

    /**
     * @return ArrayList<PatchResult>
     */
    public ArrayList<PatchResult> getFailedPatches() {
        return scanAllPatchResults( PatchResult.FAILED );
    }

    
    /**
     * IDs follow the analysis order; an info whose ID was never set contributes its null or empty
     * value as is.
     */
    public ArrayList<String> getSortedListofPatchIDs() {
        ArrayList<String> patchIDList = new ArrayList<String>();
        for (OPatchPatchInfo patchInfo : this.sortedPatchInfoList) {
            patchIDList.add(patchInfo.getPatchID());
        }
        return patchIDList;
    }
    
    /**
     * Returns the live list, not a copy.
     */
    public List<OPatchPatchInfo> getAnalyzedOpatchPatchList() {
        return this.sortedPatchInfoList;
    }
    
    public List<SystemPatchData> getSystemPatchDataToBeApplied() {
        return this.systemPatchToBeApplied;
    }

    public void setSystemPatchDataToBeApplied(List<SystemPatchData> appliedSystemPatchData) {
        // Null or empty input is ignored; otherwise entries are appended, so repeated calls
        // accumulate.
        if(appliedSystemPatchData != null &&!appliedSystemPatchData.isEmpty()) {
            this.systemPatchToBeApplied.addAll(appliedSystemPatchData); 
        }
    }
    
    /**
     * The rollback flag must already be set by the constructor, since it chooses between rollback
     * and apply order. Each call appends to sortedPatchInfoList without clearing it, so calling
     * twice duplicates entries.
     */
    protected void setIAnalysisReport( IAnalysisReport report) {
        this.iAnalysisReport = report;
        if (null != report) {
            List<OPatchPatch> orderedList = null;
            if ( isRollback() ) {
                orderedList =  iAnalysisReport.getNRollbackPatches();
            } else {
                orderedList =  iAnalysisReport.getNApplyPatches();
            }
            for (OPatchPatch patch : orderedList) {
                this.sortedPatchInfoList.add(new OPatchPatchInfo(patch));
            }
        }
        // Marks that n-analysis ran even if no report was supplied.
        this.nAnalysis = true;
    }
    
    /**
     * Set patch data which to be rollbacked
     * @param patchDataList 
     */
    public void setSystemPatchDataToBeRollback(List<SystemPatchData> patchDataList) {
        // Same rule as the apply list: null or empty input is ignored, and repeated calls
        // accumulate.
        if(patchDataList != null && !patchDataList.isEmpty()) {
            rollBackBundlePatchData.addAll(patchDataList);
        }
    }
    
    /**
     * Get all the patch data to be rollbacked
     * @return 
     */
    public List<SystemPatchData> getSystemPatchDataToBeRollback() {
        return rollBackBundlePatchData;
    }
    
    /**
     * @return IAnalysisReport
     */
    protected IAnalysisReport getIAnalysisReport() {
        return this.iAnalysisReport;
    }

    /**
     * @param mode
     */
    protected void setNAnalysis(boolean mode) {
        this.nAnalysis = mode ;
    }
    
    /**
     * @return boolean
     */
    protected boolean isNAnalysis() {
        return this.nAnalysis;
    }
    
    /**
     * @return boolean
     */
    protected boolean isRollback() {
        return this.rollback;
    }

    /**
     * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        // Four flags are written first, then four lists; readExternal reads them in exactly this
        // order, so any change must be made in both methods.
        out.writeBoolean(nAnalysis);
        out.writeBoolean(rollback);
        out.writeBoolean(analysis);
        out.writeBoolean(registration);
        out.writeObject(this.allPatchResults) ;
        out.writeObject(this.sortedPatchInfoList) ;
        out.writeObject(this.rollBackBundlePatchData);
        out.writeObject(this.systemPatchToBeApplied);
    }

    /**
     * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
     */
    @SuppressWarnings("unchecked")
    public void readExternal(ObjectInput in) throws IOException,
                                                    ClassNotFoundException {
        this.nAnalysis = in.readBoolean();
        this.rollback = in.readBoolean();
        this.analysis = in.readBoolean();
        this.registration = in.readBoolean();
        // These casts are unchecked; a stream written with a different field order fails here or
        // later with a ClassCastException.
        this.allPatchResults = (ArrayList<PatchResult>) in.readObject() ;
        this.sortedPatchInfoList = (ArrayList<OPatchPatchInfo>) in.readObject() ;
        this.rollBackBundlePatchData = (List<SystemPatchData>)in.readObject();
        this.systemPatchToBeApplied = (List<SystemPatchData>) in.readObject();
    }
}
