// Stand-in for the database's JDBC driver (OCI), as the job agent's stored_procedure job loads it:
// hands each connection on to PostgreSQL through its own JDBC driver.
package oracle.jdbc.driver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Accepts jdbc:oracle:oci:@host:port/database and connects to that PostgreSQL database with the
 * given user and password. On the connection, anonymous blocks (begin ... end, declare ...) run as
 * PostgreSQL DO blocks, { call name(?) } runs procedures, and dbms_output is kept as the notices
 * (RAISE NOTICE) that the statements raise once dbms_output.enable has run; the block that reads
 * dbms_output gets them as its out parameter.
 */
public class OracleDriver implements Driver {

  static {
    try {
      DriverManager.registerDriver(new OracleDriver());
    } catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  @Override
  public boolean acceptsURL(String url) {
    return url != null && url.startsWith("jdbc:oracle:oci:@");
  }

  @Override
  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url)) {
      return null;
    }
    // Other connection properties are dropped here, unlike the vendor's driver, which reads them.
    Properties props = new Properties();
    props.setProperty("user", info.getProperty("user"));
    props.setProperty("password", info.getProperty("password"));
    props.setProperty("escapeSyntaxCallMode", "callIfNoReturn");
    Connection con = DriverManager.getConnection("jdbc:postgresql://" + url.substring(url.indexOf('@') + 1), props);
    return (Connection) wrap(con, Connection.class, new StringBuilder(), new boolean[1]);
  }

  /** Wraps a connection or statement; output collects the notices once enabled[0] is set. */
  private static Object wrap(Object target, Class<?> type, StringBuilder output, boolean[] enabled) {
    InvocationHandler handler = (proxy, method, args) -> {
      String name = method.getName();
      // Only these two calls give translating statements; prepareStatement and the other overloads
      // pass blocks on untranslated, where the vendor's driver runs them.
      if (type == Connection.class && name.equals("createStatement") && args == null) {
        return wrap(((Connection) target).createStatement(), Statement.class, output, enabled);
      }
      if (type == Connection.class && name.equals("prepareCall") && args.length == 1) {
        String sql = (String) args[0];
        if (sql.contains("dbms_output.get_lines")) {
          return wrap(null, CallableStatement.class, output, enabled);
        }
        return wrap(((Connection) target).prepareCall(sql), CallableStatement.class, output, enabled);
      }
      if (target == null) {
        // the statement that reads dbms_output
        if (name.equals("getString")) {
          return output.length() == 0 ? null : output.toString();
        }
        return method.getReturnType() == int.class ? Integer.valueOf(0) : null;
      }
      if (type == Statement.class && name.startsWith("execute") && args != null && args[0] instanceof String) {
        String sql = ((String) args[0]).trim();
        if (sql.toLowerCase().contains("dbms_output.enable")) {
          enabled[0] = true;
          return name.equals("execute") ? Boolean.FALSE : Integer.valueOf(0);
        }
        if (sql.matches("(?is)(<<.*?>>\\s*)?(begin|declare)\\b.*")) {
          args[0] = "DO $block$ " + sql.replaceAll("(?i)\\bvarchar2\\b", "varchar") + " $block$";
        }
      }
      try {
        Object result = method.invoke(target, args);
        if (enabled[0] && type != Connection.class && name.startsWith("execute")) {
          for (SQLWarning w = ((Statement) target).getWarnings(); w != null; w = w.getNextWarning()) {
            output.append(output.length() == 0 ? "" : "\n").append(w.getMessage());
          }
        }
        return result;
      } catch (InvocationTargetException e) {
        throw e.getCause();
      }
    };
    return Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class<?>[] { type }, handler);
  }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  @Override
  public int getMajorVersion() {
    return 1;
  }

  @Override
  public int getMinorVersion() {
    return 0;
  }

  @Override
  public boolean jdbcCompliant() {
    return false;
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }
}
