package oracle.jms;

/**
 * Tracing of the message-queue classes. A line goes to standard error when its level is at most
 * the trace level, the system property oracle.jms.traceLevel (0, the default, traces nothing).
 */
class AQjmsOracleDebug
{
    private static boolean on(int level)
    {
        // The property is read on every call, so the level can be changed while running. An unset
        // or non-numeric value counts as 0.
        return Integer.getInteger("oracle.jms.traceLevel", 0) >= level;
    }

    static void trace(int level, String where, String msg)
    {
        if (on(level))
            System.err.println("[" + Thread.currentThread().getName() + "] " + where + ": " + msg);
    }

    static void traceEx(int level, String where, Throwable e)
    {
        if (on(level))
        {
            trace(level, where, e.toString());
            // printStackTrace writes to standard error as well, after the one-line trace.
            e.printStackTrace();
        }
    }

    static void println(String msg)
    {
        if (on(1))
            System.err.println(msg);
    }
}
