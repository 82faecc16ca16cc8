/*
 * Builds a transport for a ConnectionSource from its numeric type. Types 1 and 4 get a TCP socket
 * transport, 2 a multicast transport over per-target directories, 3 a queue transport and 5 an
 * in-memory one; any other type yields null. Two system properties are read once, when the class
 * loads: one sets TCP no-delay, the other picks the fast file-system channels for multicast. The
 * multicast output directory is looked up lazily through JNDI and shared statically by all
 * instances.
 */
package com.hs.frmwk.hnet.transport;

import com.hs.frmwk.hnet.HNetException;
import com.hs.frmwk.hnet.transport.fastfs.HNetFastFileChannel;
import com.hs.frmwk.hnet.transport.fastfs.HNetFastFileConnection;
import com.hs.frmwk.hnet.transport.fs.HNetFileChannel;
import com.hs.frmwk.hnet.transport.fs.HNetFileConnection;
import com.hs.frmwk.hnet.transport.mem.InMemoryChannel;
import com.hs.frmwk.hnet.transport.mem.InMemoryConnection;
import com.hs.frmwk.hnet.transport.mq.HNetQueueConnection;
import com.hs.frmwk.hnet.transport.mq.HNetQueueSourceChannel;
import com.hs.frmwk.hnet.transport.tcp.HNetSocketChannel;
import com.hs.frmwk.hnet.transport.tcp.HNetTcpConnection;
import com.hs.frmwk.hrmi.ConnectionSource;
import com.hs.frmwk.hrmi.ConnectionSourceRepository;

import java.io.File;
import java.net.Socket;

import javax.naming.InitialContext;

import org.apache.log4j.Logger;

public class DefaultHNetTransportFactory extends HNetTransportFactory {
	static Logger logger = Logger
			.getLogger(DefaultHNetTransportFactory.class);
	private static File multicastOutDir = null;
	private static boolean tcpNoDelay = false;
	private static boolean useFastFileSystem = true;

	static {
		try {
			String propName = DefaultHNetTransportFactory.class.getName()
					+ ".tcpNoDelay";
			// No-delay is on only when the property is exactly "true"; the fast file system stays
			// on unless its property is exactly "false".
			tcpNoDelay = "true".equals(System.getProperty(propName));
			propName = DefaultHNetTransportFactory.class.getName()
					+ ".useFastFileSystem";
			useFastFileSystem = !("false".equals(System.getProperty(propName)));
		} catch (Exception e) {
		}
	}

	/**
	 * The returned transport has no channel, so setChannel must be called before use.
	 */
	public HNetTransport getTransport() {
		return new HNetTcpConnection();
	}

	public HNetTransport getTransport(ConnectionSource cs, int retryCount,
			int soTimeout, long retryWait) {
		HNetTransport trans = null;
		switch (cs.getType()) {
		case 1:
		case 4:
			trans = getTcpBasedTransport(cs, retryCount, soTimeout, retryWait);
			break;
		case 2:
			if (useFastFileSystem) {
				trans = getMulticastTransportUsingFFS(cs);
			} else {
				trans = getMulticastTransport(cs);
			}
			break;
		case 3:
			trans = getQueueBasedTransport(cs);
			break;
		case 5:
			trans = getMemeoryBasedTransport(cs);
			break;
		default:
			break;
		}
		return trans;
	}

	public HNetTransport getTransport(ConnectionSource cs) {
		// Defaults: a single attempt, a read timeout of 3,600,000 ms (one hour) and a 1000 ms
		// retry wait.
		return this.getTransport(cs, 1, 36 * 100 * 1000, 1000l);
	}

	private HNetTransport getTcpBasedTransport(ConnectionSource cs,
			int retryCount, int soTimeout, long retryWait) {
		HNetTransport trans = null;
		int type = cs.getType();
		Socket socket = null;
		Exception socketEx = null;

		// Makes up to retryCount attempts and waits retryWait ms on this factory's monitor after
		// each failure, the last one included; an interrupt only ends a wait early. If retryCount
		// is 0 or less, nothing is tried and the exception has no cause.
		for (int i = 0; i < retryCount; i++) {
			try {
				socket = cs.getSocket();
			} catch (Exception e) {
				socketEx = e;
			}
			if (null != socket) {
				break;
			} else {
				try {
					synchronized (this) {
						this.wait(retryWait);
					}
				} catch (InterruptedException ie) {
				}
			}
		}
		if (null == socket) {
			if (null != socketEx) {
				throw new HNetException(HNetException.CONNECTION_REFUSED, "Connection Refused!", socketEx);
			} else {
				throw new HNetException(HNetException.CONNECTION_REFUSED, "Connection Refused!");
			}
		}
		try {
			// a read timeout applies only to plain TCP sources (type 1)
			if (type == 1) {
				socket.setSoTimeout(soTimeout);
			}
			// Errors from these socket options are ignored, and the transport is built anyway.
			if (tcpNoDelay) {
				socket.setTcpNoDelay(tcpNoDelay);
			}
		} catch (Exception e) {
		}
		trans = new HNetTcpConnection();
		HNetSocketChannel channel = new HNetSocketChannel(socket);
		// Type 4 sources get a pooled socket channel; type 1 sources do not.
		channel.setSocketPoolEnabled(4 == type);
		trans.setChannel(channel);

		if (logger.isDebugEnabled()) {
			logger
					.debug("DefaultHNetTransportFactory created socket: "
							+ socket);
			logger
					.debug("DefaultHNetTransportFactory created transport: "
							+ trans);
		}

		return trans;
	}

	/**
	 * Builds one file channel per source in the cs.getNext() chain, each writing into a directory
	 * named after its target id. All channels share one "hnm"-plus-millis prefix, so one message
	 * gets the same file prefix in every target directory. Only the head channel is handed to the
	 * connection.
	 */
	private HNetTransport getMulticastTransport(ConnectionSource cs) {
		HNetTransport trans = null;

		if (logger.isDebugEnabled()) {
			logger.debug("MULTICAST Transport is requested.");
		}

		// If initialization failed, multicastOutDir stays null, and new File(null, id) then
		// resolves the id against the working directory.
		if (null == multicastOutDir) {
			initMulticastInfo();
		}

		File mqDir = new File(multicastOutDir, Integer.toString(cs.getId()));
		if (!mqDir.isDirectory()) {
			mqDir.mkdirs();
		}
		String msgPrefix = new StringBuffer("hnm").append(
				System.currentTimeMillis()).toString();
		HNetFileChannel channel = new HNetFileChannel(mqDir, msgPrefix, "");
		channel.setTargetId(cs.getId());

		if (logger.isDebugEnabled()) {
			logger.debug("The first channel initialized (" + cs.getId()
					+ "): " + channel);
		}

		HNetFileChannel itChannel = channel;
		for (ConnectionSource it = cs.getNext(); null != it; it = it.getNext()) {
			File mqDirNext = new File(multicastOutDir, Integer.toString(it
					.getId()));
			if (!mqDirNext.isDirectory()) {
				mqDirNext.mkdirs();
			}
			HNetFileChannel next = new HNetFileChannel(mqDirNext, msgPrefix, "");
			next.setTargetId(it.getId());
			itChannel.setNext(next);

			if (logger.isDebugEnabled()) {
				logger.debug("The next channel initialized (" + it.getId()
						+ "): " + next);
			}

			itChannel = next;
		}

		HNetFileConnection hnfc = new HNetFileConnection();

		if (logger.isDebugEnabled()) {
			logger.debug("will set channel to HNetFileConnection: "
					+ channel);
		}

		hnfc.setChannel(channel);
		hnfc.setSenderId(ConnectionSourceRepository.getLocalServerId());
		hnfc.setOutQueueSource(ConnectionSourceRepository.getMulticastOutQueueSource());
		trans = hnfc;

		return trans;
	}

	/**
	 * Same chain-building as getMulticastTransport, but with the fast file-system channel and
	 * connection.
	 */
	private HNetTransport getMulticastTransportUsingFFS(ConnectionSource cs) {
		HNetTransport trans = null;

		if (logger.isDebugEnabled()) {
			logger.debug("MULTICAST Transport is requested.");
		}

		if (null == multicastOutDir) {
			initMulticastInfo();
		}

		File mqDir = new File(multicastOutDir, Integer.toString(cs.getId()));
		if (!mqDir.isDirectory()) {
			mqDir.mkdirs();
		}
		String msgPrefix = new StringBuffer("hnm").append(
				System.currentTimeMillis()).toString();
		HNetFastFileChannel channel = new HNetFastFileChannel(mqDir,
			msgPrefix, "");
		channel.setTargetId(cs.getId());

		if (logger.isDebugEnabled()) {
			logger.debug("The first channel initialized (" + cs.getId()
					+ "): " + channel);
		}

		HNetFastFileChannel itChannel = channel;
		for (ConnectionSource it = cs.getNext(); null != it; it = it.getNext()) {
			File mqDirNext = new File(multicastOutDir, Integer.toString(it
					.getId()));
			if (!mqDirNext.isDirectory()) {
				mqDirNext.mkdirs();
			}
			HNetFastFileChannel next = new HNetFastFileChannel(mqDirNext,
					msgPrefix, "");
			next.setTargetId(it.getId());
			itChannel.setNext(next);

			if (logger.isDebugEnabled()) {
				logger.debug("The next channel initialized (" + it.getId()
						+ "): " + next);
			}

			itChannel = next;
		}

		HNetFastFileConnection hnffc = new HNetFastFileConnection();

		if (logger.isDebugEnabled()) {
			logger.debug("will set channel to HNetFileConnection: "
					+ channel);
		}

		hnffc.setChannel(channel);
		hnffc.setSenderId(ConnectionSourceRepository.getLocalServerId());
		hnffc.setOutQueueSource(ConnectionSourceRepository.getMulticastOutQueueSource());
		trans = hnffc;

		return trans;
	}

	private HNetTransport getQueueBasedTransport(ConnectionSource cs) {
		HNetTransport trans = new HNetQueueConnection();
		trans.setChannel(new HNetQueueSourceChannel(cs.getQueueSource()));

		return trans;
	}

	/**
	 * The path comes from the JNDI name "multicast.dir", or "multicast" if the lookup returns
	 * null; the out directory is that path plus "out", e.g. "multicast/out". A lookup that throws
	 * is only logged and leaves the directory null, so the next request tries again.
	 */
	private static void initMulticastInfo() {
		try {
			InitialContext context = new InitialContext();
			String multicastDirPath = (String) context.lookup("multicast.dir");

			if (null == multicastDirPath) {
				multicastDirPath = "multicast";
			}

			String multicastOutDirPath = new StringBuffer(multicastDirPath)
					.append(File.separatorChar).append("out").toString();
			multicastOutDir = new File(multicastOutDirPath);
			if (!multicastOutDir.isDirectory()) {
				multicastOutDir.mkdirs();
			}
		} catch (Exception e) {
			logger.error("Cannot initialize multicast dir or queue!");
		}
	}

	/**
	 * A new channel is created on each call, and the source is not used.
	 */
	private HNetTransport getMemeoryBasedTransport(ConnectionSource cs) {
		HNetTransport trans = new InMemoryConnection();
		trans.setChannel(new InMemoryChannel());

		return trans;
	}
}
