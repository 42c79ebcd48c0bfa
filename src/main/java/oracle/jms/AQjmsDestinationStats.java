package oracle.jms;

import java.util.Date;

/** 
 * An <code>AQjmsDestinationStats</code> object contains the aggregated information
 * for a queue or topic. Information can be retrieved from a AQjmsDestinationStats 
 * object by calling the getter methods: getDepth(), getEnqueueCount(), 
 * getDequeueCount(), getExpiredCount(), getStatsDate() and getStatsTimeMills() 
 * (Please see below).
 */
public class AQjmsDestinationStats
{
  /**
   * Immutable snapshot; all values, including the capture time, are fixed at construction.
   */
  private final String queueName;
  private final String ownerName;
  private final long   enqueueCount;
  private final long   dequeueCount;
  private final long   expCount;
  private final long   statTimeInMillis;
  private final Date   statDate;
  private final long   queueDepth;
  private final int    type;
  private final int    mode;

  /**
   * Collection modes recorded with the snapshot; this class only stores the value and does not
   * check it.
   */
  public static final int APPROX_CACHE      = 1;
  public static final int APPROX_NOCACHE    = 2;
  public static final int EXACT             = 3;
  public static final int APPROX_NOCACHE_EXCLUDE_ROLLBACK = 4;
  public static final int EXACT_FULL        = 5;

  /**
   * Creates new AQjmsDestinationStats object.
   *
   * @param queueName   Name of the queue for which statistics was collected.
   * @param ownerName   Database schema where the queue resides.
   * @param type        Destination type; 10 for a queue, 20 for a topic.
   * @param enqueue     Total number of messages enqueued at the time of measurement.
   * @param dequeue     Total number of messages dequeued at the time of measurement.
   * @param mode        Statistics collection mode.
   *
   */
  AQjmsDestinationStats(String queueName,
                        String ownerName,
                        int    type,
                        long   enqueue, 
                        long   dequeue,
                        int    mode)
  {
    this.queueName       = queueName;
    this.ownerName       = ownerName; 
    this.type            = type;
    this.enqueueCount    = enqueue;
    this.dequeueCount    = dequeue;
    // Depth is derived as enqueued minus dequeued, for example 120 - 100 = 20. It is not clamped,
    // so it can be negative if the counts are inconsistent.
    this.queueDepth      = this.enqueueCount - this.dequeueCount;
    // The millisecond time and the Date are read separately and may differ by a few milliseconds.
    this.statTimeInMillis = System.currentTimeMillis();
    this.statDate        = new Date();
    this.mode            = mode;
    this.expCount        = 0;
  }
  /**
   * Creates a new AQjmsDestinationStats object.
   *
   * @param queueName Name of the queue for which statistics was collected.
   * @param ownerName Database schema where the queue resides.
   * @param type      Destination type; 10 for a queue, 20 for a topic.
   * @param enqueue   Total number of messages enqueued at the time of measurement.
   * @param dequeue   Total number of messages dequeued at the time of measurement.
   * @param expired   Number of messages expired at the time of measurement.
   * @param mode      Statistics collection mode.
   *
   */
  AQjmsDestinationStats(String queueName,
                        String ownerName,
                        int    type,
                        long   enqueue, 
                        long   dequeue,
                        long    expired,
                        int     mode)
  {
    this.queueName        = queueName;
    this.ownerName        = ownerName; 
    this.type             = type;
    this.enqueueCount     = enqueue;
    this.dequeueCount     = dequeue;
    this.expCount         = expired;
    // Expired messages are also subtracted, for example 120 - 100 - 5 = 15.
    this.queueDepth       = this.enqueueCount - this.dequeueCount - this.expCount;
    this.statTimeInMillis = System.currentTimeMillis();
    this.statDate         = new Date();
    this.mode             = mode;
  }

  /**
   * Creates new AQjmsDestinationStats object.
   *
   * @param queueName   Name of the queue for which statistics was collected.
   * @param ownerName   Database schema where the queue resides.
   * @param type        Destination type; 10 for a queue, 20 for a topic.
   * @param depth       Total number of messages in queue at time of measurement.
   * @param mode        Statistics collection mode.
   *
   */
  AQjmsDestinationStats(String queueName,
            		String ownerName,
            		int    type,
            		long   depth,
            		int    mode)
  {
    this.queueName       = queueName;
    this.ownerName       = ownerName; 
    this.type            = type;
    // Only the depth is known in this form, so the enqueue, dequeue and expired counts read as 0.
    this.enqueueCount    = 0;
    this.dequeueCount    = 0;
    this.queueDepth      = depth;
    this.statTimeInMillis = System.currentTimeMillis();
    this.statDate        = new Date();
    this.mode            = mode;
    this.expCount        = 0;
  }

  /**
   * Mode used when the caller does not choose one.
   */
  static final int DEFAULT_MODE = EXACT;
  /**
   * Gets the depth of the queue at the time of measurement.
   * @return The depth of the queue at the time of measurement.
   */
  public long getDepth()
  {
    return this.queueDepth;
  }

  /**
   * Gets the number of messages enqueued at the time of measurement.
   * @return The number of messages enqueued at the time of measurement. 
   */
  public long getEnqueueCount()
  {
    return this.enqueueCount;
  }
  /**
   * Gets the number of messages dequeued at the time of measurement.
   * @return Specifies the number of messages dequeued at the time of measurement. 
   */
  public long getDequeueCount()
  {
    return this.dequeueCount;
  }
  /**
   * Gets the number of messages expired at the time of measurement.
   *
   * @return  number of messages expired at the time of measurement.
   */
  public long getExpiredCount()
  {
    return this.expCount;
  }

  /**
   * Gets the time of measurement.
   *
   * @return Specifies the time of measurement in milliseconds since the epoch.
   */
  public long getStatsTimeMills()
  {
    return statTimeInMillis;
  }

  /**
   * Gets the time of measurement
   *
   * @return Specifies the time of measurement.
   */
  public Date getStatsDate()
  {
    // The stored Date is returned directly, so a caller that changes it changes this snapshot's
    // date.
    return statDate;
  }

  /**
   * Gets true if this statistics object is a queue.
   *
   * @return    true if this statistics object is a queue.
   * 
   */
  public boolean isQueue()
  {
    // Type codes: 10 is a queue and 20 a topic; any other value makes both isQueue and isTopic
    // false.
    return type == 10;
  }

  /**
   * Gets true if this statistics object is a topic.
   *
   * @return  true if this statistics object is a topic.
   */
  public boolean isTopic()
  {
    return type == 20;
  }
}
