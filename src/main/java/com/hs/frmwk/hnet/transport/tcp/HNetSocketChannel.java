/*
 * Adapts a socket to the HNetChannel interface, opening each of its streams lazily and only once.
 * Each stream is a Data stream over a buffered socket stream of BUFFER_LEN bytes. close is
 * overridden to consult socketPoolEnabled at the moment of closing. With pooling on, closing the
 * output only flushes and closing the input does nothing. Without pooling, both closes reach the
 * socket stream, and closing a socket stream closes the socket itself. The dirty flag is only
 * stored here, for the channel's owner to set and query.
 */
package com.hs.frmwk.hnet.transport.tcp;

import com.hs.frmwk.hnet.HNetConstants;
import com.hs.frmwk.hnet.transport.HNetChannel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Channel over a socket's buffered streams; the socket is the channel source. With the socket
 * pool enabled, closing the streams only flushes them, so the socket stays open for the pool.
 */
public class HNetSocketChannel implements HNetChannel {
    static Logger logger = Logger.getLogger(HNetSocketChannel.class);

    private Socket socket = null;
    private InputStream in = null;
    private OutputStream out = null;
    /**
     * Set by the owner of the channel, for example after a failed call, and read back through
     * isDirty.
     */
    private boolean dirty = false;
    /**
     * Read by the stream subclasses when they close, not when they are created, so changing it
     * also affects streams already opened.
     */
    private boolean socketPoolEnabled = false;
    private HNetChannel next = null;

    public HNetSocketChannel(Socket socket) {
        this.socket = socket;
    }

    public void setSocketPoolEnabled(boolean socketPoolEnabled) {
        this.socketPoolEnabled = socketPoolEnabled;
    }

    public boolean getSocketPoolEnabled() {
        return this.socketPoolEnabled;
    }

    /**
     * The stream is opened once, as a DataInputStream (HNetFile reads through DataInput); null
     * when the socket cannot give one.
     */
    public InputStream getInputStream() {
        // A failed attempt leaves in null, so the next call tries to open the stream again.
        if (null == this.in) {
            try {
                this.in = new DataInputStream(new BufferedInputStream(this.socket.getInputStream(), HNetConstants.BUFFER_LEN)) {
                    public void close() throws IOException {
                        if (!socketPoolEnabled) {
                            super.close();
                        }
                    }
                };
            } catch (IOException e) {
                // Only the message is logged; the caller receives null and must handle it.
                logger.warn("Cannot open input stream from socket: " + e.getMessage());
            }
        }

        return this.in;
    }

    /**
     * The stream is opened once, as a DataOutputStream (HNetFile writes through DataOutput); null
     * when the socket cannot give one.
     */
    public OutputStream getOutputStream() {
        if (null == this.out) {
            try {
                // Up to BUFFER_LEN bytes wait in the buffer, so a short message reaches the peer
                // only after a flush or close.
                this.out = new DataOutputStream(new BufferedOutputStream(this.socket.getOutputStream(), HNetConstants.BUFFER_LEN)) {
                    public void close() throws IOException {
                        if (socketPoolEnabled) {
                            // Flushing instead of closing sends the buffered bytes to the peer
                            // while leaving the socket open for the pool.
                            flush();
                        } else {
                            super.close();
                        }
                    }
                };
            } catch (IOException e) {
                logger.warn("Cannot open output stream from socket: " + e.getMessage());
            }
        }

        return this.out;
    }

    /**
     * Returns the socket.
     */
    public Object getChannelSource() {
        return this.socket;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return this.dirty;
    }

    public HNetChannel getNext() {
        return this.next;
    }

    public void setNext(HNetChannel next) {
        this.next = next;
    }

    /**
     * Appends the socket's own text, such as its address and port, after the object identity.
     */
    public String toString() {
        return new StringBuffer(super.toString()).append(" [").append(this.socket).append("]").toString();
    }
}
