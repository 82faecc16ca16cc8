/*
 * Runs a TCP accept loop inside the Avalon lifecycle. service() looks up the selector and the
 * thread-pool provider, and configure() reads the settings. start() builds the
 * PoolingHNetProcessor, opens the server socket and starts the thread that executes run(). That
 * thread hands each accepted socket to a pool thread, wrapped according to the mode, and stop()
 * ends the loop. The order is required: run() needs the processor and socket from start() and the
 * provider from service().
 */
package com.hs.frmwk.server;

import com.hs.frmwk.AbstractAvalonComponent;
import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.hnet.transport.tcp.HNetSocketChannel;
import com.hs.frmwk.hnet.transport.tcp.HNetTcpConnection;
import com.hs.frmwk.server.commands.CommandServiceSelector;
import com.hs.frmwk.server.config.ConfigurationRepository;
import com.hs.frmwk.server.thread.ThreadPool;
import com.hs.frmwk.server.thread.ThreadPoolProvider;
import com.hs.frmwk.util.StringUtils;
import com.hs.net.sopool.PoolableSocket;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.log4j.Logger;

/**
 * The HNet server block. It listens on its port and runs each accepted connection on a thread of
 * its pool: in plain mode one command per connection after the server marks (SocketConnection),
 * in pooling mode every command the client sends until it closes (PoolingSocketConnection).
 * It also hands its command selector to the InMemoryProcessor for in-memory calls.
 */
public class HNetServer extends AbstractAvalonComponent implements Serviceable, Configurable, Startable, Runnable {
    static Logger logger = Logger.getLogger(HNetServer.class);

    public static final String SELECTOR_ROLE = "command-service-selector";
    public static final String THREAD_POOL_PROVIDER_ROLE = "thread-pool-provider";

    /**
     * This default holds until configure() runs, and configure() applies 9030 again when the port
     * element is absent.
     */
    private int port = 9030;
    private boolean pooling = false;
    /**
     * Null makes run() use the provider's default pool.
     */
    private String threadPoolName = null;

    private CommandServiceSelector selector = null;
    private ThreadPoolProvider threadPoolProvider = null;
    private PoolingHNetProcessor processor = null;
    private ServerSocket serverSocket = null;
    /**
     * The field is volatile so the accept thread sees the value that stop() writes from another
     * thread.
     */
    private volatile boolean stopped = false;

    public void service(ServiceManager manager) throws ServiceException {
        this.selector = (CommandServiceSelector) manager.lookup(SELECTOR_ROLE);
        this.threadPoolProvider = (ThreadPoolProvider) manager.lookup(THREAD_POOL_PROVIDER_ROLE);
    }

    /**
     * Reads port (default 9030), pooling (default false) and threadPool (default: the provider's
     * default pool), from the file that the extern attribute names when it has this element.
     */
    public void configure(Configuration configuration) throws ConfigurationException {
        // An absent or empty extern attribute leaves systemId empty, and the inline configuration
        // is read. A repository lookup that returns null also falls back to the inline
        // configuration.
        String systemId = StringUtils.replaceByProperties(configuration.getAttribute("extern", ""));
        Configuration extern = "".equals(systemId) ? null : ConfigurationRepository.getConfiguration(systemId, configuration.getName());
        if (null != extern) {
            configuration = extern;
        }
        this.port = configuration.getChild("port").getValueAsInteger(9030);
        this.pooling = configuration.getChild("pooling").getValueAsBoolean(false);
        this.threadPoolName = configuration.getChild("threadPool").getValue(null);
    }

    public void start() throws Exception {
        this.processor = new PoolingHNetProcessor();
        this.processor.setCommandServiceSelector(this.selector);
        // The in-memory processor is one instance for the whole JVM, so the server started last
        // sets the selector that every in-memory call uses.
        InMemoryProcessor.getInstance().setCommandServiceSelector(this.selector);

        if (this.pooling) {
            // Accepted sockets are PoolableSockets, as PoolingSocketConnection needs.
            this.serverSocket = new ServerSocket(this.port) {
                public Socket accept() throws IOException {
                    Socket socket = new PoolableSocket();
                    // implAccept connects the not-yet-connected PoolableSocket to the incoming
                    // client, so accept() returns that subclass instead of a plain Socket.
                    implAccept(socket);
                    return socket;
                }
            };
        } else {
            this.serverSocket = new ServerSocket(this.port);
        }

        if (logger.isInfoEnabled()) {
            logger.info("HNet server listens on port " + getLocalPort() + (this.pooling ? " (pooling)" : ""));
        }

        // The thread starts only after the socket is bound, so getLocalPort() in its name gives
        // the real port even when port 0 was configured.
        new Thread(this, "HNetServer-" + getLocalPort()).start();
    }

    /**
     * Accepts connections until the server socket is closed.
     */
    public void run() {
        // One CommandProcessor serves every plain connection; it holds nothing but the processor
        // reference.
        CommandProcessor commandProcessor = new CommandProcessor(this.processor);
        ThreadPool pool = (null == this.threadPoolName) ? this.threadPoolProvider.getDefaultPool()
                : this.threadPoolProvider.getPool(this.threadPoolName);

        while (!this.stopped) {
            try {
                Socket socket = this.serverSocket.accept();

                if (this.pooling) {
                    // In pooling mode the transport and its streams are built here on the accept
                    // thread, and the connection object keeps them for the socket's whole life.
                    HNetTransport trans = new HNetTcpConnection();
                    trans.setChannel(new HNetSocketChannel(socket));
                    pool.invokeLater(new PoolingSocketConnection(this.processor, socket, trans,
                            trans.getInputStream(), trans.getOutputStream()));
                } else {
                    // SocketConnection gets only the socket and the shared CommandProcessor, whose
                    // process() builds the transport on the pool thread.
                    pool.invokeLater(new SocketConnection(commandProcessor, socket));
                }
            } catch (Exception e) {
                // After stop() closes the socket, accept() fails. The flag is already set by then,
                // so that expected failure is not logged and the loop exits.
                if (!this.stopped) {
                    logger.error("Cannot accept a connection: " + e.getMessage(), e);
                }
            }
        }
    }

    public void stop() throws Exception {
        this.stopped = true;
        // Closing the socket releases the accept() that run() is blocked in.
        this.serverSocket.close();
    }

    /**
     * Returns the port the server listens on, useful when port 0 picked a free one.
     */
    public int getLocalPort() {
        return this.serverSocket.getLocalPort();
    }
}
