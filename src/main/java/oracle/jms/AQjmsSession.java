/*
 * Runs a JMS session on one database connection taken from the connection manager with auto-commit
 * off. Each send is therefore part of that connection's transaction, and commit, rollback, recover
 * and acknowledge all become a database commit or rollback. Listener threads are counted through
 * startListener and stopListener, and deliver while holding m_receiveLock. That lock serializes
 * deliveries, and postClose takes it before the final rollback. Destinations are built from names
 * by splitting off an owner. Temporary destinations are also started and registered with the
 * connection. Text messages, producers and queue consumers without selectors are supported; the
 * other factory methods go to unsupported with a description of what was asked.
 */
package oracle.jms;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
 * A JMS session over one database connection of its connection's AQjmsDBConnMgr; the session's
 * work is that connection's transaction. A destination named without an owner belongs to the
 * session's database user.
 */
public class AQjmsSession extends AQjmsObject implements Session
{
    AQjmsConnection jms_conn;
    private final AQjmsGeneralDBConnection m_genConn;
    private final boolean m_transacted;
    private final int m_ackMode;
    /**
     * Changed only under the session's monitor; waitForListeners blocks until it falls to 0.
     */
    private int m_listeners = 0;   // message listeners running now
    // held while a message is delivered to a listener of the session: one at a time
    private final ReentrantLock m_receiveLock = new ReentrantLock();

    AQjmsSession(AQjmsConnection conn, boolean transacted, int ackMode) throws JMSException
    {
        super("AQjmsSession", conn);
        jms_conn = conn;
        m_transacted = transacted;
        // A transacted session reports SESSION_TRANSACTED whatever ackMode was passed.
        m_ackMode = transacted ? SESSION_TRANSACTED : ackMode;
        try
        {
            m_genConn = conn.getConnMgr().getConnection(true);
            // With auto-commit off, the connection's transaction is the session's work. Otherwise
            // each insert would commit on its own, and rollback or recover would undo nothing.
            m_genConn.getDBConnection().setAutoCommit(false);
        }
        catch (JMSException | SQLException | RuntimeException e)
        {
            // Takes the half-built session out of its connection's children before the error
            // reaches the caller.
            super.close();
            throw (e instanceof JMSException) ? (JMSException)e : new AQjmsException(e);
        }
    }

    /** The database connection that does the session's work. */
    public Connection getDBConnection() throws JMSException
    {
        // Fails once the session or its connection is closed, so forceCommit and forceRollback
        // fail as well.
        checkClosed();
        return m_genConn.getDBConnection();
    }

    void forceCommit() throws JMSException
    {
        try
        {
            // Commits whether or not the session is transacted. Used by the producer after each
            // send in a session that is not transacted, and by acknowledge.
            getDBConnection().commit();
        }
        catch (SQLException e)
        {
            throw new AQjmsException(e);
        }
    }

    void forceRollback() throws JMSException
    {
        try
        {
            getDBConnection().rollback();
        }
        catch (SQLException e)
        {
            throw new AQjmsException(e);
        }
    }

    public boolean getTransacted() throws JMSException
    {
        checkClosed();
        return m_transacted;
    }

    public int getAcknowledgeMode()
    {
        return m_ackMode;
    }

    public void commit() throws JMSException
    {
        // Only a transacted session may commit or roll back through the JMS API. The other modes
        // use forceCommit and forceRollback internally.
        if (!m_transacted)
            AQjmsError.throwIllegalStateEx(107, "commit of a session that is not transacted");
        forceCommit();
    }

    public void rollback() throws JMSException
    {
        if (!m_transacted)
            AQjmsError.throwIllegalStateEx(107, "rollback of a session that is not transacted");
        forceRollback();
    }

    /** Gives back the messages received and not yet acknowledged, to be delivered again. */
    public void recover() throws JMSException
    {
        if (m_transacted)
            AQjmsError.throwIllegalStateEx(107, "recover of a transacted session");
        // Recovery is a database rollback, so everything still uncommitted on the connection is
        // undone, not only the received messages.
        forceRollback();
    }

    synchronized void startListener()
    {
        m_listeners++;
    }

    synchronized void stopListener()
    {
        m_listeners--;
        // Wakes any thread in waitForListeners so it can recheck the count.
        notifyAll();
    }

    /** Waits until no message listener of the session is running, unless called by one. */
    synchronized void waitForListeners()
    {
        // A listener thread holds m_receiveLock while delivering, so it skips the wait. Otherwise
        // a listener that called this would wait for itself forever.
        while (m_listeners > 0 && !m_receiveLock.isHeldByCurrentThread())
        {
            try
            {
                wait();
            }
            catch (InterruptedException e)
            {
                // An interrupt ends the wait at once, even if listeners are still running.
                return;
            }
        }
    }

    /** Takes the delivery lock, waiting at most the time given (no limit when negative). */
    boolean lockReceive(long timeout)
    {
        if (timeout < 0)
        {
            // A negative timeout blocks without limit, while 0 tries once without waiting.
            m_receiveLock.lock();
            return true;
        }
        try
        {
            return m_receiveLock.tryLock(timeout, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e)
        {
            // An interrupt counts the same as a timeout: the lock is not taken.
            return false;
        }
    }

    void unlockReceive()
    {
        // Unlocks only when this thread holds the lock, so calling it after a failed lockReceive
        // does not throw IllegalMonitorStateException.
        if (m_receiveLock.isHeldByCurrentThread())
            m_receiveLock.unlock();
    }

    /** Stops the message listeners of the session's consumers on the queue. */
    void disableConsumerExceptionListenerForQ(String queueName) throws JMSException
    {
        // Iterates over an array copy of children, so objects added or removed meanwhile do not
        // disturb the loop. Names compare ignoring case, so "HR.Q1" matches "hr.q1".
        for (AQjmsObject child : children.toArray(new AQjmsObject[0]))
            if (child instanceof AQjmsConsumer
                && ((AQjmsConsumer)child).cons_dest.getCompleteName().equalsIgnoreCase(queueName))
                ((AQjmsConsumer)child).setMessageListener(null);
    }

    public Queue createQueue(String queueName) throws JMSException
    {
        return createDestination(queueName, 10);
    }

    public Topic createTopic(String topicName) throws JMSException
    {
        return createDestination(topicName, 20);
    }

    /** A name "owner.name" names the owner; the queue table has the destination's name. */
    private AQjmsDestination createDestination(String fullName, int type) throws JMSException
    {
        checkClosed();
        // Splits at the first dot. "HR.ORDERS" gives owner HR and name ORDERS. "ORDERS" has dot
        // -1, so the owner is the connection manager's user and substring(0) keeps the whole name.
        // "A.B.C" gives owner A and name "B.C".
        int dot = fullName.indexOf('.');
        String owner = (dot < 0) ? jms_conn.getConnMgr().getUserName() : fullName.substring(0, dot);
        String name = fullName.substring(dot + 1);
        return new AQjmsDestination(owner, name, type, 2, null, name, false);
    }

    public TemporaryQueue createTemporaryQueue() throws JMSException
    {
        return createTemporary(10);
    }

    public TemporaryTopic createTemporaryTopic() throws JMSException
    {
        return createTemporary(20);
    }

    /** A new started queue of a name of its own, dropped when deleted or when its connection closes. */
    private AQjmsDestination createTemporary(int type) throws JMSException
    {
        // The name has no dot, so the temporary destination belongs to the session's user. The 32
        // hex digits of a random UUID, with dashes removed, keep names apart.
        AQjmsDestination dest = createDestination(
            "AQJMS_TMP_" + UUID.randomUUID().toString().replace("-", ""), type);
        dest.makeTemp();
        dest.start(this, true, true, type == 20);
        jms_conn.addTempDestination(dest);
        return dest;
    }

    public TextMessage createTextMessage() throws JMSException
    {
        checkClosed();
        return new AQjmsTextMessage(this);
    }

    public TextMessage createTextMessage(String text) throws JMSException
    {
        checkClosed();
        return new AQjmsTextMessage(this, text);
    }

    /** Waits for the message being delivered, then rolls back what is not committed. */
    void postClose() throws JMSException
    {
        // Runs last in AQjmsObject.close, after the session's producers and consumers are closed.
        // Taking the lock keeps the rollback from cutting into a delivery in progress.
        m_receiveLock.lock();
        try
        {
            m_genConn.getDBConnection().rollback();
        }
        catch (SQLException e)
        {
            // A failed rollback is only traced, so the connection below is still closed.
            AQjmsOracleDebug.traceEx(3, "AQjmsSession.close", e);
        }
        finally
        {
            m_receiveLock.unlock();
        }
        // Called outside the lock. The wrapper decides whether the connection is closed or handed
        // back.
        m_genConn.close();
    }

    /** A producer of the destination given, or of the one given at each send when that is null. */
    public MessageProducer createProducer(Destination dest) throws JMSException
    {
        checkClosed();
        // Neither the destination's type nor null is checked here; a null destination is only
        // caught when a send with no explicit destination casts it.
        return new AQjmsProducer(this, (AQjmsDestination)dest);
    }

    public MessageConsumer createConsumer(Destination dest) throws JMSException
    {
        checkClosed();
        // Only queues can be consumed; topics go to unsupported.
        if (!((AQjmsDestination)dest).isQueue())
            unsupported("consumers of topics");
        return new AQjmsConsumer(this, (AQjmsDestination)dest);
    }

    public MessageConsumer createConsumer(Destination dest, String selector) throws JMSException
    {
        return createConsumer(dest, selector, false);
    }

    public MessageConsumer createConsumer(Destination dest, String selector, boolean noLocal)
        throws JMSException
    {
        // An empty selector counts as none. noLocal is not used.
        if (selector != null && selector.length() > 0)
            unsupported("message selectors");
        return createConsumer(dest);
    }

    public BytesMessage createBytesMessage() throws JMSException
    {
        return (BytesMessage)unsupported("bytes messages");
    }

    public MapMessage createMapMessage() throws JMSException
    {
        return (MapMessage)unsupported("map messages");
    }

    public Message createMessage() throws JMSException
    {
        return (Message)unsupported("messages without a body");
    }

    public ObjectMessage createObjectMessage() throws JMSException
    {
        return (ObjectMessage)unsupported("object messages");
    }

    public ObjectMessage createObjectMessage(Serializable object) throws JMSException
    {
        return (ObjectMessage)unsupported("object messages");
    }

    public StreamMessage createStreamMessage() throws JMSException
    {
        return (StreamMessage)unsupported("stream messages");
    }

    public TopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException
    {
        return (TopicSubscriber)unsupported("durable subscribers");
    }

    public TopicSubscriber createDurableSubscriber(Topic topic, String name, String selector,
                                                   boolean noLocal) throws JMSException
    {
        return (TopicSubscriber)unsupported("durable subscribers");
    }

    public QueueBrowser createBrowser(Queue queue) throws JMSException
    {
        return (QueueBrowser)unsupported("queue browsers");
    }

    public QueueBrowser createBrowser(Queue queue, String selector) throws JMSException
    {
        return (QueueBrowser)unsupported("queue browsers");
    }

    public void unsubscribe(String name) throws JMSException
    {
        unsupported("durable subscribers");
    }

    public MessageListener getMessageListener()
    {
        // Always null, since setting a session listener goes to unsupported.
        return null;
    }

    public void setMessageListener(MessageListener listener) throws JMSException
    {
        unsupported("session message listeners");
    }

    /** Only for application servers, which this provider does not serve. */
    public void run()
    {
    }

    private Object unsupported(String what) throws JMSException
    {
        // The null return lets callers cast the result to their own return type, because a cast of
        // null succeeds.
        AQjmsError.throwEx(102, what);
        return null;
    }
}
