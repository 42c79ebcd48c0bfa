/*
 * Runs the core command-line program through Programs.run and checks its exit code and console
 * text: the version line, help shown on request and after a wrong option (exit 2), and a run whose
 * result file cannot be written (exit 2). One in-process test checks that a failing system-patch
 * generation closes every file it opens, by counting the process's open descriptors before and
 * after.
 */
package oracle.opatchauto.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.opatchauto.core.patchanalyzer.PatchPackageException;
import oracle.opatchauto.core.patchanalyzer.systempatch.engsystempatch.EngSystemPatchGenerator;

class OPatchAutoCoreTest {
    /**
     * JUnit makes a new folder for each test and deletes it afterwards; homes and patches are
     * built inside it.
     */
    @TempDir
    Path dir;

    @Test
    void versionPrintsTheVersion() throws Exception {
        Programs.Result run = Programs.run(Programs.CORE, "version");

        assertEquals(0, run.exitCode, run.output);
        assertTrue(run.output.contains("OPatchauto Version : 13.9.5.0.0"), run.output);
    }

    @Test
    void helpIsPrintedOnRequestAndAfterAWrongOption() throws Exception {
        Programs.Result help = Programs.run(Programs.CORE, "apply", "-help");
        Programs.Result wrong = Programs.run(Programs.CORE, "apply", "-no_such_option");

        assertEquals(0, help.exitCode, help.output);
        assertTrue(help.output.contains("-phBaseDir <folder>"), help.output);
        assertEquals(2, wrong.exitCode, wrong.output);
        assertTrue(wrong.output.contains("The argument specified is invalid: -no_such_option"), wrong.output);
        assertTrue(wrong.output.contains("-phBaseDir <folder>"), wrong.output);
    }

    @Test
    void aResultThatCannotBeWrittenFailsTheRun() throws Exception {
        Path home = Files.createDirectories(dir.resolve("home"));
        Path patch = Programs.patch(dir.resolve("p1001"), "1001", "lib/a.so");

        // The parent folder "missing" does not exist, so persisting the analysis fails and the
        // whole run fails with exit 2.
        Programs.Result run = Programs.run(Programs.CORE, "apply", patch.toString(), "-oh", home.toString(),
                "-analyze", "-persistresult", dir.resolve("missing/an.bin").toString());

        assertEquals(2, run.exitCode, run.output);
        assertTrue(run.output.contains("opatchauto FAILED with an Exception."), run.output);
    }

    @Test
    void hashingASystemPatchClosesItsFiles() throws Exception {
        Path patch = Programs.systemPatch(dir.resolve("sp3000"), "3000", "3001", "crs", "3002", "has");
        Path bundle = patch.resolve("bundle.xml");
        // Function 3 hashes other text than function 1, so the fvalue does not match.
        Files.writeString(bundle, Files.readString(bundle).replace("function=\"1\"", "function=\"3\""));
        EngSystemPatchGenerator generator = new EngSystemPatchGenerator();
        // A first failing run comes before the count, so anything opened once and kept for later
        // runs is not counted as a leak.
        assertThrows(PatchPackageException.class, () -> generator.generate(patch.toString(), true));

        // /proc/self/fd lists this process's open file descriptors on Linux; the count must be the
        // same after the second failing run.
        int open = new File("/proc/self/fd").list().length;
        assertThrows(PatchPackageException.class, () -> generator.generate(patch.toString(), true));

        assertEquals(open, new File("/proc/self/fd").list().length);
    }
}
