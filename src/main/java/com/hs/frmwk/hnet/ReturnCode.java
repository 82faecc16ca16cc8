/*
 * Status holder that a service fills in and a caller reads after the reply. A caller resets it
 * with init before the call and tests it with isSucceeded afterwards, while marshal and unmarshal
 * move it as a fixed 4-byte word. The fault action option stays on the object and has no part in
 * the byte form.
 */
package com.hs.frmwk.hnet;

import com.hs.frmwk.hnet.util.IOUtils;
import com.hs.frmwk.hnet.util.NumberUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Status of a remote call, passed as an out-parameter that the service fills in.<br>
 * On the wire it is one 4-byte status word of base-256 digits, most significant first,
 * as IntHolder sends an int and as the dispatchers send a fault code. 0 and SUCCESS_SUCCESS
 * mean success; any other value is a failure code, such as 3001 for a command the server
 * does not know.<br>
 * The fault action option is not sent. It tells the dispatcher on the sending side what
 * to do with the out-parameters after a failed code: with FAULT_SKIP_NEXT_PARAMS they are
 * left out of the reply, which matches the receiving transport, since it stops reading at
 * a nonzero code. With FAULT_SEND_NEXT_PARAMS they are sent anyway.
 */
public class ReturnCode implements HNetMarshal
{
	static Logger logger = Logger.getLogger(ReturnCode.class);

	/**
	 * A nonzero code that still reports success, so the out-parameters after it are sent.
	 */
	public static final int SUCCESS_SUCCESS = 1;

	/**
	 * The code that init(false) sets: no result has been received yet.
	 */
	public static final int NOT_SUCCEEDED = -1;

	/**
	 * Fault action: the out-parameters after a failed code are sent all the same.
	 */
	public static final int FAULT_SEND_NEXT_PARAMS = 0;

	/**
	 * Fault action: the out-parameters after a failed code are not sent. This is the default.
	 */
	public static final int FAULT_SKIP_NEXT_PARAMS = 1;

	/**
	 * Starts at 0, so a new ReturnCode counts as success until init(false) or unmarshal changes
	 * it.
	 */
	private int value = 0;

	/**
	 * Kept only on this object; marshal and unmarshal leave it alone, so a received ReturnCode
	 * keeps the option it was constructed with.
	 */
	private int faultActionOption = FAULT_SKIP_NEXT_PARAMS;

	public ReturnCode()
	{
	}

	public ReturnCode(int value)
	{
		this.value = value;
	}

	public void setValue(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return (value);
	}

	/**
	 * Resets the code before a call: 0 when succeeded is true, NOT_SUCCEEDED otherwise.
	 * Callers set it to false before a remote call so that the code reports success
	 * only if the reply overwrote it.
	 * @param	succeeded whether to start as succeeded
	 */
	public void init(boolean succeeded)
	{
		// For example, init(false) gives -1, which isSucceeded reports as a failure until a reply
		// replaces it.
		this.value = (succeeded ? 0 : NOT_SUCCEEDED);
	}

	/**
	 * Tells whether the code means success: 0 or SUCCESS_SUCCESS.
	 * @return true if succeeded
	 */
	public boolean isSucceeded()
	{
		// Only 0 and 1 count as success, so 3001 and -1 both give false.
		return ((0 == value) || (SUCCESS_SUCCESS == value));
	}

	/**
	 * Sets what the dispatcher does with the out-parameters after a failed code.
	 * @param	faultActionOption FAULT_SKIP_NEXT_PARAMS or FAULT_SEND_NEXT_PARAMS
	 */
	public void setFaultActionOption(int faultActionOption)
	{
		this.faultActionOption = faultActionOption;
	}

	public int getFaultActionOption()
	{
		return (faultActionOption);
	}

	public void marshal(final OutputStream out)
	{
		try
		{
			// For example, 3001 goes out as 00 00 0B B9.
			out.write(NumberUtils.toBase256Number(value, 4));
		}
		catch(IOException e)
		{
			throw(new HNetException(HNetException.CANNOT_SEND_PARAMS, "IOException during sending return code", e));
		}
	}

	public void unmarshal(final InputStream in)
	{
		try
		{
			byte[] bytes = new byte[4];

			int readLen = IOUtils.read(in, bytes, 0, 4);

			// On a short read, value keeps what init set, so a reset code of -1 still reads as a
			// failure.
			if (readLen != 4)
			{
				throw(new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "Cannot receive return code."));
			}

			// Replaces the code whatever it was; for example, the bytes 00 00 00 01 give
			// SUCCESS_SUCCESS.
			value = NumberUtils.toDecimalNumber(bytes);
		}
		catch(IOException e)
		{
			throw(new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "IOException during receiving return code", e));
		}
	}

	/**
	 * Gets byte length of ReturnCode.<br>
	 * In this class, the return value is constant: 4.
	 * @return byte length of ReturnCode
	 */
	public int getByteLength()
	{
		return (4);
	}

	/**
	 * Sets the capacity.<br>
	 * ReturnCode always takes 4 bytes, so this does nothing.
	 * @param	capacity capacity of ReturnCode
	 */
	public void setCapacity(final int capacity)
	{
	}

	/**
	 * Gets the capacity.<br>
	 * ReturnCode always takes 4 bytes, so this only returns 4.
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
