/*
 * Converts between Java numbers and fixed-width byte forms, using three pairs of inverse methods.
 * The pairs cover big-endian base-256 digits, native-order memory copies and padded ASCII decimal,
 * plus getSafeLong for ints that carry unsigned lengths. Each pair is an exact inverse only for
 * the same width. The byte order of the memory form is fixed once per JVM in LITTLE_ENDIAN.
 * Memory-form bytes therefore read back as the same value only on a machine of the same order.
 */
package com.hs.frmwk.hnet.util;

import java.nio.ByteOrder;

/**
 * Conversions between numbers and the byte forms HNet sends.<br>
 * The usual form is a fixed count of base-256 digits, most significant first: 300 in two
 * digits is 1, 44, since 300 = 1 * 256 + 44. The memory copy form lays the bytes out in the
 * machine's own memory order instead (least significant first on little-endian machines).
 */
public class NumberUtils {
	/**
	 * Read once when the class loads; the memory copy methods pick their index order from it.
	 */
	private static final boolean LITTLE_ENDIAN = (ByteOrder.LITTLE_ENDIAN == ByteOrder.nativeOrder());

	private NumberUtils() {
	}

	/**
	 * Converts a number into len base-256 digits, most significant first. Only the low len
	 * bytes are kept, so a negative int in 4 digits comes out in two's complement, -1 as
	 * 0xFF 0xFF 0xFF 0xFF.
	 *
	 * @param value the number
	 * @param len the number of digits
	 * @return the digits
	 */
	public static byte[] toBase256Number(long value, int len) {
		byte[] bytes = new byte[len];
		// Filling from the last index backward puts the lowest byte last: 300 in 2 digits sets
		// bytes[1] to 44, shifts to 1, then sets bytes[0] to 1.
		for (int i = len - 1; i >= 0; i--) {
			bytes[i] = (byte) value;
			// Unsigned shift, so zeros move in; for a negative value, digits beyond the eighth
			// from the right come out 0.
			value >>>= 8;
		}
		return bytes;
	}

	/**
	 * Converts base-256 digits, most significant first, into an int. Fewer than 4 digits give
	 * an unsigned number; 4 digits give the int with its sign, the inverse of
	 * toBase256Number(value, 4).
	 *
	 * @param bytes the digits
	 * @return the number
	 */
	public static int toDecimalNumber(byte[] bytes) {
		int value = 0;
		for (int i = 0; i < bytes.length; i++) {
			// Each step moves the digits so far up one place and adds the next, masked to 0..255
			// so 0xFF adds 255, not -1: 1, 44 gives 1 * 256 + 44 = 300; with more than 4 digits
			// the earlier ones are shifted out and only the last 4 count.
			value = (value << 8) | (bytes[i] & 0xFF);
		}
		return value;
	}

	/**
	 * Converts base-256 digits, most significant first, into a long; 8 digits give the long
	 * with its sign.
	 *
	 * @param bytes the digits
	 * @return the number
	 */
	public static long toDecimalNumberLong(byte[] bytes) {
		long value = 0;
		for (int i = 0; i < bytes.length; i++) {
			// Same as above on a long; past 8 digits only the last 8 count.
			value = (value << 8) | (bytes[i] & 0xFF);
		}
		return value;
	}

	/**
	 * Lays out the low len bytes of a number as they lie in this machine's memory.
	 *
	 * @param value the number
	 * @param len the number of bytes: 2 for a short, 4 for an int, 8 for a long
	 * @return the bytes
	 */
	public static byte[] copyMemoryToBytes(long value, int len) {
		byte[] bytes = new byte[len];
		for (int i = 0; i < len; i++) {
			// Byte i of the number, counted from the low end, goes to index i on a little-endian
			// machine and to the mirrored index otherwise: 0x0102 in 2 bytes is 02 01 there and 01
			// 02 on a big-endian one.
			bytes[LITTLE_ENDIAN ? i : len - 1 - i] = (byte) value;
			value >>>= 8;
		}
		return bytes;
	}

	/**
	 * Reads an int from up to 4 bytes laid out in this machine's memory order, the inverse of
	 * copyMemoryToBytes. Fewer than 4 bytes give an unsigned number.
	 *
	 * @param bytes the bytes
	 * @return the number
	 */
	public static int copyMemoryToInt(byte[] bytes) {
		// The cast keeps the low 32 bits, so 4 bytes give the signed int, while 1 to 3 bytes leave
		// the sign bit clear and stay positive.
		return (int) copyMemoryToLong(bytes);
	}

	/**
	 * Reads a long from up to 8 bytes laid out in this machine's memory order, the inverse of
	 * copyMemoryToBytes.
	 *
	 * @param bytes the bytes
	 * @return the number
	 */
	public static long copyMemoryToLong(byte[] bytes) {
		long value = 0;
		// Walks from the most significant byte down: the last index on a little-endian machine,
		// the first on a big-endian one.
		for (int i = bytes.length - 1; i >= 0; i--) {
			value = (value << 8) | (bytes[LITTLE_ENDIAN ? i : bytes.length - 1 - i] & 0xFF);
		}
		return value;
	}

	/**
	 * Writes a number as len ASCII decimal digits, right-aligned and filled on the left with
	 * pad; 4096 in 5 bytes padded with ' ' is " 4096".
	 *
	 * @param value the number, not negative
	 * @param len the width
	 * @param pad the fill byte
	 * @return the bytes
	 * @throws IllegalArgumentException if the digits do not fit in len bytes
	 */
	public static byte[] intToAsciiBytes(int value, int len, byte pad) {
		byte[] digits = String.valueOf(value).getBytes();
		if (digits.length > len) {
			throw new IllegalArgumentException("Number " + value + " does not fit in " + len + " bytes");
		}
		byte[] bytes = new byte[len];
		// For 4096 in width 5, padLen is 1: one pad byte, then the 4 digits.
		int padLen = len - digits.length;
		for (int i = 0; i < padLen; i++) {
			bytes[i] = pad;
		}
		System.arraycopy(digits, 0, bytes, padLen, digits.length);
		return bytes;
	}

	/**
	 * Reads a number written by intToAsciiBytes. Spaces and control bytes around the digits
	 * are ignored.
	 *
	 * @param bytes the ASCII digits
	 * @return the number
	 * @throws NumberFormatException if the bytes hold no decimal number
	 */
	public static int asciiBytesToInt(byte[] bytes) {
		// trim drops leading and trailing characters up to the space, such as a space or NUL pad;
		// a '0' pad stays and parses as a leading zero, so "04096" reads 4096.
		return Integer.parseInt(new String(bytes).trim());
	}

	/**
	 * Reads an int as unsigned, so a length above Integer.MAX_VALUE that came through a
	 * 4-byte int keeps its value: -1 gives 4294967295.
	 *
	 * @param value the int
	 * @return the value from 0 to 4294967295
	 */
	public static long getSafeLong(int value) {
		// Widening to long copies the sign into the high 32 bits and the mask clears them: -1
		// widens to all ones and comes out 4294967295.
		return value & 0xFFFFFFFFL;
	}
}
