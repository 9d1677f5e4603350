/*
 * Collects the objects added, updated and removed in a datasource, each into a map from object
 * type to a set of objects, through the put helpers. The getters return these live maps, and the
 * contains methods test whether any of them has entries.
 */
package com.sl.surveyor.data.source;

import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.ObjectType;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Notification when objects (aka entities) in the datasource have been updated.
 */
public class DatasourceSystemsUpdatedEvent extends DatasourceEvent
{
    /**
     * These maps are package-private, so code in the same package can reach them directly.
     */
    Map<ObjectType, Collection<AnObject>> added = new HashMap<ObjectType, Collection<AnObject>>();
    Map<ObjectType, Collection<AnObject>> updated = new HashMap<ObjectType, Collection<AnObject>>();
    Map<ObjectType, Collection<AnObject>> removed = new HashMap<ObjectType, Collection<AnObject>>();

    public DatasourceSystemsUpdatedEvent(Datasource ds)
    {
        super(ds);
    } 

    public void putAdded(AnObject obj)
    {
        put(added, obj);
    }

    public void putUpdated(AnObject obj)
    {
        put(updated, obj);
    }

    public void putRemoved(AnObject obj)
    {
        put(removed, obj);
    }

    private void put(Map<ObjectType, Collection<AnObject>> map, AnObject newObj)
    {
        // The set for a type is created on first use, and a repeated equal object in the same map
        // is dropped by the HashSet.
        if(map.get(newObj.getType())==null)
        {
            map.put(newObj.getType(), new HashSet<AnObject>());
        }
        map.get(newObj.getType()).add(newObj);
    }

    public Map<ObjectType, Collection<AnObject>> getSystemsAdded()
    {
        return added;
    }

    public Map<ObjectType, Collection<AnObject>> getSystemsUpdated()
    {
        return updated;
    }

    public Map<ObjectType, Collection<AnObject>> getSystemsRemoved()
    {
        return removed;
    }

    /** Return true if anything has happened at all.
     */
    public boolean containsChanges()
    {
        return containsAddsOrRemoves()
                || !updated.isEmpty();
    }

    /** Return true if there have been any objects either added or removed.
     */
    public boolean containsAddsOrRemoves()
    {
        return !added.isEmpty()
                || !removed.isEmpty();

    }

    @Override
    public String toString()
    {
        // size() counts object types, not objects, so a map is printed in full below 1000 types
        // and only as its type count from 1000 on; only the REMOVED part ends with a newline.
        return super.toString()
                +(added.isEmpty() ? "" : ("\nADDED="+(added.size()<1000 ? added : added.size())))
                +(updated.isEmpty() ? "" : ("\nUPDATED="+(updated.size()<1000 ? updated : updated.size())))
                +(removed.isEmpty() ? "" : ("\nREMOVED="+(removed.size()<1000 ? removed : removed.size())+"\n"));
    }
}
