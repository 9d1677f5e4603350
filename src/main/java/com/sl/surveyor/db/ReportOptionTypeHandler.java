/*
 * Reads a ReportOption from a string column through ReportOption.getEnum instead of the plain name
 * lookup of MyBatis' EnumTypeHandler, while writes are left to that parent class.
 */
package com.sl.surveyor.db;

import com.sl.surveyor.publisher.ReportTarget;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.ibatis.type.EnumTypeHandler;

/**ReportOptionTypeHandler maps null to null and other String values to
 * their matching ReportOption value.
 */
public class ReportOptionTypeHandler extends EnumTypeHandler<ReportTarget.ReportOption> {
	
	public ReportOptionTypeHandler() {
		// Hands the enum class to EnumTypeHandler, which needs it for writing values.
		super(ReportTarget.ReportOption.class);
	}
	
	@Override
	public ReportTarget.ReportOption getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
		String s = cs.getString(columnIndex);
		// SQL NULL stays null without calling getEnum; any other string, even an empty one, is
		// passed to getEnum to resolve.
		return s == null ? null : ReportTarget.ReportOption.getEnum(s);
	}

	@Override
	public ReportTarget.ReportOption getNullableResult(ResultSet rs, String columnName) throws SQLException {
		String s = rs.getString(columnName);
		return s == null ? null : ReportTarget.ReportOption.getEnum(s);
	}

	@Override
	public ReportTarget.ReportOption getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
		String s = rs.getString(columnIndex);
		return s == null ? null : ReportTarget.ReportOption.getEnum(s);
	}
}
