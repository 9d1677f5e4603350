package com.sl.surveyor.publisher;

import com.sl.surveyor.App;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.log4j.Logger;

/**
 * This class handles all database schedule operations, i.e. storage and
 * retrieval of {@link ReportSchedule}s, {@link ReportTarget}s, {@link ScheduleCategory}s
 * and report events from the database.
 * 
 */
public class ScheduleStore {

    private static final Logger logger = Logger.getLogger(ScheduleStore.class);

    /**
     * Max length for event messages. Longer messages are truncated before they are saved.
     */
    public static final int MAX_MESSAGE_LENGTH = 1024;

	/**
	 * Sessions are opened per call and closed in a finally block, so no session is held between
	 * calls.
	 */
	private SqlSessionFactory sqlSessionFactory;

	/**
	 * Constructor - creates new instance and saves a reference to the {@link SqlSessionFactory}.
	 * @param appHome  directory for surveyor data files
	 * @param sqlSessionFactory a MyBatis {@link SqlSessionFactory} 
	 * @throws Exception
	 */
	public ScheduleStore(File appHome, SqlSessionFactory sqlSessionFactory) throws Exception {
		this.sqlSessionFactory = sqlSessionFactory;
	}
	
	/**
	 * Rejects a category that already has an id. Returns null when the insert count is 0;
	 * otherwise it returns the same object that was passed in.
	 */
	public ScheduleCategory add(ScheduleCategory category) {
		if (category.getId() != null)
			throw new ScheduleException("Cannot add category with existing id:" + category.getId());
		
		// This is an auto-commit session, so each single-statement write commits on its own and no
		// explicit commit follows.
		SqlSession session = sqlSessionFactory.openSession(true);
		int updateCount = 0;
		try {
			updateCount = session.getMapper(ScheduleMapper.class).insertScheduleCategory(category);
		} finally {
		    session.close();
		}
		return (updateCount == 0 ? null : category);
	}

	public ScheduleCategory getCategory(int id) {
		// Read-only lookups use a default session; nothing is written, so closing without a commit
		// loses nothing.
		SqlSession session = sqlSessionFactory.openSession();
		try {
			return session.getMapper(ScheduleMapper.class).selectCategory(id);
		} finally {
		    session.close();
		}
	}

	public ScheduleCategory getCategory(String name) {
		SqlSession session = sqlSessionFactory.openSession();
		try {
			return session.getMapper(ScheduleMapper.class).selectCategoryByName(name);
		} finally {
		    session.close();
		}
	}

	public List<ScheduleCategory> getCategories() {
		SqlSession session = sqlSessionFactory.openSession();
		try {
			return session.getMapper(ScheduleMapper.class).selectCategories();
		} finally {
		    session.close();
		}
	}
	
	/**
	 * Returns the affected row count, where 0 means no category matched. Unlike
	 * update(ReportSchedule), no id check is made here.
	 */
	public int update(ScheduleCategory category) {
		SqlSession session = sqlSessionFactory.openSession(true);
		int updateCount = 0;
		try {
			updateCount = session.getMapper(ScheduleMapper.class).updateCategory(category);
		} finally {
		    session.close();
		}
		return updateCount;
	}

	public int deleteCategory(String name) {
		SqlSession session = sqlSessionFactory.openSession(true);
		int updateCount = 0;
		try {
			updateCount = session.getMapper(ScheduleMapper.class).deleteCategoryByName(name);
		} finally {
		    session.close();
		}
		return updateCount;
	}

	public int deleteCategory(int id) {
		SqlSession session = sqlSessionFactory.openSession(true);
		int updateCount = 0;
		try {
			updateCount = session.getMapper(ScheduleMapper.class).deleteCategory(id);
		} finally {
		    session.close();
		}
		return updateCount;
	}

	/**
	 * Unlike the other add methods, this one returns s whatever the insert count is, so a failed
	 * insert is not signalled by null.
	 */
	public ReportSchedule add(ReportSchedule s) {
		if (s.getId() != null)
			throw new ScheduleException("Cannot add schedule with existing id:" + s.getId());

		SqlSession session = sqlSessionFactory.openSession(true);
		int updateCount = 0;
		try {
			updateCount = session.getMapper(ScheduleMapper.class).insertSchedule(s);
		} finally {
		    session.close();
		}
		
		return s;
	}

	/**
	 * Look up {@link ReportSchedule} by schedule id.
	 * @param id  
	 * @return ReportSchedule that matches the given id.
	 */
	public ReportSchedule getSchedule(Integer id) {
		SqlSession session = sqlSessionFactory.openSession();
		try {
			return session.getMapper(ScheduleMapper.class).selectSchedule(id);
		} finally {
		    session.close();
		}
	}

	/**
	 * Get all schedules.
	 * @return List<ReportSchedule>
	 */
	public List<ReportSchedule> getAll() {
		SqlSession session = sqlSessionFactory.openSession();
		try {
			return session.getMapper(ScheduleMapper.class).selectSchedules();
		} finally {
		    session.close();
		}
	}


	/**
	 * Returns map of schedule ids and schedules for the given ids.
	 * @param ids  List of schedule ids 
	 * @return  Map of schedule ids and schedules.
	 */
	public Map<Integer, ReportSchedule> getSchedulesIn(List<Integer> ids) {
		List<ReportSchedule> schedules = null;
		SqlSession session = sqlSessionFactory.openSession();
		try {
			schedules = session.getMapper(ScheduleMapper.class).selectSchedulesIn(ids);
		} finally {
		    session.close();
		}
		// The map is sized from the result, not from ids. Schedules missing from the database are
		// simply absent from the map, and a repeated id in ids yields one entry.
		Map<Integer, ReportSchedule> ret = new HashMap<Integer, ReportSchedule>(schedules.size());
		for (ReportSchedule rs: schedules) {
			ret.put(rs.getId(), rs);
		}
		return ret;
	}

	/**
	 * Get schedules by status.  Convenience method.
	 * @param params  query parameters
	 * @return a list of ReportSchedule instances matching the given parameters.
	 */
	public List<ReportSchedule> getSchedulesByStatus(Map<String, Object> params) {
		SqlSession session = sqlSessionFactory.openSession();
		try {
			return session.getMapper(ScheduleMapper.class).selectSchedulesByStatus(params);
		} finally {
		    session.close();
		}
	}

	/**
	 * Convenience method to get all schedules in a given category.
	 * @param categoryId
	 * @return All schedules in the given category.
	 */
	public List<ReportSchedule> getAllSchedules(int categoryId) {
		SqlSession session = sqlSessionFactory.openSession();
		try {
			return session.getMapper(ScheduleMapper.class).selectSchedulesByCategory(categoryId);
		} finally {
		    session.close();
		}
	}

	/**
	 * Search for a schedule in the DB.  Looks up by id if one is set, otherwise
	 * searches by the fields of the given ReportSchedule and returns a single result.
	 * This function is useful to check, for example, if a user is creating/updating
	 * a schedule with a name that already exists in a category.
	 * 
	 * @param s  a ReportSchedule whose fields will be used for a DB search.
     * @return The ReportSchedule found that matches the given ReportSchedule,
     * or null if it's not found.
	 */
	public ReportSchedule find(ReportSchedule s) {
		// A set id wins, and every other field of s is ignored.
		if (s.getId() != null) {
			return getSchedule(s.getId());
		}
		SqlSession session = sqlSessionFactory.openSession();
		try {
			return session.getMapper(ScheduleMapper.class).findSchedule(s);
		} finally {
		    session.close();
		}
	}
	

	
	/**
	 * Search for any schedules in the DB that match the given example
	 * (looks up by id only if one is set).
	 * 
	 * @param s  a sample ReportSchedule to search for.
	 * @return The list of ReportSchedule instances that match the given ReportSchedule
	 */
	public List<ReportSchedule> findAll(ReportSchedule s) {
		if (s.getId() != null) {
			// If no schedule has that id, this is a one-element list holding null, not an empty
			// list. Arrays.asList also makes the list fixed size.
			return Arrays.asList(getSchedule(s.getId()));
		}
		SqlSession session = sqlSessionFactory.openSession();
		try {
			return session.getMapper(ScheduleMapper.class).findSchedules(s);
		} finally {
		    session.close();
		}
		
	}

	/**
	 * Find all schedules in a given category.
	 * @param c  the category
	 * @return the list of schedules in the given category
	 */
	public List<ReportSchedule> findAll(ScheduleCategory c) {
		ReportSchedule example = new ReportSchedule(false);
		example.setCategory(c);
		return findAll(example);
	}

    /**
	 * Update a schedule in the DB.  Returns the number of rows updated.
	 * @param s  {@link ReportSchedule}
	 * @throws ScheduleException 
	 */
	public int update(ReportSchedule s)  {
		if (s.getId() == null)
			throw new ScheduleException("Cannot update a schedule without its id.");
		
		SqlSession session = sqlSessionFactory.openSession(true);
		int updateCount = 0;
		try {
			ScheduleMapper mapper = session.getMapper(ScheduleMapper.class);
			updateCount = mapper.updateSchedule(s);
			// A zero count returns early; the finally block still closes the session.
			if (updateCount <= 0)
				return 0;
			s = mapper.selectSchedule(s.getId());
		} finally {
		    session.close();
		}
		return updateCount; 
	}
	
	/**
	 * Delete a schedule from the database.
	 * @param s  the ReportSchedule to delete
	 * @return the number of rows deleted, 0 if s is null
	 * @throws ScheduleException 
	 */
	public int delete(ReportSchedule s)  {
		// A null schedule is a no-op returning 0, but a schedule without an id is treated as a
		// caller error.
		if (s == null)
			return 0;
		else if (s.getId() == null)
			throw new ScheduleException("Cannot delete a schedule without its id.");
		
		SqlSession session = sqlSessionFactory.openSession(true);
		int updateCount = 0;
		try {
			updateCount = session.getMapper(ScheduleMapper.class).deleteSchedule(s.getId());
		} finally {
		    session.close();
		}
		return updateCount;
	}

    /**
     * Delete schedule(s) that match the given example from the database.
     * @param s  the example
     * @return the number of rows updated
     */
	public int deleteByExample(ReportSchedule s)  {
		// The example's fields, not its id, select the rows, so the returned count may exceed 1.
		SqlSession session = sqlSessionFactory.openSession(true);
		int updateCount = 0;
		try {
			updateCount = session.getMapper(ScheduleMapper.class).deleteByExample(s);
		} finally {
		    session.close();
		}
		return updateCount;
	}
	
    /**
     * <p>Insert a target ({@link ReportTarget}).</p>
     * <p>Will throw an exception if target already has an id assigned.</p>
     * 
     * @param t  {@link ReportTarget}
     * @return ReportTarget, or null if nothing was inserted.
     * @throws ScheduleException 
     */
	public ReportTarget add(ReportTarget t)  {
		if (t.getId() != null)
			throw new ScheduleException("Cannot add target with existing id:" + t.getId());

		SqlSession session = sqlSessionFactory.openSession(true);
		int updateCount = 0;
		try {
			updateCount = session.getMapper(ScheduleMapper.class).insertTarget(t);
		} finally {
		    session.close();
		}
		return (updateCount == 0 ? null : t);
	}
	
	/**
	 * <p>Add new targets to the database.
	 * Sets the scheduleId for all targets.</p>
	 * @param targets  Collection<ReportTarget>
	 * @param scheduleId  id of the schedule that the targets belong to
	 */
	public void addTargets(Collection<ReportTarget> targets, int scheduleId)  {
		// The whole batch runs in one transaction. Rows become visible only at the commit below,
		// and if any insert throws, the session closes without a commit and none are kept.
		SqlSession session = sqlSessionFactory.openSession();
		try {
			ScheduleMapper mapper = session.getMapper(ScheduleMapper.class);
			for (ReportTarget target: targets) {
				// This overwrites scheduleId on the caller's objects before each insert.
				target.setScheduleId(scheduleId);
				mapper.insertTarget(target);
			}
            session.commit();
		} finally {
		    session.close();
		}

	}

	/**
	 * Look up ReportTarget by id.
	 * @param id
	 * @return {@link ReportTarget} or null if not found
	 */
	public ReportTarget getTarget(int id)  {
		SqlSession session = sqlSessionFactory.openSession();
		try {
			return session.getMapper(ScheduleMapper.class).selectTarget(id);
		} finally {
		    session.close();
		}
	}

	/**
	 * Get a list of targets belonging to a schedule
	 * @param s  the schedule
	 * @return list of targets (locations to generate reports for) for the given schedule
	 * @throws ScheduleException 
	 */
	public List<ReportTarget> getTargets(ReportSchedule s)  {
		// Requires a saved schedule, because the lookup is by its id alone.
		if (s.getId() == null)
			throw new ScheduleException("Cannot get targets for a schedule without an id.");
		SqlSession session = sqlSessionFactory.openSession();
		try {
			return session.getMapper(ScheduleMapper.class).selectTargets(s.getId());
		} finally {
		    session.close();
		}
	}

	/**
	 * Update a {@link ReportTarget}.
	 * @param t  the target
	 * @return the number of rows updated
	 */
	public int update(ReportTarget t)  {
		SqlSession session = sqlSessionFactory.openSession(true);
		int updateCount = 0;
		try {
			updateCount = session.getMapper(ScheduleMapper.class).updateTarget(t);
		} finally {
		    session.close();
		}
		return updateCount;
	}

	/**
	 * <p>Remove a {@link ReportTarget}.  Returns the number of rows deleted.</p>
	 * <p>Throws an exception if target has no id</p>
	 * @param t  the target
	 * @throws ScheduleException 
	 */
	public int delete(ReportTarget t)  {
		if (t.getId() == null)
			throw new ScheduleException("Cannot delete a target without its id.");
		return deleteTarget(t.getId());
	}
	
	/**
	 * Remove a {@link ReportTarget}.  Returns the number of rows deleted.
	 * @param id
	 */
	public int deleteTarget(int id)  {
		SqlSession session = sqlSessionFactory.openSession(true);
		int updateCount = 0;
		try {
			updateCount = session.getMapper(ScheduleMapper.class).deleteTarget(id);
		} finally {
		    session.close();
		}
		return updateCount;
	}
	
	public int getNextEventGroupId() {
		// Uses its own auto-commit session, so each id is taken apart from any transaction the
		// caller has open, including the batch in addReportEvents.
		SqlSession session = sqlSessionFactory.openSession(true);
		try {
			return session.getMapper(ScheduleMapper.class).selectNextEventGroupId();
		} finally {
		    session.close();
		}
		
	}

	/**
	 * <p>Insert a ReportEventInstance.</p>
	 * <p>Will throw an exception if instance already has an id assigned.</p>
	 * 
	 * @param i  the instance to add
	 * @return ReportEventInstance, or null if nothing was inserted.
	 * @throws ScheduleException 
	 */
	public ReportEventInstance add(ReportEventInstance i)  {
		if (i.getId() != null)
			throw new ScheduleException("Cannot add an event instance with existing id:" + i.getId());

		SqlSession session = sqlSessionFactory.openSession(true);
		int updateCount = 0;
		try {
			updateCount = session.getMapper(ScheduleMapper.class).insertEventInstance(i);
		} finally {
		    session.close();
		}
		return (updateCount == 0 ? null : i);
	}

	/**
	 * Look up ReportEventInstance by id.
	 * @param id
	 * @return {@link ReportEventInstance} or null if not found
	 */
	public ReportEventInstance getEventInstance(int id)  {
		SqlSession session = sqlSessionFactory.openSession();
		try {
			return session.getMapper(ScheduleMapper.class).selectEventInstance(id);
		} finally {
		    session.close();
		}
	}

	
	/**
	 * Get a list of ReportEventInstances belonging to the given schedule id with the given statuses.
	 * @param scheduleId  the id of the schedule
	 * @param statuses the event statuses (i.e. success, pending, failure, etc)
	 * @return list of ReportEventInstances matching the given status, for the given schedule id
	 */
	public List<ReportEventInstance> getEventInstances(int scheduleId, List<ReportEventInstanceStatus> statuses)  {
		// The keys must match the mapper's parameter names: scheduleId and list.
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("scheduleId", scheduleId);
		params.put("list", statuses);
		SqlSession session = sqlSessionFactory.openSession();
		try {
			return session.getMapper(ScheduleMapper.class).selectEventInstancesIn(params);
		} finally {
		    session.close();
		}
	}


	/**
	 * Search for ReportEventInstances in the DB by the fields of the given
	 * ReportEventInstance and return all matches.
	 * 
	 * @param rei  a ReportEventInstance whose fields will be used for a DB search.
	 * @return the list of ReportEventInstances that match the given ReportEventInstance
	 */
	public List<ReportEventInstance> findEventInstances(ReportEventInstance rei)  {
		SqlSession session = sqlSessionFactory.openSession();
		try {
			return session.getMapper(ScheduleMapper.class).findEventInstances(rei);
		} finally {
		    session.close();
		}
	}

	/**
	 * <p>Update a ReportEventInstance.  Returns the number of rows updated.</p>
	 * <p>Throws an exception if instance has no id</p>
	 * @param rei  the instance
	 * @return the number of rows updated
	 * @throws ScheduleException 
	 */
	public int update(ReportEventInstance rei)  {
		if (rei.getId() == null)
			throw new ScheduleException("Cannot update an instance without its id.");

		SqlSession session = sqlSessionFactory.openSession(true);
		int updateCount = 0;
		try {
			updateCount = session.getMapper(ScheduleMapper.class).updateEventInstance(rei);
		} finally {
		    session.close();
		}
		return updateCount;
	}
	
	/**
	 * Delete a ReportEventInstance from the database.
	 * @param id  id of the ReportEventInstance to delete
	 * @return the number of rows deleted
	 */
	public int deleteEventInstance(int id)  {
		SqlSession session = sqlSessionFactory.openSession(true);
		int updateCount = 0;
		try {
			updateCount = session.getMapper(ScheduleMapper.class).deleteEventInstance(id);
		} finally {
		    session.close();
		}
		return updateCount;
	}
	

    /**
     * <p>Saves EventMessages to the database.</p>
     * 
     * <p>The caller should adhere to the following guidelines:</p>
     * <ul>
     * <li>The given list of messages should be a new object -- do not sent rei.getMessages() to this list!</li>
     * <li>Since this method commits changes to the database, the caller should save <strong>all</strong> the
     * messages all at once.</li>
     * <li>This method is intended to save only "new" messages to the database, never messages that have already been saved.</li>
     * </ul>
     * 
     * @param rei  {@link ReportEventInstance} for which we are saving messages.
     * @param msgs Collection<{@link EventMessage}>, the new messages to save.
     * @return int the number of messages saved to the database.
     */
    public int addEventMessages(ReportEventInstance rei, List<EventMessage> msgs) {
        SqlSession session = sqlSessionFactory.openSession(true);
        int addedCount = 0;
        try {
            ScheduleMapper mapper = session.getMapper(ScheduleMapper.class);
            // Saved messages are appended to this live list on the instance. If msgs were that
            // same list, appending while iterating it would throw ConcurrentModificationException.
            List<EventMessage> existingMsgs = rei.getMessages();

            //only insert new messages (assume the ones we receive are new)
            for (EventMessage msg: msgs) {
                //Make sure the string is never longer than the allowed length.
                String msgText = StringUtils.truncate(msg.getMessage(), MAX_MESSAGE_LENGTH);
                // This compares by reference: a copy is made only when truncate hands back a
                // different String object. The copy, not the caller's message, is what gets
                // inserted and recorded.
                if (msgText != msg.getMessage()) {
                    logger.info("Message too long, truncating: " + msg.getMessage());
                    msg = new EventMessage(msg.getType(), msg.getTime(), msgText, msg.getCause());
                }
                // Overwrites the instance id on each message before the insert.
                msg.setEventInstanceId(rei.getId());

                // Each insert commits on its own, so a failure part way leaves the earlier
                // messages saved and already added to existingMsgs.
                if (mapper.insertEventMessage(msg) > 0) {
                    //insert was sucessful, add to list of persisted messages for this instance.
                    existingMsgs.add(msg);
                    ++addedCount;
                    
                }
            }

        } finally {
            session.close();
        }
        return addedCount;
    }
    
    /**
     * <p>Replaces the existing messages for the given ReportEventInstance.</p>
     * <p>Existing messages are deleted from the database table and replaced with the given list of messages.
     * Making this call would be the less performant option, therefore it should only be called if the messages to save 
     * are not a superset of the existing messages.</p>
     * 
     * <p>The caller should adhere to the following guidelines:</p>
     *   <ul>
     *   <li>The given list of msgs must be a different object to the rei.getMessages() list.
     *   An IllegalArgumentException will be thrown if they are the same.</li>
     *   <li>This method commits changes to the database, therefore the caller should save <strong>all</strong>
     *   the messages all at once.</li>
     *   </ul>
     *   
     * @param rei  {@link ReportEventInstance} for which we are saving messages.
     * @param msgs Collection<{@link EventMessage}>, the new messages to save.
     */
    public void replaceEventMessages(ReportEventInstance rei, List<EventMessage> msgs) {

        // Identity check: clear() below would empty msgs too, leaving nothing to save.
        if (msgs == rei.getMessages()) {
            String errorMsg = "msgs should never be the same object as rei.getMessages().";
            logger.error(errorMsg);
            throw new IllegalArgumentException(errorMsg);
        }

        List<EventMessage> existingMsgs = rei.getMessages();

        // The delete commits before any new message is inserted. A failure in addEventMessages
        // therefore leaves the instance with fewer stored messages, or none.
        SqlSession session = sqlSessionFactory.openSession(true);
        try {
            ScheduleMapper mapper = session.getMapper(ScheduleMapper.class);

            //delete old messages from db
            mapper.deleteEventMessages(rei.getId());

            //delete in memory
            existingMsgs.clear();
        } finally {
            session.close();
        }

        //save all as new messages
        addEventMessages(rei, msgs);

    }
	
	/**
	 * <p>Add new ReportEvent instances to the database.
	 * <p>This method is called as the result of a schedule being run, so it is assumed that all event instances are new.</p>
	 * <p>Each {@link ReportEvent} will contain one or more {@link ReportEventInstance}s, which are
	 * inserted and committed together.</p>
	 * <p>All instances of a {@link ReportEvent} will be given the same event group ID so that they can be queried as one unit.</p>
	 * <p>Also sets the scheduleId for all event instances, and event group ID, before saving them to the database.</p>
	 * @param events  Collection<ReportEvent>
	 * @param scheduleId  id of the schedule that the events belong to
	 * @return the event group id assigned to the last report event
	 */
	public int addReportEvents(Collection<ReportEvent> events, int scheduleId)  {
		// Stays 0 when events is empty; otherwise it ends as the group id of the last event.
		int eventGroupId = 0;
		// This is an explicit-commit session: the instances and messages of all events commit
		// together at the end, or none do if an insert throws.
		SqlSession session = sqlSessionFactory.openSession();
		try {
			ScheduleMapper mapper = session.getMapper(ScheduleMapper.class);
			for (ReportEvent event: events) {
				//all instances within this event will have the same eventGroupId
				eventGroupId = getNextEventGroupId();
				// Every instance of this event shares the group id fetched just above, which was
				// drawn and committed in a separate session.
				for (ReportEventInstance instance: event.getInstances()) {
					instance.setScheduleId(scheduleId);
					instance.setEventGroupId(eventGroupId);
					
					//For each instance we insert the instance itself and then all the messages for that instance.
					mapper.insertEventInstance(instance);
					// Read after the insert, so the mapper must set the generated id on instance
					// for the messages to link to it.
					Integer instanceId = instance.getId();
					for (EventMessage msg: instance.getMessages()) {
                        //Make sure the string is never longer than the allowed length.
                        String msgText = StringUtils.truncate(msg.getMessage(), MAX_MESSAGE_LENGTH);
                        if (msgText != msg.getMessage()) {
                            logger.info("Message too long, truncating: " + msg.getMessage());
                            // Only the inserted copy is truncated; instance.getMessages() keeps
                            // the original text.
                            msg = new EventMessage(msg.getType(), msg.getTime(), msgText, msg.getCause());
                        }
						msg.setEventInstanceId(instanceId);
						mapper.insertEventMessage(msg);
					}
				}
			}
            session.commit();
		} finally {
		    session.close();
		}
		return eventGroupId;
	}

	/**
	 * Look up a {@link ReportEvent} by eventGroupId.
	 * @param eventGroupId
	 * @return ReportEvent, or null if no instances are found with that groupId.
	 */
	public ReportEvent getReportEvent(int eventGroupId)  {
		// An empty ReportEvent is never returned; no matches gives null.
		ReportEventInstance rei = new ReportEventInstance(false);
		rei.setEventGroupId(eventGroupId);
		List<ReportEventInstance> instances = findEventInstances(rei);
		return (instances.isEmpty() ? null : new ReportEvent(instances));
	}

	/**
     * Get a list of report events for a schedule
     * @param scheduleId
     * @return list of report events for the given schedule
     */
	public List<ReportEvent> getReportEvents(int scheduleId)  {
		List<ReportEvent> reportEvents = new ArrayList<ReportEvent>();
		//NOTE:
		//multiple event instances may have the same repEvGroupId which need to be grouped together
		Integer currentRepEvId = null;
		ReportEvent re = null;
		ReportEventInstance rei = new ReportEventInstance(false);
		rei.setScheduleId(scheduleId);
		List<ReportEventInstance> instances = findEventInstances(rei);

		for (ReportEventInstance instance: instances) {
	
			// Grouping works by runs: only consecutive instances with the same group id land in
			// one ReportEvent, so the search result must be ordered by group id for each group to
			// come out whole. A null group id throws NullPointerException at equals.
			Integer repEvId = instance.getEventGroupId();

			//create a new ReportEvent for a group of instances
			if (!repEvId.equals(currentRepEvId)) {
				currentRepEvId = repEvId;
				re = new ReportEvent();
				reportEvents.add(re);
			}

			re.add(instance);
		}
		
		return reportEvents;
	}

	/**
	 * Delete all db entries that match the given {@link ReportEvent}, i.e.
	 * event group id.  Also delete any artifacts from disk if deleteOnDisk is true.
	 * @param re  the report event
	 * @param deleteOnDisk true if the disk artifacts should also be deleted (i.e. filesystem/html version of report)
	 * @return 1 if the ReportEvent was deleted, 0 otherwise.
	 */
	public int delete(ReportEvent re, boolean deleteOnDisk)  {
		// An event with no instances deletes nothing, either in the database or on disk.
		ReportEventInstance first = re.getFirst();
		if (first == null) {
			logger.warn("The ReportEvent is empty, nothing to delete.");
			return 0;
		}
		int updateCount = 0;
		SqlSession session = sqlSessionFactory.openSession(true);
		try {
			// Rows are selected by the first instance's group id alone.
			updateCount = session.getMapper(ScheduleMapper.class).deleteReportEvent(first.getEventGroupId());
		} finally {
		    session.close();
		}
		// Any positive row count collapses to 1, since the contract is one event deleted.
		if (updateCount > 0)
			updateCount = 1;
		
		// Disk cleanup runs whatever the database delete returned.
		if (deleteOnDisk) {
			File webRoot = App.getWebRoot();
			for (ReportEventInstance rei: re.getInstances()) {
		    	String[] locations = rei.getLocations();
		    	for (String loc: locations) {
		    		// Only file-type locations are touched; all other locations are skipped.
		    		if (new ReportTarget(loc).isFile()) {
		    			// Locations use '/' separators, and relative ones resolve under the web
		    			// root.
		    			String fileLoc = StringUtils.strReplace(loc, "/", File.separator);
		    			File eventDir = null;
						if (new File(fileLoc).isAbsolute()) 
							eventDir = new File(fileLoc);
						else
							eventDir = new File(webRoot, fileLoc);
						
						if (!eventDir.exists())
							logger.debug("Location for report doesn't exist: " + loc);
						else if (!eventDir.getPath().endsWith("index.html")) {
							if (eventDir.exists())
								eventDir.delete();
							logger.debug("deleting event location=" + eventDir);
							// Parent pruning runs only for paths under the web root, so absolute
							// locations elsewhere never lose their parent directories.
							if (eventDir.getAbsolutePath().startsWith(webRoot.getAbsolutePath()))
								removeParentsIfEmpty(eventDir.getParentFile());
						} else {
							// For index.html, the containing directory is cleaned: plain files are
							// removed except .pdf and .doc, and the directory goes only if nothing
							// is left.
							eventDir = eventDir.getParentFile();
							logger.debug("deleting event location=" + loc);
							logger.debug("deleting event path=" + eventDir.getPath());
							for(File child: eventDir.listFiles()) {
								if (child.isFile() && !child.getPath().endsWith(".pdf") && !child.getPath().endsWith(".doc"))
									child.delete();
							}
							if (eventDir.listFiles().length == 0) {
								eventDir.delete();
							}
							if (eventDir.getAbsolutePath().startsWith(webRoot.getAbsolutePath()))
								removeParentsIfEmpty(eventDir.getParentFile());
						}
		    		}
		    	}
			}
		}	
		return updateCount;

	}

	/** 
	 * After an event is deleted we check the directories above the lowest
	 * level directory.  If they are not the root reports directory and are empty then delete
	 * them. 
	 */
	public void removeParentsIfEmpty(File dir) {
		// Stops at null or at the publisher reports directory, which is never removed itself. The
		// walk climbs upward while each directory is empty, so the first non-empty one ends it.
		if (dir == null || dir.equals(App.getPublisherReportsDir())) {
			return ;
		} else if (dir.listFiles().length == 0) {
			dir.delete();
			removeParentsIfEmpty(dir.getParentFile());
		}
	}
	
}
