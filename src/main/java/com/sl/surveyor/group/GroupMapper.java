/*
 * MyBatis mapper for three tables: groups, dynamic_groups and group_members. Every group is a row
 * in groups, and a dynamic group also has a dynamic_groups row keyed by group_id; the static
 * queries select the groups without one. A group_members row links a parent group to either a
 * member group id or a named, typed object. To create a dynamic group, call addGroupToDB first,
 * which writes the generated key into the record's id, and then addToDynamicGroups, which reads
 * that id.
 */
package com.sl.surveyor.group;

import com.sl.surveyor.data.ObjectType;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Lang;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.apache.ibatis.scripting.defaults.RawLanguageDriver;

public interface GroupMapper
{
	/**
	 * The Integer return lets a name with no matching row come back as null rather than a number.
	 */
	@Select("select id from groups where name = #{name}")
	public Integer getGroupIDFromName(String name);
	/**
	 * The join drops every group without a dynamic_groups row, and adds that row's condition and
	 * creator_name to each result.
	 */
	@Select("select groups.id as id, name, condition, alias, member_type, creator_name, owner from groups, dynamic_groups where groups.id = dynamic_groups.group_id")
	@ResultMap("dynamicGroupResultMap")
	public List<AnDynamicGroupImpl> getDynamicGroups();
	/**
	 * Gives the complement of the join above: groups with no dynamic_groups row. Only this query
	 * reads the exclusion column.
	 */
	@Select("select id, name, alias, member_type, exclusion, owner from groups where id NOT IN (select group_id from dynamic_groups)")
	@ResultMap("staticGroupResultMap")
	public List<AnGroupImpl> getStaticGroups();
	/**
	 * Reads membership rows for all groups at once, and the aliases match the GroupMemberRecord
	 * properties. A row filled by addGroupToGroupMembers has a member group id; a row filled by
	 * addObjectToGroupMembers has an object name and type instead.
	 */
	@Select("select group_id as groupID, object_name as memberObjectName, object_type as memberObjectType, member_group_id as memberGroupID from group_members")
	@ResultMap("staticGroupMemberMap")
	public List<GroupMemberRecord> getStaticGroupMembers();
	/**
	 * The jdbcType on alias and owner lets either be null. useGeneratedKeys stores the new key in
	 * the record's id property.
	 */
	@Insert("insert into groups (name, alias, member_type, exclusion, owner) values (#{name}, #{alias,jdbcType=VARCHAR}, #{memberType}, #{exclusion}, #{owner,jdbcType=VARCHAR})")
	@Options(useGeneratedKeys = true, keyProperty = "id")
	public int addGroupToDB(AnGroupImpl record);
	/**
	 * Binds #{id} from the record, so it depends on addGroupToDB having already set that id.
	 */
	@Insert("insert into dynamic_groups (group_id, condition, creator_name) values (#{id}, #{condition}, #{creatorName,jdbcType=VARCHAR})")
	public int addToDynamicGroups(AnDynamicGroupImpl record);
	/**
	 * The first argument is the containing group and the second is the member group; they bind as
	 * groupId and memberId.
	 */
	@Insert("insert into group_members (group_id, member_group_id) values (#{groupId}, #{memberId})")
	public int addGroupToGroupMembers(@Param("groupId") int id, @Param("memberId") int groupId);
	@Insert("insert into group_members (group_id, object_name, object_type) values (#{groupId}, #{objectName}, #{objectType})")
	public int addObjectToGroupMembers(@Param("groupId") int id, @Param("objectName") String objectName, 
		@Param("objectType") ObjectType objectType);
	/**
	 * Overwrites condition and creator together; returns 0 when the id has no dynamic_groups row.
	 */
	@Update("update dynamic_groups set condition = #{condition}, creator_name = #{creatorName,jdbcType=VARCHAR} where group_id = #{id}")
	int updateDynamicGroup(@Param("id") int id, @Param("condition") String cond, 
		@Param("creatorName") String creator);
	/**
	 * Name and alias are always replaced together, so pass the current alias to keep it.
	 */
	@Update("update groups set name = #{name}, alias = #{alias,jdbcType=VARCHAR} where id = #{id}")
	int renameGroup(@Param("id") int id, @Param("name") String name, @Param("alias") String alias);
	@Update("update groups set member_type = #{member_type} where id = #{id}")
	int updateMemberType(@Param("id") int id, @Param("member_type") String newType);
	@Update("update groups set owner = #{owner} where id = #{id}")
	int updateOwner(@Param("id") int id, @Param("owner") String newOwner);
	@Delete("delete from groups where id = #{id}")
	int deleteGroup(int id);
	/**
	 * The raw language driver takes the SQL as written with no dynamic tags. Every group is
	 * deleted except the two given ids.
	 */
	@Lang(RawLanguageDriver.class)
	@Delete("delete from groups where id <> #{rootId} AND id <> #{exclusionId}")
	int deleteAllNormalGroups(@Param("rootId") int rootId, @Param("exclusionId") int exclusionId);
	/**
	 * Removes only the link between the two groups; neither groups row is touched.
	 */
	@Delete("delete from group_members where group_id = #{groupId} and member_group_id = #{memberId}")
	int deleteGroupFromGroupMembers(@Param("groupId") int groupId, @Param("memberId") int memberId);
	@Delete("delete from group_members where group_id = #{groupId} and object_name = #{objectName} and object_type = #{objectType}")
	int deleteNonGroupFromGroupMembers(@Param("groupId") int groupId, 	
		@Param("objectName") String objectName, @Param("objectType") ObjectType objectType);
 	/**
 	 * With one unannotated parameter, #{id} binds to memberId. The result lists each group that
 	 * directly contains the given group.
 	 */
 	@Select("select group_id from group_members where member_group_id = #{id}")
 	public List<Integer> getParentGroupIDs(int memberId);
}
