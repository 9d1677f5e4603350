/*
 * As a JUnit rule, before records App's home and Config and after puts both back, whether the test
 * passed or failed, so a test may replace them freely without affecting later tests in the same
 * JVM.
 */
package com.sl.surveyor;

import java.io.File;

import org.junit.rules.ExternalResource;

/** Test support: other tests in this JVM keep the application home and settings they started with. */
public class KeepAppSettings extends ExternalResource {

	private File oldHome;
	private Config oldConfig;

	@Override
	protected void before() {
		oldHome = App.getAppHome();
		oldConfig = App.getConfig();
	}

	@Override
	protected void after() {
		App.setAppHome(oldHome);
		App.setConfig(oldConfig);
	}
}
