/*
 * Forwards one multicast message, named in a JMS text message, to a target server. The job finds
 * that message's attachment files and message file on local disk. It sends each attachment through
 * a SystemServiceStub, then the message file, and reports the outcome to the success or exception
 * listener. An attachment that fails is renamed with a failure count, so a job that later finds it
 * asks the target how many bytes it already holds and resumes after an Adler-32 check. The
 * constructor fixes the behavior; run sets stub and attachDir, which the helpers and the cleanup
 * step share.
 */
package com.hs.frmwk.server.multicast;

import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.LongHolder;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.store.HNetFileStoreToFile;
import com.hs.frmwk.hnet.util.Adler32DataChecksum;
import com.hs.frmwk.hrmi.ConnectionSource;
import com.hs.frmwk.hrmi.ConnectionSourceRepository;
import com.hs.frmwk.hrmi.StubBase;
import com.hs.frmwk.server.services.stub.SystemServiceStub;
import com.hs.frmwk.util.StringUtils;
import com.hs.frmwk.util.sort.SortTable;
import com.hs.frmwk.util.sort.SortTableRow;

import java.io.File;
import java.io.FilenameFilter;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;
import org.apache.oro.io.AwkFilenameFilter;

public class MulticastingJob implements Runnable {
    static Logger logger =
            Logger.getLogger(MulticastingJob.class);

    /**
     * Matches names that start with hnm and end in a dot followed by digits, e.g. hnmA.2 or
     * hnmA.2.1; other files are never treated as attachments or counted in the directory cleanup
     * check.
     */
    private static FilenameFilter ATTACH_FILENAME_FILTER =
        new AwkFilenameFilter(
            "^hnm.+\\.\\d+$", 0);

    private Message message = null;

    /**
     * Created afresh and configured by each run; null until run reaches the connection step.
     */
    private SystemServiceStub stub = null;

    /**
     * Set by getAttachFiles and read later by run to rename failed attachments and to remove the
     * directory once it is empty, so getAttachFiles must run before either step.
     */
    private File attachDir = null;

    /**
     * When false, each attachment file is deleted as soon as its send succeeds.
     */
    private boolean keepAttachments = false;

    /**
     * When false, the message file is deleted after a successful send.
     */
    private boolean keepMessage = false;

    private MulticastSuccessListener successListener = null;

    private MulticastExceptionListener exListener = null;

    public MulticastingJob(
        MulticastSuccessListener successListener,
        MulticastExceptionListener exListener,
        Message message,
        boolean keepAttachments,
        boolean keepMessage) {

        this.successListener = successListener;
        this.exListener = exListener;
        this.message = message;
        this.keepAttachments = keepAttachments;
        this.keepMessage = keepMessage;
    }

    /**
     * Every early exit before the attachment loop reports through exListener when one is set. Stub
     * failures surface as exceptions because the stub is set to throw, and they are reported from
     * the final catch.
     */
    public void run() {
        TextMessage txtMsg = null;

        try {
            // A non-text message makes the cast throw ClassCastException, which is caught here and
            // reported as a JMSException.
            txtMsg = (TextMessage)message;
        }
        catch (Exception ex) {
            if (null != exListener) {
                JMSException je = new JMSException("Not a TextMessage.");
                exListener.onMulticastException(je, message);
            }
            return;
        }

        String messageInfo = "";

        try {
            messageInfo = txtMsg.getText();
        }
        catch (JMSException ex) {
            if (null != exListener) {
                exListener.onMulticastException(ex, message);
            }
            return;
        }

        // The text needs at least four slash-separated parts: part 2 is the numeric target server
        // id and part 3 the message id. For example, a/b/7/hnm42 gives server 7 and message hnm42;
        // the first two parts are not read.
        String[] tokens = StringUtils.split(messageInfo, "/");
        int tokenLen = (null == tokens) ? 0 : tokens.length;
        if (tokenLen < 4) {
            if (null != exListener) {
                JMSException je = new JMSException(
                    "Invalid message: " + messageInfo);
                exListener.onMulticastException(je, message);
            }
            return;
        }

        int serverId = 0;

        try {
            serverId = Integer.parseInt(tokens[2]);
        }
        catch (NumberFormatException ex) {
            if (null != exListener) {
                JMSException je = new JMSException(
                    "Invalid server id: " + tokens[2]);
                exListener.onMulticastException(je, message);
            }
            return;
        }

        String messageId = tokens[3];

        if (logger.isDebugEnabled()) {
            logger.debug("Target server id of multicast message: " + serverId);
            logger.debug("Message id of multicast message: " + messageId);
        }

        ConnectionSource cs =
            ConnectionSourceRepository.getConnectionSource(serverId, true);

        // No ConnectionSource for the server id ends the job with an exception report.
        if (null == cs) {
            if (null != exListener) {
                JMSException je = new JMSException("ConnectionSource is null");
                exListener.onMulticastException(je, message);
            }
            return;
        }

        stub = new SystemServiceStub();

        stub.setConnectionSource(cs);
        // Throwing mode routes stub failures to the catch at the end of run; the stub gets retry
        // count 1 and a one-second wait between tries.
        stub.setActionOnException(StubBase.HANDLE_EXCEPTION_THROW);
        stub.setRetryCount(1);
        stub.setSoTimeout(30 * 1000); // 30초 소켓 타임아웃
        stub.setRetryWait(1000L);

        try {
            ReturnCode rc = new ReturnCode();

            int senderId = ConnectionSourceRepository.getLocalServerId();
            if (logger.isDebugEnabled()) {
                logger.debug("Sender id of multicast message: " + senderId);
            }

            // Files arrive ordered by their numeric index, in the reverse of SortTable's row
            // order, or null when there are none.
            File[] attachFiles = getAttachFiles(serverId, messageId);
            int attachCount = (null == attachFiles) ? 0 : attachFiles.length;

            // Starting as succeeded lets a message with no attachments, or with every listed
            // attachment skipped as missing, go straight to the message file send.
            rc.init(true);

            if (attachCount > 0) {
                LongHolder filePosHld = new LongHolder();
                int i = 0;
                File attFile;

                for (i = 0; i < attachCount; i++) {
                    attFile = attachFiles[i];

                    // The index is the second dot-separated part of the name: "m.3" and the renamed
                    // "m.3.2" both give 3. Falls back to the 1-based position when it is no number.
                    int attIndex = i + 1;
                    String attFileName = attFile.getName();
                    int dotOffset = attFileName.lastIndexOf('.');

                    if (dotOffset > 0) {
                        try {
                            attIndex =
                                Integer.parseInt(StringUtils.split(attFileName, ".")[1]
                                    .trim());
                        }
                        catch (Exception ex) {
                            logger.error("Cannot parse attach index number: " + attFile);
                        }
                    }

                    // An entry that is not a regular file is skipped and leaves rc as the previous
                    // attachment set it.
                    if (!attFile.isFile()) {
                        logger.error("Cannot find the attachment: " + attFile);
                        continue;
                    }

                    int failedCount = getFailedCount(attFile);
                    LongHolder cacheSizeHolder = new LongHolder();
                    LongHolder checkSumHolder = new LongHolder();

                    // A failure count above zero means an earlier send of this attachment broke
                    // off, so the target is asked for its cached size and checksum.
                    if (failedCount > 0) {
                        rc.init(false);
                        stub.getCachedAttachmentInfo(
                            senderId,
                            messageId,
                            attIndex,
                            rc,
                            cacheSizeHolder,
                            checkSumHolder);

                        // Unlike a failed send, a failed cache query ends the job with a report
                        // and leaves the file under its current name.
                        if (!rc.isSucceeded()) {
                            if (null != exListener) {
                                JMSException je = new JMSException(
                                    "Connection failure.");
                                 exListener.onMulticastException(je, message);
                            }
                            return;
                        }

                        long cacheSize = cacheSizeHolder.getValue();
                        long checksum = checkSumHolder.getValue();

                        // Resume only when the local file's first cacheSize bytes match the
                        // target's checksum. For example, if the target holds 4096 bytes, the
                        // local first 4096 bytes are summed, and a different sum resets the offset
                        // to 0 so the whole file is sent. A positive size with checksum 0 is used
                        // unchecked.
                        if (cacheSize > 0 && checksum > 0) {
                            long localChecksum =
                                getFileChecksumByAdler32(attFile, 0, cacheSize);
                            if (localChecksum != checksum) {
                                cacheSizeHolder.setValue(0);
                            }
                        }
                    }

                    // The store starts at the resume offset, which is 0 on a first attempt, and
                    // the same offset goes to the target as filePos.
                    HNetFileStoreToFile store =
                        new HNetFileStoreToFile(
                            attFile,
                            cacheSizeHolder.getValue());

                    HNetFile hnfAttach = new HNetFile(store);

                    // Reset to failed so that only a positive answer from the stub counts as
                    // success.
                    rc.init(false);
                    stub.sendMulticastAttachment(
                        senderId,
                        messageId,
                        attIndex,
                        cacheSizeHolder.getValue(),
                        hnfAttach,
                        rc);

                    if (rc.isSucceeded()) {
                        if (!keepAttachments) {
                            if (!attFile.delete()) {
                                logger.warn(
                                    "Cannot delete attachment file, which has been sent: " +
                                        attFile);
                            }
                        }
                    }
                    else {
                        // The file is renamed to messageId.index.count with the count raised by
                        // one: m.3 becomes m.3.1, and m.3.1 failing again becomes m.3.2, which
                        // getFailedCount reads back on the next job.
                        StringBuffer failedAttachPathBuf =
                            new StringBuffer(20)
                                .append(messageId)
                                .append('.')
                                .append(attIndex)
                                .append('.')
                                .append(++failedCount);

                        File failedAttach =
                            new File(attachDir,
                                     failedAttachPathBuf.toString());

                        logger.info("Couldn't send the whole file: " + attFile + "=>" + failedAttach);

                        if (!attFile.renameTo(failedAttach)) {
                            logger.error("Cannot rename the failed attachment: " + attFile);
                        }
                        // Stop sending the remaining attachments after a failure
                        break;
                    }
                }

                // The directory is removed only when no pattern-matching file is left; a directory
                // still holding other files cannot be deleted, and that is only logged.
                if (null != attachDir) {
                    File[] files = attachDir.listFiles(ATTACH_FILENAME_FILTER);
                    if (null == files || files.length == 0) {
                        if (!attachDir.delete()) {
                            logger.warn(
                                "Cannot delete attachment directory: " +
                                    attachDir);
                        }
                    }
                }
            }

            // After a failed attachment send the job ends here with no listener call, so the
            // message file is not sent while an attachment has failed.
            if (!rc.isSucceeded()) {
                return;
            }

            // Same path getAttachFiles used to locate the attachment directory.
            String messageFilePath =
                MulticastUtils.getMessageFilePath(
                    serverId, messageId, true);

            File messageFile = new File(messageFilePath);
            if (messageFile.isFile()) {
                HNetFile hnfMsg =
                    new HNetFile(new HNetFileStoreToFile(messageFile));
                rc.init(false);
                stub.sendMulticastMsg(senderId, messageId, hnfMsg, rc);
                // A send that reports failure without throwing ends the job with no listener call.
                if (rc.isSucceeded()) {
                    if (logger.isInfoEnabled()) {
                        logger.info(
                            "Main multicast message file has been sent to the target server (" +
                                serverId + ")");
                    }

                    if (!keepMessage) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Attempting to delete the main multicast message file: "
                                + messageFile);
                        }
                        if (!messageFile.delete()) {
                            logger.warn(
                                "Cannot delete message file: " + messageFile);
                        }
                    }

                    // Success is reported only after the message file send and after the optional
                    // delete, whose failure is only logged.
                    successListener.onSucceeded(txtMsg);
                }
            }
            else {
                // A missing message file counts as an invalid message even when every attachment
                // was sent.
                if (null != exListener) {
                    JMSException je = new JMSException(
                        "Invalid message file: " + messageFile);
                    exListener.onMulticastException(je, message);
                }
            }
        }
        catch (Exception ex) {
            if (logger.isDebugEnabled()) {
                logger.debug(
                    "An exception occurred during send message: " +
                    ex.getMessage());
            }
            // Stub failures and file errors all end here; the cause passes on only as text in the
            // new JMSException.
            if (null != exListener) {
                JMSException je = new JMSException(
                    "Cannot multicast message: " + ex.getMessage());
                if (logger.isDebugEnabled()) {
                    logger.debug("MulticastingJob will call exListener.onMulticastException: " + ex.getMessage());
                }
                exListener.onMulticastException(je, message);
            }
        }
    }

    /**
     * Derives the attachment directory from the message file path and records it in attachDir.
     * Returns its pattern-matching files ordered by the numeric second dot-part, or null when the
     * directory is absent or nothing matches.
     */
    private File[] getAttachFiles(
        int serverId,
        String messageId) {

        File[] attachFiles = null;

        String messageFilePath =
            MulticastUtils.getMessageFilePath(serverId, messageId, true);

        String attachDirPath =
            MulticastUtils.getAttachmentDirPath(messageFilePath);

        attachDir = new File(attachDirPath);

        if (attachDir.isDirectory()) {
            File[] files = attachDir.listFiles(ATTACH_FILENAME_FILTER);

            int fileCount = (null == files) ? 0 : files.length;
            if (fileCount > 0) {
                SortTable st = new SortTable(2);
                int rowCount = 0;
                for (int i = 0; i < fileCount; i++) {
                    try {
                        // Names whose second dot-part is not a number, such as hnm.a.3, are logged
                        // and left out, so rowCount can be below fileCount.
                        String[] sa = StringUtils.split(files[i].getName(), ".");
                        st.addRow(
                            new Object[] {
                                new Integer(sa[1]),
                                files[i] });
                        rowCount++;
                    }
                    catch (NumberFormatException nfe) {
                        logger.error("Invalid Attach Index Number: " + files[i]);
                    }
                }

                // Sorts on column 0, the parsed attachment index.
                st.sort(new int[] { 0 });

                // Only files with a numeric index have a row.
                attachFiles = new File[rowCount];
                // Rows are written back to front, so the array holds the sorted rows in reverse
                // order.
                for (int i = 0; i < rowCount; i++) {
                    SortTableRow row = st.getRow(i);
                    attachFiles[rowCount - i - 1] = (File)row.getColumn(1);
                }
            }
        }

        return attachFiles;
    }

    /**
     * Reads the third dot-part as the number of earlier failed sends: hnmA.3 gives 0, hnmA.3.2
     * gives 2, and a non-numeric third part also gives 0.
     */
    private int getFailedCount(File attFile) {
        int cnt = 0;
        String[] tokens = StringUtils.split(attFile.getName(), ".");
        if (null != tokens && tokens.length > 2) {
            try {
                cnt = Integer.parseInt(tokens[2]);
            }
            catch (Exception ex) {
            }
        }

        return cnt;
    }

    /**
     * Computes the Adler-32 value of len bytes of f from offset; run passes offset 0 and the
     * target's cached size, to compare against the target's checksum.
     */
    private static long getFileChecksumByAdler32(
        File f,
        long offset,
        long len) {

        Adler32DataChecksum adler32 = new Adler32DataChecksum();
        adler32.update(f, offset, len);
        return adler32.getValue();
    }
}
