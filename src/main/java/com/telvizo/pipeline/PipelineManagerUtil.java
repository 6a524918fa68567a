/*
 * Turns a job into JSON and sends it as one persistent text message on a named queue. Callers
 * share one lazily created instance, which looks up the JMS connection factory once through JNDI
 * and keeps it for every later send. Each send opens its own connection and closes it before
 * returning, even when sending fails, so no connection outlives a call.
 */
package com.telvizo.pipeline;

import com.telvizo.genepanel.job.JobArguments;
import com.telvizo.genepanel.utility.AbstractSureCallDataFile;
import com.telvizo.genepanel.utility.AbstractSureCallDataFileAdapter;
import com.telvizo.genepanel.utility.PipelineUtil;

import java.util.HashMap;
import java.util.Hashtable;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Puts workflow jobs on the pipeline's JMS queues. The broker is reached through JNDI: the
 * application settings JMS_INITIAL_CONTEXT_FACTORY (ActiveMQ's by default) and JMS_PROVIDER_URL
 * (the broker on this machine by default; "vm://localhost?broker.persistent=false" runs one inside
 * the process) name it, and JMS_CONNECTION_FACTORY_NAME the connection factory it binds.
 */
public class PipelineManagerUtil {

	private static Logger objLogger = Logger.getLogger(PipelineManagerUtil.class.getName());

	private static final String DEFAULT_INITIAL_CONTEXT_FACTORY = "org.apache.activemq.jndi.ActiveMQInitialContextFactory";
	private static final String DEFAULT_PROVIDER_URL = "tcp://127.0.0.1:61616";
	private static final String DEFAULT_CONNECTION_FACTORY_NAME = "ConnectionFactory";

	private static PipelineManagerUtil instance;

	private ConnectionFactory connectionFactory;

	private PipelineManagerUtil() {
	}

	public static synchronized PipelineManagerUtil getInstance() {
		if (instance == null) {
			instance = new PipelineManagerUtil();
		}
		return instance;
	}

	/**
	 * Synchronized so that concurrent first sends make only one JNDI lookup; a failed lookup
	 * leaves the field null, so the next call tries again.
	 */
	private synchronized ConnectionFactory getConnectionFactory() throws JMSException {
		if (connectionFactory == null) {
			Hashtable<String, String> environment = new Hashtable<>();
			environment.put(Context.INITIAL_CONTEXT_FACTORY, PipelineUtil.getProperty("JMS_INITIAL_CONTEXT_FACTORY", DEFAULT_INITIAL_CONTEXT_FACTORY));
			environment.put(Context.PROVIDER_URL, PipelineUtil.getProperty("JMS_PROVIDER_URL", DEFAULT_PROVIDER_URL));
			try {
				Context context = new InitialContext(environment);
				try {
					connectionFactory = (ConnectionFactory) context.lookup(PipelineUtil.getProperty("JMS_CONNECTION_FACTORY_NAME", DEFAULT_CONNECTION_FACTORY_NAME));
				} finally {
					// Closed in the finally block, so the context is released whether or not the
					// lookup succeeds.
					context.close();
				}
			} catch (NamingException e) {
				// Wrapping the NamingException means callers handle only JMSException, and the
				// naming error stays reachable as the linked exception.
				JMSException jmsException = new JMSException("JMS connection factory not found: " + e.getMessage());
				jmsException.setLinkedException(e);
				throw jmsException;
			}
		}
		return connectionFactory;
	}

	/**
	 * Sends the job's arguments, as the JSON text that JobArguments.generateJobArguments(String)
	 * reads, as one persistent message to the queue.
	 */
	public void submitWorkflowJob(JobArguments jobArguments, String queueName) throws JMSException {
		HashMap<Object, Object> adapters = new HashMap<>();
		adapters.put(AbstractSureCallDataFile.class, new AbstractSureCallDataFileAdapter());
		String json = PipelineUtil.createJSONString(jobArguments, adapters);

		Connection connection = getConnectionFactory().createConnection();
		try {
			// Not transacted, with automatic acknowledgement, so the message goes out on send
			// without a commit.
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageProducer producer = session.createProducer(session.createQueue(queueName));
			// PERSISTENT asks the broker to store the message, so a queued job survives a broker
			// restart.
			producer.setDeliveryMode(DeliveryMode.PERSISTENT);
			TextMessage message = session.createTextMessage(json);
			producer.send(message);
			objLogger.debug("Job " + jobArguments.getJobID() + " sent to " + queueName);
		} finally {
			// Closing the connection also closes the session and producer created on it.
			connection.close();
		}
	}
}
