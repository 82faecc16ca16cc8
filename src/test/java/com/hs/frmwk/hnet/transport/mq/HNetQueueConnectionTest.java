/*
 * Sends a stub command through a QueueSource on an in-memory ActiveMQ broker, then reads the raw
 * JMS message back. A StubBase given a QueueConnectionSource builds an HNetQueueConnection. That
 * transport places the command id, a size field and the marshalled parameters in one message. The
 * test parses that layout byte by byte and confirms no second message was posted.
 */
package com.hs.frmwk.hnet.transport.mq;

import static org.junit.Assert.*;

import com.hs.frmwk.hnet.IntHolder;
import com.hs.frmwk.hnet.StringHolder;
import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.hnet.util.NumberUtils;
import com.hs.frmwk.hrmi.QueueConnectionSource;
import com.hs.frmwk.hrmi.StubBase;
import com.hs.frmwk.mq.QueueSource;
import com.hs.frmwk.util.JmsUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;

import javax.jms.Connection;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.Test;

public class HNetQueueConnectionTest {

    @Test
    public void postsAStubCallAsOneMessageOnTheSourcesQueue() throws Exception {
        String url = "vm://hnetqueue?broker.persistent=false&broker.useJmx=false";
        // The vm:// broker stops with its last connection; this one keeps it up between calls.
        Connection keep = new ActiveMQConnectionFactory(url).createConnection();
        QueueSource qs = new QueueSource();
        qs.setJndiInitialContextFactory("org.apache.activemq.jndi.ActiveMQInitialContextFactory");
        qs.setJndiProviderUrl(url);
        qs.setQueueConnectionFactoryName("QueueConnectionFactory");
        qs.setQueueName("hnet.commands");
        qs.setP2pMode(true);
        qs.setAckMode(Session.AUTO_ACKNOWLEDGE);
        qs.setReceiveTimeOut(5000);
        // The source reports type 2 with the settings made so far; multicast is turned off only
        // after this check.
        assertEquals(2, new QueueConnectionSource(qs).getType());
        qs.setMulticast(false);

        StubBase stub = new StubBase();
        stub.setConnectionSource(new QueueConnectionSource(qs));
        HNetTransport trans = stub.createTransport();
        assertTrue(trans instanceof HNetQueueConnection);
        trans.setCommandId(1234);
        trans.add(new IntHolder(77));
        trans.add(new StringHolder("hello"));
        // sendAll(true) must return true for the whole command to count as posted;
        // releaseTransport then hands the transport back to the stub.
        assertTrue(trans.sendAll(true));
        stub.releaseTransport();

        // Read back as HNetFileConsumer reads a command file: id, total size, parameters.
        byte[] body = JmsUtils.getBytesFromMessage(JmsUtils.receiveMessage(qs));
        // The first four bytes hold the command id as decimal text, for example "1234".
        assertEquals(1234, Integer.parseInt(new String(body, 0, 4)));
        // Byte 4 is skipped, and bytes 5 to 8 give the total size of the parameter block.
        int totalSize = NumberUtils.toDecimalNumber(Arrays.copyOfRange(body, 5, 9));
        // The size counts every byte after the nine-byte header. For example, a 30-byte body must
        // report 21.
        assertEquals(body.length - 9, totalSize);
        // The parameters are unmarshalled in the order they were added: the IntHolder first, then
        // the StringHolder.
        InputStream params = new ByteArrayInputStream(body, 9, totalSize);
        IntHolder i = new IntHolder();
        i.unmarshal(params);
        StringHolder s = new StringHolder();
        s.unmarshal(params);
        assertEquals(77, i.getValue());
        assertEquals("hello", s.getValue());
        // A short timeout makes the empty-queue check quick; null proves the call produced exactly
        // one message.
        qs.setReceiveTimeOut(100);
        assertNull(JmsUtils.receiveMessage(qs));
        keep.close();
    }
}
