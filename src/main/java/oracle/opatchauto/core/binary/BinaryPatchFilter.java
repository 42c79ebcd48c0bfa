/*
 * Sorts the patches registered for a session into those to act on and those to skip, working
 * either from patch locations or from rollback patch IDs, and returns the result as a PatchData.
 * Location input is split by patch type: a system patch is broken into its sub-patches, which are
 * filtered by target type and, on rollback, by what the bundle has applied, while one-off and
 * composite patches are checked against the target. ID input is first expanded through any stored
 * bundle.xml and then checked by BundlePatchRollbackFilter. Both paths record SystemPatchData
 * entries in the shared SystemPatchInformationLoader singleton for the later apply or rollback
 * steps.
 */
package oracle.opatchauto.core.binary;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.opatch.opatchsdk.OPatchException;
import oracle.opatch.opatchsdk.OPatchPatch;
import oracle.opatch.opatchsdk.SQLPatchStartupMode;
import oracle.opatchauto.core.binary.BundlePatchRollbackFilter.FilterResult;
import oracle.opatchauto.core.binary.SessionPatches.PatchType;
import oracle.opatchauto.core.binary.systempatch.SystemPatchData;
import oracle.opatchauto.core.binary.systempatch.SystemPatchInformationLoader;
import oracle.opatchauto.core.binary.systempatch.SystemPatchStorageHelper;
import oracle.opatchauto.core.patchanalyzer.PatchAnalyzer;
import oracle.opatchauto.core.patchanalyzer.PatchAnalyzer.SubPatchInfo;
import oracle.opatchauto.core.patchanalyzer.systempatch.SystemPatchBundleXML;

/**
 * Holds no state: each call builds fresh lists, and every effect that outlasts the call goes to
 * the loader singleton.
 */
public class BinaryPatchFilter {
    /**
     * A null targetType means no target filter. isRollback changes two things: which sub-patches
     * are kept, and where the bundle XML is taken from.
     */
    public PatchData getPatchInfoFromLocation(String oracleHome,
                                          String targetType, SessionPatches patches, boolean isRollback) {
        PatchData patchData = new PatchData();
        List<String> listOfPatches = new ArrayList<String>();
        List<String> listOfAppliablePatchlocations = new ArrayList<String>();
        List<String> listnOfSkippedPatchLocations = new ArrayList<String>();
        Map<String, String> skippedListOfIndividualPatches = new HashMap<String, String>();
        List<String> patchLocationList = patches.getAllRegisteredPatches();
        // With no locations, a session that has only rollback IDs is not an error, and the loop
        // below simply runs zero times. With neither locations nor IDs, the same empty PatchData
        // is returned after a severe log.
        if (patchLocationList.isEmpty())
        {
            if (patches.getRegisteredRollbackPatchIDs().size() <= 0) {
                OACLogger.severe("INVALID : No patches have been registered for this session");
                return patchData;
            } else {
                OACLogger.info("Only patch IDs have been registered for this session");
            }
        }
        for (String patchLocation : patchLocationList) {
            PatchType patch_type = SessionPatches.getPatchType(patchLocation);
            if (PatchType.SYSTEM_PATCH == patch_type) {
                OACLogger.info("This patch is detected to be a System Patch: " + patchLocation);
                PatchAnalyzer analyzer = new PatchAnalyzer();
                SystemPatchBundleXML sysPatchModel = analyzer.analyzePatch(patchLocation);
                String systempatchID = sysPatchModel.getPatchID();

                // Passing null as the target type yields every sub-patch, so the complete list
                // always reports all sub-patches whatever the filter is.
                List<SubPatchInfo> allPatches = analyzer.getSubPatchesInfoFromModel(sysPatchModel, null);
                for (SubPatchInfo subPatch : allPatches) {
                    listOfPatches.add(subPatch.getPatchLocation());
                }

                List<SubPatchInfo> possiblePatches = new ArrayList<SubPatchInfo>();
                // Without a target type every sub-patch is possible, so none is skipped below for
                // target reasons.
                if (targetType == null) {
                    possiblePatches.addAll(allPatches);
                } else {
                    possiblePatches.addAll(analyzer.getSubPatchesInfoFromModel(sysPatchModel,
                                                                                              targetType));
                }

                for (SubPatchInfo subPatch : allPatches) {
                    String subPatchLoc = subPatch.getPatchLocation();
                    // contains relies on SubPatchInfo equality between the objects returned by the
                    // two analyzer calls.
                    if (!possiblePatches.contains(subPatch)) {
                        String reason = getReason(oracleHome, targetType);
                        skippedListOfIndividualPatches.put(subPatchLoc, reason);
                        listnOfSkippedPatchLocations.add(subPatchLoc);
                    } else {
                        // On rollback a sub-patch is kept only if the bundle records it as applied
                        // in this home; isPatchAppliedWithBundlePatch explains what happens when
                        // nothing is recorded.
                        if (isRollback) {
                            if (isPatchAppliedWithBundlePatch(oracleHome, systempatchID,
                                                              subPatch.getPatchID())) {
                                listOfAppliablePatchlocations.add(subPatchLoc);
                            } else {
                                String reason =
                                    "Patch " + subPatchLoc + " is not applied as part of bundle patch " +
                                    systempatchID;
                                skippedListOfIndividualPatches.put(subPatchLoc, reason);
                                listnOfSkippedPatchLocations.add(subPatchLoc);
                            }
                        } else {
                            listOfAppliablePatchlocations.add(subPatchLoc);
                        }
                    }
                }
            if (sysPatchModel != null) {
                SystemPatchData systemPatchData = new SystemPatchData();
                for (SubPatchInfo subPatch : allPatches) {
                    // The lookup is by location in the list built so far, so a sub-patch counts
                    // here if the loop above marked it applicable.
                    if (listOfAppliablePatchlocations.contains(subPatch.getPatchLocation())) {
                        systemPatchData.addApplicableSubPatchID(subPatch.getPatchID());
                    }
                }
                // A system patch none of whose sub-patches is acted on is not queued.
                if (systemPatchData.getApplicableSubPatchIDList() == null) continue;
                systemPatchData.setBundlePatchID(systempatchID);
                SystemPatchInformationLoader instance = SystemPatchInformationLoader.getInstance();
                // On rollback the bundle XML is taken from this home's opatchauto storage, as
                // <storage>/<bundle ID>. When applying, the given patch location is used as-is.
                if (isRollback) {
                    String bundle_locn = SystemPatchStorageHelper.getOPatchAutoStorageLocation(oracleHome);
                    bundle_locn = bundle_locn + File.separator + systempatchID;
                    systemPatchData.setBundleXMLLocation(bundle_locn);
                    instance.setSystempatchInfoToBeRolledBack(systemPatchData);
                } else {
                    systemPatchData.setBundleXMLLocation(patchLocation);
                    instance.setSystemPatchInfoToBeApplied(systemPatchData);
                }
            }
            } else if (PatchType.ONE_OFF == patch_type || PatchType.COMPOSITE == patch_type) {
                // One-offs and composites are filtered only by isValidPatchForTarget. Unlike
                // skipped sub-patches, a skipped one gets no entry in the reason map.
                if (isValidPatchForTarget(patchLocation, targetType)) {
                    listOfAppliablePatchlocations.add(patchLocation);
                } else {
                    listnOfSkippedPatchLocations.add(patchLocation);
                }
                listOfPatches.add(patchLocation);
            }
        }
        // Each setter copies these lists into the PatchData's own collections.
        patchData.setCompleteListOfPatches(listOfPatches);
        patchData.setCroppedListOfPatches(listOfAppliablePatchlocations);
        patchData.setSkippedListOfPatches(listnOfSkippedPatchLocations);
        patchData.setSkippedReason(skippedListOfIndividualPatches);
        return patchData;
    }

    /**
     * The reason names the home when no target type was given, and names the type otherwise.
     */
    private String getReason(String oracleHome, String targetType) {
        String reason = null;
        if (targetType == null)
            reason = "This patch is not applicable to the oracle home - \"" + oracleHome + "\"";
        else
            reason = "This patch is not applicable to this specified target type - \"" + targetType + "\"";
        return reason;
    }

    /**
     * Asks the loader which of the bundle's sub-patch IDs are recorded as applied in this home. A
     * null or empty record is treated as all applied, so only a non-empty record that lacks the ID
     * rejects it. Example: a record of [p1, p2] with ID p3 gives false, while an empty record
     * gives true.
     */
    private boolean isPatchAppliedWithBundlePatch(String oracleHome, String bundlePatchID,
                                                  String patchID) {

        boolean isApplied = false;
        List<String> patchIDList =
            SystemPatchInformationLoader.getInstance().getAppliedSubpatchIDList(oracleHome,
                                                                                bundlePatchID);
        if (patchIDList != null && !patchIDList.isEmpty()) {
            isApplied = patchIDList.contains(patchID);
        } else {
            isApplied = true;
        }
        return isApplied;
    }

    /**
     * Only the target types "cluster" and "has" are checked; any other type, or null, passes. For
     * those two, every patch read from the location must have a NORMAL SQL startup mode, and the
     * loop stops at the first that does not. A patch whose mode cannot be read counts as valid, a
     * null array fails and an empty array passes.
     */
    private boolean isValidPatchForTarget(String patch_Loc, String targetType) {
        boolean isValid = true;
        if (targetType != null && (targetType.equals("cluster") || targetType.equals("has"))) {
            OPatchPatch[] patches = OPatchAutoBinaryUtil.getOpatchPatch(patch_Loc);
            if (patches == null) return false;
            for (OPatchPatch patch : patches) {
                try {
                    SQLPatchStartupMode mode =
                        patch.getSqlPatchDatabaseStartupMode();
                    isValid = (mode == SQLPatchStartupMode.NORMAL);
                } catch (OPatchException ex) {
                    isValid = true;
                }
                if (!isValid) {
                    break;
                }
            }
        } else {
            isValid = true;
        }
        return isValid;
    }
    
    /**
     * The order of the two steps matters: bundle IDs must first be expanded into sub-patch IDs,
     * because the filter compares IDs against the sub-patch lists of stored bundles.
     */
    public PatchData getPatchInfoFromID(String oracleHome, String targetType, List<String> registeredRollBackIDList) {
    		List<String> patchIdList = getRollbackPatchIDList(oracleHome, targetType, registeredRollBackIDList);
    		return filterRollBackIDList(oracleHome, targetType, patchIdList);
    }

	/**
	 * Turns BundlePatchRollbackFilter results into a PatchData. The complete list is the expanded
	 * ID list; passed IDs become the cropped list, and failed ones go to the skipped list with the
	 * filter's reason. A passed ID that belongs to a bundle is also added to that bundle's
	 * rollback entry in the loader, and the entry is created with XML location <storage>/<bundle
	 * ID> if none exists yet.
	 */
	private PatchData filterRollBackIDList(String oracleHome,
			String targetType, List<String> patchIdList) {
		PatchData patchData = new PatchData();
	    patchData.setCompleteListOfPatches(patchIdList);
	    List<String> validPatchIdList = new ArrayList<String>();
	    List<String> skippedPatchIDList = new ArrayList<String>();
	    Map<String, String> skippedReasonList = new HashMap<String, String>() ;
	    // An empty list skips the filter, so the cropped and skipped lists both come back empty.
	    if(!patchIdList.isEmpty()) {
			BundlePatchRollbackFilter bPRollbackFilter = new BundlePatchRollbackFilter();
	    	List<FilterResult> filterResultList = bPRollbackFilter.filter(patchIdList, oracleHome, targetType);
	    	SystemPatchInformationLoader systemPatchInfoLoader = SystemPatchInformationLoader.getInstance();
	    	for(FilterResult filterResult : filterResultList) {
	    		String patchId = filterResult.getPatchId();
	    		if(filterResult.isPassed()) {
	    			validPatchIdList.add(patchId);
	    			String bundlePatchId = filterResult.getBundlePatchId();
	    			if(bundlePatchId != null) {
	    				String bundleLocn = SystemPatchStorageHelper.getOPatchAutoStorageLocation(oracleHome);
	    		        bundleLocn = bundleLocn + File.separator + bundlePatchId;
	    		        SystemPatchData systempatchData = getSystempatchData(bundlePatchId);
	    		        if(systempatchData == null) {
	    		        	systempatchData = new SystemPatchData(); 
	    		        	systempatchData.setBundlePatchID(bundlePatchId);
	    		        	systempatchData.setBundleXMLLocation(bundleLocn);
	    		        	systempatchData.addApplicableSubPatchID(patchId);
	    		        	systemPatchInfoLoader.setSystempatchInfoToBeRolledBack(systempatchData);
	    		        } else {
           		        	systempatchData.addApplicableSubPatchID(patchId);
	    		        }
	    			}
	    		} else {
	    			skippedPatchIDList.add(patchId);
	    			skippedReasonList.put(patchId, filterResult.getFailureReason());
	    		}
	    	}
	    }
	    patchData.setSkippedListOfPatches(skippedPatchIDList);
		patchData.setSkippedReason(skippedReasonList);
	    patchData.setCroppedListOfPatches(validPatchIdList);
	   
	    return patchData;
	}

	/**
	 * Linear search of the loader's to-be-rolled-back entries. It returns the first entry whose
	 * bundle ID matches, or null if none does.
	 */
	private SystemPatchData getSystempatchData(String systemPatchID) {
		SystemPatchData  systempatchdata = null;
		List<SystemPatchData> systemPatchDataList = SystemPatchInformationLoader.getInstance().getSystempatchInfoToBeRolledBack();
		for(SystemPatchData data : systemPatchDataList) {
			if(data.getBundlePatchID().equals(systemPatchID)) {
				systempatchdata = data;
				break;
			}
		}
		return systempatchdata;
	}

	/**
	 * Expands each rollback ID that names a stored bundle, meaning <storage>/<ID>/bundle.xml
	 * exists, into the sub-patch IDs listed there, and registers a rollback SystemPatchData for
	 * that bundle. IDs with no such file pass through unchanged. Example: for IDs [b1, p9], where
	 * only b1 has a bundle.xml listing s1 and s2, the result is [s1, s2, p9], and b1 itself is not
	 * in it.
	 */
	private ArrayList<String> getRollbackPatchIDList(String oracleHome, String targetType,
			List<String> rollbackPatchIDList) {
		ArrayList<String> validList = new ArrayList<String>();
		for (String patchID : rollbackPatchIDList)
        {
            String bundleLocn = SystemPatchStorageHelper.getOPatchAutoStorageLocation(oracleHome);
            bundleLocn = bundleLocn + File.separator + patchID;
            File bundleXml = new File(bundleLocn, "bundle.xml");
            if (bundleXml.exists()) {
                Map<String, List<String>> bundleEntries = new HashMap<String, List<String>>();
                List<String> targetTypeList = new ArrayList<String>();
                // With no target type the analyzer is given an empty list here, not null.
                if (null != targetType)
                    targetTypeList.add(targetType);
                PatchAnalyzer analyzer = new PatchAnalyzer();
                try {
                    // If bundle.xml cannot be parsed, the ID passes through unchanged, so it is
                    // still acted on or reported.
                    bundleEntries = analyzer.getPatchIDSFromBundleXML(bundleLocn, targetTypeList);
                    SystemPatchData systempatchData = new SystemPatchData();
                    // The entries of every key are merged, so when there are several keys the
                    // sub-patch IDs of all of them are taken.
                    if (bundleEntries.size() > 0) {
                        systempatchData.setBundlePatchID(patchID);
                        systempatchData.setBundleXMLLocation(bundleLocn);
                        for (String key : bundleEntries.keySet()) {
                            List<String> list = bundleEntries.get(key);
                            validList.addAll(list);
                            systempatchData.addApplicableSubPatchIDList(list);
                        }
                        SystemPatchInformationLoader.getInstance().setSystempatchInfoToBeRolledBack(systempatchData);
                    }
                } catch (Exception e) {
                    validList.add(patchID);
                }
            } else {
                validList.add(patchID);
            }
        }

        OACLogger.info("Rollback patch ID List:" + validList);
        return validList;
	}

    /**
     * Result holder. Each setter appends to the held collection rather than replacing it, so
     * calling a setter twice accumulates, and each getter returns the held collection itself.
     */
    public class PatchData {
        List<String> listOfPatches = new ArrayList<String>();
        List<String> listOfAppliablePatchlocations = new ArrayList<String>();
        List<String> listnOfSkippedPatchLocations = new ArrayList<String>();
        Map<String, String> skippedReason = new HashMap<String, String>();


        public List<String> getCompleteListOfPatches() {
            return listOfPatches;
        }

        public void setCompleteListOfPatches(List<String> listOfPatches) {
            this.listOfPatches.addAll(listOfPatches);
        }

        public List<String> getCroppedListOfPatches() {
            return listOfAppliablePatchlocations;
        }

        public void setCroppedListOfPatches(List<String> listOfAppliablePatchlocations) {
            this.listOfAppliablePatchlocations.addAll(listOfAppliablePatchlocations);
        }

        public List<String> getSkippedListOfPatches() {
            return listnOfSkippedPatchLocations;
        }

        public void setSkippedListOfPatches(List<String> listnOfSkippedPatchLocations) {
            this.listnOfSkippedPatchLocations.addAll(listnOfSkippedPatchLocations);
        }

        public Map<String, String> getSkippedReason() {
            return skippedReason;
        }

        public void setSkippedReason(Map<String, String> skippedReason) {
            this.skippedReason.putAll(skippedReason);
        }
    }
}
