package oracle.jms;

import java.util.Vector;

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
    final Vector<AQjmsObject> children = new Vector<AQjmsObject>();
    private boolean closed = false;

    AQjmsObject(String name, AQjmsObject parent)
    {
        this.name = name;
        this.parent = parent;
        if (parent != null)
            parent.children.add(this);
    }

    boolean isClosed()
    {
        synchronized (this)
        {
            if (closed)
                return true;
        }
        return (parent != null) && parent.isClosed();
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
        synchronized (this)
        {
            if (closed)
                return;
            closed = true;
        }
        preClose();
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
