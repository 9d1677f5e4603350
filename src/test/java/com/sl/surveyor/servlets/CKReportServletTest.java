/*
 * Runs CKReportServlet.doGet against proxy request and response objects and checks the script it
 * writes. The dir parameter, which holds a slash and single quotes, is appended under reports/ to
 * the webapp address taken from the request URL, and it is escaped in config.baseHref.
 */
package com.sl.surveyor.servlets;

import static org.junit.Assert.assertTrue;

import com.sl.surveyor.App;
import com.sl.surveyor.Config;
import com.sl.surveyor.KeepAppSettings;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Rule;
import org.junit.Test;

/** The editor of a published HTML report (RichTextEditor) gets its CKEditor settings from CKReportServlet. */
public class CKReportServletTest {

	@Rule
	public final KeepAppSettings keep = new KeepAppSettings();


	@Test
	public void theReportDirectoryBecomesTheEditorsBaseAddress() throws Exception {
		// The web root holds WEB-INF, which is the app home, and a copy of admin/ckreport.js from
		// the source tree.
		File webRoot = Files.createTempDirectory("ck").toFile();
		File home = new File(webRoot, "WEB-INF");
		new File(webRoot, "admin").mkdirs();
		home.mkdirs();
		Files.copy(Paths.get("src/main/webapp/admin/ckreport.js"), new File(webRoot, "admin/ckreport.js").toPath());
		App.setAppHome(home);
		Config config = new Config(new File(home, "application.properties"), new File(home, "user.properties"));
		config.setPort(18099);
		App.setConfig(config);

		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
					if (m.getName().equals("getRequestURL")) {
						return new StringBuffer("http://reports.example.test:18099/surveyor/admin/ckreport.js");
					}
					return m.getName().equals("getParameter") && "dir".equals(a[0]) ? "Daily/CPU 'load'" : null;
				});
		StringWriter out = new StringWriter();
		HttpServletResponse resp = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletResponse.class },
				(p, m, a) -> m.getName().equals("getWriter") ? new PrintWriter(out) : null);
		new CKReportServlet().doGet(req, resp);

		String js = out.toString();
		// The part of the URL before admin/ckreport.js, plus reports/, then the dir with '/' and
		// each quote preceded by a backslash, then a closing slash.
		assertTrue(js, js.contains("config.baseHref = 'http://reports.example.test:18099/surveyor/reports/Daily\\/CPU \\'load\\'/';"));
	}
}
