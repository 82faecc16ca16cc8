/*
 * Accumulates one Adler-32 value across any number of file ranges, in call order. Each update
 * opens the file at the offset, feeds at most len bytes into the shared Adler32 and closes the
 * stream. getValue reads the running total without resetting it, so both sides must update the
 * same ranges in the same order to compare.
 */
package com.hs.frmwk.hnet.util;

import com.hs.frmwk.hnet.HNetConstants;
import com.hs.frmwk.hnet.HNetException;
import com.hs.frmwk.hnet.store.HNetFileStoreToFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Adler32;

/**
 * Adler-32 checksum over parts of files. The multicast sender and target compare it over the
 * part of an attachment the target already holds.
 */
public class Adler32DataChecksum {

	private Adler32 adler32 = new Adler32();

	/**
	 * Adds len bytes of f, starting offset bytes into it; a file that ends earlier adds what it
	 * has. A read failure throws HNetException.
	 */
	public void update(File f, long offset, long len) {
		InputStream in = null;
		try {
			in = new HNetFileStoreToFile(f, offset).getInputStream();
			byte[] buffer = new byte[HNetConstants.BUFFER_LEN];
			long remaining = len;
			int readLen = 0;
			// Each read asks for no more than what remains, so exactly len bytes are summed; a
			// read returning 0 or -1 ends the loop early.
			while (remaining > 0 && (readLen = in.read(buffer, 0, (int) Math.min(buffer.length, remaining))) > 0) {
				this.adler32.update(buffer, 0, readLen);
				remaining -= readLen;
			}
		} catch (IOException e) {
			throw new HNetException(HNetException.GENERAL_ERROR, "Cannot read file: " + f, e);
		} finally {
			if (null != in) {
				try {
					in.close();
				} catch (Exception ce) {
				}
			}
		}
	}

	public long getValue() {
		return this.adler32.getValue();
	}
}
