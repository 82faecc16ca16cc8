package com.hs.frmwk.dm;

/**
 * An agent that publishes the documents attached to queue messages to the provider at a queue
 * source's attachPublishUrl. QueueSource.getDocumentPublishAgent() hands it out and uses no member
 * of it; what it offers is up to the implementing class.
 */
public interface DocumentPublishAgent {
}
