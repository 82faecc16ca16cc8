package com.hs.frmwk.server.multicast;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Told by the multicast jobs that a JMS message could not be handled. The jobs leave such a
 * message unacknowledged and its files in place.
 */
public interface MulticastExceptionListener {

	/**
	 * @param e what went wrong, as a JMSException whatever the cause
	 * @param message the JMS message the job was given
	 */
	void onMulticastException(JMSException e, Message message);
}
