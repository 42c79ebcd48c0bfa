/*
 * Stand-in for the database vendor's JDBC interface of Java objects that map to a database
 * object type. In the stand-in a value is handed to JDBC as the array of its attributes, in
 * the order of the columns that hold them.
 */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public interface OracleData
{
    Object toJDBCObject(Connection conn) throws SQLException;
}
