/*
 * Static helpers. One opens a single zip entry as a stream that owns its archive, and the other
 * two pass temporary file creation on to File.createTempFile.
 */
package com.hs.frmwk.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * File and stream helpers.
 */
public class IOUtils {

    /**
     * Opens one entry of a zip archive for reading. The archive stays open until the returned
     * stream is closed; closing the stream closes the archive too.
     *
     * @param zip       the zip archive.
     * @param entryName the name of the entry, e.g. "service.wsdl" or "wsdl/service.wsdl".
     * @param mode      the mode the archive is opened with, as for java.util.zip.ZipFile:
     *                  ZipFile.OPEN_READ (1), optionally or'ed with ZipFile.OPEN_DELETE.
     * @return the entry's content.
     * @throws IOException if the archive cannot be read; FileNotFoundException if it has no such
     *                     entry.
     */
    public static InputStream getZipEntryInputStream(File zip, String entryName, int mode)
            throws IOException {
        // The archive is opened before the entry is looked up; from here on every path either
        // closes it or hands it over to the returned stream.
        final ZipFile zipFile = new ZipFile(zip, mode);
        ZipEntry entry = zipFile.getEntry(entryName);

        if (null == entry) {
            // No stream will be returned that could close it, so the archive is closed here before
            // the throw.
            zipFile.close();
            throw new FileNotFoundException("No entry " + entryName + " in " + zip);
        }

        // This wrapper is what ties the archive's lifetime to the stream's.
        return new FilterInputStream(zipFile.getInputStream(entry)) {
            public void close() throws IOException {
                try {
                    // finally closes the archive even when closing the entry stream throws.
                    super.close();
                } finally {
                    zipFile.close();
                }
            }
        };
    }

    /**
     * Creates a new empty file in the system's temporary directory (java.io.tmpdir), named as
     * File.createTempFile names it.
     */
    public static File createTempFile(String prefix, String suffix) throws IOException {
        // Follows the same naming rules as the three-argument form, but in the default temporary
        // directory.
        return File.createTempFile(prefix, suffix);
    }

    /**
     * Creates a new empty file in dir, named as File.createTempFile names it: the prefix (three
     * characters at least), a random number, then the suffix (".tmp" when null). The directory
     * must exist.
     */
    public static File createTempFile(String prefix, String suffix, File dir) throws IOException {
        return File.createTempFile(prefix, suffix, dir);
    }
}
