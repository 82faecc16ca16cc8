/*
 * Holds a char parameter that travels as a single byte, so only the values 0 to 255 survive a
 * round trip, and length and capacity are fixed at 1. Each direction raises HNetException when the
 * stream fails or a read comes up short.
 */
package com.hs.frmwk.hnet;

import com.hs.frmwk.hnet.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Char type holder for unsigned byte values.<br>
 * The value takes a single byte on the wire: only the low 8 bits of the char are sent,
 * and the received byte is read as unsigned, giving a char from 0 to 255.
 */
public class CharHolder implements HNetMarshal
{
	static Logger logger = Logger.getLogger(CharHolder.class);

	private char value = 0;

	public CharHolder()
	{
	}

	public CharHolder(char value)
	{
		this.value = value;
	}

	public void setValue(char value)
	{
		this.value = value;
	}

	public char getValue()
	{
		return (value);
	}

	public void marshal(final OutputStream out)
	{
		try
		{
			// write(int) keeps only the low 8 bits: char 65 goes out as 0x41, while char 256 goes
			// out as 0x00 and reads back as 0.
			out.write(value);
		}
		catch(IOException e)
		{
			throw(new HNetException(HNetException.CANNOT_SEND_PARAMS, "IOException during sending char parameter", e));
		}
	}

	public void unmarshal(final InputStream in)
	{
		try
		{
			int readLen;
			byte[] bytes = new byte[1];

			readLen = IOUtils.read(in, bytes, 0, 1);

			// Anything other than one byte read is a failure, and value is left unchanged.
			if (readLen != 1)
			{
				throw(new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "Cannot receive char parameter."));
			}

			// Masking with 0xFF makes the signed byte unsigned, so byte -1 becomes char 255 rather
			// than 65535.
			value = (char) (bytes[0] & 0xFF);
		}
		catch(IOException e)
		{
			throw(new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "IOException during receiving char parameter", e));
		}
	}

	/**
	 * Gets byte length of CharHolder.<br>
	 * In this class, the return value is constant: 1.
	 * @return byte length of CharHolder
	 */
	public int getByteLength()
	{
		return (1);
	}

	/**
	 * Sets the capacity.<br>
	 * CharHolder always takes 1 byte, so this does nothing.
	 * @param	capacity capacity of CharHolder
	 */
	public void setCapacity(final int capacity)
	{
	}

	/**
	 * Gets the capacity.<br>
	 * CharHolder always takes 1 byte, so this only returns 1.
	 * @return	byte length, which is always 1
	 */
	public int getCapacity()
	{
		return (1);
	}

	public String toString()
	{
		StringBuffer sb;

		// append(char) adds the character itself rather than its code, so a value of 0 appends a
		// NUL character.
		sb = new StringBuffer(super.toString()).append(" [").append(getValue()).append("]");
		return (sb.toString());
	}
}
