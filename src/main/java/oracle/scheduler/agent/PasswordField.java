package oracle.scheduler.agent;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads a password without echoing it.
 */
final class PasswordField {

  /**
   * Prompts for a password and reads it from the console without echo, or as
   * a line of standard input when there is no console. Returns null at the end
   * of the input.
   */
  static char[] getPassword(String prompt) throws IOException {
    Console console = System.console();
    if (console != null) {
      // The prompt is passed as an argument to "%s" so that a % inside it is not read as a format
      // directive.
      return console.readPassword("%s", prompt);
    }
    System.out.print(prompt);
    System.out.flush();
    // With no console, for example when input is redirected, there is no echo control and the
    // password is read as a plain line.
    String line = new BufferedReader(new InputStreamReader(System.in)).readLine();
    return line == null ? null : line.toCharArray();
  }
}
