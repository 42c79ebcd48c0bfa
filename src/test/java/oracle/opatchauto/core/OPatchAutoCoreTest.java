package oracle.opatchauto.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class OPatchAutoCoreTest {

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
}
