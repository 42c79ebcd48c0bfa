package oracle.opatchauto.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the programs as child JVMs on the test classpath and makes sample patch folders in the
 * layout that the engine stand-in reads.
 */
final class Programs {
    static final String CORE = "oracle.opatchauto.core.OPatchAutoCore";
    static final String UTILITY = "oracle.opatchauto.core.OpatchAutoCoreUtility";

    static final class Result {
        final int exitCode;
        final String output;

        Result(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }
    }

    /** Runs java with the test classpath; JVM options such as -D come before the main class. */
    static Result run(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path")));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        byte[] output = process.getInputStream().readAllBytes();
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IllegalStateException("no exit: " + command);
        }
        return new Result(process.exitValue(), new String(output, StandardCharsets.UTF_8));
    }

    /** A one-off patch: its inventory, and an actions.xml naming the home files it changes. */
    static Path patch(Path folder, String id, String... files) throws IOException {
        Path config = Files.createDirectories(folder.resolve("etc/config"));
        Files.writeString(config.resolve("inventory.xml"),
                "<patch>\n  <patch_id>" + id + "</patch_id>\n  <unique_patch_id>9" + id + "</unique_patch_id>\n</patch>\n");
        StringBuilder actions = new StringBuilder("<actions>\n");
        for (String file : files) {
            actions.append("  <copy file=\"").append(file).append("\"/>\n");
        }
        Files.writeString(config.resolve("actions.xml"), actions.append("</actions>\n").toString());
        return folder;
    }

    private Programs() {
    }
}
