/*
 * Returns the tail of the application log as JSON-escaped text. getApplicationLog checks the
 * requested line count. createJSonFor gathers the newest lines from the current log and, if that
 * falls short, from the first rolled-over log. captureLogLines streams each source into a
 * fixed-size ring buffer. A bad count returns a failure message from the resource bundle instead
 * of log text, and the reasons stay in an instance error list until the next call. The default
 * count comes from a system property read once when the class loads.
 */
package com.sl.surveyor.pdr;

import com.sl.surveyor.utils.AppLogInputStreamProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.commons.collections.buffer.CircularFifoBuffer;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetLogsDelegate {
	private static final Logger logger = LoggerFactory
			.getLogger(GetLogsDelegate.class);

	public static final String DEFAULT_LOG_LINES_PROPERTY = "surveyor.default.log.lines";
	private static final int DEFAULT_LOG_LINES_READ;

	static {
		// A missing property gives null, which parseInt rejects with NumberFormatException, so the
		// catch leaves 1000 in place and only logs the problem.
		String defaultLogLinesFromSystem = System.getProperty(DEFAULT_LOG_LINES_PROPERTY);
		int defaultValue = 1000;
		try {
			defaultValue = Integer.parseInt(defaultLogLinesFromSystem);
		}
		catch(Exception e) {
			logger.info("Unable to parse System propert '{}' value '{}' to Interger. Error messasge = '{}'", 
					DEFAULT_LOG_LINES_PROPERTY, defaultLogLinesFromSystem, e.getMessage());
		}
		DEFAULT_LOG_LINES_READ = defaultValue;
	}

	/**
	 * Holds the reasons from the most recent getApplicationLog call only, because it is cleared at
	 * the start of each call.
	 */
	private final List<String> errorMessages = new ArrayList<>();
	private final AppLogInputStreamProvider applicationLogProvider;

	public GetLogsDelegate(AppLogInputStreamProvider applicationLogProvider) {
		this.applicationLogProvider = applicationLogProvider;
	}

	@SuppressWarnings("boxing")
	public String getApplicationLog(Object numLinesObject)
			throws IOException {
		errorMessages.clear();
		int numLines = DEFAULT_LOG_LINES_READ;
		// Any Number is accepted and truncated by intValue: 2.9 becomes 2, and 0.5 becomes 0,
		// which is then rejected as not positive. A null argument falls through to the default
		// count.
		if (numLinesObject instanceof Number) {
			numLines = ((Number) numLinesObject).intValue();
			if (numLines < 1) {
				errorMessages.add(getFormattedMessage("get_logs.not.positive.numLines", numLinesObject));
			}
		} else if (numLinesObject != null) {
			errorMessages.add(getFormattedMessage("get_logs.not.integer.numLines", numLinesObject));
		}

		// On a bad count no log is read, and the caller gets the generic failure text and must
		// call getErrorMessages for the reason.
		if (errorMessages.isEmpty()) {
			return createJSonFor(numLines, applicationLogProvider);
		}

		return getFormattedMessage("get_logs.failed");
	}

	protected static String createJSonFor(int numLines,
			AppLogInputStreamProvider applicationLog)
			throws IOException {
		StringBuilder logBuilder = new StringBuilder();

		// The ring buffer keeps only the last numLines lines added and evicts the oldest, so a
		// long log costs memory for the requested tail only.
		CircularFifoBuffer logBuffer = new CircularFifoBuffer(numLines);
		int readLines  = captureLogLines(numLines, applicationLog.getInputStream(),  logBuffer);
		// readLines counts every line in the stream, not just those kept, so the rolled-over log
		// is read only when the whole current log is shorter than requested. For example, 100
		// requested with 30 present takes the last 70 lines of rolled-over log 1.
		int remainingLines = numLines -  readLines;
		if (remainingLines > 0) {
			CircularFifoBuffer rollOverBuffer = new CircularFifoBuffer(remainingLines);
			captureLogLines(remainingLines, applicationLog.getRolledOverLogInputStream(1), rollOverBuffer);
			// Rolled-over lines are appended first, so the output runs from oldest to newest.
			for (Object value : rollOverBuffer.toArray()) {
				logBuilder.append(value.toString());
			}
		}
		for (Object value : logBuffer.toArray()) {
			logBuilder.append(value.toString());
		}
		return logBuilder.toString();
	}

	protected static int captureLogLines(
			int numLines, InputStream logInputStream, CircularFifoBuffer buff) throws IOException {
		int count = 0;
		BufferedReader br = null;
		// A missing stream contributes zero lines, so a missing current log makes createJSonFor
		// take the full count from the rolled-over log.
		if(logInputStream == null) {
			return count;
		}
		try
		{
			br = new BufferedReader(new InputStreamReader(logInputStream));
			String line = null;
			while ((line = br.readLine()) != null)
			{
				// The newline is added before escaping, so each line ends in an escaped line break
				// that can sit inside a JSON string value.
				buff.add(JSONObject.escape(line + "\n"));
				count++;
			}
		}
		finally
		{
			if(br != null){
				try {
					// Closing the reader also closes the provider's stream. A close failure is
					// only logged, so the lines already counted are still returned.
					br.close();
				}
				catch(Exception e) {
					logger.warn("Exception trying to close BufferedReader to logFile.", e);
				}
			}
		}
		return count;
	}

	public List<String> getErrorMessages() {
		return Collections.unmodifiableList(errorMessages);
	}

	protected String getFormattedMessage(String key,
			Object... varargs) {
		// Loads the messages bundle for the default locale and fills {0}-style placeholders from
		// varargs. A key that is not in the bundle throws MissingResourceException.
		return MessageFormat.format(
				ResourceBundle.getBundle("messages").getString(key), varargs);
	}
}
