package com.hs.frmwk.hnet.transport.fastfs;

import com.hs.frmwk.fastfs.FastFile;
import com.hs.frmwk.hnet.HNetConstants;
import com.hs.frmwk.hnet.HNetException;
import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.HNetFileArrayList;
import com.hs.frmwk.hnet.HNetMarshal;
import com.hs.frmwk.hnet.HNetMarshalArrayList;
import com.hs.frmwk.hnet.HNetUrl;
import com.hs.frmwk.hnet.IntHolder;
import com.hs.frmwk.hnet.transport.AbstractHNetTransport;
import com.hs.frmwk.hnet.transport.HNetChannel;
import com.hs.frmwk.hnet.util.MarshalUtils;
import com.hs.frmwk.mq.QueueSource;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;

public class HNetFastFileConnection extends AbstractHNetTransport {
	static Logger logger = Logger.getLogger(HNetFastFileConnection.class);

	/**
	 * Attachment directory of the channel being written right now; created lazily on the first
	 * file parameter and read by deleteAll to clean up after a failed channel.
	 */
	private File attachDir = null;
	private QueueSource outQueueSource = null;

	/**
	 * Placed in the authority part of every attachment URL built by internalSendAll.
	 */
	private int senderId = 0;

	/*
	 * (non-Javadoc)
	 * @see com.hs.frmwk.hnet.AbstractHNetTransport#setSenderId(int)
	 */
	public void setSenderId(int senderId) {
		this.senderId = senderId;
	}

	/**
	 * Set a QueueSource instance that used to receive the arrival notification.
	 *
	 * @param outQueueSource The QueueSource instance.
	 */
	public void setOutQueueSource(QueueSource outQueueSource) {
		this.outQueueSource = outQueueSource;
	}

	/**
	 * To get a QueueSource instance that used to receive the arrival notification.
	 *
	 * @return The QueueSource instance.
	 */
	public QueueSource getOutQueueSource() {
		return this.outQueueSource;
	}

	/*
	 * (non-Javadoc)
	 * @see com.hs.frmwk.hnet.AbstractHNetTransport#sendAll()
	 */
	public boolean sendAll() throws HNetException {
		boolean succeeded = true;
		//JMS Connection related objects
		QueueConnection qconn = null;
		QueueSession qsession = null;
		QueueSender qsender = null;

		try {
			//Initialize the Queue connection
			if (null != outQueueSource) {
				// The JMS connection, session and sender are created once and shared by all
				// channels in the chain; if setup fails the method returns false before any file
				// is written, and the finally block still closes whatever was opened.
				try {
					qconn = outQueueSource.getQueueConnection();
					qconn.start();
					qsession = qconn.createQueueSession(false, outQueueSource.getAckMode());
					Queue queue = qsession.createQueue(outQueueSource.getQueueName());
					qsender = qsession.createSender(queue);
				} catch (Exception e) {
					logger.error("Cannot connect Message Queue server!", e);
					return false;
				}
			}

			//Handle the head channel
			attachDir = null;
			// channel is the inherited head channel; the cast requires every channel in the chain
			// to be an HNetFastFileChannel.
			succeeded = internalSendAll((HNetFastFileChannel) channel, qsession, qsender);
			if (logger.isDebugEnabled()) {
				logger.debug("[HNetFastFileConnection] internalSendAll(" + ((HNetFastFileChannel) channel).getTargetId() + "): " + channel + " [" + succeeded + "]");
			}

			// Only a head channel failure aborts the send. A tail failure is cleaned up and the
			// loop continues, and the send returns false.
			if (!succeeded) {
				deleteAll((HNetFastFileChannel) channel);
				throw new HNetException(HNetException.CANNOT_SEND_PARAMS);
			}

			//Handle tail channels (multicast situation)
			HNetChannel next = channel.getNext();
			while (null != next) {
				attachDir = null;
				boolean sent = internalSendAll((HNetFastFileChannel) next, qsession, qsender);
				if (logger.isDebugEnabled()) {
					logger.debug("[HNetFastFileConnection] internalSendAll(" + ((HNetFastFileChannel) next).getTargetId() + "): " + next + " [" + sent + "]");
				}
				if (!sent) {
					deleteAll((HNetFastFileChannel) next);
					succeeded = false;
				}
				next = next.getNext();
			}
			attachDir = null;

		} catch (HNetException e) {
			throw e;
		} catch (Exception e) {
			throw new HNetException(HNetException.CANNOT_SEND_PARAMS, e);
		} finally {
			//Dispose the JMS connection resources
			if (null != outQueueSource) {
				if (null != qsender) {
					try {
						qsender.close();
					} catch (Exception e) {
					}
				}
				if (null != qsession) {
					try {
						qsession.close();
					} catch (Exception e) {
					}
				}
				if (null != qconn) {
					try {
						qconn.close();
					} catch (Exception e) {
					}
				}
			}
			// Runs on success, on failure and on the early return after a JMS setup error, so
			// params must be added again before another send.
			clearParams();
		}
		return succeeded;
	}

	/**
	 * Writes one channel; most errors are logged and turn into a false result rather than an
	 * exception. It writes through the inherited out field, which is replaced on every call.
	 */
	private boolean internalSendAll(HNetFastFileChannel aChannel, QueueSession qsession, QueueSender qsender) throws HNetException {
		boolean succeeded = true;
		FastFile target = null;

		try {
			target = (FastFile) aChannel.getChannelSource();
			if (logger.isDebugEnabled()) {
				logger.debug("HNetFastFileConnection will write: " + target);
			}
			String targetName = target.getRelPath();
			if (logger.isDebugEnabled()) {
				logger.debug("target.getParentFile(): " + target.getParentFile());
			}
			if (logger.isDebugEnabled()) {
				logger.debug("targetName: " + targetName);
			}

			int targetId = aChannel.getTargetId();

			// getOutputStream returns null when the file cannot be opened; the marshal call below
			// then fails and the outer catch turns that into false.
			out = aChannel.getOutputStream();
			commandIdHolder.marshal(out);
			MarshalUtils.marshal(out, totalSize);

			// A compressOption that is neither NOT_COMPRESS nor positive writes no flag at all, so
			// the params follow the total size directly.
			if (compressOption == HNetConstants.COMPRESS_OPTION_NOT_COMPRESS) {
				new IntHolder(HNetConstants.COMPRESS_OPTION_NOT_COMPRESS).marshal(out);
			} else if (compressOption > 0) {
				new IntHolder(HNetConstants.COMPRESS_OPTION_COMPRESS).marshal(out);
			}

			Iterator paramIt = params.iterator();
			// The index counts attached files across all params, starting at 1: a single HNetFile
			// followed by a list of two gives indexes 1, 2 and 3, saved as m.1, m.2 and m.3 for a
			// main file named m.
			int attachIndex = 1;
			while (paramIt.hasNext()) {
				HNetMarshal param = (HNetMarshal) paramIt.next();
				if (param instanceof HNetFile) {
					if (null == attachDir) {
						initAttachDir(target.getParentFile().getCanonicalPath(), targetName);
					}
					HNetFile hnf = (HNetFile) param;
					try {
						if (logger.isDebugEnabled()) {
							logger.debug("HNetFastFileConnection will save attachment: " + attachDir + "/" + targetName + ".d/" + targetName + ":" + attachIndex);
						}
						saveAttachment(hnf, attachDir, target.getFile().getName(), attachIndex);
						//hnf:<senderId>/main file path name/hnet file index name
						String uri = "hnf://" + senderId + "/" + target.getFile().getName() + "/" + attachIndex;
						if (logger.isDebugEnabled()) {
							logger.debug("The uri of the attach: " + uri);
						}
						HNetUrl hnu = new HNetUrl(uri);
						if (logger.isDebugEnabled()) {
							logger.debug("hneturl: " + uri);
						}
						hnu.marshal(out);
						if (logger.isDebugEnabled()) {
							logger.debug("Marshaled: " + uri);
						}
						attachIndex++;
					} catch (Exception e) {
						logger.error("Cannot serialize attachment: " + attachIndex, e);
						return false;
					}
				} else if (param instanceof HNetFileArrayList) {
					HNetFileArrayList hnfal = (HNetFileArrayList) param;
					// An empty list is marshalled as is and creates no attachment directory.
					if (hnfal.size() > 0) {
						if (null == attachDir) {
							initAttachDir(target.getParentFile().getCanonicalPath(), targetName);
						}
						HNetMarshalArrayList hnuList = new HNetMarshalArrayList();
						Iterator fileIt = hnfal.iterator();
						while (fileIt.hasNext()) {
							HNetFile hnf = (HNetFile) fileIt.next();
							try {
								if (logger.isDebugEnabled()) {
									logger.debug("HNetFastFileConnection will save attachment: " + attachDir + "/" + targetName + ".d/" + targetName + ":" + attachIndex);
								}
								saveAttachment(hnf, attachDir, target.getFile().getName(), attachIndex);
								//hnf:<senderId>/main file path name/hnet file index name
								String uri = "hnf://" + senderId + "/" + target.getFile().getName() + "/" + attachIndex;
								if (logger.isDebugEnabled()) {
									logger.debug("The uri of the attach: " + uri);
								}
								HNetUrl hnu = new HNetUrl(uri);
								hnuList.add(hnu);
								attachIndex++;
							} catch (Exception e) {
								logger.error("Cannot serialize attachment: " + attachIndex, e);
								return false;
							}
						}
						// One URL per file, in the list's order, takes the place of the whole file
						// list in the stream.
						hnuList.marshal(out);
						if (logger.isDebugEnabled()) {
							logger.debug("Marshaled attach file list: " + hnuList);
						}
					} else {
						param.marshal(out);
					}
				} else {
					param.marshal(out);
				}
			}
			// Pushes buffered bytes into the main file before the trigger file appears, so content
			// is in the file when the trigger is seen.
			out.flush();

			//The mechanism to notify the arrival is:
			//a trigger file is always created;
			//if outQueueSource is set, a JMS queue message is sent as well.
			File triggerFile = getTriggerFile(target.getFile());
			FileOutputStream triggerFos = null;
			try {
				triggerFos = new FileOutputStream(triggerFile);
			} catch (Exception te) {
				logger.error("Cannot make trigger file: " + triggerFile);
				return false;
			} finally {
				if (null != triggerFos) {
					try {
						triggerFos.close();
					} catch (Exception ce) {
					}
				}
			}

			if (null != outQueueSource) {
				//sending JMS message
				try {
					TextMessage message = qsession.createTextMessage();
					//hnm:<target id>/<relative main file path>
					String uri = "hnm://" + targetId + "/" + targetName;
					message.setText(uri);
					message.setIntProperty("targetId", targetId);
					qsender.send(message);
					if (logger.isDebugEnabled()) {
						logger.debug("A queue message has been sent: " + message.getText());
					}
				} catch (JMSException e) {
					logger.error("Cannot send JMS message!", e);
					return false;
				} catch (Exception e) {
					logger.error("Cannot send JMS message!", e);
					return false;
				}
			}

			succeeded = true;

		} catch (Exception e) {
			logger.error("Error occurred during internalSendAll!!", e);
			succeeded = false;

		} finally {
			// Closes the stream on every path, including the early false returns above.
			if (null != out) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
			if (logger.isDebugEnabled()) {
				logger.debug("Main message file: " + target + "(" + target.getFile().length() + ")");
			}

		}
		return succeeded;
	}

	/*
	 * (non-Javadoc)
	 * @see com.hs.frmwk.hnet.AbstractHNetTransport#sendAll(boolean)
	 */
	public boolean sendAll(boolean withTotalSize) throws HNetException {
		// The flag is ignored; the total size is always written.
		return sendAll();
	}

	/*
	 * This method is not implemented.
	 * @see com.hs.frmwk.hnet.AbstractHNetTransport#receiveAll()
	 */
	public boolean receiveAll() throws HNetException {
		// Always reports failure; this transport only sends.
		return false;
	}

	/*
	 * This method is not implemented.
	 * @see com.hs.frmwk.hnet.AbstractHNetTransport#receiveAll(boolean)
	 */
	public boolean receiveAll(boolean withTotalSize) throws HNetException {
		return false;
	}

	/**
	 * Writes one attachment to attachDir as the main file name, a dot and the index; an
	 * IOException propagates unchanged after both streams are closed.
	 */
	private void saveAttachment(HNetFile hnf, File attachDir, String targetFileName, int attachIndex) throws IOException {

		FileOutputStream fos = null;
		BufferedOutputStream bos = null;

		File att = null;

		try {

			att = new File(attachDir, targetFileName + "." + attachIndex);
			fos = new FileOutputStream(att);
			bos = new BufferedOutputStream(fos);

			//serialize the attachment at once using the default approach.
			hnf.serialize(bos);

		} catch (IOException e) {
			throw e;
		} finally {
			if (null != bos) {
				try {
					bos.close();
				} catch (Exception e) {
				}
			}
			if (null != fos) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
			if (logger.isDebugEnabled()) {
				logger.debug("attach file saved: " + att + "(" + att.length() + ")");
			}
		}
	}

	private void initAttachDir(String parentPath, String targetName) {
		// For example, parent "/data/q" and targetName "m" give "/data/q/m.d". A failed mkdirs is
		// only logged; saveAttachment then fails and the channel reports false.
		attachDir = new File(parentPath + File.separator + targetName + ".d");
		if (!attachDir.isDirectory()) {
			if (!attachDir.mkdirs()) {
				logger.error("Cannot make attachment directory: " + attachDir);
			}
		}
	}

	/**
	 * The trigger file of a main file: its name with a leading underscore, in the same directory.
	 */
	private static File getTriggerFile(File mainFile) {
		// For example, "/data/q/m" maps to "/data/q/_m".
		return new File(mainFile.getParentFile(), "_" + mainFile.getName());
	}

	/**
	 * Removes the files in attachDir, the trigger file and the main file but leaves the directory
	 * itself. Errors are swallowed.
	 */
	private void deleteAll(HNetFastFileChannel aChannel) {
		try {
			FastFile target = (FastFile) aChannel.getChannelSource();
			// sendAll calls this right after the failing internalSendAll and before resetting
			// attachDir, so attachDir still names that channel's directory, or null if it had no
			// attachments.
			if (attachDir != null) {
				File[] files = attachDir.listFiles();
				for (int i = 0; null != files && i < files.length; i++) {
					files[i].delete();
				}
			}
			getTriggerFile(target.getFile()).delete();
			target.getFile().delete();
		} catch (Exception e) {
			;
		}
	}
}
