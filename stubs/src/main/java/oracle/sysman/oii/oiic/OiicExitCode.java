// Stand-in for the installer's process-wide exit code.
package oracle.sysman.oii.oiic;

public class OiicExitCode
{
  private static int s_exitCode = 0;

  public static synchronized void setExitCode(int code)
  {
    s_exitCode = code;
  }

  public static synchronized int getExitCode()
  {
    return s_exitCode;
  }
}
