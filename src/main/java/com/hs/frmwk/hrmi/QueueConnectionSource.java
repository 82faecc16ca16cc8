package com.hs.frmwk.hrmi;

import com.hs.frmwk.mq.QueueSource;

import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * A queue connection source class
 * 
 * 
 */
public class QueueConnectionSource implements ConnectionSource {
    static Logger logger =
        Logger.getLogger(TcpConnectionSource.class);
    /**
     * The default constructor leaves qs null and type 2 until setQueueSource is called.
     */
    private QueueSource qs = null;
    private int type = 2; // multicast as default
    private ConnectionSource next = null;
    
    /**
     * Constructor
     */    
    public QueueConnectionSource() {
        
    }
    
    /**
     * Constructor
     * 
     * @param qs the queue source for the communication, any type.
     */      
    public QueueConnectionSource(QueueSource qs) {
        // A null queue source throws NullPointerException, because setQueueSource reads its
        // multicast flag straight away.
        setQueueSource(qs);
    }
    
    /**
     * Return the connection id
     * 
     * @return the connection source id or index, 0 as default
     */
    public int getId() {
        return 0;
    }

    /**
     * Set the queue source
     * 
     * @param qs the queue source for the communication, any type.
     */
    public void setQueueSource(QueueSource qs) {
        // The type is taken from the queue once, when the queue is set. A later change to the
        // queue's multicast flag does not update it.
        this.qs = qs;
        // 2 for multicast, 3 for unicast
        type = this.qs.getMulticast() ? 2 : 3;
    }

    /**
     * Return the connection type
     * 
     * @return the connection source type
     */
    public int getType() {
        return type;
    }

    /**
     * Whether or not use tcp
     * 
     * @return indicate whether or not use tcp
     */
    public boolean isViaTcp() {
        return false; // always queue
    }

    /**
     * Return connection socket, it works only for tcp connection source
     * 
     * @return the connection socket 
     */
    public Socket getSocket() {
        // A queue source never supplies a socket, so callers that branch on isViaTcp must not use
        // this null value.
        return null; // always queue
    }

    /**
     * Close connection source resources.
     * it only works for tcp connection source
     */
    public void close() {
        // always queue
    }

    /**
     * Return connection queue source, it works only for queue connection source
     * 
     * @return the connection queue source 
     */
    public QueueSource getQueueSource() {
        return qs;
    }

    /**
     * Return connection source raw object for it's type:
     * for tcp, return socket for queue, return queue source
     * 
     * @return the connection source raw object 
     */
    public Object getSource() {
        // Unlike the tcp sources, this opens nothing; it returns the same queue source object on
        // every call.
        return getQueueSource();
    }

    /**
     * Set the next connection source in the sequence.
     * This makes the connection transport possible to round robin the servers
     * in case of server failed.
     * 
     * @param next next connection source in the sequence.
     */
    public void setNext(ConnectionSource next) {
        this.next = next;
    }

    /**
     * Return next connection source in the sequence
     * 
     * @return the next connection source in the sequence
     */
    public ConnectionSource getNext() {
        return next;
    }
    
    /**
     * Check whether has next connection source in the sequence
     * 
     * @return if it has next connection source 
     */
    public boolean hasNext() {
        return null != next;
    }    

    /**
     * Clone a connection source
     * 
     * @return a cloned connection source
     */
    public ConnectionSource cloneSource() {
        // The clone shares the same QueueSource object and keeps its type, but does not copy next,
        // so the clone has no successor.
        QueueConnectionSource o = new QueueConnectionSource();
        o.qs = qs;
        o.type = type;
        return o;
    }
}
