/*
 * Stand-in for the connection-pool library's exception: a failure of a pool or of its manager.
 */
package oracle.ucp;

public class UniversalConnectionPoolException extends Exception
{
    public UniversalConnectionPoolException(String message)
    {
        super(message);
    }
}
