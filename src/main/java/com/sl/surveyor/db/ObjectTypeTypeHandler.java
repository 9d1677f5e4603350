package com.sl.surveyor.db;

import com.sl.surveyor.App;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.UnavailableObjectType;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**ObjectTypeTypeHandler stores an ObjectType as its path and looks it up
 * in the app's object types. If the ObjectType cannot be found there, an
 * UnavailableObjectType for the path is returned.
 */
public class ObjectTypeTypeHandler extends BaseTypeHandler<ObjectType> {

	/**
	 * BaseTypeHandler writes SQL NULL itself. Reads of NULL reach typePathToObjectType as null and
	 * return null.
	 */
	@Override
	public ObjectType getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
		return typePathToObjectType(cs.getString(columnIndex));
	}

	@Override
	public ObjectType getNullableResult(ResultSet rs, String columnName) throws SQLException {
		return typePathToObjectType(rs.getString(columnName));
	}

	@Override
	public ObjectType getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
		return typePathToObjectType(rs.getString(columnIndex));
	}

	public static ObjectType typePathToObjectType(String path) {
		if (path == null) {
			return null;
		}
		// MIXED and GROUP are matched before the app lookup, so they resolve without consulting
		// the app's object types.
		if (ObjectType.MIXED.getPath().equals(path)) {
			return ObjectType.MIXED;
		}
		if (ObjectType.GROUP.getPath().equals(path)) {
			return ObjectType.GROUP;
		}
		// "computer" is read as the system type
		if ("computer".equals(path)) {
			// Writes always store getPath(), so this mapping only affects "computer" values
			// already stored.
			path = "/system";
		}
		ObjectType type = App.getData().getObjectTypes().getByPath(path);
		// Any non-null path yields a non-null result. Unknown paths keep their text in an
		// UnavailableObjectType.
		return type != null ? type : new UnavailableObjectType(path);
	}

	@Override
	public void setNonNullParameter(PreparedStatement ps, int i, ObjectType parameter, JdbcType jdbcType) throws SQLException {
		ps.setString(i, parameter.getPath());
	}
}
