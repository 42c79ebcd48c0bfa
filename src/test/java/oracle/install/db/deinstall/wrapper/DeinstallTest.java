/*
 * Tests the tool end to end by running it in a child JVM on a temporary bootstrap folder, central
 * inventory and homes, and then checking its exit code, output, response files, logs and which
 * files remain. Each test gets a fresh setup from sample, then calls run one or more times; run
 * leaves the child's combined output in out, which the assertions also pass as their failure
 * message. A deconfiguration run (-deConfig) writes a response file that a later run reads through
 * -paramfile, so tests call them in that order. addHome registers extra homes in the inventory's
 * homes.lst.
 */
package oracle.install.db.deinstall.wrapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the tool as its launcher does, in a child JVM, on a bootstrap folder, a central inventory
 * and homes made in a temporary folder.
 */
class DeinstallTest
{
  /**
   * JUnit makes a new folder for each test, so no test sees another's homes, logs or response
   * files.
   */
  @TempDir
  Path dir;
  Path boot;
  Path inv;
  Path home;
  String out;

  @BeforeEach
  void sample() throws IOException
  {
    boot = Files.createDirectories(dir.resolve("boot"));
    inv = Files.createDirectories(dir.resolve("inv"));
    Files.createDirectories(boot.resolve("utl"));
    Files.createFile(boot.resolve("utl/orabase_cleanup.lst"));
    // The path is relative, so the tests must run with the project root as the working directory.
    Files.copy(Paths.get("src/main/deinstall/deinstall.xml"), boot.resolve("deinstall.xml"));
    // The inventory file names inv, the folder whose homes.lst the assertions read after each run.
    Files.writeString(boot.resolve("oraInst.loc"), "inventory_loc=" + inv + "\n");
    // The default home is version 21.0.0.0.0 with no nodes; checkOnly expects HOME_TYPE=SIDB for
    // it.
    home = addHome("OraDB21Home1", "db21", "oracle.server", "21.0.0.0.0", "");
  }

  /**
   * Makes <folder>/bin/tool and appends a pipe-separated line to homes.lst. For example,
   * addHome("OraDB19Home1", "db19", "oracle.server", "19.0.0.0.0", "") appends
   * "OraDB19Home1|<dir>/db19|oracle.server|19.0.0.0.0|" and returns <dir>/db19.
   */
  Path addHome(String name, String folder, String product, String version, String nodes) throws IOException
  {
    Path location = Files.createDirectories(dir.resolve(folder).resolve("bin"));
    Files.writeString(location.resolve("tool"), "x");
    // CREATE with APPEND lets the first call create the file and later calls add lines after it.
    Files.writeString(inv.resolve("homes.lst"), name + "|" + location.getParent() + "|" + product + "|" + version + "|"
        + nodes + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    return location.getParent();
  }

  int run(String input, String timeStamp, String... args) throws Exception
  {
    // The child uses the same java and classpath. The timeStamp property names its files: with
    // "t1", a deconfiguration run writes response/deinstall_t1.rsp and logs/deinstallt1.out.
    // Setting java.io.tmpdir to boot keeps its temporary files inside the test folder.
    List<String> cmd = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"), "-DBOOTSTRAP_DIR=" + boot, "-DHOME_OPT=1", "-DUSER=tester",
        "-Doracle.installer.timeStamp=" + timeStamp, "-Djava.io.tmpdir=" + boot, Deinstall.class.getName()));
    cmd.addAll(Arrays.asList(args));
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    // Closing stdin after writing the answers ends the input, even when input is empty.
    try (OutputStream in = p.getOutputStream()) {
      in.write(input.getBytes());
    }
    // All output is read before waitFor, so the child cannot block on a full pipe while the test
    // waits for it to exit.
    out = new String(p.getInputStream().readAllBytes());
    return p.waitFor();
  }

  String homes() throws IOException
  {
    return Files.readString(inv.resolve("homes.lst"));
  }

  /** A check task of a test's task list that always fails. */
  public static List<String> failingCheck(Properties props)
  {
    // With continueOnError="true", this message shows up in the output as "ERROR: the check
    // failed".
    throw new IllegalStateException("the check failed");
  }

  /** Started by a test as a child JVM: the bootstrap folder's cleanup. */
  public static void main(String[] args)
  {
    // bootstrapCleanup starts this class rather than Deinstall, so only the cleanup runs in that
    // child.
    new Deinstall().cleanUpBootStrapLoc();
  }

  @Test
  void checkOnlyWritesTheResponseFileAndRemovesNothing() throws Exception
  {
    assertEquals(0, run("", "t1", "-deConfig", "-checkonly", "-silent", "-home", home.toString()), out);
    // A check-only run names its response file after the home, not after the timestamp.
    Path rsp = boot.resolve("response/deinstall_OraDB21Home1.rsp");
    assertTrue(out.contains("The response file of this run is " + rsp), out);
    assertTrue(Files.readString(rsp).contains("HOME_TYPE=SIDB"));
    assertFalse(out.contains("CLEAN OPERATION"), out);
    assertTrue(Files.exists(home.resolve("bin/tool")));
    assertTrue(homes().contains("OraDB21Home1"));
  }

  @Test
  void silentRunRemovesTheHomeAndLogsTheSummary() throws Exception
  {
    assertEquals(0, run("", "t1", "-deConfig", "-silent", "-home", home.toString()), out);
    Path rsp = boot.resolve("response/deinstall_t1.rsp");
    // The second run reuses timestamp t1 and reads the response file that the first run wrote.
    assertEquals(0, run("", "t1", "-silent", "-home", home.toString(), "-paramfile", rsp.toString()), out);
    assertFalse(Files.exists(home));
    assertFalse(homes().contains("OraDB21Home1"));
    String summary = "Deleted the home's files under " + home + " on the local node.";
    assertTrue(out.contains(summary), out);
    assertTrue(Files.readString(boot.resolve("logs/deinstallt1.out")).contains(summary));
  }

  @Test
  void cleanupOBaseDeletesTheListedEntriesOfTheBase() throws Exception
  {
    Path base = Files.createDirectories(dir.resolve("base"));
    Files.createDirectories(base.resolve("oradiag_tester/diag"));
    Files.createDirectories(base.resolve("other"));
    Path params = Files.writeString(dir.resolve("params"), "ORACLE_BASE=" + base + "\n");
    assertEquals(0, run("", "t1", "-deConfig", "-silent", "-home", home.toString(), "-paramfile", params.toString()), out);
    Path rsp = boot.resolve("response/deinstall_t1.rsp");
    // ORACLE_BASE reaches this run only through the response file written from params. Only
    // oradiag_tester, named after -DUSER=tester, is deleted.
    assertEquals(0, run("", "t1", "-silent", "-home", home.toString(), "-paramfile", rsp.toString(), "-cleanupOBase"), out);
    assertFalse(Files.exists(base.resolve("oradiag_tester")));
    assertTrue(Files.exists(base.resolve("other")));
    assertTrue(out.contains("Deleted " + base.resolve("oradiag_tester") + " in the base folder."), out);
  }

  @Test
  void interactiveRunAsksBeforeGoingOn() throws Exception
  {
    // Answering "no" gives exit code 5 and changes nothing. The second run uses t2, so its
    // response file name differs.
    assertEquals(5, run("no\n", "t1", "-deConfig", "-home", home.toString()), out);
    assertTrue(out.contains("Do you want to continue (yes/no)?"), out);
    assertFalse(out.contains("CLEAN OPERATION START"), out);
    assertTrue(Files.exists(home.resolve("bin/tool")));

    assertEquals(0, run("yes\n", "t2", "-deConfig", "-home", home.toString()), out);
    assertTrue(out.contains("DECONFIG CLEAN OPERATION START"), out);
    assertTrue(Files.exists(boot.resolve("response/deinstall_t2.rsp")));
  }

  @Test
  void deconfigRunChecksTheHomeVersion() throws Exception
  {
    Path old = addHome("OraDB19Home1", "db19", "oracle.server", "19.0.0.0.0", "");
    // A 19 home is refused with 254 before any response file is written; -ignoreVersionCheck lets
    // the same run succeed.
    assertEquals(254, run("", "t1", "-deConfig", "-silent", "-home", old.toString()), out);
    assertTrue(out.contains("removes homes of version 21.0.0.0.0 only"), out);
    assertFalse(Files.exists(boot.resolve("response/deinstall_t1.rsp")));

    assertEquals(0, run("", "t1", "-deConfig", "-silent", "-ignoreVersionCheck", "-home", old.toString()), out);
    assertTrue(Files.exists(boot.resolve("response/deinstall_t1.rsp")));

    Path unknown = addHome("OraDBHome2", "dbx", "oracle.server", "", "");
    // The home has an empty version, so the tool asks about it; each "yes" answers one prompt.
    assertEquals(0, run("yes\nyes\n", "t2", "-deConfig", "-home", unknown.toString()), out);
    assertTrue(out.contains("Is it version 21.0.0.0.0? (yes/no)"), out);
  }

  @Test
  void deinstallRunWithoutItsResponseFileIsRefused() throws Exception
  {
    // Without a response file from a deconfiguration run, the tool exits with 255 and deletes
    // nothing.
    assertEquals(255, run("", "t1", "-silent", "-home", home.toString()), out);
    assertTrue(out.contains("The response file that the deconfiguration run writes was not found"), out);
    assertTrue(Files.exists(home.resolve("bin/tool")));
  }

  @Test
  void wrongInputsGetTheToolsMessagesAndExitCodes() throws Exception
  {
    assertEquals(1, run("", "t1", "-deConfig", "-silent"), out);
    assertTrue(out.contains("ERROR: No home to remove was given."), out);

    assertEquals(253, run("", "t1", "-deConfig", "-silent", "-home", home.toString(), "-bogus"), out);
    assertTrue(out.contains("ERROR: The option -bogus is not supported here."), out);

    assertEquals(253, run("", "t1", "-deConfig", "-silent", "-home", home.toString(), "-skipLocalHomeDeletion"), out);
    assertTrue(out.contains("ERROR: The option -skipLocalHomeDeletion is not supported here."), out);

    // The lock is made after the earlier runs so that it affects only the last one, which exits
    // with 1 and leaves the home.
    Files.createDirectories(inv.resolve("locks")).resolve("session").toFile().createNewFile();
    assertEquals(1, run("", "t1", "-deConfig", "-silent", "-home", home.toString()), out);
    assertTrue(out.contains("holds a lock on the central inventory"), out);
    assertTrue(Files.exists(home.resolve("bin/tool")));
  }

  @Test
  void clusterHomeGetsARootScriptThatFinishesWithGiclean() throws Exception
  {
    // A cluster home with a node list and crsconfig.properties is not deleted by the
    // deconfiguration run, which writes rootdeinstall.sh instead.
    Path grid = addHome("OraGI21Home1", "grid", "oracle.crs", "21.0.0.0.0", "node1,node2");
    Files.createDirectories(grid.resolve("crs/install"));
    Files.writeString(grid.resolve("crs/install/crsconfig.properties"), "CLUSTER_NODES=node1,node2\n");
    assertEquals(0, run("", "t1", "-deConfig", "-silent", "-home", grid.toString()), out);
    assertTrue(Files.exists(grid.resolve("bin/tool")));
    String script = Files.readString(boot.resolve("rootdeinstall.sh"));
    Path rsp = boot.resolve("response/deinstall_OraGI21Home1.rsp");
    // The two spaces before the quoted path are part of the expected text.
    assertTrue(script.contains("rootcrs.sh' -deconfig -force -paramfile  '" + rsp + "' -lastnode"), script);
    assertTrue(script.contains(" -giclean -paramfile "), script);

    // what the root script runs once the stack is deconfigured
    assertEquals(0, run("", "t2", "-home", grid.toString(), "-giclean", "-paramfile", rsp.toString(), "-tmpdir",
        boot.toString()), out);
    assertFalse(Files.exists(grid));
    assertFalse(homes().contains("OraGI21Home1"));
  }

  @Test
  void failingCheckStopsTheRunUnlessItMayContinue() throws Exception
  {
    // %s takes the continueOnError value. The task goes right after the <checks> tag, so
    // deinstall.xml must contain that tag, or the test's task is never added.
    String task = "<task module=\"T\" class=\"" + DeinstallTest.class.getName()
        + "\" method=\"failingCheck\" continueOnError=\"%s\" deconfigTool=\"true\" taskType=\"all\"/>";
    String xml = Files.readString(Paths.get("src/main/deinstall/deinstall.xml"));
    Files.writeString(boot.resolve("deinstall.xml"), xml.replace("<checks>", "<checks>" + String.format(task, "false")));
    // With continueOnError false, the run stops with 255 before the check phase ends; with true,
    // it reports the error, finishes the checks and exits with 0.
    assertEquals(255, run("", "t1", "-deConfig", "-silent", "-home", home.toString()), out);
    assertFalse(out.contains("CHECK OPERATION END"), out);

    Files.writeString(boot.resolve("deinstall.xml"), xml.replace("<checks>", "<checks>" + String.format(task, "true")));
    assertEquals(0, run("", "t2", "-deConfig", "-silent", "-home", home.toString()), out);
    assertTrue(out.contains("ERROR: the check failed"), out);
    assertTrue(out.contains("DECONFIG CHECK OPERATION END"), out);
    assertFalse(out.contains("CLEAN OPERATION START"), out);
    assertTrue(Files.exists(home.resolve("bin/tool")));
  }

  @Test
  void bootstrapCleanupKeepsTheLogsAndResponseFiles() throws Exception
  {
    // The bootstrap folder is moved to a path with a space, so this test uses spaced, not boot.
    Path spaced = Files.move(boot, dir.resolve("boot strap"));
    Files.writeString(Files.createDirectories(spaced.resolve("logs")).resolve("a.log"), "log");
    Files.writeString(Files.createDirectories(spaced.resolve("response")).resolve("a.rsp"), "rsp");
    // an mv that takes a second, so that what follows a move must wait for it
    Path mv = Files.writeString(Files.createDirectories(dir.resolve("bin")).resolve("mv"), "#!/bin/sh\nsleep 1\nexec /bin/mv \"$@\"\n");
    mv.toFile().setExecutable(true);
    ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
        System.getProperty("java.class.path"), "-DBOOTSTRAP_DIR=" + spaced, "-DHOME_OPT=1", "-DCHECKONLY_OPTION=yes",
        DeinstallTest.class.getName()).directory(dir.toFile()).redirectErrorStream(true);
    // Putting the script's folder first on PATH makes the cleanup find this mv first.
    pb.environment().put("PATH", mv.getParent() + ":" + System.getenv("PATH"));
    Process p = pb.start();
    out = new String(p.getInputStream().readAllBytes());
    assertEquals(0, p.waitFor(), out);
    // After cleanup, only logs and response remain, with their contents unchanged, and no "boot
    // strap_new" folder is left.
    try (var entries = Files.list(spaced)) {
      assertEquals(List.of("logs", "response"), entries.map(e -> e.getFileName().toString()).sorted().toList(), out);
    }
    assertEquals("log", Files.readString(spaced.resolve("logs/a.log")));
    assertEquals("rsp", Files.readString(spaced.resolve("response/a.rsp")));
    assertFalse(Files.exists(dir.resolve("boot strap_new")));
  }
}
