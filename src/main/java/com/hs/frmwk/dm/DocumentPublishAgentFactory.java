package com.hs.frmwk.dm;

/**
 * Makes document publish agents. QueueSource loads the implementing class named by its
 * attachPublishAgentFactory through the context class loader, so the class needs a public
 * no-argument constructor; one instance then serves every agent of that queue source.
 */
public interface DocumentPublishAgentFactory {

	/**
	 * Returns an agent for the given provider.
	 *
	 * @param url the queue source's attachPublishUrl
	 * @param subscriptionName the queue source's subscription name
	 */
	public DocumentPublishAgent getAgent(String url, String subscriptionName);
}
