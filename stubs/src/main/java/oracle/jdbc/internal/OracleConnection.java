/*
 * Stand-in for the database vendor's internal JDBC connection interface: only the members that
 * the message-queue classes call. Connections of the stand-in driver (oracle.jdbc.OracleDriver)
 * implement it.
 */
package oracle.jdbc.internal;

import java.sql.SQLException;

public interface OracleConnection extends oracle.jdbc.OracleConnection
{
    /** The database server's major version number. */
    short getVersionNumber() throws SQLException;

    /** The URL this connection was opened with. */
    String getURL() throws SQLException;
}
