package com.hs.frmwk.hrmi;

import com.hs.frmwk.hnet.HNetException;
import com.hs.frmwk.mq.QueueSource;
import com.hs.net.SocketFactory;

import java.net.Socket;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * A tcp connection source class
 * 
 * 
 */
public class TcpConnectionSource implements ConnectionSource {
    static Logger logger =
        Logger.getLogger(TcpConnectionSource.class);    
    /**
     * Static, so it applies to every TcpConnectionSource. Only the exact string "false" in
     * com.hs.frmwk.hrmi.ConnectionSource.socketPoolEnabled disables pooling, and
     * setSocketPoolEnabled can override it later.
     */
    private static boolean socketPoolEnabled = true;
    private String host = "127.0.0.1";
    private int port = 9030;
    private ConnectionSource next = null;
    private transient Socket socket = null;
    private int type = 1; // plain tcp connection
    
    static {
		socketPoolEnabled = !("false".equals(
		   			System.getProperty(
		   					ConnectionSource.class.getName() 
		   							+ ".socketPoolEnabled")));  	
    }
    
    /**
     * Return set socket pool enabled
     * 
     * @return socket pool enabled or not
     */
    public static boolean getSocketPoolEnabled() {
    	return socketPoolEnabled;
    }
    
    /**
     * Set socket pool enabled
     * 
     * @param soPoolEnabled enable socket pool or not
     */
    public static void setSocketPoolEnabled(boolean soPoolEnabled) {
    	socketPoolEnabled = soPoolEnabled;
    }
    
    /**
     * Constructor 
     */
    public TcpConnectionSource() {
    }
    
    /**
     * Constructor 
     * 
     * @param host the remote host name or ip address.
     * @param port the remote host port.
     */
    public TcpConnectionSource(String host, int port) {
        this.host = host;
        this.port = port;
    }
    
    /**
     * Return the connection id
     * 
     * @return the connection source id or index, 0 as default
     */
    public int getId() {
        return 0;
    }

    /**
     * Set the remote host
     * 
     * @param host the remote host name or ip address.
     */
    public void setHost(String host) {
        this.host = host;
    }

    /**
     * Return the remote host
     * 
     * @return the remote host name or address
     */
    public String getHost() {
        return host;
    }

    /**
     * Set the remote port
     * 
     * @param port the remote host port.
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Return the remote service port
     * 
     * @return the remote service port
     */
    public int getPort() {
        return port;
    }

    /**
     * Return the connection type
     * 
     * @return the connection source type
     */
    public int getType() {
        return type;
    }

    /**
     * Whether or not use tcp
     * 
     * @return indicate whether or not use tcp
     */
    public boolean isViaTcp() {
        return true; // always tcp
    }

    /**
     * Whether or not use multicast
     * 
     * @return indicate whether or not use multicast
     */
    public boolean isMulticast() {
        return false; // always tcp
    }

    /**
     * Return connection socket, it works only for tcp connection source
     * 
     * @return the connection socket 
     */
    public Socket getSocket() {
        // Every call opens a new socket, and the field keeps only the latest one for close().
        socket = null;
        
        try {
        	if (socketPoolEnabled) {
            	// use socket pool
            	SocketFactory factory = SocketFactory.getInstance();
            
            	// The pool is used only for destinations it already holds; any other host and port
            	// gets a plain socket even when pooling is enabled.
            	if (factory.containsDestination(host, port)) {
                	if (!factory.isStreamClosable()) {
                    	// Once set to 4, the type stays 4 for later calls on this instance.
                    	// StubBase reads 4 to invalidate pooled sockets, and checks validation
                    	// bytes only for type 1.
                    	type = 4; // pooled tcp connection
                	}
                	socket = factory.createSocket(host, port);
            	} else {
                	socket = com.hs.frmwk.hnet.util.SocketFactory.getInstance().
                    	        createSocket(host, port);
            	}  
        	} else {
            	// not use socket pool
            	socket = com.hs.frmwk.hnet.util.SocketFactory.getInstance().
                    	    createSocket(host, port);
        	}    
         
        } catch(Exception ex) {
            if(logger.isEnabledFor(Priority.WARN))
                logger.warn("Cannot open socket: " + host + ":" + port +
                        " : " + ex.getMessage());
 
        	// Any failure, including from the pool lookup, is logged as a warning and rethrown as
        	// HNetException with code 1.
        	throw new HNetException(HNetException.CONNECTION_REFUSED, ex);
        } 
        return socket;
    }

    /**
     * Close connection source resources.
     * it only works for tcp connection source
     */
    public void close() {
        // Output is shut down before input, and then the socket is closed. Each step ignores its
        // own failure, and the field is cleared only when close succeeds.
        if(null != socket) {
            try {
                socket.shutdownOutput();
            } catch (Exception ex) {
                // Ok, just ignore
            }
            try {
                socket.shutdownInput();
            } catch (Exception ex) {
                // Ok, just ignore
            }
            try {
                socket.close();
                socket = null;
            } catch (Exception ex) {
                // Ok, just ignore
            }
        }
    }

    /**
     * Return connection queue source, it works only for queue connection source
     * 
     * @return the connection queue source 
     */    
    public QueueSource getQueueSource() {
        return null;
    }

    /**
     * Return connection source raw object for it's type:
     * for tcp, return socket for queue, return queue source
     * 
     * @return the connection source raw object 
     */
    public Object getSource() {
        // Each call opens a new socket.
        return getSocket();
    }

    /**
     * Set the next connection source in the sequence.
     * This makes the connection transport possible to round robin the servers
     * in case of server failed.
     * 
     * @param next next connection source in the sequence.
     */
    public void setNext(ConnectionSource next) {
        this.next = next;
    }

    /**
     * Return next connection source in the sequence
     * 
     * @return the next connection source in the sequence
     */
    public ConnectionSource getNext() {
        return next;
    }
    
    /**
     * Check whether has next connection source in the sequence
     * 
     * @return if it has next connection source 
     */
    public boolean hasNext() {
        return null != next;
    }    

    /**
     * Clone a connection source
     * 
     * @return a cloned connection source
     */
    public ConnectionSource cloneSource() {
        // The clone copies only host and port. It starts as a plain tcp source (type 1) with no
        // next source and no socket.
        TcpConnectionSource o = new TcpConnectionSource();
        o.host = host;
        o.port = port;
        return o;
    }  
}
