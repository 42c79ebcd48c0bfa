package oracle.jms;

import javax.jms.Message;

/**
 * Paces a message listener's worker: it learns of each receive, and of each exception met while
 * receiving (location 1) or in the listener (location 2), and tells how long to wait before the
 * next receive.
 */
interface DispatchScheduler
{
    /** Milliseconds to wait before the next receive; 0 for none. */
    long getNextSleepTime();

    /** The message just received, or null when there was none. */
    void feedData(Message msg);

    /**
     * Takes an exception. loc is 1 or 2, as the interface comment gives.
     */
    void feedException(int loc, Exception e);
}
