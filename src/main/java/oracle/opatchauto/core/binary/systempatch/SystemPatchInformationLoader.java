/*
 * A process-wide single instance that keeps two in-memory queues of SystemPatchData, one to apply
 * and one to roll back. It also caches the contents of systemPatchInformationStore.xml under the
 * storage location. Callers queue system patches first. After sub-patches are applied or rolled
 * back, updateSubpatchInformationStore filters the given IDs against the matching queue, updates
 * the cached list and rewrites the whole file. The file is read once, from the Oracle home passed
 * on first use. Later calls reuse that cache whatever home they pass, while save writes under the
 * home it is given.
 */
package oracle.opatchauto.core.binary.systempatch;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import oracle.opatch.opatchsdk.OPatchPatch;
import oracle.opatchauto.core.binary.OACLogger;

public class SystemPatchInformationLoader {
    private static final String SYSTEM_PATCH_INFORMATION_STORE_XML = "systemPatchInformationStore.xml";
    /**
     * Null until the first load. A failed load leaves an empty list, so after loading it is never
     * null.
     */
    private AppliedSystempatchInformationList systempatchinformationList;
    /**
     * Plain lists that nothing in this class ever clears. Only the private store and remove
     * methods are synchronized.
     */
    private List<SystemPatchData> systemPatchToBeApplied = new ArrayList<SystemPatchData>();
    private List<SystemPatchData> systemPatchToBeRollback = new ArrayList<SystemPatchData>();

    private SystemPatchInformationLoader() {
    }

    /**
     * The JVM initializes this holder class on the first getInstance call, once, so the instance
     * is created lazily without explicit locking.
     */
    private static class Loader {
        static SystemPatchInformationLoader systemPatchInfoLoader = new SystemPatchInformationLoader();
    }

    public static SystemPatchInformationLoader getInstance() {
        return Loader.systemPatchInfoLoader;
    }

    /**
     * Returns null when the bundle patch has no record, and an empty list when the record has no
     * sub-patches.
     */
    public List<String> getAppliedSubpatchIDList(String oracleHome, String bundlepatchID) {
        List<String> appliedSubpatchIDList = null;

        if (systempatchinformationList == null) {
            loadSystemPatchInformation(oracleHome);
        }

        List<AppliedSystemPatchInformation> list = systempatchinformationList.getSystemPatchInformationList();
        for (AppliedSystemPatchInformation info : list) {
            if (info.getSystempatchID().equals(bundlepatchID)) {
                appliedSubpatchIDList = info.getAppliedPatchList();
                break;
            }
        }
        return appliedSubpatchIDList;
    }

    public void setSystempatchInfoToBeRolledBack(SystemPatchData systempatchData) {
        systemPatchToBeRollback.add(systempatchData);
    }

    public List<SystemPatchData> getSystempatchInfoToBeRolledBack() {
        return systemPatchToBeRollback;
    }

    public void setSystemPatchInfoToBeApplied(SystemPatchData systempatchData) {
        systemPatchToBeApplied.add(systempatchData);
    }

    public List<SystemPatchData> getSystemPatchInfoToBeApplied() {
        return systemPatchToBeApplied;
    }

    /**
     * Returns the system patch of the first given patch that is a sub-patch of any queued entry,
     * or null.
     */
    public String getSystemPatchID(List<OPatchPatch> patches, boolean isRollback) {
        String systempatchID = null;
        List<SystemPatchData> systempatchDataList = isRollback ? systemPatchToBeRollback : systemPatchToBeApplied;

        for (OPatchPatch patch : patches) {
            for (SystemPatchData data : systempatchDataList) {
                // For example, given patches [P1,P2] and one queued entry S with sub-patches [P2],
                // P1 matches nothing and P2 matches, so S is returned.
                if (data.getApplicableSubPatchIDList().contains(patch.getPatchId())) {
                    systempatchID = data.getBundlePatchID();
                    break;
                }
            }
            if (systempatchID != null) {
                break;
            }
        }
        return systempatchID;
    }

    public void updateSubpatchInformationStore(String oracleHome, String systempatchID, List<String> subPatchIDList, boolean isRollback) {
        if (isRollback) {
            removeSubPatchInformation(oracleHome, systempatchID, subPatchIDList);
        } else {
            storeSubPatchInformation(oracleHome, systempatchID, subPatchIDList);
        }
    }

    private synchronized void storeSubPatchInformation(String oracleHome, String systempatchID, List<String> appliedPatchIDList) {
        // With an empty apply queue, nothing is loaded or saved. The rollback path has no such
        // guard: with an empty queue it filters to an empty list, removes no sub-patches and still
        // rewrites the file.
        if (!systemPatchToBeApplied.isEmpty()) {
            if (systempatchinformationList == null) {
                loadSystemPatchInformation(oracleHome);
            }
            // Only IDs that are sub-patches of some queued system patch are kept, across every
            // queued entry rather than just systempatchID's. For example, applied [P1,P9] with
            // queued sub-patches [P1,P2] records [P1].
            List<String> patchIDList = findSubpatchIDList(appliedPatchIDList, systemPatchToBeApplied);
            OACLogger.info("Storing patch ID list " + patchIDList + " for system patch " + systempatchID);
            systempatchinformationList.storeSystemPatchInformation(systempatchID, patchIDList);
            save(oracleHome);
        }
    }

    private synchronized void removeSubPatchInformation(String oracleHome, String systempatchID, List<String> rolledBackPatchIDList) {
        if (systempatchinformationList == null) {
            loadSystemPatchInformation(oracleHome);
        }
        List<String> patchIDList = findSubpatchIDList(rolledBackPatchIDList, systemPatchToBeRollback);
        OACLogger.info("Removing patch ID list " + patchIDList + " for system patch " + systempatchID);
        systempatchinformationList.removeSystemPatchInformation(systempatchID, patchIDList);
        save(oracleHome);
    }

    /**
     * Output follows queue order and then sub-patch order, not input order. An ID listed under two
     * queued entries appears twice, which the store's duplicate check absorbs.
     */
    private List<String> findSubpatchIDList(List<String> appliedPatchIDList, List<SystemPatchData> systemPatchDataList) {
        List<String> patchIDList = new ArrayList<String>();
        for (SystemPatchData data : systemPatchDataList) {
            List<String> subpatchIDList = data.getApplicableSubPatchIDList();
            for (String subpatchID : subpatchIDList) {
                if (appliedPatchIDList.contains(subpatchID)) {
                    patchIDList.add(subpatchID);
                }
            }
        }
        return patchIDList;
    }

    /**
     * A missing file on first run or unreadable XML yields an empty list, so the next save creates
     * the file.
     */
    private void loadSystemPatchInformation(String oracleHome) {
        String patchInfoFile = getPatchInfoFile(oracleHome);
        try (InputStream in = new FileInputStream(patchInfoFile)) {
            JAXBContext jaxbContext = JAXBContext.newInstance(AppliedSystempatchInformationList.class);
            Unmarshaller jaxbMarshaller = jaxbContext.createUnmarshaller();
            // Parse without DTDs or external entities
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            // The factory settings take effect because unmarshal is given the stream reader rather
            // than the raw stream.
            systempatchinformationList =
                (AppliedSystempatchInformationList) jaxbMarshaller.unmarshal(inputFactory.createXMLStreamReader(in));
        } catch (JAXBException | XMLStreamException | IOException e) {
            systempatchinformationList = new AppliedSystempatchInformationList();
        }
    }

    /**
     * Creates the storage directory on every call, so save can write into it. The mkdirs result is
     * ignored.
     */
    private String getPatchInfoFile(String oracleHome) {
        String storageLocation = SystemPatchStorageHelper.getOPatchAutoStorageLocation(oracleHome);
        File destinationDir = new File(storageLocation);
        destinationDir.mkdirs();
        return storageLocation + File.separator + SYSTEM_PATCH_INFORMATION_STORE_XML;
    }

    /**
     * Rewrites the whole file from the cached list. A JAXB failure is only printed, so callers
     * carry on with memory and disk out of step.
     */
    private void save(String oracleHome) {
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(AppliedSystempatchInformationList.class);
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            String systemPatchInfoFile = getPatchInfoFile(oracleHome);
            jaxbMarshaller.marshal(systempatchinformationList, new File(systemPatchInfoFile));
        } catch (JAXBException e) {
            e.printStackTrace();
        }
    }
}
