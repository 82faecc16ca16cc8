/*
 * Moves one file's bytes across an HNet stream as a marshallable value, with an HNetFileStore as
 * the local side. marshal and serialize keep the output stream and call send. send either copies
 * straight into a remote store, or writes the file to the stream in one of two framings: a
 * four-byte int length followed by the raw bytes, or a compression option followed by chunks that
 * each carry a five-byte ASCII length and end with a zero length. unmarshal keeps the input
 * stream, creates a temporary file store when none is set, and calls receive, which reverses the
 * framing the flags select, copies from a multicast attachment directory, or copies from the
 * remote store. Nothing in the stream records skipSize or fiveBytesForLength, so sender and
 * receiver must agree on both.
 */
package com.hs.frmwk.hnet;

import com.hs.frmwk.hnet.store.HNetFileStoreToFile;
import com.hs.frmwk.hnet.transport.HNetProgressListener;
import com.hs.frmwk.hnet.transport.TransportContext;
import com.hs.frmwk.hnet.util.FileUtils;
import com.hs.frmwk.hnet.util.IOUtils;
import com.hs.frmwk.hnet.util.MarshalUtils;
import com.hs.frmwk.hnet.util.NumberUtils;
import com.hs.frmwk.server.multicast.MulticastInputStream;
import com.hs.frmwk.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class HNetFile implements HNetMarshal {
	static Logger logger = Logger.getLogger(HNetFile.class);

	public static final int TRANSFER_STREAM_MODE = 0;

	public static final int TRANSFER_COMPRESSED_MODE = -2;

	public static final int TRANSFER_RECOVERY_MODE = -3;

	public static final int TRANSFER_REWIND_MODE = -4;

	public static final int TRANSFER_JUST_URI_MODE = -12;

	/**
	 * Stream that receive reads from; unmarshal sets it before calling receive, and the multicast
	 * branch casts it to MulticastInputStream.
	 */
	private InputStream in = null;

	/**
	 * Stream that send writes to; the plain framing with a length casts it to DataOutput.
	 */
	private OutputStream out = null;

	/**
	 * Local side of the transfer: the source on send and the destination on receive.
	 */
	private HNetFileStore fileStore = null;

	/**
	 * When set, send and receive copy between this store and fileStore directly and read or write
	 * nothing on the HNet streams.
	 */
	private HNetFileStore remoteFileStore = null;

	private HNetProgressListener progressListener = null;

	private boolean autoFlush = false;

	/**
	 * When true, a successful stream send closes its input and then deletes the storage, if that
	 * storage is a File.
	 */
	private boolean deleteAfterMarshal = false;

	/**
	 * Selects the receive branch that reads an HNetUrl and copies a file from the multicast
	 * attachment directory.
	 */
	private boolean multicasted = false;

	/**
	 * Selects the chunked framing with five-byte ASCII lengths instead of the four-byte int length
	 * prefix.
	 */
	private boolean fiveBytesForLength = false;

	/**
	 * On send, set when the head bytes start with the gzip magic or when compression is forced; on
	 * receive, set from what the first written chunk reveals.
	 */
	private boolean compressed = false;

	/**
	 * Leading bytes to drop: send reads and discards them from the file, and receive reads and
	 * discards them from the stream. For example, a 1000-byte file with skipSize 16 goes out as
	 * 984 bytes.
	 */
	private int skipSize = 0;

	public HNetFile() {
	}

	public HNetFile(int skipSize) {
		this();
		this.skipSize = skipSize;
	}

	public HNetFile(boolean fiveBytesForLength) {
		this();
		this.fiveBytesForLength = fiveBytesForLength;
	}

	public HNetFile(boolean fiveBytesForLength, int skipSize) {
		this(fiveBytesForLength);
		this.skipSize = skipSize;
	}

	public HNetFile(HNetFileStore fileStore) {
		this.fileStore = fileStore;
	}

	public HNetFile(HNetFileStore fileStore, int skipSize) {
		this(fileStore);
		this.skipSize = skipSize;
	}

	public HNetFile(HNetFileStore fileStore, boolean fiveBytesForLength) {
		this(fileStore);
		this.fiveBytesForLength = fiveBytesForLength;
	}

	public HNetFile(HNetFileStore fileStore, boolean fiveBytesForLength, int skipSize) {
		this(fileStore, fiveBytesForLength);
		this.skipSize = skipSize;
	}

	/**
	 * Wraps the file in HNetFileStoreToFile and rethrows any failure as an HNetException naming
	 * the file.
	 */
	public HNetFile(File file) {
		try {
			this.fileStore = new HNetFileStoreToFile(file);
		} catch (Exception e) {
			throw new HNetException(HNetException.GENERAL_ERROR, "Cannot create file: " + file, e);
		}
	}

	public HNetFile(File file, int skipSize) {
		this(file);
		this.skipSize = skipSize;
	}

	public HNetFile(File file, boolean fiveBytesForLength) {
		this(file);
		this.fiveBytesForLength = fiveBytesForLength;
	}

	public HNetFile(File file, boolean fiveBytesForLength, int skipSize) {
		this(file, fiveBytesForLength);
		this.skipSize = skipSize;
	}

	/**
	 * Same as the File constructor, with the File built from the path string.
	 */
	public HNetFile(String file) {
		try {
			this.fileStore = new HNetFileStoreToFile(new File(file));
		} catch (Exception e) {
			throw new HNetException(HNetException.GENERAL_ERROR, "Cannot create file: " + file, e);
		}
	}

	public HNetFile(String file, int skipSize) {
		this(file);
		this.skipSize = skipSize;
	}

	public HNetFile(String file, boolean fiveBytesForLength) {
		this(file);
		this.fiveBytesForLength = fiveBytesForLength;
	}

	public HNetFile(String file, boolean fiveBytesForLength, int skipSize) {
		this(file, fiveBytesForLength);
		this.skipSize = skipSize;
	}

	/**
	 * Answers false when no store is set or its storage is not a File, because the cast failure is
	 * swallowed.
	 */
	public boolean isFile() {
		boolean answer = false;
		if (null != this.fileStore) {
			try {
				answer = ((File) this.fileStore.getStorage()).isFile();
			} catch (Exception e) {}
		}
		return answer;
	}

	public boolean isDirectory() {
		boolean answer = false;
		if (null != this.fileStore) {
			try {
				answer = ((File) this.fileStore.getStorage()).isDirectory();
			} catch (Exception e) {}
		}
		return answer;
	}

	/**
	 * As with isFile, any failure while reading the storage gives false.
	 */
	public boolean exists() {
		boolean answer = false;
		if (null != this.fileStore) {
			try {
				answer = ((File) this.fileStore.getStorage()).exists();
			} catch (Exception e) {}
		}
		return answer;
	}

	public void setDeleteAfterMarshal(boolean deleteAfterMarshal) {
		this.deleteAfterMarshal = deleteAfterMarshal;
	}

	public boolean getDeleteAfterMarshal() {
		return this.deleteAfterMarshal;
	}

	public void setAutoFlush(boolean autoFlush) {
		this.autoFlush = autoFlush;
	}

	public boolean getAutoFlush() {
		return this.autoFlush;
	}

	public void setMulticasted(boolean multicasted) {
		this.multicasted = multicasted;
	}

	public void setInputStream(InputStream in) {
		this.in = in;
	}

	public InputStream getInputStream() {
		return this.in;
	}

	public void setOutputStream(OutputStream out) {
		this.out = out;
	}

	public OutputStream getOutputStream() {
		return this.out;
	}

	public void setFileStore(HNetFileStore fileStore) {
		this.fileStore = fileStore;
	}

	public HNetFileStore getFileStore() {
		return this.fileStore;
	}

	public void setFile(File file) {
		this.fileStore = new HNetFileStoreToFile(file);
	}

	/**
	 * Returns null when the store is absent or its storage is not a File, because the exception is
	 * swallowed.
	 */
	public File getFile() {
		File file = null;
		try {
			file = (File)this.fileStore.getStorage();
		} catch (Exception e) {}
		return file;
	}

	public void setRemoteFileStore(HNetFileStore remoteFileStore) {
		this.remoteFileStore = remoteFileStore;
	}

	public HNetFileStore getRemoteFileStore() {
		return this.remoteFileStore;
	}

	public void setFiveBytesForLength(boolean fiveBytesForLength) {
		this.fiveBytesForLength = fiveBytesForLength;
	}

	public boolean getFiveBytesForLength() {
		return fiveBytesForLength;
	}

	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}

	public boolean getCompressed() {
		return compressed;
	}

	public void setSkipSize(int skipSize) {
		this.skipSize = skipSize;
	}

	public int getSkipSize() {
		return skipSize;
	}

	/**
	 * Uses the length-prefixed form of send; the stream stays in out after the call.
	 */
	public void marshal(OutputStream out) {
		if (null != this.fileStore) {
			this.out = out;
			send();
		} else {
			throw new HNetException(HNetException.CANNOT_SEND_PARAMS, "The fireStore is null.");
		}
	}

	/**
	 * Differs from marshal only in calling send(false), which leaves out the four-byte length in
	 * the plain framing, so the reader must learn the size some other way; the chunked framing is
	 * unaffected.
	 */
	public void serialize(OutputStream out) {
		if (null != this.fileStore) {
			this.out = out;
			send(false);
		} else {
			throw new HNetException(HNetException.CANNOT_SEND_PARAMS, "The fireStore is null.");
		}
	}

	/**
	 * With no store set, a temporary file becomes the destination, so afterwards getFile returns
	 * that file.
	 */
	public void unmarshal(InputStream in) {
		if (null == this.fileStore) {
			File file = null;
			try {
				file = FileUtils.createTempFile();
				this.fileStore = new HNetFileStoreToFile(file);
			} catch (Exception e) {
				throw new HNetException(HNetException.GENERAL_ERROR, "Cannot create file: " + file, e);
			}
		}
		if (null != this.fileStore) {
			this.in = in;
			receive();
		} else {
			throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "The fireStore is null.");
		}
	}

	/**
	 * Counts the four-byte int prefix plus the file's bytes, so a 1000-byte file gives 1004; this
	 * matches the plain framing with a length, not the chunked framing or a skipped prefix.
	 */
	public int getByteLength() {
		if (null != this.fileStore) {
			return 4 + (int) this.fileStore.length();
		}
		return 0;
	}

	/**
	 * Capacity has no meaning here: the setter ignores its argument and getCapacity answers -1.
	 */
	public void setCapacity(int capacity) {
	}

	public int getCapacity() {
		return -1;
	}

	public void send() throws HNetException {
		send(true);
	}

	public void send(boolean withLength) throws HNetException {
		if (null != this.remoteFileStore) {
			InputStream is = null;
			OutputStream os = null;
			try {
				// When both stores report equal storage, the copy is skipped, so the same storage
				// is not read and written at once.
				if (!this.fileStore.getStorage().equals(this.remoteFileStore.getStorage())) {
					is = this.fileStore.getInputStream();
					os = this.remoteFileStore.getOutputStream();
					IOUtils.copy(is, os);
				}
			} catch (IOException e) {
				throw new HNetException(HNetException.CANNOT_SEND_PARAMS, "IOException during sending hnetFile parameter", e);
			} finally {
				// The input is closed first; if that fails, the output is still closed before the
				// error propagates.
				if (null != is) { try { is.close(); } catch (Exception ce) {
					if (null != os) {try {os.close(); os = null;} catch (Exception ce2) {}}
					throw new HNetException(HNetException.CANNOT_SEND_PARAMS, "IOException during sending hnetFile parameter", ce);
				} }
				if (null != os) { try { os.close(); } catch (Exception ce) {throw new HNetException(HNetException.CANNOT_SEND_PARAMS, "IOException during sending hnetFile parameter", ce);} }
			}
		} else {
			InputStream fis = null;
			BufferedInputStream bis = null;
			File tempCompressedFile = null;
			try {
				fis = this.fileStore.getInputStream();
				bis = new BufferedInputStream(fis);
				long fileLen = this.fileStore.length();
				long sizeToSend = fileLen;
				// Dropping the prefix lowers both counters, so the later length checks count only
				// the bytes that follow it.
				if (this.skipSize > 0) {
					byte[] bytes = new byte[this.skipSize];
					IOUtils.read(bis, bytes, 0, this.skipSize);
					fileLen -= this.skipSize;
					sizeToSend -= this.skipSize;
				}
				int readLen = 0;
				if (this.fiveBytesForLength) {
					// Compression flag, then head, data and tail chunks each prefixed by a five-byte ASCII length, ended by a zero length
					boolean forceToCompress = false;
					try {
						// A missing or non-Boolean attribute leaves forceToCompress false, because
						// the cast or unboxing exception is caught.
						forceToCompress = ((Boolean)TransportContext.getAttribute("forceToCompress")).booleanValue();
					} catch (Exception ge) {
					}
					byte[] headBuffer = new byte[HNetConstants.COMPRESS_FILE_HEAD_LEN];
					// The head is read first, both to detect gzip data and to form the first
					// chunk; for a short file headBufferLen may be below COMPRESS_FILE_HEAD_LEN.
					int headBufferLen = IOUtils.read(bis, headBuffer, 0, HNetConstants.COMPRESS_FILE_HEAD_LEN);
					sizeToSend = fileLen - headBufferLen;
					if (headBufferLen > 0) {
						this.compressed = FileUtils.startsWith(headBuffer, HNetConstants.GZIP_MAGIC_BYTES);
					}
					if (!this.compressed && forceToCompress) {
						// Compression runs only for a non-empty File-backed store. The original
						// streams are swapped for streams over a gzip temp file and the head is
						// read again from it, so every later count refers to the compressed size.
						if (fileLen > 0 && this.fileStore.getStorage() instanceof File) {
							Object[] retArr = compressFileAndResetInput(fis, bis);
							fis = (InputStream) retArr[0];
							bis = (BufferedInputStream)retArr[1];
							tempCompressedFile = (File) retArr[2];
							fileLen = tempCompressedFile.length();
							sizeToSend = fileLen;
							headBufferLen = IOUtils.read(bis, headBuffer, 0, HNetConstants.COMPRESS_FILE_HEAD_LEN);
							sizeToSend = fileLen - headBufferLen;
						}
						// Set whenever compression is forced, whether or not the block above ran.
						this.compressed = true;
					}
					// The option value goes out before any chunk; the receiver reads it but takes
					// the gzip decision from the data itself.
					MarshalUtils.marshal(this.out, this.compressed ? HNetConstants.COMPRESS_OPTION_SENDFILE_COMPRESS : HNetConstants.COMPRESS_OPTION_SENDFILE_NORMAL);
					if (headBufferLen > 0) {
						if (logger.isDebugEnabled()) {
							logger.debug("Writing gzip head buffer: " + headBufferLen);
						}
						// Each length is written as five ASCII bytes padded with spaces, so every
						// chunk size has to fit in five characters.
						this.out.write(NumberUtils.intToAsciiBytes(headBufferLen, 5, (byte)' '));
						this.out.write(headBuffer, 0, headBufferLen);
					}
					// For gzip data, the last COMPRESS_FILE_TAIL_LEN bytes are held back from the
					// data chunks and sent as a separate tail chunk. For plain data, everything
					// after the head is data, sizeToSend reaches zero, and no tail is sent.
					long totalDataSize = fileLen - headBufferLen;
					if (this.compressed) {
						totalDataSize -= HNetConstants.COMPRESS_FILE_TAIL_LEN;
					}
					if (totalDataSize > 0) {
						byte[] dataBuffer = new byte[HNetConstants.BUFFER_LEN];
						// Reads at most BUFFER_LEN bytes and never past totalDataSize, so the tail
						// bytes stay unread in the stream.
						int dataBufferLen = IOUtils.read(bis, dataBuffer, 0, Math.min(HNetConstants.BUFFER_LEN, (int) totalDataSize));
						sizeToSend -= dataBufferLen;
						if (logger.isDebugEnabled()) {
							logger.debug("Writing data buffer length in five bytes: " + dataBufferLen);
						}
						this.out.write(NumberUtils.intToAsciiBytes(dataBufferLen, 5, (byte)' '));
						// Each pass writes the chunk whose length is already on the wire, then
						// reads the next chunk and announces its length; the loop stops once
						// totalDataSize is used up or a read returns nothing.
						while (dataBufferLen > 0) {
							this.out.write(dataBuffer, 0, dataBufferLen);
							totalDataSize -= dataBufferLen;
							if (totalDataSize <= 0) {
								break;
							}
							dataBufferLen = IOUtils.read(bis, dataBuffer, 0, Math.min(HNetConstants.BUFFER_LEN, (int) totalDataSize));
							sizeToSend -= dataBufferLen;
							if (logger.isDebugEnabled()) {
								logger.debug("Writing data buffer length in five bytes: " + dataBufferLen);
							}
							this.out.write(NumberUtils.intToAsciiBytes(dataBufferLen, 5, (byte)' '));
						}
					}
					// sizeToSend stays positive only when bytes remain after the data chunks,
					// which for gzip data are the held-back tail.
					if (sizeToSend > 0) {
						byte[] tailBuffer = new byte[HNetConstants.COMPRESS_FILE_TAIL_LEN];
						int tailBufferLen = IOUtils.read(bis, tailBuffer, 0, HNetConstants.COMPRESS_FILE_TAIL_LEN);
						sizeToSend -= tailBufferLen;
						if (logger.isDebugEnabled()) {
							logger.debug("Writing gzip tail buffer: " + tailBufferLen);
						}
						this.out.write(NumberUtils.intToAsciiBytes(tailBufferLen, 5, (byte)' '));
						this.out.write(tailBuffer, 0, tailBufferLen);
					}
					// A zero length marks the end; receive stops its chunk loop when it reads it.
					this.out.write(NumberUtils.intToAsciiBytes(0, 5, (byte)' '));
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug("Writing file length: " + fileLen);
					}
					// This write needs out to implement DataOutput; serialize skips it.
					if (withLength) {
						((DataOutput)this.out).writeInt((int)fileLen);
					}
					// Copies exactly fileLen bytes and reports progress to the listener; a copy
					// that comes up short throws.
					readLen = IOUtils.writeOutFromInput(this.out, bis, (int)fileLen, this.progressListener, this.autoFlush);
					if (fileLen != NumberUtils.getSafeLong(readLen)) {
						throw new HNetException(HNetException.CANNOT_SEND_PARAMS, "Write length is not same as file length. " + readLen + " != " + fileLen);
					}
				}
				this.out.flush();
				// The streams are closed and nulled before deletion, so the file has no open
				// handle and the finally block does not close them again; a failed delete only
				// logs a warning.
				if (this.deleteAfterMarshal) {
					try { bis.close(); bis = null; } catch (Exception e) {}
					try { fis.close(); fis = null; } catch (Exception e) {}
					try {
						File fs = (File) this.fileStore.getStorage();
						if (!fs.delete()) {
							logger.warn("Cannot delete file: " + fs);
						}
					} catch (Exception e) {}
				}
			} catch (IOException e) {
				throw new HNetException(HNetException.CANNOT_SEND_PARAMS, "IOException during sending hnetFile parameter.");
			} finally {
				if (null != bis) { try { bis.close(); } catch (Exception ce) {} }
				if (null != fis) { try { fis.close(); } catch (Exception ce) {} }
				// The temporary gzip copy exists only for this send and is removed whether the
				// send succeeded or failed.
				if (null != tempCompressedFile) { try { tempCompressedFile.delete(); } catch (Exception de) {} }
			}
		}
	}

	/**
	 * Reverses send: copies a multicast attachment, copies from remoteFileStore, or reads one of
	 * the two stream framings into fileStore.
	 */
	public void receive() throws HNetException {
		if (this.multicasted) {
			HNetUrl hnu = new HNetUrl();
			// The HNetUrl read from the stream only names the attachment; the content itself is
			// taken from disk next to the multicast message file.
			hnu.unmarshal(this.in);
			File attach = getMulticastedFile(hnu);
			FileInputStream fis = null;
			BufferedInputStream bis = null;
			OutputStream fos = null;
			BufferedOutputStream bos = null;
			try {
                long fileLen = attach.length();
                if (logger.isDebugEnabled()) {
	                logger.debug("fileLen: " + fileLen);
                }
				fis = new FileInputStream(attach);
				bis = new BufferedInputStream(fis);
				fos = this.fileStore.getOutputStream();
				bos = new BufferedOutputStream(fos);
				// Copies the whole attachment and treats a short copy as an error.
				int readLen = IOUtils.writeOutFromInput(bos, bis, (int) fileLen, this.progressListener, this.autoFlush);
                if (fileLen != NumberUtils.getSafeLong(readLen)) {
                    throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "Read length is not same as file length. " + readLen + " != " + fileLen);
                }
			} catch (IOException e) {
			    // Buffered bytes are flushed before the exception, so whatever was received
			    // reaches the store.
			    if (null != bos) {
			        try { bos.flush(); } catch (Exception ae) {}
			    }
			    throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "IOException during receiving hnetFile parameter", e);
			} finally {
				if (null != bis) { try { bis.close(); } catch (Exception e) {} }
				if (null != fis) { try { fis.close(); } catch (Exception e) {} }
				if (null != bos) { try { bos.close(); } catch (Exception ce) {
					if (null != fos) {try {fos.close(); fos = null;} catch (Exception ce2) {}}
					throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "IOException during receiving hnetFile parameter", ce);
				}}
				if (null != fos) { try { fos.close(); } catch (Exception ce) {throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "IOException during receiving hnetFile parameter", ce);} }
			}
		} else {
			if (null != this.remoteFileStore) {
				InputStream is = null;
				OutputStream os = null;
				try {
					// The same equality guard as in send, with the copy direction reversed.
					if (!this.fileStore.getStorage().equals(this.remoteFileStore.getStorage())) {
						is  = this.remoteFileStore.getInputStream();
						os  = this.fileStore.getOutputStream();
	                    IOUtils.copy(is, os);
					}
                } catch (IOException e) {
                    throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "IOException during receiving hnetFile parameter", e);
                } finally {
    				if (null != is) { try { is.close(); } catch (Exception ce) {
    					if (null != os) {try {os.close(); os = null;} catch (Exception ce2) {}}
    					throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "IOException during receiving hnetFile parameter", ce);
    				} }
    				if (null != os) { try { os.close(); } catch (Exception ce) {throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "IOException during receiving hnetFile parameter", ce);} }
                }
			} else {
				OutputStream fos = null;
				BufferedOutputStream bos = null;
				try {
				    int fileLen = 0;
				    int bufferLen = 0;
	                int readLen = 0;
	                BooleanHolder gzippedHolder = new BooleanHolder();
	                if (this.skipSize > 0) {
	                	// Reads and drops the prefix the sender skipped, which keeps both sides
	                	// aligned.
	                	MarshalUtils.unmarshalByteArray(this.in, this.skipSize);
	                }
	                if (this.fiveBytesForLength) {
						// The option is only logged; whether to uncompress is decided from
						// gzippedHolder.
						int compressOption = MarshalUtils.unmarshalInt(this.in);
						byte[] bytes = MarshalUtils.unmarshalByteArray(this.in, 5);
						bufferLen = NumberUtils.asciiBytesToInt(bytes);
						if (logger.isDebugEnabled()) {
							logger.debug("compressOption: " + compressOption + ", bufferLen: " + bufferLen);
						}
						fos = this.fileStore.getOutputStream();
						bos = new BufferedOutputStream(fos);
						boolean isFirst = true;
						// Each pass copies one chunk of the announced length and then reads the
						// next five-byte length. The zero length sent last ends the loop, and a
						// first length of zero leaves the file empty.
						while (bufferLen > 0) {
							if (logger.isDebugEnabled()) {
								logger.debug("Writing buffer: " + bufferLen);
							}
							readLen += IOUtils.writeOutFromInput(bos, this.in, bufferLen, this.progressListener, this.autoFlush, gzippedHolder);
							// Only the first chunk, which carries the sender's head bytes, is
							// checked for gzip; later calls pass a null holder.
							if (isFirst) {
								isFirst = false;
								this.compressed = gzippedHolder.getValue();
								gzippedHolder = null;
							}
							bytes = MarshalUtils.unmarshalByteArray(this.in, 5);
							bufferLen = NumberUtils.asciiBytesToInt(bytes);
						}
	                } else {
	                    // Reads the four-byte length written by send(true) and needs in to
	                    // implement DataInput; a stream written by serialize has no such prefix.
	                    fileLen = ((DataInput)this.in).readInt();
	                    if (logger.isDebugEnabled()) {
	                        logger.debug("Read fileLen: " + fileLen);
	                    }
	                    fos = this.fileStore.getOutputStream();
	                    bos = new BufferedOutputStream(fos);
	                    readLen = IOUtils.writeOutFromInput(bos, this.in, fileLen, this.progressListener, this.autoFlush, gzippedHolder);
	                    this.compressed = gzippedHolder.getValue();
	                    if (NumberUtils.getSafeLong(fileLen)!= NumberUtils.getSafeLong(readLen)) {
	                        throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "Receive length is not same as file length. " + readLen + " != " + fileLen);
	                    }
	                }
	                // Decompression needs the whole file on disk, so both streams are closed and
	                // nulled first, and the finally block then skips them.
	                if (this.compressed && this.fileStore.getStorage() instanceof File) {
	                	File file = (File)this.fileStore.getStorage(); 
	                	try {
	                		bos.close();
	                		bos = null;
	                		fos.close();
	                		fos = null;
		                	FileUtils.uncompressFromGZIPFile(file);
	                	} catch (Exception uncompEx) {
	                		throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "Failed to uncompress file: " + file, uncompEx);
	                	}
	                }
	    		} catch (IOException e) {
	    		    if (null != bos) {
	    		        try { bos.flush(); } catch (Exception ae) {}
	    		    }
	    		    throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "IOException during receiving hnetFile parameter", e);
	    		} finally {
	    			if (null != bos) { try { bos.close(); } catch (Exception ce) {
	    				if (null != fos) {try {fos.close(); fos = null;} catch (Exception ce2) {}}
	    				throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "IOException during receiving hnetFile parameter", ce);
	    			}}
	    			if (null != fos) { try { fos.close(); } catch (Exception ce) {throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "IOException during receiving hnetFile parameter", ce);} }
	    		}
			}
		}
	}

	public String toString() {
		// Shows the remote store when one is set, otherwise the local one.
		StringBuffer sb = new StringBuffer(this.getClass().getName()).append(" [").append(null != this.remoteFileStore ? this.remoteFileStore : this.fileStore).append("]");
		return sb.toString();
	}

	public void setProgressListener(HNetProgressListener listener) {
		this.progressListener = listener;
	}

	/**
	 * Builds the attachment path from the multicast message file. The directory is a sibling named
	 * after the message file plus MULTICAST_ATT_DIR_POSTFIX, and the file name joins the URL's
	 * last two path tokens with a dot, so a URL ending in /123/dat maps to 123.dat.
	 */
	private File getMulticastedFile(HNetUrl hnu) {
		// Requires in to be a MulticastInputStream; any other stream fails this cast.
		File multicastMessageFile = ((MulticastInputStream)this.in).getMessageFile();
		File attachDir = new File(multicastMessageFile.getParentFile(), multicastMessageFile.getName() + HNetConstants.MULTICAST_ATT_DIR_POSTFIX);
		String url = hnu.getValue();
		if (logger.isDebugEnabled()) {
			logger.debug("hneturl: " + url);
		}
		String[] tokens = StringUtils.split(url, "/");
		int tokenLen = null == tokens ? 0 :tokens.length;
		File attachFile = new File(attachDir, tokens[tokenLen - 2] + "." + tokens[tokenLen - 1]);
		try {
			// The trailing separator stops a sibling directory whose name merely begins with the
			// same text from passing the prefix test, and the canonical comparison rejects names
			// that resolve outside attachDir.
			String attachDirPath = attachDir.getCanonicalPath() + File.separator;
			if (!attachFile.getCanonicalPath().startsWith(attachDirPath)) {
				throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "Invalid attachment name in hneturl: " + url);
			}
		} catch (IOException e) {
			throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "Cannot resolve attachment file: " + attachFile, e);
		}
		return attachFile;
	}

	/**
	 * Returns the input stream, the buffered stream and the temp file, in that order. On success
	 * the passed streams are closed, the new streams read the gzip copy, and the caller must
	 * delete that copy; on failure the method cleans up and throws.
	 */
	private Object[] compressFileAndResetInput(InputStream fis, BufferedInputStream bis) {
		Object[] retArr = new Object[3];
		retArr[0] = fis;
		retArr[1] = bis;
		retArr[2] = null;
		File source = null;
		File target = null;
		try {
			source = (File) this.fileStore.getStorage();
			target = FileUtils.createTempFile();
			FileUtils.compressToGZIPFile(source, target);
			retArr[0] = new FileInputStream(target);
			retArr[1] = new BufferedInputStream((InputStream)retArr[0]);
			retArr[2] = target;
			try { bis.close(); } catch (Exception ce) {}
			try { fis.close(); } catch (Exception ce) {}
		} catch (Exception e) {
			if (null != retArr[1]) { try { ((BufferedInputStream) retArr[1]).close(); } catch (Exception ce) {} }
			if (null != retArr[0]) { try { ((InputStream) retArr[0]).close(); } catch (Exception ce) {} }
			if (null != target) { try { target.delete(); } catch (Exception de) {} }
			throw new HNetException(HNetException.CANNOT_SEND_PARAMS, "Failed to compress file: " + source + " -> " + target, e);
		}
		return retArr;
	}

}
