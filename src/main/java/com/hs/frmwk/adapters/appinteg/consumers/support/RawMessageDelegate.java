/*
 * Interface with one handleMessage overload for each JMS message type, so the implementation reads
 * the body from the message itself.
 */
package com.hs.frmwk.adapters.appinteg.consumers.support;

import javax.jms.BytesMessage;
import javax.jms.MapMessage;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

/**
 * Delegate of a message listener adapter that receives each JMS message itself, when the adapter
 * has no message converter.
 */
public interface RawMessageDelegate {

	public void handleMessage(TextMessage message);

	public void handleMessage(MapMessage message);

	public void handleMessage(BytesMessage message);

	public void handleMessage(ObjectMessage message);
}
