/*
 * Presents a message file and its attachments as one InputStream. Byte-array reads drain the
 * message file, then each file in the sibling "<name>.d" directory in turn, each preceded by a
 * 4-byte length prefix. Each end of part is reported as -1 once, and the next read goes on with
 * the next part. The current part lives in in, attachIndex, attachSizeBytes, attachSizeReadCount
 * and attachSizeRead, and only read(byte[], int, int) and switchToAttachmentInputStream change
 * them. The DataInput methods read the current underlying stream directly and never switch parts
 * or emit prefixes.
 */
package com.hs.frmwk.server.multicast;

import com.hs.frmwk.hnet.HNetConstants;
import com.hs.frmwk.hnet.util.NumberUtils;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Multicast Input Stream
 * 
 */
public class MulticastInputStream extends InputStream implements DataInput {

	private File messageFile = null;
	/**
	 * buffered and dataInput pick the wrapping for the message file and for every attachment. With
	 * dataInput false, the DataInput methods throw IllegalStateException.
	 */
	private boolean buffered = true;
	private boolean dataInput = true;
	private InputStream in = null;

	private File[] attachFiles = null;
	private int attachSizeReadCount = 0;
	private int attachCount = 0;
	/**
	 * -1 while the message file is being read; otherwise the index into attachFiles of the current
	 * attachment.
	 */
	private int attachIndex = -1;

	/**
	 * attachSizeRead becomes true once all four prefix bytes in attachSizeBytes have been
	 * delivered.
	 */
	private boolean attachSizeRead = false;
	private byte[] attachSizeBytes = null;

	public MulticastInputStream(File messageFile) throws IOException {
		this(messageFile, true, true);
	}

	public MulticastInputStream(File messageFile, boolean buffered,
			boolean dataInput) throws IOException {
		this.messageFile = messageFile;
		this.buffered = buffered;
		this.dataInput = dataInput;

		if (buffered && dataInput) {
			this.in = new DataInputStream(new BufferedInputStream(
					new FileInputStream(this.messageFile), HNetConstants.BUFFER_LEN));
		} else if (buffered) {
			this.in = new BufferedInputStream(new FileInputStream(
					this.messageFile), HNetConstants.BUFFER_LEN);
		} else if (dataInput) {
			this.in = new DataInputStream(new FileInputStream(this.messageFile));
		} else {
			this.in = new FileInputStream(this.messageFile);
		}

		// For message file /q/m1 the attachment directory is /q/m1.d. The listing order is
		// whatever File.listFiles returns, which is unspecified. A missing directory means zero
		// attachments.
		final File attachDir = new File(this.messageFile.getParentFile(),
				new StringBuffer(this.messageFile.getName()).append(".d")
						.toString());
		if (attachDir.isDirectory()) {
			this.attachFiles = attachDir.listFiles();
		}

		this.attachCount = null == this.attachFiles ? 0 : this.attachFiles.length;
	}

	public File getMessageFile() {
		return this.messageFile;
	}

	public int read() throws IOException {
		final byte[] b = new byte[1];
		// Both 0 and -1 from read(b) map to -1. The mask turns the signed byte into 0–255, so
		// (byte) -1 gives 255.
		final int readLen = read(b);

		return (readLen < 1 ? -1 : b[0] & 0xFF);
	}

	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int readLen = -1;

		if (-1 == this.attachIndex) {
			// At the end of the message file, the -1 is returned to the caller while the stream is
			// already switched for the next read.
			readLen = this.in.read(b, off, len);
			if (-1 == readLen) {
				// Switch to attachment stream
				switchToAttachmentInputStream();
			}
		} else {
			if (!this.attachSizeRead) {
				// Deliver the 4-byte attachment size before its content
				final int size = Math.min(len, 4 - this.attachSizeReadCount);
				System.arraycopy(this.attachSizeBytes, this.attachSizeReadCount,
						b, off, size);
				readLen = size;
				// With len 10 and no prefix bytes sent yet, size is 4: the four prefix bytes are
				// copied, then up to 6 content bytes. With len 2, only prefix bytes 0–1 go out now
				// and bytes 2–3 on the next call.
				if (len > size) {
					final byte[] temp = new byte[len - size];
					final int tempReadLen = this.in.read(temp, 0, len - size);

					// For an empty attachment tempReadLen is -1 and only the prefix counts. The
					// end is then seen by the next read in the content branch.
					if (tempReadLen > 0) {
						System.arraycopy(temp, 0, b, off + size, tempReadLen);

						readLen = size + tempReadLen;
					}
				}

				this.attachSizeReadCount += size;

				// Once four prefix bytes have gone out, later reads come from the attachment
				// content.
				if (this.attachSizeReadCount > 3) {
					this.attachSizeRead = true;
				}
			} else {
				readLen = this.in.read(b, off, len);
				// As with the message file, the -1 for the end of an attachment is returned and
				// the next read goes on with the next attachment.
				if (-1 == readLen) {
					switchToAttachmentInputStream();
				}
			}
		}

		return readLen;
	}

	/**
	 * skip never skips and available always reports 0. mark and reset do nothing, so callers must
	 * not rely on them.
	 */
	public long skip(long n) throws IOException {
		return 0;
	}

	public int available() throws IOException {
		return 0;
	}

	public void close() throws IOException {
		// Closes only the current part; earlier parts were closed when switching.
		this.in.close();
	}

	public void mark(int readlimit) {
		// do nothing
	}

	public void reset() throws IOException {
		// do nothing
	}

	public boolean markSupported() {
		return false;
	}

	/*
	 * Data Input Stream
	 */
	public void readFully(byte[] b) throws IOException {
		// Like every DataInput method here, this reads the current stream directly. At the end of
		// the message file, DataInputStream throws EOFException instead of moving to an
		// attachment.
		if (!this.dataInput)
			throw new IllegalStateException(
					"Does not include data input stream.");
		((DataInput) in).readFully(b);
	}

	public void readFully(byte[] b, int off, int len) throws IOException {
		if (!this.dataInput)
			throw new IllegalStateException(
					"Does not include data input stream.");
		((DataInput) in).readFully(b, off, len);
	}

	public int skipBytes(int n) throws IOException {
		if (!this.dataInput)
			throw new IllegalStateException(
					"Does not include data input stream.");
		return ((DataInput) in).skipBytes(n);
	}

	public boolean readBoolean() throws IOException {
		if (!this.dataInput)
			throw new IllegalStateException(
					"Does not include data input stream.");
		return ((DataInput) in).readBoolean();
	}

	public byte readByte() throws IOException {
		if (!this.dataInput)
			throw new IllegalStateException(
					"Does not include data input stream.");
		return ((DataInput) in).readByte();
	}

	public int readUnsignedByte() throws IOException {
		if (!this.dataInput)
			throw new IllegalStateException(
					"Does not include data input stream.");
		return ((DataInput) in).readUnsignedByte();
	}

	public short readShort() throws IOException {
		if (!this.dataInput)
			throw new IllegalStateException(
					"Does not include data input stream.");
		return ((DataInput) in).readShort();
	}

	public int readUnsignedShort() throws IOException {
		if (!this.dataInput)
			throw new IllegalStateException(
					"Does not include data input stream.");
		return ((DataInput) in).readUnsignedShort();
	}

	public char readChar() throws IOException {
		if (!this.dataInput)
			throw new IllegalStateException(
					"Does not include data input stream.");
		return ((DataInput) in).readChar();
	}

	public int readInt() throws IOException {
		if (!this.dataInput)
			throw new IllegalStateException(
					"Does not include data input stream.");
		return ((DataInput) in).readInt();
	}

	public long readLong() throws IOException {
		if (!this.dataInput)
			throw new IllegalStateException(
					"Does not include data input stream.");
		return ((DataInput) in).readLong();
	}

	public float readFloat() throws IOException {
		if (!this.dataInput)
			throw new IllegalStateException(
					"Does not include data input stream.");
		return ((DataInput) in).readFloat();
	}

	public double readDouble() throws IOException {
		if (!this.dataInput)
			throw new IllegalStateException(
					"Does not include data input stream.");
		return ((DataInput) in).readDouble();
	}

	public String readLine() throws IOException {
		if (!this.dataInput)
			throw new IllegalStateException(
					"Does not include data input stream.");
		return ((DataInput) in).readLine();
	}

	public String readUTF() throws IOException {
		if (!this.dataInput)
			throw new IllegalStateException(
					"Does not include data input stream.");
		return ((DataInput) in).readUTF();
	}

	/*
	 * Private Methods
	 */
	private void switchToAttachmentInputStream() throws IOException {
		// attachIndex advances only while attachments remain; past the last one the current
		// stream stays and keeps reporting its end.
		if (this.attachIndex + 1 < this.attachCount) {
			// Try to close the stream
			try {
				// The old stream is closed before being replaced, and a close failure is ignored.
				this.in.close();
			} catch (IOException ignore) {
			}

			// Move to next attachment
			final File attach = this.attachFiles[++this.attachIndex];
			// The attachment length is encoded into exactly four bytes by
			// NumberUtils.toBase256Number and served by read before the content.
			this.attachSizeBytes = NumberUtils.toBase256Number(
					attach.length(), 4);

			// Uses the same wrapping choice as the constructor, so DataInput casts stay valid
			// after switching.
			if (this.buffered && this.dataInput) {
				this.in = new DataInputStream(new BufferedInputStream(
						new FileInputStream(attach), HNetConstants.BUFFER_LEN));
			} else if (this.buffered) {
				this.in = new BufferedInputStream(new FileInputStream(attach),
						HNetConstants.BUFFER_LEN);
			} else if (this.dataInput) {
				this.in = new DataInputStream(new FileInputStream(attach));
			} else {
				this.in = new FileInputStream(attach);
			}

			// Reset the attachment size
			this.attachSizeRead = false;
			// Resetting the prefix state makes the next read deliver this attachment's length
			// first.
			this.attachSizeReadCount = 0;
		}
	}
}
