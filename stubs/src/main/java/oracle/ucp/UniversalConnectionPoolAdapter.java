/*
 * Stand-in for the connection-pool library's adapter interface: a pool as the pool manager
 * (oracle.ucp.admin.UniversalConnectionPoolManagerImpl) sees it.
 */
package oracle.ucp;

public interface UniversalConnectionPoolAdapter
{
    String getConnectionPoolName();

    /** Opens the pool's initial connections. */
    void startConnectionPool() throws UniversalConnectionPoolException;

    /** Closes the pool's connections; those still lent out are closed when they come back. */
    void destroyConnectionPool();
}
