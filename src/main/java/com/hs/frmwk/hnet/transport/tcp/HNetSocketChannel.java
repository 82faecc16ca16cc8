package com.hs.frmwk.hnet.transport.tcp;

import com.hs.frmwk.hnet.HNetConstants;
import com.hs.frmwk.hnet.transport.HNetChannel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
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
    private boolean dirty = false;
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
     * The stream is opened once; null when the socket cannot give one.
     */
    public InputStream getInputStream() {
        if (null == this.in) {
            try {
                this.in = new BufferedInputStream(this.socket.getInputStream(), HNetConstants.BUFFER_LEN);

                if (this.socketPoolEnabled) {
                    this.in = new FilterInputStream(this.in) {
                        public void close() {
                        }
                    };
                }
            } catch (IOException e) {
                logger.warn("Cannot open input stream from socket: " + e.getMessage());
            }
        }

        return this.in;
    }

    /**
     * The stream is opened once; null when the socket cannot give one.
     */
    public OutputStream getOutputStream() {
        if (null == this.out) {
            try {
                this.out = new BufferedOutputStream(this.socket.getOutputStream(), HNetConstants.BUFFER_LEN);

                if (this.socketPoolEnabled) {
                    this.out = new FilterOutputStream(this.out) {
                        public void write(byte[] b, int off, int len) throws IOException {
                            this.out.write(b, off, len);
                        }

                        public void close() throws IOException {
                            flush();
                        }
                    };
                }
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

    public String toString() {
        return new StringBuffer(super.toString()).append(" [").append(this.socket).append("]").toString();
    }
}
