/*
 * Runs the agent's main class in a child JVM on the current test classpath and points it at a home
 * through the EXECUTION_AGENT_HOME system property. It feeds the process a fixed stdin and
 * captures stdout and stderr separately. home writes the schagent.conf, builder assembles the
 * command line, and run starts the process, waits at most 60 seconds, then kills it and fails if
 * it hasn't ended.
 */
package oracle.scheduler.agent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs the agent as a child JVM on an agent home made in a temporary folder. */
final class AgentProcess {

  final int exitCode;
  final String out;
  final String err;

  private AgentProcess(int exitCode, String out, String err) {
    this.exitCode = exitCode;
    this.out = out;
    this.err = err;
  }

  /** Makes an agent home in dir with a schagent.conf of the given lines. */
  static Path home(Path dir, String... confLines) throws IOException {
    // Files.write replaces any existing schagent.conf with one line per argument. The folder must
    // already exist.
    Files.write(dir.resolve("schagent.conf"), List.of(confLines));
    return dir;
  }

  static ProcessBuilder builder(Path home, List<String> props, String... args) {
    List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
      "-cp", System.getProperty("java.class.path"), "-DEXECUTION_AGENT_HOME=" + home));
    // Extra -D options must come before the main class name; anything after the class name reaches
    // the agent as program arguments.
    command.addAll(props);
    command.add("oracle.scheduler.agent.ExecutionAgent");
    command.addAll(List.of(args));
    return new ProcessBuilder(command);
  }

  static AgentProcess run(Path home, String input, String... args) throws Exception {
    return run(builder(home, List.of(), args), input);
  }

  static AgentProcess run(ProcessBuilder builder, String input) throws Exception {
    // Output goes to temporary files rather than pipes, so a child that writes a lot cannot block
    // on a full pipe while this thread waits in waitFor.
    Path out = Files.createTempFile("agent", ".out");
    Path err = Files.createTempFile("agent", ".err");
    Process p = builder.redirectOutput(out.toFile()).redirectError(err.toFile()).start();
    p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
    // Closing stdin gives the agent end-of-file after the supplied answers, so a prompt that reads
    // more input gets nothing instead of waiting forever.
    p.getOutputStream().close();
    if (!p.waitFor(60, TimeUnit.SECONDS)) {
      p.destroyForcibly();
      throw new AssertionError("agent did not end: " + builder.command());
    }
    AgentProcess result = new AgentProcess(p.exitValue(), Files.readString(out), Files.readString(err));
    Files.delete(out);
    Files.delete(err);
    return result;
  }
}
