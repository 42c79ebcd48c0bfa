/*
 * Shares connection pools among callers by keying each pool on user, URL and XA flag, counting how
 * many callers hold it, and destroying it once that count falls to zero. getPool first looks in
 * poolMap under the map's own lock. On a miss it takes lockMgr, creates the pool manager once,
 * checks the map again, builds and starts a pool from system properties in initializePool, and
 * registers it with a use count of one. closePool lowers the count and, at zero, either deletes
 * the pool at once through deletePool or hands it to a delayed cleanup thread. Where both locks
 * are held they are taken in the order poolMap, then lockMgr.
 */
package oracle.jms;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import oracle.ucp.UniversalConnectionPoolAdapter;
import oracle.ucp.UniversalConnectionPoolException;
import oracle.ucp.admin.UniversalConnectionPoolManager;
import oracle.ucp.admin.UniversalConnectionPoolManagerImpl;
import oracle.ucp.jdbc.PoolDataSource;
import oracle.ucp.jdbc.PoolDataSourceFactory;

public class AQjmsUcp 
{
    	/**
    	 * Pool manager shared by every pool; it is created lazily under lockMgr on the first
    	 * getPool that misses the map, and is then used by initializePool and deletePool.
    	 */
    	static UniversalConnectionPoolManager mgr = null;
	/**
	 * Guards creation of mgr and the create-or-reuse step of getPool; closePool and the cleanup
	 * thread take it inside the poolMap lock before deleting a pool.
	 */
	static Object lockMgr = new Object();

    	/**
    	 * Maps the exact upper-case value of the system property oracle.jms.ucp.trace to a logging
    	 * level; any other value, lower case included, leaves the manager's level unchanged.
    	 */
    	static final HashMap<String, Level> traceLevelMap;
    	/**
    	 * Maps each pool key to its wrapper; an entry exists from successful creation until
    	 * deletePool removes it, and closePool looks it up by the pool's connection pool name,
    	 * which equals the key.
    	 */
    	static ConcurrentHashMap<String, AQjmsUcpDs> poolMap;

    	static  
    	{
        	traceLevelMap = new HashMap<String, Level>();
        	traceLevelMap.put("ALL", Level.ALL);
        	traceLevelMap.put("CONFIG", Level.CONFIG);
        	traceLevelMap.put("FINE",Level.FINE);
        	traceLevelMap.put("FINER",Level.FINER);
        	traceLevelMap.put("FINEST",Level.FINEST);
        	traceLevelMap.put("INFO",Level.INFO);
        	traceLevelMap.put("OFF",Level.OFF);
        	traceLevelMap.put("SEVERE",Level.SEVERE);
        	traceLevelMap.put("WARNING",Level.WARNING);
        	poolMap = new ConcurrentHashMap<String, AQjmsUcpDs>(2);
    	}

	/**
	 * Only static members are used; no instances are made.
	 */
	private AQjmsUcp() {} 

    	/**
    	 * Wraps the user and password in a Properties object and delegates; a null user or
    	 * password makes Properties.put throw NullPointerException rather than return null.
    	 */
    	public static PoolDataSource getPool(String url, String user, 
		String pw, boolean isXA )
    	{
    		Properties properties = new Properties();
		properties.put("user", user);
		properties.put("password", pw);
    		return getPool(url, properties, isXA);
	}

    	/**
    	 * Returns null when no user property is set, when pool creation fails, or when the pool of
    	 * that user and URL was made with another password. Each non-null return must be matched
    	 * by one closePool.
    	 */
    	public static PoolDataSource getPool(String url, 
		Properties properties, boolean isXA)
    	{
		PoolDataSource ucp_pds = null;
        	String user = properties.getProperty("user");

        	if(user == null)
		{
			return null;
		}

        	// The user and URL are lower-cased in the key, so keys that differ only in case share a
        	// pool. For example user "Scott", URL "jdbc:x" with XA gives "scott_jdbc:x_XA". The pool
        	// is given the URL as the caller wrote it.
        	user = user.toLowerCase();
        	String ucpPlName = user +  "_" + url.toLowerCase() + (isXA ? "_XA" : "");

        	// Fast path: reuses an existing pool without touching lockMgr; any exception here is
        	// ignored and falls through to the slow path, which checks the map again.
        	try
        	{
            		synchronized (poolMap) 
            		{
            			AQjmsUcpDs ucpds1;
            			if ((ucpds1 = poolMap.get(ucpPlName)) != null)
            			{
                            		// Objects.equals treats two null passwords as equal, so a pool
                            		// made without a password is shared with other callers that
                            		// also give none.
                            		if (!Objects.equals(ucpds1.password, properties.getProperty("password")))
                            			return null;
                            		// Counting the new use also cancels any pending delayed
                            		// cleanup of this pool.
                            		ucpds1.incUseCount();
                            		return ucpds1.getPoolDataSource();
            			}
            		}
        	}
        	catch (Exception e)
        	{
        		// doesn't matter here
        	}
        
        	AQjmsUcpDs ucpds;
        	try
        	{
        		// Holding lockMgr across the second map check and the creation means two callers
        		// who miss the fast path for the same key cannot both create a pool.
        		synchronized (lockMgr)
        		{
				// The manager and its trace level are set up once per process, on the first
				// slow-path call.
				if(mgr == null)
            			{
                			mgr = 
					UniversalConnectionPoolManagerImpl.
						getUniversalConnectionPoolManager();

               				Level oraLevel = null;
               				String traceLevel = null;
                			traceLevel = System.getProperty(
					"oracle.jms.ucp.trace");

               				// An unknown level name gives null from the map and is skipped; an
               				// exception from setLogLevel is traced and does not stop pool
               				// creation.
               				if (traceLevel != null)
						try
               					{
                        				oraLevel =
                                				traceLevelMap.get(traceLevel);
                        				if (oraLevel != null)
						       	{
                                				mgr.setLogLevel(oraLevel);
                        				}
               					}
               					catch (Exception e)
               					{
                        				AQjmsOracleDebug.traceEx(
							3,
							"AQjmsUcp.getPool: " +
							"Failed to set "+
							"UCP Tracing to " + 
							traceLevel, e);
               					}
            			}
            
            			// Second check under lockMgr, since another caller may have registered
            			// this key after the fast path missed.
            			if ((ucpds = poolMap.get(ucpPlName)) == null) 
            			{

               				// The initial pool size comes from oracle.jms.ucp.initsize, default 1;
               				// a non-numeric value throws NumberFormatException, which the outer
               				// handler traces before returning null.
               				int initSize = 
							Integer.parseInt(System.
							getProperty("oracle.jms.ucp.initsize", "1"));

                			AQjmsOracleDebug.trace(
						3,
						"AQjmsuCP.getPool",
						"Creating UCP Pool with Key " +
						ucpPlName +
						"\n Requeted Size = " 
						+ initSize);

				// Times creation for the trace; the integer division by 1000 reports whole
				// seconds, so 1999 ms shows as 1.
				long st =  System.currentTimeMillis();
                			ucp_pds = initializePool(url, 
					properties.getProperty("user"),
                                	properties.getProperty("password"), 
					initSize, isXA, ucpPlName);

                			if (ucp_pds != null)
                			{
	
               					long end = System.currentTimeMillis();
	
	               				AQjmsOracleDebug.trace(
						3,
	                                        "AQjmsuCP.getPool",
        		                        "UCP Pool Created. " +
					"Time Taken ="  +
					(end - st)/1000 
					+" Seconds. \n Available Sessions= " 
					+ ucp_pds.
						getAvailableConnectionsCount());

						// The wrapper keeps the password so that later callers can be compared
						// against it on reuse.
						ucpds = 
						new AQjmsUcpDs(ucp_pds, isXA, properties.getProperty("password"));

						try
						{
							// Delayed cleanup decides whether closePool destroys the pool at once
							// or after a wait on a background thread.
							boolean delayClean = false;
							String delayStr = 
								System.
								getProperty
								("oracle.jms.ucp.delay.clean");
							// Without oracle.jms.ucp.delay.clean, delay is chosen when fast
							// connection failover is on or a minimum pool size is set; when the
							// property is given, its boolean value alone decides, so any value
							// other than true (case ignored) turns delay off.
							if (delayStr == null) 
                                                	{
								if (ucp_pds.
									getFastConnectionFailoverEnabled() 
                                                        		|| 
									ucp_pds.
									getMinPoolSize() > 0
                                                        		|| 
									Boolean.
									parseBoolean(
									"false"))
                                                		{
                                                        		delayClean=true;
                                                		}
                                        		}
                                        		else
                                        		{
                                                		delayClean =
                                                       			Boolean.
								parseBoolean
								(delayStr);
                                        		}

							if (delayClean)
                                                	{
                                                		// The wait is oracle.jms.ucp.clean.wait seconds,
                                                		// default 10; a bad number is caught below before
                                                		// setDelayedCleanup runs, so the pool is kept
                                                		// without delayed cleanup.
                                                		int wt = 
							Integer.
							parseInt(System.
							getProperty("oracle.jms.ucp.clean.wait", 
                                                                	"10"));
                                                		ucpds.setDelayedCleanup(true);
                                                		ucpds.setWaitTime(wt);
                                        		}
						}
						catch (Exception e11) 
						{
                                        		AQjmsOracleDebug.
							traceEx(
							3,
                                            		"AQjmsUcp.getPool: "+
							"setDelayedCleanup ", 
							e11);
                                		}

			        		// Registration and the first count both happen under lockMgr, so a
			        		// second creator waiting on that lock finds the entry on its own map
			        		// check.
			        		poolMap.put(ucpPlName, ucpds);
				
			  			ucpds.incUseCount();
                			}
                			else
                			{
                        			AQjmsOracleDebug.trace(
							3,
							"AQjmsuCP.getPool",
							"Failed to create "+
							"ucp pool ");
                        			// initializePool has already traced the cause; nothing is
                        			// registered, so a later call tries creation again.
                        			return null;
                			}

            			}
            			else
            			{
                			// Same password rule as the fast path, applied when the pool was
                			// registered between the two checks.
                			if (!Objects.equals(ucpds.password, properties.getProperty("password")))
                				return null;
                			ucpds.incUseCount();
            			}

        		}

        	}
        	catch (Exception e)
        	{
                	// Any exception in the slow path, such as a bad size property or a manager
                	// failure, is traced and yields null.
                	AQjmsOracleDebug.traceEx(
				3,
				"AQjmsUcp.getPool ", e);
                	return null;
		}

        	// This is either the newly created pool or the one found on the second check.
        	return ucpds.getPoolDataSource(); 
    	}

    	/**
    	 * Gives back one use of a pool obtained from getPool; a null pool is ignored. When the
    	 * count drops to zero the pool is destroyed now or scheduled for destruction, and
    	 * exceptions inside the locked section, destroy failures included, are traced and not
    	 * rethrown.
    	 */
    	public static void closePool(PoolDataSource pool) throws Exception
    	{
        	if (pool == null) return;

        	// initializePool set the pool name to the map key, so this name finds the wrapper.
        	String ucpPlName = pool.getConnectionPoolName();

        	try
        	{
            		synchronized (poolMap) 
            		{
				AQjmsUcpDs ucpds = poolMap.get(ucpPlName);
                		// decUseCount stops at zero, so extra closes leave the count at zero
                		// instead of making it negative.
                		int count = ucpds.decUseCount();

                		AQjmsOracleDebug.trace(
				3,
				"AQjmsUcp.closePool",
				"Ucp Key = " + ucpPlName 
				+ "\n Use Count "	
				+ count  
				+ " Available Connections "
                        	+ pool.getAvailableConnectionsCount() 
				+ " Borrowed Connections "
                		+ pool.getBorrowedConnectionsCount());

				// Zero means no holder remains; for example, two getPool calls followed by two
				// closePool calls give counts 1 and then 0, and only the second close reaches this
				// point.
				if  (count == 0)
                		{       
                			synchronized (lockMgr)
					{
					   	// Checked again under lockMgr, since the slow path of getPool may have
					   	// raised the count between the decrement and this lock; a raised count
					   	// keeps the pool.
					   	if ((ucpds.getUseCount() > 0))
					   	{
						}
					   	else 
						{ 
							// With delayed cleanup the pool stays in the map while the cleanup
							// thread waits, so a getPool in that time reuses it and cancels the
							// thread.
							if (ucpds.delayedCleanup)
							{
					   			AQjmsOracleDebug.
									trace(3,
                 					       "AQjmsUcp.closePool",
			                 		       "Ucp Key = " +
							ucpPlName +
                        					"\n Poll will be destroyed in "
                        					+ ucpds.
								getWaitTime());
							 	ucpds.selfDestruct();
							}
							else
							{
            							// Without delayed cleanup the pool is removed and
            							// destroyed at once.
            							deletePool(ucpPlName);
							}
                				}
					}	
            			}
        		}
    		}
    		catch (Exception e1)
    		{
            		AQjmsOracleDebug.traceEx(
				3,
				"AQjmsuCP.closePool Exception while "
				+ "Destroying Pool, UcpKey  "
				+ ucpPlName, e1);
    		}
    		return;
	} 
	
    	/**
    	 * Builds a pool data source from the given credentials and system properties, registers it
    	 * with mgr and starts it, returning null on any failure; mgr must already exist, which
    	 * getPool ensures before calling.
    	 */
    	private static PoolDataSource initializePool( String url, 
		String user, String password, int initSize,
                boolean isXa, String poolName) throws SQLException, 
						UniversalConnectionPoolException
	{
		PoolDataSource ucp_pds = null;

	    	try
	    	{
            		// When oracle.ucp.MaxInitThreads is unset or empty it is set process-wide to a
            		// quarter of the initial size, at least 1; for example, initSize 10 gives 2
            		// and initSize 3 gives 1.
            		String sMaxThr = System.getProperty("oracle.ucp.MaxInitThreads");

            		if ((sMaxThr == null) || (sMaxThr.equals("")))
            		{
               			 int maxThreads = initSize / 4;
               			 maxThreads = Math.max(maxThreads, 1);

               			System.setProperty("oracle.ucp.MaxInitThreads", "" + maxThreads);
               			sMaxThr = "" + maxThreads;
            		}

            		// XA and non-XA pools differ only in the data source type and the connection
            		// factory class.
            		if (isXa) 
            		{
                		ucp_pds = PoolDataSourceFactory.getPoolXADataSource();
                		ucp_pds.setConnectionFactoryClassName("oracle.jdbc.xa.client.OracleXADataSource");
            		}
            		else 
            		{
                		ucp_pds =  PoolDataSourceFactory.getPoolDataSource();
                		ucp_pds.setConnectionFactoryClassName("oracle.jdbc.pool.OracleDataSource");
            		}

            		ucp_pds.setUser(user);
            		ucp_pds.setPassword(password);
            		ucp_pds.setURL(url);
            		ucp_pds.setInitialPoolSize(initSize);
            		// The pool name is the map key, which closePool relies on to find the wrapper.
            		ucp_pds.setConnectionPoolName(poolName);
            		ucp_pds.setValidateConnectionOnBorrow(true);
            
			// inactiveTimeout and reuseCount are declared outside their try blocks only so the final trace can
			// show them.
			int inactiveTimeout = 0;
            		// Each optional setting is read and applied in its own try, so a bad value is
            		// traced and the pool is still built with the other settings.
            		try
            		{
                		inactiveTimeout = Integer.parseInt(System.getProperty("oracle.jms.ucp.inactivetimeout", "0"));
                		ucp_pds.setInactiveConnectionTimeout(inactiveTimeout);
            		}
            		catch (Exception ee1) 
            		{ 
				AQjmsOracleDebug.traceEx(
					3,
					"AQjmsuCP.initializePool Exception while setting INACTIVE CONNECTION TIMEOUT. UcpKey:  " 
					+ poolName, ee1);
			}

            		int reuseCount = 0;
            		try
            		{
                		reuseCount = Integer.parseInt(System.getProperty("oracle.jms.ucp.reusecount", "0"));
                		ucp_pds.setMaxConnectionReuseCount(reuseCount);
            		}
            		catch (Exception ee2) 
            		{
				AQjmsOracleDebug.traceEx(
					3,
					"AQjmsuCP.initializePool Exception while setting CONNECTION REUSE COUNT. UcpKey:  " 
					+ poolName, ee2);
			}

            		try
            		{
                		int minSize = Integer.parseInt(System.getProperty("oracle.jms.ucp.minsize", "0"));
                		// A minimum size of 0 or less leaves the pool's own default.
                		if (minSize > 0)
                		{
                    			ucp_pds.setMinPoolSize(minSize);
                		}
				
            		}
            		catch (Exception ee3) 
            		{ 
				AQjmsOracleDebug.traceEx(
					3,
					"AQjmsuCP.initializePool Exception while setting MIN POOl SIZE. UcpKey  " + poolName, ee3);
			}

            		try
            		{
               			 int maxSize = Integer.parseInt(System.getProperty("oracle.jms.ucp.maxsize", 
						AQjmsConstants.DEFAULT_UCPMAXSIZE));
               			 // Integer.MAX_VALUE leaves the pool's own maximum; any smaller value,
               			 // from oracle.jms.ucp.maxsize or the AQjmsConstants default, is applied.
               			 if (maxSize < Integer.MAX_VALUE)
               			 {
                    			ucp_pds.setMaxPoolSize(maxSize);
               			 }
            		}
            		catch (Exception ee4) 
			{ 
				AQjmsOracleDebug.traceEx(
                                	3,
                                	"AQjmsuCP.initializePool Exception while "
					+ "setting MAX POOL SIZE. UcpKey  " + poolName, ee4);
			}

            		try
            		{
                		// Fast connection failover follows oracle.jms.ucp.fcf, but setting
                		// oracle.jms.ons.config also turns it on whatever that flag says.
                		ucp_pds.setFastConnectionFailoverEnabled(Boolean.
					parseBoolean(System.getProperty(	
					"oracle.jms.ucp.fcf", "false")));

                		String onsConfStr = null;
				onsConfStr = System.getProperty("oracle.jms.ons.config");
                		if (onsConfStr != null) 
                		{
                    			ucp_pds.setONSConfiguration(onsConfStr);
                    			ucp_pds.setFastConnectionFailoverEnabled(true);
                		}
            		}
            		catch (Exception ff) 
			{ 
				AQjmsOracleDebug.traceEx(
					3,
					"AQjmsuCP.initializePool Exception while setting Fast Connection Failover. UcpKey  " + poolName, ff);
			}

            		// A pool that fails to be created or started is logged and null is returned; one
            		// that was created but did not start is destroyed, so its name is free again.
            		mgr.createConnectionPool((UniversalConnectionPoolAdapter)ucp_pds);
            		try
            		{
            			mgr.startConnectionPool(ucp_pds.getConnectionPoolName());
            		}
            		catch (Exception es)
            		{
            			mgr.destroyConnectionPool(poolName);
            			throw es;
            		}

            		AQjmsOracleDebug.trace(3,
                                  		"AQjmsuCP.initializePool: Created ",  
                                  		"Pool Name = " + poolName + 
                   				"\n  Available Connections " + ucp_pds.getAvailableConnectionsCount()
                   				+ " Borrowed Connections " + ucp_pds.getBorrowedConnectionsCount()
                   				+ " UCP Creator Threads " + sMaxThr
						+ " Inactive Time Out " + inactiveTimeout
						+ " ReUse Count " + reuseCount);
	    	}
	    	catch (Exception ee) 
	    	{ 
			AQjmsOracleDebug.traceEx(
                                	3,
                                	"AQjmsuCP.initializePool Exception while "
					+ "creating Pool, UcpKey  " + poolName, ee);
			ucp_pds = null;
	    	}

	    	return ucp_pds;  

	} 

    	/**
    	 * Removes the key from poolMap before destroying the pool, so even when the destroy fails
    	 * no later getPool receives it; a failure is traced and rethrown to the caller, which
    	 * traces it again. Both callers hold poolMap and lockMgr here.
    	 */
    	static void deletePool(String poolName) throws Exception
    	{
 		poolMap.remove(poolName);
            	try 
            	{
                	AQjmsOracleDebug.trace(
				3,
				"AQjmsuCP.closePool",
				"Destroying Pool, UcpKey  " + poolName);

                	mgr.destroyConnectionPool(poolName);
            	} 
            	catch (Exception ee) 
            	{ 
			AQjmsOracleDebug.traceEx(
                        	3,
                        	"AQjmsuCP.closePool Exception while "
				+ "Destroying Pool, UcpKey  " + poolName, ee);
			throw ee;
		}
	}

}
