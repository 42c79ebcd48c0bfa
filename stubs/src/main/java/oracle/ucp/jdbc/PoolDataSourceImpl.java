/*
 * Stand-in for the connection-pool library's pool: a small pool of connections opened through
 * the stand-in driver (oracle.jdbc.OracleDriver). It opens its initial connections when started,
 * lends a free one (checked first when validation on borrow is set) or opens a new one up to the
 * maximum size, and takes a connection back when the borrower closes it. The XA form opens a new
 * XA connection through oracle.jdbc.xa.client.OracleXADataSource for each caller. The factory
 * class name, the failover, notification, inactivity and reuse settings are kept but not acted on.
 */
package oracle.ucp.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.Properties;

import javax.sql.XAConnection;

import oracle.jdbc.OracleDriver;
import oracle.jdbc.xa.client.OracleXADataSource;
import oracle.ucp.UniversalConnectionPoolAdapter;
import oracle.ucp.UniversalConnectionPoolException;

class PoolDataSourceImpl implements PoolXADataSource, UniversalConnectionPoolAdapter
{
    private final boolean isXA;
    private String factoryClassName;
    private String user;
    private String password;
    private String url;
    private String poolName;
    private String onsConfig;
    private int initialSize;
    /**
     * The minimum is kept and returned by getMinPoolSize but never enforced, unlike the library's
     * pool, which keeps at least the minimum number of connections open; here the pool never opens
     * connections to reach it.
     */
    private int minSize;
    private int maxSize = Integer.MAX_VALUE;
    private int inactiveTimeout;
    private int maxReuseCount;
    private boolean validateOnBorrow;
    private boolean fcfEnabled;

    private final LinkedList<Connection> available = new LinkedList<Connection>();
    private int borrowed;
    private boolean destroyed;

    PoolDataSourceImpl(boolean isXA)
    {
        this.isXA = isXA;
    }

    public synchronized Connection getConnection() throws SQLException
    {
        if (destroyed)
            throw new SQLException("pool " + poolName + " is destroyed");
        Connection physical = null;
        while (physical == null && !available.isEmpty())
        {
            physical = available.removeFirst();
            if (validateOnBorrow && !physical.isValid(1))
            {
                try { physical.close(); } catch (SQLException e) { }
                physical = null;
            }
        }
        if (physical == null)
        {
            if (borrowed >= maxSize)
                throw new SQLException("all " + maxSize + " connections of pool " + poolName + " are in use");
            physical = open();
        }
        borrowed++;
        return lend(physical);
    }

    /**
     * This stub does not check the destroyed flag and does not count the connection in
     * getBorrowedConnectionsCount, unlike the library, whose XA pool lends pooled connections and
     * tracks them.
     */
    public XAConnection getXAConnection() throws SQLException
    {
        OracleXADataSource ds = new OracleXADataSource();
        ds.setURL(url);
        return ds.getXAConnection(user, password);
    }

    private Connection open() throws SQLException
    {
        Properties info = new Properties();
        if (user != null)
            info.put("user", user);
        if (password != null)
            info.put("password", password);
        return new OracleDriver().connect(url, info);
    }

    /** The borrower's handle: closing it gives the connection back to the pool, once. */
    private Connection lend(final Connection physical)
    {
        final boolean[] returned = new boolean[1];
        return (Connection) Proxy.newProxyInstance(PoolDataSourceImpl.class.getClassLoader(),
            new Class<?>[] { oracle.jdbc.internal.OracleConnection.class },
            (proxy, method, args) ->
            {
                switch (method.getName())
                {
                  case "close":
                    if (!returned[0])
                    {
                        returned[0] = true;
                        giveBack(physical);
                    }
                    return null;
                  case "isClosed":
                    return returned[0] || physical.isClosed();
                  case "equals":
                    return proxy == args[0];
                  default:
                    try
                    {
                      return method.invoke(physical, args);
                    }
                    catch (InvocationTargetException e)
                    {
                      throw e.getCause();
                    }
                }
            });
    }

    private synchronized void giveBack(Connection physical) throws SQLException
    {
        borrowed--;
        if (destroyed || physical.isClosed())
            physical.close();
        else
            available.addLast(physical);
    }

    public synchronized void startConnectionPool() throws UniversalConnectionPoolException
    {
        destroyed = false;
        try
        {
            // An XA pool opens no initial connections in this stub, unlike the library, which
            // opens the initial connections for XA pools too.
            while (!isXA && available.size() + borrowed < Math.min(initialSize, maxSize))
                available.add(open());
        }
        catch (SQLException e)
        {
            throw new UniversalConnectionPoolException("cannot start pool " + poolName + ": " + e.getMessage());
        }
    }

    public synchronized void destroyConnectionPool()
    {
        destroyed = true;
        for (Connection c : available)
            try { c.close(); } catch (SQLException e) { }
        available.clear();
    }

    public String getConnectionPoolName() { return poolName; }
    public void setConnectionPoolName(String poolName) { this.poolName = poolName; }
    public synchronized int getAvailableConnectionsCount() { return available.size(); }
    public synchronized int getBorrowedConnectionsCount() { return borrowed; }
    public void setConnectionFactoryClassName(String className) { factoryClassName = className; }
    public void setUser(String user) { this.user = user; }
    public void setPassword(String password) { this.password = password; }
    public void setURL(String url) { this.url = url; }
    public void setInitialPoolSize(int size) { initialSize = size; }
    public int getMinPoolSize() { return minSize; }
    public void setMinPoolSize(int size) { minSize = size; }
    public void setMaxPoolSize(int size) { maxSize = size; }
    public void setValidateConnectionOnBorrow(boolean validate) { validateOnBorrow = validate; }
    public void setInactiveConnectionTimeout(int seconds) { inactiveTimeout = seconds; }
    public void setMaxConnectionReuseCount(int count) { maxReuseCount = count; }
    public boolean getFastConnectionFailoverEnabled() { return fcfEnabled; }
    public void setFastConnectionFailoverEnabled(boolean enabled) { fcfEnabled = enabled; }
    public void setONSConfiguration(String config) { onsConfig = config; }
}
