/*
 * Avalon calls service, then configure, then start, and finally stop. start needs the providers
 * that service looked up and the names that configure read, and stop needs the connections and the
 * timer that start created. State reaches the jobs and MulticastSystemService through
 * ConnectionSourceRepository's static setters, so start fills it before either queue can deliver.
 * Out-queue messages go through multicast, which wraps every attempt in a pool task and chains
 * retries through the daemon timer. In-queue messages go straight to a MulticastDispatchingJob on
 * the same pool, and this server is the exception listener of both kinds of job.
 */
package com.hs.frmwk.server.multicast;

import com.hs.frmwk.AbstractAvalonComponent;
import com.hs.frmwk.hrmi.ConnectionSourceRepository;
import com.hs.frmwk.mq.QueueSource;
import com.hs.frmwk.mq.QueueSourceProvider;
import com.hs.frmwk.server.commands.CommandServiceSelector;
import com.hs.frmwk.server.thread.ThreadPool;
import com.hs.frmwk.server.thread.ThreadPoolProvider;

import java.util.Timer;
import java.util.TimerTask;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;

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
 * The out queue is consumed under auto ack, whatever its source's ack mode: a MulticastingJob
 * that does not send its message is run again after retryWait milliseconds, until it is sent or
 * the block stops, and its files stay in the multicast directory meanwhile. The in queue is
 * acknowledged as its source's ack mode says. A failure is logged.
 */
public class MulticastServer extends AbstractAvalonComponent implements Serviceable, Configurable, Startable,
		MulticastExceptionListener {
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
	private long retryWait = 60000;

	private QueueSourceProvider queueSourceProvider = null;
	private ThreadPoolProvider threadPoolProvider = null;
	private CommandServiceSelector selector = null;
	/**
	 * Kept only so that stop can close them; each one carries the session and receiver made in
	 * consume.
	 */
	private QueueConnection outConnection = null;
	private QueueConnection inConnection = null;
	private ThreadPool pool = null;
	private Timer timer = null;

	/**
	 * Looks up the three services by role; start dereferences the queue source and thread pool
	 * providers, so this must run first.
	 */
	public void service(ServiceManager manager) throws ServiceException {
		this.queueSourceProvider = (QueueSourceProvider) manager.lookup(QUEUE_SOURCE_PROVIDER_ROLE);
		this.threadPoolProvider = (ThreadPoolProvider) manager.lookup(THREAD_POOL_PROVIDER_ROLE);
		this.selector = (CommandServiceSelector) manager.lookup(SELECTOR_ROLE);
	}

	/**
	 * Reads serverId, multicastDir, serverInfo (the server list file), outQueueSource and
	 * inQueueSource (names of the queue source provider's sources), keepAttachments and
	 * keepMessage (default false: the files of a handled message are removed), and retryWait
	 * (default 60000 milliseconds before a message not sent is run again).
	 */
	public void configure(Configuration configuration) throws ConfigurationException {
		// Avalon's value getters without a default throw ConfigurationException when the child is
		// absent, so serverId and the four names are required, while the last three fall back to
		// their defaults.
		this.serverId = configuration.getChild("serverId").getValueAsInteger();
		this.multicastDir = configuration.getChild("multicastDir").getValue();
		this.serverInfo = configuration.getChild("serverInfo").getValue();
		this.outQueueSourceName = configuration.getChild("outQueueSource").getValue();
		this.inQueueSourceName = configuration.getChild("inQueueSource").getValue();
		this.keepAttachments = configuration.getChild("keepAttachments").getValueAsBoolean(false);
		this.keepMessage = configuration.getChild("keepMessage").getValueAsBoolean(false);
		this.retryWait = configuration.getChild("retryWait").getValueAsLong(60000);
	}

	public void start() throws Exception {
		// The repository is filled before any consumer exists, since jobs started by either
		// listener read the multicast directory, the local id and the queue sources from it.
		ConnectionSourceRepository.loadMulticastInformation(this.multicastDir, this.serverInfo);
		ConnectionSourceRepository.setLocalServerId(this.serverId);
		QueueSource outSource = this.queueSourceProvider.getQueueSource(this.outQueueSourceName);
		QueueSource inSource = this.queueSourceProvider.getQueueSource(this.inQueueSourceName);
		ConnectionSourceRepository.setMulticastOutQueueSource(outSource);
		ConnectionSourceRepository.setMulticastInQueueSource(inSource);

		this.pool = this.threadPoolProvider.getDefaultPool();
		// A daemon timer thread does not keep the JVM alive if stop is never called.
		this.timer = new Timer(true);
		// Under auto ack the provider drops the message once onMessage returns, which is as soon
		// as the attempt is queued, so a retry is never driven by redelivery, only by the timer.
		this.outConnection = consume(outSource, Session.AUTO_ACKNOWLEDGE, new MessageListener() {
			public void onMessage(Message message) {
				multicast(message);
			}
		});
		this.inConnection = consume(inSource, inSource.getAckMode(), new MessageListener() {
			public void onMessage(Message message) {
				// The listener only queues the job, so the session's delivery thread returns at
				// once and the job runs on a pool worker.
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
	 * Closing the connections ends both consumers; cancelling the timer drops the waiting runs.
	 */
	public void stop() throws Exception {
		// The consumers are closed before the timer is cancelled, so no new message can start a
		// retry chain while the pending retries are dropped.
		this.outConnection.close();
		this.inConnection.close();
		this.timer.cancel();
	}

	/**
	 * Runs a MulticastingJob for message on the pool, and again after retryWait until one sends it.
	 */
	private void multicast(final Message message) {
		this.pool.invokeLater(new Runnable() {
			private boolean sent = false;

			public void run() {
				// run() is called directly, not queued, so the job finishes on this worker before
				// sent is read below, and the success listener sets sent from this same thread.
				new MulticastingJob(new MulticastSuccessListener() {
					public void onSucceeded(Message m) {
						sent = true;
					}
				}, MulticastServer.this, message, keepAttachments, keepMessage).run();
				if (!sent) {
					// The timer thread only calls multicast again, which queues a new attempt on
					// the pool. A message that fails at time t is tried again about retryWait
					// later: with 60000 that is t+60 s, then t+120 s, and so on.
					timer.schedule(new TimerTask() {
						public void run() {
							multicast(message);
						}
					}, retryWait);
				}
			}
		});
	}

	/**
	 * Logs the failure.
	 */
	public void onMulticastException(JMSException e, Message message) {
		logger.error("Multicast message failed: " + e.getMessage());
	}

	/**
	 * Opens a connection whose session hands every message of the source's queue to listener,
	 * acknowledged as ackMode says.
	 */
	private static QueueConnection consume(QueueSource qs, int ackMode, MessageListener listener) throws Exception {
		QueueConnection conn = qs.getQueueConnection();
		// The session is not transacted, so ackMode alone decides when a message counts as
		// delivered.
		QueueSession session = conn.createQueueSession(false, ackMode);
		session.createReceiver(session.createQueue(qs.getQueueName())).setMessageListener(listener);
		// The connection is started last, after the listener is set, so no message arrives before
		// a listener is in place.
		conn.start();
		return conn;
	}
}
