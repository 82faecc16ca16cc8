/*
 * Builds named QueueSource objects from an Avalon configuration and hands them out by name.
 * configure picks the configuration: either one fetched from ConfigurationRepository through the
 * substituted "extern" attribute, or the inline one. It turns each child element into a
 * QueueSource stored in sourceMap and rebinds each under its resource name in the default JNDI
 * context. initialize binds the provider itself into JNDI under the QueueSourceProvider interface
 * name. The lookup methods only read sourceMap, so configure must run first; before that they
 * return null.
 */
package com.hs.frmwk.mq;

import com.hs.frmwk.AbstractAvalonComponent;
import com.hs.frmwk.server.config.ConfigurationRepository;
import com.hs.frmwk.util.StringUtils;

import java.util.HashMap;

import javax.jms.DeliveryMode;
import javax.jms.Session;
import javax.naming.InitialContext;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.log4j.Logger;

/**
 * 默认的QueueSource提供器，
 * 通过配置文件获得相关配置参数
 *
 */

public class DefaultQueueSourceProvider extends AbstractAvalonComponent
implements QueueSourceProvider, Configurable, Initializable, Serviceable {	
	/**
	 * Logs under the QueueSourceProvider interface's category rather than this class.
	 */
	static Logger logger = Logger.getLogger(QueueSourceProvider.class);	
	
	/** 保存具体的消息队列配置信息 */
	private HashMap sourceMap = null;
	/**
	 * Read from the required "default" attribute; getAttribute without a fallback throws
	 * ConfigurationException when it is missing, so configure fails before any source is built.
	 */
	private String defaultSourceName = null;
				
	public void configure(final Configuration defConfiguration) 
		throws ConfigurationException {	
		Configuration configuration = null;
		// An empty or absent "extern" attribute means the inline configuration is used as is.
		String systemId = StringUtils.replaceByProperties(
			defConfiguration.getAttribute("extern",""));
		if(!"".equals(systemId)) {
			configuration = 
				ConfigurationRepository.getConfiguration(systemId,defConfiguration.getName());
		}
		// Also covers a repository lookup that finds nothing for the system id and element name,
		// which falls back to the inline configuration.
		if(null==configuration) {
			configuration = defConfiguration;
		}                               
		// A fresh map is made on each call, so calling configure again drops every earlier source.
		sourceMap = new HashMap();		
		
		InitialContext context = null;
		// Failure to get a JNDI context is only logged: sources are still built and mapped, but
		// none are bound.
		try {                            
			context = new InitialContext();
		} catch(Exception ex) {
			logger.warn("Cannot bind object to inital context!", ex);
		}
		defaultSourceName = configuration.getAttribute("default");
		Configuration[] sourceConfs = configuration.getChildren();
		final int sourceConfsCount = sourceConfs.length;
		for(int i=0; i!=sourceConfsCount; i++) {
			Configuration sourceConf = sourceConfs[i];
			// Missing attributes fall back to position-based names, e.g. the third child (i = 2)
			// becomes "name2" bound at "queuesource2"; a repeated name replaces the earlier map
			// entry.
			String name = sourceConf.getAttribute("name","name" + i);
			String resource = sourceConf.getAttribute("resource","queuesource" + i);
			String jndiInitialContextFactory = sourceConf.getChild("jndiInitialContextFactory").getValue("");
			String jndiProviderUrl = sourceConf.getChild("jndiProviderUrl").getValue("");
			String queueConnectionFactoryName = sourceConf.getChild("queueConnectionFactoryName").getValue("JmsQueueConnectionFactory");
			String queueName = sourceConf.getChild("queueName").getValue("");
			String subscriptionName = sourceConf.getChild("subscriptionName").getValue("");
			// Not read from the configuration, so every source is both readable and writable.
			boolean readable = true;
			boolean writable = true;
			String deliveryMode = sourceConf.getChild("deliveryMode").getValue("persistent");
			String ackMode = sourceConf.getChild("ackMode").getValue("auto");
			int priority = sourceConf.getChild("priority").getValueAsInteger(5);
			long receiveTimeOut = sourceConf.getChild("receiveTimeOut").getValueAsLong(1);
			int readBytesLength = sourceConf.getChild("readBytesLength").getValueAsInteger(4 * 1024);
			String attachPublishUrl = sourceConf.getChild("attachPublishUrl").getValue("");
			String attachPublishAgentFactory = sourceConf.getChild("attachPublishAgentFactory").getValue("");
			QueueSource source = new QueueSource();
			source.setJndiInitialContextFactory(jndiInitialContextFactory);
			source.setJndiProviderUrl(jndiProviderUrl);
			source.setQueueConnectionFactoryName(queueConnectionFactoryName);
			source.setQueueName(queueName);
			source.setSubscriptionName(subscriptionName);
			source.setReadable(readable);
			source.setWritable(writable);
			// Only the exact string "persistent" selects PERSISTENT; any other value, including a
			// different letter case, gives NON_PERSISTENT.
			source.setDeliveryMode("persistent".equals(deliveryMode)?
				DeliveryMode.PERSISTENT:DeliveryMode.NON_PERSISTENT);			
			// "auto" and "client" map to their Session modes; any other text falls through to
			// DUPS_OK_ACKNOWLEDGE.
			source.setAckMode("auto".equals(ackMode) ? Session.AUTO_ACKNOWLEDGE : 
				("client".equals(ackMode) ? Session.CLIENT_ACKNOWLEDGE : Session.DUPS_OK_ACKNOWLEDGE));		
			source.setPriority(priority);
			source.setReceiveTimeOut(receiveTimeOut);
			source.setReadBytesLength(readBytesLength);
			source.setAttachPublishUrl(attachPublishUrl);
			source.setAttachPublishAgentFactory(attachPublishAgentFactory);
			sourceMap.put(name,source);
			
			// An empty resource attribute skips binding; rebind overwrites whatever is already
			// bound under that name.
			if(null!=resource && !"".equals(resource) && null!=context) {
				try {
					context.rebind(resource,source);
				} catch(Exception ex) {
					logger.warn("Cannot bind resource to initial context!", ex);
				}
			}
		}
		// Errors on closing are ignored, since the sources are already mapped by this point.
		if(null!=context) {
			try {
				context.close();
			} catch(Exception ce) {
			}
		}
	}
	
	public void initialize() {
		try {
			InitialContext context = new InitialContext();
			context.rebind(QueueSourceProvider.class.getName(),this);			
		} catch(Exception ex) {
			logger.warn("Cannot bind queue source provider to initial context!", ex);
		} 
	}
				
	public void service(ServiceManager manager) throws ServiceException {
	}
	
	/**
	 * Returns null when the default name matches no configured source.
	 */
	public QueueSource getDefaultQueueSource() {
		return (getQueueSource(this.defaultSourceName));
	}
	
	public QueueSource getQueueSource(String sourceName) {		
		QueueSource source = null;
		try {		           
			source = (QueueSource)sourceMap.get(sourceName);
		} catch(Exception ex) {
			logger.warn("Cannot get source from hash map!", ex);
		}
		return (source);
	}
}
