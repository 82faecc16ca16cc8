package com.hs.frmwk.hnet.transport.fs;

import com.hs.frmwk.hnet.HNetConstants;
import com.hs.frmwk.hnet.HNetException;
import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.HNetFileArrayList;
import com.hs.frmwk.hnet.HNetMarshal;
import com.hs.frmwk.hnet.HNetMarshalArrayList;
import com.hs.frmwk.hnet.HNetUrl;
import com.hs.frmwk.hnet.IntHolder;
import com.hs.frmwk.hnet.transport.AbstractHNetTransport;
import com.hs.frmwk.hnet.transport.HNetChannel;
import com.hs.frmwk.hnet.util.MarshalUtils;
import com.hs.frmwk.mq.QueueSource;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;

/**
 * HNetFileConnection is a queue based implementation of HNetConnection. The
 * messages should be posted into a permanent store, such as shared file system,
 * in the first step. In the second step, it will put the URI of the message
 * into messaging service.
 * 
 * 
 */
public class HNetFileConnection extends AbstractHNetTransport {

    static Logger logger = Logger.getLogger(HNetFileConnection.class);
    
    /**
     * Attachment directory of the channel being written. Null means none has been made yet for
     * this channel; initAttachDir sets it when the first attachment is met.
     */
    private File attachDir = null;
    
    private QueueSource outQueueSource = null;
    
    private int senderId = 0;
    
    /**
     * @param senderId the senderId to set
     */
    public void setSenderId(int senderId) {
        this.senderId = senderId;
    }

    /**
     * set the outQueueSource for this connection, which
     * the message URIs are sent to
     * 
     *  
     */
    public void setOutQueueSource(QueueSource source) {
        this.outQueueSource = source;
    }
    
    /**
     * get the outQueueSource of this connection
     * 
     *  
     */
    public QueueSource getOutQueueSource() {
        return this.outQueueSource;
    }
    
    /**
     * Serialize and send all Marshals which are carried by this connection and
     * attachments via specified connection.
     * 
     * @return true if all data have been sent successfully
     * @throws HNetException
     */
    public boolean sendAll() throws HNetException {
        
        boolean succeeded = true;
        
        QueueConnection qconn = null;
        QueueSession qsession = null;
        QueueSender qsender = null;
        
        try {
            // Without a queue source the session and sender stay null, and internalSendAll only
            // writes files.
            if (null != outQueueSource) {
                try {
                    qconn = outQueueSource.getQueueConnection();
                    qconn.start();
                    // The session is non-transacted, and the acknowledge mode is taken from the
                    // queue source.
                    qsession = qconn.createQueueSession(false, outQueueSource.getAckMode());
                    Queue queue = qsession.createQueue(outQueueSource.getQueueName());
                    qsender = qsession.createSender(queue);
                } catch (Exception e) {
                    logger.error("Cannot connect Message Queue server!", e);
                    // Returns before any channel file is written. The finally block still closes
                    // whatever was opened and clears the parameters.
                    return false;
                }
            }
            
            // Reset so the head channel creates its own <name>.d directory next to its own file,
            // rather than reusing one left from an earlier call.
            this.attachDir = null;
            // The head channel is cast to HNetFileChannel, so this connection only works with file
            // channels.
            succeeded = internalSendAll((HNetFileChannel)this.channel, qsession, qsender);
            if (logger.isDebugEnabled()) {
                logger.debug(new StringBuffer().append("[HNetFileConnection] ").append("internalSendAll(").append(((HNetFileChannel)this.channel).getTargetId()).append("): ").append(this.channel).append(" [").append(succeeded).append("]").toString());
            }
            
            // Every chained channel is written with the same parameters and gets its own queue
            // message through the shared session and sender. The parameters are cleared only after
            // the loop. A channel that fails makes the whole send false; the later ones are still
            // written.
            for (HNetChannel next = this.channel.getNext(); null != next; next = next.getNext()) {
                // Each channel gets its own attachment directory beside its own file, so the
                // attachments are saved again for every target.
                this.attachDir = null;
                succeeded &= internalSendAll((HNetFileChannel)next, qsession, qsender);
                if (logger.isDebugEnabled()) {
                    logger.debug(new StringBuffer().append("[HNetFileConnection] ").append("internalSendAll(").append(((HNetFileChannel)next).getTargetId()).append("): ").append(next).append(" [").append(succeeded).append("]").toString());
                }
            }
            this.attachDir = null;
        } catch (HNetException e) {
            throw e;
        } catch (Exception e) {
            throw new HNetException(HNetException.CANNOT_SEND_PARAMS, e);
        } finally {
            if (null != outQueueSource) {
                if (null != qsender) {
                    try {
                        qsender.close();
                    } catch (Exception e) {
                    }
                }
                if (null != qsession) {
                    try {
                        qsession.close();
                    } catch (Exception e) {
                    }
                }
                if (null != qconn) {
                    try {
                        qconn.close();
                    } catch (Exception e) {
                    }
                }
            }
            // Runs on every exit, including a thrown exception, so the parameters are cleared
            // however the send ends.
            clearParams();
        }
        
        return succeeded;
    }

    private boolean internalSendAll(HNetFileChannel aChannel, QueueSession qsession, QueueSender qsender) throws HNetException {
        
        boolean succeeded = true;
        
        File target = null;
        
        try {
            // The channel's file holds the message body and also gives the base name for the
            // attachment directory, the attachment URIs and the trigger file.
            target = (File)aChannel.getChannelSource();
            
            if (logger.isDebugEnabled()) {
                logger.debug("HNetFileConnection will write: " + target);
            }
            
            String targetName = target.getName();
            
            int targetId = aChannel.getTargetId();
            
            // Assigned to the out field, which the finally block of this method closes.
            out = aChannel.getOutputStream();
            
            // send command id first
            commandIdHolder.marshal(out);
            
            // then total size
            MarshalUtils.marshal(out, totalSize);
            //    compression option
            if (compressOption == HNetConstants.COMPRESS_OPTION_NOT_COMPRESS) {
                new IntHolder(HNetConstants.COMPRESS_OPTION_NOT_COMPRESS).marshal(out);
            } else if (compressOption > 0) {
                new IntHolder(HNetConstants.COMPRESS_OPTION_COMPRESS).marshal(out);
            }
            
            // then the parameters; attachments are saved to files and sent as URLs
            Iterator it = params.iterator();
            // Numbers attachments from 1 across the whole parameter list, single files and lists
            // alike. For example, a file followed by a list of two files gives indexes 1, 2 and 3.
            int attachIndex = 1;
            while (it.hasNext()) {
                HNetMarshal p = (HNetMarshal)it.next();
                
                if (p instanceof HNetFile) {
                    if (null == attachDir) {
                        // Created only when the first attachment appears, so a message without
                        // files makes no directory.
                        initAttachDir(target.getParent(), targetName);
                    }
                    HNetFile hnf = (HNetFile)p;
                    try {
                        if (logger.isDebugEnabled()) {
                            logger.debug("HNetFileConnection will save attachment: " + attachDir + "/" + targetName
                                + ".d/" + targetName + ":" + attachIndex);
                        }
                        saveAttachment(hnf, attachDir, targetName, attachIndex);
                        String uri = new StringBuffer("hnf://").append(this.senderId).append('/').append(targetName)
                                .append('/').append(attachIndex).toString();
                        if (logger.isDebugEnabled()) {
                            logger.debug("The uri of the attach: " + uri);
                        }
                        HNetUrl hnu = new HNetUrl(uri);
                        if (logger.isDebugEnabled()) {
                            logger.debug("hneturl: " + uri);
                        }
                        // The URL is marshalled where the file would have stood in the stream,
                        // which keeps the parameter order.
                        hnu.marshal(out);
                        if (logger.isDebugEnabled()) {
                            logger.debug("Marshaled: " + uri);
                        }
                        attachIndex++;
                    } catch (Exception e) {
                        // A failed attachment fails this channel's send: no trigger and no queue
                        // message announce the message without it.
                        logger.error("Cannot serialize attachment: " + attachIndex, e);
                        return false;
                    }
                    continue;
                }
                if (p instanceof HNetFileArrayList) {
                    HNetFileArrayList hnfal = (HNetFileArrayList)p;
                    // An empty list needs no directory and is marshalled as it is.
                    if (hnfal.size() > 0) {
                        if (null == attachDir) {
                            initAttachDir(target.getParent(), targetName);
                        }
                        // Holds one URL per saved file, in the order of the file list.
                        HNetMarshalArrayList hnuList = new HNetMarshalArrayList();
                        Iterator it2 = hnfal.iterator();
                        while (it2.hasNext()) {
                            HNetFile hnf = (HNetFile)it2.next();
                            try {
                                if (logger.isDebugEnabled()) {
                                    logger.debug("HNetFileConnection will save attachment: " + attachDir + "/"
                                        + targetName + ".d/" + targetName + ":" + attachIndex);
                                }
                                saveAttachment(hnf, attachDir, targetName, attachIndex);
                                String uri = new StringBuffer("hnf://").append(this.senderId).append('/').append(
                                    targetName).append('/').append(attachIndex).toString();
                                if (logger.isDebugEnabled()) {
                                    logger.debug("The uri of the attach: " + uri);
                                }
                                HNetUrl hnu = new HNetUrl(uri);
                                hnuList.add(hnu);
                                attachIndex++;
                            } catch (Exception e) {
                                logger.error("Cannot serialize attachment: " + attachIndex, e);
                                return false;
                            }
                        }
                        // Written only after every file in the list is saved.
                        hnuList.marshal(out);
                        if (logger.isDebugEnabled()) {
                            logger.debug("Marshaled attach file list: " + hnuList);
                        }
                    } else {
                        p.marshal(out);
                    }
                    continue;
                }
                p.marshal(out);
            }
            
            // Flushed before the trigger is made, so the buffered body has reached the file first.
            out.flush();

            // create trigger
            File triggerFile = new File(target.getParentFile(), '_' + target.getName());
            FileOutputStream triggerFos = null;
            try {
                triggerFos = new FileOutputStream(triggerFile);
            } catch (Exception te) {
                logger.error("Cannot make trigger file: " + triggerFile);
                // Without the trigger, the queue message is skipped as well.
                return false;
            } finally {
                if (null != triggerFos) {
                    try {
                        triggerFos.close();
                    } catch (Exception ce) {
                    }
                }
            }
            
            // process sendAll on JMS
            if (null == outQueueSource) {
                // if there is no qconn , just return. 
                succeeded = true;
            } else {
                try {
                    TextMessage message = qsession.createTextMessage();
                    String uri = new StringBuffer("hnm://").append(targetId).append('/').append(targetName).toString();
                    message.setText(uri);
                    message.setIntProperty("targetId", targetId);
                    qsender.send(message);
                    if (logger.isDebugEnabled()) {
                        logger.debug("A queue message has been sent: " + message.getText());
                    }
                    succeeded = true;
                } catch (JMSException e) {
                    logger.error("Cannot send JMS message!", e);
                    succeeded = false;
                } catch (Exception e) {
                    logger.error("Cannot send JMS message!", e);
                    succeeded = false;
                }
            }
        } catch (Exception e) {
            // Any other failure, such as a marshal error, makes this channel return false instead
            // of throwing, so sendAll moves on to the next channel.
            logger.warn("Error occurred during internalSendAll!!", e);
            succeeded = false;
        } finally {
            // Closing out closes the buffered data stream and the file stream under it.
            if (null != out) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Main message file: " + target + "(" + target.length() + ")");
            }
        }
        
        return succeeded;
    }
    /**
     * Serialize and send all Marshals which are carried by this connection and
     * attachments via specified connection. Same as sendAll().
     * 
     * @param withTotalSize
     *            ignored
     * @return true if all data have been sent successfully
     * @throws HNetException
     */
    public boolean sendAll(boolean withTotalSize) throws HNetException {
        return sendAll();
    }

    /**
     * Receiving is not supported by this connection.
     * 
     * @return always false
     * @throws HNetException
     */
    public boolean receiveAll() throws HNetException {
        return false;
    }
    
    /**
     * Receiving is not supported by this connection.
     * 
     * @param withTotalSize
     *            ignored
     * @return always false
     * @throws HNetException
     */
    public boolean receiveAll(boolean withTotalSize) throws HNetException {
        return false;
    }

    /**
     * Writes one attachment through a buffered stream. The buffer is closed before the file
     * stream, so its remaining bytes reach the file. An IOException from opening or serializing
     * goes to the caller, which fails the channel.
     */
    private void saveAttachment(HNetFile hnf, File attachDir, String target, int attachIndex) throws IOException {
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        File att = null;
        try {
            att = new File(attachDir, new StringBuffer().append(target).append('.').append(attachIndex).toString());
            fos = new FileOutputStream(att);
            bos = new BufferedOutputStream(fos);
            hnf.serialize(bos);
        } catch (IOException e) {
            throw e;
        } finally {
            if (null != bos) {
                try {
                    bos.close();
                } catch (Exception e) {
                }
            }
            if (null != fos) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
            if (logger.isDebugEnabled()) {
                logger.debug("attach file saved: " + att + "(" + att.length() + ")");
            }
        }
    }

    private void initAttachDir(String parentPath, String targetName) {
        // Builds <parent>/<targetName>.d, for example /spool/msg42.d for /spool/msg42. An existing
        // directory is reused as it is.
        this.attachDir = new File(new StringBuffer().append(parentPath).append(File.separator).append(targetName)
                .append(".d").toString());
        // A failure is only logged. The first save into the directory then fails, which makes
        // the send return false.
        if (!this.attachDir.isDirectory() && !this.attachDir.mkdirs()) {
            logger.error("Cannot make attachment directory: " + this.attachDir);
        }
    }
    
}
