/*
 * Calls IndexServlet.service with a proxy request that carries a principal and the context path,
 * and a proxy response that records the redirect, in a new app home with one extra user. By
 * default the superadmin goes to the admin desktop and a public user to the end-user desktop. User
 * options then switch the superadmin to the end-user desktop and the public user to the report
 * navigator. A dashboard-url option sends the public user to that address under the context path.
 */
package com.sl.surveyor.servlets;

import static org.junit.Assert.assertEquals;

import com.sl.security.SurveyorUserPrincipal;
import com.sl.security.Users;
import com.sl.surveyor.App;
import com.sl.surveyor.Config;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/** After the form login the start page sends each user to the desktop that fits. */
public class IndexServletTest {

	/**
	 * Returns the redirect target, or null if sendRedirect is never called. The request answers
	 * only getUserPrincipal and getContextPath.
	 */
	private static String startPage(String user, String... roles) throws Exception {
		SurveyorUserPrincipal prin = new SurveyorUserPrincipal(user, Arrays.asList(roles), null);
		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(IndexServletTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class },
				(p, m, a) -> m.getName().equals("getUserPrincipal") ? prin : m.getName().equals("getContextPath") ? "/surveyor" : null);
		// A one-element array lets the lambda store the redirect.
		String[] redirect = new String[1];
		HttpServletResponse resp = (HttpServletResponse) Proxy.newProxyInstance(IndexServletTest.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> {
					if (m.getName().equals("sendRedirect")) {
						redirect[0] = (String) a[0];
					}
					return null;
				});
		new IndexServlet().service(req, resp);
		return redirect[0];
	}

	@Test
	public void usersLandOnTheirDesktop() throws Exception {
		File home = Files.createTempDirectory("index").toFile();
		App.setAppHome(home);
		App.setConfig(new Config(new File(home, "application.properties"), new File(home, "user.properties")));
		Users users = Users.getInstance();
		users.createUser("bob", "Bob#2026x");

		assertEquals("/surveyor/admin/index.zul", startPage("sa", "superadmin", "surveyor"));
		assertEquals("/surveyor/index.zul", startPage("bob", "public", "surveyor"));

		users.updateOptions("sa", Collections.singletonMap("end-user-desktop", "true"));
		assertEquals("/surveyor/index.zul", startPage("sa", "superadmin", "surveyor"));

		users.updateOptions("bob", Collections.singletonMap("report-navigator", "true"));
		assertEquals("/surveyor/reports/index.zul", startPage("bob", "public", "surveyor"));
		// With both options set, dashboard-url is used instead of the report navigator.
		users.updateOptions("bob", Map.of("report-navigator", "true", "dashboard-url", "/index.zul?category=c&view=v"));
		assertEquals("/surveyor/index.zul?category=c&view=v", startPage("bob", "public", "surveyor"));
	}
}
