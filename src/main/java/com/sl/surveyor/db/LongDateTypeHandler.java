/*
 * Stores a java.util.Date as its millisecond count in a numeric column. MyBatis' LongTypeHandler
 * does the actual JDBC reads and writes, and this class only converts between Long and Date around
 * it.
 */
package com.sl.surveyor.db;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.LongTypeHandler;
import org.apache.ibatis.type.TypeHandler;

/**This is a custom type handler for using millisecond longs to store
 * {@link java.util.Date} objects.
 */
public class LongDateTypeHandler implements TypeHandler<Date> {

	private TypeHandler<Long> delegate;
	
	public LongDateTypeHandler() {
		delegate = new LongTypeHandler();
	}

	@Override
	public Date getResult(CallableStatement cs, int columnIndex) throws SQLException {
		Long result = delegate.getResult(cs, columnIndex);
		// A null Long means the column was SQL NULL, so no Date is built; a stored 86400000, for
		// example, becomes one day after the epoch.
		return result == null ? null : new Date(result.longValue());
	}

	@Override
	public Date getResult(ResultSet rs, String columnName) throws SQLException {
		Long result = delegate.getResult(rs, columnName);
		return result == null ? null : new Date(result.longValue());
	}

	@Override
	public Date getResult(ResultSet rs, int columnIndex) throws SQLException {
		Long result = delegate.getResult(rs, columnIndex);
		return result == null ? null : new Date(result.longValue());
	}

	@Override
	public void setParameter(PreparedStatement ps, int i, Date parameter, JdbcType jdbcType) throws SQLException {
		// A null Date is passed on as a null Long so the delegate can write SQL NULL.
		delegate.setParameter(ps, i, parameter == null ? null : Long.valueOf(parameter.getTime()), jdbcType);
	}
}
