/*
 * Checks that message listeners on queue consumers get their messages. Each test sends messages
 * through the admin session's producer and attaches a listener that adds what it gets to a bounded
 * blocking queue. The test then polls that queue with timeouts. A separate JDBC connection counts
 * the rows left in the queue's table, which shows whether each dequeue was committed. Setup makes
 * and starts a new queue and starts the connection so listeners are fed. Teardown closes that
 * connection and then drops the queue through a second one.
 */
package oracle.jms;

import static oracle.jms.AQjmsTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import oracle.jdbc.OracleDriver;

/** Message listeners of queue consumers, on the database stand-in. */
class AQjmsListenerWorkerTest
{
    AQjmsConnection conn;
    AQjmsSession admin;         // puts messages on the queue
    AQjmsDestination queue;
    MessageProducer producer;
    Connection db;
    /**
     * Capacity 20 is above the few messages any test here receives; add throws once the queue is
     * full.
     */
    BlockingQueue<Message> received = new ArrayBlockingQueue<Message>(20);

    @BeforeEach
    void open() throws Exception
    {
        conn = new AQjmsConnection(URL, USER, PASSWORD);
        admin = (AQjmsSession)conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
        queue = (AQjmsDestination)admin.createQueue(uniqueName("lw"));
        // The two flags turn on enqueue and dequeue; compare start(sess, true, false) in
        // AQjmsTest, which leaves dequeue off.
        queue.start(admin, true, true);
        producer = admin.createProducer(queue);
        db = DriverManager.getConnection(OracleDriver.getDatabaseUrl(), USER, PASSWORD);
        // Started last, after the queue and producer exist; listeners get nothing until the
        // connection is started.
        conn.start();
    }

    @AfterEach
    void close() throws Exception
    {
        // Closing the connection first stops its listener workers before their queue goes away.
        conn.close();
        AQjmsConnection other = new AQjmsConnection(URL, USER, PASSWORD);
        // The drop needs a session, and conn is closed by now, so it uses a short-lived second
        // connection.
        queue.drop(other.createSession(false, Session.AUTO_ACKNOWLEDGE));
        other.close();
        db.close();
    }

    String left() throws Exception
    {
        // Row count as text; "0" means every sent message was dequeued and the dequeue committed.
        return query(db, "SELECT count(*) FROM " + queue.getCompleteTableName());
    }

    String text(Message msg) throws JMSException
    {
        return ((TextMessage)msg).getText();
    }

    @Test
    void eachMessageOnceInOrder() throws Exception
    {
        // A 5000-character body sits among short ones, so a long text must also arrive whole and
        // in its place.
        String[] texts = { "one", "two", "x".repeat(5000), "four" };
        for (String t : texts)
            producer.send(admin.createTextMessage(t));
        MessageConsumer consumer = conn.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(queue);
        consumer.setMessageListener(received::add);
        for (String t : texts)
            assertEquals(t, text(received.poll(5, TimeUnit.SECONDS)));
        // A quiet 1.2 s after the four messages shows none was delivered twice.
        assertNull(received.poll(1200, TimeUnit.MILLISECONDS));
        assertEquals("0", left());
    }

    @Test
    void autoAcknowledgeCommitsAfterOnMessageAndRedeliversAfterAThrow() throws Exception
    {
        producer.send(admin.createTextMessage("once"));
        AtomicInteger calls = new AtomicInteger();
        conn.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(queue).setMessageListener(m ->
        {
            received.add(m);
            // Only the first call throws, so the message comes back exactly once and the second
            // call returns normally.
            if (calls.incrementAndGet() == 1)
                throw new RuntimeException("not yet");
        });
        Message first = received.poll(5, TimeUnit.SECONDS);
        Message again = received.poll(5, TimeUnit.SECONDS);
        assertEquals(first.getJMSMessageID(), again.getJMSMessageID());
        // Waits up to 50 × 100 ms = 5 s for the commit after the second, successful onMessage.
        for (int i = 0; i < 50 && !"0".equals(left()); i++)
            Thread.sleep(100);
        assertEquals("0", left());
    }

    @Test
    void transactedSessionLeavesTheCommitToTheCaller() throws Exception
    {
        producer.send(admin.createTextMessage("kept"));
        Session tx = conn.createSession(true, Session.SESSION_TRANSACTED);
        tx.createConsumer(queue).setMessageListener(received::add);
        assertEquals("kept", text(received.poll(5, TimeUnit.SECONDS)));
        // In a transacted session the listener has the message, but its row stays until the
        // session commits.
        assertEquals("1", left());
        tx.commit();
        assertEquals("0", left());
    }

    @Test
    void nullListenerStopsDelivery() throws Exception
    {
        MessageConsumer consumer = conn.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(queue);
        consumer.setMessageListener(received::add);
        producer.send(admin.createTextMessage("delivered"));
        assertNotNull(received.poll(5, TimeUnit.SECONDS));
        // Removing the listener must stop the worker, so the next message stays on the queue: one
        // row left.
        consumer.setMessageListener(null);
        producer.send(admin.createTextMessage("kept"));
        assertNull(received.poll(1500, TimeUnit.MILLISECONDS));
        assertEquals("1", left());
    }

    @Test
    void closingTheSessionOrTheConnectionStopsTheWorker() throws Exception
    {
        Session sess = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
        AQjmsConsumer bySession = (AQjmsConsumer)sess.createConsumer(queue);
        bySession.setMessageListener(received::add);
        AQjmsConsumer byConnection = (AQjmsConsumer)conn.createSession(false, Session.AUTO_ACKNOWLEDGE)
                                                        .createConsumer(queue);
        byConnection.setMessageListener(received::add);
        // The worker threads are read from the package-visible m_worker field so the test can join
        // them.
        Thread first = bySession.m_worker.getListenerWorkerThread();
        Thread second = byConnection.m_worker.getListenerWorkerThread();

        // Closing one session must end only its own worker; the other consumer's thread stays
        // alive until the connection closes.
        sess.close();
        first.join(3000);
        assertFalse(first.isAlive());
        assertTrue(second.isAlive());
        conn.close();
        second.join(3000);
        assertFalse(second.isAlive());
    }

    @Test
    void receiveFailureReachesTheExceptionListener() throws Exception
    {
        BlockingQueue<JMSException> heard = new ArrayBlockingQueue<JMSException>(10);
        conn.setExceptionListener(heard::add);
        conn.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(queue).setMessageListener(received::add);
        // Dequeue is turned off but enqueue is left on, so the next send succeeds while the
        // worker's receive fails.
        queue.stop(admin, false, true, true);
        producer.send(admin.createTextMessage("stuck"));
        JMSException e = heard.poll(5, TimeUnit.SECONDS);
        // The failure goes to the connection's exception listener, and the message listener is
        // never called.
        assertTrue(e.getMessage().contains("not enabled for dequeue"), e.getMessage());
        assertTrue(received.isEmpty());
    }

    @Test
    void temporaryQueueWithAConsumerIsNotDeleted() throws Exception
    {
        AQjmsDestination temp = (AQjmsDestination)admin.createTemporaryQueue();
        MessageConsumer consumer = admin.createConsumer(temp);
        // A temporary queue that still has a consumer refuses deletion with error code 241.
        JMSException e = assertThrows(JMSException.class, temp::delete);
        assertEquals("241", e.getErrorCode());
        consumer.close();
        temp.delete();
        // to_regclass gives null once the temporary queue's table is gone.
        assertNull(query(db, "SELECT to_regclass(?)", temp.getCompleteName()));
    }
}
