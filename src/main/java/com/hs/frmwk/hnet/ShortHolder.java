/*
 * Holds a short parameter sent as 2 bytes, either as base-256 digits or, with memoryCopy, in the
 * machine's memory order. The option is fixed when the holder is constructed, and the bytes carry
 * no sign of which form was used, so sender and receiver must choose the same one. Length and
 * capacity are fixed at 2, and stream failures or short reads are raised as HNetException.
 */
package com.hs.frmwk.hnet;

import com.hs.frmwk.hnet.util.IOUtils;
import com.hs.frmwk.hnet.util.NumberUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Short type holder. The value takes 2 bytes: base-256 digits, most significant first,
 * or the machine's own memory order with the memory copy option.
 */
public class ShortHolder implements HNetMarshal
{
	static Logger logger = Logger.getLogger(ShortHolder.class);

	private short value = 0;

	/**
	 * No setter exists, so only the two flag constructors set it; the default and the value-only
	 * constructors leave it false.
	 */
	private boolean memoryCopy = false;

	public ShortHolder()
	{
	}

	/**
	 * Constructor that specifies memory copy option.<br>
	 * If memoryCopy option is specified, no conversion is occurred even though
	 * machine's endian is different with client's and server's.
	 * @param	memoryCopy whether use memory copy or not
	 */
	public ShortHolder(boolean memoryCopy)
	{
		this();

		this.memoryCopy = memoryCopy;
	}

	public ShortHolder(short value)
	{
		this.value = value;
	}

	/**
	 * Constructor that specifies memory copy option.<br>
	 * If memoryCopy option is specified, no conversion is occurred even though
	 * machine's endian is different with client's and server's.
	 * @param	value value to set
	 * @param	memoryCopy whether use memory copy or not
	 */
	public ShortHolder(short value, boolean memoryCopy)
	{
		this(value);

		this.memoryCopy = memoryCopy;
	}

	public void setValue(short value)
	{
		this.value = value;
	}

	public short getValue()
	{
		return (value);
	}

	public void marshal(final OutputStream out)
	{
		try
		{
			if (!memoryCopy)
			{
				// For example, 300 goes out as 01 2C.
				out.write(NumberUtils.toBase256Number(value, 2));
			}
			else
			{
				// The byte order follows the machine, so this form reads back correctly only where
				// both ends share it.
				out.write(NumberUtils.copyMemoryToBytes(value, 2));
			}
		}
		catch(IOException e)
		{
			throw(new HNetException(HNetException.CANNOT_SEND_PARAMS, "IOException during sending short parameter", e));
		}
	}

	public void unmarshal(final InputStream in)
	{
		try
		{
			int readLen;
			byte[] bytes = new byte[2];

			readLen = IOUtils.read(in, bytes, 0, 2);

			// Fewer than 2 bytes is a failure, and value stays unchanged.
			if (readLen != 2)
			{
				throw(new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "Cannot receive short parameter."));
			}

			// Both conversions give the two bytes as an unsigned number; the cast restores
			// the sign, so 0xFFFF reads back as -1.
			if (!memoryCopy)
			{
				value = (short) NumberUtils.toDecimalNumber(bytes);
			}
			else
			{
				value = (short) NumberUtils.copyMemoryToInt(bytes);
			}
		}
		catch(IOException e)
		{
			throw(new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "IOException during receiving short parameter", e));
		}
	}

	/**
	 * Gets byte length of ShortHolder.<br>
	 * In this class, the return value is constant: 2.
	 * @return byte length of ShortHolder
	 */
	public int getByteLength()
	{
		return (2);
	}

	/**
	 * Sets the capacity.<br>
	 * ShortHolder always takes 2 bytes, so this does nothing.
	 * @param	capacity capacity of ShortHolder
	 */
	public void setCapacity(final int capacity)
	{
	}

	/**
	 * Gets the capacity.<br>
	 * ShortHolder always takes 2 bytes, so this only returns 2.
	 * @return	byte length, which is always 2
	 */
	public int getCapacity()
	{
		return (2);
	}

	public String toString()
	{
		StringBuffer sb;

		sb = new StringBuffer(super.toString()).append(" [").append(getValue()).append("]");
		return (sb.toString());
	}
}
