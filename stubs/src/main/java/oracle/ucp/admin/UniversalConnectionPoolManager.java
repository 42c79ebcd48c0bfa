/*
 * Stand-in for the connection-pool library's pool manager interface: only the members that the
 * message-queue classes call.
 */
package oracle.ucp.admin;

import java.util.logging.Level;

import oracle.ucp.UniversalConnectionPoolAdapter;
import oracle.ucp.UniversalConnectionPoolException;

public interface UniversalConnectionPoolManager
{
    void setLogLevel(Level level) throws UniversalConnectionPoolException;

    void createConnectionPool(UniversalConnectionPoolAdapter pool) throws UniversalConnectionPoolException;

    void startConnectionPool(String poolName) throws UniversalConnectionPoolException;

    void destroyConnectionPool(String poolName) throws UniversalConnectionPoolException;
}
