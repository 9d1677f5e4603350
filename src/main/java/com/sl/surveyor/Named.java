/*
 * Contract for any type that reports a name through getName.
 */
package com.sl.surveyor;

public interface Named
{
    public String getName();
}
