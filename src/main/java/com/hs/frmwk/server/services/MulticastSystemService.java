/*
 * A sending server calls these three commands through SystemServiceStub. sendMulticastMsg stores
 * the message and announces it on the in queue, sendMulticastAttachment stores or continues one
 * attachment, and getCachedAttachmentInfo tells the sender how much of an attachment has already
 * arrived. All paths come from MulticastUtils on the in side. Every failure is caught and logged
 * and becomes a false ReturnCode instead of an exception.
 */
package com.hs.frmwk.server.services;

import com.hs.frmwk.hnet.HNetConstants;
import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.LongHolder;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.store.HNetFileStoreToFile;
import com.hs.frmwk.hnet.util.Adler32DataChecksum;
import com.hs.frmwk.hrmi.ConnectionSourceRepository;
import com.hs.frmwk.hrmi.ProxyBase;
import com.hs.frmwk.mq.QueueSource;
import com.hs.frmwk.server.multicast.MulticastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.jms.QueueConnection;
import javax.jms.QueueSession;

import org.apache.log4j.Logger;

/**
 * The target side of the multicast commands of the system service (SystemService.wsdl beside
 * this class). A message from server 3 is kept as "<dir>/in/3/<messageId>" and its attachments
 * as "<dir>/in/3/<messageId>.d/<messageId>.<attachmentId>", where MulticastDispatchingJob and
 * the multicast HNetFile read them. Each command answers a succeeded ReturnCode, or a failed
 * one (NOT_SUCCEEDED) when it could not do its work.
 */
public class MulticastSystemService extends ProxyBase {
	static Logger logger = Logger.getLogger(MulticastSystemService.class);

	/**
	 * Stores the message file and then posts "hnm://<senderId>/<messageId>" to the multicast in
	 * queue, so it is dispatched here once its attachments have arrived.
	 */
	public void sendMulticastMsg(int senderId, String messageId, HNetFile hnfMasterMsg, ReturnCode returnCode) {
		try {
			File messageFile = new File(MulticastUtils.getMessageFilePath(senderId, messageId, false));
			// mkdirs creates the in/<senderId> directory when it is missing, since receive writes
			// straight into messageFile.
			messageFile.getParentFile().mkdirs();
			hnfMasterMsg.setFile(messageFile);
			hnfMasterMsg.receive();

			// The queue message is sent only after receive has returned, so a dispatcher never
			// finds a message file that is still being written.
			QueueSource qs = ConnectionSourceRepository.getMulticastInQueueSource();
			QueueConnection conn = qs.getQueueConnection();
			try {
				QueueSession session = conn.createQueueSession(false, qs.getAckMode());
				session.createSender(session.createQueue(qs.getQueueName())).send(session.createTextMessage(
						HNetConstants.MULTICAST_HNET_MSG_URI_PREFIX + senderId + "/" + messageId));
			} finally {
				// Closed in finally, so the connection is released whether or not the send throws.
				conn.close();
			}
			returnCode.init(true);
		} catch (Exception e) {
			logger.error("Cannot take multicast message " + messageId + " from server " + senderId, e);
			returnCode.init(false);
		}
	}

	/**
	 * Keeps the first filePos bytes of the attachment stored so far and writes the received
	 * content after them; filePos 0 replaces the whole file.
	 */
	public void sendMulticastAttachment(int senderId, String messageId, int attachmentId, final long filePos,
			HNetFile hnfAttachment, ReturnCode returnCode) {
		try {
			final File attachFile = getAttachmentFile(senderId, messageId, attachmentId);
			attachFile.getParentFile().mkdirs();
			// The file store is overridden only to choose how its output stream is opened.
			hnfAttachment.setFileStore(new HNetFileStoreToFile(attachFile) {
				public OutputStream getOutputStream() throws IOException {
					FileOutputStream out = new FileOutputStream(attachFile, true);
					// Append mode writes at the end of the file, so after truncating to filePos
					// the content lands at offset filePos. With 1000 bytes stored and filePos 600,
					// bytes 0 to 599 stay and everything after them is replaced. truncate never
					// grows a file, so a filePos beyond the stored size leaves the file as it is,
					// and the content follows its current end.
					out.getChannel().truncate(filePos);
					return out;
				}
			});
			hnfAttachment.receive();
			returnCode.init(true);
		} catch (Exception e) {
			logger.error("Cannot take attachment " + attachmentId + " of multicast message " + messageId
					+ " from server " + senderId, e);
			returnCode.init(false);
		}
	}

	/**
	 * Reports the size of the attachment stored so far and the Adler-32 checksum of its content,
	 * or size 0 and checksum 0 when none is stored.
	 */
	public void getCachedAttachmentInfo(int senderId, String messageId, int attachmentId, ReturnCode returnCode,
			LongHolder fileSize, LongHolder checksumByAdler32) {
		try {
			File attachFile = getAttachmentFile(senderId, messageId, attachmentId);
			// File.length() is 0 for a missing file, which is where the reported size 0 comes from
			// when nothing is stored.
			fileSize.setValue(attachFile.length());
			if (attachFile.isFile()) {
				Adler32DataChecksum adler32 = new Adler32DataChecksum();
				// The checksum covers every stored byte, so the sender can compare it with the
				// same prefix of its own file.
				adler32.update(attachFile, 0, attachFile.length());
				checksumByAdler32.setValue(adler32.getValue());
			}
			returnCode.init(true);
		} catch (Exception e) {
			logger.error("Cannot check attachment " + attachmentId + " of multicast message " + messageId
					+ " from server " + senderId, e);
			returnCode.init(false);
		}
	}

	/**
	 * Used by both attachment commands, so the file written and the file measured are always the
	 * same one.
	 */
	private static File getAttachmentFile(int senderId, String messageId, int attachmentId) {
		return new File(MulticastUtils.getAttachmentDirPath(MulticastUtils.getMessageFilePath(senderId, messageId,
				false)), messageId + "." + attachmentId);
	}
}
