/*
 * Moves whole files through gzip for HNetFile and creates the temporary files that this work
 * needs. Compression writes a separate target file, while uncompression works in place by way of a
 * temporary copy. All streams are closed in finally blocks. Failures closing an input are
 * swallowed. Failures closing an output propagate, because that close writes the last buffered
 * bytes and, for gzip, the trailer.
 */
package com.hs.frmwk.hnet.util;

import com.hs.frmwk.hnet.HNetConstants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;

/**
 * File helpers for HNetFile: temporary files and gzip compression.
 */
public class FileUtils {
	static Logger logger = Logger.getLogger(FileUtils.class);

	private FileUtils() {
	}

	/**
	 * Creates an empty file in the system temporary directory, named with
	 * HNetConstants.TEMP_FILE_PREFIX and TEMP_FILE_SUFFIX.
	 */
	public static File createTempFile() throws IOException {
		return File.createTempFile(HNetConstants.TEMP_FILE_PREFIX, HNetConstants.TEMP_FILE_SUFFIX);
	}

	/**
	 * Tells whether bytes begins with prefix, such as HNetConstants.GZIP_MAGIC_BYTES.
	 */
	public static boolean startsWith(byte[] bytes, byte[] prefix) {
		// A prefix longer than bytes cannot match; testing this first keeps the loop below inside
		// bytes.
		if (bytes.length < prefix.length) {
			return false;
		}
		for (int i = 0; i < prefix.length; i++) {
			if (bytes[i] != prefix[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Writes the gzip compression of source to target. source is left as it is.
	 */
	public static void compressToGZIPFile(File source, File target) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new BufferedInputStream(new FileInputStream(source));
			// The gzip trailer is written only when out is closed below, so the target is complete
			// only after that close.
			out = new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(target)));
			IOUtils.copy(in, out);
		} finally {
			if (null != in) { try { in.close(); } catch (Exception ce) {} }
			// This close is not guarded, so a failure writing the final bytes reaches the caller.
			if (null != out) { out.close(); }
		}
	}

	/**
	 * Replaces the gzip content of file with its uncompressed content. The content is
	 * uncompressed to a temporary file first, then copied back, so file keeps its place and
	 * name; the temporary file is removed on every exit.
	 */
	public static void uncompressFromGZIPFile(File file) throws IOException {
		File temp = createTempFile();
		try {
			InputStream in = null;
			OutputStream out = null;
			try {
				in = new GZIPInputStream(new BufferedInputStream(new FileInputStream(file)));
				out = new BufferedOutputStream(new FileOutputStream(temp));
				IOUtils.copy(in, out);
			} finally {
				if (null != in) { try { in.close(); } catch (Exception ce) {} }
				if (null != out) { out.close(); }
			}
			in = null;
			out = null;
			try {
				in = new BufferedInputStream(new FileInputStream(temp));
				// Opening file for output empties it, so from here temp holds the only full copy
				// of the content until the copy back completes.
				out = new BufferedOutputStream(new FileOutputStream(file));
				IOUtils.copy(in, out);
			} finally {
				if (null != in) { try { in.close(); } catch (Exception ce) {} }
				if (null != out) { out.close(); }
			}
		} finally {
			// A delete failure is only logged, so it never replaces an exception thrown by the
			// copies above.
			if (!temp.delete()) {
				logger.warn("Cannot delete temporary file: " + temp);
			}
		}
	}
}
