package oracle.opatchauto.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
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
        // The child uses the test JVM's own java and classpath; everything in args follows, so -D
        // options must come before the class name.
        List<String> command = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path")));
        command.addAll(Arrays.asList(args));
        // Standard error is merged into standard output so one string holds everything the
        // assertions search.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Reads until the child closes its output, so the 60-second limit below only starts after
        // that.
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
        // The unique patch ID is "9" followed by the ID, e.g. 1001 gives 91001.
        Files.writeString(config.resolve("inventory.xml"),
                "<patch>\n  <patch_id>" + id + "</patch_id>\n  <unique_patch_id>9" + id + "</unique_patch_id>\n</patch>\n");
        StringBuilder actions = new StringBuilder("<actions>\n");
        // With no files the actions.xml has no copy entries.
        for (String file : files) {
            actions.append("  <copy file=\"").append(file).append("\"/>\n");
        }
        Files.writeString(config.resolve("actions.xml"), actions.append("</actions>\n").toString());
        return folder;
    }

    /** A composite patch: its own metadata and composite.xml, and member patches in subfolders. */
    static Path composite(Path folder, String id, String... memberIDs) throws IOException {
        patch(folder, id);
        Files.writeString(folder.resolve("etc/config/composite.xml"), "<composite/>\n");
        for (String member : memberIDs) {
            patch(folder.resolve(member), member, "lib/" + member + ".so");
        }
        return folder;
    }

    /**
     * A system patch whose sub-patch folders are named by their IDs, each ID followed by its
     * target type, and whose fvalue is computed with hash function 1: SHA-1 over the sub-patches'
     * metadata files in path order, without the unique_patch_id lines.
     */
    static Path systemPatch(Path folder, String id, String... subpatchesAndTypes) throws Exception {
        StringBuilder subpatches = new StringBuilder();
        List<Path> files = new ArrayList<Path>();
        // Arguments are read in pairs; an odd count throws ArrayIndexOutOfBoundsException at i +
        // 1.
        for (int i = 0; i < subpatchesAndTypes.length; i += 2) {
            String sub = subpatchesAndTypes[i];
            Path config = patch(folder.resolve(sub), sub, "lib/" + sub + ".so").resolve("etc/config");
            // Absolute paths, so sorting gives one path order across all sub-patch folders.
            files.add(config.resolve("actions.xml").toAbsolutePath());
            files.add(config.resolve("inventory.xml").toAbsolutePath());
            subpatches.append("  <subpatch location=\"").append(sub).append("\" patch_id=\"").append(sub)
                    .append("\"><target_type type=\"").append(subpatchesAndTypes[i + 1]).append("\"/></subpatch>\n");
        }
        // Natural path order: for each sub-patch, actions.xml comes before inventory.xml, and
        // 3001's files before 3002's.
        files.sort(null);
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        for (Path file : files) {
            for (String line : Files.readAllLines(file)) {
                // unique_patch_id lines are left out, so changing them does not change the fvalue.
                if (!line.contains("unique_patch_id")) {
                    // Every line is hashed with "\n" whatever line ending the file had.
                    digest.update((line + "\n").getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        Files.writeString(folder.resolve("bundle.xml"), "<system_patch_bundle_xml>\n  <patch_id>" + id + "</patch_id>\n  <fvalue function=\"1\" value=\""
                + HexFormat.of().formatHex(digest.digest()) + "\"/>\n" + subpatches + "</system_patch_bundle_xml>\n");
        return folder;
    }

    /** The IDs that the engine stand-in records as applied to the home. */
    static List<String> applied(Path home) throws IOException {
        Path file = home.resolve(".patch_storage/applied_patches");
        // A home with nothing ever applied has no such file and gives an empty list.
        return Files.exists(file) ? Files.readAllLines(file) : List.of();
    }

    private Programs() {
    }
}
