/* Stand-in for the single-patch engine SDK's helper for patches of the database's Java VM. Such a
 * patch is one that carries a file named classes.bin; the files are looked up in the patch folder,
 * or for a rollback in the engine's copy of the applied patch in <home>/.patch_storage/<id>. */
package oracle.opatch.opatchsdk;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class OJVMHelper {

    public boolean isOJVMPatchForPatchApply(String patchLocation) {
        return !getFileLocationForPatchApply(patchLocation, "classes.bin").isEmpty();
    }

    public boolean isOJVMPatchForPatchRollback(String oracleHome, String patchID) {
        return !getFileLocationForPatchRollback(oracleHome, "classes.bin", patchID).isEmpty();
    }

    /** Paths of the files with this name in the patch folder. */
    public List<String> getFileLocationForPatchApply(String patchLocation, String fileName) {
        List<String> found = new ArrayList<String>();
        try (Stream<Path> files = Files.walk(new File(patchLocation).toPath())) {
            files.filter(file -> file.getFileName().toString().equals(fileName)).forEach(file -> found.add(file.toString()));
        } catch (IOException e) {
            // a missing folder holds no such file
        }
        return found;
    }

    public List<String> getFileLocationForPatchRollback(String oracleHome, String fileName, String patchID) {
        return getFileLocationForPatchApply(oracleHome + File.separator + ".patch_storage" + File.separator + patchID, fileName);
    }
}
