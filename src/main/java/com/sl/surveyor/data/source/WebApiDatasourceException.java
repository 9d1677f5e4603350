/*
 * An exception from a web API datasource that also carries a numeric response code, which is 0
 * unless one is given.
 */
package com.sl.surveyor.data.source;

public class WebApiDatasourceException extends DatasourceException {
	private static final long serialVersionUID = 1L;
	/**
	 * A negative value marks a connection error, as isConnectionError shows.
	 */
	int responseCode  = 0;

	public WebApiDatasourceException(String msg, WebApiDatasource ds, int responseCode) {
		super(msg, ds);
		this.responseCode = responseCode;
	}

	public WebApiDatasourceException(String msg, Throwable cause, WebApiDatasource ds) {
		// No response code is given here, so the code stays 0.
		this(msg, cause, ds, 0);
	}

	public WebApiDatasourceException(String msg, Throwable cause, WebApiDatasource ds, int responseCode) {
		super(msg, cause, ds);
		this.responseCode = responseCode;
	}

	public int getResponseCode() { return responseCode; }

	public void setResponseCode(int responseCode) { this.responseCode = responseCode; }

	/** @return true if code is < 0 */
	public boolean isConnectionError() { return responseCode < 0; }
}
