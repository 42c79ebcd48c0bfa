/*
 * Holds the JMS header fields and the message properties that the provider's messages share. The
 * properties live in the header_ext table. Each typed getter goes through getProperty, which
 * checks the stored value's class against the types that getter may widen from. Each setter goes
 * through setProperty, which refuses writes while props_read_only is set. access_mode records
 * whether the body may be written, and clearBody only makes it writable again. acknowledge commits
 * the owning session's transaction when the session uses client acknowledge.
 */
package oracle.jms;

import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.Session;

/**
 * Base of the provider's messages: the JMS header fields and properties. The properties are held
 * in the header extension (header_ext), which travels with the message through the queue. The
 * body's access mode is 0 when it is read-only (a received message) and 2 when it can be read and
 * written. A received message's properties are read-only until clearProperties.
 */
public class AQjmsMessage implements Message
{
    /**
     * 2 means the body can be read and written, and 0 means read-only; isBodyReadOnly tests for 0
     * only.
     */
    int access_mode = 2;
    boolean props_read_only = false;
    /**
     * Null when the message was built with newHeader false. The property methods use it directly,
     * so it must be set before any of them runs.
     */
    Hashtable<String, Object> header_ext;
    AQjmsSession m_sess;

    // the LOB of the last send, and whether the text must be written into it after the enqueue
    Clob m_tempLob;
    boolean m_writeLobLater = false;

    private String messageID;
    private long timestamp;
    private String correlationID;
    private Destination replyTo;
    private Destination destination;
    /**
     * Defaults until a send overwrites them from the producer's settings.
     */
    private int deliveryMode = DeliveryMode.PERSISTENT;
    private boolean redelivered;
    private String type;
    private long expiration;
    private int priority = Message.DEFAULT_PRIORITY;

    /** newHeader: the message starts with an empty header extension. */
    AQjmsMessage(boolean newHeader)
    {
        if (newHeader)
            header_ext = new Hashtable<String, Object>();
    }

    AQjmsMessage(AQjmsSession sess, boolean newHeader)
    {
        this(newHeader);
        m_sess = sess;
    }

    /**
     * The property table is copied into a new Hashtable, so adding or removing properties on the
     * copy leaves the original alone. The session and the destinations are shared, not copied.
     */
    AQjmsMessage(AQjmsMessage msg)
    {
        access_mode = msg.access_mode;
        props_read_only = msg.props_read_only;
        if (msg.header_ext != null)
            header_ext = new Hashtable<String, Object>(msg.header_ext);
        m_sess = msg.m_sess;
        messageID = msg.messageID;
        timestamp = msg.timestamp;
        correlationID = msg.correlationID;
        replyTo = msg.replyTo;
        destination = msg.destination;
        deliveryMode = msg.deliveryMode;
        redelivered = msg.redelivered;
        type = msg.type;
        expiration = msg.expiration;
        priority = msg.priority;
    }

    void setAccessMode(int mode)
    {
        access_mode = mode;
    }

    boolean isBodyReadOnly()
    {
        return access_mode == 0;
    }

    void setWriteLobLater(boolean later)
    {
        m_writeLobLater = later;
    }

    public String getJMSMessageID() { return messageID; }
    public void setJMSMessageID(String id) { messageID = id; }
    public long getJMSTimestamp() { return timestamp; }
    public void setJMSTimestamp(long time) { timestamp = time; }
    public String getJMSCorrelationID() { return correlationID; }
    public void setJMSCorrelationID(String id) { correlationID = id; }
    public Destination getJMSReplyTo() { return replyTo; }
    public void setJMSReplyTo(Destination dest) { replyTo = dest; }
    public Destination getJMSDestination() { return destination; }
    public void setJMSDestination(Destination dest) { destination = dest; }
    public int getJMSDeliveryMode() { return deliveryMode; }
    public void setJMSDeliveryMode(int mode) { deliveryMode = mode; }
    public boolean getJMSRedelivered() { return redelivered; }
    public void setJMSRedelivered(boolean redelivered) { this.redelivered = redelivered; }
    public String getJMSType() { return type; }
    public void setJMSType(String type) { this.type = type; }
    public long getJMSExpiration() { return expiration; }
    public void setJMSExpiration(long expiration) { this.expiration = expiration; }
    public int getJMSPriority() { return priority; }
    public void setJMSPriority(int priority) { this.priority = priority; }

    public byte[] getJMSCorrelationIDAsBytes()
    {
        return (correlationID == null) ? null : correlationID.getBytes(StandardCharsets.ISO_8859_1);
    }

    public void setJMSCorrelationIDAsBytes(byte[] id)
    {
        correlationID = (id == null) ? null : new String(id, StandardCharsets.ISO_8859_1);
    }

    public void clearProperties()
    {
        // Empties the table in place and makes the properties writable again, which a received
        // message needs before any setter will work.
        header_ext.clear();
        props_read_only = false;
    }

    public boolean propertyExists(String name)
    {
        return header_ext.containsKey(name);
    }

    public Enumeration getPropertyNames()
    {
        return header_ext.keys();
    }

    public Object getObjectProperty(String name)
    {
        return header_ext.get(name);
    }

    public String getStringProperty(String name)
    {
        Object v = header_ext.get(name);
        // Any stored type reads as its toString; for example, an Integer 42 reads as "42".
        return (v == null) ? null : v.toString();
    }

    /*
     * The typed getters convert as JMS lays down: a property of a narrower type, or a String,
     * is read as the wider type; a missing one reads as a missing String would.
     */
    public boolean getBooleanProperty(String name) throws JMSException
    {
        Object v = getProperty(name, "boolean", Boolean.class);
        // A missing property reaches Boolean.valueOf(null), which gives false. Any String other
        // than "true", ignoring case, also gives false.
        return (v instanceof Boolean) ? (Boolean)v : Boolean.valueOf((String)v);
    }

    public byte getByteProperty(String name) throws JMSException
    {
        Object v = getProperty(name, "byte", Byte.class);
        // A missing property or an unparsable String throws NumberFormatException from
        // Byte.valueOf, not a JMSException.
        return (v instanceof Byte) ? (Byte)v : Byte.valueOf((String)v);
    }

    public short getShortProperty(String name) throws JMSException
    {
        Object v = getProperty(name, "short", Byte.class, Short.class);
        // A Byte widens through Number.shortValue. A String is parsed: "12" gives 12, while
        // "70000" is out of range and throws NumberFormatException.
        return (v instanceof Number) ? ((Number)v).shortValue() : Short.valueOf((String)v);
    }

    public int getIntProperty(String name) throws JMSException
    {
        Object v = getProperty(name, "int", Byte.class, Short.class, Integer.class);
        // Byte, Short and Integer widen. A Long is refused by getProperty, because narrowing could
        // lose digits.
        return (v instanceof Number) ? ((Number)v).intValue() : Integer.valueOf((String)v);
    }

    public long getLongProperty(String name) throws JMSException
    {
        Object v = getProperty(name, "long", Byte.class, Short.class, Integer.class, Long.class);
        return (v instanceof Number) ? ((Number)v).longValue() : Long.valueOf((String)v);
    }

    public float getFloatProperty(String name) throws JMSException
    {
        Object v = getProperty(name, "float", Float.class);
        // Only a Float or a String is accepted; a Double would narrow, so getProperty refuses it.
        return (v instanceof Float) ? (Float)v : Float.valueOf((String)v);
    }

    public double getDoubleProperty(String name) throws JMSException
    {
        Object v = getProperty(name, "double", Float.class, Double.class);
        // A Float widens exactly, so 0.1f reads as 0.10000000149011612 and not as 0.1.
        return (v instanceof Number) ? ((Number)v).doubleValue() : Double.valueOf((String)v);
    }

    /**
     * Returns the stored value when it is missing, a String, or an instance of one of the readable
     * classes. Anything else, for example a Long read as int, throws MessageFormatException naming
     * the target type given in as.
     */
    private Object getProperty(String name, String as, Class<?>... readable) throws JMSException
    {
        Object v = header_ext.get(name);
        // Null and String values pass straight through, and the typed caller parses them.
        if (v == null || v instanceof String)
            return v;
        for (Class<?> c : readable)
            if (c.isInstance(v))
                return v;
        throw new MessageFormatException("property " + name + " cannot be read as " + as);
    }

    public void setBooleanProperty(String name, boolean value) throws JMSException { setProperty(name, value); }
    public void setByteProperty(String name, byte value) throws JMSException { setProperty(name, value); }
    public void setShortProperty(String name, short value) throws JMSException { setProperty(name, value); }
    public void setIntProperty(String name, int value) throws JMSException { setProperty(name, value); }
    public void setLongProperty(String name, long value) throws JMSException { setProperty(name, value); }
    public void setFloatProperty(String name, float value) throws JMSException { setProperty(name, value); }
    public void setDoubleProperty(String name, double value) throws JMSException { setProperty(name, value); }
    public void setStringProperty(String name, String value) throws JMSException { setProperty(name, value); }

    public void setObjectProperty(String name, Object value) throws JMSException
    {
        // Only boxed primitives and String may be stored, as JMS allows for properties. A null
        // value is let through and removes the property in setProperty.
        if (value != null && !(value instanceof Boolean || value instanceof Byte
                               || value instanceof Short || value instanceof Integer
                               || value instanceof Long || value instanceof Float
                               || value instanceof Double || value instanceof String))
            throw new MessageFormatException("property " + name + " cannot hold a "
                                             + value.getClass().getName());
        setProperty(name, value);
    }

    private void setProperty(String name, Object value) throws JMSException
    {
        // Checked before the name, so a received message refuses every property write until
        // clearProperties.
        if (props_read_only)
            AQjmsError.throwMsgNotWriteableEx(164);
        // A null or empty name throws IllegalArgumentException rather than a JMSException.
        if (name == null || name.length() == 0)
            throw new IllegalArgumentException("a property needs a name");
        // A Hashtable cannot hold null values, so a null value removes the entry instead; removing
        // a name that is not there does nothing.
        if (value == null)
            header_ext.remove(name);
        else
            header_ext.put(name, value);
    }

    /** In a client-acknowledge session, acknowledges every message the session has consumed. */
    public void acknowledge() throws JMSException
    {
        // Done by committing the session's database transaction, which also commits everything
        // else pending on it. In other acknowledge modes, or for a message with no session,
        // nothing happens.
        if (m_sess != null && m_sess.getAcknowledgeMode() == Session.CLIENT_ACKNOWLEDGE)
            m_sess.forceCommit();
    }

    public void clearBody() throws JMSException
    {
        // Only the access mode is reset; the properties and any body content are left as they are.
        setAccessMode(2);
    }
}
