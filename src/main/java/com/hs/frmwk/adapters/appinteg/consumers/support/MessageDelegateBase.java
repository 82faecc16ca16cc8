package com.hs.frmwk.adapters.appinteg.consumers.support;

import java.io.Serializable;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.MapMessage;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

/**
 * MessageDelegate的缺省实现，承接MessageContentsDelegate和RawMessageDelegate的所有方法并对其空实现。Implements all methods of
 * MessageContentsDelegate and RawMessageDelegate as empty.
 * 子类可以选择要覆盖的方法,以符合具体情况,这意味着子类不用强制实现全部接口方法.
 *
 */
public class MessageDelegateBase implements MessageContentsDelegate,
		RawMessageDelegate { 

	//for MessageContentsDelegate

	public void handleMessage(String text) {
	}

	/**
	 * Every handler here is a no-op, except that handleMessage(Serializable) hands a Map on to this
	 * one. A message type that a subclass does not override is accepted and dropped without error.
	 */
	public void handleMessage(Map map) {
	}

	public void handleMessage(byte[] bytes) {
	}

	/**
	 * Spring's adapter picks this method for the map of a MapMessage, so a Map goes on to
	 * handleMessage(Map).
	 */
	public void handleMessage(Serializable obj) {
		if (obj instanceof Map) {
			handleMessage((Map) obj);
		}
	}

	//for RawMessageDelegate

	public void handleMessage(TextMessage message) {
	}

	public void handleMessage(MapMessage message) {
	}

	public void handleMessage(BytesMessage message) {
	}

	public void handleMessage(ObjectMessage message) {
	}

}
