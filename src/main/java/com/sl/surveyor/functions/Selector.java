package com.sl.surveyor.functions;

import com.sl.surveyor.Named;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A named selector holding a parent type and a list of selector inputs, used to determine which inputs a function
 * needs from the user at runtime.
 */
public class Selector implements Named {
    
    /** The kind of parent input the selector requires */
    public enum SelectorParent {
        SYSTEM, GROUP, INTERVAL,
        /** No parent input is required */
        NONE;
    }
    
    private String name;
    private List<SelectorInput> children = new ArrayList<SelectorInput>();
    /**
     * NONE by default, so no parent prompt is added until a type is set.
     */
    private SelectorParent parentType = SelectorParent.NONE;
    
    public Selector(String name) {
        this.name = name;
    };
    
    @Override
    public String getName() {
        return name;
    };
    
    public List<SelectorInput> getInputs() {
        return children;
    }
    
    public SelectorParent getParentType() {
        return parentType;
    }
    
    public void setParentType(SelectorParent parentType) {
        this.parentType = parentType;
    }
    
    /**
     * Determines the PropertyDefs that must be prompted for at runtime.
     * 
     * If the parent type is SYSTEM or GROUP and the corresponding parent id is not found in userInputs, a PropertyDef
     * for the parent is added. The requirements of all selector inputs are added as well.
     * 
     * @param userInputs
     *            A Map of user inputs already available
     * @param f
     *            The Function for which we are determining runtime requirements
     * @return The set of new PropertyDefs that require user input
     */
    Set<PropertyDef> getRuntimeRequirements(Map<String, ?> userInputs, Function f) {
        Set<PropertyDef> ret = new HashSet<PropertyDef>();
        
        PropertyDef parentProperty = null;
        String id = null;
        if (parentType == SelectorParent.SYSTEM) {
            // The key is "system", or "system@<id>" when the function has an id; id 5 gives
            // "system@5".
            id = "system" + (f.getId() == null ? "" : "@" + f.getId());
        }
        if (parentType == SelectorParent.GROUP) {
            id = "group" + (f.getId() == null ? "" : "@" + f.getId());
        }
        // If the parent property does not exist in the user inputs yet, add it to the return set
        if (id != null && !userInputs.containsKey(id)) {
            // Type codes 7 and 12 are the object and group codes understood by
            // PropertyUtils.toObject.
            parentProperty = new PropertyDef(id, toPropertyDefType(parentType));
            parentProperty.setFunction(f);
            ret.add(parentProperty);
        }
        
        for (SelectorInput si : children) {
            // Each top-level input starts with an empty parents list. parentProperty is null when
            // the parent was already supplied.
            ret.addAll(si.getRuntimeRequirements(userInputs, f, new ArrayList<Object>(), parentProperty));
        }
        
        return ret;
    }
    
    private int toPropertyDefType(SelectorParent si) {
        if (si == SelectorParent.SYSTEM) {
            return 7;
        } else if (si == SelectorParent.GROUP) {
            return 12;
        } else if (si == SelectorParent.INTERVAL) {
            return 4;
        } else {
            // -1 matches no case in PropertyUtils.toObject, which then returns the raw string.
            return -1;
        }
    }
    
}
