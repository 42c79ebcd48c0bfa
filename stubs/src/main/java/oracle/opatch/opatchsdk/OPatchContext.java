/* Stand-in for the single-patch engine SDK's context of one home. The engine's record of the home
 * is kept in <home>/.patch_storage: the file applied_patches lists the applied patch IDs in the
 * order they were applied, and <id>/etc/config holds a copy of each applied patch's metadata,
 * so an applied patch is read from there. The inventory pointer is not used. */
package oracle.opatch.opatchsdk;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

public class OPatchContext {
    private static OPatchContext instance;
    private final String oracleHome;
    private String scratchDirectory;

    private OPatchContext(String oracleHome) {
        this.oracleHome = oracleHome;
    }

    public static OPatchContext getInstance(String oracleHome, String invPtrLoc) throws OPatchException {
        if (instance == null) {
            if (!new File(oracleHome).isDirectory()) {
                throw new OPatchException("The home " + oracleHome + " is not a directory");
            }
            instance = new OPatchContext(oracleHome);
        }
        return instance;
    }

    public static void destroyContextReference() {
        instance = null;
    }

    /** The engine writes its session logs there. */
    public void setCustomScratchWorkingdirectory(String directory) {
        this.scratchDirectory = directory;
    }

    /** Files in use are patched in place by this stand-in anyway, so the mode changes nothing. */
    public void setFileBusyPatchingMode(boolean mode) {
    }

    String getOracleHome() {
        return oracleHome;
    }

    String getScratchDirectory() {
        return scratchDirectory != null ? scratchDirectory : oracleHome + File.separator + "cfgtoollogs" + File.separator + "opatch";
    }

    private File storage() {
        return new File(oracleHome, ".patch_storage");
    }

    List<String> getAppliedIDs() throws OPatchException {
        File applied = new File(storage(), "applied_patches");
        try {
            List<String> ids = new ArrayList<String>();
            if (applied.isFile()) {
                for (String line : Files.readAllLines(applied.toPath(), StandardCharsets.UTF_8)) {
                    if (!line.trim().isEmpty()) {
                        ids.add(line.trim());
                    }
                }
            }
            return ids;
        } catch (IOException e) {
            throw new OPatchException("Cannot read " + applied, e);
        }
    }

    public OPatchPatch[] getInstalledActivePatches() throws OPatchException {
        List<OPatchPatch> patches = new ArrayList<OPatchPatch>();
        for (String id : getAppliedIDs()) {
            patches.add(new OPatchPatch(new File(storage(), id).getPath()));
        }
        return patches.toArray(new OPatchPatch[0]);
    }

    /** The applied patch with this ID, or null. */
    public OPatchPatch getInstalledActivePatch(String id) throws OPatchException {
        return getAppliedIDs().contains(id) ? new OPatchPatch(new File(storage(), id).getPath()) : null;
    }

    /** Records patches as applied (copying their metadata) or as rolled back. */
    void record(List<OPatchPatch> patches, boolean rollback) throws OPatchException {
        List<String> ids = getAppliedIDs();
        try {
            for (OPatchPatch patch : patches) {
                File copy = new File(storage(), patch.getPatchId() + File.separator + "etc" + File.separator + "config");
                ids.remove(patch.getPatchId());
                if (rollback) {
                    try (Stream<Path> files = Files.walk(new File(storage(), patch.getPatchId()).toPath())) {
                        for (Path file : files.sorted(Comparator.reverseOrder()).toArray(Path[]::new)) {
                            Files.delete(file);
                        }
                    }
                } else {
                    ids.add(patch.getPatchId());
                    copy.mkdirs();
                    for (File file : new File(patch.getPatchLocation(), "etc" + File.separator + "config").listFiles()) {
                        if (file.isFile()) {
                            Files.copy(file.toPath(), new File(copy, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
            storage().mkdirs();
            Files.write(new File(storage(), "applied_patches").toPath(), ids, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new OPatchException("Cannot record the patches in " + storage(), e);
        }
    }
}
