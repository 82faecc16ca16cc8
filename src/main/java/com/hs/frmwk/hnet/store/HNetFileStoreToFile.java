/*
 * Backs an HNetFileStore with one file and an optional start offset. Reads skip the first offset
 * bytes and length subtracts them, while writes recreate the file from its start, so the offset
 * never affects what is written.
 */
package com.hs.frmwk.hnet.store;

import com.hs.frmwk.hnet.HNetFileStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * An HNetFileStore kept in a file. With an offset, reading starts that many bytes into the
 * file and length counts only the bytes from there, so a partly sent file can be resumed.
 * Writing always replaces the whole file.
 */
public class HNetFileStoreToFile implements HNetFileStore {
	static Logger logger = Logger.getLogger(HNetFileStoreToFile.class);

	private File file = null;

	/**
	 * 0 means the whole file; it applies only to reading and to length.
	 */
	private long offset = 0;

	public HNetFileStoreToFile(File file) {
		this.file = file;
	}

	public HNetFileStoreToFile(File file, long offset) {
		this(file);
		this.offset = offset;
	}

	/**
	 * Returns the File.
	 */
	public Object getStorage() {
		return this.file;
	}

	/**
	 * Opens the file and skips the first offset bytes.
	 */
	public InputStream getInputStream() throws IOException {
		FileInputStream fis = new FileInputStream(this.file);
		long remaining = this.offset;
		try {
			// skip may move fewer bytes than asked, so it is repeated; a return of 0 or less ends
			// the loop, leaving in remaining what was not skipped.
			while (remaining > 0) {
				long skipped = fis.skip(remaining);
				if (skipped <= 0) {
					break;
				}
				remaining -= skipped;
			}
		} catch (IOException e) {
			// The stream is closed before the rethrow because the caller never receives it to
			// close.
			try { fis.close(); } catch (Exception ce) {}
			throw e;
		}
		if (logger.isDebugEnabled()) {
			// offset - remaining is the number of bytes actually skipped.
			logger.debug("Opened " + this.file + " at offset " + (this.offset - remaining));
		}
		return fis;
	}

	public OutputStream getOutputStream() throws IOException {
		return new FileOutputStream(this.file);
	}

	/**
	 * The file length less the offset, and never below 0.
	 */
	public long length() {
		// For example, a 100-byte file with offset 30 gives 70, and offset 150 gives 0 rather than
		// -50; a missing file has length 0 and so also gives 0.
		return Math.max(0, this.file.length() - this.offset);
	}

	public String toString() {
		// Adds "@offset" only when an offset is set, as in data.bin@30.
		return (0 == this.offset ? String.valueOf(this.file) : this.file + "@" + this.offset);
	}
}
