/*
 * Tests the AQjms provider end to end against a database reached through JDBC. It covers
 * connections made from a URL, from a caller's connection or from a pool, and the shared pool
 * registry in AQjmsUcp. It also covers destination names and owners, queue administration as seen
 * in the catalog tables, temporary destinations, text message bodies, queue statistics and the
 * exception listener's ping. Setup gives each test a connection, a transacted session and a
 * separate JDBC connection, db, for reading what the provider wrote; teardown closes both
 * connections. The static constants and the helpers query and uniqueName are shared with the
 * listener tests through a static import.
 */
package oracle.jms;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.ServiceLoader;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.MessageNotWriteableException;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import oracle.jdbc.OracleDriver;
import oracle.jdbc.pool.OracleOCIConnectionPool;
import oracle.ucp.jdbc.PoolDataSource;

/** The provider's jobs on the database stand-in (PostgreSQL, database named by jms.db.url). */
class AQjmsTest
{
    static final String URL = "jdbc:oracle:thin:@localhost:5432:jmsq";
    static final String USER = "postgres";
    static final String PASSWORD = "postgres";

    AQjmsConnection conn;
    AQjmsSession sess;
    Connection db;   // a plain connection to the stand-in, to look at what the provider did

    @BeforeEach
    void open() throws Exception
    {
        conn = new AQjmsConnection(URL, USER, PASSWORD);
        sess = (AQjmsSession)conn.createSession(true, Session.SESSION_TRANSACTED);
        db = DriverManager.getConnection(OracleDriver.getDatabaseUrl(), USER, PASSWORD);
    }

    @AfterEach
    void close() throws Exception
    {
        conn.close();
        db.close();
    }

    /** The first column of the first row, as text; null when there is no row. */
    static String query(Connection c, String sql, Object... params) throws SQLException
    {
        try (PreparedStatement stmt = c.prepareStatement(sql))
        {
            // Parameters bind in order from index 1, and setObject leaves the SQL type to the
            // driver, so an Integer argument binds as a number.
            for (int i = 0; i < params.length; i++)
                stmt.setObject(i + 1, params[i]);
            ResultSet rs = stmt.executeQuery();
            // Only the first column of the first row is read; any further rows are ignored.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    static String uniqueName(String prefix)
    {
        // The hex form of System.nanoTime keeps names made by successive tests apart, so one
        // test's queue or pool does not meet another's.
        return prefix + Long.toHexString(System.nanoTime());
    }

    @Test
    void sessionsFromUrlAndFromCallersConnection() throws Exception
    {
        // A session made from the URL carries a working JDBC connection.
        assertEquals("1", query(sess.getDBConnection(), "SELECT 1"));
        // more sessions do not register the driver again
        int drivers = Collections.list(DriverManager.getDrivers()).size();
        conn.createSession(false, Session.AUTO_ACKNOWLEDGE).close();
        assertEquals(drivers, Collections.list(DriverManager.getDrivers()).size());

        // a caller's native-client pool gives the connections
        AQjmsDBConnMgr fromPool = new AQjmsDBConnMgr(new OracleOCIConnectionPool(USER, PASSWORD, URL, null));
        assertEquals("1", query(fromPool.getConnection(true).getDBConnection(), "SELECT 1"));
        fromPool.close();

        // a caller that has not loaded the driver finds it as a JDBC service
        assertTrue(ServiceLoader.load(Driver.class).stream().anyMatch(d -> d.type() == OracleDriver.class));
        Connection own = DriverManager.getConnection(URL, USER, PASSWORD);
        // The caller's own connection is used as it is, and closing the AQjms connection leaves it
        // open; the caller still owns it and closes it.
        AQjmsConnection ownConn = new AQjmsConnection(own);
        AQjmsSession ownSess = (AQjmsSession)ownConn.createSession(false, Session.AUTO_ACKNOWLEDGE);
        assertSame(own, ownSess.getDBConnection());
        ownConn.close();
        assertFalse(own.isClosed());
        own.close();
    }

    @Test
    void unusableConnectionsAreRefused() throws Exception
    {
        // Each kind of unusable connection is refused by the constructor: null gives code 111, a
        // closed one gives AQjmsException, db gives code 112, and a wrong password gives
        // JMSSecurityException.
        JMSException none = assertThrows(JMSException.class, () -> new AQjmsConnection((Connection)null));
        assertEquals("111", none.getErrorCode());

        Connection closed = DriverManager.getConnection(URL, USER, PASSWORD);
        closed.close();
        assertThrows(AQjmsException.class, () -> new AQjmsConnection(closed));

        JMSException plain = assertThrows(JMSException.class, () -> new AQjmsConnection(db));
        assertEquals("112", plain.getErrorCode());

        assertThrows(JMSSecurityException.class, () -> new AQjmsConnection(URL, USER, "wrong"));
    }

    @Test
    void poolIsSharedAndClosedByItsLastUser() throws Exception
    {
        // The host part is unique, so this test works with a pool no other test has registered.
        String url = "jdbc:oracle:thin:@" + uniqueName("pool") + ":5432:jmsq";
        PoolDataSource first = AQjmsUcp.getPool(url, USER, PASSWORD, false);
        PoolDataSource second = AQjmsUcp.getPool(url, USER, PASSWORD, false);
        // The same URL, user and password return the very same pool object.
        assertSame(first, second);

        // The first close does not shut the pool while the second holder still has it: a
        // connection still works and goes back as one available connection.
        AQjmsUcp.closePool(first);
        Connection c = second.getConnection();
        assertEquals("1", query(c, "SELECT 1"));
        c.close();
        assertEquals(1, second.getAvailableConnectionsCount());

        // The second close shuts the pool: no connections are left, getConnection fails, and a
        // later getPool builds a new pool.
        AQjmsUcp.closePool(second);
        assertEquals(0, second.getAvailableConnectionsCount());
        assertThrows(SQLException.class, second::getConnection);
        assertNotSame(first, AQjmsUcp.getPool(url, USER, PASSWORD, false));
    }

    @Test
    void poolIsOnlyHandedOutStartedAndToItsPassword() throws Exception
    {
        String url = "jdbc:oracle:thin:@" + uniqueName("pool") + ":5432:jmsq";
        // A wrong password gets null both before the pool exists and after it is started, so a
        // pool is never handed to a different password.
        assertNull(AQjmsUcp.getPool(url, USER, "wrong", false));
        PoolDataSource pool = AQjmsUcp.getPool(url, USER, PASSWORD, false);
        assertNotNull(pool);
        assertNull(AQjmsUcp.getPool(url, USER, "wrong", false));
        AQjmsUcp.closePool(pool);
    }

    @Test
    void namesAndOwners() throws Exception
    {
        // An unqualified name takes the session user as owner, and toString gives the owner.name
        // form.
        AQjmsDestination queue = (AQjmsDestination)sess.createQueue("orders");
        assertEquals("orders", queue.getQueueName());
        assertNull(queue.getTopicName());
        assertEquals(USER, queue.getQueueOwner());
        assertEquals(USER + ".orders", queue.getCompleteName());
        assertEquals(USER + ".orders", queue.toString());

        // A dotted name splits into owner and name, and the topic has no queue name.
        AQjmsDestination topic = (AQjmsDestination)sess.createTopic("SCOTT.news");
        assertEquals("news", topic.getTopicName());
        assertNull(topic.getQueueName());
        assertEquals("SCOTT.news", topic.getCompleteName());
    }

    @Test
    void administrationChangesTheDatabase() throws Exception
    {
        String name = uniqueName("adm");
        // The catalog is keyed by upper-case owner and name, so both are upper-cased for the
        // lookups.
        String owner = USER.toUpperCase(), key = name.toUpperCase();
        String queueRow = "SELECT enqueue_enabled || ' ' || dequeue_enabled || ' ' || max_retries"
                          + " || ' ' || coalesce(user_comment, '-') FROM aq$_queues WHERE owner = ? AND name = ?";
        String scheduleRow = "SELECT duration || ' ' || latency || ' ' || enabled FROM aq$_schedules"
                             + " WHERE owner = ? AND name = ? AND destination = 'branch'";
        AQjmsDestination queue = (AQjmsDestination)sess.createQueue(name);

        queue.start(sess, true, false);
        // start(sess, true, false) gives enqueue on, dequeue off, max_retries 5 with no comment,
        // and the queue's table exists and is empty.
        assertEquals("true false 5 -", query(db, queueRow, owner, key));
        assertEquals("0", query(db, "SELECT count(*) FROM " + USER + "." + name));

        AQjmsDestinationProperty prop = new AQjmsDestinationProperty();
        prop.setMaxRetries(2);
        prop.setComment("kept");
        // alter writes only what was set on the property object: max_retries becomes 2 and the
        // comment "kept", while the enable flags stay as they were.
        queue.alter(sess, prop);
        assertEquals("true false 2 kept", query(db, queueRow, owner, key));

        // The fourth argument lands in duration and the sixth in latency, and a new schedule is
        // enabled.
        queue.schedulePropagation(sess, "branch", null, 60.0, null, 5.0);
        assertEquals("60 5 true", query(db, scheduleRow, owner, key));
        queue.alterPropagationSchedule(sess, "branch", 30.0, null, 1.0);
        assertEquals("30 1 true", query(db, scheduleRow, owner, key));
        queue.disablePropagationSchedule(sess, "branch");
        assertEquals("30 1 false", query(db, scheduleRow, owner, key));
        queue.enablePropagationSchedule(sess, "branch");
        assertEquals("30 1 true", query(db, scheduleRow, owner, key));
        queue.unschedulePropagation(sess, "branch");
        assertNull(query(db, scheduleRow, owner, key));

        String privilege = "SELECT grant_option FROM aq$_queue_privileges WHERE owner = ? AND name = ?"
                           + " AND grantee = 'CLERK' AND privilege = 'DEQUEUE'";
        // The grant is stored with grantee and privilege upper-cased; grant_option reads as "t",
        // which is PostgreSQL's text for true.
        queue.grantTopicPrivilege(sess, "dequeue", "clerk", true);
        assertEquals("t", query(db, privilege, owner, key));
        queue.revokeQueuePrivilege(sess, "dequeue", "clerk");
        assertNull(query(db, privilege, owner, key));

        // After stop both flags are false; drop then removes the catalog row and the table.
        queue.stop(sess, true, false, true);
        assertEquals("false false 2 kept", query(db, queueRow, owner, key));
        queue.drop(sess);
        assertNull(query(db, queueRow, owner, key));
        assertNull(query(db, "SELECT to_regclass(?)", USER + "." + name));
    }

    @Test
    void temporaryQueuesAreDroppedOnDeleteAndOnClose() throws Exception
    {
        // Each temporary destination gets its own table; delete drops one at once, and closing the
        // connection drops the one left.
        AQjmsDestination deleted = (AQjmsDestination)sess.createTemporaryQueue();
        AQjmsDestination closed = (AQjmsDestination)sess.createTemporaryTopic();
        String table = "SELECT to_regclass(?)";
        assertNotNull(query(db, table, deleted.getCompleteName()));
        deleted.delete();
        assertNull(query(db, table, deleted.getCompleteName()));
        assertNotNull(query(db, table, closed.getCompleteName()));
        conn.close();
        assertNull(query(db, table, closed.getCompleteName()));
    }

    @Test
    void textMessageBody() throws Exception
    {
        AQjmsTextMessage msg = (AQjmsTextMessage)sess.createTextMessage("first");
        msg.setText("second");
        assertEquals("second", msg.getText());
        msg.clearBody();
        // clearBody leaves no text at all, not an empty string.
        assertNull(msg.getText());

        // a message as it comes out of the queue has a read-only body
        msg.setText("sent");
        msg.setIntProperty("count", 3);
        // The content object from getMessageCont builds a new message the way the receive side
        // does, with a read-only body.
        AQjmsTextMessage received = new AQjmsTextMessage(sess,
            (AQjmsTextMessage_C)msg.getMessageCont(sess, true, false));
        assertEquals("sent", received.getText());
        // A property set as int reads back as the string "3", following JMS property conversion.
        assertEquals("3", received.getStringProperty("count"));
        assertThrows(MessageNotWriteableException.class, () -> received.setText("changed"));
        // clearBody makes the received body writable again, so setText then succeeds.
        received.clearBody();
        received.setText("changed");
        assertEquals("changed", received.getText());
    }

    @Test
    void statisticsOfAQueue() throws Exception
    {
        String name = uniqueName("st");
        AQjmsDestination queue = (AQjmsDestination)sess.createQueue(name);
        queue.start(sess, true, true);
        MessageProducer producer = sess.createProducer(queue);
        for (int i = 0; i < 3; i++)
            producer.send(sess.createTextMessage("m" + i));
        // sess is transacted, so the three sends are committed before the statistics are read.
        sess.commit();

        AQjmsDestinationStats stats = queue.queryStats(sess, AQjmsDestinationStats.EXACT_FULL);
        assertEquals(3, stats.getDepth());
        assertEquals(3, stats.getEnqueueCount());
        assertEquals(0, stats.getDequeueCount());
        assertEquals(0, stats.getExpiredCount());
        assertTrue(stats.isQueue());
        assertFalse(stats.isTopic());
        queue.drop(sess);

        // Statistics are refused for a topic with code 107, here with mode 5.
        JMSException onTopic = assertThrows(JMSException.class,
            () -> ((AQjmsDestination)sess.createTopic("news")).queryStats(sess, 5));
        assertEquals("107", onTopic.getErrorCode());
    }

    @Test
    void exceptionListenerHearsTheDatabaseGoAway() throws Exception
    {
        Connection own = DriverManager.getConnection(URL, USER, PASSWORD);
        // The server process id of own, which db uses later to end that session from outside.
        String pid = query(own, "SELECT pg_backend_pid()");
        AQjmsConnection ownConn = new AQjmsConnection(own);
        BlockingQueue<JMSException> heard = new ArrayBlockingQueue<JMSException>(10);
        // Pings every 100 ms; 500 ms of silence shows a healthy connection raises nothing.
        ownConn.setPingPeriod(100);
        ownConn.setExceptionListener(heard::add);
        ownConn.start();
        assertNull(heard.poll(500, TimeUnit.MILLISECONDS));

        // Ending own's server process from db makes the next ping fail, and the listener must hear
        // it within 5 s.
        query(db, "SELECT pg_terminate_backend(?)", Integer.valueOf(pid));
        assertNotNull(heard.poll(5, TimeUnit.SECONDS));
        ownConn.close();
    }
}
