/*
 * Makes new, uniquely named, empty files in one root directory and wraps each one as a FastFile
 * relative to that root.
 */
package com.hs.frmwk.fastfs;

import java.io.File;
import java.io.IOException;

/**
 * A file system rooted at one directory. Files are made directly under the root, so the path of a
 * file relative to the root is its name, and the file can be read later as an ordinary file in
 * that directory. The root is not created here; it must exist before a file is made in it.
 */
public class FastFileSystem {

	private File root = null;

	public FastFileSystem(File root) {
		this.root = root;
	}

	/**
	 * Creates a new empty file in the root whose name starts with prefix and ends with suffix, as
	 * File.createTempFile names it: a null suffix gives ".tmp", an empty one none. The prefix must
	 * have at least three characters, and a missing root throws IOException.
	 */
	public FastFile createTempFile(String prefix, String suffix) throws IOException {
		File file = File.createTempFile(prefix, suffix, this.root);
		// Only the generated name is kept, and FastFile resolves it against the same root again;
		// for example, prefix "msg" and suffix ".dat" give a relative path such as msg123.dat.
		return new FastFile(this.root, file.getName());
	}
}
