// Stand-in for the cluster tools' fatal error: an exception that carries the message to show.
package oracle.ops.util;

public class FatalException extends Exception
{
  public FatalException(String message)
  {
    super(message);
  }
}
