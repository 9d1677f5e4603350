/*
 * MyBatis mapper for property definitions (group_property_def) and per-group property values
 * (group_properties). Methods with annotations carry their SQL here. Methods without one get their
 * statement from mapping configuration matched by method name.
 */
package com.sl.surveyor.group;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;

public interface GroupPropertyMapper
{
	@Select("select * from group_property_def order by id")
	@ResultMap("GroupPropDefResult")	
	public List<GroupPropertyDefRecord> selectGroupPropertyDefs();

	@Select("select * from group_properties order by id")
	@ResultMap("GroupPropsResult")	
	public List<GroupPropertyRecord> selectAllGroupProperties();

	@Select("select * from group_properties where group_id = #{groupId} order by id")
	@ResultMap("GroupPropsResult")	
	public List<GroupPropertyRecord> selectGroupProperties(int groupId);
	
	/**
	 * Looks up the value row for one group and one definition id. Because the return type is a
	 * single record, no match gives null.
	 */
	@Select("select * from group_properties where group_id = #{groupId} and property_id = #{propId}")
	@ResultMap("GroupPropsResult")
	public GroupPropertyRecord selectSingleGroupProperty(@Param("groupId") int groupId, @Param("propId") int id);

	public int insertGroupPropertyDef(GroupPropertyDefRecord record);

	public int insertGroupProperty(GroupPropertyRecord record);

	public GroupPropertyDefRecord selectGroupPropertyDefByName(String searchName);
	
	@Delete("delete from group_property_def where id = #{id}")
	public int deleteGroupPropertyDef(int id);
	
	/**
	 * Deletes by the property row's own id. deleteGroupPropertyByID instead deletes by group and
	 * definition ids.
	 */
	@Delete("delete from group_properties where id = #{id}")
	public int deleteGroupProperty(int id);
	
	/**
	 * Matches rows by group id and definition id, not by the row's primary key.
	 */
	public int deleteGroupPropertyByID(@Param("groupid") int id, @Param("defid") int defid);

	public int updateDefaultValue(@Param("id") int id, @Param("newDefault") String newDefault);
	
	/**
	 * Targets the value row by group and definition ids, so the caller does not need that row's
	 * own id.
	 */
	public int updatePropValue(@Param("groupid") int id, @Param("defid") int defid, @Param("newValue") String newValue);

}
