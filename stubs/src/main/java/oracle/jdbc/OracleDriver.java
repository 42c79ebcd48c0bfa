/*
 * Stand-in for the database vendor's JDBC driver. It takes the vendor's "jdbc:oracle:" URLs and
 * hands each connection on to PostgreSQL's driver, on the database named by the system property
 * jms.db.url (default jdbc:postgresql://127.0.0.1:5432/jmsq); the host, port and SID written in
 * the URL are not used. A failed statement undoes only its own work, as on the original database
 * (PostgreSQL's driver setting autosave=always), and a refused logon carries the original's error
 * code for it, 1017. Its connections implement oracle.jdbc.internal.OracleConnection. On its
 * first connection it makes, where missing, the dictionary objects of the original database that
 * the message-queue classes and the queue administration stand-in (oracle.AQ.AQOracleQueue) use:
 * the view v$version, the queue, propagation schedule and privilege tables, and the trigger
 * function that refuses an enqueue or dequeue on a queue that is not started for it.
 */
package oracle.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements Driver
{
    private static boolean dictionaryMade = false;

    private static final String[] DICTIONARY = {
        "SELECT pg_advisory_lock(73617)",
        "CREATE OR REPLACE VIEW public.v$version AS SELECT version() AS banner",
        "CREATE TABLE IF NOT EXISTS public.aq$_queues (owner varchar(128), name varchar(128),"
          + " queue_table varchar(128) NOT NULL, multi_consumer boolean NOT NULL,"
          + " enqueue_enabled boolean NOT NULL, dequeue_enabled boolean NOT NULL, max_retries int,"
          + " retry_delay double precision, retention_time double precision, user_comment varchar(2000),"
          + " PRIMARY KEY (owner, name))",
        "CREATE TABLE IF NOT EXISTS public.aq$_schedules (owner varchar(128), name varchar(128),"
          + " destination varchar(128), dest_queue varchar(128), start_time timestamp,"
          + " duration double precision, next_time varchar(200), latency double precision,"
          + " enabled boolean NOT NULL, PRIMARY KEY (owner, name, destination, dest_queue),"
          + " FOREIGN KEY (owner, name) REFERENCES public.aq$_queues ON DELETE CASCADE)",
        "CREATE TABLE IF NOT EXISTS public.aq$_queue_privileges (owner varchar(128), name varchar(128),"
          + " grantee varchar(128), privilege varchar(30), grant_option boolean NOT NULL,"
          + " PRIMARY KEY (owner, name, grantee, privilege),"
          + " FOREIGN KEY (owner, name) REFERENCES public.aq$_queues ON DELETE CASCADE)",
        "CREATE OR REPLACE FUNCTION public.aq$_check_enabled() RETURNS trigger LANGUAGE plpgsql AS $f$"
          + " BEGIN"
          + "  IF NOT EXISTS (SELECT 1 FROM public.aq$_queues q WHERE q.owner = TG_ARGV[0]"
          + "      AND q.name = TG_ARGV[1] AND CASE TG_OP WHEN 'INSERT' THEN q.enqueue_enabled"
          + "      ELSE q.dequeue_enabled END) THEN"
          + "    RAISE EXCEPTION 'queue %.% is not enabled for %', TG_ARGV[0], TG_ARGV[1],"
          + "      CASE TG_OP WHEN 'INSERT' THEN 'enqueue' ELSE 'dequeue' END;"
          + "  END IF;"
          + "  IF TG_OP = 'DELETE' THEN RETURN OLD; END IF;"
          + "  RETURN NEW;"
          + " END $f$",
        "SELECT pg_advisory_unlock(73617)"
    };

    static
    {
        try
        {
            DriverManager.registerDriver(new OracleDriver());
        }
        catch (SQLException e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** The PostgreSQL database that stands in for the vendor's database. */
    public static String getDatabaseUrl()
    {
        return System.getProperty("jms.db.url", "jdbc:postgresql://127.0.0.1:5432/jmsq");
    }

    public Connection connect(String url, Properties info) throws SQLException
    {
        if (!acceptsURL(url))
            return null;
        Properties pgInfo = new Properties();
        pgInfo.putAll(info);
        pgInfo.setProperty("autosave", "always");
        Connection conn;
        try
        {
            conn = new org.postgresql.Driver().connect(getDatabaseUrl(), pgInfo);
        }
        catch (SQLException e)
        {
            if (e.getSQLState() != null && e.getSQLState().startsWith("28"))
                throw new SQLException(e.getMessage(), e.getSQLState(), 1017, e);
            throw e;
        }
        if (conn == null)
            throw new SQLException("not a PostgreSQL URL: " + getDatabaseUrl());
        makeDictionary(conn);
        return wrap(conn, url);
    }

    public boolean acceptsURL(String url)
    {
        return url != null && url.startsWith("jdbc:oracle:");
    }

    /**
     * Gives a connection the vendor's interface: the three vendor members are answered from the
     * connection itself, everything else is handed on to it.
     */
    public static Connection wrap(final Connection conn, final String url)
    {
        return (Connection) Proxy.newProxyInstance(OracleDriver.class.getClassLoader(),
            new Class<?>[] { oracle.jdbc.internal.OracleConnection.class },
            (proxy, method, args) ->
            {
                switch (method.getName())
                {
                  case "getUserName":
                    return conn.getMetaData().getUserName();
                  case "getVersionNumber":
                    return (short) conn.getMetaData().getDatabaseMajorVersion();
                  case "getURL":
                    return url;
                  case "equals":
                    return proxy == args[0];
                  default:
                    try
                    {
                      return method.invoke(conn, args);
                    }
                    catch (InvocationTargetException e)
                    {
                      throw e.getCause();
                    }
                }
            });
    }

    private static synchronized void makeDictionary(Connection conn) throws SQLException
    {
        if (dictionaryMade)
            return;
        try (Statement stmt = conn.createStatement())
        {
            for (String sql : DICTIONARY)
                stmt.execute(sql);
        }
        dictionaryMade = true;
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
    {
        return new DriverPropertyInfo[0];
    }

    /**
     * Fixed at 1 in this stub, unlike the vendor's driver, which reports the major number of its
     * own release.
     */
    public int getMajorVersion()
    {
        return 1;
    }

    public int getMinorVersion()
    {
        return 0;
    }

    public boolean jdbcCompliant()
    {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }
}
