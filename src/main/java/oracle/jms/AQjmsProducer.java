/*
 * Sends text messages by inserting one row per message into the destination's queue table over the
 * session's database connection. The message's JMS header fields are filled in only after that row
 * is written. The shorter send overloads pass the producer's defaults for destination, delivery
 * mode, priority and time to live into the five-argument send. A session that is not transacted
 * commits after each send and rolls back on failure; a transacted one leaves both to
 * Session.commit and rollback.
 */
package oracle.jms;

import java.nio.ByteBuffer;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.UUID;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;

/**
 * A producer of text messages: a send puts the message into its queue's table in the session's
 * transaction, which a session that is not transacted commits at once.
 */
public class AQjmsProducer extends AQjmsObject implements MessageProducer
{
    private final AQjmsSession prod_sess;
    private final AQjmsDestination prod_dest;
    /**
     * When set, the sent message's ID is null, but the row still gets a generated msgid.
     */
    private boolean m_disableID = false;
    private boolean m_disableTimestamp = false;
    private int m_deliveryMode = DeliveryMode.PERSISTENT;
    private int m_priority = Message.DEFAULT_PRIORITY;
    private long m_timeToLive = Message.DEFAULT_TIME_TO_LIVE;

    AQjmsProducer(AQjmsSession sess, AQjmsDestination dest)
    {
        super("AQjmsProducer", sess);
        prod_sess = sess;
        prod_dest = dest;
    }

    public void setDisableMessageID(boolean value) { m_disableID = value; }
    public boolean getDisableMessageID() { return m_disableID; }
    public void setDisableMessageTimestamp(boolean value) { m_disableTimestamp = value; }
    public boolean getDisableMessageTimestamp() { return m_disableTimestamp; }
    public void setDeliveryMode(int mode) { m_deliveryMode = mode; }
    public int getDeliveryMode() { return m_deliveryMode; }
    public void setPriority(int priority) { m_priority = priority; }
    public int getPriority() { return m_priority; }
    public void setTimeToLive(long timeToLive) { m_timeToLive = timeToLive; }
    public long getTimeToLive() { return m_timeToLive; }
    public Destination getDestination() { return prod_dest; }

    public void send(Message msg) throws JMSException
    {
        send(prod_dest, msg, m_deliveryMode, m_priority, m_timeToLive);
    }

    public void send(Message msg, int deliveryMode, int priority, long timeToLive)
        throws JMSException
    {
        send(prod_dest, msg, deliveryMode, priority, timeToLive);
    }

    public void send(Destination dest, Message msg) throws JMSException
    {
        send(dest, msg, m_deliveryMode, m_priority, m_timeToLive);
    }

    public void send(Destination dest, Message msg, int deliveryMode, int priority,
                     long timeToLive) throws JMSException
    {
        checkClosed();
        // Only this provider's text messages are accepted, since the table row holds text columns
        // only.
        if (!(msg instanceof AQjmsTextMessage))
            AQjmsError.throwEx(102, "sending messages other than text messages");
        AQjmsTextMessage text = (AQjmsTextMessage)msg;
        // The destination must be this provider's; any other Destination type fails here with
        // ClassCastException.
        AQjmsDestination to = (AQjmsDestination)dest;
        long now = System.currentTimeMillis();
        UUID uuid = UUID.randomUUID();
        // The row key is the 16 bytes of a random UUID, most significant half first. The same
        // bytes locate the row for the LOB write and form the JMS message ID.
        byte[] msgid = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
                                              .putLong(uuid.getLeastSignificantBits()).array();
        try (PreparedStatement stmt = prod_sess.getDBConnection().prepareStatement(
                 "INSERT INTO " + to.getCompleteTableName() + " (msgid, enq_time, priority,"
                 + " expiration, corrid, header, text_len, text_vc, text_lob)"
                 + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)"))
        {
            // The container's attributes come back in the column order header, text_len, text_vc,
            // text_lob, which is the order of parameters 6 to 9 set below.
            Object[] payload = (Object[])text.getMessageCont(prod_sess, true, false)
                                             .toJDBCObject(stmt.getConnection());
            stmt.setBytes(1, msgid);
            stmt.setLong(2, now);
            stmt.setInt(3, priority);
            // Expiration is stored as an absolute time in milliseconds, or as SQL NULL when
            // timeToLive is 0 or less. For example, now 1000 and timeToLive 500 store 1500.
            stmt.setObject(4, (timeToLive > 0) ? Long.valueOf(now + timeToLive) : null,
                           java.sql.Types.BIGINT);
            stmt.setString(5, text.getJMSCorrelationID());
            for (int i = 0; i < payload.length; i++)
                stmt.setObject(6 + i, payload[i]);
            stmt.executeUpdate();
            // Runs after the insert so the text can be written into that row's LOB. It sits inside
            // the try, so a failure here also rolls back the insert in a session that is not
            // transacted.
            text.writeLob(prod_sess, to.getCompleteTableName(), msgid, false);
            if (!prod_sess.getTransacted())
                prod_sess.forceCommit();
        }
        catch (SQLException | JMSException e)
        {
            if (!prod_sess.getTransacted())
                prod_sess.forceRollback();
            // A SQLException is wrapped, and a JMSException is rethrown unchanged.
            throw (e instanceof JMSException) ? (JMSException)e : new AQjmsException(e);
        }
        // Reached only when the insert succeeded, so a failed send leaves the message's header
        // fields as they were. A disabled timestamp is recorded as 0.
        text.setJMSMessageID(m_disableID ? null : AQjmsUtil.messageID(msgid));
        text.setJMSTimestamp(m_disableTimestamp ? 0 : now);
        text.setJMSDestination(to);
        text.setJMSDeliveryMode(deliveryMode);
        text.setJMSPriority(priority);
        // 0 means the message never expires, matching the NULL stored in the row.
        text.setJMSExpiration((timeToLive > 0) ? now + timeToLive : 0);
    }
}
