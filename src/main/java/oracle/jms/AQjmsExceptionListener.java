/*
 * Runs a background thread that pings the database on a fixed period with a query that can return
 * no rows, and passes any failure to a registered ExceptionListener. Exceptions fed in from other
 * threads are stored in one pending slot and delivered by the same loop. The constructor prepares
 * the ping statement, and the first non-null listener starts the thread. Pinging begins only after
 * resumeExceptionListener, because the object starts suspended. close sets the stop flag,
 * interrupts and briefly joins the thread, then closes the statement and the general connection it
 * was given.
 */
package oracle.jms;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;

class AQjmsExceptionListener extends Thread implements ExceptionListener
{

    /**
     * 2 * 60 * 1000 = 120000 milliseconds, which is two minutes.
     */
    public static final long DEFAULT_PING_PERIOD = 2 * 60 * 1000;

    /**
     * The condition 1<>1 is never true, so the query only checks that the connection answers and
     * never fetches rows.
     */
    private static final String PING_QUERY = "SELECT banner FROM v$version where 1<>1";


    private PreparedStatement m_pstmt = null;

    private ExceptionListener m_el = null; 

    private long m_period = 0;
    
    private boolean m_stop = false;    

    /**
     * Starts as true, so registering a listener alone does not start pings;
     * resumeExceptionListener must also be called.
     */
    private boolean m_suspended = true;

    private boolean m_registered = false;

    private Connection m_dbConn = null;
    private AQjmsGeneralDBConnection m_genConn=null;

    /**
     * Guards expFromMessageListener, which holds at most one pending exception.
     */
    private Object expLock = new Object();
    private JMSException expFromMessageListener;

    AQjmsExceptionListener(AQjmsGeneralDBConnection genConn)
        throws JMSException
    {
        m_period = DEFAULT_PING_PERIOD;
        m_genConn=genConn;
        m_dbConn = m_genConn.getDBConnection();
        try {
            m_pstmt = m_dbConn.prepareStatement(PING_QUERY);
            // Limits each ping to about one second, so a connection that does not answer surfaces
            // as an SQLException instead of stalling the loop.
            m_pstmt.setQueryTimeout(1);
        }
        catch (SQLException e) {            
            AQjmsOracleDebug.traceEx(3, 
                                     "AQjmsExceptionListener constructor", e);
            throw new AQjmsException(e);
        }
    }
    
    /**
     * A null listener only stops pinging; it does not stop the thread. The thread is started only
     * once; a thread that a failed ping or a close has ended is not started again.
     */
    synchronized void setExceptionListener(ExceptionListener el)
    {
        if (el == null)
            m_registered = false;
        else
        {
            m_registered = true;
            // start thread on first registration.
            if (getState() == Thread.State.NEW) start();
        }
        m_el = el;    
    }

    ExceptionListener getExceptionListener()
    {
        return m_el;
    }


    public void onException(JMSException je)
    {
        ExceptionListener el = null;

        synchronized (this)
        {
            // The listener is read under the monitor but called outside it, so a slow listener
            // does not block setExceptionListener or feedJMSException.
            el = m_el;
        }

        if (el != null) 
        {
            try {
                el.onException(je);
            }
            catch (RuntimeException e) {
                throw e;
            } catch (Error e) {
                throw e;
            }
        }
        
    }

    void setPingPeriod(long period)
    {
        // Zero or negative values are ignored and the previous period is kept; run reads m_period
        // on every pass, so a new value applies from the next wait.
        if (period <= 0) return;
        m_period = period;
    }

    long getPingPeriod()
    {
        return m_period;
    }

    
    // wait for timeout and ping
    public void run()
    {
        while (!m_stop)
        {
            try
            {
                synchronized (this) {
                    // The wait ends after the period, or earlier on a notify from feedJMSException
                    // or an interrupt from close.
                    wait(m_period);
                }

                // if there is no registered listener just wait
                // until the exception listener is resumed.
                if (!m_registered || m_suspended) continue;

                // Reached only when the thread is registered and resumed, so a fed exception stays
                // pending while the thread is suspended.
                if(checkNotifiedJMSException()) break; 

                AQjmsOracleDebug.trace(5,  
                                       "AQjmsExceptionListener", 
                                       "executing query: ");

                m_pstmt.executeQuery();

                AQjmsOracleDebug.trace(5,  
                                       "AQjmsExceptionListener", 
                                       "done executing query ");
                
                if(checkNotifiedJMSException()) break; 
            }
            catch(InterruptedException e)
            {
                // An interrupt while m_stop is false just loops back into another wait.
                if (m_stop)
                {
                    AQjmsOracleDebug.trace(5,  
                                           "AQjmsExceptionListener", 
                                           "run stopped ");
                    break;
                }
            }
            catch(SQLException e) {
                // A failed ping is reported once and ends the thread; the thread is then
                // terminated, so setExceptionListener will not start it again.
                onException(new JMSException(e.toString()));
                m_stop = true;
            }
        }
    }

    synchronized void resumeExceptionListener()
    {
        if (m_suspended)
            m_suspended = false;
    }

    synchronized void suspendExceptionListener()
    {
        m_suspended = true;
    }

    void close()
    {
        try
        {
            if (!m_stop)
            {
                // m_stop is set before the interrupt so the woken thread breaks out instead of
                // waiting again.
                m_stop = true;

                if (isAlive()) 
                {
                    AccessController.doPrivileged (new PrivilegedAction() 
                    {
                        public Object run() {
                            interrupt();
                            return null;
                        }
                    });

                    try { 
                        // Waits at most 500 ms; close goes on even if the thread is still running.
                        join(500);
                    }
                    catch (InterruptedException e) {
                        AQjmsOracleDebug.trace(5,  
                                             "AQjmsExceptionListener", 
                                             "in close, InterruptedException caught");
                    }        
                }
            }
            
            if (null != m_pstmt) {
                try { m_pstmt.close();
                } catch (SQLException e) {}
                m_pstmt = null;
            }
            
            // The general connection passed to the constructor is closed here too, so this object
            // ends its lifetime.
            try { m_genConn.close(); } 
              catch (JMSException je) {}
        }
        catch(Exception e) {}
        
    }
     
    void feedJMSException(JMSException exp) {
        // feed the JMS Exception; the listener thread reports it
        // to the registered exception listener when it wakes up
        synchronized (expLock) {
            // A second feed before the thread wakes overwrites the first, so only the latest
            // exception is delivered.
            expFromMessageListener = exp;
        }
        // notify exception to EL thread
        synchronized(this) {
            // Wakes the run loop early so the exception is delivered without waiting out the full
            // ping period.
            notify();
        }
    }

    private boolean checkNotifiedJMSException() {
        synchronized (expLock) {
            if(expFromMessageListener != null) {
                JMSException exp = expFromMessageListener;
                expFromMessageListener = null;
                onException(exp);
            }
        }
        return m_stop;
    }

    public void finalize() throws Throwable
    {
        try 
        {
            close();
        }
        finally
        {
            super.finalize();
        }
    }

}
