package com.hs.frmwk.hrmi;

import com.hs.frmwk.hnet.HNetConstants;
import com.hs.frmwk.hnet.HNetException;
import com.hs.frmwk.hnet.transport.HNetProgressListener;
import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.hnet.transport.HNetTransportFactory;
import com.hs.frmwk.hnet.transport.TransportContext;
import com.hs.net.sopool.PoolableSocket;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * This is base stub class for any application stub.
 * The class handles all operations on setting stub and transport parameters
 * and internal operations such as transport handling etc.
 * 
 *
 */ 
public class StubBase
{
    static Logger logger =
        Logger.getLogger(StubBase.class);
    
    /** 
     * Indicate not set
     */  
    public static final int HANDLE_EXCEPTION_NOT_SET = -1;
    
    /** 
     * Indicate ignore all exceptions
     */      
    public static final int HANDLE_EXCEPTION_IGNORE = 0x00;
    
    /** 
     * Indicate HandleException should throw HNetException check out stub
     */    
    public static final int HANDLE_EXCEPTION_THROW = 0x01;
    
    /** 
     * Indicate HandleException should print out stack trace
     */    
    public static final int HANDLE_EXCEPTION_STACK_TRACE = 0x02;

    /** 
     * Indicate HandleException should print out error log
     */    
    public static final int HANDLE_EXCEPTION_LOG = 0x04; 
    
    /** 
     * Set default action when exception happened in stub handleException method
     * Values to use: 0 stands for ignore, 1 stands for throw exception,
     * 
     *                 -1 stands default, 
     *                 actually   2/4 could be added to the method.
     */
    protected static int defaultActionOnException =
        HANDLE_EXCEPTION_LOG;
    
    /** 
     * Which operation to do when exception happened in stub 
     */       
    protected int actionOnException = HANDLE_EXCEPTION_NOT_SET;

    /**
     * Stubs that have no connection source of their own clone this in createTransport, so they
     * never share its socket state.
     */
    protected static ConnectionSource defaultConnectionSource =
        new TcpConnectionSource("127.0.0.1", 9030);
    
    /** 
     * The connection source for transport to send out message
     */    
    protected ConnectionSource connectionSource  = null;
    
    /** 
     * The transport used for protocol communication 
     */
    protected HNetTransport transport = null;

    /** 
     * The progress listener for once communication 
     */
    protected HNetProgressListener progressListener = null;
    
    /** 
     * The retry count if previous effort to send fails
     */    
    protected int retryCount = 1;
    
    /** 
     * The timeout for read
     */    
    protected int soTimeout = 3600000;
    
    /** 
     * The wait timeout if previous effort to send fails
     */    
    protected long retryWait = 1000;
    
    /** 
     * The compression option 
     */    
    protected int compressOption = HNetConstants.COMPRESS_OPTION_NOT_APPLICABLE;

    /**
     * Static block for class initalization
     */
    static {
        try {        
			// Reads com.hs.frmwk.hrmi.StubBase.defaultActionOnException. A missing or non-numeric
			// value throws and is ignored, keeping HANDLE_EXCEPTION_LOG.
			String prop = System.getProperty(
				StubBase.class.getName()
						+".defaultActionOnException");

			int propNum = Integer.parseInt(prop);
			// Only -1 through 4 are accepted, so combined flags such as 5 (throw plus log) cannot
			// come from the property, though setHandleExceptionOptions accepts any value without a
			// check.
			if(propNum >= HANDLE_EXCEPTION_NOT_SET &&
					propNum <= HANDLE_EXCEPTION_LOG)
				defaultActionOnException = propNum;
        } catch(Exception ex) { // ok, let's not do anything now.
        }
    }

    /** 
     * Set the global default action on exceptions, applicable to all stubs.
     * Users can set the actions in each stub.
     * 
     * @param actionOnException the action to do when exception happened in stub
     */
    public static void setHandleExceptionOptions(int actionOnException) {
        defaultActionOnException = actionOnException;
    }
    
    /** 
     * Set the global default connection source for all generated stubs, 
     * applicable to all stubs. Users can set the connection in each stub.
     * 
     * @param cs a global connection source for all stubs.
     */    
    public static void setDefaultConnectionSource(ConnectionSource cs) {
        defaultConnectionSource = cs;
    }
    
    /** 
     * Get the global default connection source for all generated stubs
     * 
     * @return the global connection source
     */        
    public static ConnectionSource getDefaultConnectionSource() {
        return defaultConnectionSource;
    }
    
    /** 
     * Set the action on exceptions, for class;
     * 
     * @param actionOnException the action to do when exception happened 
     *                       in the stub specifed in the last call 
     *                       setHandleExceptionOptions
     */
    public void setActionOnException(int actionOnException) {
        this.actionOnException = actionOnException;
    }
    
    /** 
     * Get the action on exceptions specifed 
     * in the last call setHandleExceptionOptions
     * 
     * @return the action value
     */
    public int getActionOnException() {
        return actionOnException;
    }    
    
    /** 
     * Set the retry count, for class;
     * 
     * @param retryCount the retry count if previous effort to send fails
     */
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }
    
    /** 
     * Get the retry count specifed 
     * in the last call setRetryCount
     * 
     * @return the retry count
     */
    public int getRetryCount() {
        return retryCount;
    }    
    
    /** 
     * Set the SO_TIMEOUT, for class;
     * 
     * @param soTimeout the timeout for read
     */
    public void setSoTimeout(int soTimeout) {
        this.soTimeout = soTimeout;
    }
    
    /** 
     * Get the SO_TIMEOUT specifed 
     * in the last call setSoTimeout
     * 
     * @return the so timeout
     */
    public int getSoTimeout() {
        return soTimeout;
    }    
    
    /** 
     * Set the wait timeout for transport resend if previous effort fails
     * 
     * @param retryWait retry wait time.
     */
    public void setRetryWait(long retryWait) {
        this.retryWait = retryWait;
    }

    /** 
     * Get the wait timeout for transport resend specifed 
     * in the last call setRetryWait
     * 
     * @return the retry wait time
     */
    public long getRetryWait() {
        return retryWait;
    }
    
    /** 
     * Set a connection source used by the stub
     * 
     * @param cs  the connection sourc eused by the stub
     */
    public void setConnectionSource(ConnectionSource cs) {
        connectionSource = cs;
    }
    
    /** 
     * Get the connection source previsously set
     * 
     * @return the connection source
     */
    public ConnectionSource getConnectionSource() {
        return connectionSource;
    }
    
    /** 
     * Set the compression option. 
     * 
     * @param compressOption option for compression in HNet.
     */ 
    public void setCompressOption(int compressOption) {
        this.compressOption = compressOption;
    }

    /** 
     * Get the compression option. 
     * 
     * @return compressOption option for compression in HNet.
     */ 
    public int getCompressOption() {
        return compressOption;
    }
    
    /** 
     * Create transport specifed with connection source, retry count,
     * wait timeout, compression option.
     * 
     * @return the transport created.
     */    
    public HNetTransport createTransport() {
        // The default source is cloned so that per-stub socket state stays with this stub. A null
        // default source throws NullPointerException here.
        if(null == connectionSource)
            connectionSource = defaultConnectionSource.cloneSource();
        
        transport = 
            HNetTransportFactory.getFactory().getTransport(
                connectionSource, retryCount, soTimeout, retryWait);
        transport.setCompressOption(compressOption);
        
        if(null != progressListener)
            transport.setProgressListener(progressListener);
        return transport;
    } 
    
    /** 
     * Get transport created
     * 
     * @return the transport created.
     */
    public HNetTransport getTransport() {
        return transport;
    }
    
    /** 
     * Release transport. It must be called when stub goes out of scope.
     */ 
    public void releaseTransport() {
        // Safe to call more than once: the transport is closed only when present, and the listener
        // is cleared only together with it. The connection source is closed but kept, so a later
        // createTransport reuses it.
        if(null != transport) {
            transport.close();
            transport = null;
            progressListener = null;
        }
        
        if(null != connectionSource) {
            try {
                connectionSource.close();
            } catch(Exception ex) {/* Ok, just ignore */}
        }
        TransportContext.removeAllAttributes();
    }
    
    /** 
     * Check whether the transport is valid in tcp connection source
     * 
     * @param validMarks bytes used to identify whether the connection is valid.
     */ 
    public boolean isValidTransport(HNetTransport trans, byte[] validMarks) {
    	// Uses this stub's connection source, not the given transport's, so connectionSource must
    	// be set first. Only type 1 reads and compares bytes; pooled (4) and queue types return
    	// true without reading.
    	if(logger.isDebugEnabled()) {
    		logger.debug("isValidTransport starts. connection source type: " +
    				connectionSource.getType());
    	}
    	
    	if(1 == connectionSource.getType()) { // plain tcp connection
    		try {
    			// for server initial there bytes to send after accepted
    			int marksLen = validMarks.length;
    			byte[] bytes = new byte[marksLen];
    			trans.receive(bytes, 0, marksLen);
    			
    			// Any mismatch or any exception while receiving gives false. An empty validMarks
    			// reads nothing and gives true.
    			for(int i = 0; i != marksLen; ++i) {
    				if(validMarks[i] != bytes[i]) {
    					return false;
    				}
    			}
    			
    		} catch(Exception ex) {
    			return false;
    		}
    	}			
		return true;
    }
          
    /** 
     * This set the listener for interesting event, such as network traffic
     * 
     * @param listener the listener to set
     */
    public void setProgressListener(HNetProgressListener listener) {
        progressListener = listener;
    }
    
    /** 
     * This is method to handle the exception when operations failed in server
     * 
     * @param t the exception to handle
     */
    public void handleException(Throwable t) {
        // The action is a bit set: 1 throw, 2 stack trace, 4 log. A default of -1 has every bit
        // set, so it logs, prints and throws.
        int actionWhenException = 0;
        if(HANDLE_EXCEPTION_NOT_SET == actionOnException)
            actionWhenException = defaultActionOnException;
        else
            actionWhenException = actionOnException;
        
        // if connection pool use, try invalidate the connection 
        // when catch exceptions
        if(4 == connectionSource.getType()) {
            if(logger.isDebugEnabled()) {
                logger.debug("Transport using tcp pool meets an exception, " +
                        "it will invalidate the socket.");
            }
            
            try {
                PoolableSocket psoc = 
                    (PoolableSocket)(transport.getChannel().getChannelSource());
                psoc.setRealCloseMode(true);
            } catch(Exception ex) {
                if(logger.isEnabledFor(Priority.ERROR)) {
                    logger.error("Stubbase cannot invalidate poolabe socket: " + 
                        ex.getMessage());
                }
            }
        }
        
        if(HANDLE_EXCEPTION_LOG == 
            (actionWhenException & HANDLE_EXCEPTION_LOG) && 
            logger.isEnabledFor(Priority.ERROR)){
            // The full stack trace goes to the log only when debug is enabled; otherwise only the
            // message is logged.
            if(logger.isDebugEnabled()) {
                logger.error("StubBase receives a throwable: " + 
                         t.getMessage() , t);
            } else {
                logger.error(
                    "StubBase receives a throwable: " + t.getMessage());
            }
        }
        
        if(HANDLE_EXCEPTION_STACK_TRACE ==
            (actionWhenException & HANDLE_EXCEPTION_STACK_TRACE)) {
            t.printStackTrace();
        }
        
        if(HANDLE_EXCEPTION_THROW == 
            (actionWhenException & HANDLE_EXCEPTION_THROW)) {
            // An HNetException is rethrown unchanged to keep its code; any other throwable is
            // wrapped with code 999.
            if(t instanceof HNetException) {
                throw (HNetException)t;
            } else {
                throw new HNetException(HNetException.GENERAL_ERROR, t);
            }
        }
    }
}
