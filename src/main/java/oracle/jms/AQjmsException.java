package oracle.jms;

import java.sql.SQLException;

import javax.jms.JMSException;

/**
 * A JMS exception of the provider. One made from another exception carries it as its linked
 * exception and cause; one made from a database error also takes its error code.
 */
public class AQjmsException extends JMSException
{
    public AQjmsException(Exception e)
    {
        // The error code is the vendor code of a SQLException, as a string; for any other
        // exception it is null.
        super(e.getMessage(),
              (e instanceof SQLException) ? String.valueOf(((SQLException)e).getErrorCode()) : null);
        setLinkedException(e);
        initCause(e);
    }

    public AQjmsException(String msg, Throwable t)
    {
        super(msg);
        // A Throwable that is not an Exception, such as an Error, is kept only as the cause.
        if (t instanceof Exception)
            setLinkedException((Exception)t);
        initCause(t);
    }

    public AQjmsException(String msg, int errorCode)
    {
        super(msg, String.valueOf(errorCode));
    }
}
