package oracle.jms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.sql.rowset.serial.SerialClob;

import oracle.jdbc.OracleData;

/**
 * The text message as the queue holds it: its header extension (the message properties), the
 * length of the text, and the text itself, inline or in a LOB. The header is kept in its stored
 * form, a serialized Hashtable.
 */
class AQjmsTextMessage_C implements OracleData
{
    private byte[] header;
    private int text_len;
    private String text_vc;
    private Clob text_lob;

    /**
     * Each call deserializes a new Hashtable, so changes to it are stored only by passing it to
     * setHeader.
     */
    Hashtable getHeader() throws SQLException
    {
        if (header == null)
            return null;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(header)))
        {
            return (Hashtable)in.readObject();
        }
        catch (IOException | ClassNotFoundException e)
        {
            throw new SQLException("message header cannot be read", e);
        }
    }

    void setHeader(Hashtable props) throws SQLException
    {
        // null stores no header at all, which is not the same as an empty table.
        if (props == null)
        {
            header = null;
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes))
        {
            out.writeObject(props);
        }
        catch (IOException e)
        {
            throw new SQLException("message header cannot be written", e);
        }
        header = bytes.toByteArray();
    }

    int getTextLen()
    {
        return text_len;
    }

    void setTextLen(int len)
    {
        text_len = len;
    }

    String getTextVc()
    {
        return text_vc;
    }

    void setTextVc(String vc)
    {
        text_vc = vc;
    }

    Clob getTextLob()
    {
        return text_lob;
    }

    void setTextLob(Clob lob)
    {
        text_lob = lob;
    }

    /** The container that a queue table row holds. */
    static AQjmsTextMessage_C read(ResultSet row) throws SQLException
    {
        AQjmsTextMessage_C cont = new AQjmsTextMessage_C();
        cont.header = row.getBytes("header");
        cont.text_len = row.getInt("text_len");
        cont.text_vc = row.getString("text_vc");
        String lob = row.getString("text_lob");
        // The LOB's text is copied into a SerialClob, so the container keeps no tie to the
        // database row or its connection.
        cont.text_lob = (lob == null) ? null : new SerialClob(lob.toCharArray());
        return cont;
    }

    /** The attributes in the order of the queue table's columns header, text_len, text_vc, text_lob. */
    public Object toJDBCObject(Connection conn) throws SQLException
    {
        String lob = null;
        if (text_lob != null)
            lob = (text_lob.length() == 0) ? "" : text_lob.getSubString(1, (int)text_lob.length());
        // The order must match the producer's parameters 6 to 9. text_len is autoboxed to Integer.
        return new Object[] { header, text_len, text_vc, lob };
    }
}
