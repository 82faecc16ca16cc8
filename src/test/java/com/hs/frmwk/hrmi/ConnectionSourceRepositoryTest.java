/*
 * Loads the example server list into ConnectionSourceRepository and checks the sources built from
 * it. Synchronous lookups by id return TCP sources with their ports. An asynchronous lookup with
 * several ids returns a chain of sources. The transport factory turns that chain into a matching
 * chain of fast-file channels, one per id, with their folders under the given directory.
 */
package com.hs.frmwk.hrmi;

import static org.junit.Assert.*;

import com.hs.frmwk.hnet.transport.HNetChannel;
import com.hs.frmwk.hnet.transport.HNetTransportFactory;
import com.hs.frmwk.hnet.transport.fastfs.HNetFastFileChannel;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ConnectionSourceRepositoryTest {

    /** Loads the example server list and builds the sync sources and the async file-channel chain. */
    @Test
    public void chainsFromTheServerList() throws Exception {
        File dir = Files.createTempDirectory("multicast").toFile();
        // The first argument is the working directory for the file channels; the second is the
        // server list to read.
        ConnectionSourceRepository.loadMulticastInformation(dir.getPath(), "example/srvinfos.xml.example");

        // Id 0 with true yields a single-port TcpConnectionSource; id 1 yields a source with three
        // ports.
        ConnectionSource sync0 = ConnectionSourceRepository.getConnectionSource(0, true);
        assertEquals(9030, ((TcpConnectionSource) sync0).getPort());
        ConnectionSource sync1 = ConnectionSourceRepository.getConnectionSource(1, true);
        assertEquals(3, ((MultipleTcpConnectionSource) sync1).getPorts().length);

        // Passing ids 0 and 1 with false gives the first source, whose getNext is the source for
        // id 1.
        ConnectionSource cs = ConnectionSourceRepository.getConnectionSource(new int[] { 0, 1 }, false);
        assertEquals(2, cs.getType());
        assertEquals(1, cs.getNext().getId());
        // The channel chain follows the source chain: target 0, then target 1, then null.
        HNetChannel channel = HNetTransportFactory.getFactory().getTransport(cs).getChannel();
        assertEquals(0, ((HNetFastFileChannel) channel).getTargetId());
        assertEquals(1, ((HNetFastFileChannel) channel.getNext()).getTargetId());
        assertNull(channel.getNext().getNext());
        // Building the chain creates the out/1 folder under the working directory.
        assertTrue(new File(dir, "out/1").isDirectory());
    }
}
