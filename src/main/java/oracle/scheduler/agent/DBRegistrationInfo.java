package oracle.scheduler.agent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;

/**
 * What a database tells about how to register with it: its version, which
 * chooses the registration scheme, and the PBKDF2 parameters of the password
 * hash for the versions that use one.
 */
final class DBRegistrationInfo {

  String dbVersion = null;
  /**
   * These defaults stand when the database sends no PWD_ITERATIONS or PWD_KEY_LENGTH line.
   */
  int pwdIterations = 4096;
  int pwdDerivedKeyLength = 64;

  DBRegistrationInfo(String version) {
    dbVersion = version;
  }

  /**
   * Asks the database at the given address for its registration information.
   * The database answers the pingserver request with "DB_VERSION: ",
   * "PWD_ITERATIONS: " and "PWD_KEY_LENGTH: " lines; an older database sends
   * none, which leaves the version empty.
   */
  static DBRegistrationInfo requestInfo(String protocol, String host, String port, int timeoutMs) throws IOException {
    final DBRegistrationInfo info = new DBRegistrationInfo("");
    // The lambda can only capture effectively final variables, so the failure is kept in an array
    // and thrown once sendRequestToDb returns.
    final IOException[] failure = new IOException[1];
    ExecutionAgent.sendRequestToDb(new URL(protocol, host, Integer.parseInt(port), "/remote_scheduler_agent/pingserver"),
                                   timeoutMs, new HashMap<String, String>(), resp -> {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(resp.getInputStream(), "UTF-8"))) {
        String line;
        while ((line = in.readLine()) != null) {
          // The value is the text after the first colon, trimmed. For example, "PWD_ITERATIONS:
          // 10000" gives 10000; a line without a colon yields the whole line.
          String value = line.substring(line.indexOf(':') + 1).trim();
          if (line.startsWith("DB_VERSION:")) {
            info.dbVersion = value;
          } else if (line.startsWith("PWD_ITERATIONS:")) {
            info.pwdIterations = Integer.parseInt(value);
          } else if (line.startsWith("PWD_KEY_LENGTH:")) {
            info.pwdDerivedKeyLength = Integer.parseInt(value);
          }
        }
      } catch (IOException | NumberFormatException e) {
        failure[0] = new IOException("Bad registration information from " + resp.getURL(), e);
      }
    });
    if (failure[0] != null) {
      throw failure[0];
    }
    Utilities.log("Database version: " + info.dbVersion, 0x20);
    return info;
  }
}
