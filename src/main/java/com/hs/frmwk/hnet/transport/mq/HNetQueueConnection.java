/*
 * Adds queue posting on top of the stream marshaling of AbstractHNetTransport. The base class
 * writes the command into the channel, and sendAll then drains those bytes and hands them to JMS
 * in one piece. It relies on the channel being an HNetQueueSourceChannel, which holds the written
 * bytes until takeMessage. Any other channel makes the cast in sendAll throw ClassCastException.
 */
package com.hs.frmwk.hnet.transport.mq;

import com.hs.frmwk.hnet.HNetException;
import com.hs.frmwk.hnet.transport.AbstractHNetTransport;
import com.hs.frmwk.mq.QueueSource;
import com.hs.frmwk.util.JmsUtils;

import org.apache.log4j.Logger;

/**
 * A transport that posts each command to the queue of an HNetQueueSourceChannel's QueueSource as
 * one JMS bytes message. The body holds exactly the bytes AbstractHNetTransport.sendAll writes to a
 * stream: with sendAll(true), the 5-byte command id, the 4-byte total size and the parameters, as
 * in a command file read by HNetFileConsumer.
 * <p>
 * The transport is send-only: no reply comes back over a queue, and the channel's input stream is
 * empty, so receiveAll and receive find no data. The generated stubs read replies only when their
 * connection source is reached via TCP.
 */
public class HNetQueueConnection extends AbstractHNetTransport {
	static Logger logger = Logger.getLogger(HNetQueueConnection.class);

	/**
	 * Marshals the command into the channel's buffer as AbstractHNetTransport does, then posts the
	 * buffer as one message through JmsUtils.sendMessage(QueueSource, byte[]), which opens and
	 * closes its own connection and follows the source's p2pMode. Bytes written before with
	 * send(byte[], int, int) lead the same message. When nothing was written, nothing is posted.
	 * Params are cleared once marshaled, so a failed post does not keep them; it marks the
	 * channel dirty and throws HNetException 37.
	 */
	public boolean sendAll(boolean withTotalSize) throws HNetException {
		// The base class writes first, so the buffer is complete before it is taken; its result is
		// returned unchanged once the post succeeds.
		boolean succeeded = super.sendAll(withTotalSize);
		HNetQueueSourceChannel qsChannel = (HNetQueueSourceChannel) this.channel;
		// Taking the message also empties the buffer, so the next command starts from zero bytes
		// even when the post below fails.
		byte[] message = qsChannel.takeMessage();

		// A zero-length body is not posted, so no empty message reaches the queue.
		if (message.length > 0) {
			try {
				JmsUtils.sendMessage((QueueSource) qsChannel.getChannelSource(), message);
			} catch (Exception e) {
				this.channel.setDirty(true);
				throw new HNetException(HNetException.CANNOT_SEND_PARAMS, e);
			}

			if (logger.isDebugEnabled()) {
				logger.debug("A queue message has been sent: " + message.length + " bytes");
			}
		}

		return succeeded;
	}
}
