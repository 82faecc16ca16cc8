/*
 * Checks that HNetFileConnection.sendAll returns false when a message cannot be fully delivered.
 * In the first case, one channel in a chain fails and the next one still writes its file. In the
 * second case, an attachment folder cannot be created, and the message's underscore-prefixed file
 * never appears.
 */
package com.hs.frmwk.hnet.transport.fs;

import static org.junit.Assert.*;

import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.StringHolder;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class HNetFileConnectionTest {

    /** A message that cannot be written, or whose attachment cannot be saved, is not sent. */
    @Test
    public void sendFailsWhenAChannelOrAnAttachmentCannotBeWritten() throws Exception {
        File dir = Files.createTempDirectory("hnetfile").toFile();
        // The first target's folder is missing; the second target is written and announced.
        HNetFileChannel missing = new HNetFileChannel(new File(dir, "none/m.tmp"));
        // setNext links a second channel after the failing one, so the same message is also
        // delivered to m.tmp in the temp folder.
        missing.setNext(new HNetFileChannel(new File(dir, "m.tmp")));
        HNetFileConnection conn = new HNetFileConnection();
        conn.setChannel(missing);
        conn.add(new StringHolder("text"));
        // The single failed channel makes the result false, even though the second channel
        // succeeds.
        assertFalse(conn.sendAll());
        assertTrue(new File(dir, "_m.tmp").exists());

        // A plain file holds the name of the attachment folder.
        File text = new File(dir, "text.txt");
        Files.write(text.toPath(), "text".getBytes());
        // A plain file now sits where a.tmp's attachment folder would go, so saving the HNetFile's
        // attachment fails.
        new File(dir, "a.tmp.d").createNewFile();
        conn.setChannel(new HNetFileChannel(new File(dir, "a.tmp")));
        conn.add(new HNetFile(text));
        assertFalse(conn.sendAll());
        // The absence of _a.tmp shows the message was not announced after its attachment failed.
        assertFalse(new File(dir, "_a.tmp").exists());
    }
}
