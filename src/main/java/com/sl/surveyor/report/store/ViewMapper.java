/*
 * Declares the MyBatis mapper for category rows in view_category and view rows in s_view.
 * Annotated methods carry their SQL inline, and MyBatis binds the others by method name to mapped
 * statements. Reads return DBViewCategory or DBViewInfo, while inserts and metadata updates take
 * plain ViewCategory or ViewInfo.
 */
package com.sl.surveyor.report.store;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;

public interface ViewMapper {
	int insertCategory(ViewCategory vc);
	
	DBViewCategory selectCategory(int categoryId);
	
	DBViewCategory selectCategoryByName(String categoryName);
	
	List<DBViewCategory> selectCategories();
	
	int updateCategory(ViewCategory vc);
	
	@Delete("delete from view_category where id = #{id}")	
	int deleteCategory(int categoryId);
	
	/**
	 * Has no where clause, so it deletes every category row.
	 */
	@Delete("delete from view_category")
	int deleteAllCategories();	
	
	int insertView(ViewInfo vi);

	DBViewInfo selectView(int viewId);
	
	DBViewInfo selectViewByExample(DBViewInfo vi);
								
	List<DBViewInfo> findViews(String viewNamePattern);
		
	List<DBViewInfo> findViewsWithBody(String viewNamePattern);
	
	List<DBViewInfo> selectViews();

	/**
	 * Lists no body column, and the rows are mapped through the result map named "view".
	 */
	@Select("select id, category_id, name, description, enabled, last_modified, required_props from s_view where category_id = #{catId}")
	@ResultMap("view")
	List<DBViewInfo> selectViewsInCategory(int catId);
	
	String selectViewBody(int viewId);

	List<String> selectViewBodies();
	
	int countMatches(String viewNamePattern);

	int updateViewMetadata(ViewInfo vi);
	
	int setViewBodyAndReqProps(DBViewInfo vi);
		
	@Delete("delete from s_view where id = #{id}")	
	int deleteView(int vid);
	
	/**
	 * Counts all views across all categories.
	 */
	@Select("select count(*) from s_view")	
	int getTotalViewCount();
}
