package oracle.jms;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;

/**
 *  This class launches a thread that listens for messages and invokes the 
 *  message listener on receiving a message.
 **/

class AQjmsListenerWorker
    extends AQjmsObject
    implements Runnable
{
   private MessageListener m_listener;
   private AQjmsConsumer    m_consumer;
   
   /**
    * The worker thread runs this loop until dispatchOneMsg() returns false.
    */
   private Thread       m_workThread; // this thread calls dispatchOneMsg method

   // scheduler 
   private DispatchScheduler m_scheduler;
   
   // For (re)synchronize the worker thread
   private Object m_sleepObj = new Object(); // to sleep after receiving one message 

   private AQjmsSession     m_sess;

   private String   consumer_name = "";


   /**
    * Construct an AQjmsListenerWorker.
    */
   AQjmsListenerWorker(AQjmsSession sess, 
                       AQjmsConsumer cons, 
                       MessageListener listen)
      throws JMSException
   {
     this(sess, cons, listen, null);

   }

     AQjmsListenerWorker(AQjmsSession sess, 
                       AQjmsConsumer cons, 
			 MessageListener listen,
			 DispatchScheduler scheduler) throws JMSException
     {

	super("AQjmsListenerWorker", cons);
        
	m_sess     = sess;
	m_consumer = cons;
	m_listener = listen;
	m_scheduler = scheduler;

        if (m_consumer.cons_name != null)
          consumer_name = m_consumer.cons_name;

	if( scheduler==null ) {
	    // A default scheduler value of 2 selects the statistics scheduler. Any other value falls
	    // back to the simple one.
	    if ( (AQjmsConstants.getDefaultScheduler())
		 ==2 ){
		m_scheduler = new AQjmsStatScheduler(null);

		AQjmsOracleDebug.trace(3,
				       "AQjmsListenerWorker.constructor",
				       "Using AQjmsStatScheduler as the DispatchScheduler");
	    }	    
	    else { //default is the simple scheduler
		m_scheduler = new AQjmsSimpleScheduler(null);

		AQjmsOracleDebug.trace(3,
				       "AQjmsListenerWorker.constructor",
				       "Using AQjmsSimpleScheduler as the DispatchScheduler");
	    }
	}

        // Called last, so the consumer only sees a fully set-up worker.
        cons.attach(this);

    }

    /**
     * Set the message listener
     */
    synchronized void setMessageListener(MessageListener listen)
    {
        m_listener = listen;

        // if listener is set to null, notify threads waiting on this worker
        if (m_listener == null)
        {
          // These methods and dispatchOneMsg share this monitor, so a listener change waits for
          // any dispatch in progress to finish.
          notifyAll();
        }
    }

    synchronized void setMessageListener(MessageListener listen,
					 DispatchScheduler scheduler)
    {
        m_listener = listen;
	m_scheduler = scheduler;
        // if listener is set to null, notify threads waiting on this worker
        if (m_listener == null)
        {
          notifyAll();
        }
    }

    /**
     * Get the message listener
     */
    synchronized MessageListener getMessageListener()
    {
        return m_listener;
    }


    // Override AQjmsObject.preClose() method
    protected void preClose()
    {
        synchronized(m_sleepObj) {
            // Wakes a worker sleeping in doSleep, so a close is not held up by the scheduler's
            // delay.
            m_sleepObj.notifyAll();
        }
    }

   public void run()
   {
      boolean cont = true;
      long sleep_time = 0;

      while(cont) {

	 AQjmsOracleDebug.trace(3,
				"AQjmsListenerWorker.run",
				"Before dispatchOneMsg to dispatch a message to the listener");

	 cont = dispatchOneMsg();

	 if (!cont) {
	    // stop listening thread
	    AQjmsOracleDebug.trace(3,
				   "AQjmsListenerWorker.run",
				   "dispatchOneMsg return false, EXIT ");
	    break ;
	 }

	 AQjmsOracleDebug.trace(3,
				"AQjmsListenerWorker.run",
				"After dispatchOneMsg, Before get the next sleep time ");

	 sleep_time = m_scheduler.getNextSleepTime();

	 AQjmsOracleDebug.trace(3,
				"AQjmsListenerWorker.run",
				"sleep " + sleep_time + " millisecond.");

	 // A sleep time of 0 means the next message is dispatched at once.
	 if (sleep_time != 0) doSleep(sleep_time);
      }
      
   }

   private void doSleep(long sleep_time){
      synchronized(m_sleepObj) {

	 // no sleep when the consumer is closed or the listener was removed
	 if (isClosed() || m_listener == null) {
	    AQjmsOracleDebug.trace(3,
				   "AQjmsListenerWorker.doSleep", 
				   "consumer is closed or listener is set to null, EXIT");
	    return;
	 }
	     
	 try { 
	    AQjmsOracleDebug.trace(3,
				   "AQjmsListenerWorker.doSleep", 
				   "try to wait for " + sleep_time + " milliseconds");
	    m_sleepObj.wait(sleep_time); 
	 }
	 catch(Exception e) { 
	    AQjmsOracleDebug.traceEx(3,
				     "AQjmsListenerWorker.doSleep: " +
				     "Sleep thread might be interrupted.", e); 
	 }
	 AQjmsOracleDebug.trace(3,
				"AQjmsListenerWorker.doSleep", "exit");

      }// sync end;

   }

    
   private void feedSchedulerData(Message msg)
    {
	try {
	  // call update method of the scheduler
	  if (m_scheduler !=null)
	      m_scheduler.feedData(msg);
	}
	catch(Exception e){
	    AQjmsOracleDebug.traceEx(3,
			     "ListenerWorker.feedSchedulerData: " +
			     "Error in feeding data to DispatchScheduler", 
				     e);
	}
	
   }
  private void feedSchedulerException(int loc, Exception e)
    {
	try {
	  // call update method of the scheduler
	    if (m_scheduler != null)
		m_scheduler.feedException(loc, e);
	}
	catch(Exception ee){
	    AQjmsOracleDebug.traceEx(3,
			     "ListenerWorker.feedSchedulerException: " +
			     "Error in feeding exception to DispatchScheduler", 
				     ee);
	}
	
   }


    // dispatch one message to the listener; returns false when the
    // worker thread should stop
   private synchronized boolean dispatchOneMsg() {
      Message msg = null;

      AQjmsOracleDebug.trace(3,
			     "AQjmsListenerWorker.dispatchOneMsg", "entry");

      if (isClosed() || m_listener == null) {
	 AQjmsOracleDebug.trace(3,
				"AQjmsListenerWorker.dispatchOneMsg", 
				"consumer is closed or listener is set to null, EXIT");
	 return false;
      }

	/*
	 * If a start is  in progress,  update cannot proceed
	 *      until the session is started.
	 * If a stop is in progress then update  cannot proceed
	 *      until the session is stopped.
	 * If the session has already been started then
         *      proceed with the delivery.
         */
      try
      {
	 // Waits with no time limit. An IllegalStateException ends the worker thread. Any other
	 // failure is reported to the scheduler with location 1, and the worker tries again.
	 m_consumer.lockReceive("ListenerWorker.dispatchOneMsg", -1);
      }
      catch(javax.jms.IllegalStateException e) {
	 return false;
      }
      catch(Exception e) {
	 AQjmsOracleDebug.traceEx(3,
				  "ListenerWorker.dispatchOneMsg: " +
				  "Error in acquiring the lock.", e);
	 feedSchedulerException(1, e);
	 return true;
      }

	 AQjmsOracleDebug.trace(3,
				"AQjmsListenerWorker.dispatchOneMsg", 
				"lockReceive returns, got the lock");

	 try {
	    // if true message(s) are available and sent
	    // otherwise a null is sent to the caller
	     AQjmsOracleDebug.trace(2,
				    "AQjmsListenerWorker.dispatchOneMsg", "Receving from queue: " + m_consumer.cons_dest + " Consumer_name: " + consumer_name);
	    msg = m_consumer.receiveForListener(); 
	 }
	 catch(Exception e) {
	    AQjmsOracleDebug.traceEx(3,
				     "ListenerWorker.dispatchOneMsg: " +
				     "Error in receiving message for listener ", e);
            // feed exception to scheduler
            feedSchedulerException(1,
                                   e);
            // Releases the lock taken by lockReceive. The receive error goes to the scheduler and
            // to the connection, and the thread keeps running.
            m_consumer.unlock("ListenerWorker.dispatchOneMsg");

            //feed exception to the connection
            feedExceptionToConnection(e);

            return true;
	 }


	  try{
	      AQjmsOracleDebug.trace(3,
				     "AQjmsListenerWorker.dispatchOneMsg", "Received the message: " + ((msg==null)?"null message":msg.getJMSMessageID()));
	  } catch(Exception e) {}

	 // execute message listener only when message is present
	 feedSchedulerData(msg);   
	 if (msg != null) {
	    
	    AQjmsException e = null;
	    try 
	    {
               m_sess.startListener();
	       AQjmsOracleDebug.trace(2,
				      "AQjmsListenerWorker.dispatchOneMsg",
				      "Before calling onMessage method");
	       m_listener.onMessage(msg);
	       AQjmsOracleDebug.trace(2,
				      "AQjmsListenerWorker.dispatchOneMsg",
				      "After calling onMessage method");
	    }
	    catch(Throwable ee) {  
	       e = new AQjmsException("Error in onMessage Method", ee);
	       AQjmsOracleDebug.traceEx(1,
					"ListenerWorker.dispatchOneMsg: " +
					"error in onMessage of MessageListener class", e);
	    }
            finally {
               // Runs even when the listener throws, so every startListener is paired with a stop.
               m_sess.stopListener();
            }

	    try 
	    {
	       int acknowledgeMode = m_sess.getAcknowledgeMode();
	       // These are the JMS modes AUTO_ACKNOWLEDGE (1) and DUPS_OK_ACKNOWLEDGE (3). A
	       // successful listener commits the receive. A failed one rolls it back, and the failure
	       // goes to the scheduler with location 2. Other modes are left to the application.
	       if ((acknowledgeMode == Session.AUTO_ACKNOWLEDGE) ||
		   (acknowledgeMode == Session.DUPS_OK_ACKNOWLEDGE))
	       {
		  if (e == null)
	          {
		     m_sess.forceCommit();
		     AQjmsOracleDebug.trace(3,
					    "AQjmsListenerWorker.dispatchOneMsg",
					    "acknowledged the message just received.");

	          }
	          else
	          {
		     m_sess.forceRollback();
		     AQjmsOracleDebug.trace(3,
					    "AQjmsListenerWorker.dispatchOneMsg",
					    "recover the message just received.");
		     // feed exception to scheduler.
		     feedSchedulerException(2,e);
	          }
	       }
	    } 
	    catch (Exception exp) {
	       AQjmsOracleDebug.traceEx(3,
					"ListenerWorker.dispatchOneMsg: " +
					"error in acknowledgement or recovery after onMessage",exp);
	    }
	 }
	  // Releases the lock from lockReceive on every path that acquired it.
	  m_consumer.unlock("ListenerWorker.dispatchOneMsg");
         AQjmsOracleDebug.trace(3,
                                "AQjmsListenerWorker.dispatchOneMsg",
                                "unlock the session and EXIT");

      return true;
   }
    
   void launch()
        throws JMSException
    {
       launch(null);
    }

    void launch(ThreadProxy proxy)
        throws JMSException
    {
       try {
	  if (proxy == null) {
	     m_workThread = new Thread(this);
	     AccessController.doPrivileged (new PrivilegedAction() {
               public Object run() {
                  // A daemon worker does not keep the JVM alive after the application's own
                  // threads end.
                  m_workThread.setDaemon(true);
                  return null;
               }
            }); 
	     m_workThread.start(); 
	  } else {
	     // The proxy supplies and starts the thread instead.
	     m_workThread = proxy.launch(this);
	  }
       }
       catch(Exception e) {
	  AQjmsOracleDebug.traceEx(3,
				   "ListenerWorker.launch: " +
				   "error in staring the listening thread", e);
	  AQjmsError.throwEx(237, e);
       }
    }

    Thread getListenerWorkerThread()
    {
       return m_workThread;
    }

  private void feedExceptionToConnection(Exception e) {
    JMSException excToFeed = null;
    try {
      // Other exceptions are wrapped, keeping the message and the cause.
      if (e instanceof JMSException)
        excToFeed = (JMSException)e;
      else
        excToFeed = new AQjmsException(e.getMessage(), e);
      m_sess.jms_conn.feedJMSException(excToFeed);

    } catch (Exception ee) {
      AQjmsOracleDebug.traceEx(3, 
                               "ListenerWorker.feedExceptionToConnection: " +
                               "Error in feeding exception to Connection: " +
                               "DIAG", ee);
    }
  }
}
