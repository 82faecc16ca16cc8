package com.hs.frmwk.server;

import com.hs.frmwk.server.thread.ManagedThread;

import java.net.Socket;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * Socket Connection class implements Runnable interface. Use this to manage each connection. 
 * After the thread finished run() method, also in the final block, the socket connection will be 
 * closed.
 */
public class SocketConnection implements Runnable { 
    static Logger logger = Logger.getLogger(SocketConnection.class);

    // the new processor to handle the socket.
    private CommandProcessor processor = null;    
    
    // Socket instance to process.
    private Socket socket = null;
    
    public SocketConnection(CommandProcessor processor, Socket socket){        
        this.processor = processor;
        this.socket = socket;
    }
    
    /**
     * The overriding Runnable's run() method to get the Thread to run.
     */
    public void run(){        
        try{
            // Exactly one processing call is made per socket. Whatever its outcome, the finally
            // block below shuts down and closes the socket.
            processor.process(socket);
        }catch(Exception ex){
            if(logger.isEnabledFor(Priority.ERROR)){
                if(logger.isDebugEnabled()){
                    logger.error("Couldn't process socket (" + socket + "): " + ex.getMessage(), ex);
                }else{
                    logger.error("Couldn't process socket (" + socket + "): " + ex.getMessage());
                }
            }           
        }finally{
            // Each shutdown and close is tried on its own, so a failed shutdown does not prevent
            // the close.
            if(null != socket){                
                try{
                    // close streams first
                    socket.shutdownInput();
                }catch(Exception ex){
                    // Ignore.
                }

                try{
                    socket.shutdownOutput();
                }catch(Exception ex){
                    // Ignore.
                }

                // close socket
                try{ 
                    socket.close();
                }catch(Exception ex){
                    // Ignore.
                }
                // Clearing the field means this object no longer holds the closed socket.
                socket = null;
            }
        }
        
        try{
            // This runs after the socket is already closed. An exception from process is caught
            // above, so it does not skip this step. A thread that is not a ManagedThread only
            // produces a warning.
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
}
