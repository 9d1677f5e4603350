package com.sl.surveyor.utils;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

import com.sl.surveyor.App;
import com.sl.surveyor.publisher.repgen.AbstractSurveyorReportGenerator;
import com.sl.surveyor.security.EncryptionKeyManager;
import com.sl.util.Pair;

/**
 * String helpers of the application. The general ones (isEmpty, trim, length, capitalize, ...)
 * come from commons-lang; the ones below are the application's own: change-log path and
 * text-box encoding, Velocity templates, named lists, HTML helpers for reports and emails, and
 * the encoding of stored passwords.
 */
public class StringUtils extends org.apache.commons.lang.StringUtils {

	private static final Logger logger = Logger.getLogger(StringUtils.class);

	/** Prefix of values encrypted with {@link #encryptUsingAes(String)} (AES-128-CBC). */
	public static final String AES_PREFIX = "ENC:";

	private static final String BLOWFISH = "Blowfish/CBC/PKCS5Padding";
	private static final int BLOWFISH_IV_LENGTH = 8;

	private static final Pattern EMAIL_PATTERN = Pattern
			.compile("^[A-Za-z0-9._%+'-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

	private static final SecureRandom RANDOM = new SecureRandom();

	/** The key of the stored-password encoding, set by initEncryption. */
	private static volatile byte[] legacyKey;
	private static volatile File encryptionDir;

	private static VelocityEngine defaultEngine;

	public StringUtils() {
	}

	// ------------------------------------------------------------------ change-log encodings

	/**
	 * Encodes a path (or name) so it is one space-free token of a change-log line: '%', white
	 * space and control characters become %XX (UTF-8). Everything else is kept, so decodePath of
	 * text that holds no '%' gives it back unchanged.
	 */
	public static String encodePath(String path) {
		if (path == null)
			return null;
		StringBuilder sb = new StringBuilder(path.length() + 8);
		for (int i = 0; i < path.length(); i++) {
			char c = path.charAt(i);
			if (c == '%' || c <= ' ' || c == 0x7f) {
				appendPercent(sb, c);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static void appendPercent(StringBuilder sb, char c) {
		for (byte b : String.valueOf(c).getBytes(StandardCharsets.UTF_8)) {
			sb.append('%');
			sb.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16)));
			sb.append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
		}
	}

	/**
	 * Reverses encodePath: each %XX sequence becomes its byte (UTF-8). A '%' not followed by two
	 * hex digits is kept as it is.
	 */
	public static String decodePath(String path) {
		if (path == null || path.indexOf('%') < 0)
			return path;
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		StringBuilder sb = new StringBuilder(path.length());
		int i = 0;
		while (i < path.length()) {
			char c = path.charAt(i);
			if (c == '%' && isHex(path, i + 1) && isHex(path, i + 2)) {
				bytes.reset();
				while (i + 2 < path.length() && path.charAt(i) == '%' && isHex(path, i + 1) && isHex(path, i + 2)) {
					bytes.write(Integer.parseInt(path.substring(i + 1, i + 3), 16));
					i += 3;
				}
				sb.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
			} else {
				sb.append(c);
				i++;
			}
		}
		return sb.toString();
	}

	private static boolean isHex(String s, int pos) {
		return pos < s.length() && Character.digit(s.charAt(pos), 16) >= 0;
	}

	/**
	 * Encodes multi-line text (a text box) so it fits on one change-log line: backslash, new
	 * line and carriage return become \\, \n and \r. Text without these is unchanged.
	 */
	public static String encodeTextboxString(String text) {
		if (text == null)
			return null;
		StringBuilder sb = new StringBuilder(text.length() + 8);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '\\':
				sb.append("\\\\");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Reverses encodeTextboxString. A backslash before any other character is kept.
	 */
	public static String decodeTextboxString(String text) {
		if (text == null || text.indexOf('\\') < 0)
			return text;
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\' && i + 1 < text.length()) {
				char n = text.charAt(i + 1);
				if (n == 'n') {
					sb.append('\n');
					i++;
					continue;
				} else if (n == 'r') {
					sb.append('\r');
					i++;
					continue;
				} else if (n == '\\') {
					sb.append('\\');
					i++;
					continue;
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	// ------------------------------------------------------------------ general text

	/**
	 * Escapes the characters that are special in a JavaScript regular expression literal, so that
	 * "a.b" in /a\.b/ matches only that text.
	 */
	public static String escapeJsRegex(String s) {
		return s.replaceAll("[\\\\^$.|?*+()\\[\\]{}/]", "\\\\$0");
	}

	/**
	 * Replaces every occurrence of find in s with replace (no regular expressions). Null s gives
	 * null; an empty or null find leaves s unchanged.
	 */
	public static String strReplace(String s, String find, String replace) {
		if (s == null || find == null || find.isEmpty())
			return s;
		return s.replace(find, replace == null ? "" : replace);
	}

	/**
	 * "system name" gives "System Name", "SYSTEM" gives "System": each word's first letter upper
	 * case and the rest lower case.
	 */
	public static String properCase(String s) {
		if (s == null || s.isEmpty())
			return s;
		StringBuilder sb = new StringBuilder(s.length());
		boolean start = true;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (Character.isWhitespace(c) || c == '_' || c == '-') {
				start = true;
				sb.append(c);
			} else if (start) {
				sb.append(Character.toUpperCase(c));
				start = false;
			} else {
				sb.append(Character.toLowerCase(c));
			}
		}
		return sb.toString();
	}

	/** "fieldName" gives "field-name". */
	public static String camelCaseToHyphenated(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length() + 4);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (Character.isUpperCase(c)) {
				if (i > 0)
					sb.append('-');
				sb.append(Character.toLowerCase(c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String lineSeparator() {
		return System.lineSeparator();
	}

	/** At most maxLength characters of s; null stays null. */
	public static String truncate(String s, int maxLength) {
		if (s == null || s.length() <= maxLength)
			return s;
		return s.substring(0, Math.max(0, maxLength));
	}

	public static boolean isEmail(String s) {
		return s != null && EMAIL_PATTERN.matcher(s.trim()).matches();
	}

	/**
	 * Checks that s is an identifier: a letter or '_' first, then letters, digits, '_' or one of
	 * the extra characters allowed.
	 *
	 * @throws Exception naming the first character that is not allowed
	 */
	public static void validateIdentifier(String s, String extraAllowed) throws Exception {
		if (s == null || s.isEmpty())
			throw new Exception("An identifier cannot be empty");
		String extra = extraAllowed == null ? "" : extraAllowed;
		char first = s.charAt(0);
		if (!Character.isLetter(first) && first != '_')
			throw new Exception("'" + s + "' must start with a letter or '_'");
		for (int i = 1; i < s.length(); i++) {
			char c = s.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '_' && extra.indexOf(c) < 0)
				throw new Exception("'" + s + "' contains the character '" + c + "', which is not allowed");
		}
	}

	/** "3 systems" or "1 system" for a type name and an amount. */
	public static String getNumberedAmount(String name, int amount) {
		if (amount == 1)
			return amount + " " + name;
		return amount + " " + (name.endsWith("s") ? name + "es" : name + "s");
	}

	/**
	 * Replaces the characters that cannot be in a file name with '_'. With isPath the directory
	 * separators '/' and '\' (and a drive's ':') are kept.
	 */
	public static String replaceSpecialCharForFilename(String s, boolean isPath) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			boolean bad;
			switch (c) {
			case '/':
			case '\\':
				bad = !isPath;
				break;
			case ':':
				bad = !(isPath && i == 1 && Character.isLetter(s.charAt(0)));
				break;
			case '*':
			case '?':
			case '"':
			case '<':
			case '>':
			case '|':
				bad = true;
				break;
			default:
				bad = c < ' ';
			}
			sb.append(bad ? '_' : c);
		}
		return sb.toString();
	}

	/**
	 * Puts back the characters that XML/HTML escaping gives a condition (&lt; &gt; &amp; &quot;
	 * &apos;), so the condition can be run as script.
	 */
	public static String replaceConditionChars(String condition) {
		if (condition == null)
			return null;
		return condition.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&#39;", "'").replace("&amp;", "&");
	}

	/**
	 * Flips an annotation orientation ("north-east" ...): horizontally swaps east and west,
	 * otherwise north and south.
	 */
	public static String flipAnnotation(String orientation, boolean horizontal) {
		if (orientation == null)
			return null;
		String a = horizontal ? "east" : "north";
		String b = horizontal ? "west" : "south";
		return orientation.replace(a, "\u0000").replace(b, a).replace("\u0000", b);
	}

	/** Escapes text for HTML and XML attribute values. */
	public static String toHtml(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	// ------------------------------------------------------------------ lists and maps

	/** Joins the strings with ','. */
	public static String toString(String[] values) {
		return toString(values == null ? null : java.util.Arrays.asList(values), ",");
	}

	/** Joins the items with the separator; null gives "". */
	public static String toString(Collection<?> values, String separator) {
		if (values == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (Iterator<?> it = values.iterator(); it.hasNext();) {
			sb.append(it.next());
			if (it.hasNext())
				sb.append(separator);
		}
		return sb.toString();
	}

	/** "k1=v1,k2=v2" for a map, the form ViewStore reads back. */
	public static String toString(Map<?, ?> map) {
		if (map == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<?, ?> e : map.entrySet()) {
			if (sb.length() > 0)
				sb.append(',');
			sb.append(e.getKey()).append('=').append(e.getValue());
		}
		return sb.toString();
	}

	/**
	 * Splits a comma separated list. Items are trimmed and empty items dropped; a separator
	 * preceded by a backslash is part of the item.
	 */
	public static String[] parseNamedList(String list) {
		return parseNamedList(list, ",");
	}

	/**
	 * Splits a list on the separator. Items are trimmed and empty items dropped; "\" before the
	 * separator makes it part of the item ("a\,b,c" gives "a,b" and "c").
	 */
	public static String[] parseNamedList(String list, String separator) {
		List<String> ret = new ArrayList<String>();
		if (list == null)
			return new String[0];
		StringBuilder cur = new StringBuilder();
		int i = 0;
		while (i < list.length()) {
			if (list.charAt(i) == '\\' && list.startsWith(separator, i + 1)) {
				cur.append(separator);
				i += 1 + separator.length();
			} else if (list.startsWith(separator, i)) {
				addItem(ret, cur);
				i += separator.length();
			} else {
				cur.append(list.charAt(i));
				i++;
			}
		}
		addItem(ret, cur);
		return ret.toArray(new String[ret.size()]);
	}

	private static void addItem(List<String> ret, StringBuilder cur) {
		String item = cur.toString().trim();
		if (!item.isEmpty())
			ret.add(item);
		cur.setLength(0);
	}

	/** parseNamedList, then each item is run as a template with the given values. */
	public static String[] parseNamedListAndApplyTemplate(String list, String separator, String logTag,
			Map<?, ?> props) {
		String[] items = parseNamedList(list, separator);
		for (int i = 0; i < items.length; i++) {
			items[i] = applyTemplate(items[i], logTag, props);
		}
		return items;
	}

	/**
	 * Parses one line of comma separated values where a value may be in double quotes (holding
	 * commas; "" inside quotes is one quote). Values are trimmed.
	 */
	public static List<String> parseQCSV(String line) {
		List<String> ret = new ArrayList<String>();
		if (line == null)
			return ret;
		StringBuilder cur = new StringBuilder();
		boolean inQuotes = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (inQuotes) {
				if (c == '"') {
					if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
						cur.append('"');
						i++;
					} else {
						inQuotes = false;
					}
				} else {
					cur.append(c);
				}
			} else if (c == '"') {
				inQuotes = true;
			} else if (c == ',') {
				ret.add(cur.toString().trim());
				cur.setLength(0);
			} else {
				cur.append(c);
			}
		}
		ret.add(cur.toString().trim());
		return ret;
	}

	/**
	 * Parses "key=value" pairs separated by commas (or new lines) into an ordered map. A pair
	 * without '=' maps the key to itself. With lowerCaseKeys the keys are lower-cased.
	 */
	public static Map<String, String> parseToMap(String s, boolean lowerCaseKeys) {
		Map<String, String> ret = new LinkedHashMap<String, String>();
		if (s == null)
			return ret;
		for (String pair : parseQCSV(s.replace("\r", "").replace('\n', ','))) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? pair : pair.substring(eq + 1);
			ret.put(lowerCaseKeys ? key.toLowerCase() : key, value);
		}
		return ret;
	}

	/** parseToMap with keys and values trimmed and surrounding quotes removed. */
	public static Map<String, String> parseToCleanMap(String s, boolean lowerCaseKeys) {
		Map<String, String> ret = new LinkedHashMap<String, String>();
		for (Map.Entry<String, String> e : parseToMap(s, lowerCaseKeys).entrySet()) {
			ret.put(unquote(e.getKey().trim()), unquote(e.getValue().trim()));
		}
		return ret;
	}

	private static String unquote(String s) {
		if (s.length() >= 2 && ((s.startsWith("\"") && s.endsWith("\"")) || (s.startsWith("'") && s.endsWith("'"))))
			return s.substring(1, s.length() - 1);
		return s;
	}

	/**
	 * The inputs of a report ("&name=value&...", as UIUtils.getPublisherExportParams builds
	 * them) as a map for templates. Each '@' of a name becomes '_', as the templates' own '@'
	 * do. With decode the values are URL-decoded.
	 */
	public static Map<String, String> getURLInputParam(String inputs, boolean decode) {
		Map<String, String> ret = new LinkedHashMap<String, String>();
		if (inputs == null)
			return ret;
		for (String pair : inputs.split("&")) {
			int eq = pair.indexOf('=');
			if (eq <= 0)
				continue;
			String name = pair.substring(0, eq);
			String value = pair.substring(eq + 1);
			try {
				name = URLDecoder.decode(name, "UTF-8");
				if (decode)
					value = URLDecoder.decode(value, "UTF-8");
			} catch (UnsupportedEncodingException | IllegalArgumentException e) {
				logger.debug("Input not URL-encoded: " + pair);
			}
			ret.put(name.replace('@', '_'), value);
		}
		return ret;
	}

	// ------------------------------------------------------------------ templates

	/**
	 * Runs a Velocity template with the given values. An error in the template throws a
	 * RuntimeException.
	 */
	public static String applyTemplate(String template, String logTag, Map<?, ?> props) {
		return applyTemplate(template, logTag, props, true);
	}

	/**
	 * Runs a Velocity template with the given values, through the application's Velocity engine.
	 *
	 * @param throwOnError true: an error in the template throws a RuntimeException; false: it is
	 *            logged and the template is returned unchanged
	 */
	public static String applyTemplate(String template, String logTag, Map<?, ?> props, boolean throwOnError) {
		if (template == null)
			return null;
		try {
			return applyTemplate(getEngine(), props, logTag, template);
		} catch (RuntimeException e) {
			if (throwOnError)
				throw e;
			logger.warn("Error in template " + (logTag == null ? "" : logTag) + ": " + e.getMessage());
			logger.debug("", e);
			return template;
		}
	}

	/**
	 * Runs a Velocity template with the given engine and values.
	 *
	 * @throws RuntimeException when the template cannot be parsed or run
	 */
	public static String applyTemplate(VelocityEngine engine, Map<?, ?> props, String logTag, String template) {
		if (template == null)
			return null;
		VelocityContext context = new VelocityContext();
		if (props != null) {
			for (Map.Entry<?, ?> e : props.entrySet()) {
				if (e.getKey() != null)
					context.put(e.getKey().toString(), e.getValue());
			}
		}
		StringWriter out = new StringWriter();
		try {
			(engine == null ? getEngine() : engine).evaluate(context, out,
					isEmpty(logTag) ? "template" : logTag, template);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return out.toString();
	}

	private static synchronized VelocityEngine getEngine() {
		VelocityEngine engine = App.getAppVelocityEngine();
		if (engine != null)
			return engine;
		if (defaultEngine == null) {
			VelocityEngine e = new VelocityEngine();
			e.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
			e.init();
			defaultEngine = e;
		}
		return defaultEngine;
	}

	/**
	 * A link tool for links that open a view ("index.zul?..."), absolute to this server so it
	 * also works from emails and published reports.
	 */
	public static SurveyorLinkTool buildLinkTool() {
		SurveyorLinkTool lt = new SurveyorLinkTool();
		try {
			Pair<String, Integer> protocolAndPort = App.getConfig().getProtocolAndPort();
			lt.setScheme(protocolAndPort.getFirst());
			lt.setHost(App.getConfig().getHostName());
			lt.setPort(protocolAndPort.getSecond());
			lt.setPath(AbstractSurveyorReportGenerator.SURVEYOR_DIRECTORY + "/index.zul");
		} catch (Exception e) {
			logger.debug("No server settings for links, using a link on this server", e);
			lt.setPath(AbstractSurveyorReportGenerator.SURVEYOR_DIRECTORY + "/index.zul");
		}
		return lt;
	}

	// ------------------------------------------------------------------ HTML for emails

	/**
	 * Replaces each stylesheet link of the HTML with a &lt;style&gt; block holding the file's
	 * text (files under the web root), so the HTML carries its own styles.
	 */
	public static String embedCSSIntoHtml(String html) throws IOException {
		if (html == null)
			return null;
		Matcher m = AbstractSurveyorReportGenerator.FULLCSS_PATTERN.matcher(html);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			File input = new File(App.getWebRoot(), stripContext(m.group(1)));
			if (input.isFile()) {
				String css = new String(Files.readAllBytes(input.toPath()), StandardCharsets.UTF_8);
				String styleStr = css.trim().length() > 0 ? "<style>" + css + "</style>" : "";
				m.appendReplacement(sb, Matcher.quoteReplacement(styleStr));
			} else {
				logger.debug("Unable to find CSS file " + input.getPath());
			}
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Replaces each image of the HTML with a "cid:imageN" reference and adds its file to images;
	 * N is the file's position in images, the Content-ID attachFiles gives it. An image used
	 * twice is added once.
	 */
	public static String replaceImages(String html, List<File> images) {
		if (html == null)
			return null;
		Matcher m = AbstractSurveyorReportGenerator.IMAGE_PATTERN_WITH_SPACES.matcher(html);
		StringBuffer sb = new StringBuffer();
		Map<String, String> done = new HashMap<String, String>();
		File tmpDir = new File(System.getProperty("java.io.tmpdir"));
		while (m.find()) {
			String imagePath = m.group(2);
			String replacement = done.get(imagePath);
			if (replacement == null) {
				File input;
				if (imagePath.contains(AbstractSurveyorReportGenerator.CHART_PATH_PREFIX)) {
					input = new File(tmpDir, imagePath.substring(imagePath.indexOf(AbstractSurveyorReportGenerator.CHART_PATH_PREFIX)
							+ AbstractSurveyorReportGenerator.CHART_PATH_PREFIX.length()));
				} else {
					input = new File(App.getWebRoot(), stripContext(imagePath));
				}
				if (!input.isFile()) {
					logger.warn("Image file " + input.getAbsolutePath() + " not found");
					continue;
				}
				replacement = "src='cid:image" + images.size() + "'";
				images.add(input);
				done.put(imagePath, replacement);
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static String stripContext(String path) {
		String p = path;
		while (p.startsWith("/"))
			p = p.substring(1);
		if (p.startsWith("surveyor/"))
			p = p.substring("surveyor/".length());
		return p;
	}

	/**
	 * Adds each file to the message as a part with Content-ID &lt;prefix i&gt;, i being its
	 * position in the list.
	 */
	public static void attachFiles(List<File> files, String attachPrefix, String contentType, Multipart multipart)
			throws IOException, MessagingException {
		for (int i = 0; i < files.size(); i++) {
			File file = files.get(i);
			MimeBodyPart part = new MimeBodyPart();
			ByteArrayDataSource ds = new ByteArrayDataSource(Files.readAllBytes(file.toPath()), contentType);
			ds.setName(file.getName());
			part.setDataHandler(new javax.activation.DataHandler(ds));
			part.setContentID("<" + attachPrefix + i + ">");
			part.setFileName(file.getName());
			part.setDisposition(MimeBodyPart.INLINE);
			multipart.addBodyPart(part);
		}
	}

	// ------------------------------------------------------------------ stored secrets

	/**
	 * Loads (or makes, on first use) this installation's keys for stored passwords from the
	 * application directory.
	 */
	public static synchronized void initEncryption(File appDir) {
		if (appDir == null)
			throw new IllegalArgumentException("appDir cannot be null");
		if (legacyKey != null && appDir.equals(encryptionDir))
			return;
		EncryptionKeyManager km = new EncryptionKeyManager(appDir);
		legacyKey = km.deriveKey("blowfish", 16);
		AesEncryptionUtils.init(km.deriveKey("aes-128-cbc", 16));
		encryptionDir = appDir;
	}

	/**
	 * The key set by initEncryption; before that, the application directory's key, or with no
	 * application directory (a test) a key that lasts as long as this process.
	 */
	private static synchronized byte[] getLegacyKey() {
		if (legacyKey == null) {
			File home = App.getAppHome();
			if (home != null) {
				initEncryption(home);
			} else {
				logger.warn("Encryption used before initEncryption: using a key for this process only");
				byte[] key = new byte[16];
				RANDOM.nextBytes(key);
				legacyKey = key;
			}
		}
		return legacyKey;
	}

	/**
	 * Encodes a password for storing (Blowfish, Base64). decode(encode(s)) gives s.
	 */
	public static String encode(String plain) {
		if (plain == null)
			return null;
		try {
			byte[] iv = new byte[BLOWFISH_IV_LENGTH];
			RANDOM.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(BLOWFISH);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(getLegacyKey(), "Blowfish"), new IvParameterSpec(iv));
			byte[] enc = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
			byte[] all = new byte[iv.length + enc.length];
			System.arraycopy(iv, 0, all, 0, iv.length);
			System.arraycopy(enc, 0, all, iv.length, enc.length);
			return Base64.encodeBase64String(all);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Unable to encode: " + e.getMessage(), e);
		}
	}

	/**
	 * Decodes a password stored by encode.
	 *
	 * @throws IllegalArgumentException when the text was not made by encode with this key
	 */
	public static String decode(String encoded) {
		if (encoded == null)
			return null;
		byte[] all = Base64.decodeBase64(encoded.trim());
		if (all.length < BLOWFISH_IV_LENGTH + 8 || all.length % 8 != 0)
			throw new IllegalArgumentException("Not an encoded value");
		try {
			Cipher cipher = Cipher.getInstance(BLOWFISH);
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(getLegacyKey(), "Blowfish"),
					new IvParameterSpec(all, 0, BLOWFISH_IV_LENGTH));
			byte[] dec = cipher.doFinal(all, BLOWFISH_IV_LENGTH, all.length - BLOWFISH_IV_LENGTH);
			return new String(dec, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("Unable to decode: " + e.getMessage(), e);
		}
	}

	/**
	 * The decoder of legacy licence keys. It accepts no key: every key is refused, and the caller
	 * then tries the key as an enterprise key.
	 *
	 * @throws InvalidKeyException always
	 */
	public static String decode(String licenseKey, File keyFile) throws InvalidKeyException {
		throw new InvalidKeyException("The license key could not be decoded.");
	}

	/**
	 * Encrypts a password with AES-128-CBC; the result starts with "ENC:".
	 */
	public static String encryptUsingAes(String plain) throws Exception {
		if (plain == null)
			return null;
		return AES_PREFIX + AesEncryptionUtils.encrypt(plain);
	}

	/**
	 * Decrypts a value made by encryptUsingAes (with or without its "ENC:" prefix).
	 */
	public static String decryptUsingAes(String encrypted) throws Exception {
		if (encrypted == null)
			return null;
		String s = encrypted.trim();
		if (s.startsWith(AES_PREFIX))
			s = s.substring(AES_PREFIX.length());
		return AesEncryptionUtils.decrypt(s);
	}
}
