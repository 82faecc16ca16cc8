/*
 * Collects marshalable parameters in a list and then writes or reads them in order over the input
 * and output streams cached from a channel, so setChannel must come before any send or receive.
 * Callers add parameters, which updates a running byte total and count, then call sendAll or
 * receiveAll. sendAll writes an optional header, marshals every parameter, flushes and clears the
 * list. receiveAll unmarshals into the parameters already added, in place, and leaves them in the
 * list for the caller to read. Any failure marks the channel dirty and surfaces as an
 * HNetException.
 */
package com.hs.frmwk.hnet.transport;

import com.hs.frmwk.hnet.CommandIdHolder;
import com.hs.frmwk.hnet.HNetConstants;
import com.hs.frmwk.hnet.HNetException;
import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.HNetFileArrayList;
import com.hs.frmwk.hnet.HNetMarshal;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.util.IOUtils;
import com.hs.frmwk.hnet.util.MarshalUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class AbstractHNetTransport implements HNetTransport {
	static Logger logger = Logger.getLogger(AbstractHNetTransport.class);
	/**
	 * The streams below are taken from this channel once, in setChannel, and are not refreshed
	 * afterwards.
	 */
	protected HNetChannel channel = null;
	protected InputStream in = null;
	protected OutputStream out = null;
	/**
	 * paramCount and totalSize are reset only by clearParams; receiveAll never clears them, and
	 * with a total-size header it overwrites totalSize with the value read.
	 */
	protected int paramCount = 0;
	protected List params = new ArrayList();
	protected int totalSize = 0;
	protected CommandIdHolder commandIdHolder = new CommandIdHolder();
	protected int contextCommandId = 0;

	protected HNetProgressListener progressListener = null;
	/**
	 * Any value above COMPRESS_OPTION_NOT_APPLICABLE makes sendAll write this option before the
	 * parameters, and changes how add counts sizes.
	 */
	protected int compressOption = HNetConstants.COMPRESS_OPTION_NOT_APPLICABLE;

	public void setChannel(HNetChannel channel) {
		this.channel = channel;
		this.in = this.channel.getInputStream();
		this.out = this.channel.getOutputStream();
	}

	public HNetChannel getChannel() {
		return this.channel;
	}

	public InputStream getInputStream() {
		return this.in;
	}

	public OutputStream getOutputStream() {
		return this.out;
	}

	public void setCommandId(int commandId) {
		this.commandIdHolder.setValue(commandId);
		this.setContextCommandId(commandId);
	}

	public int getCommandId() {
		return this.commandIdHolder.getValue();
	}

	public void setContextCommandId(int contextCommandId) {
		this.contextCommandId = contextCommandId;
	}

	public int getContextCommandId() {
		return this.contextCommandId;
	}

	public void setCompressOption(int compressOption) {
		this.compressOption = compressOption;
	}

	public int getCompressOption() {
		return compressOption;
	}

	/**
	 * With compression on, file parameters add nothing to totalSize. For example, adding an 8-byte
	 * parameter and an HNetFile gives totalSize 8 and paramCount 2; without compression both sizes
	 * count.
	 */
	public void add(HNetMarshal param) {
		this.params.add(param);
		if (compressOption > HNetConstants.COMPRESS_OPTION_NOT_APPLICABLE) {
			if (param instanceof HNetFile || param instanceof HNetFileArrayList) {
				// file parameters are not counted in the total size
			} else {
				totalSize += param.getByteLength();
			}
		} else {
			totalSize += param.getByteLength();
		}
		paramCount++;
		if (logger.isDebugEnabled()) {
			logger.debug("Parameter added: " + param);
			logger.debug("Current Total Size: " + totalSize);
			logger.debug("Parameter Count: " + paramCount);
		}
	}

	public void add(String name, HNetMarshal param) {
		this.add(param);
		// The name is a key in the calling thread's TransportContext, so getParam(name) finds it
		// only on this thread, and a later add under the same name replaces it.
		TransportContext.setAttribute(name, param);
	}

	public boolean sendAll() throws HNetException {

		if (logger.isDebugEnabled()) {
			logger.debug("sendAll() called...");
		}

		return this.sendAll(false);
	}

	/**
	 * Writes in this order: the command id (only with a total size and an id above 0), the total
	 * size, the compression option, then each parameter. With compression on and totalSize 20, the
	 * size written is 24.
	 */
	public boolean sendAll(boolean withTotalSize) throws HNetException {
		boolean succeeded = false;

		if (logger.isDebugEnabled()) {
			logger.debug("sendAll(" + withTotalSize + ") called...");
		}

		try {
			if (withTotalSize && commandIdHolder.getValue() > 0) {

				if (logger.isDebugEnabled()) {
					logger.debug("Marshaling commandId: "
							+ commandIdHolder.getValue());
				}

				commandIdHolder.marshal(out);
			}

			if (withTotalSize) {
				if (this.compressOption > HNetConstants.COMPRESS_OPTION_NOT_APPLICABLE) {
					MarshalUtils.marshal(this.out, this.totalSize + 4);
				} else {
					MarshalUtils.marshal(this.out, this.totalSize);
				}
			}

			if (this.compressOption > HNetConstants.COMPRESS_OPTION_NOT_APPLICABLE) {
				MarshalUtils.marshal(this.out, this.compressOption);
			}

			if (logger.isDebugEnabled()) {
				logger.debug("parameter count: " + params.size());
			}

			Iterator it = params.iterator();
			HNetMarshal p = null;

			// The two loops differ only in progress reporting; file parameters report no progress
			// here.
			if (null == this.progressListener) {
				while (it.hasNext()) {
					p = (HNetMarshal) it.next();

					if (logger.isDebugEnabled()) {
						logger.debug("Marshaling parameter: " + p);
					}

					p.marshal(this.out);

					if (logger.isDebugEnabled()) {
						logger.debug("Marshaled parameter: " + p);
					}
				}
			} else {
				while (it.hasNext()) {
					p = (HNetMarshal) it.next();

					if (logger.isDebugEnabled()) {
						logger.debug("Marshaling parameter: " + p);
					}

					p.marshal(this.out);

					if (logger.isDebugEnabled()) {
						logger.debug("Marshaled parameter: " + p);
					}

					if (p instanceof HNetFile || p instanceof HNetFileArrayList) {
						// file parameters do not report progress here
					} else {
						this.progressListener.progressed(p.getByteLength());
					}
				}
			}

			// The list is cleared only after a successful flush; on failure it still holds the
			// parameters, and the channel is marked dirty.
			this.out.flush();
			succeeded = true;
			this.clearParams();
		} catch (HNetException e) {
			this.channel.setDirty(true);
			throw e;
		} catch (Exception e) {
			this.channel.setDirty(true);
			throw new HNetException(HNetException.CANNOT_SEND_PARAMS, e);
		}

		return succeeded;
	}

	public boolean receiveAll() throws HNetException {

		if (logger.isDebugEnabled()) {
			logger.debug("receiveAll() called...");
		}

		return receiveAll(false);
	}

	/**
	 * The caller must first add parameters of the expected types in wire order. Only the total
	 * size is read as a header; no command id or compression option is read.
	 */
	public boolean receiveAll(boolean withTotalSize) throws HNetException {
		boolean succeeded = false;

		if (logger.isDebugEnabled()) {
			logger.debug("receiveAll(" + withTotalSize + ") called...");
		}

		try {
			if (withTotalSize) {

				if (logger.isDebugEnabled()) {
					// This logs the previous totalSize, before the new value is read.
					logger.debug("Unmarshaling totalSize: " + this.totalSize);
				}

				this.totalSize = MarshalUtils.unmarshalInt(this.in);
			}

			Iterator it = params.iterator();
			int rcCode = 0;
			HNetMarshal p = null;

			if (null == this.progressListener) {
				while (it.hasNext()) {
					p = (HNetMarshal) it.next();

					if (logger.isDebugEnabled()) {
						logger.debug("Unmarshaling parameter: " + p);
					}

					p.unmarshal(this.in);

					if (logger.isDebugEnabled()) {
						logger.debug("Unmarshaled parameter: " + p);
					}

					// A return code that is not a success stops reading, so params after it keep their
					// previous contents.
					if (p instanceof ReturnCode) {
						ReturnCode rc = (ReturnCode) p;
						rcCode = rc.getValue();
						if (!rc.isSucceeded()) {
							break;
						}
					}
				}
			} else {
				while (it.hasNext()) {
					p = (HNetMarshal) it.next();

					if (logger.isDebugEnabled()) {
						logger.debug("Unmarshaling parameter: " + p);
					}

					p.unmarshal(this.in);

					if (logger.isDebugEnabled()) {
						logger.debug("Unmarshaled parameter: " + p);
					}

					// Unlike sendAll, progress is reported for every parameter, file parameters
					// included.
					this.progressListener.progressed(p.getByteLength());

					if (p instanceof ReturnCode) {
						ReturnCode rc = (ReturnCode) p;
						rcCode = rc.getValue();
						if (!rc.isSucceeded()) {
							break;
						}
					}
				}
			}
		} catch (HNetException e) {
			this.channel.setDirty(true);
			throw e;
		} catch (Exception e) {
			this.channel.setDirty(true);
			throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, e);
		}

		// Returns true whenever no exception occurred, even if a failed ReturnCode stopped the
		// loop, so callers must inspect the ReturnCode themselves.
		succeeded = true;
		return succeeded;
	}

	public void clearParams() {

		if (logger.isDebugEnabled()) {
			logger.debug("clearParams() called...");
		}

		this.params.clear();
		this.totalSize = 0;
		this.paramCount = 0;
	}

	/**
	 * Each stream is closed on its own and failures are ignored; the channel, the parameter list
	 * and the context stay as they are.
	 */
	public void close() {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = this.getInputStream();
		} catch (Exception e) {
		}
		try {
			out = this.getOutputStream();
		} catch (Exception e) {
		}

		if (null != in) {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
		if (null != out) {
			try {
				out.close();
			} catch (Exception e) {
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("transport closed.");
		}
	}

	public List getParamList() {
		// Returns the live list, so changes to it affect the next send or receive.
		return this.params;
	}

	public HNetMarshal getParam(int index) {
		return (HNetMarshal) this.params.get(index);
	}

	public HNetMarshal getParam(String name) {
		return (HNetMarshal) TransportContext.getAttribute(name);
	}

	/**
	 * This counter equals params.size() only while the list is changed solely through add and
	 * clearParams.
	 */
	public int getParamCount() {
		return paramCount;
	}

	/**
	 * On success this always returns len, and it flushes on every call.
	 */
	public int send(byte[] buffer, int off, int len) throws HNetException {
		int writeLen = 0;
		try {
			this.out.write(buffer, off, len);
			this.out.flush();
			writeLen = len;
		} catch (IOException e) {
			this.channel.setDirty(true);
			throw new HNetException(HNetException.CANNOT_SEND_PARAMS, e);
		}
		return writeLen;
	}

	public int receive(byte[] buffer, int off, int len) throws HNetException {
		int readLen = -1;
		try {
			readLen = IOUtils.read(this.in, buffer, off, len);
		} catch (IOException e) {
			this.channel.setDirty(true);
			throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, e);
		}
		return readLen;
	}

	public void setProgressListener(HNetProgressListener listener) {
		this.progressListener = listener;
	}

	public int getTotalSize() {
		return this.totalSize;
	}

	/**
	 * The single-parameter helpers clear first, discarding anything added earlier.
	 */
	public boolean send(HNetMarshal onlyParam) throws HNetException {
		this.clearParams();
		this.add(onlyParam);
		return this.sendAll();
	}

	public boolean receive(HNetMarshal onlyParam) throws HNetException {
		this.clearParams();
		this.add(onlyParam);
		return receiveAll();
	}

	public boolean send(String name, HNetMarshal onlyParam)
			throws HNetException {
		this.clearParams();
		this.add(name, onlyParam);
		return this.sendAll();
	}

	public boolean receive(String name, HNetMarshal onlyParam)
			throws HNetException {
		this.clearParams();
		this.add(name, onlyParam);
		return receiveAll();
	}
}
