/*
 * Checks rollback patch IDs against every bundle stored under the home's opatchauto storage
 * directory and returns FilterResults. For each bundle directory holding a bundle.xml, the
 * sub-patch IDs for the target type are read and compared with the bundle's applied sub-patches as
 * recorded by SystemPatchInformationLoader. An ID that belongs to a bundle passes only when all of
 * the bundle's applied sub-patches are rolled back together. IDs that match no bundle pass with no
 * bundle ID.
 */
package oracle.opatchauto.core.binary;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.opatchauto.core.binary.systempatch.SystemPatchInformationLoader;
import oracle.opatchauto.core.binary.systempatch.SystemPatchStorageHelper;
import oracle.opatchauto.core.patchanalyzer.PatchAnalyzer;

public class BundlePatchRollbackFilter {
    /**
     * Results are added bundle by bundle in the order the directories are listed, and unmatched
     * IDs come last. An ID found in more than one bundle gets one result per bundle.
     */
    public List<FilterResult> filter(List<String> idList, String oracleHome, String targetType) {
        List<FilterResult> filterResultList = new ArrayList<FilterResult>();
        String opatchautostorageLoc = SystemPatchStorageHelper.getOPatchAutoStorageLocation(oracleHome);
        File opatchautoStorageLocDir = new File(opatchautostorageLoc);
        List<String> filteredPatchList = new ArrayList<String>();
        if (opatchautoStorageLocDir.exists()) {
            File[] patchDirList = opatchautoStorageLocDir.listFiles(new BundlepatchFilter());
            for (File patchDir : patchDirList) {
                String bundlePatchID = patchDir.getName();
                OACLogger.info("Found bundle xml with ID ::" + bundlePatchID);
                List<String> patchIDList = getSubPatchIDs(patchDir.getAbsolutePath(), targetType);
                List<String> appliedSubPatchList =
                    SystemPatchInformationLoader.getInstance().getAppliedSubpatchIDList(oracleHome,
                                                                                        bundlePatchID);
                List<String> applicablePatches = null;
                // When nothing is recorded as applied, every sub-patch listed in bundle.xml is
                // taken as applied.
                if (appliedSubPatchList != null && !appliedSubPatchList.isEmpty()) {
                    applicablePatches = new ArrayList<String>(appliedSubPatchList);
                } else {
                    applicablePatches = new ArrayList<String>(patchIDList);
                }
                for (String rollbackId : idList) {
                    if (applicablePatches.contains(rollbackId)) {
                        // Example: with applied [a, b, c] and idList [a, b], both a and b fail
                        // with a reason naming the missing [c]. With idList [a, b, c], all three
                        // pass.
                        if (!idList.containsAll(applicablePatches)) {
                            // the rollback patch id list doesn't have dependent patch ids
                            List<String> tempList = new ArrayList<String>(applicablePatches);
                            tempList.removeAll(idList);
                            String reason =
                                "Dependent patch ids " + tempList + " are missing in rollback patch id list," +
                                " as patch id supplied is part of bundle patch " + bundlePatchID;
                            filterResultList.add(new FilterResult(rollbackId, bundlePatchID,
                                                                  FilterResult.FAILURE, reason));
                            filteredPatchList.add(rollbackId);
                            OACLogger.info("Validation failed for patch ID::" + rollbackId +
                                           " for reason " + reason);
                        } else {
                            OACLogger.info("Validation successful for patch ID::" + rollbackId);
                            filteredPatchList.add(rollbackId);
                            filterResultList.add(new FilterResult(rollbackId, bundlePatchID,
                                                                  FilterResult.SUCCESS, ""));
                        }
                    } else if (patchIDList.contains(rollbackId)) {
                        // Patch with given patchID is not applied. So  remove it from list
                        String reason =
                            "Patch with id " + rollbackId + " is not applied as part of bundle patch " +
                            bundlePatchID;
                        filterResultList.add(new FilterResult(rollbackId, bundlePatchID,
                                                              FilterResult.FAILURE, reason));
                        filteredPatchList.add(rollbackId);
                        OACLogger.info("Validation failed for patch ID::" + rollbackId);
                    }
                }
            }
        }
        // IDs that matched no bundle, or every ID when the storage directory is absent, pass with
        // a null bundle ID, so filterRollBackIDList adds them to no bundle entry.
        for (String patchId : idList) {
            if (!filteredPatchList.contains(patchId)) {
                OACLogger.info("Validation successful for patch ID::" + patchId);
                filterResultList.add(new FilterResult(patchId, null, FilterResult.SUCCESS, ""));
            }
        }
        return filterResultList;
    }

    /**
     * With a target type, only that key's list is returned; otherwise the lists of all keys are
     * merged. Any exception is logged and leaves the list empty, so the bundle then matches IDs
     * only through its recorded applied sub-patches.
     */
    private List<String> getSubPatchIDs(String bundlePatchLoc, String targetType) {
        List<String> patchIDList = new ArrayList<String>();
        List<String> target_typeList = null;
        if (null != targetType) {
            target_typeList = new ArrayList<String>();
            target_typeList.add(targetType);
        }
        PatchAnalyzer analyzer = new PatchAnalyzer();
        try {
            Map<String, List<String>> bundle_entries =
                analyzer.getPatchIDSFromBundleXML(bundlePatchLoc, target_typeList);
            if (bundle_entries.size() > 0) {
                if (targetType != null) {
                    patchIDList = bundle_entries.get(targetType);
                } else {
                    for (String key : bundle_entries.keySet()) {
                        List<String> list = bundle_entries.get(key);
                        patchIDList.addAll(list);
                    }
                }
            }
        } catch (Exception e) {
            OACLogger.severe("Retrieving patch ID from bundle xml failed due to " +
                             e.getLocalizedMessage());
        }
        return patchIDList;
    }

    /**
     * The directory name of each accepted entry is used as the bundle ID.
     */
    private class BundlepatchFilter implements FileFilter {
        @Override
        public boolean accept(File pathname) {
            return pathname.isDirectory() && new File(pathname, "bundle.xml").exists();
        }
    }

    /**
     * Outcome for one ID: its status, the bundle it was checked against (null if none), and a
     * reason that is empty on success.
     */
    public class FilterResult {
        private static final byte SUCCESS = 0;
        private static final byte FAILURE = 1;
        private String patchID;
        private byte status = SUCCESS;
        private String failureReason = null;
        private String bundlePatchID = null;

        public FilterResult(String patchID, String bundlePatchID, byte status, String reason) {
            this.patchID = patchID;
            this.bundlePatchID = bundlePatchID;
            this.status = status;
            this.failureReason = reason;

        }

        public String getPatchId() {
            return patchID;
        }

        public String getBundlePatchId() {
            return bundlePatchID;
        }

        public boolean isPassed() {
            return status == SUCCESS;
        }

        public String getFailureReason() {
            return failureReason;
        }
    }
}
