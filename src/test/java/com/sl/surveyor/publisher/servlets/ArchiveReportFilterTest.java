/*
 * Drives ArchiveReportFilter and IndexReportServlet with dynamic-proxy fakes of the servlet
 * interfaces and checks the calls they make. Before each test, a new app home and config turn on
 * the archived-report login. Every fake records its calls, as method name plus arguments, in the
 * shared calls list. The asserts search that list, and tests clear it between steps.
 */
package com.sl.surveyor.publisher.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sl.security.SurveyorUserPrincipal;
import com.sl.surveyor.App;
import com.sl.surveyor.Config;
import com.sl.surveyor.servlets.IndexReportServlet;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Before;
import org.junit.Test;

/** Published reports behind a login: ArchiveReportFilter on /reports/* and IndexReportServlet on /index_report.jsp. */
public class ArchiveReportFilterTest {

	/**
	 * Filled in call order by every fake this instance makes. JUnit makes a new instance per test,
	 * so the list starts empty.
	 */
	private final List<String> calls = new ArrayList<String>();

	@Before
	public void archivedReportLoginOn() throws Exception {
		File home = Files.createTempDirectory("archive").toFile();
		App.setAppHome(home);
		App.setConfig(new Config(new File(home, "application.properties"), new File(home, "user.properties")));
		App.getConfig().setPublisherArchivedReportLogin(true);
	}

	/** A fake of a servlet interface: answers by method name and records every call. */
	private <T> T fake(Class<T> type, Object... answers) {
		Map<String, Object> a = new HashMap<String, Object>();
		// answers are pairs of method name and value; an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < answers.length; i += 2) {
			a.put((String) answers[i], answers[i + 1]);
		}
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, args) -> {
			calls.add(m.getName() + (args == null ? "" : Arrays.toString(args)));
			// encodeRedirectURL returns its argument unchanged, so redirect targets can be
			// asserted exactly as written.
			if (m.getName().equals("encodeRedirectURL")) {
				return args[0];
			}
			Object v = a.get(m.getName());
			// Methods without an answer return null, except boolean ones, which return false
			// because a null there fails unboxing. Answers ignore the arguments, so getParameter
			// returns path for any name.
			return v == null && m.getReturnType() == boolean.class ? Boolean.FALSE : v;
		}));
	}

	private HttpServletRequest request(String role, String path) {
		// Every request asks for the same report URI and query. A null role means no logged-in
		// user; otherwise the principal has that single role.
		return fake(HttpServletRequest.class, "getContextPath", "/surveyor", "getRequestURI", "/surveyor/reports/Sales/q1.pdf",
				"getQueryString", "page=2", "getParameter", path, "getSession", fake(HttpSession.class),
				"getRequestDispatcher", fake(RequestDispatcher.class), "getUserPrincipal",
				role == null ? null : new SurveyorUserPrincipal("u", Collections.singleton(role), null));
	}

	@Test
	public void reportFilterAsksForALoginAndChecksThePrivilege() throws Exception {
		ArchiveReportFilter filter = new ArchiveReportFilter();
		// With no user, the filter redirects to the login page with the full URI and query
		// URL-encoded into path, and never calls the chain.
		filter.doFilter(request(null, null), fake(HttpServletResponse.class), fake(FilterChain.class));
		assertTrue(calls.toString(), calls.contains("sendRedirect[/surveyor/index_report.jsp?path=%2Fsurveyor%2Freports%2FSales%2Fq1.pdf%3Fpage%3D2]"));
		assertTrue(calls.stream().noneMatch(c -> c.startsWith("doFilter")));

		calls.clear();
		// A user whose role has no privilege has the session invalidated and is forwarded to the
		// error page.
		filter.doFilter(request("nobody", null), fake(HttpServletResponse.class), fake(FilterChain.class));
		assertTrue(calls.toString(), calls.contains("invalidate") && calls.contains("getRequestDispatcher[/archiveReportError.html]"));
		assertTrue(calls.stream().noneMatch(c -> c.startsWith("doFilter")));

		calls.clear();
		// superadmin passes, so the chain's doFilter is called.
		filter.doFilter(request("superadmin", null), fake(HttpServletResponse.class), fake(FilterChain.class));
		assertTrue(calls.toString(), calls.stream().anyMatch(c -> c.startsWith("doFilter")));
	}

	@Test
	public void afterTheLoginOnlyPublishedReportsAreOpened() throws Exception {
		// path points under /surveyor/reports, so the servlet redirects straight there.
		new IndexReportServlet().service(request("superadmin", "/surveyor/reports/Sales/q1.pdf"), fake(HttpServletResponse.class));
		assertTrue(calls.toString(), calls.contains("sendRedirect[/surveyor/reports/Sales/q1.pdf]"));

		calls.clear();
		// A path outside the reports folder gets no redirect, only the error page.
		new IndexReportServlet().service(request("superadmin", "/surveyor/admin/index.zul"), fake(HttpServletResponse.class));
		assertEquals(0, calls.stream().filter(c -> c.startsWith("sendRedirect")).count());
		assertTrue(calls.toString(), calls.contains("getRequestDispatcher[/archiveReportError.html]"));
	}
}
