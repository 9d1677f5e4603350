/*
 * Validates a request to change a log4j logger's level, applies it, and can schedule a restore of
 * the previous level. getResponse gathers every validation failure into the errorMessages list
 * before acting, and getErrorMessages exposes that list afterwards. All returned text comes from
 * the "messages" resource bundle through getFormattedMessage. A "RESET" argument skips validation
 * and hands the work to LoggingConfigService.
 */
package com.sl.surveyor.pdr;

import com.sl.surveyor.App;
import com.sl.surveyor.utils.LoggingConfigService;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetLogLevelDelegate {
	private static final Logger logger = LoggerFactory.getLogger(SetLogLevelDelegate.class);
	public static final String ROOT_LOGGING_PACKAGE = "com.sl.surveyor";

	private final LoggingConfigService loggingConfigService;
	/**
	 * Cleared at the start of each getResponse, so it only ever holds the failures of the most
	 * recent call; overlapping calls share it.
	 */
	private final List<String> errorMessages = new ArrayList<>();

	public SetLogLevelDelegate(LoggingConfigService loggingConfigService) {
		this.loggingConfigService = loggingConfigService;
	}

	public String getResponse(String logLevelArgument, String targetPackage, Object timeoutArgument) {
		errorMessages.clear();
		// Matched case-insensitively, e.g. "reset", and returns before the package or timeout is
		// looked at.
		if ("RESET".equalsIgnoreCase(logLevelArgument)) {
			boolean success = loggingConfigService.resetLoggingToDefaultConfig();
			if (success)
				return getFormattedMessage("set_log_level.reset.success");
			else return getFormattedMessage("set_log_level.reset.fail");
		}
		// With a null default, an unrecognised name such as "VERBOSE" yields null and is reported,
		// instead of falling back to DEBUG.
		Level newLevel = logLevelArgument == null ? null : Level.toLevel(logLevelArgument, null);
        if (newLevel == null)
            errorMessages.add(getFormattedMessage("set_log_level.invalid.level", logLevelArgument));

		//find the target logger
        final org.apache.log4j.Logger targetLogger = getLogger(targetPackage);
        if (targetLogger == null)
            errorMessages.add(getFormattedMessage("set_log_level.invalid.package", targetPackage));

		//find the timeoutArgument, 5 minutes = 300 seconds
        int timeoutSecs = 300;
        // Only a Long is accepted: an Integer 60 is reported as not an integer, while null keeps
        // the 300-second default.
        if (timeoutArgument instanceof Long)
            timeoutSecs = ((Long)timeoutArgument).intValue();
        else if (timeoutArgument != null)
            errorMessages.add(getFormattedMessage("set_log_level.not.integer", timeoutArgument));

        // -1 means keep the new level for good; 0 or -5 are rejected.
        if (timeoutSecs != -1 && timeoutSecs < 1)
            errorMessages.add(getFormattedMessage("set_log_level.not.postive", timeoutSecs));

        // One day is 86400 seconds, so a timeout of 90000 is rejected.
        int maxTimePeriod = (int)TimeUnit.DAYS.toSeconds(1);
        if (timeoutSecs > maxTimePeriod)
            errorMessages.add(getFormattedMessage("set_log_level.too_large", timeoutSecs, maxTimePeriod));

        //arguments are valid
        if (errorMessages.isEmpty()) {
            // May be null when the logger inherits its level, and restoring null makes it inherit
            // again.
            final Level origLevel = targetLogger.getLevel();
            targetLogger.setLevel(newLevel);
            if (timeoutSecs != -1) {
                // The task captures the logger and its earlier level and sets that level back once
                // timeoutSecs have passed.
                App.getSchedulingService().schedule(new Callable<Level>() {
                    @Override
                    public Level call() throws Exception {
                        logger.info("Scheduled reset of log level for " + targetLogger.getName() + " to " + origLevel);
                        targetLogger.setLevel(origLevel);
                        return origLevel;
                    }
                }, timeoutSecs, TimeUnit.SECONDS);
                return getFormattedMessage("set_log_level.success.temp", targetLogger.getName(), newLevel, timeoutSecs);
            }
            else
                return getFormattedMessage("set_log_level.success.perm", targetLogger.getName(), newLevel);

        }
        return getFormattedMessage("set_log_level.failed");
	}

	public List<String> getErrorMessages() {
		return Collections.unmodifiableList(errorMessages);
	}

    private org.apache.log4j.Logger getLogger(String packageString){
		if (StringUtils.isEmpty(packageString))
			return org.apache.log4j.Logger.getLogger(ROOT_LOGGING_PACKAGE);
        // Package.getPackage only finds a package once one of its classes is known to the class
        // loader, so a package that was never loaded counts as invalid.
        if (Package.getPackage(packageString)!= null)
            return org.apache.log4j.Logger.getLogger(packageString);
        return null;
    }

	/**
	 * Looks up the bundle on each call; a missing key throws MissingResourceException.
	 */
	protected String getFormattedMessage(String key, Object...varargs) {
		return MessageFormat.format(ResourceBundle.getBundle("messages").getString(key), varargs);
	}
}
