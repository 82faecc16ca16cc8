/*
 * Quiets the logging of JMS listener failures in Spring's DefaultMessageListenerContainer. A
 * JMSException still goes to the exception listener. A failure that is, or is directly caused by,
 * a MessageRollbackOnlyException is logged only at debug level. Other failures are logged as
 * errors while the container is active.
 */
package com.hs.frmwk.adapters.appinteg.consumers.support;

import javax.jms.JMSException;

import org.springframework.jms.listener.DefaultMessageListenerContainer;

/**
 * 扩展Spring的DefaultMessageListenerContainer，以使log信息输出更为简洁
 *
 */
public class DefaultMessageListenerContainerImpl extends DefaultMessageListenerContainer {

	protected void handleListenerException(Throwable ex) {
		if (ex instanceof JMSException) {
			invokeExceptionListener((JMSException) ex);
		}
		Throwable cause = ex.getCause();
		if (ex instanceof MessageRollbackOnlyException) {
			logger.debug(""+ex.getMessage());
		}
		else if (null != cause && cause instanceof MessageRollbackOnlyException) {
			logger.debug(""+ex.getMessage());
		}
		else if (isActive()) {
			// Regular case: failed while active.
			logger.error("Execution of JMS message listener failed: " + ex);
		}
		else {
			logger.debug("Listener exception after container shutdown: " + ex);
		}
	}
		

}
