package oracle.jms;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

/**
 * A consumer of a queue. Its messages go to the message listener set on it, by a worker thread
 * (AQjmsListenerWorker) that takes them from the queue's table one at a time, in the order they
 * were put there, in the session's transaction.
 */
public class AQjmsConsumer extends AQjmsObject implements MessageConsumer
{
    String cons_name = null;   // a queue's consumer has no name
    AQjmsDestination cons_dest;
    private final AQjmsSession cons_sess;
    AQjmsListenerWorker m_worker;
    private MessageListener m_listener;

    AQjmsConsumer(AQjmsSession sess, AQjmsDestination dest)
    {
        super("AQjmsConsumer", sess);
        cons_sess = sess;
        cons_dest = dest;
        // Counted on the destination while the consumer is open, so a temporary destination knows
        // it has active consumers; undone in postClose.
        dest.addConsForTempDest();
    }

    void attach(AQjmsListenerWorker worker)
    {
        m_worker = worker;
    }

    public String getMessageSelector() throws JMSException
    {
        checkClosed();
        // No selector can be set on this consumer.
        return null;
    }

    public synchronized MessageListener getMessageListener() throws JMSException
    {
        checkClosed();
        return m_listener;
    }

    /**
     * Stops the worker of the listener set before, waits for a message it is delivering, and
     * starts a worker for the new listener. The consumer's monitor is not held while waiting: the
     * worker takes it in lockReceive.
     */
    public void setMessageListener(MessageListener listener) throws JMSException
    {
        AQjmsListenerWorker old;
        synchronized (this)
        {
            checkClosed();
            old = m_worker;
            // Cleared under the monitor, so the old worker's next lockReceive fails with
            // IllegalStateException and it stops.
            m_worker = null;
            m_listener = listener;
        }
        if (old != null)
        {
            old.close();
            // Taking and at once releasing the session's receive lock waits out the old worker's
            // delivery in progress, if there is one.
            cons_sess.lockReceive(-1);
            cons_sess.unlockReceive();
        }
        if (listener != null)
            new AQjmsListenerWorker(cons_sess, this, listener).launch();
    }

    /**
     * Waits until the connection is started and no other message of the session is being
     * delivered. Fails with IllegalStateException once the consumer is closed or the calling
     * worker is no longer its listener's.
     */
    void lockReceive(String where, long timeout) throws JMSException
    {
        AQjmsOracleDebug.trace(4, where, "lockReceive");
        // A negative timeout waits without limit.
        long end = System.currentTimeMillis() + timeout;
        while (true)
        {
            synchronized (this)
            {
                // Checked every round, so a worker replaced or a consumer closed while waiting
                // gets out on its next try.
                if (isClosed() || m_worker == null
                    || m_worker.getListenerWorkerThread() != Thread.currentThread())
                    AQjmsError.throwIllegalStateEx(131, "AQjmsConsumer or its message listener");
            }
            // Waits at most 100 ms for the start and, once started, 100 ms for the session's lock,
            // so the checks above run at least about every 200 ms.
            if (cons_sess.jms_conn.waitForStart(100) && cons_sess.lockReceive(100))
                return;
            // A timeout of 0 allows about one round before failing.
            if (timeout >= 0 && System.currentTimeMillis() > end)
                AQjmsError.throwEx(107, "no receive within " + timeout + " ms");
        }
    }

    void unlock(String where)
    {
        AQjmsOracleDebug.trace(4, where, "unlock");
        cons_sess.unlockReceive();
    }

    /**
     * Takes the first message from the queue, or gives null when there is none; then, in an
     * auto or dups-ok acknowledge session, ends the empty transaction.
     */
    Message receiveForListener() throws JMSException
    {
        String table = cons_dest.getCompleteTableName();
        // Oldest enq_seq first among messages that are ready and not expired. SKIP LOCKED passes
        // over rows that another transaction holds instead of waiting for them.
        try (PreparedStatement select = cons_sess.getDBConnection().prepareStatement(
                 "SELECT msgid FROM " + table + " WHERE state = 0 AND (expiration IS NULL"
                 + " OR expiration > ?) ORDER BY enq_seq LIMIT 1 FOR UPDATE SKIP LOCKED");
             PreparedStatement delete = cons_sess.getDBConnection().prepareStatement(
                 "DELETE FROM " + table + " WHERE msgid = ? RETURNING *"))
        {
            // Expiration is compared in epoch milliseconds, the scale of System.currentTimeMillis.
            select.setLong(1, System.currentTimeMillis());
            ResultSet first = select.executeQuery();
            if (!first.next())
            {
                int mode = cons_sess.getAcknowledgeMode();
                // Client-acknowledge and transacted sessions keep their transaction open.
                if (mode == Session.AUTO_ACKNOWLEDGE || mode == Session.DUPS_OK_ACKNOWLEDGE)
                    cons_sess.forceRollback();
                return null;
            }
            // The select locked this row, so the delete finds it. It leaves the queue in the
            // session's transaction, and a rollback puts it back.
            delete.setBytes(1, first.getBytes(1));
            ResultSet row = delete.executeQuery();
            row.next();
            AQjmsTextMessage msg = new AQjmsTextMessage(cons_sess, AQjmsTextMessage_C.read(row));
            msg.setJMSMessageID(AQjmsUtil.messageID(row.getBytes("msgid")));
            msg.setJMSTimestamp(row.getLong("enq_time"));
            msg.setJMSPriority(row.getInt("priority"));
            msg.setJMSExpiration(row.getLong("expiration"));
            msg.setJMSCorrelationID(row.getString("corrid"));
            msg.setJMSDestination(cons_dest);
            // The properties of a received message are read-only, as JMS requires.
            msg.props_read_only = true;
            return msg;
        }
        catch (SQLException e)
        {
            throw new AQjmsException(e);
        }
    }

    /** Waits for the message being delivered to this consumer's listener. */
    void postClose()
    {
        cons_sess.lockReceive(-1);
        cons_sess.unlockReceive();
        // The count on the destination drops only after the delivery in progress is over.
        cons_dest.removeConsForTempDest();
    }

    public Message receive() throws JMSException
    {
        return receive(0);
    }

    public Message receiveNoWait() throws JMSException
    {
        return receive(0);
    }

    /**
     * Synchronous receive is not offered: receive() and receiveNoWait() come here too and fail
     * with JMS-102.
     */
    public Message receive(long timeout) throws JMSException
    {
        AQjmsError.throwEx(102, "synchronous receive; set a message listener");
        return null;
    }
}
