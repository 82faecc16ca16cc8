package com.hs.frmwk.server.multicast;

import javax.jms.Message;

/**
 * Told by a MulticastingJob that the message it was given has reached its target server.
 */
public interface MulticastSuccessListener {

	/**
	 * @param message the JMS message that named the multicast message now sent
	 */
	void onSucceeded(Message message);
}
