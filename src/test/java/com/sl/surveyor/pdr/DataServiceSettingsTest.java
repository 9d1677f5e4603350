/*
 * Starts an embedded ActiveMQ broker that refuses every credential pair but one. The test writes
 * the messaging properties into a temporary Config and restarts messaging, then waits for the data
 * service to connect. Next it turns the data-service flag off, restarts again and expects no
 * service at all. The global config is swapped in and put back in finally, and messaging is shut
 * down there too, so later tests inherit no connection.
 */
package com.sl.surveyor.pdr;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sl.surveyor.App;
import com.sl.surveyor.Config;
import com.sl.surveyor.utils.StringUtils;

import java.io.File;

import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.BrokerFilter;
import org.apache.activemq.broker.ConnectionContext;
import org.apache.activemq.command.ConnectionInfo;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** DataServiceWindow's update: the broker settings it saves (password encoded) start the data service. */
public class DataServiceSettingsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void savedBrokerSettingsConnectTheDataService() throws Exception {
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		// the broker takes only this user and password
		broker.setPlugins(new BrokerPlugin[] { b -> new BrokerFilter(b) {
			@Override
			public void addConnection(ConnectionContext context, ConnectionInfo info) throws Exception {
				// Throwing here rejects the connection, so isConnected can turn true only if the
				// saved, encoded password is decoded back to the plain text the broker expects.
				if (!"mq-user".equals(info.getUserName()) || !"s3cret".equals(info.getPassword())) {
					throw new SecurityException("refused");
				}
				super.addConnection(context, info);
			}
		} });
		// Port 0 lets the operating system choose a free port, and the publishable string carries
		// the port actually bound.
		String url = broker.addConnector("tcp://127.0.0.1:0").getPublishableConnectString();
		broker.start();
		Config saved = App.getConfig();
		try {
			Config config = new Config(tmp.newFile("application.properties"), tmp.newFile("user.properties"));
			App.setConfig(config);
			config.setPropValue("messaging.data-service", "true");
			config.setPropValue("messaging.broker.url", url);
			config.setPropValue("messaging.broker.user", "mq-user");
			// The property holds the encoded form, the same form the settings window saves.
			config.setPropValue("messaging.broker.password", StringUtils.encode("s3cret"));
			App.shutdownMessaging();
			App.initMessaging();
			// The connection comes up in the background, so this polls up to 100 times with 100 ms
			// pauses, about 10 s, before the assert.
			for (int i = 0; i < 100 && !App.getDataService().isConnected(); i++) {
				Thread.sleep(100);
			}
			assertTrue(App.getDataService().isConnected());

			// unticked: no data service on the next start of messaging
			config.setPropValue("messaging.data-service", "false");
			// Shutting down before each init makes the changed flag take effect on a fresh start
			// of messaging.
			App.shutdownMessaging();
			App.initMessaging();
			assertNull(App.getDataService());
		} finally {
			App.shutdownMessaging();
			App.setConfig(saved);
			broker.stop();
		}
	}
}
