/*
 * Stand-in for the database vendor's XA data source: it hands on to PostgreSQL's XA data source,
 * on the database that the stand-in driver (oracle.jdbc.OracleDriver) uses, whatever URL it is
 * given; the connections of its XA connections are the stand-in driver's. The native-XA choice
 * is only kept: PostgreSQL has one XA mode.
 */
package oracle.jdbc.xa.client;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.XAConnection;

import org.postgresql.xa.PGXADataSource;

import oracle.jdbc.OracleDriver;

public class OracleXADataSource extends PGXADataSource
{
    private String vendorUrl;
    private boolean nativeXA;

    public OracleXADataSource() throws SQLException
    {
        setUrl(OracleDriver.getDatabaseUrl());
    }

    public void setURL(String url)
    {
        vendorUrl = url;
    }

    /**
     * Only user and password are read here; the real data source passes every connection property
     * on to its connections.
     */
    public void setConnectionProperties(Properties info)
    {
        if (info == null)
            return;
        if (info.getProperty("user") != null)
            setUser(info.getProperty("user"));
        if (info.getProperty("password") != null)
            setPassword(info.getProperty("password"));
    }

    public void setNativeXA(boolean nativeXA)
    {
        this.nativeXA = nativeXA;
    }

    public XAConnection getXAConnection(String user, String password) throws SQLException
    {
        final XAConnection xa = super.getXAConnection(user, password);
        return (XAConnection) Proxy.newProxyInstance(OracleXADataSource.class.getClassLoader(),
            new Class<?>[] { XAConnection.class },
            (proxy, method, args) ->
            {
                Object result;
                try
                {
                    result = method.invoke(xa, args);
                }
                catch (InvocationTargetException e)
                {
                    throw e.getCause();
                }
                if (method.getName().equals("getConnection"))
                    return OracleDriver.wrap((Connection) result, vendorUrl);
                return result;
            });
    }
}
