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
 */
public class MultipleTcpConnectionSource implements ConnectionSource {
    static Logger logger =
        Logger.getLogger(MultipleTcpConnectionSource.class);
    /**
     * These three settings are static, so they apply to every instance in the JVM, not per host.
     */
    private static boolean useAdminPort = true;
    private static int adminPort = 0;
    private static boolean socketPoolEnabled = true;
    private String host = "127.0.0.1";
    private int[] ports = null;
    private int portCount = 0;
    /**
     * The rotation position is static and volatile, so all instances share one cursor into their
     * own ports arrays.
     */
    private static volatile int portIndex = 0;
    private ConnectionSource next = null;
    private transient Socket socket = null;
    private int type = 1; // plain tcp connection
    
    static {
		// Only the exact string "false" in the system property
		// com.hs.frmwk.hrmi.ConnectionSource.useAdminPort turns admin port skipping off; if the
		// property is absent or holds anything else it stays on.
		useAdminPort = !("false".equals(
    		System.getProperty(ConnectionSource.class.getName()
    						+ ".useAdminPort")));
    	
    	try {
    		// A missing or non-numeric com.hs.frmwk.hrmi.ConnectionSource.adminPort makes parseInt
    		// throw, which leaves 0; getSocket then treats 0 as "use the last port".
    		adminPort = Integer.parseInt(System.getProperty(
    					ConnectionSource.class.getName()
    							+ ".adminPort"));
    	} catch (Exception ex) {
    	   /* it's Ok, use default 0 */
    	}
    	
    	socketPoolEnabled = !("false".equals(
		   			System.getProperty(
		   					ConnectionSource.class.getName() 
		   							+ ".socketPoolEnabled")));  	
    }	
    
    /**
     * Set whether to use admin port
     * 
     * @param uAdminPort  use admin port
     */
    public static void setUseAdminPort(boolean uAdminPort) {
    	useAdminPort = uAdminPort;
    }
    
    public static boolean getUseAdminPort(){
    	return useAdminPort;
    }
    
    /**
     * Set the admin port
     * 
     * @param aport  admin port
     */
    public static void setAdminPort(int aport) {
    	adminPort = aport;
    }
    
    public static int getAdminPort() {
        return adminPort;
    }
    
    /**
     * Set whether to enable socket pool
     * 
     * @param soPoolEnabled enable socket pool
     */
    public static void setSocketPoolEnabled(boolean soPoolEnabled) {
    	socketPoolEnabled = soPoolEnabled;
    }
    
    public static boolean getSocketPoolEnabled() {
        return socketPoolEnabled;
    }    

    /**
     * Constructor 
     */    
    public MultipleTcpConnectionSource() {
    }
    
    /**
     * Constructor 
     * 
     * @param host the remote host name or ip address.
     * @param ports remote host ports.
     */
    public MultipleTcpConnectionSource(String host,
                                        int[] ports) {
        // The array is kept by reference, not copied. A null array throws NullPointerException on
        // the length read.
        this.host = host;
        this.ports = ports;
        portCount = this.ports.length;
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
     * Set the remote ports
     * 
     * @param ports the remote host ports array.
     */
    public void setPorts(int[] ports) {
        this.ports = ports;
        portCount = this.ports.length;
    }

    /**
     * Return the remote service port
     * 
     * @return the remote service ports array.
     */
    public int[] getPorts() {
        return ports;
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
        // Picks the next port round robin, stepping over the admin port. Example: ports {9001,
        // 9002, 9003} with adminPort 0 makes 9003 the admin port, and calls from portIndex 0 yield
        // 9002, 9001, 9002, 9001 and so on.
        socket = null;
        
        // An adminPort below 1 makes this instance's last port its admin port. An empty ports
        // array throws ArrayIndexOutOfBoundsException here.
        int admin = (adminPort < 1) ? ports[portCount - 1] : adminPort;
        
        // Read once into a local: another instance may move the shared index meanwhile.
        int index = (portIndex + 1) % portCount;
        portIndex = index;
        
        int port = ports[index];
        // With a single port equal to adminPort, the skip wraps back to that same port, so the
        // admin port is still used.
        if (useAdminPort && port == admin) {
        	index = (index + 1) % portCount;
        	portIndex = index;
        	port = ports[index];
        }
        
        try {
        	if (socketPoolEnabled) {
            	// use socket pool
            	SocketFactory factory = SocketFactory.getInstance();
            
            	if (factory.containsDestination(host, port)) {
                	if (!factory.isStreamClosable()) {
                    	// Once set to 4, the type stays 4 for later calls on this instance.
                    	// StubBase invalidates pooled sockets for type 4 and checks validation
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
        // Only the socket from the latest getSocket call is closed. Each step ignores its own
        // failure, and the field is cleared only when close succeeds.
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
        // Each call opens a new socket and advances the shared port rotation.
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
        // The clone copies host, ports and portCount, but not next, the socket or the type. It
        // starts as a plain tcp source (type 1) with no successor, and the ports array is shared
        // with the original.
        MultipleTcpConnectionSource o = new MultipleTcpConnectionSource();
        o.host = host;
        o.ports = ports;
        o.portCount = portCount;
        return o;
    }
}
