package com.telvizo.mutation.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.telvizo.genepanel.constants.ApplicationConfig;
import com.telvizo.genepanel.job.JobArguments;

/**
 * A QC metric job submitted to the pipeline queue of a broker running in this process (ActiveMQ
 * on vm://), read back by a consumer of that queue.
 */
public class SubmitQCMetricJobTest {

	private static final String BROKER_URL = "vm://qcmetrictest?broker.persistent=false&broker.useJmx=false";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final String defaultConfig = ApplicationConfig.getApplicationConfigFile();

	@After
	public void restoreSettings() {
		ApplicationConfig.setApplicationConfigFile(defaultConfig);
	}

	@Test
	public void putsOneJobOnThePipelineQueue() throws Exception {
		File settings = tmp.newFile("settings.properties");
		try (PrintWriter pw = new PrintWriter(settings)) {
			pw.println("JMS_INITIAL_CONTEXT_FACTORY=org.apache.activemq.jndi.ActiveMQInitialContextFactory");
			pw.println("JMS_PROVIDER_URL=" + BROKER_URL);
		}
		ApplicationConfig.setApplicationConfigFile(settings.getAbsolutePath());

		Hashtable<String, String> environment = new Hashtable<>();
		environment.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
		environment.put(Context.PROVIDER_URL, BROKER_URL);
		ConnectionFactory factory = (ConnectionFactory) new InitialContext(environment).lookup("ConnectionFactory");
		Connection connection = factory.createConnection();
		try {
			connection.start();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageConsumer consumer = session.createConsumer(session.createQueue("MutationPipelineQueue"));

			try {
				SubmitQCMetricJob.submitQCMetricJob(new ArrayList<>(), "4g", "D1");
			} catch (RuntimeException e) {
				// the client job count kept in the database is updated after the submit; there is no
				// database here
			}

			TextMessage message = (TextMessage) consumer.receive(10000);
			assertNotNull(message);
			assertEquals(1, JobArguments.generateJobArguments(message.getText()).getJobType());
			assertNull(consumer.receive(500));
		} finally {
			connection.close();
		}
	}
}
