/*
 * Holds a mutable long that always travels as exactly 8 bytes. The memoryCopy flag, fixed at
 * construction, chooses between the NumberUtils pair toBase256Number and toDecimalNumberLong and
 * the pair copyMemoryToBytes and copyMemoryToLong. Both ends of a connection must use the same
 * setting, since each pair only reverses its own encoding. The fixed size also makes setCapacity a
 * no-op and getCapacity constant.
 */
package com.hs.frmwk.hnet;

import com.hs.frmwk.hnet.util.IOUtils;
import com.hs.frmwk.hnet.util.NumberUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class LongHolder implements HNetMarshal
{
	static Logger logger = Logger.getLogger(LongHolder.class);

	private long value = 0;

	/**
	 * No setter exists, so the conversion mode picked by the constructor cannot change later.
	 */
	private boolean memoryCopy = false;

	public LongHolder()
	{
	}

	/**
	 * Constructor that specifies memory copy option.<br>
	 * If memoryCopy option is specified, no conversion is occurred even though
	 * machine's endian is different with client's and server's.
	 * @param	memoryCopy whether use memory copy or not
	 */
	public LongHolder(boolean memoryCopy)
	{
		this();

		// value stays 0 because this constructor chains through the no-arg one.
		this.memoryCopy = memoryCopy;
	}

	public LongHolder(long value)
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
	public LongHolder(long value, boolean memoryCopy)
	{
		this(value);

		this.memoryCopy = memoryCopy;
	}

	public void setValue(long value)
	{
		this.value = value;
	}

	public long getValue()
	{
		return (value);
	}

	public void marshal(final OutputStream out)
	{
		try
		{
			if (!memoryCopy)
			{
				// Writes 8 bytes in both branches, which is what getByteLength promises and what
				// unmarshal expects to read.
				out.write(NumberUtils.toBase256Number(value, 8));
			}
			else
			{
				out.write(NumberUtils.copyMemoryToBytes(value, 8));
			}
		}
		catch(IOException e)
		{
			throw(new HNetException(HNetException.CANNOT_SEND_PARAMS, "IOException during sending long parameter", e));
		}
	}

	public void unmarshal(final InputStream in)
	{
		try
		{
			int readLen;
			byte[] bytes = new byte[8];

			// A partial 8-byte read throws, leaving the previously held value unchanged.
			readLen = IOUtils.read(in, bytes, 0, 8);

			if (readLen != 8)
			{
				throw(new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "Cannot receive long parameter."));
			}

			if (!memoryCopy)
			{
				// The long variant decodes all 8 bytes, mirroring the 8-byte encoding used by
				// marshal.
				value = NumberUtils.toDecimalNumberLong(bytes);
			}
			else
			{
				value = NumberUtils.copyMemoryToLong(bytes);
			}
		}
		catch(IOException e)
		{
			throw(new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "IOException during receiving long parameter", e));
		}
	}

	/**
	 * Gets byte length of LongHolder.<br>
	 * In this class, the return value is constant: 8.
	 * @return byte length of LongHolder
	 */
	public int getByteLength()
	{
		return (8);
	}

	/**
	 * Sets the capacity.<br>
	 * LongHolder always takes 8 bytes, so this does nothing.
	 * @param	capacity capacity of LongHolder
	 */
	public void setCapacity(final int capacity)
	{
	}

	/**
	 * Gets the capacity.<br>
	 * LongHolder always takes 8 bytes, so this only returns 8.
	 * @return	byte length, which is always 8
	 */
	public int getCapacity()
	{
		return (8);
	}
	
	public String toString()
	{
		StringBuffer sb;

		sb = new StringBuffer(super.toString()).append(" [").append(getValue()).append("]");
		return (sb.toString());
	}
}
