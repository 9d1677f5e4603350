/*
 * Event carrying a two-level string map of summary types, set at construction and replaceable
 * later through the setter.
 */
package com.sl.surveyor.data;

import com.sl.surveyor.event.Event;

import java.util.Map;

public class SummaryTypeEvent extends Event<Object> {
    
    private Map<String, Map<String, String>> summaryTypes;

    public SummaryTypeEvent(Object source, Map<String, Map<String, String>> summaryTypes) {
        super(source);
        // Keeps the caller's map reference as passed, and null is accepted.
        this.summaryTypes = summaryTypes;
    }
    
    public void setSummaryTypes(Map<String, Map<String, String>> summaryTypes) {
        this.summaryTypes = summaryTypes;
    }
    
    public Map<String, Map<String, String>> getSummaryTypes() {
        return summaryTypes;
    }

}
