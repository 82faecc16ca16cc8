package com.hs.frmwk.util;

import static org.junit.Assert.*;

import com.hs.frmwk.mq.QueueSource;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.naming.InitialContext;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class JmsUtilsTest {
    /**
     * broker.persistent=false keeps messages in memory only, and broker.useJmx=false stops the
     * broker registering with JMX.
     */
    static final String URL = "vm://jmsutils?broker.persistent=false&broker.useJmx=false";
    /**
     * Opened before the first test and closed after the last; nothing is ever sent or received on
     * it.
     */
    static Connection keep;

    /** A connection factory class named by a source that does not use JNDI. */
    public static class VmFactory extends ActiveMQConnectionFactory {
        public VmFactory() {
            super(URL);
        }
    }

    /** The vm:// broker starts with its first connection and stops with its last. */
    @BeforeClass
    public static void startBroker() throws Exception {
        keep = new ActiveMQConnectionFactory(URL).createConnection();
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        keep.close();
    }

    /**
     * Builds a source for ActiveMQ's JNDI context, in which the connection factory is bound as
     * "ConnectionFactory". A p2p value of true selects a queue and false a topic, and the 5000 ms
     * receive timeout makes a missing message end as null instead of a hang.
     */
    static QueueSource source(String url, String name, boolean p2p) {
        QueueSource qs = new QueueSource();
        qs.setJndiInitialContextFactory("org.apache.activemq.jndi.ActiveMQInitialContextFactory");
        qs.setJndiProviderUrl(url);
        qs.setQueueConnectionFactoryName("ConnectionFactory");
        qs.setQueueName(name);
        qs.setP2pMode(p2p);
        qs.setAckMode(Session.AUTO_ACKNOWLEDGE);
        qs.setReceiveTimeOut(5000);
        return qs;
    }

    @Test
    public void sendsAndReceivesBytesOnAQueue() throws Exception {
        QueueSource qs = source(URL, "jmsutils.queue", true);
        byte[] sent = new byte[10000];
        for (int i = 0; i < sent.length; i++) {
            // The cast wraps, so the body repeats the values 0..127 and then -128..-1 every 256
            // bytes.
            sent[i] = (byte) i;
        }
        JmsUtils.sendMessage(qs, sent);
        Message m = JmsUtils.receiveMessage(qs);
        assertArrayEquals(sent, JmsUtils.getBytesFromMessage(m));
        // A second read of the same message gives an empty array, because the first read consumed
        // the body.
        assertEquals(0, JmsUtils.getBytesFromMessage(m).length);

        qs.setReceiveTimeOut(200);
        long start = System.currentTimeMillis();
        assertNull(JmsUtils.receiveMessage(qs));
        // Comparing against 190 rather than 200 leaves room for clock granularity.
        assertTrue(System.currentTimeMillis() - start >= 190);

        // The forms on the caller's own session take delivery mode and priority from the source.
        qs.setPriority(8);
        QueueConnection conn = qs.getQueueConnection();
        // Messages reach a receiver only once its connection has been started.
        conn.start();
        QueueSession s = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue q = s.createQueue(qs.getQueueName());
        JmsUtils.sendMessage(qs, s, s.createSender(q), "q".getBytes());
        m = JmsUtils.receiveMessage(qs, s.createReceiver(q));
        assertEquals(8, m.getJMSPriority());
        // No delivery mode was set on qs, and the message is expected to arrive non-persistent.
        assertEquals(DeliveryMode.NON_PERSISTENT, m.getJMSDeliveryMode());
        assertArrayEquals("q".getBytes(), JmsUtils.getBytesFromMessage(m));
        conn.close();
    }

    @Test
    public void acknowledgesWhatItReceivesUnderClientAck() throws Exception {
        QueueSource qs = source(URL, "jmsutils.client", true);
        qs.setAckMode(Session.CLIENT_ACKNOWLEDGE);
        JmsUtils.sendMessage(qs, "a-1".getBytes());
        JmsUtils.sendMessage(qs, "a-2".getBytes());
        // Had a-1 not been acknowledged on receipt, it would be delivered again here instead of
        // a-2.
        assertArrayEquals("a-1".getBytes(), JmsUtils.getBytesFromMessage(JmsUtils.receiveMessage(qs)));
        assertArrayEquals("a-2".getBytes(), JmsUtils.getBytesFromMessage(JmsUtils.receiveMessage(qs)));
    }

    @Test
    public void keepsTopicMessagesForTheDurableSubscription() throws Exception {
        // A durable subscription needs a client id on the connection: the URL gives it.
        QueueSource qs = source(URL + "&jms.clientID=jmsutils", "jmsutils.topic", false);
        qs.setSubscriptionName("sub");
        qs.setReceiveTimeOut(200);
        // This first receive finds nothing, but it creates the durable subscription "sub", so that
        // "a", which is sent afterwards, is kept for it.
        assertNull(JmsUtils.receiveMessage(qs));
        JmsUtils.sendMessage(qs, "a".getBytes());
        qs.setReceiveTimeOut(5000);
        assertArrayEquals("a".getBytes(), JmsUtils.getBytesFromMessage(JmsUtils.receiveMessage(qs)));

        TopicConnection conn = qs.getTopicConnection();
        conn.start();
        TopicSession s = conn.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        Topic t = s.createTopic(qs.getQueueName());
        // The publisher is made with a null destination, so the topic is handed to sendMessage for
        // each send.
        JmsUtils.sendMessage(qs, s, t, s.createPublisher(null), "b".getBytes());
        // Opening a subscriber under the same name resumes the same durable subscription.
        Message m = JmsUtils.receiveMessage(qs, s.createDurableSubscriber(t, "sub"));
        assertArrayEquals("b".getBytes(), JmsUtils.getBytesFromMessage(m));
        conn.close();
    }

    @Test
    public void findsTheFactoryByClassNameOrInTheDefaultContext() throws Exception {
        // With useJndi false, the factory name is a class name, so VmFactory needs its public
        // no-argument constructor.
        QueueSource byClass = source("", "jmsutils.plain", true);
        byClass.setUseJndi(false);
        byClass.setQueueConnectionFactoryName(VmFactory.class.getName());
        JmsUtils.sendMessage(byClass, "c".getBytes());

        // Without a provider URL the factory is looked up in the framework's own JNDI.
        new InitialContext().rebind("jmsutils/factory", new VmFactory());
        QueueSource byName = source("", "jmsutils.plain", true);
        byName.setQueueConnectionFactoryName("jmsutils/factory");
        assertArrayEquals("c".getBytes(), JmsUtils.getBytesFromMessage(JmsUtils.receiveMessage(byName)));
    }
}
