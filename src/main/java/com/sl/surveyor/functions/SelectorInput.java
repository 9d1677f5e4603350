package com.sl.surveyor.functions;

import com.sl.surveyor.Named;
import com.sl.surveyor.data.Metric;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A named input of a selector, optionally bound to a metric, with child inputs forming a tree.
 */
public class SelectorInput implements Named {
    
    private Metric metric;
    // The name of this input, used as key in the evaluation context.
    private String name;
    
    /**
     * Package-visible and returned as-is by getChildren, so callers can change the tree in place.
     */
    List<SelectorInput> children = new ArrayList<SelectorInput>();
    
    // Whether multiple values can be selected for this input.
    private boolean isMultiple = false;
    
    public SelectorInput(String name) {
        setName(name);
    };
    
    public Metric getMetric() {
        return metric;
    }
    
    public void setMetric(Metric metric) {
        this.metric = metric;
    }
    
    @Override
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public List<SelectorInput> getChildren() {
        return children;
    }
    
    public boolean isMultiple() {
        return isMultiple;
    }
    
    public void setMultiple(boolean isMultiple) {
        this.isMultiple = isMultiple;
    }
    
    /**
     * Collects the runtime requirements of the child inputs if this input is present in the evaluation context.
     * 
     * @param evalContext
     *            A Map of user inputs already available
     * @param f
     *            The Function for which we are determining runtime requirements
     * @param parents
     *            The list of parent inputs specified so far
     * @param parentProperty
     *            The PropertyDef for a parent node
     * 
     * @return The set of PropertyDefs that require user input
     */
    public Set<PropertyDef> getRuntimeRequirements(Map<String, ?> evalContext, Function f, List<Object> parents,
            PropertyDef parentProperty) {
        Set<PropertyDef> ret = new HashSet<PropertyDef>();
        // Children are examined only once this input's name is a key in the context. An absent
        // input hides its whole subtree and never asks for itself.
        if (evalContext.containsKey(name)) {
            for (SelectorInput si : children) {
                // The same parents list and parentProperty are passed down unchanged at every
                // level.
                ret.addAll(si.getRuntimeRequirements(evalContext, f, parents, parentProperty));
            }
        }
        
        // A leaf input, or one not yet in the context, yields an empty set.
        return ret;
    }
    
}
