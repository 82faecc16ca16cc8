/*
 * Holds a mutable int that always travels as exactly 4 bytes. The memoryCopy flag, set only at
 * construction, picks the conversion pair from NumberUtils: toBase256Number with toDecimalNumber
 * normally, or copyMemoryToBytes with copyMemoryToInt when set. Sender and receiver must use the
 * same setting or the value is misread. inc and dec change the held value in place and return the
 * result.
 */
package com.hs.frmwk.hnet;

import com.hs.frmwk.hnet.util.IOUtils;
import com.hs.frmwk.hnet.util.NumberUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class IntHolder implements HNetMarshal
{
	static Logger logger = Logger.getLogger(IntHolder.class);

	private int value = 0;

	/**
	 * No setter exists, so the conversion mode chosen in the constructor holds for the object's
	 * lifetime.
	 */
	private boolean memoryCopy = false;

	public IntHolder()
	{
	}

	/**
	 * Constructor that specifies memory copy option.<br>
	 * If memoryCopy option is specified, no conversion is occurred even though
	 * machine's endian is different with client's and server's.
	 * @param	memoryCopy whether use memory copy or not
	 */
	public IntHolder(boolean memoryCopy)
	{
		// Chaining to the no-arg constructor leaves value at 0 before the flag is applied.
		this();

		this.memoryCopy = memoryCopy;
	}

	public IntHolder(int value)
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
	public IntHolder(int value, boolean memoryCopy)
	{
		this(value);

		this.memoryCopy = memoryCopy;
	}

	public void setValue(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return (value);
	}

	public int inc()
	{
		// Plain int arithmetic applies: incrementing Integer.MAX_VALUE wraps silently to
		// Integer.MIN_VALUE.
		return (++value);
	}
	
	public int inc(int n)
	{
		// Returns the updated value; inc(5) on a held 3 returns 8 and leaves 8 stored.
		return (value += n);
	}
	
	public int dec()
	{
		return (--value);
	}

	public int dec(int n)
	{
		// A negative n raises the value, exactly as inc with -n would.
		return (value -= n);
	}

	public void marshal(final OutputStream out)
	{
		try
		{
			if (!memoryCopy)
			{
				out.write(NumberUtils.toBase256Number(value, 4));
			}
			else
			{
				out.write(NumberUtils.copyMemoryToBytes(value, 4));
			}
		}
		catch(IOException e)
		{
			throw(new HNetException(HNetException.CANNOT_SEND_PARAMS, "IOException during sending int parameter", e));
		}
	}

	public void unmarshal(final InputStream in)
	{
		try
		{
			int readLen;
			byte[] bytes = new byte[4];

			// Any count other than 4 throws, and value keeps its previous contents.
			readLen = IOUtils.read(in, bytes, 0, 4);

			if (readLen != 4)
			{
				throw(new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "Cannot receive int parameter."));
			}

			if (!memoryCopy)
			{
				value = NumberUtils.toDecimalNumber(bytes);
			}
			else
			{
				value = NumberUtils.copyMemoryToInt(bytes);
			}
		}
		catch(IOException e)
		{
			throw(new HNetException(
					HNetException.CANNOT_RECEIVE_PARAMS,
					"IOException during receiving int parameter",
					e));
		}
	}

	/**
	 * Gets byte length of IntHolder.<br>
	 * In this class, the return value is constant: 4.
	 * @return byte length of IntHolder
	 */
	public int getByteLength()
	{
		// This matches marshal, which writes 4 bytes in either memoryCopy mode.
		return (4);
	}

	/**
	 * Sets the capacity.<br>
	 * IntHolder always takes 4 bytes, so this does nothing.
	 * @param	capacity capacity of IntHolder
	 */
	public void setCapacity(final int capacity)
	{
	}

	/**
	 * Gets the capacity.<br>
	 * IntHolder always takes 4 bytes, so this only returns 4.
	 * @return	byte length, which is always 4
	 */
	public int getCapacity()
	{
		return (4);
	}

	public String toString()
	{
		StringBuffer sb;

		sb = new StringBuffer(super.toString()).append(" [").append(getValue()).append("]");
		return (sb.toString());
	}
}
