/*
 * Wraps one shared pool together with the number of callers holding it, the password it was built
 * with and its delayed-cleanup settings. incUseCount and decUseCount are synchronized on the
 * wrapper. Raising the count also aborts and drops the pending cleanup thread that selfDestruct
 * started.
 */
package oracle.jms;

import oracle.ucp.jdbc.PoolDataSource;

class AQjmsUcpDs
{
        private PoolDataSource pds;
        private int useCount;
        private boolean isXA;
        // the password the pool was made with; a caller with another one does not get the pool
        final String password;

        boolean delayedCleanup = false;
        /**
         * Seconds the cleanup thread waits; it is read when the thread is constructed, so a later
         * change does not affect a thread already started.
         */
        int waitTime = 0;

        AQjmsUcpClnT clnT = null;

        AQjmsUcpDs(PoolDataSource pds, boolean isXA, String password)
        {
                this.pds = pds;
                this.isXA = isXA;
                this.password = password;
        }

        synchronized int incUseCount()
        {
                useCount = useCount + 1;
                if (clnT != null)
                {
                    clnT.abortCleanup();
                    clnT = null;
                }

                return useCount;
        }

        synchronized int decUseCount()
        {
                if (useCount > 0)
                  useCount = useCount - 1;
                return useCount;
        }

        void selfDestruct()
        {
            // Each call starts a new thread; incUseCount aborts and forgets only the latest one.
            clnT = new AQjmsUcpClnT(this);
            clnT.start();
        }

        int getUseCount()
        {
                return useCount;
        }

        PoolDataSource getPoolDataSource()
        {
                return pds;
        }

        void setDelayedCleanup(boolean d)
        {
                delayedCleanup = d;
        }

        void setWaitTime(int s )
        {
                waitTime = s;
        }

        int getWaitTime()
        {
                return waitTime; 
        }
}
