/*
 * Holds one byte parameter and moves it over a stream as exactly one byte, so its length and
 * capacity are fixed at 1. Stream failures and a short read are raised as HNetException, with the
 * send code on the way out and the receive code on the way in.
 */
package com.hs.frmwk.hnet;

import com.hs.frmwk.hnet.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Byte type holder. The value is sent as the single byte itself.
 */
public class ByteHolder implements HNetMarshal
{
	static Logger logger = Logger.getLogger(ByteHolder.class);

	private byte value = 0;

	public ByteHolder()
	{
	}

	public ByteHolder(byte value)
	{
		this.value = value;
	}

	public void setValue(byte value)
	{
		this.value = value;
	}

	public byte getValue()
	{
		return (value);
	}

	public void marshal(final OutputStream out)
	{
		try
		{
			// write(int) keeps only the low 8 bits, so a byte of -1 goes out as 0xFF.
			out.write(value);
		}
		catch(IOException e)
		{
			throw(new HNetException(HNetException.CANNOT_SEND_PARAMS, "IOException during sending byte parameter", e));
		}
	}

	public void unmarshal(final InputStream in)
	{
		try
		{
			int readLen;
			byte[] bytes = new byte[1];

			readLen = IOUtils.read(in, bytes, 0, 1);

			// Any count other than 1 is a receive failure, and value keeps its old content.
			if (readLen != 1)
			{
				throw(new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "Cannot receive byte parameter."));
			}

			// The signed byte is stored as it is, so 0xFF reads back as -1, which mirrors marshal.
			value = bytes[0];
		}
		catch(IOException e)
		{
			throw(new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "IOException during receiving byte parameter", e));
		}
	}

	/**
	 * Gets byte length of ByteHolder.<br>
	 * In this class, the return value is constant: 1.
	 * @return byte length of ByteHolder
	 */
	public int getByteLength()
	{
		return (1);
	}

	/**
	 * Sets the capacity.<br>
	 * ByteHolder always takes 1 byte, so this does nothing.
	 * @param	capacity capacity of ByteHolder
	 */
	public void setCapacity(final int capacity)
	{
	}

	/**
	 * Gets the capacity.<br>
	 * ByteHolder always takes 1 byte, so this only returns 1.
	 * @return	byte length, which is always 1
	 */
	public int getCapacity()
	{
		return (1);
	}

	public String toString()
	{
		StringBuffer sb;

		// super.toString gives the class name and identity hash, followed by the value in
		// brackets.
		sb = new StringBuffer(super.toString()).append(" [").append(getValue()).append("]");
		return (sb.toString());
	}
}
