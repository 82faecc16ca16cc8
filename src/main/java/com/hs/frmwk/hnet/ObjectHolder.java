/*
 * Carries any Serializable value as a length-prefixed block of Java serialization. marshal and
 * getByteLength each call toBytes, which serializes the current value afresh every time. unmarshal
 * reads the 4-byte prefix, gathers exactly that many bytes, and only then deserializes them, so a
 * short stream fails before any object is built. An empty block stands for null in both
 * directions, and capacity does not apply to this holder.
 */
package com.hs.frmwk.hnet;

import com.hs.frmwk.hnet.util.IOUtils;
import com.hs.frmwk.hnet.util.NumberUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;

import org.apache.log4j.Logger;

/**
 * Holder of a Serializable object.<br>
 * The object is sent as a 4-byte length of base-256 digits, most significant first,
 * followed by that many bytes of Java serialization. A null value is sent as length 0
 * and reads back as null.<br>
 * Errors of serialization use the marshalling codes of HNetException: 31 for an object
 * that cannot be serialized, 32 for other object stream errors and 33 for a corrupted stream.
 */
public class ObjectHolder implements HNetMarshal
{
	static Logger logger = Logger.getLogger(ObjectHolder.class);

	private Serializable value = null;

	public ObjectHolder()
	{
	}

	public ObjectHolder(Serializable value)
	{
		this.value = value;
	}

	public void setValue(Serializable value)
	{
		this.value = value;
	}

	public Serializable getValue()
	{
		return (value);
	}

	public void marshal(final OutputStream out)
	{
		// The value is serialized before anything is written, so a value that cannot be serialized
		// fails with no bytes on the stream.
		byte[] bytes = toBytes();

		try
		{
			// The prefix is the serialized length; for example, 300 bytes go out as 00 00 01 2C,
			// followed by the bytes themselves.
			out.write(NumberUtils.toBase256Number(bytes.length, 4));
			out.write(bytes);
		}
		catch(IOException e)
		{
			throw(new HNetException(HNetException.CANNOT_SEND_PARAMS, "IOException during sending object parameter", e));
		}
	}

	public void unmarshal(final InputStream in)
	{
		byte[] bytes = null;

		try
		{
			byte[] lenBytes = new byte[4];
			int readLen = IOUtils.read(in, lenBytes, 0, 4);
			// A short count means the prefix did not fully arrive.
			if (readLen != 4)
			{
				throw(new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "Cannot receive object parameter."));
			}

			int length = NumberUtils.toDecimalNumber(lenBytes);
			// A negative length cannot be a byte count, so it is rejected before any body bytes
			// are read.
			if (length < 0)
			{
				throw(new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "Invalid object length: " + length));
			}

			// Read in chunks, so a large declared length does not allocate its full buffer
			// before any bytes arrive.
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			IOUtils.writeOutFromInput(buf, in, length, null, false);
			bytes = buf.toByteArray();
			// A count that differs from length is treated as a truncated stream.
			if (bytes.length != length)
			{
				throw(new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "Cannot receive object parameter."));
			}
		}
		catch(IOException e)
		{
			throw(new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "IOException during receiving object parameter", e));
		}

		// An empty block is how marshal sends null, so it reads back as null without running
		// deserialization.
		if (0 == bytes.length)
		{
			value = null;
			return;
		}

		try
		{
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
			// Anything readObject returns was serialized and so is Serializable; an unknown class
			// throws ClassNotFoundException and falls through to the general handler as
			// OBJECT_STREAM_ERROR.
			value = (Serializable) ois.readObject();
			ois.close();
		}
		catch(StreamCorruptedException e)
		{
			throw(new HNetException(HNetException.OBJECT_STREAM_CORRUPTED, "Corrupted object stream", e));
		}
		catch(Exception e)
		{
			throw(new HNetException(HNetException.OBJECT_STREAM_ERROR, "Cannot read object parameter", e));
		}
	}

	/**
	 * Serializes the value; an empty array for null.
	 */
	private byte[] toBytes()
	{
		if (null == value)
		{
			return (new byte[0]);
		}

		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// ObjectOutputStream writes its stream header when it is constructed, so even a small
			// value serializes to several bytes.
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(value);
			oos.close();
			return (bos.toByteArray());
		}
		catch(NotSerializableException e)
		{
			throw(new HNetException(HNetException.PARAM_NOT_SERIALIZABLE, "Object parameter is not serializable", e));
		}
		catch(IOException e)
		{
			throw(new HNetException(HNetException.OBJECT_STREAM_ERROR, "Cannot write object parameter", e));
		}
	}

	/**
	 * Gets byte length of ObjectHolder: the 4-byte length plus the serialized bytes,
	 * so the value is serialized to count them.
	 * @return byte length of ObjectHolder
	 */
	public int getByteLength()
	{
		// The value is serialized again here, so it must not change between this call and marshal
		// if the count is to match what marshal writes.
		return (4 + toBytes().length);
	}

	/**
	 * ObjectHolder byte length is variable.<br>
	 * This method does nothing.
	 * @param	capacity capacity of ObjectHolder
	 */
	public void setCapacity(final int capacity)
	{
	}

	/**
	 * ObjectHolder byte length is variable.<br>
	 * This method always returns -1.
	 * @return	-1
	 */
	public int getCapacity()
	{
		return (-1);
	}

	public String toString()
	{
		StringBuffer sb;

		sb = new StringBuffer(super.toString()).append(" [").append(getValue()).append("]");
		return (sb.toString());
	}
}
