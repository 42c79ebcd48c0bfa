package oracle.jms;

import java.util.Vector;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;

/**
 * A JMS connection to the database: by a JDBC URL with user and password, or over a connection
 * that the caller supplies. Its sessions take their database connections from its AQjmsDBConnMgr.
 * Its exception listener thread pings the database on a connection of its own and reports to the
 * caller's ExceptionListener when the database goes away, and reports the exceptions that its
 * message listeners meet. Message delivery starts with start.
 */
public class AQjmsConnection extends AQjmsObject implements Connection
{
    // open connections, in which findCloseTemp looks for the owner of a temporary destination
    private static final Vector<AQjmsConnection> connections = new Vector<AQjmsConnection>();

    private final AQjmsDBConnMgr m_connMgr;
    private final AQjmsExceptionListener m_excListener;
    /**
     * Temporary destinations made through this connection; dropped on close or through
     * findCloseTemp.
     */
    private final Vector<AQjmsDestination> m_tempDests = new Vector<AQjmsDestination>();
    /**
     * Read and written only under this connection's monitor.
     */
    private boolean m_started = false;
    private String m_clientID;

    public AQjmsConnection(String url, String user, String password) throws JMSException
    {
        this(new AQjmsDBConnMgr(url, user, password, false));
    }

    public AQjmsConnection(java.sql.Connection conn) throws JMSException
    {
        this(new AQjmsDBConnMgr(conn));
    }

    private AQjmsConnection(AQjmsDBConnMgr connMgr) throws JMSException
    {
        super("AQjmsConnection", null);
        m_connMgr = connMgr;
        try
        {
            // If the exception listener cannot get its connection, the manager is closed before
            // the error is rethrown.
            m_excListener = new AQjmsExceptionListener(connMgr.getConnection(false));
        }
        catch (JMSException e)
        {
            connMgr.close();
            throw e;
        }
        // Registered last, so findCloseTemp never sees a connection that is still being built.
        connections.add(this);
    }

    AQjmsDBConnMgr getConnMgr()
    {
        return m_connMgr;
    }

    public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException
    {
        checkClosed();
        return new AQjmsSession(this, transacted, acknowledgeMode);
    }

    public String getClientID() throws JMSException
    {
        checkClosed();
        return m_clientID;
    }

    public void setClientID(String clientID) throws JMSException
    {
        checkClosed();
        m_clientID = clientID;
    }

    public ExceptionListener getExceptionListener() throws JMSException
    {
        checkClosed();
        return m_excListener.getExceptionListener();
    }

    public void setExceptionListener(ExceptionListener listener) throws JMSException
    {
        checkClosed();
        m_excListener.setExceptionListener(listener);
    }

    /** Milliseconds between two pings of the database by the exception listener thread. */
    public void setPingPeriod(long period)
    {
        m_excListener.setPingPeriod(period);
    }

    /** Hands an exception that a message listener met to the exception listener. */
    void feedJMSException(JMSException e)
    {
        m_excListener.feedJMSException(e);
    }

    public synchronized void start() throws JMSException
    {
        checkClosed();
        m_started = true;
        m_excListener.resumeExceptionListener();
        // Wakes the workers waiting in waitForStart.
        notifyAll();
    }

    /** Whether the connection is started, after waiting for a start at most the time given. */
    synchronized boolean waitForStart(long timeout)
    {
        // Waits once, not in a loop: a wakeup, an interrupt or the timeout returns the current
        // state, and lockReceive simply asks again. A timeout of 0 waits without limit.
        if (!m_started)
        {
            try
            {
                wait(timeout);
            }
            catch (InterruptedException e)
            {
            }
        }
        return m_started;
    }

    /** Stops message delivery, once the message listeners running now have returned. */
    public void stop() throws JMSException
    {
        // Only the flag change holds the monitor. The wait for listeners runs outside it, so
        // start, close and the workers' waitForStart calls are not blocked meanwhile.
        synchronized (this)
        {
            checkClosed();
            m_started = false;
            m_excListener.suspendExceptionListener();
        }
        // Walks a copy of children, so sessions closing meanwhile do not disturb the loop.
        for (AQjmsObject sess : children.toArray(new AQjmsObject[0]))
            ((AQjmsSession)sess).waitForListeners();
    }

    void addTempDestination(AQjmsDestination dest)
    {
        m_tempDests.add(dest);
    }

    /** Drops a temporary destination, through the connection that made it. */
    static void findCloseTemp(AQjmsDestination dest) throws JMSException
    {
        // A copy, so connections opening or closing meanwhile do not disturb the loop.
        for (AQjmsConnection conn : connections.toArray(new AQjmsConnection[0]))
        {
            // Only the connection whose list held the destination drops it. A destination in no
            // list is left alone.
            if (conn.m_tempDests.remove(dest))
            {
                conn.dropTemp(dest);
                return;
            }
        }
    }

    private void dropTemp(AQjmsDestination dest) throws JMSException
    {
        // A session of its own for the drop, closed even when the drop fails.
        AQjmsSession sess = new AQjmsSession(this, false, Session.AUTO_ACKNOWLEDGE);
        try
        {
            dest.drop(sess);
        }
        finally
        {
            sess.close();
        }
    }

    /** Drops the connection's temporary destinations, then closes its sessions. */
    public void close() throws JMSException
    {
        // The temporary destinations are dropped only on the first close, each taken out of the
        // list before it is dropped.
        if (!isClosed())
        {
            for (AQjmsDestination dest : m_tempDests.toArray(new AQjmsDestination[0]))
            {
                m_tempDests.remove(dest);
                dropTemp(dest);
            }
        }
        super.close();
    }

    void postClose() throws JMSException
    {
        // Unregistered first, so findCloseTemp no longer picks this connection.
        connections.remove(this);
        synchronized (this)
        {
            // Wakes workers waiting in waitForStart so they see the close.
            notifyAll();
        }
        // The exception listener is closed before the manager that gave it its connection.
        m_excListener.close();
        m_connMgr.close();
    }

    public ConnectionMetaData getMetaData() throws JMSException
    {
        // Always throws JMS-102; the return is never reached.
        AQjmsError.throwEx(102, "connection meta data");
        return null;
    }

    public ConnectionConsumer createConnectionConsumer(Destination dest, String selector,
                                                       ServerSessionPool pool, int maxMessages)
        throws JMSException
    {
        // Always throws JMS-102, as does the durable variant below.
        AQjmsError.throwEx(102, "connection consumers");
        return null;
    }

    public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String name,
                                                              String selector,
                                                              ServerSessionPool pool,
                                                              int maxMessages)
        throws JMSException
    {
        AQjmsError.throwEx(102, "connection consumers");
        return null;
    }
}
