/*
 * Stand-in for the database vendor's native-client connection pool. Its connections are opened
 * through the stand-in driver (oracle.jdbc.OracleDriver) on the pool's URL; it holds at most
 * connpool_max_limit of them open at once and closes those still open when it is closed.
 */
package oracle.jdbc.pool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import oracle.jdbc.OracleDriver;

public class OracleOCIConnectionPool
{
    private final String user;
    private final Properties info = new Properties();
    private final String url;
    private int maxLimit = Integer.MAX_VALUE;
    private final List<Connection> opened = new ArrayList<Connection>();

    /**
     * props is ignored in this stub, while the real pool takes it as its pool configuration, as
     * setPoolConfig does.
     */
    public OracleOCIConnectionPool(String user, String password, String url, Properties props)
        throws SQLException
    {
        this.user = user;
        this.url = url;
        if (user != null)
            info.put("user", user);
        if (password != null)
            info.put("password", password);
    }

    public void setPoolConfig(Properties config) throws SQLException
    {
        try
        {
            maxLimit = Integer.parseInt(config.getProperty("connpool_max_limit"));
        }
        catch (NumberFormatException e)
        {
            throw new SQLException("invalid connpool_max_limit: " + config.getProperty("connpool_max_limit"));
        }
    }

    public String getUser()
    {
        return user;
    }

    public synchronized Connection getConnection() throws SQLException
    {
        opened.removeIf(c -> { try { return c.isClosed(); } catch (SQLException e) { return true; } });
        if (opened.size() >= maxLimit)
            throw new SQLException("connection pool is at its limit of " + maxLimit);
        Connection conn = new OracleDriver().connect(url, info);
        opened.add(conn);
        return conn;
    }

    public synchronized void close() throws SQLException
    {
        for (Connection c : opened)
            c.close();
        opened.clear();
    }
}
