package oracle.jms;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

import javax.jms.JMSException;
import javax.jms.TextMessage;

import oracle.jdbc.OracleData;

/**
 * JMS text message whose body is a single String. A null body is kept as null, and getBytesCont
 * then returns null.
 */
public class AQjmsTextMessage extends AQjmsMessage implements TextMessage
{
	// message body
	String m_textData = null;

	public AQjmsTextMessage()
	{
		super(true);
		// Access mode 2 is the value clearBody sets, so a message built locally starts out the
		// same as one whose body was just cleared.
		access_mode = 2;
	}

	AQjmsTextMessage(AQjmsSession sess, String data)
	{
		super(sess, true);
		m_textData = data;
		access_mode = 2;
	}

	AQjmsTextMessage(AQjmsSession sess)
	{
		super(sess, true);
		access_mode = 2;
	}

	/* Converts a JMS message to AQjmsTextMessage.       */
	AQjmsTextMessage(AQjmsMessage msg) throws JMSException
	{
		// Header, properties and access mode all come from the copy constructor of the superclass.
		// The text body is not set here.
		super(msg);
	}

	// Converts TextMessage container (AQjmsTextMessage_C.class) to
	// AQjmsTextMessage.
	AQjmsTextMessage(AQjmsSession sess, AQjmsTextMessage_C cont)
			throws JMSException
	{
		super(sess, true);
		try
		{

			// The header extension has to be taken from the container before the body is read. Any
			// SQL failure is wrapped as a JMS exception.
			header_ext = cont.getHeader();
			readTextMessageContainer(cont);
		}
		catch (SQLException ex)
		{
			throw new AQjmsException(ex);
		}
		// A message built from a dequeued container gets access mode 0, unlike the locally built
		// ones that use mode 2.
		access_mode = 0;
	}

	// converts the generic container to Text message
	AQjmsTextMessage(AQjmsSession sess, AQjmsGenMessage_C cont)
			throws JMSException
	{

		super(sess, true);
		try
		{
			header_ext = cont.getHeader();

			readGenMessageContainer(cont);
		}
		catch (SQLException ex)
		{
			throw new AQjmsException(ex);
		}

		access_mode = 0;
	}

	/**
	 * Sets the string containing this message's data.  It is invalid
	 * to call <CODE>setText</CODE> on a TextMessage which has been
	 * received.
	 *
	 * @param String containing the message's data
         * @exception JMSException if JMS implementation
                                   for some internal error.
         * @exception MessageNotWriteableException
         *                             if message is in read-only mode.
	 *
	 **/

	public void setText(String string) throws JMSException
	{
		// The body can only be written while it is not read-only. Otherwise error 163 is raised as
		// a not-writeable exception.
		if (isBodyReadOnly())
		{
			AQjmsError.throwMsgNotWriteableEx(163);
		}

		m_textData = string;
	}

	/** Gets the string containing this message's data.
	 *
	 * @return The <CODE>String</CODE> containing the message's data.
	 * @exception JMSException if JMS implementation
	 *                         for some internal error.
	 *
	 **/

	public String getText() throws JMSException
	{
			return m_textData;
	}

	/**
	 * Clears out the message body. Clearing a message's body does not clear
	 * its header values or property entries.
	
	 * <P>If this message is in read-only mode, the message body is cleared
	 * and the message body is in write-only mode.
	
	 * @exception JMSException if JMS Implemenation for some internal error.
	 */
	public void clearBody() throws JMSException
	{
			// Only the body is reset. Headers and properties are kept, and the message goes back
			// to access mode 2.
			m_textData = null;
			setAccessMode(2);
	}

        OracleData getMessageCont(AQjmsSession sess, boolean sendNew,
		boolean isForRecipient) throws JMSException
	{

		AQjmsOracleDebug.trace(4,
			"AQjmsTextMessage.getMessageCont","entry");

		AQjmsTextMessage_C cont = new AQjmsTextMessage_C();
		// This is a one-element out parameter that tells whether the text went into a LOB instead
		// of inline. It is used to decide whether writeLob must run after the enqueue.
		boolean[]  isLobMessage = new boolean[1];

        	// The temporary LOB that is returned is kept in m_tempLob, which replaces any earlier
        	// reference.
        	m_tempLob = AQjmsUtil.populateTextContainer(cont, header_ext, 
				m_textData, sess, sendNew, isLobMessage, 
				isForRecipient);
		setWriteLobLater(isLobMessage[0]);

		AQjmsOracleDebug.trace(4,
			"AQjmsTextMessage.getMessageCont","exit");

		return cont;
	}

        AQjmsGenMessage_C getGenMessageCont(AQjmsSession sess,
                        boolean sendNew, boolean isForRecipient) 
			throws JMSException
        {

                AQjmsOracleDebug.trace(4,
                        "AQjmsTextMessage.getGenMessageCont","entry");

                AQjmsGenMessage_C cont = new AQjmsGenMessage_C();

		boolean[]  isLobMessage = new boolean[1];

                m_tempLob = AQjmsUtil.populateTextContainer(cont, header_ext, 
					m_textData, sess, sendNew, isLobMessage, 
					isForRecipient);
		setWriteLobLater(isLobMessage[0]);

                AQjmsOracleDebug.trace(4,
                        "AQjmsTextMessage.getGenMessageCont", "exit");
                return cont;
        }

	
    	/**
    	 * This does nothing unless the last container populate marked the text as a LOB. The order
    	 * is populate first, then writeLob.
    	 */
    	void writeLob(AQjmsSession sess, String tab, byte[] oid,
                boolean isForRecipient) throws JMSException
    	{
	    	AQjmsOracleDebug.trace(4,
		    	"AQjmsTextmessage.writeLob", "entry");

	    	if (m_writeLobLater)
			AQjmsUtil.writeClob(m_textData, sess, tab, oid, 
				isForRecipient);

	    	AQjmsOracleDebug.trace(4,
		    	"AQjmsTexttmessage.writeLob", "exit");
    	}

	private void readTextMessageContainer(AQjmsTextMessage_C cont)
			throws JMSException
	{
		try
		{
			// The length, LOB and inline parts are all handed over, and the util picks the source
			// that holds the text.
			m_textData = AQjmsUtil.getTextData(cont.getTextLen(), 
					cont.getTextLob(), cont.getTextVc());
		}
		catch (SQLException ex)
		{
			throw new AQjmsException(ex);
		}
	}

	private void readGenMessageContainer( AQjmsGenMessage_C cont)
			throws JMSException
	{
		try
		{
			m_textData = AQjmsUtil.getTextData(cont.getTextLen(), 
					cont.getTextLob(), cont.getTextVc());
		}
		catch (SQLException ex)
		{
			throw new AQjmsException(ex);
		}
	}

        /**
         * The body is encoded as UTF-8, whatever the platform default is. A null body gives a null
         * array, not an empty one.
         */
        byte[] getBytesCont() throws JMSException
	{
		byte[] buff = null;
		if (m_textData != null)
		{
			try
			{
				buff = m_textData.getBytes("UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				throw new AQjmsException(e.getMessage(), e);
			}
		}
		return buff;
	}

}
