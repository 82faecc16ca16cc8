package com.hs.frmwk.hnet.transport.fastfs;

import com.hs.frmwk.fastfs.FastFile;
import com.hs.frmwk.fastfs.FastFileSystem;
import com.hs.frmwk.hnet.HNetConstants;
import com.hs.frmwk.hnet.transport.HNetChannel;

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
 * A channel backed by one temporary file in a FastFileSystem. The input and output streams both
 * open that same file, and next links further channels for multicast sends.
 */
public class HNetFastFileChannel implements HNetChannel {

	static Logger logger = Logger.getLogger(HNetFastFileChannel.class);

	private static final String TEMP_PREFIX = "_hmc";
	private static final String TEMP_SUFFIX = ".tmp";

	private int targetId = 0;
	private FastFile tempFile = null;
	private HNetChannel next = null;
	private FastFileSystem ffs;

	/**
	 * Constructor of the class. The HNetFastFileChannel will be created under the current directory.
	 *
	 */
	public HNetFastFileChannel() {
		// Failure is only logged. tempFile then stays null, and both stream getters return null
		// because the resulting exception is caught there.
		try {
			ffs = new FastFileSystem(new File("."));
			tempFile = ffs.createTempFile(TEMP_PREFIX, TEMP_SUFFIX);
		} catch (Exception e) {
			logger.error("Cannot create temporary file!");
		}
	}

	/**
	 * Constructor of the class.
	 *
	 * @param temp The temporary parent directory which will store all files handles by HNetFastFileChannel. If not exist, it will be created automatically.
	 */
	public HNetFastFileChannel(File temp) {
		// The directory is created first so the FastFileSystem and temp file can be made under it.
		if (!temp.isDirectory()) {
			temp.mkdirs();
		}
		try {
			ffs = new FastFileSystem(temp);
			tempFile = ffs.createTempFile(TEMP_PREFIX, TEMP_SUFFIX);
		} catch (Exception e) {
			logger.error("Cannot create temporary file under " + temp);
		}
	}

	/**
	 * Constructor of the class.
	 *
	 * @param tempDir The temporary parent directory to storing all files handles by HNetFastFileChannel.
	 * @param prefix The prefix string to be used in generating the file's name
	 * @param suffix The suffix string to be used in generating the file's name
	 */
	public HNetFastFileChannel(File tempDir, String prefix, String suffix) {
		// Unlike the single-argument constructor, this one does not create tempDir when it is
		// missing.
		try {
			ffs = new FastFileSystem(tempDir);
			tempFile = ffs.createTempFile(prefix, suffix);
		} catch (Exception e) {
			logger.error("Cannot create temporary file under " + tempDir);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.hs.frmwk.hnet.transport.HNetChannel#setTargetId(int)
	 */
	public void setTargetId(int targetId) {
		this.targetId = targetId;
	}

	/*
	 * (non-Javadoc)
	 * @see com.hs.frmwk.hnet.transport.HNetChannel#getTargetId()
	 */
	public int getTargetId() {
		return this.targetId;
	}

	/*
	 * (non-Javadoc)
	 * @see com.hs.frmwk.hnet.transport.HNetChannel#setNext(com.hs.frmwk.hnet.transport.HNetChannel)
	 */
	public void setNext(HNetChannel next) {
		this.next = next;
	}

	/*
	 * (non-Javadoc)
	 * @see com.hs.frmwk.hnet.transport.HNetChannel#getNext()
	 */
	public HNetChannel getNext() {
		return this.next;
	}

	/*
	 * (non-Javadoc)
	 * @see com.hs.frmwk.hnet.transport.HNetChannel#getChannelSource()
	 */
	public Object getChannelSource() {
		// HNetFastFileConnection casts this result to FastFile, so it must stay a FastFile.
		return tempFile;
	}

	/*
	 * (non-Javadoc)
	 * @see com.hs.frmwk.hnet.transport.HNetChannel#getInputStream()
	 */
	public InputStream getInputStream() {
		InputStream in = null;

		// Each call opens a new stream positioned at the start of the file. The caller must close
		// it.
		try {
			in = new DataInputStream(new BufferedInputStream(new FileInputStream(tempFile.getFile()), HNetConstants.BUFFER_LEN));
		} catch (Exception e) {
			logger.warn("Cannot open input stream from socket!");
		}
		return in;
	}

	/*
	 * (non-Javadoc)
	 * @see com.hs.frmwk.hnet.transport.HNetChannel#getOutputStream()
	 */
	public OutputStream getOutputStream() {
		OutputStream out = null;

		try {
			// FileOutputStream truncates the file, so each call starts the content over.
			out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile.getFile()), HNetConstants.BUFFER_LEN));
		} catch (Exception e) {
			logger.warn("Cannot open output stream from socket!");
		}
		return out;
	}

	/*
	 * (non-Javadoc)
	 * @see com.hs.frmwk.hnet.transport.HNetChannel#setDirty(boolean)
	 */
	public void setDirty(boolean dirty) {
	}

}
