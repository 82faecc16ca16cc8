package com.hs.frmwk.server.multicast;

import com.hs.frmwk.AbstractAvalonComponent;
import com.hs.frmwk.hrmi.ConnectionSourceRepository;
import com.hs.frmwk.mq.QueueSource;
import com.hs.frmwk.mq.QueueSourceProvider;
import com.hs.frmwk.server.commands.CommandServiceSelector;
import com.hs.frmwk.server.thread.ThreadPool;
import com.hs.frmwk.server.thread.ThreadPoolProvider;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;

import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.log4j.Logger;

/**
 * The multicast block of a server. On start it loads the server list into
 * ConnectionSourceRepository, sets the local server id and the out and in queue sources there,
 * and then consumes both queues: each message of the out queue ("hnm://<targetId>/<messageId>",
 * posted by the multicast connections) runs a MulticastingJob that sends the message to its
 * target, and each message of the in queue ("hnm://<senderId>/<messageId>", posted by
 * MulticastSystemService) runs a MulticastDispatchingJob that dispatches it here. The jobs run on
 * the thread pool provider's default pool.
 *
 * The consumers acknowledge as their source's ack mode says; a job that sent its message also
 * acknowledges it, which counts under the client mode. A failure is only logged, and the files
 * of the message stay in the multicast directory for a later run.
 */
public class MulticastServer extends AbstractAvalonComponent implements Serviceable, Configurable, Startable,
		MulticastSuccessListener, MulticastExceptionListener {
	static Logger logger = Logger.getLogger(MulticastServer.class);

	public static final String QUEUE_SOURCE_PROVIDER_ROLE = "queue-source-provider";
	public static final String THREAD_POOL_PROVIDER_ROLE = "thread-pool-provider";
	public static final String SELECTOR_ROLE = "command-service-selector";

	private int serverId = 0;
	private String multicastDir = null;
	private String serverInfo = null;
	private String outQueueSourceName = null;
	private String inQueueSourceName = null;
	private boolean keepAttachments = false;
	private boolean keepMessage = false;

	private QueueSourceProvider queueSourceProvider = null;
	private ThreadPoolProvider threadPoolProvider = null;
	private CommandServiceSelector selector = null;
	private QueueConnection outConnection = null;
	private QueueConnection inConnection = null;

	public void service(ServiceManager manager) throws ServiceException {
		this.queueSourceProvider = (QueueSourceProvider) manager.lookup(QUEUE_SOURCE_PROVIDER_ROLE);
		this.threadPoolProvider = (ThreadPoolProvider) manager.lookup(THREAD_POOL_PROVIDER_ROLE);
		this.selector = (CommandServiceSelector) manager.lookup(SELECTOR_ROLE);
	}

	/**
	 * Reads serverId, multicastDir, serverInfo (the server list file), outQueueSource and
	 * inQueueSource (names of the queue source provider's sources), and keepAttachments and
	 * keepMessage (default false: the files of a handled message are removed).
	 */
	public void configure(Configuration configuration) throws ConfigurationException {
		this.serverId = configuration.getChild("serverId").getValueAsInteger();
		this.multicastDir = configuration.getChild("multicastDir").getValue();
		this.serverInfo = configuration.getChild("serverInfo").getValue();
		this.outQueueSourceName = configuration.getChild("outQueueSource").getValue();
		this.inQueueSourceName = configuration.getChild("inQueueSource").getValue();
		this.keepAttachments = configuration.getChild("keepAttachments").getValueAsBoolean(false);
		this.keepMessage = configuration.getChild("keepMessage").getValueAsBoolean(false);
	}

	public void start() throws Exception {
		ConnectionSourceRepository.loadMulticastInformation(this.multicastDir, this.serverInfo);
		ConnectionSourceRepository.setLocalServerId(this.serverId);
		QueueSource outSource = this.queueSourceProvider.getQueueSource(this.outQueueSourceName);
		QueueSource inSource = this.queueSourceProvider.getQueueSource(this.inQueueSourceName);
		ConnectionSourceRepository.setMulticastOutQueueSource(outSource);
		ConnectionSourceRepository.setMulticastInQueueSource(inSource);

		final ThreadPool pool = this.threadPoolProvider.getDefaultPool();
		this.outConnection = consume(outSource, new MessageListener() {
			public void onMessage(Message message) {
				pool.invokeLater(new MulticastingJob(MulticastServer.this, MulticastServer.this, message,
						keepAttachments, keepMessage));
			}
		});
		this.inConnection = consume(inSource, new MessageListener() {
			public void onMessage(Message message) {
				pool.invokeLater(new MulticastDispatchingJob(MulticastServer.this, message, selector,
						keepAttachments, keepMessage));
			}
		});

		if (logger.isInfoEnabled()) {
			logger.info("Multicast server " + this.serverId + " consumes " + outSource.getQueueName() + " and "
					+ inSource.getQueueName());
		}
	}

	/**
	 * Closing the connections ends both consumers.
	 */
	public void stop() throws Exception {
		this.outConnection.close();
		this.inConnection.close();
	}

	/**
	 * Acknowledges the message of a job that sent it.
	 */
	public void onSucceeded(Message message) {
		try {
			message.acknowledge();
		} catch (JMSException e) {
			logger.error("Cannot acknowledge multicast message: " + e.getMessage());
		}
	}

	/**
	 * Logs the failure and leaves the message unacknowledged.
	 */
	public void onMulticastException(JMSException e, Message message) {
		logger.error("Multicast message failed: " + e.getMessage());
	}

	/**
	 * Opens a connection whose session hands every message of the source's queue to listener,
	 * acknowledged as the source's ack mode says.
	 */
	private static QueueConnection consume(QueueSource qs, MessageListener listener) throws Exception {
		QueueConnection conn = qs.getQueueConnection();
		QueueSession session = conn.createQueueSession(false, qs.getAckMode());
		session.createReceiver(session.createQueue(qs.getQueueName())).setMessageListener(listener);
		conn.start();
		return conn;
	}
}
