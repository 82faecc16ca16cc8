/*
 * Transport that moves no bytes itself: sendAll and receiveAll only log their flag at debug level
 * and return true, send returns 0, receive returns -1, and both stream getters return null.
 * Closing the connection passes it to the channel's source, which is cast to InMemoryProcessor, so
 * the cast fails if the source is anything else.
 */
package com.hs.frmwk.hnet.transport.mem;

import com.hs.frmwk.hnet.HNetException;
import com.hs.frmwk.hnet.transport.AbstractHNetTransport;
import com.hs.frmwk.server.InMemoryProcessor;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class InMemoryConnection extends AbstractHNetTransport {
    static Logger logger = Logger.getLogger(InMemoryConnection.class);

    public boolean sendAll(boolean sizeHeader) throws HNetException {
        // Checking the level first skips building the message string when debug output is off.
        if (logger.isDebugEnabled()) {
            logger.debug("sendAll(" + sizeHeader + ") called...");
        }
        return true;
    }

    public boolean receiveAll(boolean sizeHeader) throws HNetException {
        if (logger.isDebugEnabled()) {
            logger.debug("receiveAll(" + sizeHeader + ") called...");
        }
        return true;
    }

    public int send(byte[] buffer, int start, int len) throws HNetException {
        return 0;
    }
   
    public int receive(byte[] buffer, int start, int len) throws HNetException {
        // Every call returns -1, whatever buffer, start or length is passed, and the buffer is
        // left unchanged.
        return - 1;
    }

    public InputStream getInputStream() {
        return null;
    }

    public OutputStream getOutputStream() {
        return null;
    }

    // hands this connection to the in-memory processor that owns the channel
    public void close() {
        ((InMemoryProcessor) this.channel.getChannelSource()).process(this);
    }
    
}
