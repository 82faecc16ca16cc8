/*
 * Pairs a path relative to a file system root with the File it resolves to; both are fixed at
 * construction.
 */
package com.hs.frmwk.fastfs;

import java.io.File;

/**
 * A file of a FastFileSystem, named by its path relative to the root of that file system.
 */
public class FastFile {

	private String relPath = null;
	private File file = null;

	public FastFile(File root, String relPath) {
		this.relPath = relPath;
		// new File with a null root treats relPath as a path of its own, and a null relPath throws
		// NullPointerException.
		this.file = new File(root, relPath);
	}

	/**
	 * Returns the path relative to the root. Files made by FastFileSystem.createTempFile lie
	 * directly under the root, so this is the file name, as used in "hnm://<targetId>/<name>"
	 * message URIs and in the "<name>.d" attachment directory.
	 */
	public String getRelPath() {
		return this.relPath;
	}

	/**
	 * Returns the ordinary file that holds the content.
	 */
	public File getFile() {
		return this.file;
	}

	/**
	 * Returns the directory that holds the file.
	 */
	public File getParentFile() {
		// Null when the resolved path has no parent component.
		return this.file.getParentFile();
	}

	public String toString() {
		// Gives the resolved path, not the relative one.
		return this.file.getPath();
	}
}
