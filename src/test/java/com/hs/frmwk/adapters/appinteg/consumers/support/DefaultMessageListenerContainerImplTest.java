/*
 * Runs DefaultMessageListenerContainerImpl against an in-memory ActiveMQ broker and checks how
 * messages reach a MessageListenerAdapter delegate. The first test sends three byte messages
 * through QueueSource and JmsUtils and captures the container's log4j output. It checks that a
 * rollback-only exception is logged at DEBUG while any other listener failure is logged at ERROR.
 * The second test sends a MapMessage straight through JMS and checks that the delegate's Map
 * handler gets its contents.
 */
package com.hs.frmwk.adapters.appinteg.consumers.support;

import static org.junit.Assert.*;

import com.hs.frmwk.mq.QueueSource;
import com.hs.frmwk.util.JmsUtils;

import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.jms.Connection;
import javax.jms.MapMessage;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.commons.logging.impl.Log4JLogger;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;
import org.springframework.jms.listener.adapter.MessageListenerAdapter;
import org.springframework.jms.support.JmsAccessor;

public class DefaultMessageListenerContainerImplTest {
    /**
     * Synchronized because the listener thread adds to it while the test thread reads its size.
     */
    static final List handled = Collections.synchronizedList(new ArrayList());

    /** Takes message bodies; two of them make it throw. */
    public static class Delegate extends MessageDelegateBase {
        /**
         * Receives the body as bytes and records the text before throwing, so messages that fail
         * are still counted.
         */
        public void handleMessage(byte[] bytes) {
            String text = new String(bytes);
            handled.add(text);
            if ("rollback".equals(text)) {
                throw new MessageRollbackOnlyException("rolled back on purpose");
            } else if ("fail".equals(text)) {
                throw new IllegalStateException("broken");
            }
        }
    }

    /**
     * MULTILINE lets ^ and $ match at each line of the captured log, so one log line can be
     * checked on its own even when a stack trace follows it.
     */
    static boolean found(String regex, StringWriter log) {
        return Pattern.compile(regex, Pattern.MULTILINE).matcher(log.toString()).find();
    }

    @Test
    public void deliversToTheDelegateAndLogsRollbacksAtDebugOnly() throws Exception {
        // The broker is non-persistent and runs without JMX inside this JVM. The same URL is given
        // to the container and to the JNDI lookup below, so both use one broker.
        String url = "vm://listener?broker.persistent=false&broker.useJmx=false";
        Logger log = Logger.getLogger(DefaultMessageListenerContainerImpl.class);
        // DEBUG is needed to see the rollback line; the appender writes each event as the level, a
        // space and the message, which the regexes below expect.
        log.setLevel(Level.DEBUG);
        StringWriter out = new StringWriter();
        WriterAppender appender = new WriterAppender(new PatternLayout("%p %m%n"), out);
        log.addAppender(appender);

        DefaultMessageListenerContainerImpl container = new DefaultMessageListenerContainerImpl();
        // Spring's commons-logging may be bound elsewhere; the container logs to log4j here.
        Field logger = JmsAccessor.class.getDeclaredField("logger");
        logger.setAccessible(true);
        logger.set(container, new Log4JLogger(log));
        container.setConnectionFactory(new ActiveMQConnectionFactory(url));
        container.setDestinationName("listener.queue");
        container.setMessageListener(new MessageListenerAdapter(new Delegate()));
        // Keeps each blocking receive short so the container can stop promptly on shutdown.
        container.setReceiveTimeout(100);
        // afterPropertiesSet prepares the container and has to run before start.
        container.afterPropertiesSet();
        container.start();
        try {
            QueueSource qs = new QueueSource();
            qs.setJndiInitialContextFactory("org.apache.activemq.jndi.ActiveMQInitialContextFactory");
            qs.setJndiProviderUrl(url);
            // "ConnectionFactory" is the name under which ActiveMQ's JNDI context offers its
            // connection factory.
            qs.setQueueConnectionFactoryName("ConnectionFactory");
            qs.setQueueName("listener.queue");
            qs.setP2pMode(true);
            qs.setAckMode(Session.AUTO_ACKNOWLEDGE);
            JmsUtils.sendMessage(qs, "rollback".getBytes());
            JmsUtils.sendMessage(qs, "fail".getBytes());
            JmsUtils.sendMessage(qs, "ok".getBytes());
            // Waits at most 100 × 100 ms = 10 s and ends early once all three messages are handled
            // and the ERROR for "broken" is in the log, since that line can be written after the
            // delegate returns.
            for (int i = 0; i < 100 && (handled.size() < 3 || !found("broken", out)); i++) {
                Thread.sleep(100);
            }
        } finally {
            container.shutdown();
            log.removeAppender(appender);
            // A null level makes the logger inherit from its parent again, so the DEBUG setting
            // does not leak into later tests.
            log.setLevel(null);
        }
        // Each message reached the delegate in send order, whether or not it threw.
        assertEquals("[rollback, fail, ok]", handled.toString());
        // The ERROR line has to start with the listener failure text and end with the exception's
        // message.
        assertTrue(found("^ERROR Execution of JMS message listener failed: .*broken$", out));
        assertTrue(found("^DEBUG .*rolled back on purpose$", out));
        // The rollback may appear only at DEBUG, never at ERROR.
        assertFalse(found("^ERROR .*rolled back", out));
    }

    /** Takes maps only. */
    public static class MapDelegate extends MessageDelegateBase {
        /**
         * Volatile because the listener thread sets it while the test thread polls it.
         */
        volatile Map map;

        public void handleMessage(Map map) {
            this.map = map;
        }
    }

    @Test
    public void handsAMapMessageToTheDelegatesMapHandler() throws Exception {
        ActiveMQConnectionFactory factory =
                new ActiveMQConnectionFactory("vm://maps?broker.persistent=false&broker.useJmx=false");
        // The connection is used only to send, which does not need it to be started.
        Connection conn = factory.createConnection();
        MapDelegate delegate = new MapDelegate();
        DefaultMessageListenerContainerImpl container = new DefaultMessageListenerContainerImpl();
        container.setConnectionFactory(factory);
        container.setDestinationName("maps.queue");
        container.setMessageListener(new MessageListenerAdapter(delegate));
        container.afterPropertiesSet();
        container.start();
        try {
            Session s = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MapMessage m = s.createMapMessage();
            m.setString("k", "v");
            s.createProducer(s.createQueue("maps.queue")).send(m);
            // Waits up to 50 × 100 ms = 5 s for the listener to set the map.
            for (int i = 0; i < 50 && null == delegate.map; i++) {
                Thread.sleep(100);
            }
        } finally {
            container.shutdown();
            conn.close();
        }
        // The adapter turned the MapMessage into a java.util.Map, so the Map overload of
        // handleMessage was called.
        assertEquals("{k=v}", String.valueOf(delegate.map));
    }
}
