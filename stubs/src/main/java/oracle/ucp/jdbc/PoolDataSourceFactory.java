/*
 * Stand-in for the connection-pool library's factory of pool data sources.
 */
package oracle.ucp.jdbc;

public class PoolDataSourceFactory
{
    public static PoolDataSource getPoolDataSource()
    {
        return new PoolDataSourceImpl(false);
    }

    public static PoolXADataSource getPoolXADataSource()
    {
        return new PoolDataSourceImpl(true);
    }
}
