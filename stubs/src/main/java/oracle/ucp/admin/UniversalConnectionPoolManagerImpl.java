/*
 * Stand-in for the connection-pool library's pool manager: one per process, it keeps the pools
 * by name, starts and destroys them. The log level is set on the logger "oracle.ucp".
 */
package oracle.ucp.admin;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ucp.UniversalConnectionPoolAdapter;
import oracle.ucp.UniversalConnectionPoolException;

public class UniversalConnectionPoolManagerImpl implements UniversalConnectionPoolManager
{
    private static UniversalConnectionPoolManagerImpl manager;

    private final Map<String, UniversalConnectionPoolAdapter> pools =
        new HashMap<String, UniversalConnectionPoolAdapter>();

    public static synchronized UniversalConnectionPoolManager getUniversalConnectionPoolManager()
    {
        if (manager == null)
            manager = new UniversalConnectionPoolManagerImpl();
        return manager;
    }

    public void setLogLevel(Level level)
    {
        Logger.getLogger("oracle.ucp").setLevel(level);
    }

    public synchronized void createConnectionPool(UniversalConnectionPoolAdapter pool)
        throws UniversalConnectionPoolException
    {
        if (pools.containsKey(pool.getConnectionPoolName()))
            throw new UniversalConnectionPoolException("pool already exists: " + pool.getConnectionPoolName());
        pools.put(pool.getConnectionPoolName(), pool);
    }

    public synchronized void startConnectionPool(String poolName) throws UniversalConnectionPoolException
    {
        find(poolName).startConnectionPool();
    }

    public synchronized void destroyConnectionPool(String poolName) throws UniversalConnectionPoolException
    {
        find(poolName).destroyConnectionPool();
        pools.remove(poolName);
    }

    private UniversalConnectionPoolAdapter find(String poolName) throws UniversalConnectionPoolException
    {
        UniversalConnectionPoolAdapter pool = pools.get(poolName);
        if (pool == null)
            throw new UniversalConnectionPoolException("no such pool: " + poolName);
        return pool;
    }
}
