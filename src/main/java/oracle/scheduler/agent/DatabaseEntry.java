package oracle.scheduler.agent;

import java.io.Serializable;

import javax.crypto.SecretKey;

/**
 * A database registered with this agent, with the secret key that signs its
 * requests and encrypts the results sent back to it.
 */
final class DatabaseEntry implements Serializable {

  /**
   * Entries are serialized into authdbs.dat. Keeping this value lets files written earlier still
   * be read after the class changes.
   */
  private static final long serialVersionUID = 1L;

  String databaseName = null;
  SecretKey secretKey = null;
}
