/*
 * An unchecked wrapper for database failures, with or without the underlying cause.
 */
package com.sl.surveyor.db;

/**
 * Unchecked failure of an internal-database operation. The stores and DBUtils wrap the SQL or
 * MyBatis cause in it.
 */
public class DBException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DBException(String message) {
		super(message);
	}

	public DBException(String message, Throwable cause) {
		super(message, cause);
	}
}
