/*
 * Checks that a QC metric submission puts one message on MutationPipelineQueue and raises this
 * host's number_of_jobs by one. Before each test the host's client_connection_info row is upserted
 * to 4, so both tests expect 5 afterwards. The queue test points ApplicationConfig at a temporary
 * settings file that names a broker inside this JVM. It then opens a consumer on the queue,
 * submits, and decodes the received text with JobArguments. The configured file name is static
 * state, so restore sets the default back.
 */
package com.telvizo.mutation.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.jms.ConnectionFactory;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.telvizo.genepanel.constants.ApplicationConfig;
import com.telvizo.genepanel.entities.jdbcDao.DBSettings;
import com.telvizo.genepanel.job.JobArguments;
import com.telvizo.genepanel.utility.PipelineUtil;

/**
 * SubmitQCMetricJob: the job goes on the pipeline queue of a broker running in this process
 * (ActiveMQ on vm://), and this machine's job count in client_connection_info goes up by one
 * (needs scripts/start-postgres.sh).
 */
public class SubmitQCMetricJobTest {

	private static final String BROKER_URL = "vm://qcmetrictest?broker.persistent=false&broker.useJmx=false";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Read at construction, before the test swaps the settings file, so restore can reinstate it.
	 */
	private final String defaultConfig = ApplicationConfig.getApplicationConfigFile();
	private final String clientName = PipelineUtil.getLocalHostName();
	private ClassPathXmlApplicationContext entities;

	@Before
	public void registerClientWithFourJobs() throws Exception {
		entities = new ClassPathXmlApplicationContext("SureCall-EntityFactory.xml");
		// The ON CONFLICT upsert resets the count to 4 whether or not a row for this host already
		// exists, so repeated runs start from the same value.
		try (Connection connection = entities.getBean(DBSettings.class).openConnection();
				PreparedStatement register = connection.prepareStatement(
						"INSERT INTO client_connection_info (client_name, number_of_jobs) VALUES (?, 4) "
								+ "ON CONFLICT (client_name) DO UPDATE SET number_of_jobs = 4")) {
			register.setString(1, clientName);
			register.executeUpdate();
		}
	}

	@After
	public void restore() {
		ApplicationConfig.setApplicationConfigFile(defaultConfig);
		entities.close();
	}

	private int jobCount() throws Exception {
		try (Connection connection = entities.getBean(DBSettings.class).openConnection();
				PreparedStatement count = connection.prepareStatement(
						"SELECT number_of_jobs FROM client_connection_info WHERE client_name = ?")) {
			count.setString(1, clientName);
			ResultSet row = count.executeQuery();
			row.next();
			return row.getInt(1);
		}
	}

	@Test
	public void submitPutsOneJobOnThePipelineQueueAndCountsIt() throws Exception {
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
		javax.jms.Connection connection = factory.createConnection();
		try {
			connection.start();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// The consumer is open before the submit call; receive then waits up to ten seconds
			// for the message.
			MessageConsumer consumer = session.createConsumer(session.createQueue("MutationPipelineQueue"));

			SubmitQCMetricJob.submitQCMetricJob(new ArrayList<>(), "4g", "D1");

			TextMessage message = (TextMessage) consumer.receive(10000);
			assertNotNull(message);
			assertEquals(1, JobArguments.generateJobArguments(message.getText()).getJobType());
			// A second, short receive that returns null shows that only one message was sent.
			assertNull(consumer.receive(500));
		} finally {
			connection.close();
		}
		assertEquals(5, jobCount());
	}

	@Test
	public void mainCountsOneMoreJobForThisMachine() throws Exception {
		// Runs with the default application config, so only the database count is checked.
		SubmitQCMetricJob.main(new String[0]);
		assertEquals(5, jobCount());
	}
}
