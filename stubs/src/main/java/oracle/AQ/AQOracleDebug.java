/*
 * Stand-in for the database's queue library tracing: writes a failure to standard error when the
 * system property oracle.jms.traceLevel is at least the given level.
 */
package oracle.AQ;

public class AQOracleDebug
{
    public static void traceEx(int level, String where, Exception e)
    {
        if (Integer.getInteger("oracle.jms.traceLevel", 0) >= level)
            System.err.println("AQ " + where + ": " + e);
    }
}
