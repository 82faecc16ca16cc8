/*
 * A ConnectionSource for multicast that holds only a server id and a link to the next source in a
 * chain; it reports type 2, not via TCP, and no socket, queue source or source.
 * ConnectionSourceRepository builds one per server id for its async map.
 */
package com.hs.frmwk.hrmi;

import com.hs.frmwk.mq.QueueSource;

import java.net.Socket;

public class MulticastConnectionSource implements ConnectionSource {

	private int id = 0;
	private ConnectionSource next = null;

	public MulticastConnectionSource() {
		//empty constructor	
	}

	public MulticastConnectionSource(int id) {
		this.id = id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public int getType() {
		return 2;
	}

	public boolean isViaTcp() {
		return false;
	}

	/*
	 * Multicast 는 소켓을 사용하지 않으므로 null 만 반환한다.
	 */
	public Socket getSocket() {
		return null;
	}

	public void close() {
	}

	public QueueSource getQueueSource() {
		return null;
	}

	public Object getSource() {
		return null;
	}

	public ConnectionSource getNext() {
		return next;
	}

	public void setNext(ConnectionSource cs) {
		this.next = cs;
	}

	public boolean hasNext() {
		return (null != next);
	}

	public ConnectionSource cloneSource() {
		MulticastConnectionSource o = new MulticastConnectionSource();
		o.id = this.id; // Id 를 복제한다.
		// Cloning recurses down the chain, so a head chained 1, 2, 3 yields three new objects with
		// the same ids and order.
		if (null != next) {
			o.next = this.next.cloneSource();
		}
		return o;
	}
}
