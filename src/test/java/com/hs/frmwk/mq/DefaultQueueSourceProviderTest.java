/*
 * Exercises DefaultQueueSourceProvider inside a SimpleContainer and the publish-agent lookup of
 * QueueSource. The container is built from an assembly descriptor and a config document. When it
 * starts, the provider turns each source element into a QueueSource and binds it in JNDI. The
 * tests read the resulting settings back through getters and one JNDI lookup. A second test builds
 * a source from the example config and opens two connections from it.
 */
package com.hs.frmwk.mq;

import static org.junit.Assert.*;

import com.hs.frmwk.container.simple.SimpleContainer;
import com.hs.frmwk.dm.DocumentPublishAgent;
import com.hs.frmwk.dm.DocumentPublishAgentFactory;
import com.hs.frmwk.xml.dom.Element;
import com.hs.frmwk.xml.dom.ParserImpl;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;

import javax.jms.QueueConnection;
import javax.naming.InitialContext;

import org.junit.Test;

public class DefaultQueueSourceProviderTest {

    /** The user's agent factory, named by attachPublishAgentFactory. */
    public static class AgentFactory implements DocumentPublishAgentFactory {
        /**
         * Records the URL and subscription it was given, so the test can see which QueueSource
         * values reached the factory.
         */
        public DocumentPublishAgent getAgent(String url, String subscriptionName) {
            Agent agent = new Agent();
            agent.made = url + " " + subscriptionName;
            return agent;
        }
    }

    /**
     * Holds only the text its factory built; the test casts the returned agent to this class to
     * read it.
     */
    static class Agent implements DocumentPublishAgent {
        String made;
    }

    /**
     * Parses an XML string with the framework's DOM parser and returns the root element.
     */
    static Element parse(String xml) throws Exception {
        ParserImpl p = new ParserImpl();
        p.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        return p.getDocumentElement();
    }

    /** Delivery mode 1 is non-persistent, 2 persistent; ack mode 2 is client, 3 dups-ok. */
    static String settings(QueueSource qs) {
        // Settings are joined with single spaces in a fixed order, so an empty setting shows as an
        // extra space.
        return qs.getJndiInitialContextFactory() + " " + qs.getJndiProviderUrl() + " "
                + qs.getQueueConnectionFactoryName() + " " + qs.getQueueName() + " " + qs.getSubscriptionName()
                + " " + qs.getDeliveryMode() + " " + qs.getAckMode() + " " + qs.getPriority() + " "
                + qs.getReceiveTimeOut() + " " + qs.getReadBytesLength() + " " + qs.getAttachPublishUrl() + " "
                + qs.getAttachPublishAgentFactory();
    }

    @Test
    public void configuresSourcesAndBindsThemInJndi() throws Exception {
        // The assembly names one block, queue-sources. The config gives it a default source named
        // main with every setting, and an unnamed second source that sets only ackMode.
        SimpleContainer container = new SimpleContainer(
                parse("<assembly><block name='queue-sources' class='" + DefaultQueueSourceProvider.class.getName()
                        + "'/></assembly>"),
                parse("<config><queue-sources default='main'><source name='main' resource='jms/main'>"
                        + "<jndiInitialContextFactory>F</jndiInitialContextFactory><jndiProviderUrl>vm://x</jndiProviderUrl>"
                        + "<queueConnectionFactoryName>CF</queueConnectionFactoryName><queueName>orders</queueName>"
                        + "<subscriptionName>sub</subscriptionName><deliveryMode>non-persistent</deliveryMode>"
                        + "<ackMode>client</ackMode><priority>9</priority><receiveTimeOut>250</receiveTimeOut>"
                        + "<readBytesLength>512</readBytesLength><attachPublishUrl>http://docs</attachPublishUrl>"
                        + "<attachPublishAgentFactory>" + AgentFactory.class.getName()
                        + "</attachPublishAgentFactory></source><source><ackMode>dups</ackMode></source>"
                        + "</queue-sources></config>"));
        // Sources are created and bound in JNDI during start, so lookups only work after this
        // call.
        container.start();

        // The descriptor names the service that the container serves the provider as.
        QueueSourceProvider provider = (QueueSourceProvider) container.lookup(QueueSourceProvider.class.getName());
        QueueSource main = provider.getDefaultQueueSource();
        // The default attribute picks main, and the provider returns the same object by name.
        assertSame(main, provider.getQueueSource("main"));
        // The words map to numbers: non-persistent becomes delivery mode 1 and client becomes ack
        // mode 2.
        assertEquals("F vm://x CF orders sub 1 2 9 250 512 http://docs " + AgentFactory.class.getName(),
                settings(main));
        // An unnamed source is named and bound by its index, with the default settings.
        QueueSource second = provider.getQueueSource("name1");
        // Reading the expected string in order: empty factory and URL, connection factory
        // JmsQueueConnectionFactory, empty queue and subscription, delivery 2, ack 3 from dups,
        // priority 5, timeout 1, read length 4096, and empty attach URL and agent factory.
        assertEquals("  JmsQueueConnectionFactory   2 3 5 1 4096  ", settings(second));
        // An unknown name returns null rather than throwing.
        assertNull(provider.getQueueSource("none"));

        // A new InitialContext sees the bindings made during start: main under its resource
        // attribute, and the second source under queuesource1.
        InitialContext ctx = new InitialContext();
        assertSame(main, ctx.lookup("jms/main"));
        assertSame(second, ctx.lookup("queuesource1"));
        // The provider itself is also bound, under its interface name.
        assertSame(provider, ctx.lookup(QueueSourceProvider.class.getName()));
    }

    @Test
    public void theExampleSourceTakesTwoConnections() throws Exception {
        ParserImpl example = new ParserImpl();
        // The example config takes the place of the inline config; the assembly is the same.
        example.parse(new FileInputStream("example/config.xml"));
        SimpleContainer container = new SimpleContainer(parse("<assembly><block name='queue-sources' class='"
                + DefaultQueueSourceProvider.class.getName() + "'/></assembly>"), example.getDocumentElement());
        container.start();
        QueueSource qs = ((QueueSourceProvider) container.lookup(QueueSourceProvider.class.getName()))
                .getDefaultQueueSource();
        // Two connections are taken from the same source and are both open and started together.
        QueueConnection first = qs.getQueueConnection();
        QueueConnection second = qs.getQueueConnection();
        first.start();
        second.start();
        // The connections are closed in the reverse order of opening.
        second.close();
        first.close();
    }

    @Test
    public void handsOutTheUsersPublishAgent() {
        QueueSource qs = new QueueSource();
        qs.setAttachPublishUrl("http://docs");
        qs.setSubscriptionName("sub");
        qs.setAttachPublishAgentFactory(AgentFactory.class.getName());
        // The factory class is loaded by name and its getAgent receives the attach URL and
        // subscription name.
        assertEquals("http://docs sub", ((Agent) qs.getDocumentPublishAgent()).made);
        // The factory is made once and kept.
        qs.setAttachPublishAgentFactory("no.such.Factory");
        assertNotNull(qs.getDocumentPublishAgent());

        // On a fresh source, a factory name that loads no class gives a null agent rather than an
        // exception.
        QueueSource bad = new QueueSource();
        bad.setAttachPublishAgentFactory("no.such.Factory");
        assertNull(bad.getDocumentPublishAgent());
    }
}
