/*
 * Represents one message target as a file on disk. A constructor picks or creates the file, and
 * getChannelSource hands it out. Each stream getter opens a fresh buffered data stream over that
 * file, so HNetFileConnection can write the message body there. A target id and a next link let
 * channels be chained into a singly linked list that the connection walks, writing one file per
 * channel.
 */
package com.hs.frmwk.hnet.transport.fs;

import com.hs.frmwk.hnet.HNetConstants;
import com.hs.frmwk.hnet.transport.HNetChannel;
import com.hs.frmwk.util.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * This class reprsents the HNet Chennel which will be used by HNetFileConnection.
 * HNetFileConnection is a queue based implementation of HNetConnection. The messages
 * should be posted into a permanent store, such as shared file system,
 * before sent to the messaging server.
 * 
 */
public class HNetFileChannel implements HNetChannel {
    
    static Logger logger = Logger.getLogger(HNetFileChannel.class);
    
    private static final String TEMP_PREFIX = "_hmc";
    private static final String TEMP_SUFFIX = ".tmp";
    
    private int targetId;
    
    private File tempFile;
    
    private HNetChannel next;
    
    /**
     * Creates a "_hmc…tmp" file through IOUtils. If that fails, the error is only logged and
     * tempFile stays null, so the stream getters later return null.
     */
    public HNetFileChannel() {
        targetId = 0;
        tempFile = null;
        next = null;
        try {
            tempFile = IOUtils.createTempFile(TEMP_PREFIX, TEMP_SUFFIX);
        } catch (Exception e) {
            logger.error("Cannot create temporary file!");
        }
    }
    
    public HNetFileChannel(File temp) {
        targetId = 0;
        tempFile = null;
        next = null;
        // A directory gets a new temporary file created inside it. Any other path, whether it
        // exists or not, is used as the target file itself.
        if (temp.isDirectory()) {
            try {
                tempFile = IOUtils.createTempFile(TEMP_PREFIX, TEMP_SUFFIX, temp);
            } catch (Exception e) {
                logger.error("Cannot create temporary file under " + temp);
            }
        } else {
            tempFile = temp;
        }
    }
    
    public HNetFileChannel(File tempDir, String prefix, String suffix) {
        targetId = 0;
        tempFile = null;
        next = null;
        try {
            tempFile = IOUtils.createTempFile(prefix, suffix, tempDir);
        } catch (Exception e) {
            logger.error("Cannot create temporary file under " + tempDir);
        }
    }
    
    public void setTargetId(int targetId) {
        this.targetId = targetId;
    }
    
    public int getTargetId() {
        return this.targetId;
    }
    
    /**
     * HNetFileConnection.sendAll follows getNext until it reaches null, so a cycle in this chain
     * would make sending loop without end.
     */
    public void setNext(HNetChannel aChannel) {
        this.next = aChannel;
    }
    
    public HNetChannel getNext() {
        return this.next;
    }

    /**
     * Returns the File itself. HNetFileConnection casts the result to File, so this must stay a
     * File.
     */
    public Object getChannelSource() {
        return this.tempFile;
    }

    public InputStream getInputStream() {
        InputStream in = null;
        try {
            in = new DataInputStream(new BufferedInputStream(new FileInputStream(this.tempFile), HNetConstants.BUFFER_LEN));
        } catch (Exception e) {
            logger.warn("Cannot open input stream from socket!");
        }
        return in;
    }

    public OutputStream getOutputStream() {
        OutputStream out = null;
        try {
            // FileOutputStream without append truncates the file, so each call starts the content
            // over. On failure null is returned and only a warning is logged.
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(this.tempFile), HNetConstants.BUFFER_LEN));
        } catch (Exception e) {
            logger.warn("Cannot open output stream from socket!");
        }
        return out;
    }

    public void setDirty(boolean isDirty) {
    }

}
