/*
 * Maps a Boolean to a 'Y' or 'N' string column for MyBatis, with every read and write going
 * through DBUtils' conversion helpers.
 */
package com.sl.surveyor.db;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.TypeHandler;

/**Converts to and from 'Y' and 'N' strings.
 */
public class BooleanTypeHandler implements TypeHandler<Boolean> {

	@Override
	public Boolean getResult(ResultSet rs, String columnName) throws SQLException {
		// Only an exact 'Y' reads as true; SQL NULL, 'N', a lowercase 'y' or any other text all
		// read as false.
		return DBUtils.stringToBoolean(rs.getString(columnName));
	}

	@Override
	public Boolean getResult(CallableStatement cs, int columnIndex) throws SQLException {
		return DBUtils.stringToBoolean(cs.getString(columnIndex));
	}

	@Override
	public Boolean getResult(ResultSet rs, int columnIndex) throws SQLException {
		return DBUtils.stringToBoolean(rs.getString(columnIndex));
	}

	@Override
	public void setParameter(PreparedStatement ps, int i, Boolean parameter, JdbcType jdbcType) throws SQLException {
		// true is written as 'Y' and false as 'N'.
		ps.setString(i, DBUtils.booleanToYNString(parameter.booleanValue()));
	}

}
