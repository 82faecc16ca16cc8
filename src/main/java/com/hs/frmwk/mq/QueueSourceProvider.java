package com.hs.frmwk.mq;

/**
 * Service that hands out JMS queue sources by name, one of which is the default. Providers also
 * bind themselves in JNDI under this interface's class name.
 */
public interface QueueSourceProvider {

	/**
	 * Returns the queue source configured as the default one, or null when there is none.
	 */
	QueueSource getDefaultQueueSource();

	/**
	 * Returns the queue source registered under sourceName, or null when there is none.
	 */
	QueueSource getQueueSource(String sourceName);
}
