/*
 * Supplies an untyped connection; isSqlAPI reports whether it is SQL-based.
 */
package com.sl.surveyor.data.source;

public interface ConnectionSource {
	public boolean isSqlAPI();
	public Object getConnection() throws Exception ;
}
