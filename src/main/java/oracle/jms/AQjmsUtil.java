package oracle.jms;

import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.sql.rowset.serial.SerialClob;
import javax.jms.JMSException;

/**
 * Helpers of the provider: system properties, and the text of a text message on its way into
 * and out of the queue. A text of up to MAX_INLINE_TEXT characters travels inline; a longer one
 * goes into a large object (LOB), written into the message's row after the enqueue.
 */
class AQjmsUtil
{
    /**
     * Texts of exactly 4000 characters still travel inline; texts of 4001 or more go into a LOB.
     */
    static final int MAX_INLINE_TEXT = 4000;

    /**
     * Returns null both for an unset property and when a security manager denies reading it.
     */
    static String getSystemProperty(String name)
    {
        try
        {
            return System.getProperty(name);
        }
        catch (SecurityException e)
        {
            return null;
        }
    }

    /** The JMS message ID of a message of the queue: "ID:" and its id in hex. */
    static String messageID(byte[] msgid)
    {
        // Each byte gives two uppercase hex digits; for example, the bytes 0x0A, 0xFF give
        // "ID:0AFF".
        StringBuilder id = new StringBuilder("ID:");
        for (byte b : msgid)
            id.append(String.format("%02X", b));
        return id.toString();
    }

    /**
     * Fills the container with the header and the text. For a text too long to travel inline it
     * sets isLobMessage[0] and returns the empty LOB that the container holds in its place.
     */
    static Clob populateTextContainer(AQjmsTextMessage_C cont, Hashtable header, String text,
                                      AQjmsSession sess, boolean sendNew, boolean[] isLobMessage,
                                      boolean isForRecipient) throws JMSException
    {
        try
        {
            cont.setHeader(header);
            cont.setTextLen((text == null) ? 0 : text.length());
            // A null text counts as length 0 and travels inline as null.
            isLobMessage[0] = (text != null) && (text.length() > MAX_INLINE_TEXT);
            if (!isLobMessage[0])
            {
                cont.setTextVc(text);
                return null;
            }
            // The LOB starts empty; the text goes into the row only after the enqueue, through
            // writeClob.
            Clob lob = new SerialClob(new char[0]);
            cont.setTextLob(lob);
            return lob;
        }
        catch (SQLException e)
        {
            throw new AQjmsException(e);
        }
    }

    /** The text that a container holds: from its LOB when it has one, else inline. */
    static String getTextData(int len, Clob lob, String vc) throws SQLException
    {
        // LOB positions start at 1, so this reads the first len characters.
        if (lob != null)
            return lob.getSubString(1, len);
        return vc;
    }

    /** Writes the text into the LOB of the message oid in the queue table tab. */
    static void writeClob(String text, AQjmsSession sess, String tab, byte[] oid,
                          boolean isForRecipient) throws JMSException
    {
        try (PreparedStatement stmt = sess.getDBConnection().prepareStatement(
                 "UPDATE " + tab + " SET text_lob = ? WHERE msgid = ?"))
        {
            stmt.setString(1, text);
            stmt.setBytes(2, oid);
            stmt.executeUpdate();
        }
        catch (SQLException e)
        {
            throw new AQjmsException(e);
        }
    }
}
