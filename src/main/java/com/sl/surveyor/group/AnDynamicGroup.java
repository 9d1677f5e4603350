/*
 * A group defined by a condition string and a creator name, with a declared maximum condition
 * length of 1024.
 */
package com.sl.surveyor.group;

public interface AnDynamicGroup extends AnGroup
{
    public static final int MAX_CONDITION_LENGTH = 1024;
    
    public String        getCondition();
    public void          setCondition(String cond);
    public String        getCreatorName();
    public void          setCreatorName(String userId);
}
