/*
 * An unchecked exception for a datasource schema problem that can carry the text of the offending
 * schema along with its message.
 */
package com.sl.surveyor.data.source;

/**
 * A datasource schema that is missing or not valid. Unchecked, because it is thrown from
 * VelocitySchema.compareTo inside a Velocity template.
 */
public class IllegalSchemaException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	/**
	 * Kept in this field instead of being passed to the superclass, so the getMessage override
	 * returns it and setMessage can replace it after construction.
	 */
	private String message;
	private String schema;

	public IllegalSchemaException(String message) {
		this.message = message;
	}

	/**
	 * The one-argument constructor leaves schema null.
	 */
	public IllegalSchemaException(String message, String schema) {
		this.message = message;
		this.schema = schema;
	}

	@Override
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getSchema() {
		return schema;
	}
}
