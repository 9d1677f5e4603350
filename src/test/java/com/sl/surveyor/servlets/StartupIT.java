package com.sl.surveyor.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.CookieManager;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.junit.Test;

/**
 * Smoke test of the packaged webapp (failsafe, after "package"): Startup boots the application in an
 * embedded Tomcat from target/surveyor, with the JAAS login of META-INF/context.xml; the first
 * administrator logs in through the form and is sent to the admin desktop, which renders.
 */
public class StartupIT {

	@Test
	public void administratorLogsInToTheAdminDesktop() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		// Startup reads the port from conf/server.xml under the working directory
		File conf = new File("conf");
		conf.mkdirs();
		Files.writeString(new File(conf, "server.xml").toPath(), "<Server><Service><Connector port=\"" + port
				+ "\" protocol=\"HTTP/1.1\" redirectPort=\"8443\"/></Service></Server>");

		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(new File(".").getAbsolutePath());
		tomcat.setPort(port);
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		tomcat.getHost().setAppBase(".");
		Context ctx = tomcat.addWebapp("/surveyor", new File(System.getProperty("it.webapp")).getAbsolutePath());
		((StandardJarScanner) ctx.getJarScanner()).setScanClassPath(false);
		tomcat.start();
		try {
			HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager())
					.followRedirects(HttpClient.Redirect.NORMAL).build();
			String base = "http://127.0.0.1:" + port + "/surveyor";
			HttpResponse<String> login = http.send(HttpRequest.newBuilder(URI.create(base + "/index.jsp")).build(),
					HttpResponse.BodyHandlers.ofString());
			assertTrue(login.body().contains("j_security_check"));

			HttpResponse<String> desktop = http.send(HttpRequest.newBuilder(URI.create(base + "/j_security_check"))
					.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString("j_username=sa&j_password=Admin%232026")).build(),
					HttpResponse.BodyHandlers.ofString());
			// j_security_check -> index.jsp (IndexServlet) -> the admin desktop
			assertEquals("/surveyor/admin/index.zul", desktop.uri().getPath());
			assertEquals(200, desktop.statusCode());
			assertTrue(desktop.body().contains("licenseL"));
			assertFalse(desktop.body().contains("Exception"));
		} finally {
			tomcat.stop();
			tomcat.destroy();
		}
	}
}
