package com.sl.surveyor.utils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.velocity.tools.generic.LinkTool;

/**
 * Link tool with different syntax for adding key/value pairs
 */
public class SurveyorLinkTool extends LinkTool {

	private static final String KEY = "([\\w-]+?)";
	private static final String UNQUOTED_VAL = "([^`;]+)";
	private static final String QUOTED_VAL = "(`([^`]+?)`)";
	/**
	 * A key is word characters or hyphens. Group 3 holds an unquoted value and group 5 the text
	 * inside backticks. Example: a=1;b=`x;y` gives a to 1 and b to x;y.
	 */
	private static final Pattern KEY_AND_VALUE = Pattern.compile(KEY + "=" + "(" + UNQUOTED_VAL + "|" + QUOTED_VAL + ")");

	/**
	 * Takes an input string containing multiple semicolon-delimited key=value pairs, and returns
	 * a LinkTool with the specified key/value pairs added to it.
	 * @param paramString a string containing key/value pairs, delimited by semicolons.  Values that
	 * need to use a semicolon should be surrounded by backticks ("`").
	 */
	public LinkTool set(String paramString) {
		return params(buildParamMap(paramString));
	}

	/**
	 * Text that doesn't fit key=value is skipped. A repeated key keeps its first position but
	 * takes the last value.
	 */
	Map<String, String> buildParamMap(String paramString) {
		Map<String, String> paramMap = new LinkedHashMap<String,String>();
		Matcher matcher = KEY_AND_VALUE.matcher(paramString);

		while (matcher.find()) {
			String key = matcher.group(1);
			String value = matcher.group(3);

			if (value == null) {
				value = matcher.group(5);
			}

			paramMap.put(key, value);
		}

		return paramMap;
	}


}
