/*
 * Stand-in for the connection-pool library's pool data source: only the members that the
 * message-queue classes call. PoolDataSourceFactory makes its one implementation.
 */
package oracle.ucp.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public interface PoolDataSource
{
    Connection getConnection() throws SQLException;

    String getConnectionPoolName();

    void setConnectionPoolName(String poolName) throws SQLException;

    int getAvailableConnectionsCount();

    int getBorrowedConnectionsCount();

    void setConnectionFactoryClassName(String className) throws SQLException;

    void setUser(String user) throws SQLException;

    void setPassword(String password) throws SQLException;

    void setURL(String url) throws SQLException;

    void setInitialPoolSize(int size) throws SQLException;

    int getMinPoolSize();

    void setMinPoolSize(int size) throws SQLException;

    void setMaxPoolSize(int size) throws SQLException;

    void setValidateConnectionOnBorrow(boolean validate) throws SQLException;

    void setInactiveConnectionTimeout(int seconds) throws SQLException;

    void setMaxConnectionReuseCount(int count) throws SQLException;

    boolean getFastConnectionFailoverEnabled();

    void setFastConnectionFailoverEnabled(boolean enabled) throws SQLException;

    void setONSConfiguration(String config) throws SQLException;
}
