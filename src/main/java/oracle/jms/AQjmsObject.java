package oracle.jms;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.JMSException;

/**
 * An object of the provider that is closed once: a connection, a session, a consumer or a
 * listener worker. It counts as closed when it or the object it belongs to (its parent) is
 * closed, and closing it closes the objects that belong to it.
 */
abstract class AQjmsObject
{
    private final String name;
    private final AQjmsObject parent;
    /**
     * Each object adds itself in the constructor and removes itself when it closes.
     */
    final Vector<AQjmsObject> children = new Vector<AQjmsObject>();
    // Not guarded by the object's monitor: a listener worker holds its own monitor while it
    // dispatches, and asks its consumer whether it is closed.
    private final AtomicBoolean closed = new AtomicBoolean(false);

    AQjmsObject(String name, AQjmsObject parent)
    {
        this.name = name;
        this.parent = parent;
        if (parent != null)
            parent.children.add(this);
    }

    boolean isClosed()
    {
        // Closing a parent makes every descendant report closed at once, before their own close
        // has run.
        return closed.get() || ((parent != null) && parent.isClosed());
    }

    void checkClosed() throws JMSException
    {
        if (isClosed())
            AQjmsError.throwIllegalStateEx(131, name);
    }

    /**
     * Marks the object closed and runs preClose, then closes the objects that belong to it and
     * last runs postClose, which frees what the object holds.
     */
    public void close() throws JMSException
    {
        // compareAndSet lets only the first of any number of concurrent or repeated calls do the
        // work.
        if (!closed.compareAndSet(false, true))
            return;
        preClose();
        // Iterates over a copy because each child removes itself from this list as it closes.
        for (AQjmsObject child : children.toArray(new AQjmsObject[0]))
            child.close();
        if (parent != null)
            parent.children.remove(this);
        postClose();
    }

    void preClose()
    {
    }

    void postClose() throws JMSException
    {
    }
}
