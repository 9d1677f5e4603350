/*
 * Turns access claims into one canonical string so that two tokens can be compared with equals.
 * claimValues collects the values of the role, roles, groups and permissions claims, whether each
 * is a string or an array, and fingerprintOf joins them and passes them to
 * normalizeAccessFingerprint. Only static members exist; the constructor is private.
 */
package com.sl.security;

import java.util.Collection;
import java.util.TreeSet;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * What an OAuth identity may do, as a comparable "access fingerprint": the role, group and
 * permission claims of a token, lower-cased, sorted and joined with commas. A session whose stored
 * fingerprint differs from the one the sign-in agent now reports is started again.
 */
public class OAuthAccessEvaluator {

	static final String[] ACCESS_CLAIMS = { "role", "roles", "groups", "permissions" };

	private OAuthAccessEvaluator() {
	}

	/** "B, a,,b" gives "a,b"; blank or null gives null. */
	public static String normalizeAccessFingerprint(String fingerprint) {
		if (fingerprint == null || fingerprint.trim().length() == 0) {
			return null;
		}
		Collection<String> parts = new TreeSet<String>();
		for (String p : fingerprint.split(",")) {
			if (p.trim().length() > 0) {
				parts.add(p.trim().toLowerCase());
			}
		}
		// Input made only of commas and spaces also gives null, since no part survives the trim.
		return parts.isEmpty() ? null : String.join(",", parts);
	}

	/** The fingerprint of a token's claims, or null when it has no access claims. */
	static String fingerprintOf(JSONObject claims) {
		// Values are joined with commas before normalizing, so a single array value that contains
		// a comma becomes two parts.
		return normalizeAccessFingerprint(String.join(",", claimValues(claims, ACCESS_CLAIMS)));
	}

	/** The string values of the named claims, whether each is a string or an array. */
	static Collection<String> claimValues(JSONObject claims, String... names) {
		Collection<String> ret = new TreeSet<String>();
		if (claims == null) {
			return ret;
		}
		for (String name : names) {
			Object v = claims.get(name);
			if (v instanceof JSONArray) {
				for (Object o : (JSONArray) v) {
					if (o != null) {
						ret.add(o.toString());
					}
				}
			} else if (v instanceof String) {
				// A string claim is split on single spaces and commas; for example, "admin,
				// editor" gives "admin" and "editor", and the empty piece in between is dropped.
				// Claims of other types, such as numbers or objects, are ignored.
				for (String s : ((String) v).split("[ ,]")) {
					if (s.length() > 0) {
						ret.add(s);
					}
				}
			}
		}
		return ret;
	}
}
