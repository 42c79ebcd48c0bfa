/*
 * Supplies the JDBC connections a JMS connection uses, drawing them from one source chosen at
 * construction: host, SID, port and driver name, a JDBC URL with properties or credentials, a
 * caller's Connection, a DataSource, an XADataSource, an OCI connection pool, or a UCP pool when
 * the system property oracle.jms.ucp is "true". Several constructors open one connection at once
 * and keep it in firstConn; the first getConnection call hands that connection back, and later
 * calls build new ones from whichever source field is set, tested in a fixed order. Each new
 * connection passes through extraInit, which requires an Oracle internal connection and caches the
 * database version, user and driver name. close releases firstConn and any pool this object holds.
 * SQLExceptions become AQjmsException, or JMSSecurityException for two specific error codes.
 */
package oracle.jms;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.sql.DataSource;
import javax.sql.XADataSource;

import oracle.jdbc.OracleDriver;
import oracle.jdbc.internal.OracleConnection;
import oracle.jdbc.pool.OracleOCIConnectionPool;
import oracle.jdbc.xa.client.OracleXADataSource;
import oracle.ucp.jdbc.PoolDataSource;
import oracle.ucp.jdbc.PoolXADataSource;

/**
         Internal utility class for cs model
         Responsible for:
         - establishing connections to the database
           either using datasources or whatever user passes in
         - Closing connections
         - Returns the real JDBC connections (either JDBC versions or XA)
*/
class AQjmsDBConnMgr
{
  /** Database sid **/
    private String oracle_sid;

  /** Hostname **/
    private String hostname;

  /** portno **/
    private int portno;

  /** User name **/
    private String user;

  /** Password **/
    private String password;

  /** Driver type **/
    private String driver = "";

  /* Database version */
    private short dbversion;

  /* jdbc_url */
    private String jdbc_url;

  /* jdbc_info */
    private Properties jdbc_info;

  /* The actual connection */
    private AQjmsGeneralDBConnection firstConn;

  /* track user connection */
    private Connection externalConn;
    /**
     * True while the caller's connection is not lent out for non-session use; getConnection clears
     * it and releaseExternalConnection sets it again.
     */
    private boolean externalConnFree;

  /* datasource */
    private XADataSource xaDS;
    /**
     * Only one of xaDS, data_source, cpool, ucpPool, jdbc_url or the host fields is normally set;
     * getConnection tests them in that order, after externalConn and firstConn.
     */
    private DataSource data_source;
    private OracleOCIConnectionPool cpool;
    private PoolDataSource ucpPool;

    /**
     * Chooses between an XA and a plain connection when drawing from ucpPool; the XA constructors
     * also use it to pick OracleXADataSource.
     */
    private boolean isXA = false;

  /* the driver registered for DriverManager lookups, one instance for all */
    private static final OracleDriver oracleDriver = new OracleDriver();


    /*
       This function takes the values as passed by the user
       and creates appropriate connections
       @param hostname    machine name
       @param oracle_sid  oracle sid
       @param portno      database port number
       @param user        user name
       @param password    password
       @param driver      driver to be use for creating connection
                            oci8, oci, thin
    */
    AQjmsDBConnMgr(String hostname, String oracle_sid, int portno,
                    String user, String password, String driver, boolean isXA) throws JMSException
    {
       // Stays false until a source is fully set up; the finally block then calls close, so a
       // failure, including a JMSException from createUrl or getConnection that the catch below
       // does not intercept, releases any pool or first connection already made.
       boolean normalConstructor = false;
       AQjmsOracleDebug.trace(5, 
                 "AQjmsDBConnMgr ctor (host,sid,port,user,pass,driver)",
                 "enter: isXA is " + isXA);

       this.hostname = hostname;
       this.oracle_sid = oracle_sid;
       this.portno = portno;
       this.driver = driver;
       this.user = user;
       this.password = password;
       this.isXA = isXA;

       try
       {
          // UCP is tried first, and only when the property equals "true" ignoring case; any
          // exception, or a null pool, is traced and falls through to the plain paths below.
          if (System.getProperty("oracle.jms.ucp", "false").equalsIgnoreCase("true"))
          {
            try
            {
              PoolDataSource tmpPool = null;
              String tmpUrl = createUrl(hostname, oracle_sid, portno, driver);
              tmpPool = AQjmsUcp.getPool(tmpUrl, user, password, isXA);
              if (tmpPool != null)
              {
                setUcpPool(tmpPool);
                normalConstructor = true;
                // This return still runs the finally block, with normalConstructor true, so the
                // pool is kept; firstConn stays null and getConnection draws from ucpPool.
                return;
              }
            }
            catch (Exception e)
            {
              AQjmsOracleDebug.traceEx(3, 
                "AQjmsDBConnMgr:  UCP Create, ctor (host,sid,port,user,pass,driver)", e);
            }
          }
         if (isXA)
         {
           // createUrl accepts only the exact values "oci8", "oci" or "thin" and throws
           // JMSException for any other driver name.
           String xaurl = createUrl(hostname, oracle_sid, portno, driver);

           this.xaDS = new OracleXADataSource();
           ((OracleXADataSource)this.xaDS).setURL(xaurl);
           ((OracleXADataSource)this.xaDS).setUser(user);
           ((OracleXADataSource)this.xaDS).setPassword(password);

			// Runs after the credentials are set and before the first connection, so the native XA
			// choice applies to every connection from this data source.
			this.setNativeXA((OracleXADataSource)this.xaDS);

           // At this point externalConn and firstConn are null and xaDS is set, so getConnection
           // builds an XA connection, passing user and password only when both are non-null.
           firstConn = getConnection(false);
         }
         else
         {
           // The match ignores case, unlike createUrl, so the literal "oci8" is passed below;
           // "OCI" or "Oci8" therefore still yields the OCI URL form.
           if (driver.equalsIgnoreCase("oci8") || driver.equalsIgnoreCase("oci"))
           {
             String ociurl = createUrl(hostname, oracle_sid, portno, "oci8");
             cpool = createPool(user, password, ociurl, null);
             // Normalized so getDriver reports "oci8"; no first connection is opened on this path,
             // and getConnection later draws each connection from cpool.
             this.driver = "oci8";
           }
           else
          {
            // With no other source field set, getConnection takes its last branch and builds the
            // URL from hostname, oracle_sid, portno and driver.
            firstConn = getConnection(false);
          }
         }

         normalConstructor = true;
       }
       catch (SQLException e)
       {
         AQjmsOracleDebug.traceEx(3, 
                   "AQjmsDBConnMgr: ctor (host,sid,port,user,pass,driver)", e);
         // Reached for SQLExceptions not already converted by getConnection or createPool, such as
         // one from creating the OracleXADataSource.
         throw new AQjmsException(e);
       }
       finally
       {
          if (normalConstructor == false)
          {
            // cleanup the connection and connection pool
            try
            {
              // Close errors are swallowed so the exception already in flight is the one the
              // caller sees.
              close();
            }
            catch (Throwable e)
            {
              // ignore the exception, since we are returning an error anyway
            }
          }
       }
       AQjmsOracleDebug.trace(5, 
             "AQjmsDBConnMgr ctor (host,sid,port,user,pass,driver)", "exit");
    }


    /*
       This function takes the values as passed by the user
       and creates appropriate connections
       @param url     jdbc url
       @param info    jdbc connection properties
    */
    AQjmsDBConnMgr(String url, Properties info, boolean isXA) throws JMSException
    {
       boolean normalConstructor = false;
       AQjmsOracleDebug.trace(5, 
             "AQjmsDBConnMgr ctor (url,info)", "enter: isXA is " + isXA);

       this.jdbc_url = url;
       this.jdbc_info = info;
       this.isXA = isXA;
       // Only the user is copied from info, for getUserName; password stays null, so XA
       // connections below use getXAConnection() and rely on the URL and properties.
       if (info != null)
        this.user = info.getProperty("user");

       // This UCP attempt sits outside the try/finally, so a successful return here skips the
       // cleanup logic entirely.
       if (System.getProperty("oracle.jms.ucp", "false").equalsIgnoreCase("true"))
       {
         try
         {
           PoolDataSource tmpPool = null;

           tmpPool = AQjmsUcp.getPool(this.jdbc_url, this.jdbc_info, isXA);
           if (tmpPool != null)
           {
             setUcpPool(tmpPool);
             normalConstructor = true;
             return;
           }
         }
         catch (Exception e)
         {
           AQjmsOracleDebug.traceEx(3, 
           "AQjmsDBConnMgr:  UCP Create, ctor (host,sid,port,user,pass,driver)", e);
         }
       }

       try
       {
           if (isXA)
          {
             this.xaDS = new OracleXADataSource();
             ((OracleXADataSource)this.xaDS).setURL(url);
             ((OracleXADataSource)this.xaDS).setConnectionProperties(info);

			 this.setNativeXA((OracleXADataSource)this.xaDS);

             firstConn = getConnection(false);
         }
         else
         {
            // Maps the URL prefix to "oci8", "thin" or "kprb"; a URL that is neither OCI nor thin,
            // for example a server-side one, becomes "kprb".
            driver = getDriverFromUrl(url);

            if (driver.equals("oci8") || driver.equals("oci"))
            {
              // The user and password are read from info, and the pool defaults added in
              // createPool are written into this same Properties object.
              cpool = createPool(url, info);
            }
            else
            {
              // jdbc_url is set, so getConnection uses DriverManager.getConnection(jdbc_url,
              // jdbc_info).
              firstConn = getConnection(false);
            }
         }

         normalConstructor = true;
       }
       catch (SQLException e)
       {
         AQjmsOracleDebug.traceEx(3, 
                 "AQjmsDBConnMgr: ctor (url, info)", e);
         throw new AQjmsException(e);
       }
       finally
       {
          if (normalConstructor == false)
          {
            // cleanup the connection and connection pool
            try
            {
              close();
            }
            catch (Throwable e)
            {
              // ignore the exception, since we are returning an error anyway
            }
          }
       }
       AQjmsOracleDebug.trace(5, 
             "AQjmsDBConnMgr ctor (url,info)", "exit");

    }

    /*
       This function takes the values as passed by the user
       and creates appropriate connections
       @param url      jdbc url
       @param uname    username
       @param passwd   password
    */
    AQjmsDBConnMgr(String url, String uname, String passwd, boolean isXA) throws JMSException
    {
       boolean normalConstructor = false;
       AQjmsOracleDebug.trace(5, 
               "AQjmsDBConnMgr ctor (url,username,password)", "enter: isXA is " + isXA);

       this.jdbc_url = url;
       this.user = uname;
       this.password = passwd;
       this.isXA = isXA;

       // Properties is a Hashtable, so a null uname or passwd makes put throw NullPointerException
       // before any connection is attempted.
       jdbc_info = new Properties();
       jdbc_info.put("user", uname);
       jdbc_info.put("password", passwd);

       if (System.getProperty("oracle.jms.ucp", "false").equalsIgnoreCase("true"))
       {
         try
         {
           PoolDataSource tmpPool = null;

           // The credentials reach UCP through the Properties built above, not as separate
           // arguments.
           tmpPool = AQjmsUcp.getPool(this.jdbc_url, jdbc_info, isXA);
           if (tmpPool != null)
           {
             setUcpPool(tmpPool);
             normalConstructor = true;
             return;
           }
         }
         catch (Exception e)
         {
           AQjmsOracleDebug.traceEx(3, 
           "AQjmsDBConnMgr:  UCP Create, ctor (host,sid,port,user,pass,driver)", e);
         }
       }
       
       try
       {
         if (isXA)
         {
            this.xaDS = new OracleXADataSource();
            ((OracleXADataSource)this.xaDS).setURL(url);
            ((OracleXADataSource)this.xaDS).setUser(this.user);
            ((OracleXADataSource)this.xaDS).setPassword(passwd);
            
			this.setNativeXA((OracleXADataSource)this.xaDS);

            // Both user and password are set here, so the XA connection is requested with them
            // whenever both are non-null.
            firstConn = getConnection(false);
         }
         else
         {
            driver = getDriverFromUrl(url);

            if (driver.equals("oci8") || driver.equals("oci"))
            {
                // With null properties, createPool creates its own Properties holding only the
                // pool defaults.
                cpool = createPool(uname, passwd, url, null);
            }
            else
            {
              // Takes the URL branch of getConnection, with the user and password carried in
              // jdbc_info.
              firstConn = getConnection(false);
            }
         }
         normalConstructor = true;
       }
       catch (SQLException e)
       {
         AQjmsOracleDebug.traceEx(3, 
                  "AQjmsDBConnMgr: ctor (url,username,password)", e);
         throw new AQjmsException(e);
       }
       finally
       {
          if (normalConstructor == false)
          {
            // cleanup the connection and connection pool
            try
            {
              close();
            }
            catch (Throwable e)
            {
              // ignore the exception, since we are returning an error anyway
            }
          }
       }
       AQjmsOracleDebug.trace(5, 
               "AQjmsDBConnMgr ctor (url,username,password)", "exit");
    }


    /*
       This function takes the values as passed by the user
       and creates appropriate connections
       @param conn    jdbc connection supplied by the user
    */
    AQjmsDBConnMgr(Connection conn) throws JMSException
    {
       AQjmsOracleDebug.trace(5, 
               "AQjmsDBConnMgr ctor (user jdbc conn)", "connection: " + conn);

       // No connection is opened here; externalConn takes priority over every other source in
       // getConnection.
       externalConn = conn;
       externalConnFree = true;
       
       try
       {
        // Validates at once that the caller's connection is an Oracle internal connection and
        // caches its version, user and driver; driver is still "" so it is derived from the
        // connection's URL.
        extraInit(conn);
       }
       catch (JMSException e)
       {
         AQjmsOracleDebug.traceEx(3, 
                      "AQjmsDBConnMgr: constructor (user jdbc conn) ", e);
         throw e;
       }
       AQjmsOracleDebug.trace(5, 
                "AQjmsDBConnMgr ctor (user jdbc conn)", "exit");
    }


    /*
       @param d_source    datasource
       @param user        user
       @param password    password
    */
    AQjmsDBConnMgr(DataSource d_source, String user, String password) throws JMSException
    {
       AQjmsOracleDebug.trace(5, 
                "AQjmsDBConnMgr ctor (datasource)", "enter");

       // If user or password is null, getConnection falls back to data_source.getConnection() with
       // no arguments.
       this.data_source = d_source;
       this.user = user;
       this.password = password;

       try
       {
         // driver is still "", so extraInit derives it from the new connection's URL.
         firstConn = getConnection(false);
       }
       catch (JMSException e)
       {
         AQjmsOracleDebug.traceEx(3, 
                       "AQjmsDBConnMgr: constructor (datasource) " + d_source, e);
	 throw e;
       }

       AQjmsOracleDebug.trace(5, 
                "AQjmsDBConnMgr ctor (datasource)", "exit");
    }


    /*
       This function takes the values as passed by the user
       and creates appropriate connections
       @param ds    connection pool
    */
    AQjmsDBConnMgr(OracleOCIConnectionPool ds) throws JMSException
    {
       AQjmsOracleDebug.trace(5, "AQjmsDBConnMgr ctor (oci connection pool)", "enter");
       // A null pool is rejected with error 111 before any field is set.
       if (ds == null)
          AQjmsError.throwEx(111);

       this.user = ds.getUser();
       // Set before the first connection so extraInit, which fills driver only when it is null or
       // empty, keeps "oci8".
       this.driver = "oci8";
       this.cpool = ds;

       // The first connection, like every later one, comes from the caller's OCI pool.
       firstConn = getConnection(false);
       AQjmsOracleDebug.trace(5, "AQjmsDBConnMgr ctor (oci connection pool)", "exit");
    }


    /*
       This function takes the values as passed by the user
       and creates appropriate connections
       @param ds            User's XA datasource
       @param user          User name
       @param password      User password
    */
    AQjmsDBConnMgr(XADataSource ds, String user, String password) throws JMSException
    {
       AQjmsOracleDebug.trace(5, 
             "AQjmsDBConnMgr ctor (XADataSource) "+ds, "enter");

       // The credentials are used for getXAConnection only when both user and password are
       // non-null.
       this.xaDS = ds;
       this.user = user;
       this.password = password;

       try
       {
         firstConn = getConnection(false);
       }
       catch (JMSException e)
       {
         AQjmsOracleDebug.traceEx(3, 
                  "AQjmsDBConnMgr: constructor (XADataSource) " + ds, e);
	 throw e;
       }

       AQjmsOracleDebug.trace(5, 
             "AQjmsDBConnMgr ctor (XADataSource) "+ds, "exit");
    }

    /**
     * Synchronized like getConnection, so a concurrent getConnection sees either no pool or the
     * complete one.
     */
    synchronized void setUcpPool(PoolDataSource ds) 
    {
      ucpPool = ds;
    }
    
    /**
     * Returns a wrapped connection, choosing the source in this order: externalConn, the one-time
     * firstConn, xaDS, cpool, data_source, ucpPool, jdbc_url, then the host fields; isSession is
     * passed to each new wrapper.
     */
    synchronized AQjmsGeneralDBConnection getConnection(boolean isSession) throws JMSException
    {
       Connection conn = null;
       AQjmsGeneralDBConnection tmpGenConn = null;

       try
       {
          /*
           The connection passed by user is wrapped into a new connection
          */

          if (externalConn != null)
          {
            // Session requests share the caller's connection without claiming it, so any number of
            // them can coexist; extraInit was already run on it by the constructor.
            if (isSession)
            {
              AQjmsOracleDebug.trace(3, "AQjmsDBConnMgr.getConnection", 
                                     "use the external connection without usage check");
              return new AQjmsGeneralDBConnection(this, externalConn, true, isSession);
            }
            else
            {
              AQjmsOracleDebug.trace(3, "AQjmsDBConnMgr.getConnection", 
                                     "use the external connection with usage check");               
             // Non-session use is exclusive: a second request before releaseExternalConnection
             // raises error 106, which the generic catch below wraps in AQjmsException.
             if (externalConnFree)
             {
              AQjmsOracleDebug.trace(3, "AQjmsDBConnMgr.getConnection", 
                                     "passed usage check, creating from exteranl connection ");               
               externalConnFree = false;
               return new AQjmsGeneralDBConnection(this, externalConn, true, isSession);
             }
             else
                 AQjmsError.throwEx(106);
            }
          }

          /*
             The connection created during the authentication phase
             is passed back once.
             During the authentication, if driver was oci8, then the connection pool is
             created instead.
          */
          if (firstConn != null)
          {
            AQjmsOracleDebug.trace(3, "AQjmsDBConnMgr.getConnection",  
                                   "get the firstConn created during the authentication");
            // firstConn is handed out exactly once and then cleared; it was built with isSession
            // false, and that flag stays with it whatever the caller passes now.
            tmpGenConn = firstConn;
            firstConn = null;
            return tmpGenConn;
          }

          else

          if (xaDS != null)
          {
            AQjmsOracleDebug.trace(3, "AQjmsDBConnMgr.getConnection", 
                                   "Creating from XADataSource");
            if ((user != null) && (password != null))
              tmpGenConn = new AQjmsGeneralDBConnection(this, 
                               xaDS.getXAConnection(user, password), false,
                               isSession);
            else
              tmpGenConn = new AQjmsGeneralDBConnection(this,
                               xaDS.getXAConnection(), false, isSession);
          }
          else if (cpool != null)
          {
            AQjmsOracleDebug.trace(3, "AQjmsDBConnMgr.getConnection", 
                                   "Creating from connection pool");
            tmpGenConn = new AQjmsGeneralDBConnection(this,
                                           cpool.getConnection(), false,isSession);
          }
          else if (data_source != null)
          {
            AQjmsOracleDebug.trace(3, "AQjmsDBConnMgr.getConnection",  
                                   "Creating from datasource");
            if ((user != null) && (password != null))
            {
              tmpGenConn = new AQjmsGeneralDBConnection(this,
                              data_source.getConnection(user, password), false, isSession);
            }
            else
            {
              tmpGenConn = new AQjmsGeneralDBConnection(this,
                              data_source.getConnection(), false, isSession);
            }
          }
          else if (ucpPool != null)
          {
            AQjmsOracleDebug.trace(3, "AQjmsDBConnMgr.getConnection", 
                                   "Creating from connection ucp pool");
           // With isXA the UCP pool must be a PoolXADataSource, or the cast throws
           // ClassCastException, which the generic catch wraps.
           if (isXA)
           {
            tmpGenConn = new AQjmsGeneralDBConnection(this,
                                           ((PoolXADataSource)ucpPool).getXAConnection(), false,isSession);
           }
           else
           {
            tmpGenConn = new AQjmsGeneralDBConnection(this,
                                           ucpPool.getConnection(), false,isSession);
           }
          }
          else if (jdbc_url != null)
          {
            // Used by the URL constructors when neither XA, OCI nor UCP applied.
            AQjmsOracleDebug.trace(3, "AQjmsDBConnMgr.getConnection",
                                   "Creating using url");
            // The Oracle driver is registered before every DriverManager lookup, so the URL
            // resolves even when nothing else loaded the driver. It is the same instance each
            // time, so DriverManager keeps it once.
            DriverManager.registerDriver(oracleDriver);
            
            if (jdbc_info != null)
              tmpGenConn = new AQjmsGeneralDBConnection(this, 
                            DriverManager.getConnection(jdbc_url, jdbc_info), false, isSession);
            else
              tmpGenConn = new AQjmsGeneralDBConnection(this, 
                            DriverManager.getConnection(jdbc_url), false, isSession);
          }

          else
          {
            // Last fallback, reached by the host/SID/port constructor with a non-OCI driver; for
            // example thin, "myhost", 1521, "ORCL" gives "jdbc:oracle:thin:@myhost:1521:ORCL".
            AQjmsOracleDebug.trace(3, "AQjmsDBConnMgr.getConnection", 
                        "Creating from host:"+hostname+" sid:"+oracle_sid+" port:"+portno+" driver: "+driver);
            DriverManager.registerDriver(oracleDriver);
            String url = createUrl(hostname, oracle_sid, portno, driver);
            conn = DriverManager.getConnection(url, user, password);
            tmpGenConn = new AQjmsGeneralDBConnection(this, conn, false, isSession);
          }

          // Runs on every newly built connection; dbversion is cached only while still 0 and user
          // only while null, so the first connection fixes them.
          extraInit(tmpGenConn.getDBConnection());
          
          AQjmsOracleDebug.trace(5, "AQjmsDBConnMgr.getConnection", 
                        "generic->DB connection: "+tmpGenConn.getDBConnection());

          AQjmsOracleDebug.trace(5, "AQjmsDBConnMgr.getConnection", 
                        "generic->XA connection: "+tmpGenConn.getXAConnection());
       }
       catch (SQLException sql_ex)
       {
          // The partly built wrapper is closed so a failure in extraInit or tracing does not leave
          // the connection open; errors from that close are ignored.
          if (tmpGenConn != null)
             try
             { 
                tmpGenConn.close();
             }
             catch(Exception e)
             {
             }
             // Always throws, mapping the two login error codes to JMSSecurityException and all
             // others to AQjmsException, so the method does not return from this path.
             checkForSecurityException(sql_ex);
       }
       catch (Exception ex)
       {
          if (tmpGenConn != null)
             try
             { 
                tmpGenConn.close();
             }
             catch(Exception e)
             {
             }
             // Every other exception from the try, including the JMSException from error 106,
             // createUrl or extraInit, is wrapped here with this message.
             throw new AQjmsException("Error creating the db_connection", ex);
       }
       return tmpGenConn;
    }

   /**
    * Marks the caller's connection free again so the next non-session getConnection can take it.
    */
   synchronized void releaseExternalConnection()
    {
      externalConnFree = true;
      AQjmsOracleDebug.trace(3, "releaseExternalConnection",  
        "free the external connection");
    }

    /**
     * Releases only firstConn, cpool and ucpPool; the caller's connection, data_source and xaDS
     * are left open. Every step runs even if an earlier one fails, and the first failure is
     * rethrown at the end.
     */
    void close() throws JMSException
    {
       Exception storeEx = null;

       try
       {
          // close connection
          if (firstConn != null)
            firstConn.close();
       }
       catch (Exception e)
       {
         AQjmsOracleDebug.traceEx(3, 
                   "AQjmsDBConnMgr: close", e);
         storeEx = e;
       }

       try
       {
          // close pool
         if (cpool != null)
            cpool.close();
       }
       catch (Exception e)
       {
         AQjmsOracleDebug.traceEx(3, 
                   "AQjmsDBConnMgr: close", e);
         // Only the first failure is kept; later ones are traced but not reported to the caller.
         if (storeEx == null)
            storeEx = e;
       }

       try
       {
          if (ucpPool != null)
            AQjmsUcp.closePool(ucpPool);
       }
       catch (Exception e)
       {
         AQjmsOracleDebug.traceEx(3, 
                   "AQjmsDBConnMgr: close", e);
         if (storeEx == null)
            storeEx = e;
       }

       // The references are cleared, so a second close does not close them again.
       firstConn = null;
       // Also lets getConnection fall through to other sources, so a later call on a closed OCI or
       // UCP manager would not reuse the old pool.
       cpool = null;
       ucpPool = null;

       // Thrown only after all references are cleared, so a failed close still leaves this object
       // released.
       if (storeEx != null)
         throw new AQjmsException("Error in close", storeEx);
    }

    String getUserName()
    {
      return user;
    }

    String getDriver()
    {
      return driver;
    }
    
    /**
     * 0 until extraInit has seen a connection; the UCP and OCI-pool constructors open none, so it
     * stays 0 until the first getConnection.
     */
    short getDBVersion()
    {
      return dbversion;
    }

    /**
     * Returns null unless an OCI driver was chosen or an OCI pool was passed in, and null again
     * after close.
     */
    public OracleOCIConnectionPool getOCIConnectionPool()
    {
      return cpool;
    }

    private String getDriverFromUrl(String url)
    {
      String tmp_driver = null;

      if (url!=null)
      {
        String str = url.toLowerCase().trim();

        if (str.startsWith("jdbc:oracle:oci")||
            str.startsWith("jdbc:oracle:oci8"))
          tmp_driver = "oci8";
        else if (str.startsWith("jdbc:oracle:thin"))
          tmp_driver = "thin";
        else
          tmp_driver = "kprb";
      }
      else
         tmp_driver = "kprb";

      return tmp_driver;
    }

    /**
     * Builds an OCI descriptor URL for "oci8" or "oci", or a host:port:SID URL for "thin"; the
     * match is exact-case, and any other name throws error 135.
     */
    private static String createUrl(String hostname, String oracle_sid, int portno, String driver)
                     throws JMSException
    {
    String url;

    if (driver.equals("oci8") || driver.equals("oci"))
      url = "jdbc:oracle:oci8:@(DESCRIPTION=(ADDRESS=(PROTOCOL=tcp)" +
            "(PORT=" + portno + ")(HOST=" + hostname +
            "))(CONNECT_DATA=(SID=" + oracle_sid + ")))";
    else
    if (driver.equals("thin"))
      // <machine name>:<port>:<SID>
      url = "jdbc:oracle:thin:@" + hostname + ":" + portno + ":" + oracle_sid;
    else
    {
        AQjmsError.throwEx(135);
        throw new AQjmsException("unsupported driver", 0);
    }

    AQjmsOracleDebug.trace(5,"AQjmsDBConnMgr.createUrl", 
                               "The connection URL: "+url);

    return url;
    }

    /**
     * Checks the connection and fills the cached dbversion, user and driver only where they are
     * still unset, so values given to a constructor are never overwritten.
     */
    private void extraInit(Connection cx)
	throws JMSException
    {
       AQjmsOracleDebug.trace(3,"AQjmsDBConnMgr.extraInit","enter");

       // A null connection raises error 111 before the type check.
       if (cx == null)
          AQjmsError.throwEx(111);

       try
       {
         AQjmsOracleDebug.trace(3,"AQjmsDBConnMgr.extraInit", 
                                "The connection class: "+cx.getClass().getName());
         // Requires the internal Oracle interface, because getVersionNumber and getURL below come
         // from it.
         if (!(cx instanceof OracleConnection))
            AQjmsError.throwEx(112, 
                               "db connection is not oracle internal db connection");

         // setup the db version
         if (this.dbversion == 0)
           this.dbversion =  ((OracleConnection)cx).getVersionNumber();

         // setup user information if not already cached
         if (this.user == null)
           this.user = ((oracle.jdbc.OracleConnection)cx).getUserName();
         
         // Empty for the Connection and DataSource constructors, so their driver comes from the
         // connection's own URL.
         if ((this.driver == null) || (this.driver.equals("")))
            this.driver = getDriverName(cx);
      }
      catch (SQLException e)
      {
          checkForSecurityException(e);
      }
      AQjmsOracleDebug.trace(3, "AQjmsDBConnMgr.extraInit", "exit");
    }

    /**
     * Returns "" for a non-Oracle connection, but extraInit has already rejected those before
     * calling here.
     */
    private String getDriverName(Connection cx)
    throws SQLException
    {
      String tmp_driver;
      if (cx instanceof OracleConnection)
      {
        String urlStr = ((OracleConnection)cx).getURL();
        tmp_driver = getDriverFromUrl(urlStr);
      }
      else
        tmp_driver = "";

      return tmp_driver;
    }
    

   private static OracleOCIConnectionPool createPool(String jdbc_url, 
                                      Properties jdbc_info) throws JMSException
   {
     String user = null;
     String password = null;

     // With null properties both credentials stay null and the pool is created without them.
     if (jdbc_info != null)
     {
       user = jdbc_info.getProperty("user");
       password = jdbc_info.getProperty("password");
     }

     return createPool(user, password, jdbc_url, jdbc_info);
   }

    
   /*
      Creates the connection pool object
   */
    private static OracleOCIConnectionPool createPool(String user, String password, 
                          String jdbc_url, Properties jdbc_info) throws JMSException
    {
       OracleOCIConnectionPool tmp_cpool = null;
       AQjmsOracleDebug.trace(5, "AQjmsDBConnMgr.createPool", "enter");

       // The defaults below are added only for missing keys, so values the caller supplies win;
       // for example, a caller's connpool_max_limit of 10 stays 10 while min and increment default
       // to 1.
       if (jdbc_info == null)
          jdbc_info = new Properties();

       // default upper limit of 50 connections
       if (!jdbc_info.containsKey("connpool_min_limit"))
          jdbc_info.put("connpool_min_limit", Integer.toString(1));

       if (!jdbc_info.containsKey("connpool_increment"))
          jdbc_info.put("connpool_increment", Integer.toString(1));

       if (!jdbc_info.containsKey("connpool_max_limit"))
          jdbc_info.put("connpool_max_limit", Integer.toString(50));

       try
       {
            tmp_cpool = new OracleOCIConnectionPool(user, password, jdbc_url, 
                                                     jdbc_info);
            // The same properties, now with defaults, are applied as the pool configuration after
            // construction.
            if (tmp_cpool != null)
               tmp_cpool.setPoolConfig(jdbc_info);
        }
        catch (SQLException e)
        {
             // close the pool
             if (tmp_cpool != null)
             {
                 try
                 {
                     tmp_cpool.close();
                 }
                 catch (Exception e1)
                 {
                 }
             }
             // Always throws, so a non-null pool is returned only when construction and
             // configuration both succeed.
             checkForSecurityException(e);
        }
       AQjmsOracleDebug.trace(5, "AQjmsDBConnMgr.createPool", "exit");
       return tmp_cpool;
    }

    /**
     * Always throws: the two listed vendor error codes become JMSSecurityException with message
     * 232, and every other SQLException is wrapped in AQjmsException.
     */
    private static void checkForSecurityException(SQLException e)
    throws JMSException
    {
      if ((e.getErrorCode() != 1017) &&
          (e.getErrorCode() != 17079))
        throw new AQjmsException(e);
      else
        throw new JMSSecurityException(AQjmsError.getMessage(232));
    }

	private void setNativeXA(OracleXADataSource ds)
	{
		// When the property is absent the data source keeps its own native XA setting.
		String nativeXA = AQjmsUtil.getSystemProperty("oracle.jms.useNativeXA");

		if (nativeXA == null)
			return;
		else {
			// Boolean.valueOf gives true only for "true" ignoring case; any other value, such as
			// "yes", turns native XA off.
			ds.setNativeXA(Boolean.valueOf(nativeXA));
			return;
		}
	}
}
