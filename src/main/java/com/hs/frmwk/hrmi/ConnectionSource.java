/*
 * Describes where a stub's transport goes: an id and a type number, and a way to reach it. That
 * way is a socket for tcp types, a QueueSource, or a general source object. A source also links to
 * the next source in a chain.
 */
package com.hs.frmwk.hrmi;

import com.hs.frmwk.mq.QueueSource;

import java.net.Socket;

/**
 * Where a stub's transport goes. The type tells the transport factory which transport to build:
 * 1 plain tcp, 2 multicast, 3 queue, 4 pooled tcp, 5 in memory. Sources can be chained through
 * next, as multicast targets are.
 */
public interface ConnectionSource {

    public int getId();

    public int getType();

    public boolean isViaTcp();

    /**
     * Opens a socket for tcp sources; other types answer null.
     */
    public Socket getSocket();

    public void close();

    public QueueSource getQueueSource();

    public Object getSource();

    public ConnectionSource getNext();

    public void setNext(ConnectionSource next);

    public boolean hasNext();

    public ConnectionSource cloneSource();
}
