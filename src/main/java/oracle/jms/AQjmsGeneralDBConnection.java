/*
 * Wraps one database connection handed out by an AQjmsDBConnMgr: either a plain JDBC connection,
 * or the logical connection of an XA connection together with that XA connection. The flags given
 * at construction decide what close does. A connection the wrapper owns is closed. An external
 * connection is handed back to its manager, unless a session holds it, in which case it is left
 * alone.
 */
package oracle.jms;

import java.sql.Connection;
import java.sql.SQLException;

import javax.jms.JMSException;
import javax.sql.XAConnection;

/**
 * One database connection, or XA connection, handed out by an AQjmsDBConnMgr. A connection that
 * the caller supplied is not closed here: closing hands it back to its manager.
 */
class AQjmsGeneralDBConnection
{
    private final AQjmsDBConnMgr connMgr;
    private final Connection dbConn;
    private final XAConnection xaConn;
    private final boolean isExternal;
    private final boolean isSession;

    AQjmsGeneralDBConnection(AQjmsDBConnMgr connMgr, Connection dbConn,
                             boolean isExternal, boolean isSession)
    {
        this.connMgr = connMgr;
        this.dbConn = dbConn;
        this.xaConn = null;
        this.isExternal = isExternal;
        this.isSession = isSession;
    }

    AQjmsGeneralDBConnection(AQjmsDBConnMgr connMgr, XAConnection xaConn,
                             boolean isExternal, boolean isSession) throws SQLException
    {
        this.connMgr = connMgr;
        // getConnection may throw SQLException, which this constructor passes on. The XA
        // connection is kept so that close can close it and getXAConnection can return it.
        this.dbConn = xaConn.getConnection();
        this.xaConn = xaConn;
        this.isExternal = isExternal;
        this.isSession = isSession;
    }

    Connection getDBConnection()
    {
        return dbConn;
    }

    XAConnection getXAConnection()
    {
        return xaConn;
    }

    void close() throws JMSException
    {
        try
        {
            // The caller owns an external connection. A session's copy is neither closed nor
            // released here, and any other external copy goes back through
            // releaseExternalConnection.
            if (isExternal)
            {
                if (!isSession)
                    connMgr.releaseExternalConnection();
            }
            else if (xaConn != null)
                xaConn.close();
            else
                dbConn.close();
        }
        catch (SQLException e)
        {
            // A failure while closing reaches the caller as a JMSException.
            throw new AQjmsException(e);
        }
    }
}
