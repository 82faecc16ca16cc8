/*
 * A read-only HNet transport over a MulticastInputStream, so multicast messages on disk can be
 * unmarshalled and dispatched like network input. Sending does nothing: sendAll clears the
 * inherited parameters and returns false, send reports 0 bytes, and there is no channel.
 */
package com.hs.frmwk.server.multicast;

import com.hs.frmwk.hnet.HNetException;
import com.hs.frmwk.hnet.transport.AbstractHNetTransport;
import com.hs.frmwk.hnet.transport.HNetChannel;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Multicast Transport
 * 
 */
public class MulticastTransport extends AbstractHNetTransport {

	static Logger logger = Logger.getLogger(MulticastTransport.class);

	private File multicastMessageFile;

	public MulticastTransport(MulticastInputStream in) {
		this.multicastMessageFile = in.getMessageFile();
		// Assigns the inherited input field, so all reads by the dispatcher come from the message
		// file and attachments.
		this.in = in;
	}

	@Override
	public HNetChannel getChannel() {
		return null;
	}

	public boolean sendAll() throws HNetException {
		clearParams();

		return false;
	}

	public boolean sendAll(boolean withTotalSize) throws HNetException {
		return sendAll();
	}

	public int send(byte[] buffer, int off, int len) throws HNetException {
		return 0;
	}
}
