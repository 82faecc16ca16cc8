/*
 * Wraps holder and stream calls so that callers get one value per call. Ints go through an
 * IntHolder. Byte arrays are read straight from the stream with IOUtils.read, which keeps reading
 * across short reads. A short or failed array read becomes HNetException CANNOT_RECEIVE_PARAMS.
 */
package com.hs.frmwk.hnet.util;

import com.hs.frmwk.hnet.HNetException;
import com.hs.frmwk.hnet.IntHolder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shortcuts for the plain values that HNet writes around its parameters, such as sizes and
 * compress options. Errors come as HNetException: 37 when sending, 35 when receiving.
 */
public class MarshalUtils {
	private MarshalUtils() {
	}

	/**
	 * Writes an int as IntHolder does: 4 base-256 digits, most significant first.
	 */
	public static void marshal(OutputStream out, int value) {
		new IntHolder(value).marshal(out);
	}

	/**
	 * Reads an int written by {@link #marshal(OutputStream, int)}.
	 */
	public static int unmarshalInt(InputStream in) {
		IntHolder holder = new IntHolder();
		holder.unmarshal(in);
		return holder.getValue();
	}

	/**
	 * Reads exactly len bytes.
	 *
	 * @throws HNetException 35 if the stream ends first
	 */
	public static byte[] unmarshalByteArray(InputStream in, int len) {
		// A negative len throws NegativeArraySizeException here, before anything is read.
		byte[] bytes = new byte[len];
		try {
			if (IOUtils.read(in, bytes, 0, len) != len) {
				throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "Cannot receive byteArray parameter.");
			}
		} catch (IOException e) {
			throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "IOException during receiving byteArray parameter", e);
		}
		return bytes;
	}
}
