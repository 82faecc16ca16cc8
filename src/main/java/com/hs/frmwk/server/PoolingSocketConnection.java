package com.hs.frmwk.server;

import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.server.thread.ManagedThread;
import com.hs.net.sopool.PoolableSocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * Socket Connection class implements Runnable interface. Use this to manage each connection thread 
 * from client. At the end of run() method, the socket connection will be closed.
 */
public class PoolingSocketConnection implements Runnable { 
    static Logger logger = Logger.getLogger(PoolingSocketConnection.class);

    // Whether we should go on processing the current connection. It may be set
    // by service methods.
    private boolean canContinue = true;

    // the new pooling processor to handle the socket.
    private PoolingHNetProcessor processor = null;    
    
    // Socket instance to process.
    private PoolableSocket socket = null;
    
    // Transport instance associated to the socket.
    private HNetTransport trans = null;   
    private InputStream in = null;
    private OutputStream out = null;

    public PoolingSocketConnection(PoolingHNetProcessor processor, Socket soc, 
                            HNetTransport trans, InputStream in, OutputStream out){
        super();
        
        this.processor = processor;
        
        // set close mode as soft close, so that the socket is possible to
        // be pooled later.
        this.socket = (PoolableSocket)soc;
        // The cast requires every socket handed in to be a PoolableSocket. Soft close mode keeps
        // close calls made during command processing from really closing it.
        this.socket.setRealCloseMode(false);
        
        this.trans = trans;
        
        this.in = in;
        this.out = out;
    }
    
    /**
     * Set whether processing of this connection may continue.
     * 
     * @param canContinue   <code>boolean</code> object
     */    
    public void setCanContinue(boolean canContinue){
        this.canContinue = canContinue;
    }
    
    /**
     * The overriding Runnable's run() method to get the Thread to run.
     */
    public void run(){        
        // Set the socket's SO_TIMEOUT option to 0, that is make all socket
        // IO operations as in-block method.
        try{
            // A timeout of 0 makes reads wait indefinitely for the next command. If setting it
            // fails, the error is only logged and the socket keeps its previous timeout.
            socket.setSoTimeout(0);
        }catch(Exception ex){
            if(logger.isEnabledFor(Priority.ERROR)){
                if(logger.isDebugEnabled()){
                    logger.error("Cannot set socket timeout: " + ex.getMessage(), ex);
                }else{
                    logger.error("Cannot set socket timeout: " + ex.getMessage());
                }
            }
        }
        
        // Using while loop, so that the service methods can set the flag
        // to FALSE when they want.
        while(canContinue){
            // Each pass handles one command. A clean return keeps the connection open for the next
            // one. Any exception ends the connection after disposables are released.
            try{          
                processor.process(socket, trans);             
                
                // A service that switches the socket to real close mode ends the connection after
                // its command. canContinue, whether set here or through setCanContinue, is only
                // checked between commands.
                if(socket.getRealCloseMode()){
                    canContinue = false;
                }
            }catch(Exception ex){
                // Clean the while.
                canContinue = false;
                                    
                if(logger.isEnabledFor(Priority.ERROR)){
                    if(logger.isDebugEnabled()){
                        logger.error("Couldn't process socket (" + socket + "): " + ex.getMessage(), ex);
                    }else{
                        logger.error("Couldn't process socket (" + socket + "): " + ex.getMessage());
                    }
                }
            }   
            
            try{
                // Disposables are released after every command, failed or not. On a thread that is
                // not a ManagedThread, the failed cast is logged as a warning on every pass.
                ManagedThread mt = (ManagedThread)Thread.currentThread();        
                mt.releaseDisposables();
            } catch (Exception de) {
                if(logger.isEnabledFor(Priority.WARN)){
                    if(logger.isDebugEnabled()){
                        logger.warn("Cannot release disposables from managed thread: " + de.getMessage(), de);
                    }else{
                        logger.warn("Cannot release disposables from managed thread: " + de.getMessage());
                    }
                } 
            }
        }

        // Switch to real close mode so that the socket is actually closed.
        socket.setRealCloseMode(true);            
        
        // close streams first
        try{
            // Each shutdown and close step ignores its own failure, so every later step is still
            // attempted. The streams may be null and are then skipped.
            socket.shutdownInput();
        }catch(Exception ex){
            // Ignore.
        }        
        try{
            socket.shutdownOutput();
        }catch(Exception ex){
            // Ignore.
        }
        
        if(null != in){ try{in.close();}catch(Exception ex){} }
        if(null != out){ try{out.close();}catch(Exception ex){} }

        // close socket
        try{ 
            socket.close();
        }catch(Exception ex){
            // Ignore.
        }
    }
}
