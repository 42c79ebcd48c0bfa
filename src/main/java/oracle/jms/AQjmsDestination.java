/*
 * Models one queue or topic destination, identified by owner, name, a numeric type and a queue
 * table, and carries out admin and statistics work on it in the database. Each admin method
 * (start, stop, alter, drop, propagation scheduling, privileges) builds a new
 * oracle.AQ.AQOracleQueue from the stored fields and the caller's session, which must be an
 * AQjmsSession. It then calls one operation, closes the helper, and wraps any AQException in an
 * AQjmsException. Temporary destinations keep a consumer count that delete checks before passing
 * the destination to AQjmsConnection.findCloseTemp. queryStats picks one of five SQL or
 * anonymous-block strategies by mode and packs the counts into an AQjmsDestinationStats, running
 * each query under the session's monitor.
 */
package oracle.jms;

import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;

import oracle.AQ.AQException;
import oracle.AQ.AQOracleDebug;

public class AQjmsDestination implements Queue, Topic, Serializable, TemporaryQueue, TemporaryTopic
{
    /**
     * Destination kind: 10 is the value getQueueName and isQueue accept, 20 the value getTopicName
     * and isTopic accept, and queryStats refuses 20.
     */
    private int type;
    /**
     * Schema owner. Null or empty makes getCompleteName and getCompleteTableName drop the prefix,
     * but the statistics queries concatenate or upper-case it directly, so they need it non-null.
     */
    private String owner;
    private String name;
    private String table;
    /**
     * Payload type passed to every helper queue; the value 2 forces p_data_type to null in both
     * constructors.
     */
    private int pload_type;
    private String p_data_type;      // null when pload_type is 2
    /**
     * Handed to every AQOracleQueue this class builds, and read by isSharded.
     */
    private AQjmsDestinationProperty property;
    private java.util.Hashtable dest_properties;
    /**
     * Held by reference: getTransTable exposes the live table, and cloneDestination gives the copy
     * its own shallow clone.
     */
    private java.util.Hashtable trans_list;
    private boolean secure;          // is the queue secure or not
    private boolean is_temp;         // is this a temporary destination
    /**
     * Changed only inside the synchronized add/remove methods and only while is_temp is set;
     * delete refuses to proceed while it is positive.
     */
    private int temp_cons = 0;       // number of consumers for a temporary dest

    /**
     * Package-private constructor for a non-temporary destination with its own new default
     * AQjmsDestinationProperty and an empty trans_list; cloneDestination also uses it.
     */
    AQjmsDestination(String owner, String name, int type, int pload_type,
                     String p_data_type, String table, boolean secure) throws JMSException
    {
        this.owner      = owner;
        this.name       = name;

        this.type       = type;

        /* payload type 2 carries no ADT type name */
        if (pload_type == 2)
          this.p_data_type = null;
        else
          this.p_data_type = p_data_type;

        this.pload_type = pload_type;
        this.property   = new AQjmsDestinationProperty();

        this.table      = table;
        this.trans_list = new Hashtable();

        this.secure     = secure;
        // not temp destination by default
        this.is_temp    = false;
    }

    /**
     * Same as the constructor above, except that it stores the caller's property object by
     * reference, so later changes to that object reach this destination and every helper queue it
     * builds.
     */
    AQjmsDestination(String owner, String name, int type, int pload_type,
                     String p_data_type,
                     AQjmsDestinationProperty property,
                     String table, boolean secure) throws JMSException
    {
        this.owner      = owner;
        this.name       = name;

        this.type       = type;

        /* payload type 2 carries no ADT type name */
        if (pload_type == 2)
          this.p_data_type = null;
        else
          this.p_data_type = p_data_type;

        this.pload_type = pload_type;

        this.property   = property;

        this.table      = table;
        this.trans_list = new Hashtable();

        this.secure     = secure;
        // not temp destination by default
        this.is_temp    = false;
    }

    public String getQueueName() throws JMSException
    {
        // A topic (type 20) therefore reports a null queue name instead of failing; the type is
        // only logged.
        if (this.type == 10)
            return this.name;
        else
        {
          AQjmsOracleDebug.println("Type: "+this.type);
          return null;
        }
    }

    public String getTopicName() throws JMSException
    {
        // Mirror of getQueueName: only type 20 yields the name, any other type logs and returns
        // null.
        if (this.type == 20)
            return this.name;
        else
        {
          AQjmsOracleDebug.println("Type: "+this.type);
          return null;
        }
    }

    /**
     * This method returns the destination name
     */
    String getName()
    {
        return this.name;
    }

    public String getQueueOwner() throws JMSException
    {
        // Queues and topics share one owner field, so this and getTopicOwner always return the
        // same value.
        return this.owner;
    }

    public String getTopicOwner() throws JMSException
    {
        return this.owner;
    }

    String getAdtType()
    {
        return this.p_data_type;
    }

    void setAdtType(String p_data_type)
    {
        this.p_data_type = p_data_type;
    }

    int getPloadType()
    {
        return this.pload_type;
    }

    String getQueueTableName()
    {
        return this.table;
    }

    AQjmsDestinationProperty getProperty()
    {
        return this.property;
    }

    /**
     * Qualifies the name with the owner when there is one; for example owner "APP" and name
     * "ORDERS" give "APP.ORDERS", while an owner of null or "" gives just "ORDERS".
     */
    public String getCompleteName()
    {
      String qname = null;

      if (this.owner == null || this.owner.equals(""))
        qname = this.name;
      else
        qname = this.owner+"."+this.name;

      return qname;
    }

    /**
     * Same rule for the queue table: owner "APP" and table "ORDERS_QT" give "APP.ORDERS_QT", and
     * no owner gives "ORDERS_QT".
     */
    public String getCompleteTableName()
    {
      String tname = null;

      if (this.owner == null || this.owner.equals(""))
        tname = this.table;
      else
        tname = this.owner+"."+this.table;

      return tname;
    }

    // returning the name of the Queue as the string
    public String toString()
    {
        // Yields the same owner-qualified form that drop passes to
        // disableConsumerExceptionListenerForQ.
        return this.getCompleteName();
    }


    /**
     * Shorthand that treats the queue as single-consumer by passing false for isMultiConsumer.
     */
    public void start(Session s, boolean enqueue, boolean dequeue) throws JMSException
    {
      start(s, enqueue, dequeue, false);
    }

    /**
     * Enables enqueue and/or dequeue on the database queue through a one-off helper; the cast
     * throws ClassCastException when s is not an AQjmsSession.
     */
    public void start(Session s, boolean enqueue,
                      boolean dequeue, boolean isMultiConsumer) throws JMSException
    {
        oracle.AQ.AQOracleQueue jms_queue = null;

        try {

          /* create oracle queue */
          jms_queue = new oracle.AQ.AQOracleQueue((AQjmsSession)s, this.owner,
                                                  this.name, this.table,
                                                  this.property, this.pload_type,
                                                  this.p_data_type, secure);

          /* start OR Queue */

          jms_queue.start(enqueue, dequeue, isMultiConsumer);

          // Releases the helper; this line runs only when start returned normally.
          jms_queue.close();

        } catch (AQException e) {
          // Converts the helper's AQException to a JMSException subtype so callers see only JMS
          // exceptions.
          throw new AQjmsException(e);
        }

    }

    /**
     * Shorthand that passes false for isMulticonsumer.
     */
    public void stop(Session s, boolean enqueue, boolean dequeue,
                     boolean wait) throws JMSException
    {
        stop(s, enqueue, dequeue, wait, false);

    }
    
    
    /**
     * Disables enqueue and/or dequeue through a one-off helper; wait is passed straight to the
     * helper's stop.
     */
    public void stop(Session s, boolean enqueue, boolean dequeue,
                     boolean wait, boolean isMulticonsumer) throws JMSException
    {

        oracle.AQ.AQOracleQueue jms_queue = null;

        try {

          /* create oracle queue */
          jms_queue = new oracle.AQ.AQOracleQueue((AQjmsSession)s, this.owner,
                                                  this.name, this.table,
                                                  this.property, this.pload_type,
                                                  this.p_data_type, secure);
          
          /* stop OR Queue */

          jms_queue.stop(enqueue, dequeue, wait, isMulticonsumer);

          jms_queue.close();

        } catch (AQException e) {
          throw new AQjmsException(e);
        }
    }
    
    
    
    /* alter a queue */
    public void alter(Session s,
                              AQjmsDestinationProperty property)
                   throws JMSException
    {

        // The helper is built from the stored this.property, and the new property goes only to
        // alterQueue, so this object's stored property is not replaced by the argument.
        oracle.AQ.AQOracleQueue jms_queue = null;

        try {
          /* create oracle queue */
          jms_queue = new oracle.AQ.AQOracleQueue((AQjmsSession)s, this.owner,
                                                  this.name, this.table,
                                                  this.property, this.pload_type,
                                                  this.p_data_type, secure);

          /* alter OR Queue with the new properties */

          jms_queue.alterQueue(property);
          jms_queue.close();

        } catch (AQException e) {
          throw new AQjmsException(e);
        }
    }

    /**
     * This method drops the destination.
     * @param s - The JMS session used to drop the destination.
     * @exception  JMSException
     */
    public void drop(Session s) throws JMSException
    {
      // Drops the database queue, closes the helper, then unregisters the session's consumer
      // exception listener keyed by getCompleteName.
      oracle.AQ.AQOracleQueue jms_queue = null;

       try 
       {
          jms_queue = new oracle.AQ.AQOracleQueue((AQjmsSession)s, this.owner,
                                                  this.name, this.table,
                                                  this.property, this.pload_type,
                                                  this.p_data_type, secure);
          jms_queue.drop();
          // The listener is unregistered only after drop and close both succeed; if drop throws,
          // the exception leaves the method before the listener is touched.
          jms_queue.close();

          // Unregister the exception listener
          ((AQjmsSession)s).disableConsumerExceptionListenerForQ(this.getCompleteName());

        }
       catch (AQException e) 
        {
            throw new AQjmsException(e);
        }
    }

   /**
    * Schedules a propagation for the source queue
    * without a destination queue.
    */
    public void schedulePropagation(Session s,
                                    String dblink,
                                    java.util.Date startTime,
                                    java.lang.Double duration,
                                    String nextTime,
                                    Double latency) throws JMSException
    {
      // Passes a null destination, so the helper schedules propagation from this queue over dblink
      // with no named target queue.
      schedulePropagation(s, dblink, null,
                          startTime, duration, nextTime, latency);
    }
    /**
     * Schedules a propagation for the source queue
     * to the given destination.
     */
  
    public void schedulePropagation(Session s,
                                    String dblink,
                                    String destination,
                                    java.util.Date startTime,
                                    java.lang.Double duration,
                                    String nextTime,
                                    Double latency) throws JMSException
   {
        oracle.AQ.AQOracleQueue jms_queue = null;


        try {

        /* create oracle queue */
        jms_queue = new oracle.AQ.AQOracleQueue((AQjmsSession)s, this.owner, 
                                                this.name, this.table,
                                                this.property, this.pload_type,
                                                this.p_data_type, secure);
        // All schedule values are passed unchanged; null boxed duration and latency reach the
        // helper as null.
        jms_queue.schedulePropagation(dblink,destination,startTime,duration, nextTime,latency);
           jms_queue.close();

         } catch (AQException e) {
          throw new AQjmsException(e);
        }
    }

            
   /**
    * unschedules a propagation for the source
    * queue without a destination queue.
    */
    public void unschedulePropagation(Session s, String dblink) throws JMSException
    {
      // Passes a null destination to the three-argument form, matching a schedule made without a
      // target queue.
      unschedulePropagation(s, dblink, null);
    }
    
    
    /**
     * unschedules a propagation for the source
     * queue to the given destination.
     */
  
    public void unschedulePropagation(Session s, String dblink, String destination) throws JMSException
    {
        oracle.AQ.AQOracleQueue jms_queue = null;

        try {

            /* create oracle queue */
            jms_queue = new oracle.AQ.AQOracleQueue((AQjmsSession)s, this.owner, 
                                                    this.name, this.table,
                                                    this.property, this.pload_type,
                                                    this.p_data_type, secure);
          
            // Removes the schedule for this queue and the given dblink/destination pair.
            jms_queue.unschedulePropagation(dblink, destination); 
            jms_queue.close();

        } catch (AQException e) {
          throw new AQjmsException(e);
        }

    }


    /**
     * alterPropagationSchedule a propagation for the source
     * queue without a destination queue.
     */
    public void alterPropagationSchedule(Session s,
                                         String dblink,
                                         java.lang.Double duration,
                                         String nextTime,
                                         Double latency) throws JMSException
    {
      // Passes a null destination, so it changes the schedule created without a target queue.
      alterPropagationSchedule(s, dblink, null,
                               duration, nextTime, latency);
    }
    /**
     * alterPropagationSchedule a propagation for the source
     * queue to the given destination.
     */
  
    public void alterPropagationSchedule(Session s,
                                         String dblink,
                                         String destination,
                                         java.lang.Double duration,
                                         String nextTime,
                                         Double latency) throws JMSException
   {
        oracle.AQ.AQOracleQueue jms_queue = null;

        try {
          /* create oracle queue */

          jms_queue = new oracle.AQ.AQOracleQueue((AQjmsSession)s, this.owner, 
                                                  this.name, this.table,
                                                  this.property, this.pload_type,
                                                  this.p_data_type, secure);
            
          
          // Passes the new duration, next-time expression and latency to the helper for the
          // dblink/destination pair.
          jms_queue.alterPropagationSchedule(dblink, destination, duration, nextTime,
                                             latency);
          jms_queue.close();
        } catch (AQException e) {
          throw new AQjmsException(e);
        }

    }


           
    /**
     * enablePropagationSchedule a propagation for the source
     * queue without a destination queue.
     */
    public void enablePropagationSchedule(Session s,
                                          String dblink) throws JMSException
    {
      // Passes a null destination to the three-argument form.
      enablePropagationSchedule(s, dblink, null);
    }
    /**
     * enablePropagationSchedule a propagation for the source
     * queue to the given destination.
     */
  
    public void enablePropagationSchedule(Session s, String dblink,
                                          String destination) throws JMSException
   {
        oracle.AQ.AQOracleQueue jms_queue = null;

        try {

          /* create oracle queue */
          jms_queue = new oracle.AQ.AQOracleQueue((AQjmsSession)s, this.owner, 
                                                  this.name, this.table,
                                                  this.property, this.pload_type,
                                                  this.p_data_type, secure);
          
          // Re-enables the existing schedule for the dblink/destination pair.
          jms_queue.enablePropagationSchedule(dblink, destination);
          jms_queue.close();
        } catch (AQException e) {
          throw new AQjmsException(e);
        }

    }
    
    
    /**
     * disablePropagationSchedule a propagation for the source
     * queue without a destination queue.
     */
    public void disablePropagationSchedule(Session s,
                                           String dblink) throws JMSException
    {
      // Passes a null destination to the three-argument form.
      disablePropagationSchedule(s, dblink, null);
    }
    
    
    /**
     * disablePropagationSchedule a propagation for the source
     * queue to the given destination.
     */
    
    public void disablePropagationSchedule(Session s, String dblink, String destination) throws JMSException
    {
        oracle.AQ.AQOracleQueue jms_queue = null;

        try {

          /* create oracle queue */
          jms_queue = new oracle.AQ.AQOracleQueue((AQjmsSession)s, this.owner, 
                                                  this.name, this.table,
                                                  this.property, this.pload_type,
                                                  this.p_data_type, secure);
          
            // Suspends the schedule for the pair without removing it; enablePropagationSchedule
            // reverses this.
            jms_queue.disablePropagationSchedule(dblink, destination);

            jms_queue.close();

        } catch (AQException e) {
          throw new AQjmsException(e);
        }

    }

   /*
    * grants a  user the specified privilege
    * on this queue.
    */
  
    public void grantQueuePrivilege(Session s, String privilege, String grantee,
                                    boolean grant_option) throws JMSException
    {
        // Grants privilege to grantee on the database queue; grant_option is passed through to the
        // helper.
        oracle.AQ.AQOracleQueue jms_queue = null;

        try {

          /* create oracle queue */
          jms_queue = new oracle.AQ.AQOracleQueue((AQjmsSession)s, this.owner, 
                                                  this.name, this.table,
                                                  this.property, this.pload_type,
                                                  this.p_data_type, secure);

            jms_queue.grantQueuePrivilege(privilege, grantee, grant_option);

           jms_queue.close();

        } catch (AQException e) {
          throw new AQjmsException(e);
        }


    }

   /*
    * grants a  user the specified privilege
    * on this topic.
    */
    public void grantTopicPrivilege(Session s, String privilege, String grantee,
                                    boolean grant_option) throws JMSException
    {

        // Topics use the same grant path as queues, so a topic privilege is granted through the
        // queue helper.
        this.grantQueuePrivilege(s, privilege, grantee, grant_option);

    }
  
    /*
     * revokes the specified privilege
     * on this queue from a  user
     */

    public void revokeQueuePrivilege(Session s,
                                     String privilege,
                                     String grantee) throws JMSException
    {
       // Revokes privilege from grantee through a one-off helper.
       oracle.AQ.AQOracleQueue jms_queue = null;

       try {

          /* create oracle queue */

          jms_queue = new oracle.AQ.AQOracleQueue((AQjmsSession)s, this.owner, 
                                                  this.name, this.table,
                                                  this.property, this.pload_type,
                                                  this.p_data_type, secure);

            jms_queue.revokeQueuePrivilege(privilege, grantee);
            jms_queue.close();

        } catch (AQException e) {
           throw new AQjmsException(e);
        }


     }

    /*
     * revokes the specified privilege
     * on this topic from a  user
     */
    public void revokeTopicPrivilege(Session s,
                                     String privilege,
                                     String grantee) throws JMSException
    {

        // Same delegation as grantTopicPrivilege: topics share the queue revoke path.
        this.revokeQueuePrivilege(s, privilege, grantee);
    }
    
    
    /*
     * Returns true if the destination is a queue.
     */
    boolean isQueue()
    {
        // Uses the same type code 10 that getQueueName checks.
        return (this.type == 10);
    }

    boolean isTopic()
    {
        // Uses the same type code 20 that getTopicName checks and queryStats rejects.
        return (this.type == 20);
    }

    /*
     * Returns true if the destination is secure
     */
    public boolean isSecure()
    {
        // Passed as the last argument to every AQOracleQueue this class builds.
        return (this.secure);
    }
    

    /**
     * Returns the live table, not a copy, so changes made by callers show up in this destination.
     */
    Hashtable getTransTable()
    {
        return trans_list;
    }

    /**
     * Replaces the reference without copying; cloneDestination uses this to install its cloned
     * table.
     */
    void setTransTable(Hashtable trans)
    {
        trans_list = trans;
    }

    /**
     *
     *    This method creates a clone of the destination
     *
     *  @return AQjmsDestination - The new destination created
     */
    public AQjmsDestination cloneDestination() throws JMSException
    {
        // Goes through the first constructor, so the copy gets a new default property instead of
        // this one's, is never temporary, starts at zero consumers, and again gets a null ADT type
        // when the payload type is 2.
        AQjmsDestination new_dest = new AQjmsDestination(owner, name, type,
                          pload_type, p_data_type, table, secure);

        // Hashtable.clone copies the table structure but shares the keys and values, so adding to
        // or removing from one table leaves the other alone.
        new_dest.setTransTable((java.util.Hashtable)trans_list.clone());
        
        return new_dest;
    }

    boolean isTemp()
    {
      return is_temp;
    }
    /**
     * Sets the flag and nothing in this class clears it. It must be called before any
     * addConsForTempDest, because consumers added earlier are not counted.
     */
    void makeTemp()
    {
      is_temp       = true;
    }

    /**
     * For a non-temporary destination this does nothing. For a temporary one it first checks the
     * consumer count, then asks the connection to find and close it.
     */
    public void delete() throws JMSException
    {

      if (is_temp)
      {
        // a temporary destination with active consumers cannot be deleted
        if (temp_cons > 0)
          AQjmsError.throwEx(241);
        
        // Only temporary destinations get here; with temp_cons positive, the error path above runs
        // first.
        AQjmsConnection.findCloseTemp(this);
      } 
      
    }

    /**
     * Synchronized on this destination (the same monitor as queryStats), so concurrent consumer
     * creation cannot lose an increment.
     */
    synchronized void addConsForTempDest()
    {

      if (is_temp)
        temp_cons++;

    }
    
    /**
     * Nothing stops the count going below zero, so each call must be paired with an earlier
     * addConsForTempDest on a destination that was already temporary.
     */
    synchronized void  removeConsForTempDest()
    {
      if (is_temp)
        temp_cons--;
    }
    
    /**
     * Delegates to the stored property, so it needs a non-null property, which the second
     * constructor does not check.
     */
    final boolean isSharded()
    {
      return property.isSharded();
    } 

    /**
     * Passes DEFAULT_MODE through the switch below; if that value matches no case it falls into
     * the default branch and uses queryGVStats.
     */
    public synchronized AQjmsDestinationStats queryStats(AQjmsSession s) 
      throws JMSException
    {
      return queryStats(s, AQjmsDestinationStats.DEFAULT_MODE);
    }

    public synchronized AQjmsDestinationStats queryStats(AQjmsSession s, int queryMode) 
      throws JMSException
    {
      // Statistics are queue-only: type 20 is refused through AQjmsError.throwEx with code 107
      // before any query runs.
      if (type == 20) {
        AQjmsError.throwEx(107, "queryStats on TOPIC");
      }
      // Mode-to-query map: APPROX_CACHE and unknown modes use the gv$persistent_queues sums,
      // APPROX_NOCACHE the subshard-estimating block, EXACT the queue-table join,
      // APPROX_NOCACHE_EXCLUDE_ROLLBACK the full partition-count block, and EXACT_FULL the AQ$
      // view.
      switch(queryMode)
      {
        case AQjmsDestinationStats.APPROX_CACHE:
          return queryGVStats(s);
        case AQjmsDestinationStats.APPROX_NOCACHE:
          return queryApproxProc(s);
        case AQjmsDestinationStats.EXACT:
          return queryAQView(s);
        case AQjmsDestinationStats.APPROX_NOCACHE_EXCLUDE_ROLLBACK:
          return queryApproxExactProc(s);
        case AQjmsDestinationStats.EXACT_FULL:
          return queryAQViewFull(s);
        // Unknown modes fall back to the cached statistics instead of failing.
        default:
          return queryGVStats(s);
      }
    }

    /**
     * Counts messages by state from the queue table outer-joined to its AQ$_<name>_L log table,
     * then folds the counts into depth, processed and expired totals.
     */
    private synchronized AQjmsDestinationStats queryAQView(AQjmsSession s) throws JMSException {
    
      PreparedStatement   _pstmt   = null;
      ResultSet           _rset    = null;
      
      String              _query   = null;
      Connection          _conn    = null;
      
      long        _queueDepth = 0;
      long        _totalWaitOnReady = 0;
      long        _totalWaitOnExpired = 0;
      int         queryMode = AQjmsDestinationStats.EXACT;

      try {
        _conn = s.getDBConnection();
        // decode order: state 3 always means EXPIRED. Otherwise mod(flags-1,7) picks a log state,
        // for example flags 1 gives 0 (PROCESSED), flags 5 gives 4 (ROLBACKREADY), and flags 0
        // gives -1 (READY). With no log row, flags is null, so the inner default uses state 0 for
        // READY and any other state for UNDELIVERABLE.
        _query = " select count(*), MSG_STATE from (" +
          "  SELECT " +
          " decode(qt.state, 3, 'EXPIRED'," + 
          "    decode(mod(qt_l.flags  - 1 ,7), 0, 'PROCESSED'," +
          "                                   1, 'UNDELIVERABLE'," +
          "                                   2, 'PROCESSED'," +
          "                                   3, 'PROCESSED'," +
          "                                   4, 'ROLBACKREADY'," +
          "                                   5, 'RETRYEXPIRED'," +
          "                                  -1, 'READY'," +
          "        decode(qt.state, 0, 'READY','UNDELIVERABLE'))) MSG_STATE" +
          " FROM " + this.owner + "." + this.name + " qt " +
          ", " + this.owner + ".AQ$_" + this.name + "_L qt_l" +
          "  WHERE qt.msgid = qt_l.msgid(+)) qv" +
          " group by MSG_STATE";

        // _pstmt is always null at this point, so the statement is prepared on every call and
        // closed in finally; nothing is cached between calls.
        if (null == _pstmt)
          _pstmt = _conn.prepareStatement(_query);

        // Executes while holding the session's monitor as well as this destination's (taken by the
        // synchronized method), in that order.
        synchronized (s) {
          _rset =  _pstmt.executeQuery();
        }

        // Group by yields at most one row per state. Example: READY 5, PROCESSED 3, EXPIRED 2 and
        // UNDELIVERABLE 4 give depth 10, ready total 3 and expired total 2, because UNDELIVERABLE
        // matches no branch and is left out.
        while (_rset != null && _rset.next())
        {
          // get the state and count
          long msg_count = _rset.getLong(1);
          String msg_state = _rset.getString(2);
          if (msg_state.equalsIgnoreCase("PROCESSED")) {
            _queueDepth += msg_count;
            // Assignment rather than addition is enough because the grouped result has only one
            // PROCESSED row.
            _totalWaitOnReady = msg_count;
          } else if (msg_state.equalsIgnoreCase("READY")) {
            _queueDepth += msg_count;
          } else if (msg_state.equalsIgnoreCase("ROLBACKREADY")) {
            _queueDepth += msg_count;
          } else if (msg_state.equalsIgnoreCase("RETRYEXPIRED")) {
            _queueDepth += msg_count;
            _totalWaitOnExpired += msg_count;
          } else if (msg_state.equalsIgnoreCase("EXPIRED")) {
            _queueDepth += msg_count;
            _totalWaitOnExpired += msg_count;
          }
        }
        // Seven-argument form carrying the depth together with both totals and the EXACT mode.
        AQjmsDestinationStats qs =
          new AQjmsDestinationStats(this.name,
                                    this.owner,
                                    this.type,
                                    _queueDepth,
                                    _totalWaitOnReady,
                                    _totalWaitOnExpired,
                                    queryMode);
        return qs;
      } catch (SQLException _e) {
         AQjmsException _ex = new AQjmsException(_e);
         // Traces at level 3 before rethrowing, so the original SQLException stays attached as the
         // cause.
         AQOracleDebug.traceEx(3, "AQjmsDestination.queryAQView", _e);
         throw _ex;
       } finally {
         // Closes the result set before its statement and ignores close failures, so a close error
         // never hides the original exception or the return value.
         if (_rset != null) {
           try {
             _rset.close();
           } catch (Exception e) { }
         }
         if (_pstmt != null) {
           try {
             _pstmt.close();
           } catch (Exception e) { }
         }
       }
    }


    /**
     * Same state tally as queryAQView, but it reads the grouped MSG_STATE column of the AQ$<NAME>
     * view directly instead of decoding flags itself; the result is also labelled EXACT.
     */
    private synchronized AQjmsDestinationStats queryAQViewFull(AQjmsSession s) throws JMSException {
    
      PreparedStatement   _pstmt   = null;
      ResultSet           _rset    = null;
      
      String              _query   = null;
      Connection          _conn    = null;
      
      long        _queueDepth = 0;
      long        _totalWaitOnReady = 0;
      long        _totalWaitOnExpired = 0;
      int         queryMode = AQjmsDestinationStats.EXACT;

      try {
        _conn = s.getDBConnection();
        // Owner and name are upper-cased for the view name, so a null owner or name throws
        // NullPointerException here, before any SQL runs.
        _query = "SELECT COUNT(*), MSG_STATE" +
          " FROM " + this.owner.toUpperCase() + "." + "AQ$"+this.name.toUpperCase() +
          " group by MSG_STATE";

        if (null == _pstmt)
          _pstmt = _conn.prepareStatement(_query);

        synchronized (s) {
          _rset =  _pstmt.executeQuery();
        }

        // States other than the five listed add nothing. Example: READY 7 and RETRYEXPIRED 1 give
        // depth 8, ready total 0 and expired total 1.
        while (_rset != null && _rset.next())
        {
          // get the state and count
          long msg_count = _rset.getLong(1);
          String msg_state = _rset.getString(2);
          if (msg_state.equalsIgnoreCase("PROCESSED")) {
            _queueDepth += msg_count;
            _totalWaitOnReady = msg_count;
          } else if (msg_state.equalsIgnoreCase("READY")) {
            _queueDepth += msg_count;
          } else if (msg_state.equalsIgnoreCase("ROLBACKREADY")) {
            _queueDepth += msg_count;
          } else if (msg_state.equalsIgnoreCase("RETRYEXPIRED")) {
            _queueDepth += msg_count;
            _totalWaitOnExpired += msg_count;
          } else if (msg_state.equalsIgnoreCase("EXPIRED")) {
            _queueDepth += msg_count;
            _totalWaitOnExpired += msg_count;
          }
        }
        // Built with the same seven-argument form and totals as queryAQView.
        AQjmsDestinationStats qs =
          new AQjmsDestinationStats(this.name,
                                    this.owner,
                                    this.type,
                                    _queueDepth,
                                    _totalWaitOnReady,
                                    _totalWaitOnExpired,
                                    queryMode);
        return qs;
      } catch (SQLException _e) {
         AQjmsException _ex = new AQjmsException(_e);
         AQOracleDebug.traceEx(3, "AQjmsDestination.queryAQViewFull", _e);
         throw _ex;
       } finally {
         // Same close order and suppression as queryAQView.
         if (_rset != null) {
           try {
             _rset.close();
           } catch (Exception e) { }
         }
         if (_pstmt != null) {
           try {
             _pstmt.close();
           } catch (Exception e) { }
         }
       }
    }

    /**
     * Reads cached counters from gv$persistent_queues: enqueued and dequeued messages for this
     * schema and queue, summed over every row the view returns, so no queue data is scanned.
     */
    private synchronized AQjmsDestinationStats queryGVStats(AQjmsSession s) 
      throws JMSException
    {
      
      
      String              _query   = null;
      PreparedStatement   _pstmt   = null;
      ResultSet           _rset    = null;
      
      Connection          _conn    = null;
      
      long        totalWaitOnReady = 0;
      long        totalWaitOnExpired = 0;
      int         queryMode = AQjmsDestinationStats.APPROX_CACHE;

      try 
      {
        _conn = s.getDBConnection();
        // Group by queue_name with the name fixed by :2 gives at most one row, so only the first
        // row is read below.
        _query = "select sum(enqueued_msgs), sum(dequeued_msgs), queue_name "+
                  " from gv$persistent_queues where QUEUE_SCHEMA = :1 and "+
                  " queue_name = :2 group by queue_name";

        if (null == _pstmt)
          _pstmt = _conn.prepareStatement (_query);


          // The view stores names upper-cased, so mixed-case owner or name values are upper-cased
          // before binding; a null owner or name throws NullPointerException here.
          _pstmt.setString(1, this.owner.toUpperCase ());
          _pstmt.setString(2, this.name.toUpperCase ());
   

          synchronized (s)
          {
            _rset =  _pstmt.executeQuery();
          }
    
          // Despite their local names, the first value is the enqueued total and the second the
          // dequeued total. Example: rows of 100/90 and 40/30 give 140 and 120.
          if (_rset != null && _rset.next())
          {
            totalWaitOnReady  = _rset.getLong(1); 
            totalWaitOnExpired  = _rset.getLong(2);
          }
          else
          {
            // No row means the view has no entry for this queue yet, which surfaces as an
            // AQjmsException with code 1403 and this message instead of zero counts.
            AQjmsException ex = new AQjmsException("Queue statistics cannot be calculated until next publish or receive operation.", 1403);
            throw ex;
          }

          // Six-argument form: enqueued and dequeued totals plus the APPROX_CACHE mode, with no
          // depth value.
          AQjmsDestinationStats qs =
          new AQjmsDestinationStats(this.name,
                                    this.owner,
                                    this.type,
                                    totalWaitOnReady,
                                    totalWaitOnExpired,
                                    queryMode);
           
          return qs;
       }
       catch (SQLException _e) 
       {
         AQjmsException _ex = null;
         String st = null;

         // 942: table or view does not exist
         if (_e.getErrorCode () == 942)
         {
           st = "Grant SELECT_CATALOG_ROLE to " + this.owner;
           _ex = new AQjmsException (st, _e);
            AQOracleDebug.traceEx (3,
                                "AQjmsDestination.getDepth: " + st, _e);
         }
         else
         {
           _ex = new AQjmsException (_e);
           AQOracleDebug.traceEx (3,
                                "AQjmsDestination.getDepth", _e);
         }
         throw _ex;
       }
       finally 
       {
         // Closes the result set before its statement and ignores close failures so the original
         // exception or return value is kept.
         if (_rset != null)
         {
           try { _rset.close (); } catch (Exception e) { }
         }
         if (_pstmt != null)
         {
           try { _pstmt.close (); } catch (Exception e) { }
         }
      }
    }

    /**
     * Counts every row partition by partition: dequeue-log rows whose flags match each partition's
     * row marker give the dequeue total, and all rows in each mapped queue partition give the
     * enqueue total.
     */
    private synchronized AQjmsDestinationStats queryApproxExactProc(AQjmsSession s) throws JMSException {
       
      // Binds 1 and 2 are the schema and queue name, and 3 and 4 return the enqueue and dequeue
      // counts. The queue table id comes from system.aq$_queues by name only, and a missing or
      // repeated name makes select-into raise. Partitions with shard or subshard -1 are skipped.
      String _query = "Declare   qschm     varchar2(120);"+
        "   qname     varchar2(120);"+
        "  enq_count   number(10);"+
        " deq_count number(10);"+
        "   subshrows number;"+
        "  partnum number;"+
        "  partname varchar2(50);"+
        "  dqflag number;"+
        "  qtid number;"+
        "  q_cursor  integer ;"+
        "  q_cursor2 integer ;"+
        " sqlstmt varchar2(500);"+
        " sqlstmt2 varchar2(500);"+
        " qdummy   integer ;"+
        "begin  qschm := ?;"+
        "   qname := ?;"+
        "   select TABLE_OBJNO into qtid from system.aq$_queues where name = qname;"+
        " deq_count := 0;"+
        "   sqlstmt := 'select distinct partition#, partname, rowmarker from sys.aq$_dequeue_log_partition_map lm where queue = ' || qtid || ' and SUBSHARD <> -1 order by partition#';"+
        "   q_cursor := dbms_sql.open_cursor ;"+
        "  dbms_sql.parse(q_cursor, sqlstmt, dbms_sql.v7) ;"+
        " dbms_sql.define_column(q_cursor, 1, partnum);"+
        "  dbms_sql.define_column(q_cursor, 2, partname, 50);"+
        "  dbms_sql.define_column(q_cursor, 3, dqflag);"+
        "  qdummy := dbms_sql.execute (q_cursor);"+
        "  LOOP    if (dbms_sql.fetch_rows(q_cursor) = 0) then exit;"+
        "    end if;"+
        "    dbms_sql.column_value(q_cursor, 1, partnum);"+
        "    dbms_sql.column_value(q_cursor, 2, partname);"+
        "    dbms_sql.column_value(q_cursor, 3, dqflag);"+
        "    sqlstmt2 := 'select count(*) from ' || qschm || '.AQ$_' || qname || '_L partition (' ||  partname || ')' ||' where flags = ' || dqflag;"+
        "    q_cursor2 := dbms_sql.open_cursor ;"+
        "    dbms_sql.parse(q_cursor2, sqlstmt2, dbms_sql.v7) ;"+
        "     dbms_sql.define_column(q_cursor2, 1, subshrows);"+
        "    qdummy := dbms_sql.execute (q_cursor2);"+
        "    LOOP      if (dbms_sql.fetch_rows(q_cursor2) = 0) then exit;"+
        "      end if;"+
        "     dbms_sql.column_value(q_cursor2, 1, subshrows);"+
        "     deq_count := deq_count + subshrows;"+
        "    END LOOP;"+
        "   dbms_sql.close_cursor(q_cursor2);"+
        "  END LOOP;"+
        " dbms_sql.close_cursor(q_cursor);"+
        "  enq_count := 0;"+
        "  sqlstmt := 'select distinct partition#, partname from sys.aq$_queue_partition_map where queue = ' || qtid  || ' and shard <> -1';"+
        "  q_cursor := dbms_sql.open_cursor ;"+
        "  dbms_sql.parse(q_cursor, sqlstmt, dbms_sql.v7) ;"+
        "  dbms_sql.define_column(q_cursor, 1, partnum);"+
        "  dbms_sql.define_column(q_cursor, 2, partname, 50);"+
        " qdummy := dbms_sql.execute (q_cursor);"+
        "  LOOP   if (dbms_sql.fetch_rows(q_cursor) = 0) then exit;"+
        "    end if;"+
        "    dbms_sql.column_value(q_cursor, 1, partnum);"+
        "    dbms_sql.column_value(q_cursor, 2, partname);"+
        "    sqlstmt2 := 'select count(*) from ' || qschm || '.' || qname || ' partition (' || partname || ')';"+
        "   q_cursor2 := dbms_sql.open_cursor ;"+
        "   dbms_sql.parse(q_cursor2, sqlstmt2, dbms_sql.v7) ;"+
        "   dbms_sql.define_column(q_cursor2, 1, subshrows);"+
        "  qdummy := dbms_sql.execute (q_cursor2);"+
        "   LOOP     if (dbms_sql.fetch_rows(q_cursor2) = 0) then exit;"+
        "    end if;"+
        "    dbms_sql.column_value(q_cursor2, 1, subshrows);"+
        "     enq_count := enq_count + subshrows;"+
        "   END LOOP;"+
        "   dbms_sql.close_cursor(q_cursor2);"+
        "  END LOOP;"+
        "  dbms_sql.close_cursor(q_cursor);"+
        " ? := enq_count;"+
        "   ? := deq_count;"+
        " end; "; 
      
      CallableStatement stmt = null;

      long enqCount = 0;
      long deqCount = 0;
      // Labelled APPROX_NOCACHE in the returned statistics.
      int queryMode = AQjmsDestinationStats.APPROX_NOCACHE;
      try {
        // A new CallableStatement on the session connection each call, closed in finally.
        stmt = s.getDBConnection().prepareCall(_query);
        // Upper-cased like queryGVStats; a null owner or name throws NullPointerException before
        // the block runs.
        stmt.setString(1, this.owner.toUpperCase());
        stmt.setString(2, this.name.toUpperCase());
        // The two out parameters match the last two placeholders, in the order enq_count then
        // deq_count.
        stmt.registerOutParameter(3, java.sql.Types.BIGINT);
        stmt.registerOutParameter(4, java.sql.Types.BIGINT);
        
        // The block runs under the session's monitor so it does not overlap other statements the
        // session serializes the same way.
        synchronized(s) {
          stmt.execute();
        }
        
        enqCount = stmt.getLong(3);
        deqCount = stmt.getLong(4);

        // Six-argument form carrying enqueue and dequeue counts, not a depth.
        AQjmsDestinationStats qs =
          new AQjmsDestinationStats(this.name,
                                    this.owner,
                                    this.type,
                                    enqCount,
                                    deqCount,
                                    queryMode);
        
        return qs;
      } 
      catch (SQLException _e) 
      {
          AQjmsException _ex = null;
          String st = null;

          // Error 942 here means one of the dictionary tables read in the block is not visible, so
          // the message lists the grants the owner needs.
          if (_e.getErrorCode () == 942) {
            st = "Grant select on system.aq$_queues, sys.aq$_dequeue_log_partition_map and sys.aq$_queue_partition_map to " + this.owner;
            _ex = new AQjmsException (st, _e);
                                         AQOracleDebug.traceEx (3,
                                                                "AQjmsDestination.getDepth: " + st, _e);
          }
          else {
            _ex = new AQjmsException (_e);
            AQOracleDebug.traceEx (3,
                                                "AQjmsDestination.getDepth", _e);
          }
          throw _ex;
      }
      finally {
        // Closing the statement also releases its out parameters; close failures are ignored so
        // the original outcome is kept.
        if (stmt != null) {
          try {
            stmt.close();
          }catch (Exception ex) {}
        }
      }
    }

    
    /**
     * Estimates enqueue and dequeue counts for a single-consumer sharded queue. It counts whole
     * subshards by arithmetic and scans only the newest subshard partition of each shard and
     * priority.
     */
    private synchronized AQjmsDestinationStats queryApproxProc(AQjmsSession s) 
      throws JMSException
    {

    // Binds 1 and 2 are the schema and queue name, 3 and 4 the out counts. It uses user_objects
    // and user_queue_tables, so the queue name must equal a queue table name in the connected
    // user's schema. A multi-consumer table raises the mapped error -25257, and subscriber id 0 is
    // used for the dequeue-log join.
    String _query = "Declare TYPE shard_info IS RECORD \n"+
       "(q_nummapped_subsh number,\n q_maxmapped_subsh number,\n"+
       " qpartname varchar2(128),\n qunbound_idx number, \n"+
       " lwm_subsh number, \n"+
       " dqlog_nummapped_subsh number, \n"+
       " dqlog_maxmapped_subsh number,\n"+
       " dqpartname varchar2(128),\n dqunbound_idx number,\n"+
       " dqflag number); \n"+
       " TYPE shard_arr IS TABLE OF shard_info INDEX BY VARCHAR2(32);\n"+
       "qschm  varchar2(120); \n"+
       "qname  varchar2(120); \n"+
       "enq_count number; \n"+
       "deq_count number; \n"+
       "shrd     shard_arr; \n"+
       "shrdelem shard_info; \n"+
       "q_cursor          integer; \n"+
       "sqlstmt varchar2(1024); \n"+
       "qdummy            integer; \n"+
       "qid        number; \n"+
       "qtid       number; \n"+
       "ismulti    number; \n"+
       "subshardSz number; \n"+
       "shrdid     number; \n"+
       "priority   number; \n"+
       "subshrdid  number; \n"+
       "subid      number; \n"+
       "lwm        number; \n"+
       "SUBSHROWS  number; \n"+
       "qpartname varchar2(128); \n"+
       "qUNBOUND_IDX number; \n"+
       "dqpartname varchar2(128); \n"+
       "dqflag number; \n"+
       "dqUNBOUND_IDX number; \n"+
       "itr varchar2(32); \n"+
       "multiplyFactor number; \n"+
       "strtDqSn number; \n"+
       "endDqSn number; \n"+
       "mcon_error   exception; \n"+
       "pragma exception_init (mcon_error, -25257); \n"+
       " begin \n"+
       "qschm := ?; \n"+
       "qname := ?;"+
       "enq_count := 0;\n"+
       "deq_count := 0;\n"+
       "select o.object_id, decode(qt.RECIPIENTS, 'SINGLE', 0, 1) into qtid, ismulti \n"+
       " from user_objects o, user_queue_tables qt\n"+
       " where o.OBJECT_NAME=qname and o.OBJECT_TYPE='TABLE' and o.OBJECT_NAME = qt.QUEUE_TABLE; \n"+
       " if ismulti = 1 then \n"+
       "   raise mcon_error; \n"+
       " else \n"+
       "  subid := 0; \n"+
       " end if; \n"+
       "select qid into qid from user_queues where name=qname; \n"+
       " dbms_aqadm.get_queue_parameter(qname, 'SUBSHARD_SIZE', subshardSz); \n"+
       " sqlstmt := \n"+
       "'select q.priority, q.shard, q.subshard, q.partname, q.unbound_idx, "+
       "dq.partname, dq.rowmarker, dq.unbound_idx \n"+
       " from sys.aq$_queue_partition_map q, sys.aq$_dequeue_log_partition_map dq \n"+
       " where q.queue = dq.queue(+) and q.partition# = dq.queue_part#(+) "+
       "and q.subshard = dq.subshard(+)  and q.queue = '|| qtid ||' and q.shard <> -1 "+
       "and  (dq.subscriber_id = '|| subid ||' or dq.subscriber_id is null)';\n"+
       "q_cursor := dbms_sql.open_cursor ; \n"+
       "dbms_sql.parse(q_cursor, sqlstmt, dbms_sql.v7) ; \n"+
       "dbms_sql.define_column(q_cursor, 1, priority); \n"+
       "dbms_sql.define_column(q_cursor, 2, shrdid); \n"+
       "dbms_sql.define_column(q_cursor, 3, subshrdid); \n"+
       "dbms_sql.define_column(q_cursor, 4, qpartname, 128); \n"+
       "dbms_sql.define_column(q_cursor, 5, qunbound_idx); \n"+
       "dbms_sql.define_column(q_cursor, 6, dqpartname, 128); \n"+
       "dbms_sql.define_column(q_cursor, 7, dqflag); \n"+
       "dbms_sql.define_column(q_cursor, 8, dqunbound_idx); \n"+
       "qdummy := dbms_sql.execute (q_cursor); \n"+
       "LOOP \n"+
       "  if (dbms_sql.fetch_rows(q_cursor) = 0) then exit; \n"+
       "  end if; \n"+
       "  dbms_sql.column_value(q_cursor, 1, priority); \n"+
       "  dbms_sql.column_value(q_cursor, 2, shrdid); \n"+
       "  dbms_sql.column_value(q_cursor, 3, subshrdid); \n"+
       "  dbms_sql.column_value(q_cursor, 4, qpartname); \n"+
       "  dbms_sql.column_value(q_cursor, 5, qunbound_idx); \n"+
       "  dbms_sql.column_value(q_cursor, 6, dqpartname); \n"+
       "  dbms_sql.column_value(q_cursor, 7, dqflag); \n"+
       "  dbms_sql.column_value(q_cursor, 8, dqunbound_idx); \n"+
       " if (not shrd.exists(shrdid || ',' || priority)) then \n"+
       "    shrdelem.q_nummapped_subsh := 1; \n"+
       "      shrdelem.q_maxmapped_subsh := subshrdid; \n"+
       "    shrdelem.qpartname := qpartname; \n"+
       "     shrdelem.qunbound_idx := qunbound_idx; \n"+
       "    shrdelem.lwm_subsh := 0; \n"+
       "    if (dqflag is null) then \n"+
       "      shrdelem.dqlog_nummapped_subsh := 0; \n"+
       "      shrdelem.dqlog_maxmapped_subsh := -1; \n"+
       "      shrdelem.dqpartname := ''; \n"+
       "      shrdelem.dqunbound_idx := 0; \n"+
       "      shrdelem.dqflag := 0; \n"+
       "    else \n"+
       "      shrdelem.dqlog_nummapped_subsh := 1; \n"+
       "      shrdelem.dqlog_maxmapped_subsh := subshrdid; \n"+
       "      shrdelem.dqpartname := dqpartname; \n"+
       "      shrdelem.dqunbound_idx := dqunbound_idx; \n"+
       "      shrdelem.dqflag := dqflag; \n"+
       "    end if; \n"+
       "    shrd(shrdid || ',' || priority) := shrdelem; \n"+
       "  else \n"+
       "   shrdelem := shrd(shrdid || ',' || priority); \n"+
       "      shrd(shrdid || ',' || priority).q_nummapped_subsh := shrdelem.q_nummapped_subsh + 1; \n"+
       "      if (shrdelem.q_maxmapped_subsh = -1 or shrdelem.q_maxmapped_subsh < subshrdid) then \n"+
       "        shrd(shrdid || ',' || priority).q_maxmapped_subsh := subshrdid; \n"+
       "        shrd(shrdid || ',' || priority).qpartname := qpartname; \n"+
       "        shrd(shrdid || ',' || priority).qunbound_idx := qunbound_idx; \n"+
       "      end if; \n"+
       "      if (dqflag is not null) then \n"+
       "        shrd(shrdid || ',' || priority).dqlog_nummapped_subsh := shrdelem.dqlog_nummapped_subsh + 1; \n"+
       "        if (shrdelem.dqlog_maxmapped_subsh = -1 or shrdelem.dqlog_maxmapped_subsh < subshrdid) then \n"+
       "         shrd(shrdid || ',' || priority).dqlog_maxmapped_subsh := subshrdid; \n"+
       "           shrd(shrdid || ',' || priority).dqpartname := dqpartname; \n"+
       "         shrd(shrdid || ',' || priority).dqunbound_idx := dqunbound_idx; \n"+
       "         shrd(shrdid || ',' || priority).dqflag := dqflag; \n"+
       "       end if; \n"+
       "     end if; \n"+
       " end if; \n"+
       "END LOOP; \n"+
       "itr := shrd.first; \n"+
       "while (itr is not null) \n"+
       "loop \n"+
       "  shrdelem := shrd(itr); \n"+
       "  if (shrdelem.q_nummapped_subsh > 0) then \n"+
       "    if (shrdelem.dqlog_nummapped_subsh > 0) then \n"+
       "     deq_count := deq_count + ((shrdelem.dqlog_nummapped_subsh -1) * subshardSz); \n"+
       "      if shrdelem.dqUnbound_Idx = -1 then \n"+
       "        multiplyFactor := 0; \n"+
       "      else \n"+
       "        multiplyFactor := shrdelem.dqUnbound_Idx; \n"+
       "      end if; \n"+
       "      strtDqSn := (0 + (subshardSz * (multiplyFactor))); \n"+
       "      endDqSn := (subshardSz + (subshardSz * (multiplyFactor))); \n"+
       "      sqlstmt := 'select count(*) from ' || qschm || '.AQ$_' || qname || '_L partition (' || "+
       " shrdelem.dqpartname || ')' \n"+
       "||' where flags = ' || shrdelem.dqflag || ' and seq_num >= ' || strtDqSn || ' and seq_num < ' || endDqSn; \n"+
       "      q_cursor := dbms_sql.open_cursor ; \n"+
       "      dbms_sql.parse(q_cursor, sqlstmt, dbms_sql.v7) ; \n"+
       "      dbms_sql.define_column(q_cursor, 1, subshrows); \n"+
       "      qdummy := dbms_sql.execute (q_cursor); \n"+
       "      LOOP \n"+
       "        if (dbms_sql.fetch_rows(q_cursor) = 0) then exit; \n"+
       "        end if; \n"+
       "        dbms_sql.column_value(q_cursor, 1, subshrows); \n"+
       "        deq_count := deq_count + subshrows; \n"+
       "      END LOOP; \n"+
       "      dbms_sql.close_cursor(q_cursor); \n"+
       "    end if; \n"+
       "    enq_count := enq_count + ((shrdelem.q_nummapped_subsh -1) * subshardSz); \n"+
       "    if shrdelem.qunbound_Idx = -1 then \n"+
       "      sqlstmt := 'select count(*) from ' || qschm || '.' || qname || ' partition (' || shrdelem.qpartname || ')'; \n"+
       "    else \n"+
       "      sqlstmt := 'select count(*) from ' || qschm || '.' || qname || ' partition (' || shrdelem.qpartname || ') \n "+
       "where subshard = ' || shrdelem.q_maxmapped_subsh; \n"+
       "   end if; \n"+
       "    q_cursor := dbms_sql.open_cursor ; \n"+
       "    dbms_sql.parse(q_cursor, sqlstmt, dbms_sql.v7) ; \n"+
       "    dbms_sql.define_column(q_cursor, 1, subshrows); \n"+
       "    qdummy := dbms_sql.execute (q_cursor); \n"+
       "    LOOP \n"+
       "      if (dbms_sql.fetch_rows(q_cursor) = 0) then exit; \n"+
       "      end if; \n"+
       "      dbms_sql.column_value(q_cursor, 1, subshrows); \n"+
       "      enq_count := enq_count + subshrows; \n"+
       "    END LOOP; \n"+
       "    dbms_sql.close_cursor(q_cursor); \n"+
       "  end if; \n"+
       "  itr := shrd.next(itr); \n"+
       "end loop; \n"+
       " ? := enq_count; \n"+
       "  ? := deq_count; \n"+
       "end;";  
    
    CallableStatement stmt = null;

    long enqCount = 0;
    long deqCount = 0;
    // Labelled APPROX_NOCACHE, the mode queryStats maps to this method.
    int queryMode = AQjmsDestinationStats.APPROX_NOCACHE;
    try {
      // Prepared fresh each call and closed in finally, so the long block text is sent on every
      // invocation.
      stmt = s.getDBConnection().prepareCall(_query);
      // Upper-cased bind values; a null owner or name throws NullPointerException before the block
      // runs.
      stmt.setString(1, this.owner.toUpperCase());
      stmt.setString(2, this.name.toUpperCase());
      // Out parameters 3 and 4 receive enq_count and deq_count in that order.
      stmt.registerOutParameter(3, java.sql.Types.BIGINT);
      stmt.registerOutParameter(4, java.sql.Types.BIGINT);
      
      // Runs under the session's monitor, with this destination's monitor already held by the
      // synchronized method.
      synchronized(s) {
        stmt.execute();
      }
      
      // Each count is the sum over all shard,priority keys; a queue with no mapped partitions
      // returns 0 and 0.
      enqCount = stmt.getLong(3);
      deqCount = stmt.getLong(4);
      
      AQjmsDestinationStats qs =
        new AQjmsDestinationStats(this.name,
                                  this.owner,
                                  this.type,
                                  enqCount,
                                  deqCount,
                                  queryMode);
      
      return qs;
    } 
    catch (SQLException _e) 
    {
      AQjmsException _ex = null;
      String st = null;

      // 942 means a partition-map table is not visible to the owner, and the message names both
      // tables to grant.
      if (_e.getErrorCode () == 942) {
        st = "Grant select on sys.aq$_dequeue_log_partition_map and sys.aq$_queue_partition_map to " + this.owner;
        _ex = new AQjmsException (st, _e);
        AQOracleDebug.traceEx (3,
                               "AQjmsDestination.getDepth: " + st, _e);
      }
      else {
        // Any other error, including the -25257 raised for multi-consumer queue tables, is wrapped
        // unchanged.
        _ex = new AQjmsException (_e);
        AQOracleDebug.traceEx (3,
                               "AQjmsDestination.queryApproxProc", _e);
      }
      throw _ex;
    }
    finally {
      // Closes the statement and ignores close failures so the original exception or result is
      // kept.
      if (stmt != null) {
        try {
          stmt.close();
        }catch (Exception ex) {}
      }
    }
  }
}
