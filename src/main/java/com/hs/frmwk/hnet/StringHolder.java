/*
 * Marshals a string in one of two wire forms selected by length. A negative length, the default
 * -1, sends a 4-byte length prefix followed by the bytes. A length of 0 or more sends a
 * zero-padded field of exactly that many bytes. cstyle adds a 0x00 terminator: the length-taking
 * constructors reserve a byte for it, getValueBytes appends it in the prefixed form, and unmarshal
 * drops it again. marshal, unmarshal and getByteLength all branch on the same length test, and
 * bytes use the platform default charset.
 */
package com.hs.frmwk.hnet;

import com.hs.frmwk.hnet.util.IOUtils;
import com.hs.frmwk.hnet.util.NumberUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Class that represent string values in the IDL.<br>
 * Supports both fixed-length and variable-length strings.<br>
 */
public class StringHolder implements HNetMarshal
{
	static Logger logger = Logger.getLogger(StringHolder.class);

	private String value = null;

	/**
	 * -1 selects the prefixed form; any value of 0 or more is a fixed byte count, including 0,
	 * which writes and reads nothing.
	 */
	private int length = -1;

	/**
	 * In the fixed form cstyle only affects the length the constructors reserve; the fixed
	 * branches of marshal and unmarshal never read it.
	 */
	private boolean cstyle;
	
	/**
	 * Constructs empty StringHolder.
	 */
	public StringHolder()
	{
	}

	/**
	 * Constructs StringHolder containing the specified string.
	 * @param	value string value of StringHolder
	 */
	public StringHolder(String value)
	{
		this.value = value;
	}

	/**
	 * Constructs CStyle string that specifies whether to set with '\0'.
	 * @param	cstyle Cstyle string mode (If this value is true, '\0' is attached at the end of the string.)
	 */
	public StringHolder(boolean cstyle)
	{
		this.cstyle = cstyle;
	}
	
	/**
	 * Constructs CStyle string that specifies whether to set with '\0'.
	 * @param	value string value of StringHolder
	 * @param	cstyle Cstyle string mode (If this value is true, '\0' is attached at the end of the string.)
	 */
	public StringHolder(String value, boolean cstyle)
	{
		this(value);

		this.cstyle = cstyle;
	}

	/**
	 * Constructs StringHolder with specified length.
	 * In this case, the string value is sent as a fixed-size byte array.
	 * @param	length the length of the variable
	 */
	public StringHolder(int length)
	{
		this.length = length;
	}

	/**
	 * Constructs CStyle StringHolder with specified length.
	 * In this case, the string value is sent as a fixed-size byte array.
	 * @param	length the length of the variable
	 * @param	cstyle Cstyle string mode (If this value is true, '\0' is attached at the end of the string.)
	 */
	public StringHolder(int length, boolean cstyle)
	{
		this(length);
		this.cstyle = cstyle;
		if (this.cstyle)
		{
			// Reserves room for the terminator: StringHolder(10, true) gives an 11-byte field, so
			// a 10-byte value is still followed by 0x00.
			this.length++;
		}
	}

	/**
	 * Constructs StringHolder with specified value and length.
	 * @param	value string value of StringHolder
	 * @param	length the length of the variable
	 */
	public StringHolder(String value, int length)
	{
		this.value = value;
		this.length = length;
	}

	/**
	 * Constructs CStyle StringHolder with specified value and length.<br>
	 * @param	value string value of StringHolder
	 * @param	length the length of the variable
	 * @param	cstyle Cstyle string mode (If this value is true, '\0' is attached at the end of the string.)
	 */
	public StringHolder(String value, int length, boolean cstyle)
	{
		this(value, length);
		this.cstyle = cstyle;
		if (this.cstyle)
		{
			this.length++;
		}
	}
	
	/**
	 * Constructs StringHolder with specified StringBuffer.
	 * The capacity of the StringBuffer is used as the fixed length.
	 * StringBuffer however, do not contain the string with the terminator '\0'.
	 * @param	valueBuffer StringBuffer to set to StringHolder
	 */
	public StringHolder(StringBuffer valueBuffer)
	{
		// The buffer's capacity, not its content length, becomes the fixed size: new
		// StringBuffer("abc") has capacity 19, so the field is 19 bytes, "abc" followed by zeros.
		length = valueBuffer.capacity();
		value = valueBuffer.toString().substring(0, Math.min(length, valueBuffer.length()));
	}

	/**
	 * Constructs CStyle StringHolder with specified StringBuffer.
	 * The capacity of the StringBuffer is used as the fixed length.
	 * StringBuffer however, do not contain the string with the terminator '\0'.
	 * @param	valueBuffer StringBuffer to set to StringHolder
	 */
	public StringHolder(StringBuffer valueBuffer, boolean cstyle)
	{
		this(valueBuffer);
		this.cstyle = cstyle;
		if (this.cstyle)
		{
			// Adds the terminator byte on top of the capacity taken from the buffer.
			length++;
		}
	}

	/**
	 * Set the StringHolder's string value.
	 * @param	value string to set
	 */
	public void setValue(String value)
	{
		this.value = value;
	}

	/**
	 * Gets the string value of StringHolder.
	 * @return	value of StringHolder
	 */
	public String getValue()
	{
		return (value);
	}

	/**
	 * Set string value to StringHolder from a byte array.<br>
	 * @param	bytes byte array to convert to the string value
	 */
	public void setValue(final byte bytes[])
	{
		value = new String(bytes);
	}

	/**
	 * Set '\0' to be included
	 * @param	cstyle set cstyle mode
	 */
	public void setCstyle(boolean cstyle)
	{
		// Changes only the flag; a fixed length that is already set is not adjusted for the
		// terminator.
		this.cstyle = cstyle;
	}

	/**
	 * Get '\0'mode.
	 * @return	whether include '\0'
	 */
	public boolean getCstyle()
	{
		return (this.cstyle);
	}

	/**
	 * Returns byte array value of string.
	 * @return byte array stored in string
	 */
	public byte[] getValueBytes()
	{
		byte[] bytes = null;

		// Returns null for a null or empty value; marshal tests the same condition first and
		// writes a zero length instead of calling this.
		if ((null != value) && !"".equals(value))
		{
			if (cstyle)
			{
				byte[] tempBytes = value.getBytes();
				// The extra last byte stays 0 from allocation and serves as the terminator, so
				// "ab" yields 3 bytes.
				bytes = new byte[tempBytes.length + 1];
				System.arraycopy(tempBytes, 0, bytes, 0, tempBytes.length);
			}
			else
			{
				bytes = value.getBytes();
			}
		}

		return (bytes);
	}

	/**
	 * Compares whether specified object and current StringHolder are the same.
	 * Checks with string's value and length.
	 * @param	o object to compare
	 * @return whether two StringHolder are the same or not
	 */
	public boolean equals(final Object o)
	{
		boolean same = false;

		if (o instanceof StringHolder)
		{
			StringHolder other = (StringHolder) o;

			// Length takes part in equality but not in hashCode, which stays consistent because
			// equal objects always share the same value.
			if ((other.length == length) && (null != other.value))
			{
				same = other.value.equals(value);
			}
		}

		return(same);
	}

	/**
	 * Returns the hash code of the value, so that equal objects have the same hash code.
	 * @return hash code of the value
	 */
	public int hashCode()
	{
		return ((null != value) ? value.hashCode() : 0);
	}

	/**
	 * Set the string length of StringHolder.<br>
	 * Length less than 0: a 4-byte integer with the length is sent, followed by the body.<br>
	 * Length of at least 0: the string is sent as a fixed-size byte array of that length.<br>
	 * @param	length length of StringHolder
	 */
	public void setLength(int length)
	{
		this.length = length;
	}

	/**
	 * Gets the length of the string specified.<br>
	 * Length less than 0: a 4-byte integer with the length is sent, followed by the body.<br>
	 * Length of at least 0: the string is sent as a fixed-size byte array of that length.<br>
	 * @return length specified
	 */
	public int getLength()
	{
		return (length);
	}

	public void marshal(final OutputStream out)
	{
		try
		{
			if (length < 0)
			{
				/** data length */
				if ((null != value) && !"".equals(value))
				{
					// In cstyle mode the prefix counts the terminator too: "ab" writes length 3,
					// then 'a', 'b' and 0x00.
					byte[] valueBytes = getValueBytes();
					int valueByteLen = valueBytes.length;

					byte[] lenBytes = NumberUtils.toBase256Number(valueByteLen, 4);
					out.write(lenBytes, 0, 4);

					/** data */
					out.write(valueBytes, 0, valueByteLen);
				}
				else
				{
					byte[] lenBytes = NumberUtils.toBase256Number(0, 4);
					out.write(lenBytes, 0, 4);
				}
			}
			else
			{
				// zero-filled fixed-size buffer; longer values are truncated
				byte[] bytes = new byte[length];
				// A null value produces an all-zero field of length bytes.
				byte[] srcBytes = ((null != value) ? value.getBytes(): new byte[0]);
				System.arraycopy(srcBytes, 0, bytes, 0, Math.min(srcBytes.length, length));
				out.write(bytes, 0, length);
			}
		}
		catch(IOException e)
		{
			throw(new HNetException(HNetException.CANNOT_SEND_PARAMS, "IOException during sending string parameter", e));
		}
	}

	public void unmarshal(final InputStream in)
	{
		try
		{
			if (length < 0)
			{
				/** data length */
				int readLen;

				byte[] lenBytes = new byte[4];
				readLen = IOUtils.read(in, lenBytes, 0, 4);
				if (readLen != 4)
				{
					throw(new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "Cannot receive string parameter."));
				}
				int dataLen = NumberUtils.toDecimalNumber(lenBytes);

				// A length of zero or less reads no body and sets an empty string.
				if (dataLen > 0)
				{
					/** data read */
					byte[] strBytes = readBytes(in, dataLen);
					readLen = strBytes.length;

					// readBytes returns fewer bytes only when the stream ends before the declared
					// length.
					if (readLen != dataLen)
					{
						throw(new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "Cannot receive string parameter."));
					}

					if (cstyle)
					{
						// The last byte is dropped as the terminator written by a cstyle sender:
						// "ab" sent as 3 bytes comes back as "ab". Both sides must agree on
						// cstyle, or a real final character is lost.
						value = new String(strBytes, 0, dataLen -1);
					}
					else
					{
						value = new String(strBytes, 0, dataLen);
					}
				}
				else
				{
					value = "";
				}
			}
			else
			{
				int i = 0;
				int readLen;
				byte[] bytes = new byte[length];

				// A fixed field must arrive whole; a short count throws before value changes.
				readLen = IOUtils.read(in, bytes, 0, length);
				if (readLen != length)
				{
					throw(new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "Cannot receive string parameter."));
				}
				// value ends at the first 0x00 byte
				for (; (i != readLen) && (0 != bytes[i]); i++);
				// A field with no 0x00 keeps all of its bytes, so a full 10-byte field yields a
				// 10-byte string.
				value = new String(bytes, 0, i);
			}
		}
		catch(IOException e)
		{
			throw(new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "IOException during receiving string parameter", e));
		}
	}

	/**
	 * Reads up to len bytes, growing the buffer as data arrives.
	 */
	private static byte[] readBytes(final InputStream in, final int len) throws IOException
	{
		// The same chunked read as in HNetUrl: memory grows with the data actually received, not
		// with the length the sender claimed.
		int chunkSize = Math.min(len, 8192);
		ByteArrayOutputStream buf = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = len;
		while (remaining > 0)
		{
			int n = IOUtils.read(in, chunk, 0, Math.min(remaining, chunkSize));
			if (n <= 0)
			{
				break;
			}
			buf.write(chunk, 0, n);
			remaining -= n;
		}
		return (buf.toByteArray());
	}

	/**
	 * Calculates the byte length of the string.<br>
	 * For variable length, this is the 4-byte length field plus the value bytes,
	 * including the terminating 0x00 in cstyle mode; for fixed length, it is the length.<br>
	 * @see	StringHolder#getValueBytes
	 * @return byte length of string
	 */
	public int getByteLength()
	{
		int len = 0;

		if (length < 0)
		{
			len += 4;
			if (null != value)
			{
				len += value.getBytes().length;
			}

			// The terminator is counted only when getValueBytes would add it, so this matches
			// marshal byte for byte: "ab" in cstyle gives 4+2+1=7, while "" gives 4.
			if (cstyle && (null != value) && !"".equals(value))
			{
				len++;
			}
		}
		else
		{
			// The fixed form always occupies exactly length bytes, whatever the value's size.
			len = length;
		}

		return (len);
	}

	/**
	 * Setting the capacity of the string.<br>
	 * Same as setting the length.
	 * @param	capacity fixed size of string
	 */
	public void setCapacity(final int capacity)
	{
		// Capacity and length share one field, so this also switches the wire form;
		// setCapacity(-1) returns to the prefixed layout.
		setLength(capacity);
	}

	/**
	 * Gets capacity of StringHolder.<br>
	 * Same as getting the length.
	 * @return byte length of StringHolder
	 */
	public int getCapacity()
	{
		return (getLength());
	}

	/**
	 * Returns string type of the class
	 */
	public String toString()
	{
		StringBuffer sb;

		// Object.toString supplies the class name and hash; ",length=" is shown only for the fixed
		// form.
		sb = new StringBuffer(super.toString()).append(" [").append(getValue()).append(((length >= 0) ? (new StringBuffer().append(",length=").append(length).toString()): "")).append("]");
		return (sb.toString());
	}
}
