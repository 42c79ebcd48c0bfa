/*
 * A background thread waits a pool's configured time after its last close and then deletes the
 * pool unless it was taken again. run sleeps in slices of waitBreak seconds and checks the abort
 * flag after each one; incUseCount sets that flag through abortCleanup. After the wait it rechecks
 * the use count under the poolMap lock and then lockMgr, the same order closePool uses, and
 * deletes the pool only if the count is still zero.
 */
package oracle.jms;

class AQjmsUcpClnT extends Thread 
{
    	private final AQjmsUcpDs clnPool;
    	/**
    	 * This field is volatile so that abortCleanup, called from a getPool thread, is seen by
    	 * the sleeping thread at its next check.
    	 */
    	volatile boolean abort = false;
    	/**
    	 * Length of one sleep slice in seconds; totalWait is the whole delay, taken from the
    	 * wrapper.
    	 */
    	int waitBreak = 10;
    	int totalWait = 10;

    	AQjmsUcpClnT(AQjmsUcpDs pPool) 
    	{
        	this.clnPool = pPool;
        	totalWait = this.clnPool.getWaitTime();
        	try
        	{
            		waitBreak = Integer.parseInt("10");
        	}
        	catch (Exception e)
        	{
            		waitBreak = 10;
        	}
    	}    

    	void abortCleanup() 
    	{
        	this.abort = true;
    	}    

    	public void run() 
    	{
        	int timeLeft = totalWait;
        	String ucpPlName = this.clnPool.getPoolDataSource().getConnectionPoolName();

        	try
        	{
            		while (timeLeft > 0) 
            		{
                		try
                		{
                    			// Each slice is waitBreak seconds or whatever time remains; for
                    			// example, totalWait 25 gives sleeps of 10, 10 and 5 seconds,
                    			// after which timeLeft is -5 and the loop ends.
                    			Thread.sleep(((timeLeft > waitBreak) ? waitBreak : timeLeft) * 1000);
                    			timeLeft = timeLeft - waitBreak;

                    			if (abort)
                    			{
                                        AQjmsOracleDebug.trace(
						3,
                                        	"AQjmsUcpClnT.run",
                                        	"Pool with Key = " + ucpPlName +
                                        	" back in use. ");

                        			return;
                    			}
                		}
                		catch (Exception e4)
                		{
                		}
            		}

            		synchronized (AQjmsUcp.poolMap)
            		{
				// A count raised during the wait, by getPool, keeps the pool; the check is
				// repeated under lockMgr.
				if ((clnPool.getUseCount() > 0))
				{
				}
				else 
				synchronized (AQjmsUcp.lockMgr)
				{
					if ((clnPool.getUseCount() > 0))
					{
					}
					else 
					{
	                			AQjmsOracleDebug.trace(3,
							"AQjmsUcpClnT.run",
	                                        	"Deleting Pool with Key = " + 
						this.clnPool.getPoolDataSource().getConnectionPoolName());
	              				AQjmsUcp.deletePool(ucpPlName);
					}
				}
            		}
        	}
        	catch (Exception e1)
        	{
            		AQjmsOracleDebug.traceEx(3,
                                "AQjmsUcpClnT.run Exception while Self Destroying Pool, UcpKey  "
                                + ucpPlName, e1);
        	}
	} 
}
