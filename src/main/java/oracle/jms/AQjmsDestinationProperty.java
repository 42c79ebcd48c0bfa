package oracle.jms;

import java.io.Serializable;

/**
 * Attributes of a queue: how often and after how long a rolled-back message is retried, how long
 * a processed message is kept, a comment, and whether the queue is sharded (never, for a queue of
 * this provider).
 */
public class AQjmsDestinationProperty implements Serializable
{
    /**
     * Defaults: five retries, no delay between them, and processed messages not kept.
     */
    private int maxRetries = 5;
    private double retryInterval = 0;
    private double retentionTime = 0;
    private String comment = null;
    /**
     * Has no setter, so it stays false.
     */
    private boolean sharded = false;

    public int getMaxRetries()
    {
        return maxRetries;
    }

    public void setMaxRetries(int maxRetries)
    {
        this.maxRetries = maxRetries;
    }

    /** Seconds between retries. */
    public double getRetryInterval()
    {
        return retryInterval;
    }

    public void setRetryInterval(double retryInterval)
    {
        this.retryInterval = retryInterval;
    }

    /** Seconds a processed message is kept. */
    public double getRetentionTime()
    {
        return retentionTime;
    }

    public void setRetentionTime(double retentionTime)
    {
        this.retentionTime = retentionTime;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    boolean isSharded()
    {
        return sharded;
    }
}
