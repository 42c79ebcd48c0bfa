/*
 * Stand-in for the database's queue administration, as the message-queue classes call it. It
 * works on the PostgreSQL database behind the session's connection, on the dictionary tables that
 * the stand-in driver (oracle.jdbc.OracleDriver) makes: public.aq$_queues (one row a queue, names
 * in upper case), public.aq$_schedules (propagation schedules) and public.aq$_queue_privileges.
 * Starting a queue that is not there yet creates it: the row, the table <owner>.<queue table> for
 * its messages, the view <owner>.aq$<name> with each message's MSG_STATE, and the trigger that
 * refuses an enqueue or dequeue the queue is not started for. A call's changes take effect when
 * the queue object is closed; a failed call is rolled back. Propagation schedules are recorded,
 * but no messages are moved over database links.
 */
package oracle.AQ;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

import javax.jms.JMSException;

import oracle.jms.AQjmsDestinationProperty;
import oracle.jms.AQjmsSession;

public class AQOracleQueue
{
    private Connection conn;
    private final String owner;
    private final String name;
    private final String table;
    private final AQjmsDestinationProperty property;

    private interface Work
    {
        void run() throws SQLException, AQException;
    }

    public AQOracleQueue(AQjmsSession sess, String owner, String name, String table,
                         AQjmsDestinationProperty property, int payloadType,
                         String payloadTypeName, boolean secure) throws AQException
    {
        try
        {
            this.conn = sess.getDBConnection();
        }
        catch (JMSException e)
        {
            throw new AQException(e);
        }
        this.owner = owner.toUpperCase();
        this.name = name.toUpperCase();
        this.table = table.toUpperCase();
        this.property = property;
    }

    public void start(boolean enqueue, boolean dequeue, boolean isMultiConsumer) throws AQException
    {
        work(() ->
        {
            if (update("UPDATE public.aq$_queues SET enqueue_enabled = enqueue_enabled OR ?,"
                       + " dequeue_enabled = dequeue_enabled OR ? WHERE owner = ? AND name = ?",
                       enqueue, dequeue, owner, name) > 0)
                return;
            String qtable = owner + "." + table;
            ddl("CREATE SCHEMA IF NOT EXISTS " + owner);
            ddl("CREATE TABLE " + qtable + " (msgid bytea PRIMARY KEY, enq_seq bigserial,"
                + " state int NOT NULL DEFAULT 0, enq_time bigint, priority int, expiration bigint,"
                + " corrid varchar(128), header bytea, text_len int, text_vc varchar(4000), text_lob text)");
            ddl("CREATE VIEW " + owner + ".aq$" + name + " AS SELECT msgid, corrid, priority,"
                + " CASE state WHEN 0 THEN 'READY' WHEN 1 THEN 'WAIT' WHEN 2 THEN 'PROCESSED'"
                + " ELSE 'EXPIRED' END AS msg_state FROM " + qtable);
            ddl("CREATE TRIGGER aq$_enabled BEFORE INSERT OR DELETE ON " + qtable + " FOR EACH ROW"
                + " EXECUTE FUNCTION public.aq$_check_enabled('" + owner + "', '" + name + "')");
            update("INSERT INTO public.aq$_queues VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                   owner, name, table, isMultiConsumer, enqueue, dequeue,
                   property.getMaxRetries(), property.getRetryInterval(),
                   property.getRetentionTime(), property.getComment());
        });
    }

    /** With wait, waits for the transactions that put or took messages of the queue; else fails on them. */
    public void stop(boolean enqueue, boolean dequeue, boolean wait, boolean isMultiConsumer)
        throws AQException
    {
        work(() ->
        {
            exists(update("UPDATE public.aq$_queues SET enqueue_enabled = enqueue_enabled AND NOT ?,"
                          + " dequeue_enabled = dequeue_enabled AND NOT ? WHERE owner = ? AND name = ?",
                          enqueue, dequeue, owner, name));
            ddl("LOCK TABLE " + owner + "." + table + " IN SHARE MODE" + (wait ? "" : " NOWAIT"));
        });
    }

    public void alterQueue(AQjmsDestinationProperty prop) throws AQException
    {
        work(() -> exists(update("UPDATE public.aq$_queues SET max_retries = ?, retry_delay = ?,"
                                 + " retention_time = ?, user_comment = ? WHERE owner = ? AND name = ?",
                                 prop.getMaxRetries(), prop.getRetryInterval(),
                                 prop.getRetentionTime(), prop.getComment(), owner, name)));
    }

    public void drop() throws AQException
    {
        work(() ->
        {
            exists(update("DELETE FROM public.aq$_queues WHERE owner = ? AND name = ?", owner, name));
            ddl("DROP TABLE " + owner + "." + table + " CASCADE");
        });
    }

    public void schedulePropagation(String dblink, String destination, Date startTime,
                                    Double duration, String nextTime, Double latency)
        throws AQException
    {
        work(() -> update("INSERT INTO public.aq$_schedules VALUES (?, ?, ?, ?, ?, ?, ?, ?, true)",
                          owner, name, nz(dblink), nz(destination),
                          startTime == null ? null : new Timestamp(startTime.getTime()),
                          duration, nextTime, latency));
    }

    public void unschedulePropagation(String dblink, String destination) throws AQException
    {
        work(() -> scheduled(update("DELETE FROM public.aq$_schedules WHERE owner = ? AND name = ?"
                                    + " AND destination = ? AND dest_queue = ?",
                                    owner, name, nz(dblink), nz(destination))));
    }

    public void alterPropagationSchedule(String dblink, String destination, Double duration,
                                         String nextTime, Double latency) throws AQException
    {
        work(() -> scheduled(update("UPDATE public.aq$_schedules SET duration = ?, next_time = ?,"
                                    + " latency = ? WHERE owner = ? AND name = ? AND destination = ?"
                                    + " AND dest_queue = ?", duration, nextTime, latency,
                                    owner, name, nz(dblink), nz(destination))));
    }

    public void enablePropagationSchedule(String dblink, String destination) throws AQException
    {
        setScheduleEnabled(dblink, destination, true);
    }

    public void disablePropagationSchedule(String dblink, String destination) throws AQException
    {
        setScheduleEnabled(dblink, destination, false);
    }

    public void grantQueuePrivilege(String privilege, String grantee, boolean grantOption)
        throws AQException
    {
        work(() -> update("INSERT INTO public.aq$_queue_privileges VALUES (?, ?, ?, ?, ?)"
                          + " ON CONFLICT (owner, name, grantee, privilege)"
                          + " DO UPDATE SET grant_option = EXCLUDED.grant_option",
                          owner, name, grantee.toUpperCase(), privilege.toUpperCase(), grantOption));
    }

    public void revokeQueuePrivilege(String privilege, String grantee) throws AQException
    {
        work(() ->
        {
            if (update("DELETE FROM public.aq$_queue_privileges WHERE owner = ? AND name = ?"
                       + " AND grantee = ? AND privilege = ?",
                       owner, name, grantee.toUpperCase(), privilege.toUpperCase()) == 0)
                throw new AQException(privilege + " on " + owner + "." + name
                                      + " is not granted to " + grantee);
        });
    }

    /** Makes the call's changes take effect. */
    public void close() throws AQException
    {
        work(() ->
        {
            if (!conn.getAutoCommit())
                conn.commit();
        });
    }

    private void setScheduleEnabled(String dblink, String destination, boolean enabled)
        throws AQException
    {
        work(() -> scheduled(update("UPDATE public.aq$_schedules SET enabled = ? WHERE owner = ?"
                                    + " AND name = ? AND destination = ? AND dest_queue = ?",
                                    enabled, owner, name, nz(dblink), nz(destination))));
    }

    private void work(Work w) throws AQException
    {
        try
        {
            w.run();
        }
        catch (SQLException | AQException e)
        {
            try
            {
                if (!conn.getAutoCommit())
                    conn.rollback();
            }
            catch (SQLException e1)
            {
            }
            throw e instanceof AQException ? (AQException) e : new AQException(e);
        }
    }

    private int update(String sql, Object... values) throws SQLException
    {
        try (PreparedStatement stmt = conn.prepareStatement(sql))
        {
            for (int i = 0; i < values.length; i++)
                stmt.setObject(i + 1, values[i]);
            return stmt.executeUpdate();
        }
    }

    private void ddl(String sql) throws SQLException
    {
        try (Statement stmt = conn.createStatement())
        {
            stmt.execute(sql);
        }
    }

    private void exists(int rows) throws AQException
    {
        if (rows == 0)
            throw new AQException("queue " + owner + "." + name + " does not exist");
    }

    private void scheduled(int rows) throws AQException
    {
        if (rows == 0)
            throw new AQException("no propagation schedule of " + owner + "." + name + " exists");
    }

    private static String nz(String s)
    {
        return s == null ? "" : s;
    }
}
