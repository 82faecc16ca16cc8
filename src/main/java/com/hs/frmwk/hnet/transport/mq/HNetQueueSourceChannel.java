/*
 * Buffers the bytes of one outgoing queue message in memory. Writes go through a DataOutputStream
 * into a ByteArrayOutputStream. takeMessage copies and resets that buffer, and setDirty(true)
 * resets it without copying, so every message starts empty. The input stream is a fixed empty
 * ByteArrayInputStream, so any read sees end of stream at once.
 */
package com.hs.frmwk.hnet.transport.mq;

import com.hs.frmwk.hnet.transport.HNetChannel;
import com.hs.frmwk.mq.QueueSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A channel to the queue of a QueueSource. What is written to its output stream is kept in memory
 * until HNetQueueConnection takes it as the body of one message. Nothing is read from a queue
 * channel: its input stream is empty.
 */
public class HNetQueueSourceChannel implements HNetChannel {

	private QueueSource queueSource = null;
	/**
	 * Shared by out and takeMessage; DataOutputStream adds no buffer of its own, so written bytes
	 * are in here at once without a flush.
	 */
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	// A DataOutputStream, as on the other channels, since file parameters write through DataOutput.
	private OutputStream out = new DataOutputStream(buffer);
	/**
	 * Holds no bytes, so read always returns -1.
	 */
	private InputStream in = new ByteArrayInputStream(new byte[0]);
	private HNetChannel next = null;

	public HNetQueueSourceChannel(QueueSource queueSource) {
		this.queueSource = queueSource;
	}

	public InputStream getInputStream() {
		return this.in;
	}

	public OutputStream getOutputStream() {
		return this.out;
	}

	/**
	 * Returns the QueueSource the messages are posted to.
	 */
	public Object getChannelSource() {
		return this.queueSource;
	}

	/**
	 * A dirty channel drops what was written since the last message, so the bytes of a failed
	 * send do not go out with the next one.
	 */
	public void setDirty(boolean dirty) {
		if (dirty) {
			this.buffer.reset();
		}
	}

	public HNetChannel getNext() {
		return this.next;
	}

	public void setNext(HNetChannel next) {
		this.next = next;
	}

	/**
	 * Returns the bytes written since the last call and empties the buffer.
	 */
	public byte[] takeMessage() {
		// toByteArray returns a copy, so the reset below and later writes do not change the
		// returned array.
		byte[] message = this.buffer.toByteArray();
		this.buffer.reset();
		return message;
	}
}
