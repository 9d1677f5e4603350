/*
 * Holds a datasource's objects grouped first by object type and then by name, along with its data
 * interval and its summary type names, in containers that allow concurrent reads and writes. copy
 * replaces this state's content with another state's content, and isEmpty searches the per-type
 * maps for any object.
 */
package com.sl.surveyor.data.source;

import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.ObjectType;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class DatasourceState implements Serializable
{
    private static final long serialVersionUID = 1L;
    private Map<ObjectType,Map<String,AnObject>> allObjects = new ConcurrentHashMap<ObjectType,Map<String,AnObject>>();
    private Interval dataInterval = null;
    private Set<String> summaryTypes = new CopyOnWriteArraySet<String>();
    
    public DatasourceState()
    {
        
    }

    public void copy(DatasourceState other)
    {
         // Cleared first so that types missing from other do not remain; the per-type maps of
         // other are then put in by reference, not copied.
         allObjects.clear();
         for(ObjectType type : other.allObjects.keySet())
         {
             setObjects(type, other.allObjects.get(type));
         }
         
         setSummaryTypes(other.summaryTypes);
         setDataInterval(other.dataInterval);
    }
    
    public Interval getDataInterval(){return dataInterval;}
    public void setDataInterval(Interval dataInterval){this.dataInterval=dataInterval;}

    /** Get a map of ObjectType:Name to AnObject. This is better than getting all objects and searching because we
     * don't need to search through objects of other types.
     */
    public Map<String,AnObject> getObjects(ObjectType type)
    {
        return allObjects.get(type);
    }

    public void setObjects(ObjectType type, Map<String,AnObject> objects)
    {
        // A null map removes the type instead, because ConcurrentHashMap does not accept null
        // values.
        if(objects!=null)
            allObjects.put(type, objects);
        else
            allObjects.remove(type);
    }

    public Map<ObjectType,Map<String,AnObject>> getAllObjects()
    {
        return allObjects;
    }

    public synchronized Set<String> getSummaryTypes()
    {
        return summaryTypes;
    }

    public synchronized void setSummaryTypes(Set<String> summaryTypes)
    {
        // The set object itself is kept and refilled, so callers still holding the result of
        // getSummaryTypes see the new names.
        this.summaryTypes.clear();
        this.summaryTypes.addAll(summaryTypes);
    }

    public boolean isEmpty()
    {
        // Returns true when there are no types at all or when every per-type map is empty.
        for(Map.Entry<ObjectType,Map<String,AnObject>> e : this.allObjects.entrySet())
        {
            if(e.getValue().isEmpty()==false) // if we find one non empty list, we're not empty.
                return false;
        }
        return true;
    }
}
