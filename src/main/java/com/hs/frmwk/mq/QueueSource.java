/*
 * Serializable carrier of JMS connection settings that creates queue and topic connections on
 * demand. Each connection getter resolves its factory once, and the factory is then cached in a
 * field and reused. The factory comes either from a JNDI lookup of queueConnectionFactoryName,
 * using an explicit provider URL and initial-context factory when a URL is set, or, when useJndi
 * is false, from instantiating the class of that name. getDocumentPublishAgent lazily loads an
 * agent factory class in the same way and asks it for an agent on each call.
 */
package com.hs.frmwk.mq;

import com.hs.frmwk.dm.DocumentPublishAgent;
import com.hs.frmwk.dm.DocumentPublishAgentFactory;

import java.io.Serializable;
import java.util.Hashtable;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * 消息队列连接类，该类实现Serializable，
 * 可以序列化存储到JNDI，为JMS客户端使用
 *
 */

public class QueueSource implements Serializable {
	/**
	 * Static, so it is not part of the serialized state.
	 */
	static Logger logger = Logger.getLogger(QueueSource.class);	
	
	/** 消息队列连接工厂 */
	private QueueConnectionFactory queueConnectionFactory = null;	
	/** 消息主题连接工厂 */
	private TopicConnectionFactory topicConnectionFactory = null;	
	/** 是否使用JNDI进行连接查找，默认为true */
	private boolean useJndi = true;	
	/** JNDI初始化环境工厂，默认为null */
	private String jndiInitialContextFactory = null;
	/** jms服务器连接URL，默认为null */
	private String jndiProviderUrl = null;
	/** 连接工厂名,默认为JmsQueueConnectionFactory */
	private String queueConnectionFactoryName = "JmsQueueConnectionFactory";
	/** 确认模式，默认为客户自己确认 */
	private int ackMode = Session.CLIENT_ACKNOWLEDGE;                       
	/** 是否处于点对点模式，默认为false，即为发布与订阅模式 **/
	private boolean p2pMode = false;	
	/** 队列名，默认为queue1 */
	private String queueName = "queue1";	
	/** 发布与订阅名，默认为null */
	private String subscriptionName = null;	
	/** 从队列接收数据的超时时间，默认为1 */
	private long receiveTimeOut = 1l;	
	/** 从队列中接收到消息后转出为字符串时字符串的字节长度，默认为4 * 1024 */
	private int readBytesLength = 4 * 1024;	
	/** 是否可读，默认为true */
	private boolean readable = true;	
	/** 是否可写，默认为true */
	private boolean writable = true;	
	/** 传送模式，默认为非持久 */
	private int deliveryMode = DeliveryMode.NON_PERSISTENT;	
	/** 传送消息的优先级，默认为5 */
	private int priority = 5;
	/** 处理附件提供者地址 */
	private String attachPublishUrl = "";
	/** 提取附件处理代理的工厂类 */
	private String attachPublishAgentFactory = "";
	/** 附件处理代理工厂，首次使用时创建 */
	private DocumentPublishAgentFactory agentFactory = null;	
	// ---multicast---
	/** 是否支持多区域配置下的数据复制，默认为true */
	private boolean multicast = true;	
	/** multicast配置下本组件的节点Id，默认为0 */
	private int multicastId = 0;
				
	/**
	 * Read only while a factory is still uncached, so changing it after the first connection has
	 * no effect on that connection type.
	 */
	public void setUseJndi(boolean useJndi) {
		this.useJndi = useJndi;
	}
	
	public boolean getUseJndi() {
		return (this.useJndi);	
	}	
	
	/**
	 * Used only when jndiProviderUrl is non-empty; it is then passed as
	 * Context.INITIAL_CONTEXT_FACTORY.
	 */
	public void setJndiInitialContextFactory(String jndiInitialContextFactory) {
		this.jndiInitialContextFactory = jndiInitialContextFactory;	
	}
	
	public String getJndiInitialContextFactory() {
		return (this.jndiInitialContextFactory);	
	}						
	
	public void setJndiProviderUrl(String jndiProviderUrl) {
		this.jndiProviderUrl = jndiProviderUrl;	
	}

	public String getJndiProviderUrl() {
		return (this.jndiProviderUrl);	
	}
		
	/**
	 * One name serves both queue and topic factories: a JNDI name when useJndi is true, otherwise
	 * a fully qualified class name with a public no-argument constructor.
	 */
	public void setQueueConnectionFactoryName(String queueConnectionFactoryName) {
		this.queueConnectionFactoryName = queueConnectionFactoryName;	
	}

	public String getQueueConnectionFactoryName() {
		return (this.queueConnectionFactoryName);	
	}
			
	/**
	 * Holds a javax.jms.Session acknowledge constant such as Session.AUTO_ACKNOWLEDGE, not a
	 * string.
	 */
	public void setAckMode(int ackMode) {
		this.ackMode = ackMode;
	}
	
	public int getAckMode() {
		return (this.ackMode);
	}	
	
	public void setP2pMode(boolean p2pMode) {
		this.p2pMode = p2pMode;	
	}
	
	public boolean getP2pMode() {
		return (this.p2pMode);	
	}	
			
	public void setQueueName(String queueName) {
		this.queueName = queueName;	
	}
	
	public String getQueueName() {
		return (this.queueName);	
	}	
	
	public void setSubscriptionName(String subscriptionName) {
		this.subscriptionName = subscriptionName;	
	}
	
	public String getSubscriptionName() {
		return (this.subscriptionName);	
	}	
	
	public void setReceiveTimeOut(long receiveTimeOut) {
		this.receiveTimeOut = receiveTimeOut;
	}
	
	public long getReceiveTimeOut() {
		return (this.receiveTimeOut);
	}
	
	public void setReadBytesLength(int readBytesLength) {
		this.readBytesLength = readBytesLength;
	}
	
	public int getReadBytesLength() {
		return (this.readBytesLength);
	}
	
	public void setReadable(boolean readable) {
		this.readable = readable;	
	}
	
	public boolean getReadable() {
		return (this.readable);
	}
	
	public void setWritable(boolean writable) {
		this.writable = writable;	
	}
	
	public boolean getWritable() {
		return (this.writable);
	}
	
	/**
	 * Takes a DeliveryMode constant; the field default is NON_PERSISTENT.
	 */
	public void setDeliveryMode(int deliveryMode) {
		this.deliveryMode = deliveryMode;
	}
	
	public int getDeliveryMode() {
		return (this.deliveryMode);	
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}
	
	public int getPriority() {
		return (this.priority);	
	}
	
	/**
	 * Passed with subscriptionName to the agent factory on each getDocumentPublishAgent call.
	 */
	public void setAttachPublishUrl(String attachPublishUrl) {
		this.attachPublishUrl = attachPublishUrl;	
	}
	
	public String getAttachPublishUrl() {
		return (this.attachPublishUrl);	
	}
	
	/**
	 * Loaded as a class name only until agentFactory has been created; later changes are then
	 * ignored.
	 */
	public void setAttachPublishAgentFactory(String attachPublishAgentFactory) {
		this.attachPublishAgentFactory = attachPublishAgentFactory;	
	}
	
	public String getAttachPublishAgentFactory() {
		return (this.attachPublishAgentFactory);	
	}										
								
	public void setMulticast(boolean multicast) {
		this.multicast = multicast;	
	}
	
	public boolean getMulticast() {
		return (this.multicast);	
	}
			
	public void setMulticastId(int multicastId) {
		this.multicastId = multicastId;	
	}
	
	public int getMulticastId() {
		return (this.multicastId);	
	}
				
	/**
	 * Returns a new topic connection from the cached factory, resolving that factory on the first
	 * call; JNDI and lookup errors propagate to the caller, while reflection failures become a
	 * JMSException.
	 */
	public TopicConnection getTopicConnection() 
		throws JMSException, NamingException {
		TopicConnection connection = null;
		if(null==this.topicConnectionFactory) {
			if(this.useJndi){			
				Context context = null;
				// With no provider URL the default InitialContext is used, configured from the
				// environment such as jndi.properties or system properties.
				if(null!=jndiProviderUrl && !"".equals(jndiProviderUrl)) {
					Hashtable props = new Hashtable();	
					if(logger.isDebugEnabled() ) {
						logger.debug("Context.PROVIDER_URL: " + this.jndiProviderUrl);
						logger.debug("Context.INITIAL_CONTEXT_FACTORY: " + this.jndiInitialContextFactory);
					}
					props.put(Context.PROVIDER_URL, this.jndiProviderUrl);
			    	props.put(Context.INITIAL_CONTEXT_FACTORY,this.jndiInitialContextFactory);
			    	context = new InitialContext(props);
				} else {
					context = new InitialContext();	
				}
				// The queue factory name is reused for topics; a bound object that is not a
				// TopicConnectionFactory raises ClassCastException here.
				this.topicConnectionFactory = (TopicConnectionFactory)
					context.lookup(this.queueConnectionFactoryName);
			} else {				
				try {
					// The thread's context class loader is used, so the class must be visible to
					// the calling thread.
					ClassLoader cl = Thread.currentThread().getContextClassLoader();
					Class factoryClass = cl.loadClass(this.queueConnectionFactoryName);
					this.topicConnectionFactory = (TopicConnectionFactory) factoryClass.newInstance();						
				} catch (ClassNotFoundException cnfEx) {
		        	logger.error("Cannot find context classloader!", cnfEx);							
				} catch (InstantiationException insEx) {
		        	logger.error("Cannot instantiate topic connection factory!", insEx);							
				} catch (IllegalAccessException iacEx) {
		        	logger.error("Cannot instantiate queue connection factory!", iacEx);							
				} 
				// The three reflection errors are only logged above, leaving the field null; this
				// check turns that into a JMSException, and the next call tries again.
				if(null==this.topicConnectionFactory) {
					throw new JMSException("Cannot create topic connection factory: "
						+ this.queueConnectionFactoryName);
				}
			}
		}	
		// Each call creates a new connection; nothing here starts or closes it.
		connection = this.topicConnectionFactory.createTopicConnection();	
		return (connection);
	}
	
	/**
	 * Mirrors getTopicConnection with the queue factory, which is cached separately, so the first
	 * queue call and the first topic call each perform their own lookup or instantiation.
	 */
	public QueueConnection getQueueConnection() 
		throws JMSException, NamingException {
		QueueConnection connection = null;
		if(null==this.queueConnectionFactory) {
			if(this.useJndi){			
				Context context = null;
				if(null!=jndiProviderUrl && !"".equals(jndiProviderUrl)) {
					Hashtable props = new Hashtable();	
					if(logger.isDebugEnabled() ) {
						logger.debug("Context.PROVIDER_URL: " + this.jndiProviderUrl);
						logger.debug("Context.INITIAL_CONTEXT_FACTORY: " + this.jndiInitialContextFactory);
					}
					props.put(Context.PROVIDER_URL, this.jndiProviderUrl);
			    	props.put(Context.INITIAL_CONTEXT_FACTORY,this.jndiInitialContextFactory);
			    	context = new InitialContext(props);
				} else {
					context = new InitialContext();	
				}
				// A bound object of another type raises ClassCastException, which is not caught.
				this.queueConnectionFactory = (QueueConnectionFactory)
					context.lookup(this.queueConnectionFactoryName);
			} else {				
				try {
					ClassLoader cl = Thread.currentThread().getContextClassLoader();
					Class factoryClass = cl.loadClass(this.queueConnectionFactoryName);
					this.queueConnectionFactory = (QueueConnectionFactory) factoryClass.newInstance();						
				} catch (ClassNotFoundException cnfEx) {
		        	logger.error("Cannot find context classloader!", cnfEx);							
				} catch (InstantiationException insEx) {
		        	logger.error("Cannot instantiate queue connection factory!", insEx);							
				} catch (IllegalAccessException iacEx) {
		        	logger.error("Cannot instantiate queue connection factory!", iacEx);							
				} 
				// Null here only after a logged reflection error; a later call retries because the
				// field stays null.
				if(null==this.queueConnectionFactory) {
					throw new JMSException("Cannot create queue connection factory: "
						+ this.queueConnectionFactoryName);
				}
			}
		}	
		connection = this.queueConnectionFactory.createQueueConnection();	
		return (connection);
	}
	
	/**
	 * Returns an agent for attachPublishUrl and subscriptionName, or null when anything fails; the
	 * failure is logged without its exception.
	 */
	public DocumentPublishAgent getDocumentPublishAgent() {
		DocumentPublishAgent agent = null;
		try {
			// The factory is created once and kept; if loading fails the field stays null and the
			// next call tries again.
			if(null==this.agentFactory) {
				ClassLoader cl = Thread.currentThread().getContextClassLoader();
				Class clazz = cl.loadClass(this.attachPublishAgentFactory);
				this.agentFactory = (DocumentPublishAgentFactory)clazz.newInstance();		
			}
			// The factory gets a fresh request on each call, using the current URL and
			// subscription name.
			agent = agentFactory.getAgent(this.attachPublishUrl,this.subscriptionName);
		} catch(Exception ex) {
			logger.error("Cannot get document publish " +
				"agent: " + this.attachPublishAgentFactory);
		}  
		return (agent);
	}	
	
}
