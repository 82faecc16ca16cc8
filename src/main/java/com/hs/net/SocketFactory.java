/*
 * Hands out sockets for a host and port, preferring an idle PoolableSocket from that destination's
 * list over a new connection. The pools map is guarded by the factory's lock. Each idle list is
 * guarded by its own lock, which PoolableSocket.close also takes when it puts itself back, so
 * handing out and returning sockets on one list are serialized. A destination has to be registered
 * with addDestination before createSocket is called for it. The streamClosable flag is only stored
 * and read here.
 */
package com.hs.net;

import com.hs.net.sopool.PoolableSocket;

import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Keeps a pool of PoolableSockets for each registered destination (host, port). A socket closed
 * in soft mode comes back to its destination's pool and is handed out again by the next
 * createSocket; one switched to real close is closed and leaves the pool.
 */
public class SocketFactory {
    static Logger logger = Logger.getLogger(SocketFactory.class);

    /**
     * One instance is created eagerly and shared through getInstance, so every caller sees the
     * same pools.
     */
    private static SocketFactory instance = new SocketFactory();

    /**
     * key: "host:port" | value: LinkedList of idle sockets
     */
    private Map pools = new HashMap();

    /**
     * When false, the connection sources use the pooled sockets as type 4 (pooled) sources.
     */
    private boolean streamClosable = false;

    public static SocketFactory getInstance() {
        return instance;
    }

    /**
     * Registers a destination whose sockets are pooled.
     */
    public synchronized void addDestination(String host, int port) {
        // Adding a destination a second time keeps its existing idle list, so sockets already
        // pooled for it are not lost.
        if (!containsDestination(host, port)) {
            this.pools.put(key(host, port), new LinkedList());
        }
    }

    public synchronized boolean containsDestination(String host, int port) {
        return this.pools.containsKey(key(host, port));
    }

    public void setStreamClosable(boolean streamClosable) {
        this.streamClosable = streamClosable;
    }

    public boolean isStreamClosable() {
        return this.streamClosable;
    }

    /**
     * Hands out an idle socket of the destination, or connects a new one that returns to the
     * destination's idle list when it is closed in soft mode.
     */
    public Socket createSocket(String host, int port) throws IOException {
        LinkedList idle = null;

        // Only the map lookup needs the factory lock; the list is then searched under its own
        // lock, so work on one destination does not block the others.
        synchronized (this) {
            idle = (LinkedList) this.pools.get(key(host, port));
        }

        synchronized (idle) {
            // Closed sockets found on the list are dropped and the search goes on. A soft-closed
            // socket never reached Socket.close, so it reports not closed and is reused.
            while (!idle.isEmpty()) {
                PoolableSocket socket = (PoolableSocket) idle.removeFirst();

                if (!socket.isClosed()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Reusing pooled socket: " + socket);
                    }

                    return socket;
                }
            }
        }

        // The new socket gets the idle list itself, so its soft close adds it straight back to
        // this destination's pool; it connects in the constructor, outside any lock.
        return new PoolableSocket(host, port, idle);
    }

    /**
     * For example, "localhost" and 8080 give "localhost:8080".
     */
    private static String key(String host, int port) {
        return host + ":" + port;
    }
}
