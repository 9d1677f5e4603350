package com.sl.surveyor.data;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.sl.surveyor.event.Event;

/**
 * Event fired to indicate that systems have changed in some handlers/
 * It will contain a list of all systems that have changed or been added.
 * It's up to the receivers of this event to fetch the updated objects.
 *
 */
public class SystemsUpdatedEvent extends Event<Object> {
    
    /**
     * Set multimaps keyed by object type. Putting the same object twice under one type keeps a
     * single entry. Nothing stops one object being in more than one of these maps.
     */
    private SetMultimap<ObjectType, AnObject> added = HashMultimap.create();
    private SetMultimap<ObjectType, AnObject> updated = HashMultimap.create();
    private SetMultimap<ObjectType, AnObject> removed = HashMultimap.create();

    public SystemsUpdatedEvent(DataLayer source) {
        super(source);
    }
    
    /**
     * Puts an object that was added.
     * @param obj
     */
    public void putAdded(AnObject obj) {
        this.added.put(obj.getType(), obj);
    }
    
    /**
     * Puts an object that was updated.
     * @param obj
     */
    public void putUpdated(AnObject obj) {
        this.updated.put(obj.getType(), obj);
    }
    
    /**
     * Puts an object that was removed.
     * @param obj
     */
    public void putRemoved(AnObject obj) {
        this.removed.put(obj.getType(), obj);
    }
    
    /**
     * Returns a map of added objects by object type.
     * @return
     */
    public SetMultimap<ObjectType, AnObject> getSystemsAdded() {
        // Returns the live multimap, so changes by a caller change this event.
        return this.added;
    }
    
    /**
     * Returns a map of updated objects by object type.
     * @return
     */
    public SetMultimap<ObjectType, AnObject> getSystemsUpdated() {
        return this.updated;
    }
    
    /**
     * Returns a map of removed objects by object type.
     * @return
     */
    public SetMultimap<ObjectType, AnObject> getSystemsRemoved() {
        return this.removed;
    }
    
    /**
     * Returns true if this evet represents any changes to the underlying data.
     */
    public boolean containsChanges() {
        // Updates alone make this true, while containsAddsOrRemoves stays false.
        return containsAddsOrRemoves() || !updated.isEmpty();
    }

    /**
     * Returns true if the system objects have been added or removed.
     * @return
     */
    public boolean containsAddsOrRemoves() {
        return !added.isEmpty() || !removed.isEmpty();
    }

    @Override
    public String toString() {
        return "NEW: " + added.asMap().toString() + "\n" +
        		"CHANGED:" + updated.asMap().toString() + "\n" +
        		"REMOVED:" + removed.asMap().toString();
    }
    
}
