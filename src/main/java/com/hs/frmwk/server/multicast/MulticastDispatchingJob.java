/*
 * Processes one JMS text message announcing a multicast message stored on disk. It parses a server
 * id and a message id from the text and locates the message file. It opens the file through
 * MulticastInputStream wrapped in MulticastTransport, reads the command id and hands the transport
 * to the matching service's direct dispatcher. Validation and open failures go to the
 * MulticastExceptionListener. Only the direct-dispatch path acknowledges the JMS message and
 * removes the message file and attachments, as the keep flags allow.
 */
package com.hs.frmwk.server.multicast;

import com.hs.frmwk.hnet.CommandIdHolder;
import com.hs.frmwk.hnet.HNetConstants;
import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.store.HNetFileStoreToFile;
import com.hs.frmwk.server.commands.CommandService;
import com.hs.frmwk.server.commands.CommandServiceSelector;
import com.hs.frmwk.server.commands.Dispatcher;
import com.hs.frmwk.server.commands.dispatcher.ReflectDispatcher;
import com.hs.frmwk.util.StringUtils;

import java.io.File;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;

/**
 * Multicast Dispatching Job
 * 
 */
public class MulticastDispatchingJob implements Runnable {

	static Logger logger = Logger.getLogger(MulticastDispatchingJob.class);

	private static final Dispatcher defaultDispatcher = new ReflectDispatcher();

	private Message message = null;
	private CommandServiceSelector selector = null;
	/**
	 * keepAttachments and keepMessage stop the cleanup after a direct dispatch.
	 */
	private boolean keepAttachments = false;
	private boolean keepMessage = false;
	private MulticastExceptionListener exListener = null;

	/**
	 * Constructs a multicast dispatching job
	 * 
	 * @param message
	 *            JMS Message
	 */
	public MulticastDispatchingJob(MulticastExceptionListener multicastExceptionListener,
			Message message, CommandServiceSelector selector, boolean keepAttachments,
			boolean keepMessage) {
		this.exListener = multicastExceptionListener;
		this.message = message;
		this.selector = selector;
		this.keepAttachments = keepAttachments;
		this.keepMessage = keepMessage;
	}

	@Override
	public void run() {
		// The cast assumes a TextMessage; any other type makes run throw ClassCastException.
		final TextMessage txtMsg = (TextMessage) this.message;
		String messageInfo = "";

		try {
			messageInfo = txtMsg.getText();
		} catch (JMSException e) {
			// With no listener, the failure is dropped silently.
			if (null != this.exListener) {
				this.exListener.onMulticastException(e, this.message);
			}
			return;
		}

		// Validate the message info
		final String[] tokens = StringUtils.split(messageInfo, "/");
		// Expects at least four "/"-separated tokens: tokens[2] is a numeric server id and
		// tokens[3] the message id. For "a/b/12/m7" that gives server 12 and message "m7"; extra
		// tokens are ignored.
		if (tokens.length < 4) {
			if (null != this.exListener) {
				final JMSException je = new JMSException(new StringBuffer(
						"Invalid message: ").append(messageInfo).toString());
				this.exListener.onMulticastException(je, this.message);
			}
			return;
		}

		int serverId = 0;
		try {
			serverId = Integer.parseInt(tokens[2]);
		} catch (NumberFormatException e) {
			if (null != this.exListener) {
				final JMSException je = new JMSException(new StringBuffer(
						"Invalid server id: ").append(tokens[2]).toString());
				this.exListener.onMulticastException(je, this.message);
			}
			return;
		}

		final String messageId = tokens[3];
		if (logger.isInfoEnabled()) {
			logger.info(new StringBuffer(
					"Attempting to dispatch multicast message (").append(
					serverId).append(": ").append(messageId).toString());
		}

		// Validate the multicast message file
		final String messageFilePath = MulticastUtils.getMessageFilePath(
				serverId, messageId, false);
		// The path comes from MulticastUtils.getMessageFilePath and must name a regular file.
		final File messageFile = new File(messageFilePath);
		if (!messageFile.isFile()) {
			if (null != this.exListener) {
				final JMSException je = new JMSException(new StringBuffer(
						"No message file: ").append(messageFile).toString());
				this.exListener.onMulticastException(je, this.message);
			}
			return;
		}

		// Open the multicast message stream
		final HNetFile hnfMsg = new HNetFile(new HNetFileStoreToFile(
				messageFile));
		// Opening failures are logged here and leave in null, which the next check reports to the
		// listener.
		MulticastInputStream in = null;
		try {
			in = new MulticastInputStream((File) hnfMsg.getFileStore()
					.getStorage());
		} catch (Exception e) {
			logger.error("Cannot create multicast input stream!", e);
		}

		if (null == in) {
			if (null != this.exListener) {
				final JMSException je = new JMSException(
						"Cannot open multicast input stream.");
				this.exListener.onMulticastException(je, this.message);
			}
			return;
		}

		try {
			// Read raw HNet message
			final MulticastTransport trans = new MulticastTransport(in);
			final CommandIdHolder cmdIdHolder = new CommandIdHolder();
			// The command id is unmarshalled from the start of the message stream, before anything
			// is dispatched.
			cmdIdHolder.setValue(0);
			cmdIdHolder.unmarshal(trans.getInputStream());

			// Get and deliver the request command
			final int commandId = cmdIdHolder.getValue();
			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuffer("multicast commandId: ").append(
						commandId).toString());
			}
			CommandService service = null;
			try {
				// An exception while selecting is treated the same as no service found.
				service = this.selector.selectService(commandId);
				if (logger.isDebugEnabled()) {
					logger.debug(new StringBuffer("multicast service found: ")
							.append(service).toString());
				}
			} catch (Exception e) {
				logger.warn("Cannot select service!", e);
			}

			if (null == service) {
				logger
						.warn(new StringBuffer(
								"Cannot find service for multicasting command# ")
								.append(commandId).toString());
				// Returns without a listener report, acknowledgement or file deletion. The outer
				// finally still closes the stream.
				return;
			}
			// Records the command on the transport before dispatch.
			trans.setContextCommandId(commandId);

			// Attempt to directly dispatch the message
			final Dispatcher directDispatcher = service.getDirectDispatcher();
			if (null != directDispatcher) {
				try {
					// Dispatched with a null second argument and the multicast mark.
					directDispatcher.dispatch(trans, null, HNetConstants.MULTICAST_MARK);
					if (logger.isInfoEnabled()) {
						logger.info("Dispatched multicast message successfully!");
					}
				} catch (Exception e) {
					logger.error("Error during multicast dispatching!", e);
				} finally {
					// Try to close the stream
					if (null != in) {
						try {
							// Setting in to null stops the outer finally from closing the stream a
							// second time.
							in.close();
							in = null;
						} catch (Exception ce) {
						}
					}

					// Try to ack the message
					try {
						// Runs in finally, so the message is acknowledged even when dispatch
						// threw.
						txtMsg.acknowledge();
					} catch (JMSException ce) {
						logger.error("Cannot acknowledge JMS message: "
								+ txtMsg.getText());
					}

					// Try to remove the message file
					if (!this.keepMessage) {
						if (!messageFile.delete()) {
							logger.warn("Cannot delete message file: "
									+ messageFile);
						}
					}

					// Try to remove attachments
					final String attachDirPath = MulticastUtils
							.getAttachmentDirPath(messageFilePath);
					// The attachment directory path comes from
					// MulticastUtils.getAttachmentDirPath.
					final File attachDir = new File(attachDirPath);

					if (!this.keepAttachments && attachDir.isDirectory()) {
						final File[] files = attachDir.listFiles();
						final int fileCount = null == files ? 0 : files.length;

						// Files are deleted first, because File.delete fails on a non-empty
						// directory. Subdirectories are not descended into.
						for (int i = 0; i < fileCount; ++i) {
							if (!files[i].delete()) {
								logger.warn("Cannot delete attachment: "
										+ files[i]);
							}
						}

						if (!attachDir.delete()) {
							logger.warn("Cannot delete attachment directory: "
									+ attachDir);
						}
					}
				}
				return;
			}

			// Without a direct dispatcher, only an error is logged: no acknowledgement and no
			// listener call.
			logger.error(new StringBuffer(
					"Cannot find the direct dispatcher for #").append(
					commandId).toString());
		} catch (Exception e) {
			// Other failures, such as unmarshalling, reach the listener as a generic JMSException
			// without the original cause.
			if (null != this.exListener) {
				final JMSException je = new JMSException(
						"Fail to dispatch multicast message.");
				this.exListener.onMulticastException(je, this.message);
			}
		} finally {
			if (null != in) {
				try {
					in.close();
				} catch (Exception ignore) {
				}
			}
		}
	}
}
