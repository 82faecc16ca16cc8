/*
 * Wraps a plain Socket so that close and the two shutdowns are held back until real-close mode is
 * switched on. A soft close adds the socket, under that list's lock, to the list it was given at
 * construction, which is the same list SocketFactory draws from.
 */
package com.hs.net.sopool;

import java.io.IOException;
import java.net.Socket;
import java.util.List;

/**
 * A socket that can be kept open for reuse. Unless it is in real-close mode, shutting it down does
 * nothing and closing it puts it back on the idle list of the SocketFactory pool it came from (a
 * socket accepted by a server has no pool and just stays open).
 */
public class PoolableSocket extends Socket {
    /**
     * Starts false, so close is soft by default; callers switch it on before a close that must end
     * the connection.
     */
    private boolean realCloseMode = false;
    private List idleSockets = null;

    /**
     * An unconnected socket, for a server socket to accept into.
     */
    public PoolableSocket() {
        super();
    }

    /**
     * Connects at once through Socket(String, int); idleSockets is the list that a soft close
     * returns to.
     */
    public PoolableSocket(String host, int port, List idleSockets) throws IOException {
        super(host, port);
        this.idleSockets = idleSockets;
    }

    public void setRealCloseMode(boolean realCloseMode) {
        this.realCloseMode = realCloseMode;
    }

    public boolean getRealCloseMode() {
        return this.realCloseMode;
    }

    public void close() throws IOException {
        if (this.realCloseMode) {
            super.close();
        } else if (null != this.idleSockets) {
            synchronized (this.idleSockets) {
                // The membership check keeps a socket that is closed twice from being listed twice
                // and then handed to two users.
                if (!this.idleSockets.contains(this)) {
                    this.idleSockets.add(this);
                }
            }
        }
    }

    /**
     * In soft mode both shutdowns are no-ops, so a reused connection keeps both directions open.
     */
    public void shutdownInput() throws IOException {
        if (this.realCloseMode) {
            super.shutdownInput();
        }
    }

    public void shutdownOutput() throws IOException {
        if (this.realCloseMode) {
            super.shutdownOutput();
        }
    }
}
