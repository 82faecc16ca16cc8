/*
 * Each public method packs its arguments into HNet marshal parts and hands them to call. call
 * checks the transport, sends the command id with the inputs, then reuses the same transport to
 * read the replies into the caller's holders. Results reach the caller only through the ReturnCode
 * and LongHolder objects passed in, which receiveAll fills in place.
 */
package com.hs.frmwk.server.services.stub;

import com.hs.frmwk.hnet.HNetException;
import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.HNetMarshal;
import com.hs.frmwk.hnet.IntHolder;
import com.hs.frmwk.hnet.LongHolder;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.StringHolder;
import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.hrmi.StubBase;
import com.hs.frmwk.server.ServerConstants;

/**
 * Client of the multicast commands of the system service (SystemService.wsdl beside
 * MulticastSystemService), called over the connection source set on the stub, a TCP source to
 * the target server. Failures are handled as the stub's action on exception says.
 */
public class SystemServiceStub extends StubBase {

	/**
	 * Command ids sent with each call; the service side must map the same ids to its commands.
	 */
	private static final int SEND_MULTICAST_MSG = 9001;
	private static final int SEND_MULTICAST_ATTACHMENT = 9002;
	private static final int GET_CACHED_ATTACHMENT_INFO = 9003;

	/**
	 * Sends the message file, which the target keeps and announces on its in queue.
	 */
	public void sendMulticastMsg(int senderId, String messageId, HNetFile hnfMasterMsg, ReturnCode returnCode) {
		// Inputs go out in this order, which follows the service method's parameters; the holder
		// for the result goes in the output list.
		call(SEND_MULTICAST_MSG,
			new HNetMarshal[] { new IntHolder(senderId), new StringHolder(messageId), hnfMasterMsg },
			new HNetMarshal[] { returnCode });
	}

	/**
	 * Sends an attachment, or the part of it from filePos on that hnfAttachment holds.
	 */
	public void sendMulticastAttachment(int senderId, String messageId, int attachmentId, long filePos,
			HNetFile hnfAttachment, ReturnCode returnCode) {
		call(SEND_MULTICAST_ATTACHMENT,
			new HNetMarshal[] { new IntHolder(senderId), new StringHolder(messageId), new IntHolder(attachmentId),
				new LongHolder(filePos), hnfAttachment },
			new HNetMarshal[] { returnCode });
	}

	/**
	 * Asks how many bytes of an attachment the target holds and their Adler-32 checksum.
	 */
	public void getCachedAttachmentInfo(int senderId, String messageId, int attachmentId, ReturnCode returnCode,
			LongHolder fileSize, LongHolder checksumByAdler32) {
		call(GET_CACHED_ATTACHMENT_INFO,
			new HNetMarshal[] { new IntHolder(senderId), new StringHolder(messageId), new IntHolder(attachmentId) },
			new HNetMarshal[] { returnCode, fileSize, checksumByAdler32 });
	}

	/**
	 * Sends the input parts to the command and reads the output parts into the holders given.
	 */
	protected void call(int commandId, HNetMarshal[] in, HNetMarshal[] out) {
		try {
			HNetTransport trans = createTransport();
			// The call goes no further unless the peer carries one of the server marks; the
			// HNetException thrown otherwise is handled like any other failure.
			if (!isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS)) {
				throw new HNetException(1, "Not an HNet server");
			}
			trans.setCommandId(commandId);
			for (int i = 0; i < in.length; i++) {
				trans.add(in[i]);
			}
			trans.sendAll(true);
			// The sent parameters are cleared, so the holders added next are the only ones
			// receiveAll fills.
			trans.clearParams();
			for (int i = 0; i < out.length; i++) {
				trans.add(out[i]);
			}
			trans.receiveAll();
		} catch (Exception e) {
			handleException(e);
		} finally {
			// Released in finally, on success and on failure alike.
			releaseTransport();
		}
	}
}
