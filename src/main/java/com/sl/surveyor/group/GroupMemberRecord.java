/*
 * Holds one group_members row read by GroupMapper.getStaticGroupMembers, which MyBatis fills
 * through the setters using the query's column aliases.
 */
package com.sl.surveyor.group;

import com.sl.surveyor.data.ObjectType;

public class GroupMemberRecord
{
	private Integer groupID;
	/**
	 * Boxed so it can stay null for a member that is a named object. In that case memberObjectName
	 * and memberObjectType identify the member.
	 */
	private Integer memberGroupID;
	private String memberObjectName;
	private ObjectType memberObjectType;
	public Integer getGroupID()
	{
		return groupID;
	}
	public void setGroupID(Integer groupID)
	{
		this.groupID = groupID;
	}
	public Integer getMemberGroupID()
	{
		return memberGroupID;
	}
	public void setMemberGroupID(Integer memberGroupID)
	{
		this.memberGroupID = memberGroupID;
	}
	public String getMemberObjectName()
	{
		return memberObjectName;
	}
	public void setMemberObjectName(String memberObjectName)
	{
		this.memberObjectName = memberObjectName;
	}
	public ObjectType getMemberObjectType()
	{
		return memberObjectType;
	}
	public void setMemberObjectType(ObjectType memberObjectType)
	{
		this.memberObjectType = memberObjectType;
	}
	
	
	
}
