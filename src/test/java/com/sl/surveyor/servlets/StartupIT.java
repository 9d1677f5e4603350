/*
 * Starts the packaged webapp in an embedded Tomcat on a free loopback port and drives it over HTTP
 * as a browser would. start writes conf/server.xml with that port, copies the webapp to
 * webapps/surveyor under the working directory, adds a package and a startup.once file naming it,
 * and boots Tomcat once for all tests. Tests log in through the form login with a cookie-keeping
 * client, post ZK commands to /zkau with component ids scraped from the pages, and reach the
 * running application's own classes through the webapp class loader to add users, switch modes or
 * change settings. Tests that need the package's view first wait for startup.once to disappear.
 */
package com.sl.surveyor.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sl.surveyor.App;
import com.sl.surveyor.Config;
import com.sl.surveyor.remote.RunReport;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.FileUtils;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import oauthprovider.SignInServiceStandIn;

/**
 * Smoke test of the packaged webapp (failsafe, after "package"): Startup boots the application in an
 * embedded Tomcat from (a copy of) target/surveyor, with the JAAS login of META-INF/context.xml, and
 * users work with it through the form login and the OAuth sign-in.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class StartupIT {

	private static Tomcat tomcat;
	private static int port;
	private static String base;
	// Start-up actions file in the copied webapp; awaitStartupActions waits for it to be gone.
	private static File startupOnce;
	// The webapp's context, whose class loader yields the application's own classes, distinct from
	// the same-named classes on the test class path.
	private static Context ctx;

	@BeforeClass
	public static void start() throws Exception {
		// Binds port 0 on loopback to learn a free port, then closes the socket so Tomcat can bind
		// it.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		base = "http://127.0.0.1:" + port + "/surveyor";
		// Startup reads the port from conf/server.xml under the working directory
		new File("conf").mkdirs();
		Files.writeString(new File("conf/server.xml").toPath(), "<Server><Service><Connector port=\"" + port
				+ "\" protocol=\"HTTP/1.1\" redirectPort=\"8443\"/></Service></Server>");
		// A copy of the exploded webapp, laid out as under Tomcat's base (the report navigator lists
		// <working directory>/webapps/surveyor/reports): what the application writes under WEB-INF
		// must not end up in a later war.
		File webapp = new File("webapps/surveyor").getAbsoluteFile();
		// The copy is rebuilt from the it.webapp folder on every run, dropping whatever the app
		// wrote there before.
		FileUtils.deleteDirectory(webapp);
		FileUtils.copyDirectory(new File(System.getProperty("it.webapp")), webapp);
		// a one-time start-up action installs a package holding one view
		new File(webapp, "WEB-INF/packages/smoke").mkdirs();
		// Category Smoke with one enabled view, Hello, returning 3; later tests look it up by
		// these names.
		Files.writeString(new File(webapp, "WEB-INF/packages/smoke/all_views.xml").toPath(),
				"<views><category name='Smoke'><view name='Hello' enabled='true'><static-value value='3'/></view></category></views>");
		startupOnce = new File(webapp, "WEB-INF/startup.once");
		// One action: install the smoke package written just above.
		Files.writeString(startupOnce.toPath(), "install-package smoke\n");

		tomcat = new Tomcat();
		tomcat.setBaseDir(new File(".").getAbsolutePath());
		tomcat.setPort(port);
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		ctx = tomcat.addWebapp("/surveyor", webapp.getPath());
		((StandardJarScanner) ctx.getJarScanner()).setScanClassPath(false);
		tomcat.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	private static HttpResponse<String> get(HttpClient http, String path) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
	}

	/** Logs sa in and returns the page the start page sent it to. */
	private static HttpResponse<String> login(HttpClient http) throws Exception {
		// The password is URL-encoded in the form body.
		return login(http, "j_username=sa&j_password=Admin%232026");
	}

	// The first GET of a protected page brings the login form and a session cookie, which form
	// login needs before the credentials are posted; redirects are followed, so the returned
	// response is the page finally reached.
	private static HttpResponse<String> login(HttpClient http, String form) throws Exception {
		assertTrue(get(http, "/index.jsp").body().contains("j_security_check"));
		return http.send(HttpRequest.newBuilder(URI.create(base + "/j_security_check"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	private static HttpClient browser() {
		// Keeps cookies, and so the session, across requests, and follows redirects except from
		// HTTPS to HTTP, as a browser does.
		return HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NORMAL).build();
	}

	@Test
	public void administratorLogsInToTheAdminDesktopAndOut() throws Exception {
		HttpClient http = browser();
		HttpResponse<String> desktop = login(http);
		// j_security_check -> index.jsp (IndexServlet) -> the admin desktop
		assertEquals("/surveyor/admin/index.zul", desktop.uri().getPath());
		assertEquals(200, desktop.statusCode());
		assertTrue(desktop.body().contains("licenseL"));
		assertFalse(desktop.body().contains("Exception"));
		// Help -> Help
		HttpResponse<String> help = get(http, "/help/index.htm");
		assertEquals(200, help.statusCode());
		assertTrue(help.body().contains("Admin desktop"));

		// After logout the session is gone: the logout page and the desktop both show the login
		// form.
		assertTrue(get(http, "/logout.jsp").body().contains("j_security_check"));
		assertTrue(get(http, "/admin/index.zul").body().contains("j_security_check"));
	}

	private static void awaitStartupActions() throws InterruptedException {
		// Up to 100 checks 200 ms apart, about 20 s.
		for (int i = 0; i < 100 && startupOnce.exists(); i++) {
			Thread.sleep(200);
		}
		assertFalse("start-up actions ran", startupOnce.exists());
	}

	/** Posts ZK commands (name, component uuid, JSON data) of the desktop dtid and returns the response. */
	private static String zkau(HttpClient http, String dtid, String... commands) throws Exception {
		// Commands come in triples; with i counting triples, cmd_i, uuid_i and data_i form one ZK
		// command, and integer division drops an incomplete last triple. Only the data is
		// URL-encoded: ("onClick", "u1", "{}") adds &cmd_0=onClick&uuid_0=u1&data_0=%7B%7D.
		StringBuilder form = new StringBuilder("dtid=" + dtid);
		for (int i = 0; i < commands.length / 3; i++) {
			form.append("&cmd_" + i + "=" + commands[3 * i] + "&uuid_" + i + "=" + commands[3 * i + 1] + "&data_" + i + "="
					+ URLEncoder.encode(commands[3 * i + 2], StandardCharsets.UTF_8));
		}
		// Every \x2D the page used in ids is turned back into '-' across the whole form before
		// posting.
		return http.send(HttpRequest.newBuilder(URI.create(base + "/zkau"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form.toString().replace("\\x2D", "-"))).build(),
				HttpResponse.BodyHandlers.ofString()).body();
	}

	/** Views manager: Save shows the view's validation messages (here the script compiler's), a good view saves without. */
	@Test
	public void savingAViewShowsItsValidationMessages() throws Exception {
		HttpClient http = browser();
		login(http);
		awaitStartupActions();
		String page = get(http, "/admin/manage_views.zul").body();
		// Scraped from the widget markup: the desktop id, the view tree, the Hello item (a
		// Treeitem followed by the label Hello with no other Treeitem in between), the XML textbox
		// xmlTB and the Save button saveB.
		Matcher dt = Pattern.compile("dt:'([^']+)'").matcher(page);
		Matcher tree = Pattern.compile("'zul.sel.Tree','([^']+)'").matcher(page);
		Matcher hello = Pattern.compile("'zul.sel.Treeitem','([^']+)'((?!Treeitem).)*label:'Hello'", Pattern.DOTALL).matcher(page);
		Matcher xml = Pattern.compile("'zul.inp.Textbox','([^']+)',\\{id:'xmlTB'").matcher(page);
		Matcher save = Pattern.compile("'zul.wgt.Button','([^']+)',\\{id:'saveB'").matcher(page);
		assertTrue(page, dt.find() && tree.find() && hello.find() && xml.find() && save.find());

		String saved = zkau(http, dt.group(1), "onSelect", tree.group(1), "{\"items\":[\"" + hello.group(1) + "\"]}",
				"onChange", xml.group(1), "{\"value\":\"<functions><scripting code='return [1, 2'/></functions>\"}",
				"onClick", save.group(1), "{}");
		assertTrue(saved, saved.contains("z-messagebox-window") && saved.contains("Unexpected input: \\'<EOF>\\' @ line 1, column 13."));
		// the view as it was
		saved = zkau(http, dt.group(1), "onChange", xml.group(1), "{\"value\":\"<functions><static-value value='3'/></functions>\"}",
				"onClick", save.group(1), "{}");
		// The saved XML comes back in the reply and no message box opens.
		assertTrue(saved, saved.contains("static-value") && !saved.contains("z-messagebox"));
	}

	@Test
	public void deepLinksOpenViewsOnTheDashboards() throws Exception {
		HttpClient http = browser();
		login(http);
		// An unknown category and view still answer 200, with a page saying the view cannot be
		// found.
		HttpResponse<String> missing = get(http, "/index.zul?category=No&view=Such&run=true");
		assertEquals(200, missing.statusCode());
		assertTrue(missing.body().contains("cannot be found"));

		awaitStartupActions();
		// With run=true the deep link starts running the Hello view.
		HttpResponse<String> run = get(http, "/index.zul?category=Smoke&view=Hello&interval=Today&run=true");
		assertTrue(run.body().contains("Running..."));

		// RunReport prints to System.out, which is captured here and restored in finally; it runs
		// the same view from the command line over HTTP and must print status 200.
		PrintStream out = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		System.setOut(new PrintStream(console, true));
		try {
			RunReport.main(new String[] { "--server", "127.0.0.1", "--port", "" + port, "--user", "sa", "--password", "Admin#2026",
					"--category", "Smoke", "--view", "Hello", "--arguments", "interval=Today", "--http" });
		} finally {
			System.setOut(out);
		}
		assertTrue(console.toString(), console.toString().contains("Report Request Response: 200"));

		// in maintenance the deep link shows the reason instead of the view
		Object status = ctx.getLoader().getClassLoader().loadClass("com.sl.surveyor.App").getMethod("getSystemStatus").invoke(null);
		Class<Enum> mode = (Class<Enum>) ctx.getLoader().getClassLoader().loadClass("com.sl.surveyor.SystemStatus$Mode");
		Method update = status.getClass().getMethod("updateMode", mode, String.class);
		update.invoke(status, Enum.valueOf(mode, "MAINTENANCE"), "Disks being replaced");
		try {
			HttpResponse<String> maintenance = get(http, "/index.zul?category=Smoke&view=Hello&run=true");
			assertEquals(200, maintenance.statusCode());
			assertTrue(maintenance.body().contains("Disks being replaced"));
		} finally {
			// Mode goes back to ONLINE with an empty reason so later tests meet a running app.
			update.invoke(status, Enum.valueOf(mode, "ONLINE"), "");
		}
	}

	/** A user opens pages by URL that need a privilege the user lacks: the page says so. */
	@Test
	public void pagesRefuseAUserWithoutTheirPrivilege() throws Exception {
		ClassLoader app = ctx.getLoader().getClassLoader();
		// Through the app's class loader: a new user is created, role editors gets ALL_VIEWS and
		// EDIT_VIEWS, and the user joins editors and surveyor as a local user.
		Object users = app.loadClass("com.sl.security.Users").getMethod("getInstance").invoke(null);
		users.getClass().getMethod("createUser", String.class, String.class).invoke(users, "ed", "Ed#12345");
		Class<?> rolesClass = app.loadClass("com.sl.security.Roles");
		Object roles = rolesClass.getMethod("getInstance").invoke(null);
		rolesClass.getMethod("createRole", String.class).invoke(roles, "editors");
		Class<Enum> privilege = (Class<Enum>) app.loadClass("com.sl.security.UserPrivileges$Privilege");
		rolesClass.getMethod("setPrivileges", String.class, Collection.class).invoke(roles, "editors",
				Arrays.asList(Enum.valueOf(privilege, "ALL_VIEWS"), Enum.valueOf(privilege, "EDIT_VIEWS")));
		Class<Enum> userType = (Class<Enum>) app.loadClass("com.sl.security.Roles$UserType");
		for (String role : new String[] { "editors", "surveyor" }) {
			rolesClass.getMethod("addToRole", userType, String.class, String.class).invoke(roles,
					Enum.valueOf(userType, "LOCALUSER"), "ed", role);
		}
		HttpClient http = browser();
		// The new user's credentials, URL-encoded; the login still lands on the admin desktop.
		assertEquals("/surveyor/admin/index.zul", login(http, "j_username=ed&j_password=Ed%2312345").uri().getPath());
		// the password page while it is built; the users window opened by an event of the desktop
		for (String page : new String[] { "/admin/update_password.zul", "/admin/index.zul?open=Users" }) {
			HttpResponse<String> refused = get(http, page);
			assertEquals(page, 200, refused.statusCode());
			// A refused page still answers 200, with the refusal text and no hashCode text in it.
			assertTrue(page, refused.body().contains("You are not authorized to access"));
			assertFalse(page, refused.body().contains("hashCode"));
		}
		assertFalse(get(http, "/admin/index.zul?open=Views").body().contains("You are not authorized"));
	}

	@Test
	public void oauthSignInOpensTheDeepLinkAndSignsOut() throws Exception {
		// Sign-in provider on a free port with client id surveyor, its secret, and one account
		// with the superadmin role.
		SignInServiceStandIn provider = new SignInServiceStandIn("surveyor", "s3cret");
		provider.addAccount("olga", "Pw#12345", "superadmin", "");
		com.sun.net.httpserver.HttpServer server = provider.start(0);
		// {host} is kept in the provider URLs;
		// oauthCodeGoesToTheProviderUnderThisServersNameNotTheRequestsHost shows the token call
		// takes server.hostname for it, here 127.0.0.1.
		String p = "http://{host}:" + server.getAddress().getPort();
		// the settings of the running application (its own class loader)
		Object config = ctx.getLoader().getClassLoader().loadClass("com.sl.surveyor.App").getMethod("getConfig").invoke(null);
		Method set = config.getClass().getMethod("setPropValue", String.class, String.class);
		String[] settings = { "oauth.enabled", "true", "oauth.client.id", "surveyor", "oauth.client.secret", "s3cret",
				"oauth.authorize.url", p + "/authorize", "oauth.token.url", p + "/token", "oauth.userinfo.url", p + "/userinfo",
				"oauth.logout.url", p + "/logout", "server.hostname", "127.0.0.1" };
		try {
			for (int i = 0; i < settings.length; i += 2) {
				set.invoke(config, settings[i], settings[i + 1]);
			}
			HttpClient http = browser();
			// Without a login the deep link leads through redirects to the provider's sign-in
			// form, which is then posted back to the URI it was served from.
			HttpResponse<String> form = get(http, "/index.zul?open=AutomatedAnalytics");
			assertTrue(form.body().contains("Sign in"));
			HttpResponse<String> page = http.send(HttpRequest.newBuilder(form.uri())
					.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString("username=olga&password=Pw%2312345")).build(),
					HttpResponse.BodyHandlers.ofString());
			// After sign-in the user lands on the dashboard page, shown as logged in.
			assertEquals("/surveyor/index.zul", page.uri().getPath());
			assertTrue(page.body().contains("Logged in as olga"));

			assertTrue(get(http, "/logout.jsp").body().contains("j_security_check"));
		} finally {
			for (int i = 0; i < settings.length; i += 2) {
				set.invoke(config, settings[i], null);
			}
			server.stop(0);
		}
	}

	@Test
	public void oauthCodeGoesToTheProviderUnderThisServersNameNotTheRequestsHost() throws Exception {
		// the browser reached this server as surveyor-alias; the code is exchanged at server.hostname
		File props = Files.createTempFile("oauth", ".properties").toFile();
		Files.writeString(props.toPath(), "oauth.client.id=surveyor\noauth.client.secret=s3cret\n"
				+ "oauth.token.url=http://{host}:9443/token\nserver.hostname=surveyor-host\n");
		// Session proxy that answers getAttribute with the stored state and code verifier and
		// answers null to every other call.
		Map<String, String> session = Map.of("oauth.auth.state", "s1", "oauth.auth.codeVerifier", "v1");
		HttpSession hs = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpSession.class },
				(x, m, a) -> m.getName().equals("getAttribute") ? session.get(a[0]) : null);
		Map<String, Object> answers = Map.of("getSession", hs, "getScheme", "http", "getServerName", "surveyor-alias",
				"getServerPort", 8080, "getContextPath", "/surveyor");
		// Request proxy: getParameter gives code c1 and state s1, matching the session's state;
		// other methods answer from the answers map, or null.
		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (x, m, a) -> m.getName().equals("getParameter")
						? Map.of("code", "c1", "state", "s1").get(a[0]) : answers.get(m.getName()));
		HttpServletResponse resp = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (x, m, a) -> null);
		List<String> called = new ArrayList<String>();
		// The servlet is created here, outside the webapp, so the test class loader's App config
		// is swapped and restored in finally.
		Config saved = App.getConfig();
		App.setConfig(new Config(props, null));
		try {
			// openConnection records the host asked for and throws, so no connection is opened and
			// only the recorded hosts are checked.
			new OAuthCallbackServlet() {
				@Override
				protected HttpURLConnection openConnection(URL url) throws IOException {
					called.add(url.getHost());
					throw new IOException("no provider here");
				}
			}.doGet(req, resp);
		} finally {
			App.setConfig(saved);
		}
		// Exactly one connection, to surveyor-host: {host} took server.hostname, not the request's
		// server name.
		assertEquals(Arrays.asList("surveyor-host"), called);
	}

	@Test
	public void richletCountsTheClicksOnChange() throws Exception {
		HttpClient http = browser();
		// The richlet path needs a login first.
		assertTrue(get(http, "/admin/zk/richlet").body().contains("j_security_check"));
		login(http);
		String page = get(http, "/admin/zk/richlet").body();
		assertTrue(page, page.contains("Hello World."));
		Matcher dt = Pattern.compile("dt:'([^']+)'").matcher(page);
		Matcher button = Pattern.compile("'zul.wgt.Button','([^']+)'").matcher(page);
		assertTrue(dt.find() && button.find());
		// the page escapes a '-' in the ids as \x2D
		String ids = "dtid=" + dt.group(1) + "&cmd_0=onClick&uuid_0=" + button.group(1);
		// Each post clicks the button once; the reply's value counts the clicks, 1 then 2.
		for (int i = 1; i <= 2; i++) {
			String click = http.send(HttpRequest.newBuilder(URI.create(base + "/zkau"))
					.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString(ids.replace("\\x2D", "-"))).build(),
					HttpResponse.BodyHandlers.ofString()).body();
			assertTrue(click, click.contains("\"value\",\"" + i + "\""));
		}
	}

	@Test
	public void reportNavigatorOpens() throws Exception {
		HttpClient http = browser();
		login(http);
		HttpResponse<String> nav = get(http, "/reports/index.zul");
		assertEquals(200, nav.statusCode());
		assertTrue(nav.body().contains("navHomeButton"));
		// ReportNavigatorWindow calls these to open a report and to show the folder in the address bar
		assertTrue(nav.body().contains("function loadReportPage(") && nav.body().contains("function updateQueryString("));
	}

	@Test
	public void interactiveChartScriptsAndExporterAreDeployed() throws Exception {
		HttpClient http = browser();
		// Each chart script must be served with status 200 to a client that never logged in.
		for (String js : new String[] { "jquery-3.7.1", "highcharts", "highcharts-more", "solid-gauge", "highcharts-3d",
				"annotations", "annotations-advanced", "heatmap" }) {
			assertEquals(js, 200, get(http, "/javascript/" + js + ".js").statusCode());
		}
		// Checked in the it.webapp source folder rather than the copy: the exporter binary must be
		// executable.
		assertTrue(new File(System.getProperty("it.webapp"), "WEB-INF/bin/highcharts-export/phantomjs").canExecute());
		// the publisher's PDF renderer reads public chart images (in the temp directory) without a login
		File png = File.createTempFile("public-it", ".png");
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		HttpResponse<String> image = get(http, "/servlet/DisplayChart?filename=" + png.getName());
		assertEquals("image/png", image.headers().firstValue("Content-Type").orElse(""));
	}
}
