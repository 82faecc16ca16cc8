/*
 * Shares one factory instance whose createSocket connects a new java.net.Socket to host and port
 * at once, throwing IOException when the connection fails.
 */
package com.hs.frmwk.hnet.util;

import java.io.IOException;
import java.net.Socket;

/**
 * Opens the plain (not pooled) sockets of tcp connection sources.
 */
public class SocketFactory {
    private static SocketFactory instance = new SocketFactory();

    public static SocketFactory getInstance() {
        return instance;
    }

    public Socket createSocket(String host, int port) throws IOException {
        return new Socket(host, port);
    }
}
