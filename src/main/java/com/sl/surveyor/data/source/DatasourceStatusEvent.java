/*
 * Records a datasource's move from one status to another, together with per-type snapshots of
 * objects as they were and a list of error strings.
 */
package com.sl.surveyor.data.source;

import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.source.Datasource.Status;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DatasourceStatusEvent extends DatasourceEvent
{
    private Status from;
    private Status to;
    private Map<ObjectType, Set<AnObject>> oldObjects;
    /**
     * Starts empty; setErrors swaps in the caller's list as it is.
     */
    private List<String> errors = new ArrayList<String>(); 
    
    public DatasourceStatusEvent(Datasource ds, Status from, Status to)
    {
        super(ds);
        this.from = from;
        this.to = to;
        oldObjects = new HashMap<ObjectType, Set<AnObject>>();
    }
    
    public Status getOldStatus()
    {
        return from;
    }

    public Status getNewStatus()
    {
        return to;
    }

    @Override
    public String toString()
    {
        return super.toString()+", "+from+"-->"+to;
    }

    public Map<ObjectType, Set<AnObject>> getOldObjects()
    {
        return oldObjects;
    }
    
    public void putOldObjects(ObjectType type, Collection<AnObject> oldObjects)
    {
        // Copied into a new HashSet, so later changes to the caller's collection do not reach the
        // event. Duplicates collapse, and a second call for the same type replaces the first.
        this.oldObjects.put(type, new HashSet<AnObject>(oldObjects));
    }

    public List<String> getErrors()
    {
        return errors;
    }
    
    public void setErrors(List<String> errors)
    {
        this.errors = errors;
    }
    
    
}
