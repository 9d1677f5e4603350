package com.sl.surveyor.db;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.TypeHandler;

/**A TypeHandler for enumerations that are stored by their ordinal value.
 * <p>This is intended to replace MyBatis's default EnumTypeHandler which stores
 * enum values in the DB using their names (using {@link Enum#name()}).</p>
 * <p>Ordinals that are out of range of the enum's constants are read as <code>null</code>.</p>
 * @param <E> the specific Enum class that will be handled by this TypeHandler
 */
public class EnumByOrdinalTypeHandler<E extends Enum<E>> implements TypeHandler<E> {

	/**
	 * Constants are in declaration order, so the index equals the ordinal. Reordering or inserting
	 * enum constants changes the meaning of stored rows.
	 */
	private E[] enumConstants;
	
	/**Constructs a new EnumByOrdinalTypeHandler for a known type of (known at compile-time) enum.
	 * @param enumClass the Class of the enum to use
	 * @throws NullPointerException if the enum Class is <code>null</code>
	 */
	public EnumByOrdinalTypeHandler(final Class<E> enumClass) {
		enumConstants = enumClass.getEnumConstants();
	}
	
	@Override
	public E getResult(ResultSet rs, String columnName) throws SQLException {
		// getInt reads SQL NULL as 0, so wasNull is checked and NULL maps to null. With 3
		// constants, 2 gives the third and 3 gives null. A negative value throws
		// ArrayIndexOutOfBoundsException.
		int enumOrdinal = rs.getInt(columnName);
		if (rs.wasNull()) {
			return null;
		}
		return enumOrdinal < enumConstants.length ? enumConstants[enumOrdinal] : null;
	}

	@Override
	public E getResult(CallableStatement cs, int columnIndex) throws SQLException {
		int enumOrdinal = cs.getInt(columnIndex);
		if (cs.wasNull()) {
			return null;
		}
		return enumOrdinal < enumConstants.length ? enumConstants[enumOrdinal] : null;
	}
	
	@Override
	public E getResult(ResultSet rs, int columnIndex) throws SQLException {
		int enumOrdinal = rs.getInt(columnIndex);
		if (rs.wasNull()) {
			return null;
		}
		return enumOrdinal < enumConstants.length ? enumConstants[enumOrdinal] : null;
	}

	@Override
	public void setParameter(PreparedStatement ps, int i, E parameter, JdbcType jdbcType) throws SQLException {
		// A null parameter is stored as SQL NULL.
		if (parameter == null) {
			ps.setNull(i, Types.INTEGER);
			return;
		}
		ps.setInt(i, parameter.ordinal());
	}

}
