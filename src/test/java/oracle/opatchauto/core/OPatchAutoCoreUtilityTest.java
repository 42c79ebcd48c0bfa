/*
 * Runs the utility program's query patchinfo and query patchlevel commands. Each writes its result
 * to a file, which the test reads back with the result class's readExternal over an
 * ObjectInputStream and then checks. A third case points the result at a folder that does not
 * exist, which gives exit code 255 and a failure message.
 */
package oracle.opatchauto.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.opatchauto.core.binary.OPatchPatchInfo;
import oracle.opatchauto.core.binary.PatchLevelReportSessionResult;
import oracle.opatchauto.core.binary.PatchMetadataSessionResult;

class OPatchAutoCoreUtilityTest {
    @TempDir
    Path dir;

    @Test
    void patchinfoWritesEachPatchsMetadata() throws Exception {
        Path p1 = Programs.patch(dir.resolve("p1"), "1001", "lib/a.so");
        Path p2 = Programs.patch(dir.resolve("p2"), "1002", "lib/b.so");
        Path result = dir.resolve("info.bin");

        // Two patch locations go in one comma-separated argument, and the result lists them in
        // that order.
        Programs.Result run = Programs.run(Programs.UTILITY, "query", "patchinfo", "-patch_location", p1 + "," + p2, "-result", result.toString());

        assertEquals(0, run.exitCode, run.output);
        PatchMetadataSessionResult info = new PatchMetadataSessionResult();
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(result.toFile()))) {
            // The result is read with readExternal on a new instance rather than readObject, so
            // the stream holds the fields that class reads.
            info.readExternal(in);
        }
        List<OPatchPatchInfo> patches = info.getPatchMetaDataList();
        assertEquals("1001", patches.get(0).getPatchID());
        assertEquals("91002", patches.get(1).getUniquePatchID());
        // The stored location is the patch folder exactly as it was passed in.
        assertEquals(p2.toString(), patches.get(1).getPatchLocation());
    }

    @Test
    void patchlevelWritesTheHomesAppliedPatches() throws Exception {
        Path home = Files.createDirectories(dir.resolve("home"));
        // The home counts 1001 as applied because it has a .patch_storage folder for the patch and
        // a line in applied_patches.
        Programs.patch(home.resolve(".patch_storage/1001"), "1001");
        Files.writeString(home.resolve(".patch_storage/applied_patches"), "1001\n");
        Path result = dir.resolve("level.bin");

        Programs.Result run = Programs.run(Programs.UTILITY, "query", "patchlevel", "-oh", home.toString(), "-result", result.toString());

        assertEquals(0, run.exitCode, run.output);
        PatchLevelReportSessionResult level = new PatchLevelReportSessionResult();
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(result.toFile()))) {
            level.readExternal(in);
        }
        // Starts with the ID and unique-ID lines of the one applied patch.
        assertTrue(level.toString().startsWith("Patch id: 1001\nUnique Patch id: 91001\n"), level.toString());
    }

    @Test
    void aResultThatCannotBeWrittenExitsWithAnError() throws Exception {
        Path p1 = Programs.patch(dir.resolve("p1"), "1001");
        Path result = dir.resolve("missing/info.bin");

        // The result path's parent folder "missing" does not exist, so persisting fails.
        Programs.Result unwritable = Programs.run(Programs.UTILITY, "query", "patchinfo", "-patch_location", p1.toString(), "-result", result.toString());

        assertEquals(255, unwritable.exitCode, unwritable.output);
        assertTrue(unwritable.output.contains("Failed while persisting result"), unwritable.output);
    }
}
