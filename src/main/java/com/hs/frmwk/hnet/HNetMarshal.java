package com.hs.frmwk.hnet;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A value that HNet sends and receives as a parameter.<br>
 * marshal writes the value to a stream and unmarshal reads it back in the same form.
 * Failures are reported as HNetException: 37 when sending and 35 when receiving,
 * including a stream that ends before the whole value arrived.
 */
public interface HNetMarshal
{
	/**
	 * Writes the value to the stream.
	 * @param	out stream to write to
	 */
	public void marshal(OutputStream out);

	/**
	 * Reads the value from the stream, replacing the current one.
	 * @param	in stream to read from
	 */
	public void unmarshal(InputStream in);

	/**
	 * Gets the number of bytes that marshal writes for the current value.
	 * The transports sum these into the total size they send ahead of the parameters.
	 * @return byte length of the marshalled value
	 */
	public int getByteLength();

	/**
	 * Sets the capacity, the fixed width of types whose width can be chosen.
	 * Types with a width of their own ignore it.
	 * @param	capacity capacity to set
	 */
	public void setCapacity(int capacity);

	/**
	 * Gets the capacity; -1 for types whose length varies with the value.
	 * @return capacity
	 */
	public int getCapacity();
}
