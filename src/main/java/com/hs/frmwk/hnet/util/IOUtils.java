/*
 * Loops over InputStream.read until a count is met or the stream ends, and builds stream copying
 * on that loop. read fills a range fully and copy drains a stream to its end. writeOutFromInput
 * moves a fixed unsigned length block by block. It reports each block to a listener, optionally
 * flushes it, and checks the first block for the gzip magic bytes.
 */
package com.hs.frmwk.hnet.util;

import com.hs.frmwk.hnet.BooleanHolder;
import com.hs.frmwk.hnet.HNetConstants;
import com.hs.frmwk.hnet.transport.HNetProgressListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers for HNet.
 */
public class IOUtils {
	private IOUtils() {
	}

	/**
	 * Reads len bytes into b from off, calling read again after short reads. Fewer bytes
	 * come back only when the stream ends first, so callers compare the result with len to
	 * find a short read.
	 *
	 * @return the number of bytes read, 0 if the stream had already ended
	 */
	public static int read(InputStream in, byte[] b, int off, int len) throws IOException {
		int readLen = 0;
		while (readLen < len) {
			// Each call asks only for the bytes still missing, placed after those already read;
			// with len 0 the loop does not run and 0 is returned.
			int n = in.read(b, off + readLen, len - readLen);
			// End of stream stops the loop with the count read so far.
			if (n < 0) {
				break;
			}
			readLen += n;
		}
		return readLen;
	}

	/**
	 * Copies everything left in the input to the output. Neither stream is closed.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[HNetConstants.BUFFER_LEN];
		int n;
		// Only -1 ends the copy; a read of 0 bytes writes nothing and reads again.
		while ((n = in.read(buffer)) >= 0) {
			out.write(buffer, 0, n);
		}
	}

	/**
	 * Same as {@link #writeOutFromInput(OutputStream, InputStream, int, HNetProgressListener, boolean, BooleanHolder)}
	 * without gzip detection.
	 */
	public static int writeOutFromInput(OutputStream out, InputStream in, int len,
			HNetProgressListener listener, boolean autoFlush) throws IOException {
		return writeOutFromInput(out, in, len, listener, autoFlush, null);
	}

	/**
	 * Moves len bytes from the input to the output in blocks of BUFFER_LEN, stopping early if
	 * the input ends. len is taken as unsigned, so a length above Integer.MAX_VALUE that was cast
	 * to int is still moved whole; the result is cast back the same way and compares equal
	 * through NumberUtils.getSafeLong.
	 *
	 * @param listener told the size of each block written, may be null
	 * @param autoFlush whether to flush the output after each block
	 * @param gzippedHolder may be null; otherwise set to whether the content starts with the
	 *            gzip magic bytes
	 * @return the number of bytes moved
	 */
	public static int writeOutFromInput(OutputStream out, InputStream in, int len,
			HNetProgressListener listener, boolean autoFlush, BooleanHolder gzippedHolder) throws IOException {
		long remaining = NumberUtils.getSafeLong(len);
		long written = 0;
		// The buffer is no larger than the length: a 10-byte move allocates 10 bytes, not
		// BUFFER_LEN, and a len of 0 allocates an empty array so the loop does not run.
		byte[] buffer = new byte[(int) Math.min(remaining, HNetConstants.BUFFER_LEN)];
		while (remaining > 0) {
			// read fills the whole block unless the input ends, so blocks are short only at the
			// end.
			int n = read(in, buffer, 0, (int) Math.min(remaining, buffer.length));
			if (n <= 0) {
				break;
			}
			// Only the first block is checked, since the magic bytes sit at the start of the
			// content.
			if (0 == written && null != gzippedHolder) {
				// n is tested because the buffer can be longer than the bytes read when the input
				// ends early, and its unfilled tail holds zeros.
				gzippedHolder.setValue(n >= HNetConstants.GZIP_MAGIC_BYTES.length
						&& FileUtils.startsWith(buffer, HNetConstants.GZIP_MAGIC_BYTES));
			}
			out.write(buffer, 0, n);
			if (autoFlush) {
				out.flush();
			}
			if (null != listener) {
				listener.progressed(n);
			}
			written += n;
			remaining -= n;
		}
		// Cast back to int: moving 3000000000 bytes gives a negative int, and getSafeLong turns it
		// into 3000000000 again.
		return (int) written;
	}
}
