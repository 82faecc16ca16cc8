/*
 * A ConnectionSource with fixed answers: type 5, id 0, reported as via TCP, and null for socket,
 * queue source and source; only the next link holds changeable state, and close does nothing.
 */
package com.hs.frmwk.hrmi;

import com.hs.frmwk.mq.QueueSource;

import java.net.Socket;

import org.apache.log4j.Logger;

public class InMemoryConnectionSource implements ConnectionSource
{
	static Logger logger =
		Logger.getLogger(InMemoryConnectionSource.class);

	private int type = 5;

	private ConnectionSource next = null;

	/**
	 * temporary ConnectionSourceRepository does not use an id about in-memory
	 * connectionSource
	 */
	public int getId()
	{
		return 0;
	}

	public int getType()
	{
		return this.type;
	}

	public boolean isViaTcp()
	{
		return true;
	}

	public Socket getSocket()
	{
		return null;
	}

	public void close()
	{
	}

	public QueueSource getQueueSource()
	{
		return null;
	}

	public Object getSource()
	{
		return null;
	}

	public ConnectionSource getNext()
	{
		return next;
	}

	public void setNext(ConnectionSource cs)
	{
		this.next = cs;
	}

	public boolean hasNext()
	{
		return (null != next);
	}

	public ConnectionSource cloneSource()
	{
		// The clone copies only the type and leaves next null, so cloning the head of a chain
		// gives a single unlinked node.
		InMemoryConnectionSource o = new InMemoryConnectionSource();
		o.type = this.type;
		return o;
	}

}
