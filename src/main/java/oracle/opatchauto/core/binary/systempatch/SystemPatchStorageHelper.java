package oracle.opatchauto.core.binary.systempatch;

import java.io.File;
import java.util.List;

import oracle.opatchauto.core.binary.OACLogger;
import oracle.opatchauto.core.binary.OPatchAutoBinaryUtil;

/**
 *
 * Helper class to persist/store system patch information
 *
 */
public class SystemPatchStorageHelper {

    /**
     * Deletes the bundle.xml location of each given system patch.
     *
     * @param registeredSystemPatchStorageLocns
     * @return
     *   true if every location was deleted successfully
     */
    public static boolean cleanupSystemPatchEntities(List<SystemPatchData> registeredSystemPatchStorageLocns) {
        boolean all_successful = true;
        for (SystemPatchData data : registeredSystemPatchStorageLocns) {
            String location = data.getBundleXMLLocation();
            OACLogger.info("Deleting location " + location);
            if (!OPatchAutoBinaryUtil.deleteFileOrDirectory(location)) {
                all_successful = false;
            }
        }
        return all_successful;
    }

    /**
     * Read the bundle.xml from "bundle.xml location" and store it under the system patch storage location,
     * in a sub directory named after the system patch ID.
     *
     * @param systemPatchDetails
     * @return
     *   true if every bundle.xml was backed up successfully
     */
    public static boolean storeSystemPatchEntities(String oracleHome, List<SystemPatchData> systemPatchDetails) {
        boolean all_successful = true;
        String sp_storage = getOPatchAutoStorageLocation(oracleHome);
        for (SystemPatchData systemPatchData : systemPatchDetails) {
            File source = new File(systemPatchData.getBundleXMLLocation(), "bundle.xml");
            if ((!source.exists()) || (!source.canRead())) {
                OACLogger.info("This File does not exist or it cannot be read: " + source.getAbsolutePath());
                all_successful = false;
            } else {
                // Patches with the same bundle patch ID share one directory, so a later backup
                // replaces an earlier one.
                String systemPatchBackUpDir = sp_storage + File.separator + systemPatchData.getBundlePatchID();
                //Creates all the non existent tree elements of this pathname
                File destinationDir = new File(systemPatchBackUpDir);
                destinationDir.mkdirs();

                File destination = new File(systemPatchBackUpDir, "bundle.xml");
                // An existing backup is deleted before copying; if the copy then fails, no backup
                // remains.
                if (destination.exists()) {
                    OACLogger.info("This File already exists and it will be deleted first: " + destination.getAbsolutePath());
                    destination.delete();
                }

                OACLogger.info("Backing up SystemPatch bundle.xml from \"" + systemPatchData.getBundleXMLLocation() + "\" to \"" +
                               systemPatchBackUpDir + "\"");
                if (OPatchAutoBinaryUtil.copyFile(source, destination)) {
                    OACLogger.info("Successfully backed up the bundle.xml");
                } else {
                    OACLogger.info("Failed to back up the bundle.xml");
                    all_successful = false;
                }
            }
        }
        return all_successful;
    }

    /**
     * To return the patch storage location from where we should fetch the system patch details
     *
     * @return
     */
    public static String getOPatchAutoStorageLocation(String oracleHome) {
        String storage_locn = oracleHome + File.separator;
        String osName = System.getProperty("os.name", "");
        // Matches any os.name starting with "Windows" or "windows"; the "|" inside the brackets is
        // only another allowed character.
        if (osName.matches("[W|w]indows*.*")) {
            storage_locn += "opatchauto_storage";
        } else {
            storage_locn += ".opatchauto_storage";
        }
        storage_locn += File.separator + "system_patches";
        return storage_locn;
    }

}
