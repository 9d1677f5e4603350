/*
 * A set of strings whose contains tests for substrings, with separate exact and case-insensitive
 * lookups.
 */
package com.sl.surveyor.data.source;

import java.util.HashSet;

public class TableSet extends HashSet<String> {
  @Override
  public boolean contains(Object o) {
    if(o == null) {
      return false;
    }
    try {
      String str = o.toString();
      for(String member : this) {
        if(member.contains(str)) {
          return true;
        }
      }
    } catch(Exception ex) {}
    return false;
  }

  public boolean containsIgnoreCase(Object o) {
    if(o == null) {
      return false;
    }
    try {
      String str = o.toString();
      for(String member : this) {
        if(member.equalsIgnoreCase(str)) {
          return true;
        }
      }
    } catch(Exception ex) {}
    return false;
  }

  /**
   * Uses the HashSet's own equality lookup.
   */
  public boolean containsExactly(Object o) {
    if(o == null) {
      return false;
    }
    return super.contains(o);
  }
}
