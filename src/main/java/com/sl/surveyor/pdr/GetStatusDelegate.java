/*
 * Builds a new JSON status snapshot of the running service on each call. getResponse reads counts,
 * identity and URLs from the AppProxy, uptime from the JVM runtime bean, the log level from log4j,
 * the license text, the host time zone and the messaging role from the static configuration.
 * getDataSources turns each datasource into JSON through JSONUtils. The error list is cleared on
 * every call and exposed read-only. JSONObject is a HashMap, so key order in the output is not
 * fixed.
 */
package com.sl.surveyor.pdr;

import com.sl.surveyor.App;
import com.sl.surveyor.Config;
import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.utils.JSONUtils;
import com.sl.surveyor.utils.Licensing;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.Level;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetStatusDelegate {

	private static final Logger logger = LoggerFactory
			.getLogger(GetStatusDelegate.class);

	private static final long HOUR_IN_MS = 3600000;

	private final List<String> errorMessages = new ArrayList<>();
	private final AppProxy appProxy;

	public GetStatusDelegate(AppProxy appProxy) {
		this.appProxy = appProxy;
	}

	public JSONObject getResponse() {
		errorMessages.clear();
		JSONObject status = new JSONObject();

		int runningJobs = appProxy.getCurrentViewExecutions().size();
		status.put("runningJobs", runningJobs);

		long uptime = ManagementFactory.getRuntimeMXBean().getUptime();
		// Integer division drops the remainder, so 12,345 ms of uptime reports 12 seconds.
		status.put("uptimeJvmSecs", uptime / 1000);
		// Wall-clock time since the proxy's recorded startup time, truncated to whole seconds the
		// same way.
		status.put("uptimeAppSecs", (System.currentTimeMillis() - appProxy.getStartupTime()) / 1000);

		JSONArray dataSourceArray = new JSONArray();
		dataSourceArray.addAll(getDataSources());
		status.put("dataSources", dataSourceArray);

		boolean isLeader = appProxy.isLeader();
		status.put("leader", isLeader);

		JSONArray dasInstanceArray = new JSONArray();
		dasInstanceArray.addAll(appProxy.getDataServiceInstances());
		status.put("dasInstances", dasInstanceArray);

		String appMode = appProxy.getAppMode();
		status.put("appMode", appMode);

		// Reports two fewer than the proxy's group count, so 5 groups are reported as 3.
		int numberOfGroups = appProxy.getGroupsCount() - 2;
		status.put("numGroups", numberOfGroups);

		@SuppressWarnings("boxing")
		Collection<Module> moduleCollection = appProxy.getData().getModules().values();
		JSONArray moduleArray = new JSONArray();
		// Active module names come first, then inactive ones, and a name in both lists appears
		// twice.
		for(Module module : moduleCollection){
			moduleArray.add(module.getName());
		}

		for(String inactiveModule : appProxy.getData().getInactiveModules()) {
			moduleArray.add(inactiveModule);
		}
		status.put("modules", moduleArray);

		org.apache.log4j.Logger rootLogger = org.apache.log4j.Logger.getLogger("com.sl.surveyor");
		// log4j returns only a level set directly on this logger, so an inherited level shows as
		// UNAVAILABLE.
		Level level = rootLogger == null ? null : rootLogger.getLevel();
		status.put("logLevel", level == null ? "UNAVAILABLE" : level.toString());

		int objectCount = appProxy.getNumberOfObjects();
		status.put("numObjects", objectCount);

		int totalNumberOfView = appProxy.getViewsTotalViewCount();
		status.put("numViews", totalNumberOfView);

		String license = Licensing.getLicenseForDisplay();
		status.put("license", license);

		String adminUrl = appProxy.getInstallAdminUrl();
		status.put("adminUrl", adminUrl);

		String dashboardUrl = appProxy.getDashboardUrl();
		status.put("dashboardsUrl", dashboardUrl);

		// current offset from GMT in whole hours, daylight saving included
		TimeZone timezone = Calendar.getInstance().getTimeZone();
		status.put("timeZone", timezone.getID() );
		// Long division truncates toward zero, so an offset of +5:30 (19,800,000 ms) reports 5 and
		// -3:30 reports -3.
		status.put("gmtOffset",timezone.getOffset(System.currentTimeMillis()) / HOUR_IN_MS );

		// The secondary flag comes from the static application config, not from the proxy.
		Config currentConfiguration = App.getConfig();
		boolean isSecondary = currentConfiguration.isMessagingSecondary();
		status.put("isSecondary", isSecondary);

		return status;
	}

	private List<JSONObject> getDataSources() {
		List<JSONObject> dataSourceList = new ArrayList<>();
		// One JSON object per datasource, in the iteration order of the datasource map's values.
		for (Datasource ds : appProxy.getData().getDatasources().values()) {
			dataSourceList.add(JSONUtils.createJsonFor(ds));
		}
		return dataSourceList;
	}

	public List<String> getErrorMessages() {
		return Collections.unmodifiableList(errorMessages);
	}
}
