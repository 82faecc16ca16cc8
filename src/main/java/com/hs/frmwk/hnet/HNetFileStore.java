package com.hs.frmwk.hnet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Where the content of an HNetFile lives. HNetFile reads the content to send through
 * getInputStream and writes received content through getOutputStream.
 */
public interface HNetFileStore {
	/**
	 * Gets the object that holds the content, such as a File. Two stores with equal storage
	 * hold the same content.
	 */
	public Object getStorage();

	/**
	 * Opens a stream over the content to send; the caller closes it.
	 */
	public InputStream getInputStream() throws IOException;

	/**
	 * Opens a stream that replaces the content with what is written to it; the caller
	 * closes it.
	 */
	public OutputStream getOutputStream() throws IOException;

	/**
	 * Gets the number of bytes getInputStream delivers.
	 */
	public long length();
}
