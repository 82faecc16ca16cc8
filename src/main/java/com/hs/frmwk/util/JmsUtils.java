/*
 * Sends and receives byte payloads over JMS, using a point-to-point queue or a publish/subscribe
 * topic as the QueueSource's p2p mode selects on each call. Each of the two qs-only methods opens
 * a connection from qs, starts it, creates a non-transacted session with the ack mode from qs, and
 * builds a receiver, durable subscriber, sender or publisher on the destination named by
 * getQueueName. It does one operation through the lower-level overloads, then closes endpoint,
 * session and connection in that order. Nothing is kept between calls, so each message pays for a
 * full connection setup and teardown. getBytesFromMessage turns a received BytesMessage back into
 * a byte array.
 */
package com.hs.frmwk.util;

import com.hs.frmwk.mq.QueueSource;

import java.io.ByteArrayOutputStream;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * JMS 操作类.
 */
public class JmsUtils {

    //<editor-fold defaultstate="collapsed">//description="声明">

    /**
     * 日志操作对象.
     */
    static Logger logger = Logger.getLogger(JmsUtils.class);

    /**
     * 缓冲区长度.
     */
    public static final int BUFFER_LEN = 4096;

    //</editor-fold>

    //<editor-fold defaultstate="collapsed">//description="消息处理方法">

    /**
     * 接收消息.
     *
     * @param qs       队列配置来源.
     * @param receiver 消息接收端.
     * @return 接收到的消息对象, 如果在指定时间内无消息, 则返回 null.
     * @throws javax.jms.JMSException 消息传输错误.
     */
    public static Message receiveMessage(QueueSource qs, QueueReceiver receiver)
            throws JMSException, NamingException {
        // The timeout from qs is in milliseconds, and receive returns null once it passes with
        // nothing delivered; under JMS a timeout of 0 blocks with no limit.
        return receiver.receive(qs.getReceiveTimeOut());
    }

    /**
     * 接收消息.
     *
     * @param qs         队列配置来源.
     * @param subscriber 消息接收端.
     * @return 接收到的消息对象, 如果在指定时间内无消息, 则返回 null.
     * @throws javax.jms.JMSException 消息传输错误.
     */
    public static Message receiveMessage(QueueSource qs, TopicSubscriber subscriber)
            throws JMSException, NamingException {
        return subscriber.receive(qs.getReceiveTimeOut());
    }

    /**
     * 接收消息. P2P 还是 Pub/Sub 由队列配置来源的 p2pMode 决定.
     *
     * @param qs 队列配置来源.
     * @return 接收到的消息对象, 如果在指定时间内无消息, 则返回 null.
     * @throws javax.jms.JMSException 消息传输错误.
     */
    public static Message receiveMessage(QueueSource qs)
            throws JMSException, NamingException {
        Message msg = null;

        // The mode is read from qs on every call, so a QueueSource whose mode changes switches
        // between queue and topic on the next call.
        if (qs.getP2pMode()) { //P2P
            QueueConnection conn = null;
            QueueSession session = null;
            QueueReceiver receiver = null;

            try {
                conn = qs.getQueueConnection();
                // JMS delivers no messages to a consumer until its connection is started; without
                // this the receive below would just wait out the timeout and return null.
                conn.start();
                // Non-transacted, so nothing has to be committed; the acknowledge mode is taken
                // from qs. Under client ack the message is acknowledged before the session closes;
                // JMS ignores acknowledge under the other modes.
                session = conn.createQueueSession(false, qs.getAckMode());
                Queue queue = session.createQueue(qs.getQueueName());
                receiver = session.createReceiver(queue);
                msg = receiveMessage(qs, receiver);
                if (null != msg) {
                    msg.acknowledge();
                }
            } catch (JMSException e) {
                // Both exception types are rethrown unchanged; the finally block still releases
                // whatever was created before the failure.
                throw e;
            } catch (NamingException e) {
                throw e;
            } finally {
                // Resources are closed in reverse order of creation, each in its own try so one
                // failed close does not skip the rest. Close errors are dropped, so an exception
                // from the try body is the one the caller sees.
                if (null != receiver) {
                    try {
                        receiver.close();
                    } catch (Exception ce) {
                        //nothing
                    }
                }
                if (null != session) {
                    try {
                        session.close();
                    } catch (Exception ce) {
                        //nothing
                    }
                }
                if (null != conn) {
                    try {
                        conn.close();
                    } catch (Exception ce) {
                        //nothing
                    }
                }
            }
        } else { //Pub/Sub 模式
            TopicConnection conn = null;
            TopicSession session = null;
            TopicSubscriber subscriber = null;
            Topic topic = null;

            try {
                conn = qs.getTopicConnection();
                conn.start();
                // The topic session follows the same non-transacted, qs-driven acknowledge rules
                // as the queue branch.
                session = conn.createTopicSession(false, qs.getAckMode());
                topic = session.createTopic(qs.getQueueName());
                // A durable subscription outlives this subscriber's close, so messages published
                // between calls are held and returned by a later call that uses the same
                // subscription name.
                subscriber = session.createDurableSubscriber(topic, qs.getSubscriptionName());
                msg = receiveMessage(qs, subscriber);
                if (null != msg) {
                    msg.acknowledge();
                }
            } catch (JMSException e) {
                throw e;
            } catch (NamingException e) {
                throw e;
            } finally {
                if (null != subscriber) {
                    try {
                        subscriber.close();
                    } catch (Exception ce) {
                        //nothing
                    }
                }
                if (null != session) {
                    try {
                        session.close();
                    } catch (Exception ce) {
                        //nothing
                    }
                }
                if (null != conn) {
                    try {
                        conn.close();
                    } catch (Exception ce) {
                        //nothing
                    }
                }
            }
        }

        // Null when the timeout passed with no message. Otherwise the message has already been
        // acknowledged and its resources closed, and only its body is read afterwards.
        return msg;
    }

    /**
     * 发送消息.
     *
     * @param qs      队列配置来源.
     * @param session 消息 Session.
     * @param sender  消息发送端.
     * @param bytes   消息字节数组.
     * @throws javax.jms.JMSException 消息传输错误.
     */
    public static void sendMessage(QueueSource qs, QueueSession session, QueueSender sender, byte[] bytes)
            throws JMSException, NamingException {
        BytesMessage msg = session.createBytesMessage();
        // The whole array is written as the body, so a zero-length array sends an empty
        // BytesMessage. A null array fails on bytes.length before anything is sent.
        msg.writeBytes(bytes, 0, bytes.length);
        // The final 0L is the time-to-live, and under JMS zero means the message never expires.
        // Delivery mode and priority come from qs.
        sender.send(msg, qs.getDeliveryMode(), qs.getPriority(), 0L);
    }

    /**
     * 发送消息.
     *
     * @param qs        队列配置来源.
     * @param session   消息 Session.
     * @param topic     消息主题.
     * @param publisher 消息发布端.
     * @param bytes     消息字节数组.
     * @throws javax.jms.JMSException 消息传输错误.
     */
    public static void sendMessage(QueueSource qs, TopicSession session, Topic topic,
                                   TopicPublisher publisher, byte[] bytes)
            throws JMSException, NamingException {
        BytesMessage msg = session.createBytesMessage();
        msg.writeBytes(bytes, 0, bytes.length);
        // Same as the queue overload: publishes to the given topic with persistence and priority
        // from qs and a time-to-live of 0, meaning no expiry.
        publisher.publish(topic, msg, qs.getDeliveryMode(), qs.getPriority(), 0L);
    }

    /**
     * 发送消息.
     *
     * @param qs    队列配置来源.
     * @param bytes 消息字节数组.
     * @throws javax.jms.JMSException 消息传输错误.
     */
    public static void sendMessage(QueueSource qs, byte[] bytes)
            throws JMSException, NamingException {
        if (qs.getP2pMode()) { //P2P
            QueueConnection conn = null;
            QueueSession session = null;
            QueueSender sender = null;

            try {
                conn = qs.getQueueConnection();
                conn.start();
                // Because the session is non-transacted, the send below takes effect when it
                // returns and needs no commit before the session is closed.
                session = conn.createQueueSession(false, qs.getAckMode());
                Queue queue = session.createQueue(qs.getQueueName());
                sender = session.createSender(queue);
                sendMessage(qs, session, sender, bytes);
            } catch (JMSException e) {
                throw e;
            } catch (NamingException e) {
                throw e;
            } finally {
                if (null != sender) {
                    try {
                        sender.close();
                    } catch (Exception ce) {
                        //nothing
                    }
                }
                if (null != session) {
                    try {
                        session.close();
                    } catch (Exception ce) {
                        //nothing
                    }
                }
                if (null != conn) {
                    try {
                        conn.close();
                    } catch (Exception ce) {
                        //nothing
                    }
                }
            }
        } else { //Pub/Sub 模式
            TopicConnection conn = null;
            TopicSession session = null;
            TopicPublisher publisher = null;
            Topic topic = null;

            try {
                conn = qs.getTopicConnection();
                conn.start();
                session = conn.createTopicSession(false, qs.getAckMode());
                topic = session.createTopic(qs.getQueueName());
                publisher = session.createPublisher(topic);
                // Only the topic's current subscribers, durable subscriptions included, receive
                // what is published here.
                sendMessage(qs, session, topic, publisher, bytes);
            } catch (JMSException e) {
                throw e;
            } catch (NamingException e) {
                throw e;
            } finally {
                if (null != publisher) {
                    try {
                        publisher.close();
                    } catch (Exception ce) {
                        //nothing
                    }
                }
                if (null != session) {
                    try {
                        session.close();
                    } catch (Exception ce) {
                        //nothing
                    }
                }
                if (null != conn) {
                    try {
                        conn.close();
                    } catch (Exception ce) {
                        //nothing
                    }
                }
            }
        }
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed">//description="消息对象-> 字节数组">

    /**
     * 取字节字节数组数据.
     *
     * @param message 字节消息对象.
     * @return byte[] 字节消息的字节数组.
     * @throws javax.jms.JMSException 消息传输错误.
     */
    public static byte[] getBytesFromMessage(Message message)
            throws JMSException, NamingException {
        byte[] msgBytes = null;
        ByteArrayOutputStream baos = null;

        try {
            baos = new ByteArrayOutputStream(BUFFER_LEN);
            byte[] bytes = new byte[BUFFER_LEN];

            // Any message that is not a BytesMessage fails this cast with a ClassCastException,
            // which the JMSException catch below does not intercept.
            BytesMessage msg = (BytesMessage) message;
            // readBytes continues from the body's current read position and returns -1 at the end.
            // For example, a 10000-byte body is read as 4096, 4096 and 1808 bytes, and the next
            // call returns -1.
            int readLen = msg.readBytes(bytes, BUFFER_LEN);
            while (-1 != readLen) {
                baos.write(bytes, 0, readLen);
                readLen = msg.readBytes(bytes, BUFFER_LEN);
            }

            // An empty body never enters the loop and yields a zero-length array, not null.
            msgBytes = baos.toByteArray();
        } catch (JMSException e) {
            throw e;
        } finally {
            if (null != baos) {
                try {
                    // Closing a ByteArrayOutputStream has no effect; toByteArray above has already
                    // copied the data.
                    baos.close();
                } catch (Exception ce) {
                    //nothing
                }
            }
        }

        return msgBytes;
    }

    //</editor-fold>
}
