/*
 * Interface for a transport's two-way byte medium, with a link to a next channel so that several
 * channels form a singly linked chain.
 */
package com.hs.frmwk.hnet.transport;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The medium a transport reads from and writes to: a socket, a message file, a queue or memory.
 * Channels of a multicast message are chained through next.
 */
public interface HNetChannel {

    public InputStream getInputStream();

    public OutputStream getOutputStream();

    /**
     * Returns the raw object behind the channel: the socket, the message file, the queue source
     * or the in-memory processor.
     */
    public Object getChannelSource();

    /**
     * Marks the channel as broken after a failed send or receive, so that it is not reused.
     */
    public void setDirty(boolean dirty);

    public HNetChannel getNext();

    /**
     * Replaces the link, so a chain is built by setting next on each channel in turn.
     */
    public void setNext(HNetChannel next);
}
