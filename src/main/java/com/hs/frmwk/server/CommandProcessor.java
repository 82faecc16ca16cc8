/*
 * Wraps a plain-mode socket in a TCP transport and writes the server marks through that transport.
 * It then passes the socket and the same transport to the shared PoolingHNetProcessor.
 */
package com.hs.frmwk.server;

import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.hnet.transport.tcp.HNetSocketChannel;
import com.hs.frmwk.hnet.transport.tcp.HNetTcpConnection;

import java.io.OutputStream;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Serves one command on a plain connection: sends the server marks, then runs the command through
 * the pooling processor's cycle.
 */
public class CommandProcessor {
    static Logger logger = Logger.getLogger(CommandProcessor.class);

    private PoolingHNetProcessor processor = null;

    public CommandProcessor(PoolingHNetProcessor processor) {
        this.processor = processor;
    }

    public void process(Socket socket) throws Exception {
        HNetTransport trans = new HNetTcpConnection();
        trans.setChannel(new HNetSocketChannel(socket));

        OutputStream out = trans.getOutputStream();
        out.write(ServerConstants.VALID_SERVER_MARKS);
        // The flush pushes the marks out now, since the stub reads and compares them before it
        // sends its command; left buffered, both sides could wait.
        out.flush();

        this.processor.process(socket, trans);
    }
}
