/*
 * Stand-in for the connection-pool library's XA pool data source: a pool data source that also
 * gives XA connections.
 */
package oracle.ucp.jdbc;

import java.sql.SQLException;

import javax.sql.XAConnection;

public interface PoolXADataSource extends PoolDataSource
{
    XAConnection getXAConnection() throws SQLException;
}
