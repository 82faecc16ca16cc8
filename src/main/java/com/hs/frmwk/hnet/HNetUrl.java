/*
 * Carries a string across the HNet wire as a 4-byte length prefix followed by the string's bytes,
 * and reads it back the same way. marshal builds the prefix with NumberUtils.toBase256Number and
 * then writes the bytes. unmarshal reads the prefix, rejects short reads and negative lengths, and
 * pulls the body through readBytes. getByteLength reports the same prefix-plus-body size that
 * marshal writes. The attached HNetFile is only a field: it takes no part in marshalling, equality
 * or hashing.
 */
package com.hs.frmwk.hnet;

import com.hs.frmwk.hnet.util.IOUtils;
import com.hs.frmwk.hnet.util.NumberUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class HNetUrl implements HNetMarshal
{
	static Logger logger = Logger.getLogger(HNetUrl.class);

	/**
	 * A null value marshals as a zero length, and a zero length unmarshals to an empty string, so
	 * a null value comes back as "" after a round trip.
	 */
	private String value = null;
	private HNetFile file = null;

	/**
	 * Constructs empty HNetUrl.
	 */
	public HNetUrl()
	{
	}

	/**
	 * Constructs HNetUrl with specified value.
	 * @param	value specified value
	 */
	public HNetUrl(String value)
	{
		this.value = value;
	}

	/**
	 * Sets specified value to HNetUrl.
	 * @param	value specified value
	 */
	public void setValue(String value)
	{
		this.value = value;
	}

	/**
	 * Gets value from HNetUrl.
	 * @return	HNetUrl's value
	 */
	public String getValue()
	{
		return (value);
	}

	/**
	 * Sets the HNetFile value.<br>
	 * In case of HNetFile that is server-side, file is not used.<br>
	 * @param	file HNetFile
	 */
	public void setFile(HNetFile file)
	{
		this.file = file;
	}

	/**
	 * Gets the HNetFile value.<br>
	 * In case of HNetFile that is server-side, file is not used.
	 * @return	HNetFile value
	 */
	public HNetFile getFile()
	{
		return (file);
	}

	/**
	 * Checks that whether current HNetUrl and specified object is same or not.
	 * Comparison between HNetUrl is based on url's value.
	 * @return true if same, false if otherwise
	 */
	public boolean equals(final Object o)
	{
		boolean same = false;

		if (o instanceof HNetUrl)
		{
			HNetUrl other = (HNetUrl) o;
			// Two null values count as equal, and the file field is ignored, which keeps equals
			// consistent with hashCode.
			same = (null != other.value) ? other.value.equals(value) : (null == value);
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
	
	public void marshal(final OutputStream out)
	{
		try
		{
			/** data length */
			if (null != value)
			{
				// getBytes() uses the platform default charset, so the prefix counts bytes, not
				// characters: "héllo" under UTF-8 gives a prefix of 6.
				byte[] valueBytes = value.getBytes();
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
		catch (Exception e)
		{
			// Every failure lands here, including runtime exceptions from NumberUtils, and is
			// reported as HNetException without the cause attached.
			throw (new HNetException(HNetException.CANNOT_SEND_PARAMS, "Cannot send hneturl parameter."));
		}
	}

	public void unmarshal(final InputStream in)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("HNetUrl unmarshal starts...");
		}

		try
		{
			/** data length */
			byte[] lenBytes = new byte[4];
			int readLen = IOUtils.read(in, lenBytes, 0, 4);
			// The 4-byte header must arrive whole; a short read throws before value is touched, so
			// the previous value stays in place.
			if (readLen != 4)
			{
				throw (new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "Cannot receive hneturl parameter."));
			}
			if (logger.isDebugEnabled())
			{
				logger.debug(("readLen: ") + (readLen));
			}

			int valueByteLen = NumberUtils.toDecimalNumber(lenBytes);
			if (logger.isDebugEnabled())
			{
				logger.debug(("valueByteLen: ") + (valueByteLen));
			}

			// A negative length must stop here, because readBytes would otherwise try to create a
			// ByteArrayOutputStream of negative size, which throws IllegalArgumentException.
			if (valueByteLen < 0)
			{
				throw (new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "Cannot receive hneturl parameter."));
			}

			/** data read */
			byte[] strBytes = readBytes(in, valueByteLen);
			readLen = strBytes.length;

			// readBytes stops early only when the stream runs out, so a shorter array means the
			// body was cut off.
			if (readLen != valueByteLen)
			{
				throw (new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "Cannot receive hneturl parameter."));
			}

			// Decoded with the platform default charset, the same one marshal used to encode.
			value = new String(strBytes, 0, valueByteLen);
			if (logger.isDebugEnabled())
			{
				logger.debug(("value: ") + (value));
			}

		}
		catch (IOException e)
		{
			throw (new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "IOException during receiving hneturl parameter", e));
		}
	}

	/**
	 * Reads up to len bytes, growing the buffer as data arrives.
	 */
	private static byte[] readBytes(final InputStream in, final int len) throws IOException
	{
		// Capping the buffer at 8192 bytes means a large length prefix allocates memory only as
		// data actually arrives. For len 20000 the loop reads chunks of 8192, 8192 and 3616 bytes;
		// for len 0 the loop is skipped and an empty array is returned.
		int chunkSize = Math.min(len, 8192);
		ByteArrayOutputStream buf = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = len;
		while (remaining > 0)
		{
			int n = IOUtils.read(in, chunk, 0, Math.min(remaining, chunkSize));
			// A zero or negative count ends the loop early; the caller detects the shortfall by
			// comparing the array length with the length it asked for.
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
	 * HNetUrl byte length is variable.<br>
	 * It is the 4-byte length field plus the byte length of the value.<br>
	 * @return byte length of HNetUrl
	 */
	public int getByteLength()
	{
		int len = 0;

		// The prefix is counted even for a null value, because marshal always writes it.
		len += 4;
		if (null != value)
		{
			len += value.getBytes().length;
		}

		return (len);
	}
	
	/**
	 * HNetUrl byte length is variable.<br>
	 * This method does nothing.
	 * @param	capacity capacity of url
	 */
	public void setCapacity(final int capacity)
	{
	}

	/**
	 * HNetUrl byte length is variable.<br>
	 * This method always returns -1.<br>
	 * @return url capacity. -1 is always returned.
	 */
	public int getCapacity()
	{
		// -1 marks the variable-length form, the same convention StringHolder uses, where a
		// negative length selects the prefixed layout.
		return (-1);
	}

	public String toString()
	{
		StringBuffer sb;

		sb = new StringBuffer(super.toString()).append(new StringBuffer()
				.append(" [").append(value).append("]").toString());
		return (sb.toString());
	}
}
