/*
 * Stand-in for the database's queue library exception: a failed queue administration call.
 */
package oracle.AQ;

public class AQException extends Exception
{
    public AQException(String message)
    {
        super(message);
    }

    public AQException(Exception cause)
    {
        super(cause.getMessage(), cause);
    }
}
