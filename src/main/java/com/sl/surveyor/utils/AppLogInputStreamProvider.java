package com.sl.surveyor.utils;

import java.io.InputStream;

/**
 * Gives the application's log file and its rolled-over copies as streams (for the data
 * service's get-logs request).
 */
public interface AppLogInputStreamProvider {

	/** The current log, or null when it cannot be read. The caller closes it. */
	InputStream getInputStream();

	/** Rolled-over log number n (1 is the newest), or null. The caller closes it. */
	InputStream getRolledOverLogInputStream(int rolledOverVersion);
}
