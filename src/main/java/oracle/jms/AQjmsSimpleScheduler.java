package oracle.jms;

import java.util.Properties;

import javax.jms.Message;

/**
 * Receives again at once after a message, and waits a fixed time after an empty receive or an
 * exception: the property "sleep" of the given properties, in milliseconds (1000 when none are
 * given).
 */
class AQjmsSimpleScheduler implements DispatchScheduler
{
    private final long m_idleSleep;
    private long m_nextSleep = 0;

    AQjmsSimpleScheduler(Properties prop)
    {
        // A properties object without "sleep" also gives 1000. A value that is not a number makes
        // the constructor throw NumberFormatException.
        m_idleSleep = Long.parseLong((prop == null) ? "1000" : prop.getProperty("sleep", "1000"));
    }

    public synchronized long getNextSleepTime()
    {
        return m_nextSleep;
    }

    public synchronized void feedData(Message msg)
    {
        // A message means receive again at once; an empty receive means wait the idle time.
        m_nextSleep = (msg != null) ? 0 : m_idleSleep;
    }

    public synchronized void feedException(int loc, Exception e)
    {
        m_nextSleep = m_idleSleep;
    }
}
