package oracle.jms;

import java.util.Properties;

import javax.jms.Message;

/**
 * Waits by the run of receives that found nothing: not at all after a message, then from the
 * property "minsleep" (default 100 ms) doubling with each empty receive up to "maxsleep" (default
 * 5000 ms). An exception makes it wait the longest time.
 */
class AQjmsStatScheduler implements DispatchScheduler
{
    private final long m_minSleep;
    private final long m_maxSleep;
    private long m_nextSleep = 0;

    AQjmsStatScheduler(Properties prop)
    {
        if (prop == null)
            prop = new Properties();
        m_minSleep = Long.parseLong(prop.getProperty("minsleep", "100"));
        m_maxSleep = Long.parseLong(prop.getProperty("maxsleep", "5000"));
    }

    public synchronized long getNextSleepTime()
    {
        return m_nextSleep;
    }

    public synchronized void feedData(Message msg)
    {
        if (msg != null)
            m_nextSleep = 0;
        else
            m_nextSleep = Math.min(Math.max(m_nextSleep * 2, m_minSleep), m_maxSleep);
    }

    public synchronized void feedException(int loc, Exception e)
    {
        // The next empty receive after this doubles from maxsleep and stays capped there.
        m_nextSleep = m_maxSleep;
    }
}
