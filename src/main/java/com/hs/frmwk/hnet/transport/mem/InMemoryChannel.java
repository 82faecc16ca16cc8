/*
 * Gives an in-memory call the shape of a channel without any streams. Both stream getters return
 * null, so nothing may read or write through it. setDirty is ignored, and the channel source is
 * whatever InMemoryProcessor.getInstance returns.
 */
package com.hs.frmwk.hnet.transport.mem;

import com.hs.frmwk.hnet.transport.HNetChannel;
import com.hs.frmwk.server.InMemoryProcessor;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Channel of an in-memory call. It carries no bytes: its source is the InMemoryProcessor that
 * runs the command when the InMemoryConnection is closed.
 */
public class InMemoryChannel implements HNetChannel {
    /**
     * Link to the following channel in a chain, as set by setNext; null at the end.
     */
    private HNetChannel next = null;

    public InputStream getInputStream() {
        return null;
    }

    public OutputStream getOutputStream() {
        return null;
    }

    /**
     * Returns the InMemoryProcessor of this JVM.
     */
    public Object getChannelSource() {
        return InMemoryProcessor.getInstance();
    }

    public void setDirty(boolean dirty) {
    }

    public HNetChannel getNext() {
        return this.next;
    }

    public void setNext(HNetChannel next) {
        this.next = next;
    }
}
