/*
 * Keeps the application's settings as three Properties: the shipped defaults, the user's overrides
 * from user.properties, and their merge, in which a user value replaces a default. Every typed
 * getter reads the merge. getString falls back to its default only when the key is missing; the
 * boolean and number readers also do so when the value is blank or unparsable. Single values are
 * written through setPropValue, which updates the user set and the merge in step and saves at
 * once. Grouped settings (interval definitions, enumerations, SMTP) rewrite their keys in the user
 * set by prefix, then rebuild the merge and save, and password settings are decoded or decrypted
 * on every read.
 */
package com.sl.surveyor;

import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.email.SmtpServer;
import com.sl.surveyor.functions.ChartImageQuality;
import com.sl.surveyor.functions.PropEnum;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.security.EncryptionKeyManager;
import com.sl.surveyor.security.LazyEncryptionConverter;
import com.sl.surveyor.utils.StringUtils;
import com.sl.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * The application's settings. The shipped defaults are read from application.properties; what the
 * UI changes is written to user.properties, whose values override the defaults. Every setter saves
 * user.properties at once. getCombinedProps gives the merged view, kept up to date by the setters.
 */
public class Config {

	private static final Logger logger = Logger.getLogger(Config.class);

	public static final String MODE_SURVEYOR = "surveyor";
	public static final String MODE_DAS = "das";
	public static final String MODE_CM = "cm";
	public static final String HEADLESS_SUFFIX = "_headless";

	/**
	 * Enumeration keys have the form enum.<name>.type, enum.<name>.values and
	 * enum.<name>.objecttype.
	 */
	private static final String ENUM_PREFIX = "enum.";
	private static final String ENUM_TYPE = ".type";
	private static final String ENUM_VALUES = ".values";
	private static final String ENUM_OBJECT_TYPE = ".objecttype";

	/**
	 * Interval keys: interval.<id>.name, interval.<id>.onlySkipNonBusiness,
	 * interval.<id>.start.<field> and interval.<id>.end.<field>.
	 */
	private static final String INTERVAL_PREFIX = "interval.";
	private static final String INTERVAL_NAME = ".name";
	private static final String INTERVAL_ONLY_SKIP_NON_BUSINESS = ".onlySkipNonBusiness";
	private static final String INTERVAL_START = ".start.";
	private static final String INTERVAL_END = ".end.";

	/**
	 * All written together by setSMTPServer and read together by getSmtpServer.
	 */
	private static final String SMTP_ENABLED = "smtp.enabled";
	private static final String SMTP_HOST = "smtp.host";
	private static final String SMTP_PORT = "smtp.port";
	private static final String SMTP_USER = "smtp.user";
	private static final String SMTP_PASSWORD = "smtp.password";
	private static final String SMTP_FROM_ADDRESS = "smtp.from.address";
	private static final String SMTP_FROM_NAME = "smtp.from.name";
	private static final String SMTP_AUTH = "smtp.auth";
	private static final String SMTP_SECURE = "smtp.secure";
	private static final String SMTP_SECURE_TYPE = "smtp.secure.type";

	/**
	 * Floor for the default and the largest cache size, so a small heap still yields 16 MB.
	 */
	private static final int MIN_CACHE_MB = 16;

	private final File appPropsFile;
	/**
	 * Target of every save. Its parent directory is also the application directory decryptSetting
	 * hands to the encryption classes.
	 */
	private final File userPropsFile;
	private final Properties appProps = new Properties();
	private final Properties userProps = new Properties();
	/**
	 * Always equals appProps overlaid with userProps. setPropValue edits it in step with
	 * userProps; every other writer calls rebuildCombined afterwards.
	 */
	private final Properties combinedProps = new Properties();

	/** Ports come from the Tomcat server.xml at start-up, not from the property files. */
	private int port = 8080;
	private int securePort = 8443;
	/** Set by the licence check for the licence window; not stored. */
	private String licenseErrorMsg;
	/** Failed change-password attempts of the current run; PasswordWindow counts and resets it. */
	public int changePasswordFailCount = 0;

	public Config(File appPropsFile, File userPropsFile) throws IOException {
		this.appPropsFile = appPropsFile;
		this.userPropsFile = userPropsFile;
		// Both files are loaded before the merge is built; a missing file leaves its set empty and
		// raises no error.
		load(appPropsFile, appProps);
		load(userPropsFile, userProps);
		rebuildCombined();
	}

	private static void load(File f, Properties p) throws IOException {
		if (f != null && f.isFile()) {
			try (InputStream in = new FileInputStream(f)) {
				p.load(in);
			}
		}
	}

	private synchronized void rebuildCombined() {
		// userProps goes in last, so on a shared key the user value replaces the shipped one.
		combinedProps.clear();
		combinedProps.putAll(appProps);
		combinedProps.putAll(userProps);
	}

	private synchronized void save() {
		// Rewrites the whole file from userProps, adding the timestamp comment Properties.store
		// writes. An I/O error is only logged, and the in-memory change stays in effect for this
		// run.
		try (OutputStream out = new FileOutputStream(userPropsFile)) {
			userProps.store(out, null);
		} catch (IOException e) {
			logger.error("Unable to save " + userPropsFile, e);
		}
	}

	/**
	 * The shipped defaults with the user's settings on top. This is the live object: setters
	 * update it.
	 */
	public Properties getCombinedProps() {
		// Edits made directly on this object are not written to user.properties, and the next
		// rebuildCombined discards them.
		return combinedProps;
	}

	/** The shipped defaults only, e.g. to reset a style to its original value. */
	public Properties getApplicationProps() {
		return appProps;
	}

	/** Stores a user setting; a null value removes it, so the shipped default applies again. */
	public synchronized void setPropValue(String key, String value) {
		// Suppose application.properties has page.size.default=A4 and the user sets LETTER: the
		// merge says LETTER. Passing null then drops the user entry and puts A4 back into the
		// merge, or removes the key entirely when there is no shipped value.
		if (value == null) {
			userProps.remove(key);
			combinedProps.remove(key);
			if (appProps.getProperty(key) != null) {
				combinedProps.setProperty(key, appProps.getProperty(key));
			}
		} else {
			userProps.setProperty(key, value);
			combinedProps.setProperty(key, value);
		}
		save();
	}

	private synchronized void removeUserProps(String prefix) {
		// Iterates a copy of the names so entries can be removed meanwhile. Callers pass a prefix
		// ending in a dot, so removing interval.a. leaves interval.ab.name alone. Only userProps
		// changes, and callers rebuild the merge afterwards.
		for (String key : new ArrayList<String>(userProps.stringPropertyNames())) {
			if (key.startsWith(prefix)) {
				userProps.remove(key);
			}
		}
	}

	private String getString(String key, String def) {
		// The stored value is trimmed; the default is returned as given. An empty stored value
		// comes back empty, not as the default.
		String v = combinedProps.getProperty(key);
		return v == null ? def : v.trim();
	}

	private boolean getBoolean(String key, boolean def) {
		String v = combinedProps.getProperty(key);
		// Blank counts as unset. Otherwise Boolean.parseBoolean gives true only for "true" in any
		// case, so "yes" or "1" read as false.
		if (v == null || v.trim().isEmpty()) {
			return def;
		}
		return Boolean.parseBoolean(v.trim());
	}

	private Integer getInteger(String key, Integer def) {
		String v = combinedProps.getProperty(key);
		// A non-number is logged and replaced by def, which may be null (getCacheSizeInMB).
		// Getters returning int unbox the result, so they pass non-null defaults.
		if (v == null || v.trim().isEmpty()) {
			return def;
		}
		try {
			return Integer.valueOf(v.trim());
		} catch (NumberFormatException e) {
			logger.warn("Property " + key + " is not a number: " + v);
			return def;
		}
	}

	private long getLong(String key, long def) {
		String v = combinedProps.getProperty(key);
		if (v == null || v.trim().isEmpty()) {
			return def;
		}
		try {
			return Long.parseLong(v.trim());
		} catch (NumberFormatException e) {
			logger.warn("Property " + key + " is not a number: " + v);
			return def;
		}
	}

	private List<Integer> getIntegerList(String key, String def) {
		List<Integer> ret = new ArrayList<Integer>();
		// "2, 3,,5" gives [2, 3, 5]: blank items are skipped, but a non-numeric item throws
		// NumberFormatException to the caller.
		for (String s : getString(key, def).split(",")) {
			if (!s.trim().isEmpty()) {
				ret.add(Integer.valueOf(s.trim()));
			}
		}
		return ret;
	}

	private void setIntegerList(String key, List<Integer> values) {
		// [2, 3] is stored as "2,3". An empty list stores "", which getIntegerList then reads as
		// an empty list rather than the default, because the key now exists.
		StringBuilder sb = new StringBuilder();
		for (Integer i : values) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(i);
		}
		setPropValue(key, sb.toString());
	}

	/** "H:m" as hour and minute; a value without a colon is an hour. */
	private static Pair<Integer, Integer> parseTime(String time) {
		// "6:30" gives (6, 30) and "7" gives (7, 0). Both "" and "6h" throw NumberFormatException,
		// which getRefreshStartTime and getBackupTimeCalendar catch and secondsUntil passes on.
		String t = time.trim();
		int colon = t.indexOf(':');
		if (colon < 0) {
			return new Pair<Integer, Integer>(Integer.valueOf(t), 0);
		}
		return new Pair<Integer, Integer>(Integer.valueOf(t.substring(0, colon).trim()),
				Integer.valueOf(t.substring(colon + 1).trim()));
	}

	/** Seconds from now until the next time of day given as "H:m". */
	private static int secondsUntil(Calendar now, String time) {
		// At 14:30 with "2:00", today's 2:00 is not after now, so the target moves to tomorrow and
		// the result is 11.5 hours, 41400 seconds. At exactly 2:00:00.000 the result is a full
		// day, 86400.
		Pair<Integer, Integer> hm = parseTime(time);
		Calendar next = (Calendar) now.clone();
		next.set(Calendar.HOUR_OF_DAY, hm.getFirst());
		next.set(Calendar.MINUTE, hm.getSecond());
		next.set(Calendar.SECOND, 0);
		next.set(Calendar.MILLISECOND, 0);
		if (!next.after(now)) {
			next.add(Calendar.DAY_OF_MONTH, 1);
		}
		return (int) ((next.getTimeInMillis() - now.getTimeInMillis()) / 1000L);
	}

	// ---------------------------------------------------------------- app mode

	public String getAppMode() {
		// Modes are matched by prefix and suffix below: "das_headless" is DAS and headless, while
		// "surveyor_headless" is the plain mode and headless.
		return getString("app.mode", MODE_SURVEYOR);
	}

	public void setAppMode(String mode) {
		setPropValue("app.mode", mode);
	}

	public boolean isDas() {
		return getAppMode().startsWith(MODE_DAS);
	}

	public boolean isCapacityManagement() {
		return getAppMode().startsWith(MODE_CM);
	}

	public boolean isHeadless() {
		return getAppMode().endsWith(HEADLESS_SUFFIX);
	}

	/** The plain mode: neither a data service (DAS) nor capacity management. */
	public boolean isSurveyor() {
		return !isDas() && !isCapacityManagement();
	}

	public boolean isDevelopment() {
		return getBoolean("app.development", false);
	}

	public boolean isTestingMode() {
		return getBoolean("app.testing", false);
	}

	public String getAppName() {
		return getString("app.name", "Surveyor");
	}

	public void setAppName(String name) {
		setPropValue("app.name", name);
	}

	// ---------------------------------------------------------------- server, URLs, security

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		// Not saved; the ports are set at start-up each run, and Backup carries them into a
		// restore's restart.
		this.port = port;
	}

	public int getSecurePort() {
		return securePort;
	}

	public void setSecurePort(int securePort) {
		this.securePort = securePort;
	}

	/** https on the secure port when the whole application is secured, else http. */
	public Pair<String, Integer> getProtocolAndPort() {
		if (isSecureAll()) {
			return new Pair<String, Integer>("https", securePort);
		}
		return new Pair<String, Integer>("http", port);
	}

	/** The configured server host name, else this machine's name. */
	public String getHostName() {
		// A blank setting counts as unset. The lookup's UnknownHostException is an IOException, so
		// an unresolvable local name gives "localhost".
		String host = getString("server.hostname", "");
		if (!host.isEmpty()) {
			return host;
		}
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (IOException e) {
			return "localhost";
		}
	}

	public String getAppInstallAdminPath() {
		return getString("app.path.admin", "/surveyor/admin/index.zul");
	}

	public String getDashboardUrlPath() {
		return getString("app.path.dashboard", "/surveyor/index.zul");
	}

	public String getAppHeadlessPath() {
		return getString("app.path.headless", "/surveyor/das/index.zul");
	}

	public boolean isSecureAll() {
		return getBoolean("secure.all", false);
	}

	public void setSecureAll(boolean secureAll) {
		setPropValue("secure.all", Boolean.toString(secureAll));
	}

	public boolean isSecureLogin() {
		return getBoolean("secure.login", false);
	}

	public String getInstallKey() {
		return getString("install.key", "");
	}

	public void setInstallKey(String key) {
		setPropValue("install.key", key);
	}

	public String getHardwareId() {
		return getString("hardware.id", "");
	}

	public void setHardwareId(String id) {
		setPropValue("hardware.id", id);
	}

	public String getLicenseErrorMsg() {
		return licenseErrorMsg;
	}

	public void setLicenseErrorMsg(String msg) {
		this.licenseErrorMsg = msg;
	}

	public String getInterMapperModuleName() {
		return getString("intermapper.module.name", "InterMapper");
	}

	// ---------------------------------------------------------------- internal DB

	public String getInternalDBName() {
		// Name of the database directory under the application home; a restore moves it aside so
		// it is created afresh.
		return getString("internal.db.name", "internalDB");
	}

	public String getInternalDBViewerUser() {
		return getString("internal.db.viewer.user", "viewer");
	}

	// ---------------------------------------------------------------- cache

	private static int maxMemoryMB() {
		// Runtime.maxMemory() in whole MB, rounded down.
		return (int) (Runtime.getRuntime().maxMemory() / (1024L * 1024L));
	}

	/** A quarter of the JVM heap. */
	public static int getDefaultMB() {
		// A 1024 MB heap gives 256 MB; a 40 MB heap gives 10, raised to 16.
		return Math.max(MIN_CACHE_MB, maxMemoryMB() / 4);
	}

	public static int getMinAllowedMB() {
		return MIN_CACHE_MB;
	}

	/** Three quarters of the JVM heap. */
	public static int getMaxAllowedMB() {
		// A 1024 MB heap allows up to 768 MB; the 16 MB floor applies here too.
		return Math.max(MIN_CACHE_MB, maxMemoryMB() * 3 / 4);
	}

	/** Null when not set: the default size applies. */
	public Integer getCacheSizeInMB() {
		return getInteger("cache.size.mb", null);
	}

	public void setCacheSizeInMB(Integer mb) {
		setPropValue("cache.size.mb", mb == null ? null : mb.toString());
	}

	/** The largest share of the cache, in percent, that one object may take. */
	public int getCacheObjectLimitInPercent() {
		return getInteger("cache.object.limit.percent", 10);
	}

	public void setCacheObjectLimitInPercent(int percent) {
		setPropValue("cache.object.limit.percent", Integer.toString(percent));
	}

	// ---------------------------------------------------------------- charts, views, UI

	public ChartImageQuality getChartImageQuality() {
		try {
			// Upper-casing accepts "standard" as STANDARD; a name that is no constant falls back
			// to STANDARD instead of throwing.
			return ChartImageQuality.valueOf(getString("chart.image.quality", "STANDARD").toUpperCase());
		} catch (IllegalArgumentException e) {
			return ChartImageQuality.STANDARD;
		}
	}

	public void setChartImageQuality(ChartImageQuality quality) {
		setPropValue("chart.image.quality", quality.name());
	}

	public boolean getChartImageAntialiasing() {
		return getBoolean("chart.image.antialiasing", true);
	}

	public void setChartImageAntialiasing(boolean antialiasing) {
		setPropValue("chart.image.antialiasing", Boolean.toString(antialiasing));
	}

	/** Hours a chart image file is kept. */
	public int getChartFileLifetime() {
		return getInteger("chart.file.lifetime.hours", 24);
	}

	public boolean getViewApplyStyleCSS() {
		return getBoolean("view.apply.style.css", true);
	}

	public void setViewApplyStyleCSS(boolean apply) {
		setPropValue("view.apply.style.css", Boolean.toString(apply));
	}

	public boolean getExitConfirm() {
		return getBoolean("exit.confirm", false);
	}

	public void setExitConfirm(boolean confirm) {
		setPropValue("exit.confirm", Boolean.toString(confirm));
	}

	public Integer getUIFilterLimit() {
		return getInteger("ui.filter.limit", 1000);
	}

	public void setUIFilterLimit(Integer limit) {
		setPropValue("ui.filter.limit", limit == null ? null : limit.toString());
	}

	/** "enabled" or "disabled". */
	public String getLoginMessageState() {
		return getString("login.message.state", "disabled");
	}

	public void setLoginMessageState(String state) {
		setPropValue("login.message.state", state);
	}

	public String getLoginMessage() {
		return getString("login.message", "");
	}

	public void setLoginMessage(String message) {
		setPropValue("login.message", message);
	}

	/** "enabled" or "disabled". */
	public String getAutocompleteEnabled() {
		return getString("login.autocomplete", "enabled");
	}

	public void setAutoCompleteEnabled(String state) {
		setPropValue("login.autocomplete", state);
	}

	/** Days a job is kept. */
	public Integer getJobPersist() {
		return getInteger("job.persist.days", 30);
	}

	public void setJobPersist(Integer days) {
		setPropValue("job.persist.days", days == null ? null : days.toString());
	}

	/** Hour and minute of the daily datasource refresh. */
	public Pair<Integer, Integer> getRefreshStartTime() {
		try {
			// A malformed value gives 5:00 rather than an exception.
			return parseTime(getString("refresh.start.time", "5:00"));
		} catch (NumberFormatException e) {
			return new Pair<Integer, Integer>(5, 0);
		}
	}

	/** "HH:mm". */
	public void setRefreshStartTime(String time) {
		setPropValue("refresh.start.time", time);
	}

	public String getPageSizeDefault() {
		return getString("page.size.default", "LETTER");
	}

	public void setPageSizeDefault(String size) {
		setPropValue("page.size.default", size);
	}

	public String getPageOrientationDefault() {
		return getString("page.orientation.default", "portrait");
	}

	public void setPageOrientationDefault(String orientation) {
		setPropValue("page.orientation.default", orientation);
	}

	public Integer getPageHtmlWidthDefault() {
		return getInteger("page.html.width.default", 1024);
	}

	public void setPageHtmlWidthDefault(Integer width) {
		setPropValue("page.html.width.default", width == null ? null : width.toString());
	}

	// ---------------------------------------------------------------- business days and fiscal

	/** Calendar.DAY_OF_WEEK values of the business days. */
	public List<Integer> getBusinessDaysOfWeek() {
		// Calendar runs from SUNDAY=1 to SATURDAY=7, so the default 2 to 6 is Monday to Friday.
		return getIntegerList("business.days", "2,3,4,5,6");
	}

	public void setBusinessDaysOfWeek(List<Integer> days) {
		setIntegerList("business.days", days);
	}

	public boolean getGenerateFiscalIntervals() {
		return getBoolean("fiscal.intervals.generate", false);
	}

	public void setGenerateFiscalIntervals(boolean generate) {
		setPropValue("fiscal.intervals.generate", Boolean.toString(generate));
	}

	/** 1 (January) to 12; null when not set. */
	public Integer getFiscalStartMonth() {
		return getInteger("fiscal.start.month", null);
	}

	public void setFiscalStartMonth(Integer month) {
		setPropValue("fiscal.start.month", month == null ? null : month.toString());
	}

	public boolean getFiscalGenerateQuarters() {
		return getBoolean("fiscal.generate.quarters", false);
	}

	public void setFiscalGenerateQuarters(boolean generate) {
		setPropValue("fiscal.generate.quarters", Boolean.toString(generate));
	}

	/** Offsets from the current fiscal year: 0 this year, -1 last year, ... */
	public List<Integer> getFiscalGenerateYears() {
		return getIntegerList("fiscal.generate.years", "0,-1");
	}

	public void setFiscalGenerateYears(List<Integer> years) {
		setIntegerList("fiscal.generate.years", years);
	}

	// ---------------------------------------------------------------- stored intervals

	/**
	 * The stored interval definitions keyed by id, read from the interval.&lt;id&gt;.* properties
	 * (name, onlySkipNonBusiness, start.&lt;field&gt; and end.&lt;field&gt;). A new, modifiable map.
	 */
	public synchronized Map<String, IntervalDefinition> getIntervalDefs() {
		// A TreeMap, so the result lists definitions sorted by id. Only ids with a name entry
		// become definitions; start or end fields of an id without one are dropped.
		Map<String, String> names = new TreeMap<String, String>();
		Map<String, Boolean> onlySkip = new HashMap<String, Boolean>();
		Map<String, Map<String, String>> starts = new HashMap<String, Map<String, String>>();
		Map<String, Map<String, String>> ends = new HashMap<String, Map<String, String>>();
		for (String key : combinedProps.stringPropertyNames()) {
			if (!key.startsWith(INTERVAL_PREFIX)) {
				continue;
			}
			String rest = key.substring(INTERVAL_PREFIX.length());
			String value = combinedProps.getProperty(key);
			// interval.week.start.DAY_OF_WEEK leaves rest = week.start.DAY_OF_WEEK, s = 4 and e =
			// -1, so starts gets week with field DAY_OF_WEEK. When both markers occur the later
			// one decides, and s > 0 or e > 0 requires a non-empty id. The .name and
			// .onlySkipNonBusiness suffixes are tested first, so a field key ending in .name is
			// read as a name.
			int s = rest.lastIndexOf(INTERVAL_START);
			int e = rest.lastIndexOf(INTERVAL_END);
			if (rest.endsWith(INTERVAL_NAME)) {
				names.put(rest.substring(0, rest.length() - INTERVAL_NAME.length()), value);
			} else if (rest.endsWith(INTERVAL_ONLY_SKIP_NON_BUSINESS)) {
				// Boolean.valueOf gives true only for "true" in any case.
				onlySkip.put(rest.substring(0, rest.length() - INTERVAL_ONLY_SKIP_NON_BUSINESS.length()),
						Boolean.valueOf(value.trim()));
			} else if (s > 0 && s >= e) {
				put(starts, rest.substring(0, s), rest.substring(s + INTERVAL_START.length()), value);
			} else if (e > 0) {
				put(ends, rest.substring(0, e), rest.substring(e + INTERVAL_END.length()), value);
			}
		}
		Map<String, IntervalDefinition> ret = new LinkedHashMap<String, IntervalDefinition>();
		for (Map.Entry<String, String> n : names.entrySet()) {
			String id = n.getKey();
			Map<String, String> start = starts.get(id);
			Map<String, String> end = ends.get(id);
			// A missing start or end side becomes an empty map, never null.
			IntervalDefinition def = new IntervalDefinition(id, n.getValue(),
					start == null ? new HashMap<String, String>() : start,
					end == null ? new HashMap<String, String>() : end);
			Boolean skip = onlySkip.get(id);
			// Set only when stored; otherwise IntervalDefinition keeps its own default.
			if (skip != null) {
				def.setOnlySkipWhenEndpointNonBusiness(skip);
			}
			ret.put(id, def);
		}
		return ret;
	}

	private static void put(Map<String, Map<String, String>> m, String id, String field, String value) {
		// Creates the id's field map on first use. The LinkedHashMap keeps the order in which the
		// keys were enumerated.
		Map<String, String> props = m.get(id);
		if (props == null) {
			props = new LinkedHashMap<String, String>();
			m.put(id, props);
		}
		props.put(field, value);
	}

	public synchronized void addIntervalDef(IntervalDefinition def) {
		String prefix = INTERVAL_PREFIX + def.getId();
		// The id's old user keys are removed first, so fields the new definition no longer has
		// disappear. Shipped keys of the same id that the new definition does not set stay in the
		// merge.
		removeUserProps(prefix + ".");
		userProps.setProperty(prefix + INTERVAL_NAME, def.getName());
		userProps.setProperty(prefix + INTERVAL_ONLY_SKIP_NON_BUSINESS,
				Boolean.toString(def.isOnlySkipWhenEndpointNonBusiness()));
		// A null start or end map writes no fields.
		if (def.getStartProperties() != null) {
			for (Map.Entry<String, String> e : def.getStartProperties().entrySet()) {
				userProps.setProperty(prefix + INTERVAL_START + e.getKey(), e.getValue());
			}
		}
		if (def.getEndProperties() != null) {
			for (Map.Entry<String, String> e : def.getEndProperties().entrySet()) {
				userProps.setProperty(prefix + INTERVAL_END + e.getKey(), e.getValue());
			}
		}
		rebuildCombined();
		save();
	}

	public void updateIntervalDef(IntervalDefinition def) {
		// Same as adding: the id's user keys are replaced whole.
		addIntervalDef(def);
	}

	/**
	 * Removes the definition from user.properties. A definition shipped in application.properties
	 * stays there, so it comes back at the next start.
	 */
	public synchronized void deleteIntervalDef(IntervalDefinition def) {
		removeUserProps(INTERVAL_PREFIX + def.getId() + ".");
		rebuildCombined();
		save();
	}

	// ---------------------------------------------------------------- enumerations (pick lists)

	/**
	 * The named enumerations, read from enum.&lt;name&gt;.type, .values (the form
	 * PropEnum.toEnumString writes) and .objecttype (an object type path). An enumeration that
	 * cannot be parsed is logged and left out.
	 */
	public synchronized Set<PropEnum> getEnums() {
		Set<PropEnum> ret = new HashSet<PropEnum>();
		for (String key : combinedProps.stringPropertyNames()) {
			// Each enumeration is found by its .type key, and its name is the text between prefix
			// and suffix, so enum.a.b.type names "a.b".
			if (!key.startsWith(ENUM_PREFIX) || !key.endsWith(ENUM_TYPE)) {
				continue;
			}
			String name = key.substring(ENUM_PREFIX.length(), key.length() - ENUM_TYPE.length());
			String prefix = ENUM_PREFIX + name;
			try {
				// Any exception in this block, such as a non-numeric type, is caught below, so one
				// unreadable enumeration does not hide the others.
				int type = Integer.parseInt(combinedProps.getProperty(key).trim());
				PropertyDef pd = new PropertyDef(name, type);
				String otPath = combinedProps.getProperty(prefix + ENUM_OBJECT_TYPE);
				if (otPath != null && !otPath.trim().isEmpty()) {
					pd.setObjectType(ObjectType.getType(otPath.trim()));
				}
				PropEnum pe = PropEnum.createEnum(pd, combinedProps.getProperty(prefix + ENUM_VALUES));
				pe.setName(name);
				ret.add(pe);
			} catch (Exception e) {
				logger.warn("Unable to read enumeration " + name + ": " + e.getMessage());
				logger.debug("", e);
			}
		}
		return ret;
	}

	public synchronized void addEnum(PropEnum pe) {
		String prefix = ENUM_PREFIX + pe.getName();
		String values = pe.toEnumString();
		// Removing the old keys first drops an .objecttype the new enumeration no longer has.
		removeUserProps(prefix + ".");
		userProps.setProperty(prefix + ENUM_TYPE, Integer.toString(pe.getType()));
		userProps.setProperty(prefix + ENUM_VALUES, values);
		if (pe.getObjectType() != null) {
			userProps.setProperty(prefix + ENUM_OBJECT_TYPE, pe.getObjectType().getPath());
		}
		rebuildCombined();
		save();
	}

	public void updateEnum(PropEnum pe) {
		addEnum(pe);
	}

	public synchronized void deleteEnum(PropEnum pe) {
		// Only user keys go; an enumeration shipped in application.properties stays in the merge.
		removeUserProps(ENUM_PREFIX + pe.getName() + ".");
		rebuildCombined();
		save();
	}

	// ---------------------------------------------------------------- backup

	public boolean isBackupEnabled() {
		return getBoolean("backup.enabled", false);
	}

	public void setBackupEnabled(boolean enabled) {
		setPropValue("backup.enabled", Boolean.toString(enabled));
	}

	/** The backup directory; a relative one is under the application home. */
	public String getBackupDir() {
		// The default "backups" resolves under the application home in Backup.getBackupDirectory.
		return getString("backup.dir", "backups");
	}

	public void setBackupDir(String dir) {
		setPropValue("backup.dir", dir);
	}

	/** The name the backup files start with. */
	public String getBackupFilename() {
		return getString("backup.filename", "backup");
	}

	public void setBackupFilename(String name) {
		setPropValue("backup.filename", name);
	}

	public int getBackupKeepDays() {
		return getInteger("backup.keep.days", 14);
	}

	public void setBackupKeepDays(Integer days) {
		setPropValue("backup.keep.days", days == null ? null : days.toString());
	}

	/** Today at the configured backup time ("H:m"). */
	public Calendar getBackupTimeCalendar() {
		Pair<Integer, Integer> hm;
		try {
			// A malformed value gives 2:00.
			hm = parseTime(getString("backup.time", "2:00"));
		} catch (NumberFormatException e) {
			hm = new Pair<Integer, Integer>(2, 0);
		}
		// Today's date is kept even when that time has already passed; getBackupInitialDelay does
		// the rolling over to tomorrow.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hm.getFirst());
		c.set(Calendar.MINUTE, hm.getSecond());
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	public void setBackupTime(String time) {
		setPropValue("backup.time", time);
	}

	/** Seconds from now until the next backup time. */
	public int getBackupInitialDelay(Calendar now) {
		// Reads the raw setting without the 2:00 fallback, so a malformed backup.time throws
		// NumberFormatException here.
		return secondsUntil(now, getString("backup.time", "2:00"));
	}

	/** Hours between scheduled backups. */
	public int getBackupPeriod() {
		return getInteger("backup.period.hours", 24);
	}

	// ---------------------------------------------------------------- meta-groups

	/** Seconds from now until the next scheduled meta-group rebuild. */
	public int getMetaGroupGenerationDelay(Calendar now) {
		return secondsUntil(now, getString("metagroup.generation.time", "1:00"));
	}

	/** Seconds between meta-group rebuilds. */
	public int getMetaGroupGenerationPeriod() {
		// 86400 seconds is one day.
		return getInteger("metagroup.generation.period.seconds", 86400);
	}

	// ---------------------------------------------------------------- publisher

	public String getPublisherExportTarget() {
		return getString("publisher.export.target", "");
	}

	public void setPublisherExportTarget(String target) {
		setPropValue("publisher.export.target", target);
	}

	public String getPublisherExportFileName() {
		return getString("publisher.export.filename", "");
	}

	public void setPublisherExportFileName(String name) {
		setPropValue("publisher.export.filename", name);
	}

	/** minutes, hourly, daily, weekly, monthly or quarterly. */
	public String getPublisherExportRunFreq() {
		return getString("publisher.export.run.freq", "daily");
	}

	public void setPublisherExportRunFreq(String freq) {
		setPropValue("publisher.export.run.freq", freq);
	}

	/** When in the period the report runs; its form depends on the frequency. */
	public String getPublisherExportRunWhen() {
		return getString("publisher.export.run.when", "");
	}

	public void setPublisherExportRunWhen(String when) {
		setPropValue("publisher.export.run.when", when);
	}

	/** "H:m". */
	public String getPublisherExportRunTime() {
		return getString("publisher.export.run.time", "6:00");
	}

	public void setPublisherExportRunTime(String time) {
		setPropValue("publisher.export.run.time", time);
	}

	/** How many units a published report is kept; -1 keeps it for ever. */
	public int getPublisherExportPersist() {
		// A non-number stored through the String setter is logged and read as -1.
		return getInteger("publisher.export.persist", -1);
	}

	public void setPublisherExportPersist(String persist) {
		setPropValue("publisher.export.persist", persist);
	}

	/** days, weeks or months. */
	public String getPublisherExportPersistunits() {
		return getString("publisher.export.persist.units", "days");
	}

	public void setPublisherExportPersistunits(String units) {
		setPropValue("publisher.export.persist.units", units);
	}

	public boolean getPublisherExportPersistDeteteOnDisk() {
		return getBoolean("publisher.export.persist.delete.on.disk", false);
	}

	/** A ReportTarget.ReportOption name. */
	public String getPublisherExportDeliveryOption() {
		return getString("publisher.export.delivery", "file");
	}

	public void setPublisherExportDeliveryOption(String option) {
		setPropValue("publisher.export.delivery", option);
	}

	/** A ReportTarget.Format name. */
	public String getPublisherExportReportFormat() {
		return getString("publisher.export.format", "pdf");
	}

	public void setPublisherExportReportFormat(String format) {
		setPropValue("publisher.export.format", format);
	}

	public String getPublisherServerShare() {
		return getString("publisher.server.share", "");
	}

	public void setPublisherServerShare(String share) {
		setPropValue("publisher.server.share", share);
	}

	public String getPublisherPublishingUrl() {
		return getString("publisher.publishing.url", "");
	}

	public void setPublisherPublishingUrl(String url) {
		setPropValue("publisher.publishing.url", url);
	}

	public boolean getPublisherArchivedReportLogin() {
		return getBoolean("publisher.archived.report.login", false);
	}

	public void setPublisherArchivedReportLogin(boolean login) {
		setPropValue("publisher.archived.report.login", Boolean.toString(login));
	}

	// ---------------------------------------------------------------- email

	/**
	 * The stored SMTP settings (the password is kept encoded), or null when no email server has
	 * been defined (no smtp.host setting at all).
	 */
	public SmtpServer getSmtpServer() {
		return getSmtpServer(false);
	}

	/** As getSmtpServer; with createIfMissing, an undefined server comes back as an empty one. */
	public SmtpServer getSmtpServer(boolean createIfMissing) {
		// Only a missing smtp.host key gives null. A server saved with an empty host still comes
		// back as a server object.
		if (combinedProps.getProperty(SMTP_HOST) == null && !createIfMissing) {
			return null;
		}
		// The port defaults to 25, and the stored password is decoded before it goes into the
		// server object.
		SmtpServer s = new SmtpServer(getString(SMTP_USER, ""),
				decodeIfSet(getString(SMTP_PASSWORD, "")),
				getString(SMTP_FROM_ADDRESS, ""),
				getString(SMTP_FROM_NAME, ""),
				getString(SMTP_HOST, ""),
				getBoolean(SMTP_AUTH, false),
				getInteger(SMTP_PORT, 25));
		s.setEnabled(getBoolean(SMTP_ENABLED, false));
		s.setUseSecureConnection(getBoolean(SMTP_SECURE, false));
		s.setSecureConnectionType(getString(SMTP_SECURE_TYPE, ""));
		return s;
	}

	public synchronized void setSMTPServer(SmtpServer s) {
		userProps.setProperty(SMTP_ENABLED, Boolean.toString(s.isEnabled()));
		// Properties rejects null values, so each null field is stored as "".
		userProps.setProperty(SMTP_HOST, nullToEmpty(s.getSmtpHost()));
		userProps.setProperty(SMTP_PORT, Integer.toString(s.getPort()));
		userProps.setProperty(SMTP_USER, nullToEmpty(s.getUser()));
		// An empty password is stored as "", which decodeIfSet returns unchanged. Any other
		// password is encoded with StringUtils.encode and decoded again by getSmtpServer.
		userProps.setProperty(SMTP_PASSWORD, nullToEmpty(s.getPassword()).isEmpty() ? "" : StringUtils.encode(s.getPassword()));
		userProps.setProperty(SMTP_FROM_ADDRESS, nullToEmpty(s.getFromAddress()));
		userProps.setProperty(SMTP_FROM_NAME, nullToEmpty(s.getFromDisplayName()));
		userProps.setProperty(SMTP_AUTH, Boolean.toString(s.isRequiresAuthorization()));
		userProps.setProperty(SMTP_SECURE, Boolean.toString(s.useSecureConnection()));
		userProps.setProperty(SMTP_SECURE_TYPE, nullToEmpty(s.getSecureConnectionType()));
		// One merge rebuild and one save cover all ten keys.
		rebuildCombined();
		save();
	}

	private static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}

	// ---------------------------------------------------------------- messaging and data service

	/** The broker password, stored encoded in messaging.broker.password. */
	public String getMessagingBrokerPassword() {
		return decodeIfSet(getString("messaging.broker.password", ""));
	}

	/** A capacity-management instance that runs as secondary to another. */
	public boolean isMessagingSecondary() {
		return getBoolean("messaging.secondary", false);
	}

	public boolean isDataServiceEnabled() {
		return getBoolean("messaging.data-service", false);
	}

	public boolean isServiceSynchronized() {
		return getBoolean("service.synchronize", false);
	}

	public void setServiceSynchronize(boolean synchronize) {
		setPropValue("service.synchronize", Boolean.toString(synchronize));
	}

	public boolean isServiceSynchronizedManualOnly() {
		return getBoolean("service.synchronize.manual.only", false);
	}

	/** Milliseconds before the first service event. */
	public long getServiceEventDelay() {
		// 60000 ms is one minute.
		return getLong("service.event.delay.ms", 60000L);
	}

	/** Milliseconds between service events. */
	public long getServiceEventPeriod() {
		// 300000 ms is five minutes.
		return getLong("service.event.period.ms", 300000L);
	}

	/** Days of service files and status rows kept. */
	public int getServiceDatabaseDays() {
		return getInteger("service.database.days", 30);
	}

	public boolean isSystemCreatedDatasourcesResolve() {
		return getBoolean("service.system.datasources.resolve", false);
	}

	public boolean isDatasourceSQLTRace() {
		return getBoolean("datasource.sql.trace", false);
	}

	public String getAMDBDatasourceName() {
		return getString("das.amdb.datasource.name", "AMDB");
	}

	public String getAppDBDatasourceName() {
		return getString("das.appdb.datasource.name", "AppDB");
	}

	public String getTQAutoPredictDBDatasourceName() {
		return getString("das.autopredict.datasource.name", "AutoPredictDB");
	}

	public int getRunsTableKeepDays() {
		return getInteger("das.runs.keep.days", 90);
	}

	public int getRunWorkTableKeepDays() {
		return getInteger("das.runwork.keep.days", 7);
	}

	// ---------------------------------------------------------------- capacity-management datasources

	public String getVcmMetricsApiModuleName() {
		return getString("cm.vcm.metrics.module", "VCMMetricsAPI");
	}

	public String getVcmMetricsApiDatasourceName() {
		return getString("cm.vcm.metrics.datasource.name", "VCM Metrics API");
	}

	public String getVcmMetricsApiDatasourceProtocol() {
		return getString("cm.vcm.metrics.datasource.protocol", "http");
	}

	public String getVcmMetricsApiDatasourceHost() {
		return getString("cm.vcm.metrics.datasource.host", "localhost");
	}

	public int getVcmMetricsApiDatasourcePort() {
		return getInteger("cm.vcm.metrics.datasource.port", 8081);
	}

	public int getVcmMetricsApiDatasourceDataFrequency() {
		return getInteger("cm.vcm.metrics.datasource.data.frequency", 300);
	}

	public String getVcmMetricsApiDatasourceConnectionTestUrl() {
		return getString("cm.vcm.metrics.datasource.connection.test.url", "");
	}

	public String getVcmConfigurationModuleName() {
		return getString("cm.vcm.configuration.module", "VCMConfiguration");
	}

	public String getVcmConfigurationDatasourceName() {
		return getString("cm.vcm.configuration.datasource.name", "VCM Configuration");
	}

	public String getVcmConfigurationDatasourceHost() {
		return getString("cm.vcm.configuration.datasource.host", "localhost");
	}

	public int getVcmConfigurationDatasourcePort() {
		return getInteger("cm.vcm.configuration.datasource.port", 5432);
	}

	public String getVcmConfigurationDatasourceDatabase() {
		return getString("cm.vcm.configuration.datasource.database", "vcm");
	}

	public String getVcmConfigurationDatasourceUser() {
		return getString("cm.vcm.configuration.datasource.user", "");
	}

	public String getVcmConfigurationDatasourcePassword() {
		// Through decryptSetting, which may rewrite user.properties on this call.
		return decryptSetting("cm.vcm.configuration.datasource.password");
	}

	public String getKpiSqlPrefix() {
		return getString("cm.kpi.sql.prefix", "kpi");
	}

	public String getKpiModuleName() {
		return getString("cm.kpi.module", "KPI");
	}

	public String getKpiDatasourceName() {
		return getString("cm.kpi.datasource.name", "KPI");
	}

	public String getKpiDatasourceHost() {
		return getString("cm.kpi.datasource.host", "localhost");
	}

	public int getKpiDatasourcePort() {
		return getInteger("cm.kpi.datasource.port", 5432);
	}

	public String getKpiDatasourceDatabase() {
		return getString("cm.kpi.datasource.database", "kpi");
	}

	public String getKpiDatasourceUser() {
		return getString("cm.kpi.datasource.user", "");
	}

	public String getKpiDatasourcePassword() {
		return decryptSetting("cm.kpi.datasource.password");
	}

	public String getServiceSqlPrefix() {
		return getString("cm.service.sql.prefix", "service");
	}

	public String getServiceModuleName() {
		return getString("cm.service.module", "Service");
	}

	public String getServiceDatasourceName() {
		return getString("cm.service.datasource.name", "Service");
	}

	public String getServiceDatasourceHost() {
		return getString("cm.service.datasource.host", "localhost");
	}

	public int getServiceDatasourcePort() {
		return getInteger("cm.service.datasource.port", 5432);
	}

	public String getServiceDatasourceDatabase() {
		return getString("cm.service.datasource.database", "service");
	}

	public String getServiceDatasourceUser() {
		return getString("cm.service.datasource.user", "");
	}

	public String getServiceDatasourcePassword() {
		return decryptSetting("cm.service.datasource.password");
	}

	/**
	 * A password setting of capacity-management mode. A value written in plain text (or in an older
	 * encoding) is stored encrypted in user.properties on first use (LazyEncryptionConverter); the
	 * plain value is returned.
	 */
	private synchronized String decryptSetting(String key) {
		String value = getString(key, "");
		if (value.isEmpty()) {
			return "";
		}
		// The application directory is taken as the folder holding user.properties.
		File appDir = userPropsFile.getAbsoluteFile().getParentFile();
		String plain = new LazyEncryptionConverter(userPropsFile, appDir, new EncryptionKeyManager(appDir)).getAndConvert(key, value);
		try {
			// The converter may have rewritten user.properties on disk, so the in-memory user set
			// is reloaded from it and the merge rebuilt to match.
			userProps.clear();
			load(userPropsFile, userProps);
		} catch (IOException e) {
			logger.error("Unable to read " + userPropsFile, e);
		}
		rebuildCombined();
		return plain;
	}

	private static String decodeIfSet(String encoded) {
		// An empty value stays empty without being passed to StringUtils.decode.
		return encoded.isEmpty() ? "" : StringUtils.decode(encoded);
	}

	// ---------------------------------------------------------------- uploaded-file checks

	public int getFileValidatorMaxSizeMB() {
		// In megabytes.
		return getInteger("file.validator.max.size.mb", 100);
	}

	public int getFileValidatorZipMaxEntries() {
		return getInteger("file.validator.zip.max.entries", 10000);
	}

	public int getFileValidatorZipMaxDepth() {
		return getInteger("file.validator.zip.max.depth", 5);
	}

	/** rwx form, e.g. rw-r-----. */
	public String getFileValidatorPermissionMode() {
		return getString("file.validator.permission.mode", "rw-r-----");
	}
}
