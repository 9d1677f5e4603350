package com.sl.surveyor.db;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.ObjectType;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.TypeHandler;

/**A TypeHandler for a String name stored for an AnObject.
 * <p>This stores simply the name of the AnObject in the database and uses the App's
 * data to look up the system AnObject for the given name.</p>
 */
public class NameToObjectTypeHandler implements TypeHandler<AnObject> {

	/**
	 * Names are looked up only among ObjectType.SYSTEM objects. A read returns whatever the app
	 * data currently holds for that name, not the instance that was written.
	 */
	@Override
	public AnObject getResult(CallableStatement cs, int columnIndex) throws SQLException {
		String name = cs.getString(columnIndex);
		return name == null ? null : App.getData().getObject(ObjectType.SYSTEM, name);
	}

	@Override
	public AnObject getResult(ResultSet rs, String columnName) throws SQLException {
		String name = rs.getString(columnName);
		return name == null ? null : App.getData().getObject(ObjectType.SYSTEM, name);
	}

	@Override
	public AnObject getResult(ResultSet rs, int columnIndex) throws SQLException {
		String name = rs.getString(columnIndex);
		return name == null ? null : App.getData().getObject(ObjectType.SYSTEM, name);
	}

	@Override
	public void setParameter(PreparedStatement ps, int i, AnObject parameter, JdbcType jdbcType) throws SQLException {
		// Only the name is stored. The parameter must not be null, because getName() on null
		// throws NullPointerException.
		ps.setString(i, parameter.getName());
	}

}
