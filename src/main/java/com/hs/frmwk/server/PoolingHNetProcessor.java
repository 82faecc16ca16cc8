package com.hs.frmwk.server;

import com.hs.frmwk.hnet.CommandIdHolder;
import com.hs.frmwk.hnet.HNetException;
import com.hs.frmwk.hnet.IntHolder;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.hnet.transport.HNetTransportFactory;
import com.hs.frmwk.server.commands.CommandService;
import com.hs.frmwk.server.commands.CommandServiceSelector;
import com.hs.frmwk.server.commands.Dispatcher;
import com.hs.frmwk.server.commands.dispatcher.ReflectDispatcher;
import com.hs.frmwk.server.thread.ManagedThread;

import java.io.ByteArrayInputStream;
import java.net.Socket;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * Connection orientated command processor for pooled connections.
 */
public class PoolingHNetProcessor {
    static Logger logger = Logger.getLogger(PoolingHNetProcessor.class);

    private CommandServiceSelector selector = null;
    private HNetTransportFactory factory = null;
    private Dispatcher defaultDispatcher = null;
    
    private boolean accessMonitoring = false;
    
    /**
     * Access monitoring is off unless requested.
     */
    public PoolingHNetProcessor(){
        this(false);        
    }

    public PoolingHNetProcessor(boolean accessMonitoring){
        super();        
        this.accessMonitoring = accessMonitoring;
        factory = HNetTransportFactory.getFactory();
        defaultDispatcher = new ReflectDispatcher();
    }

    public void setAccessMonitoring(boolean accessMonitoring){
        this.accessMonitoring = accessMonitoring;
    }
    
    public boolean getAccessMonitoring(){
        return this.accessMonitoring;
    }
    
    /**
     * Process single command on the connection.
     * 
     * @param soc        client connection's socket
     * @param trans      client connection's transport layer
     * @throws Exception if the process fails 
     */          
    public void process(Socket soc, HNetTransport trans) throws Exception{
        if(logger.isDebugEnabled()){
            logger.debug("PoolingHNetProcessor starts a cycle.");
        }
        
        int commandId = 0;
        byte commandMark = 0;

        try{
            // First receive the commandId/TAE number.
            byte [] bytes = new byte[5];
            // A read shorter than 5 bytes is not retried. It ends this cycle with
            // HNetException(35), as does any failure in the parse below.
            int readLen = trans.receive(bytes, 0, 5);
            if(readLen != 5) {
                if(logger.isEnabledFor(Priority.WARN)){
                    logger.warn("The command id byte size is not 5.");

                    // Only the bytes actually read are dumped. The rest of the buffer stays zero.
                    if(logger.isDebugEnabled()){
                        for (int i = 0; i < readLen; i++) {
                            logger.debug("bytes[" + i + "]: " + bytes[i]);
                        }
                    }
                }

                throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS);
            }

            // The 5-byte header is parsed as CommandIdHolder reads it: a 4-character command id
            // followed by one mark byte that is passed unchanged to the dispatcher, or a 5-digit
            // command id with no mark.
            CommandIdHolder holder = new CommandIdHolder();
            holder.unmarshal(new ByteArrayInputStream(bytes));
            commandId = holder.getValue();
            commandMark = holder.getCommandMark();
        }catch(Exception e){
            // Any exception raised while reading or parsing is replaced by the same
            // HNetException(35), including the one thrown just above. The original cause is not
            // kept.
            throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS);
        }

        if(logger.isDebugEnabled()){
            logger.debug("PoolingHNetProcessor has read commandId: " + commandId + ", commandMark: " + commandMark);
        }

        // Select service
        CommandService service = selector.selectService(commandId);
        // The selector must be set before process is called. An id with no service ends the cycle
        // with HNetException(36) before anything reaches a dispatcher.
        if (null == service){
            if(logger.isEnabledFor(Priority.ERROR)){
                logger.error("Cannot find service for command# " + commandId);
            }
            
            throw new HNetException(HNetException.PROXY_INVOKE_ERROR);       
        }
        
        if(accessMonitoring){
            try {
                // Monitoring is best effort. If the current thread is not a ManagedThread, or the
                // description cannot be set, the command still runs.
                ManagedThread mt = (ManagedThread) Thread.currentThread();        
                mt.setAccessDescription(service.getDescription());
            } catch(Exception de) {
                // Ignore
            }
        }

        // The command id is set on the transport before dispatch, so it is available to whatever
        // the dispatcher does with the transport.
        trans.setContextCommandId(commandId);  
                
        // Direct usage service, no need for dispatcher.
        // Means direct using a certain dispatcher, not the default dispatcher.
        Dispatcher directDispatcher = service.getDirectDispatcher();
        if(null == directDispatcher){                    
            // First, use the default ReflectDispatcher for this command, to dispatch the transaction request.
            if(logger.isDebugEnabled()){
                logger.debug("PoolingHNetProcessor will dispatch using default dispatcher.");
            }
                        
            // One ReflectDispatcher instance is created per processor and reused for every command
            // it dispatches.
            defaultDispatcher.dispatch(trans, service, commandMark);
        }else{
            // Have use the specified dispatcher if there are one. We'll let
            // it to do the process.
            if(logger.isDebugEnabled()){
                logger.debug("PoolingHNetProcessor will dispatch using direct dispatcher.");
            }
                        
            // Dispatch it.
            directDispatcher.dispatch(trans, null, commandMark);
        }
            
        if(logger.isDebugEnabled()){
            logger.debug("PoolingHNetProcessor finished a cycle.");
        }
    }

    /**
     * Set command selector.
     * 
     * @param selector   <code>CommandServiceSelector</code> instance 
     */              
    public void setCommandServiceSelector(CommandServiceSelector selector){
        this.selector = selector;
    }

    /**
     * When the command is invalid, receive the junk data sent by client and send
     * back an error return code.
     *  
     * @param trans     HnetTransport object
     * @throws Exception exception thrown if error happen
     */
    private void receiveJunkDataAndSendError(HNetTransport trans) throws Exception{
        IntHolder totalSizeHolder = new IntHolder();
        trans.add(totalSizeHolder);

        try{
            trans.receiveAll();
        }catch(Exception ex){
            if(logger.isEnabledFor(Priority.ERROR)){
                if(logger.isDebugEnabled()){
                    logger.error("Cannot receive total size in receiveJunkDataAndSendError method: " + ex.getMessage(), ex);
                }else{
                    logger.error("Cannot receive total size in receiveJunkDataAndSendError method: " + ex.getMessage());
                }
            }

            throw ex;
        }

        int totalSize = totalSizeHolder.getValue();
        byte[] junks = new byte[totalSize];

        try{
            trans.receive(junks, 0, totalSize);
        }catch(Exception ex){
            if(logger.isEnabledFor(Priority.ERROR)){
                if(logger.isDebugEnabled()){
                    logger.error("Cannot receive data in receiveJunkDataAndSendError method: " + ex.getMessage(), ex);
                }else{
                    logger.error("Cannot receive data in receiveJunkDataAndSendError method: " + ex.getMessage());
                }
            }

            throw ex;
        }

        trans.clearParams();
        trans.add(new ReturnCode(3001));

        try{
            trans.sendAll();
        }catch(Exception ex){
            if(logger.isEnabledFor(Priority.ERROR)){
                if(logger.isDebugEnabled()){
                    logger.error("Cannot receive data in receiveJunkDataAndSendError method: " + ex.getMessage(), ex);
                }else{
                    logger.error("Cannot receive data in receiveJunkDataAndSendError method: " + ex.getMessage());
                }
            }

            throw ex;
        }
    }
}
