/*
 * Interface with one handleMessage overload for each kind of content the converter yields: text,
 * map, bytes or a serializable object.
 */
package com.hs.frmwk.adapters.appinteg.consumers.support;

import java.io.Serializable;
import java.util.Map;

/**
 * Delegate of a message listener adapter that receives the contents of each message, as the
 * adapter's message converter extracts them: the text of a TextMessage, the map of a MapMessage,
 * the body of a BytesMessage or the object of an ObjectMessage.
 */
public interface MessageContentsDelegate {

	public void handleMessage(String text);

	public void handleMessage(Map map);

	public void handleMessage(byte[] bytes);

	public void handleMessage(Serializable obj);
}
