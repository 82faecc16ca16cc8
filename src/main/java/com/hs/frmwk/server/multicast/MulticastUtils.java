/*
 * Builds the disk paths of multicast messages and of their attachment directories from the
 * repository's multicast directory, for both the sending side and the receiving side.
 */
package com.hs.frmwk.server.multicast;

import com.hs.frmwk.hnet.HNetConstants;
import com.hs.frmwk.hrmi.ConnectionSourceRepository;

import java.io.File;

/**
 * Paths of the multicast files under the multicast directory of ConnectionSourceRepository.
 * A message for server 7 waits in "<dir>/out/7/<messageId>" on the sender, and a message from
 * server 3 is kept in "<dir>/in/3/<messageId>" on the target; the attachments of either lie in
 * the "<messageId>.d" directory beside it.
 */
public class MulticastUtils {

	private MulticastUtils() {
	}

	/**
	 * @param serverId the target server on the sending side (out), the sender on the target (in)
	 * @param messageId the file name of the message
	 * @param out true for the out directory, false for the in directory
	 */
	public static String getMessageFilePath(int serverId, String messageId, boolean out) {
		// For serverId 7, messageId m1 and out true, the result is the multicast directory,
		// MULTICAST_OUT, 7 and m1, each joined by the platform's separator character.
		return new StringBuffer(ConnectionSourceRepository.getMulticastDir()).append(File.separatorChar)
				.append(out ? HNetConstants.MULTICAST_OUT : HNetConstants.MULTICAST_IN).append(File.separatorChar)
				.append(serverId).append(File.separatorChar).append(messageId).toString();
	}

	/**
	 * Returns the directory of the message's attachments: its path with ".d" added.
	 */
	public static String getAttachmentDirPath(String messageFilePath) {
		// Plain string concatenation; nothing is created on disk.
		return messageFilePath + HNetConstants.MULTICAST_ATT_DIR_POSTFIX;
	}
}
