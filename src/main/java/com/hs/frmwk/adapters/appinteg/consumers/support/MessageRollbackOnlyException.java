/*
 * Unchecked exception that carries only a message, so delegate methods can throw it without
 * declaring it.
 */
package com.hs.frmwk.adapters.appinteg.consumers.support;

/**
 * Thrown by a message delegate to have the current message rolled back on purpose.
 * DefaultMessageListenerContainerImpl logs it, thrown directly or as the cause of the listener's
 * failure, at debug level only.
 */
public class MessageRollbackOnlyException extends RuntimeException {

	public MessageRollbackOnlyException(String message) {
		super(message);
	}
}
