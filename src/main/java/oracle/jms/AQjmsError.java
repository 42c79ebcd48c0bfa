/*
 * Maps the provider's error numbers to fixed texts and throws the matching exception, so callers
 * raise an error by its number with an optional detail; each throw method always throws.
 */
package oracle.jms;

import java.util.Hashtable;

import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.MessageNotWriteableException;

/**
 * The errors that the provider raises, by number. The message of error n is "JMS-n: " and its
 * text, followed by the detail the caller gives, if any; the error code of the exception is n.
 */
class AQjmsError
{
    /**
     * Filled once when the class loads and only read afterwards.
     */
    private static final Hashtable<Integer, String> messages = new Hashtable<Integer, String>();

    static
    {
        messages.put(102, "Feature not supported");
        messages.put(106, "The connection supplied by the caller is already in use");
        messages.put(107, "Operation not allowed");
        messages.put(111, "A connection must be supplied");
        messages.put(112, "The connection is not valid");
        messages.put(131, "Object is closed");
        messages.put(135, "Driver not supported");
        messages.put(163, "The message body is read-only");
        messages.put(164, "The message properties are read-only");
        messages.put(232, "Invalid user name or password");
        messages.put(237, "Could not start the message listener thread");
        messages.put(241, "A temporary destination with active consumers cannot be deleted");
    }

    static String getMessage(int code)
    {
        return "JMS-" + code + ": " + messages.get(code);
    }

    private static String getMessage(int code, String info)
    {
        // A null detail leaves the message bare; throwEx(107, "no receive within 500 ms") gives
        // "JMS-107: Operation not allowed: no receive within 500 ms".
        return (info == null) ? getMessage(code) : getMessage(code) + ": " + info;
    }

    static void throwEx(int code) throws JMSException
    {
        throw new AQjmsException(getMessage(code), code);
    }

    static void throwEx(int code, String info) throws JMSException
    {
        throw new AQjmsException(getMessage(code, info), code);
    }

    static void throwEx(int code, Exception e) throws JMSException
    {
        // The wrapped exception's own message becomes the detail, and when it is null the message
        // stays bare; the original is kept as both the linked exception and the cause.
        AQjmsException ex = new AQjmsException(getMessage(code, e.getMessage()), code);
        ex.setLinkedException(e);
        ex.initCause(e);
        throw ex;
    }

    static void throwMsgNotWriteableEx(int code) throws JMSException
    {
        // These two throw the standard JMS subtypes, with the number as a string error code, so
        // callers can catch them by type.
        throw new MessageNotWriteableException(getMessage(code), String.valueOf(code));
    }

    static void throwIllegalStateEx(int code, String info) throws JMSException
    {
        throw new IllegalStateException(getMessage(code, info), String.valueOf(code));
    }
}
