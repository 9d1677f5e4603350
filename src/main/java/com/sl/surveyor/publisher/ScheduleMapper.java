/*
 * MyBatis mapper for the persistence of schedule categories, schedules, targets, event groups,
 * event instances and their messages. Methods with `@Select`, `@Update` or `@Delete` carry their
 * SQL inline. The others need a statement mapped under the same method name in the MyBatis
 * configuration. Int results of insert, update and delete calls are affected-row counts.
 */
package com.sl.surveyor.publisher;

import com.sl.surveyor.log.EventMessage;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface ScheduleMapper
{
  //
  // CATEGORY OPERATIONS
  //
  public int insertScheduleCategory(ScheduleCategory cat);

  /**
   * Returns null when no row matches.
   */
  @Select("select * from schedule_category where id = #{id}")
  public ScheduleCategory selectCategory(int id);

  /**
   * If several categories share a name, MyBatis throws because a single result was expected.
   */
  @Select("select * from schedule_category where name = #{name}")
  public ScheduleCategory selectCategoryByName(String name);

  @Select("select * from schedule_category order by name")
  public List<ScheduleCategory> selectCategories();

  @Update("update schedule_category set name = #{name} where id = #{id}")
  public int updateCategory(ScheduleCategory cat);

  @Delete("delete from schedule_category where id = #{id}")
  public int deleteCategory(int id);

  /**
   * Removes every category row with that name.
   */
  @Delete("delete from schedule_category where name = #{name}")
  public int deleteCategoryByName(String name);


  //
  // SCHEDULE OPERATIONS
  //
  public int insertSchedule(ReportSchedule schd);

  public ReportSchedule selectSchedule(int id);

  public List<ReportSchedule> selectSchedules();

  /**
   * Loads the schedules whose ids appear in the list.
   */
  public List<ReportSchedule> selectSchedulesIn( List<Integer> ids );

  public List<ReportSchedule> selectSchedulesByStatus(Map<String,Object> opts);

  public List<ReportSchedule> selectSchedulesByCategory( int catId );

  public List<ReportSchedule> findSchedules( ReportSchedule criteria );

  public ReportSchedule findSchedule( ReportSchedule criteria );

  public int updateSchedule(ReportSchedule schd);

  public int deleteByExample(ReportSchedule criteria );

  /**
   * Deletes only the schedule row itself.
   */
  @Delete("delete from schedule where id = #{id}")
  public int deleteSchedule(int id);


  // TARGET OPERATIONS
  //
  public int insertTarget(ReportTarget trgt);

  public ReportTarget selectTarget(int id);

  public List<ReportTarget> selectTargets(int schd_id);

  public int updateTarget(ReportTarget targ);

  /**
   * Deletes one target by its own id, not by its schedule id.
   */
  @Delete("delete from schedule_target where id = #{id}")
  public int deleteTarget(int id);


  // EVENT GROUP OPERATIONS.
  //
  /**
   *
   * @return The next event group id available.
   */
  @Select("values (next value for event_group_id_seq)")
  public int selectNextEventGroupId();


  // EVENT INSTANCE OPERATIONS
  //
  public int insertEventInstance(ReportEventInstance ei);

  /**
   * Stores one message attached to an event instance.
   */
  public int insertEventMessage(EventMessage msg);

  /**
   *
   * @param eiId The id of the report event to remove the messages from.
   */
  @Delete("delete from instance_message where event_instance_id = #{id}")
  public int deleteEventMessages(int eiId);

  public ReportEventInstance selectEventInstance(int id);

  /**
   *
   * @return A group of Report events matching the params.
   */
  public List<ReportEventInstance> selectEventInstancesIn( Map<String,Object> params );

  public List<ReportEventInstance> findEventInstances( ReportEventInstance exmpl );

  public int updateEventInstance(ReportEventInstance ei);

  /**
   * Removes a single instance, not its whole group.
   */
  @Delete("delete from event_instance where id = #{id}")
  public int deleteEventInstance(int id);

  /**
   * Deletes by `event_group_id`, removing every instance in that group.
   */
  @Delete("delete from event_instance where event_group_id = #{id}")
  public int deleteReportEvent(int id);

}
