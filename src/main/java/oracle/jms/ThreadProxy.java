package oracle.jms;

/**
 * Starts a message listener's worker on a thread of the caller's own, for a caller that manages
 * its threads (an application server).
 */
interface ThreadProxy
{
    /** Starts the worker on a thread and returns that thread. */
    Thread launch(Runnable worker) throws Exception;
}
