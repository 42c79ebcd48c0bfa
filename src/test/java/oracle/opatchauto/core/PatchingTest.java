/*
 * Drives the core program's apply and rollback commands on patches and homes built in a temporary
 * folder. Each case checks the exit code, the console text, and the applied patch list that
 * Programs.applied reads from the home. Runs started with LEGACY set engine.cas to false; runs
 * without it use the default setting, and several tests mix the two so both paths are covered. The
 * last group of tests calls classes in-process: SessionPatches registration and its java-VM patch
 * check, folder deletion in OPatchAutoBinaryUtil, a JAXB round trip of the system-patch store, and
 * CASApplyAction building its patch bag from a deserialized result.
 */
package oracle.opatchauto.core;

import static oracle.opatchauto.core.Programs.CORE;
import static oracle.opatchauto.core.Programs.applied;
import static oracle.opatchauto.core.Programs.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.xml.bind.JAXBContext;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.opatch.opatchsdk.OPatchException;
import oracle.opatchauto.core.binary.OPatchAutoBinaryUtil;
import oracle.opatchauto.core.binary.PatchResult;
import oracle.opatchauto.core.binary.SessionPatches;
import oracle.opatchauto.core.binary.action.ActionResult;
import oracle.opatchauto.core.binary.action.CASApplyAction;
import oracle.opatchauto.core.binary.action.PatchBag;
import oracle.opatchauto.core.binary.systempatch.AppliedSystempatchInformationList;

class PatchingTest {
    /**
     * Passed before the program name, so it reaches the run as a -D system property.
     */
    private static final String LEGACY = "-Dengine.cas=false";

    @TempDir
    Path dir;
    Path home;

    @BeforeEach
    void makeHome() throws Exception {
        // Each test starts from an empty home inside its own temporary folder.
        home = Files.createDirectories(dir.resolve("home"));
    }

    /**
     * Every given text must appear in the output; the output is the failure message, so a failed
     * check shows what the program printed.
     */
    private static void assertRun(int exitCode, Programs.Result run, String... texts) {
        assertEquals(exitCode, run.exitCode, run.output);
        for (String text : texts) {
            assertTrue(run.output.contains(text), run.output);
        }
    }

    @Test
    void appliesAndRollsBackOneOffAndCompositePatchesOnBothPaths() throws Exception {
        Path oneOff = Programs.patch(dir.resolve("p1001"), "1001", "lib/a.so");
        Path composite = Programs.composite(dir.resolve("c2000"), "2000", "2001", "2002");

        assertRun(0, run(CORE, "apply", oneOff.toString(), "-oh", home.toString()), "SUCCESSFULLY applied");
        assertRun(0, run(LEGACY, CORE, "apply", composite.toString(), "-oh", home.toString()), "SUCCESSFULLY applied");
        // A composite patch lists its sub-patches 2001 and 2002 as applied, not its own ID 2000.
        assertEquals(List.of("1001", "2001", "2002"), applied(home));

        // Rollback by ID on the legacy path, and by location on the default path.
        assertRun(0, run(LEGACY, CORE, "rollback", "-id", "1001", "-oh", home.toString()), "SUCCESSFULLY rolled back", "Patch ID: 1001");
        assertRun(0, run(CORE, "rollback", composite.toString(), "-oh", home.toString()), "SUCCESSFULLY rolled back");
        assertEquals(List.of(), applied(home));
    }

    @Test
    void systemPatchIsCheckedFilteredByTargetTypeAndRolledBackWhole() throws Exception {
        Path bundle = Programs.systemPatch(dir.resolve("sp3000"), "3000", "3001", "crs", "3002", "has", "3003", "cluster");
        Path store = home.resolve(".opatchauto_storage/system_patches/systemPatchInformationStore.xml");
        Path tampered = Programs.systemPatch(dir.resolve("sp3100"), "3100", "3101", "crs");
        // The sub-patch's actions.xml is replaced with an empty action list, so registration fails
        // with exit 106 and nothing is applied.
        Files.writeString(tampered.resolve("3101/etc/config/actions.xml"), "<actions/>\n");

        assertRun(106, run(CORE, "apply", tampered.toString(), "-oh", home.toString()), "Unable to register this patch");
        // With target type cluster, 3001 (crs) and 3003 (cluster) are applied, and 3002 (has) is
        // reported as not applicable.
        assertRun(0, run(CORE, "apply", bundle.toString(), "-oh", home.toString(), "-target_type", "cluster"),
                "not applicable to this specified target type - \"cluster\"");
        assertEquals(List.of("3001", "3003"), applied(home));
        // The store records system patch 3000 with a time attribute of digits, slashes, colons and
        // spaces.
        assertTrue(Files.readString(store).matches("(?s).*<system-patch id=\"3000\" time=\"[0-9/: ]+\">.*"), Files.readString(store));

        // Rolling back 3001 alone is refused because 3003 from the same bundle is not in the
        // request; the run still exits 0 and both stay applied.
        assertRun(0, run(CORE, "rollback", "-id", "3001", "-oh", home.toString()), "Dependent patch ids [3003] are missing");
        assertEquals(List.of("3001", "3003"), applied(home));
        // Rolling back by the bundle ID removes every sub-patch and the bundle's store entry.
        assertRun(0, run(LEGACY, CORE, "rollback", "-id", "3000", "-oh", home.toString()), "SUCCESSFULLY rolled back");
        assertEquals(List.of(), applied(home));
        assertTrue(!Files.readString(store).contains("3000"), Files.readString(store));
    }

    @Test
    void phBaseDirAppliesEveryPatchUnderIt() throws Exception {
        Path base = dir.resolve("base");
        Programs.patch(base.resolve("p1001"), "1001", "lib/a.so");
        Programs.systemPatch(base.resolve("sp3000"), "3000", "3001", "has");

        // no sub-patch of the system patch is meant for the cluster target
        assertRun(0, run(CORE, "apply", "-phBaseDir", base.toString(), "-oh", home.toString(), "-target_type", "cluster"), "SUCCESSFULLY applied");
        // Only the one-off 1001 is applied, and the run still succeeds.
        assertEquals(List.of("1001"), applied(home));
    }

    @Test
    void analysisIsSavedAndPatchedFromInTheSameModeOnly() throws Exception {
        Path patch = Programs.patch(dir.resolve("p1001"), "1001", "lib/a.so");
        Path result = dir.resolve("analysis.bin");

        assertRun(0, run(CORE, "apply", patch.toString(), "-oh", home.toString(), "-analyze"), "SUCCESSFULLY analyzed to be applied");
        // The analysis is saved to a file, and nothing is applied yet.
        assertRun(0, run(CORE, "apply", patch.toString(), "-oh", home.toString(), "-analyze", "-persistresult", result.toString()));
        assertEquals(List.of(), applied(home));
        // An analysis saved in APPLY mode cannot drive a rollback: exit 107.
        assertRun(107, run(CORE, "rollback", "-analyzedresult", result.toString(), "-oh", home.toString()), "Analysis was performed in APPLY mode");
        assertRun(0, run(CORE, "apply", "-analyzedresult", result.toString(), "-oh", home.toString()), "SUCCESSFULLY applied");
        assertEquals(List.of("1001"), applied(home));
        // the saved analysis is out of date now: nothing is left to commit
        assertRun(0, run(CORE, "apply", "-analyzedresult", result.toString(), "-oh", home.toString()), "opatchauto SUCCEEDED");
    }

    @Test
    void jdkPatchIsRefusedWhenRunningOnTheHomesJdk() throws Exception {
        Path patch = Programs.patch(dir.resolve("p4000"), "4000", "jdk/lib/a.so");
        // content_type jdk marks the patch as a JDK patch.
        Files.writeString(patch.resolve("etc/config/inventory.xml"), "<patch><patch_id>4000</patch_id><content_type>jdk</content_type></patch>\n");
        // The home's jdk link points at the JVM running the tests, so the program sees the home's
        // JDK in use and refuses with exit 1 unless -ignoreJdkValidation is given.
        Files.createSymbolicLink(home.resolve("jdk"), Path.of(System.getProperty("java.home")));

        assertRun(1, run(CORE, "apply", patch.toString(), "-oh", home.toString()), "This Patch is a jdk patch");
        assertRun(0, run(CORE, "apply", patch.toString(), "-oh", home.toString(), "-ignoreJdkValidation"), "SUCCESSFULLY applied");
        assertEquals(List.of("4000"), applied(home));
        Files.delete(home.resolve("jdk"));
    }

    @Test
    void patchesThatCannotBeActedOnAreReportedWithTheirReason() throws Exception {
        Path patch = Programs.patch(dir.resolve("p1001"), "1001", "lib/a.so");
        // 1003 changes the same file as 1001, lib/a.so, which is what makes the two conflict.
        Path conflicting = Programs.patch(dir.resolve("p1003"), "1003", "lib/a.so");
        assertRun(0, run(CORE, "apply", patch.toString(), "-oh", home.toString()));

        // Applying an already-applied patch again is skipped, not failed.
        assertRun(0, run(LEGACY, CORE, "apply", patch.toString(), "-oh", home.toString()), "SKIPPED", "is not required to be applied");
        // Rolling back an ID the home does not have is skipped, and the run still exits 0.
        assertRun(0, run(CORE, "rollback", "-id", "9999", "-oh", home.toString()), "SKIPPED", "This Patch does not exist in the home");
        assertRun(1, run(CORE, "apply", conflicting.toString(), "-oh", home.toString()), "FAILED",
                "CheckConflictAgainstOH Failed, Patch 1003 conflicts with the applied patches [1001]");
        assertEquals(List.of("1001"), applied(home));
    }

    @Test
    void customLogDirHoldsTheSessionLog() throws Exception {
        Path patch = Programs.patch(dir.resolve("p1001"), "1001", "lib/a.so");
        Path logs = dir.resolve("logs");

        assertRun(0, run(CORE, "apply", patch.toString(), "-oh", home.toString(), "-customLogDir", logs.toString()),
                "opatchauto log file: " + logs.resolve("opatchauto"));
        try (var files = Files.list(logs.resolve("opatchauto"))) {
            // One of the files there must end in _binary.log.
            assertTrue(files.anyMatch(file -> file.getFileName().toString().endsWith("_binary.log")));
        }
    }

    @Test
    void rollbackActsOnOrReportsEveryPatchGivenByLocationOrID() throws Exception {
        Path bundle = Programs.systemPatch(dir.resolve("sp3000"), "3000", "3001", "crs", "3002", "has");
        Path patch = Programs.patch(dir.resolve("p1001"), "1001", "lib/a.so");
        assertRun(0, run(CORE, "apply", bundle.toString(), "-oh", home.toString()));
        assertRun(0, run(CORE, "apply", patch.toString(), "-oh", home.toString()));

        // 3001 alone is refused, the patch given by location is still rolled back
        assertRun(0, run(CORE, "rollback", patch.toString(), "-id", "3001", "-oh", home.toString()),
                "Dependent patch ids [3002] are missing", "SUCCESSFULLY rolled back", "Patch: " + patch);
        // Only 1001 came off; both sub-patches of 3000 stay.
        assertEquals(List.of("3001", "3002"), applied(home));
        // a stored bundle description that cannot be read leaves its ID reported
        Files.writeString(home.resolve(".opatchauto_storage/system_patches/3000/bundle.xml"), "not xml\n");
        // An unreadable bundle.xml leaves 3000 skipped and reported by its ID, not failed.
        assertRun(0, run(CORE, "rollback", "-id", "3000", "-oh", home.toString()), "SKIPPED", "Patch ID: 3000");
    }

    @Test
    void sessionRegistersEachPatchOnceAndReportsAParentItCannotRead() throws Exception {
        Path patch = Programs.patch(dir.resolve("p1001"), "1001", "lib/a.so");
        String missing = dir.resolve("missing").toString();
        SessionPatches patches = new SessionPatches();

        patches.addPatch(patch.toString());
        // A symbolic link to the same patch is registered under its real path, so only one entry
        // is kept.
        patches.addPatch(Files.createSymbolicLink(dir.resolve("link"), patch).toString());
        assertEquals(List.of(patch.toRealPath().toString()), patches.getAllRegisteredPatches());
        // A parent folder that does not exist yields one failed patch, and reading it gives an
        // empty list.
        assertEquals(1, patches.addParentLocn(missing).getFailedPatches().size());
        assertEquals(List.of(), SessionPatches.readParentLocation(missing));
    }

    @Test
    void javaVmPatchesAreFoundByLocationAndByID() throws Exception {
        Path patch = Programs.patch(dir.resolve("p5000"), "5000", "lib/a.so");
        // An empty classes.bin file is added to both the location patch and the stored patch 5001;
        // 5002 has no folder at all.
        Files.createFile(patch.resolve("classes.bin"));
        Files.createFile(Programs.patch(home.resolve(".patch_storage/5001"), "5001").resolve("classes.bin"));

        assertTrue(SessionPatches.isOJVMPatching(home.toString(), false, false, null, patch.toString(), null));
        assertTrue(SessionPatches.isOJVMPatching(home.toString(), true, true, "5001", null, null));
        // An ID with no stored patch is not taken for java-VM patching.
        assertFalse(SessionPatches.isOJVMPatching(home.toString(), true, true, "5002", null, null));
    }

    @Test
    void deletingAFolderLeavesTheTargetsOfItsLinks() throws Exception {
        Path outside = Files.createDirectories(dir.resolve("outside"));
        Files.writeString(outside.resolve("keep.txt"), "kept\n");
        Path folder = Files.createDirectories(dir.resolve("folder/sub"));
        Files.createSymbolicLink(folder.resolve("link"), outside);

        // Deleting removes the folder and the link inside it but not what the link points to.
        assertTrue(OPatchAutoBinaryUtil.deleteFileOrDirectory(dir.resolve("folder").toString()));
        assertFalse(Files.exists(dir.resolve("folder")));
        assertTrue(Files.exists(outside.resolve("keep.txt")));
    }

    @Test
    void systemPatchStoreReadsBackAnEntryWithoutSubPatches() throws Exception {
        AppliedSystempatchInformationList store = new AppliedSystempatchInformationList();
        // An entry for 3000 with no sub-patches.
        store.storeSystemPatchInformation("3000", List.of());
        JAXBContext context = JAXBContext.newInstance(AppliedSystempatchInformationList.class);
        StringWriter xml = new StringWriter();
        context.createMarshaller().marshal(store, xml);

        store = (AppliedSystempatchInformationList) context.createUnmarshaller().unmarshal(new StringReader(xml.toString()));
        // After the JAXB round trip the sub-patch list reads as an empty list; a null would fail
        // this equality.
        assertEquals(List.of(), store.getSystemPatchInformationList().get(0).getAppliedPatchList());
    }

    @Test
    void aSuccessfulResultReadBackFromAFileIsCommitted() throws Exception {
        Path patch = Programs.patch(dir.resolve("p1001"), "1001", "lib/a.so");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // The successful result is written out and read back through Java serialization, as if
            // it came from a saved file.
            out.writeObject(OPatchAutoBinaryUtil.buildSuccessfulPR(patch.toString()));
        }
        ActionResult analysis = new ActionResult();
        analysis.addPatchResult((PatchResult) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject());
        // The anonymous subclass gives the test a way to call getUpdatedPatchBag.
        var action = new CASApplyAction() {
            PatchBag bag(ActionResult result) throws OPatchException {
                return getUpdatedPatchBag(result, null);
            }
        };

        // The patch behind the read-back success is in the bag, so it is the one taken forward to
        // commit.
        assertEquals(List.of(patch.toString()), action.bag(analysis).getPatchLocationList());
    }
}
