/*
 * Stand-in for the database vendor's JDBC connection interface: only the member that the
 * message-queue classes call. Connections of the stand-in driver (OracleDriver) implement it.
 */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public interface OracleConnection extends Connection
{
    /** The database user this connection is logged on as. */
    String getUserName() throws SQLException;
}
