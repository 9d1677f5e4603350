package com.sl.surveyor.functions;

/**
 * The permitted modes for a property. While UNSET and USER are the same state conceptually (no value), they are different in practice
 * when users:1.) Don't provide a value because it is NOT required (Unset) or 2.) DO provide a value because it IS required, but 
 * instead of using Preset, they use User
 */
public enum PropertyMode {
  /**
   * UNSET and USER expect no value. PRESET, PROMPT and PICK_LIST do, matching the value, prompt
   * default or enum PropertyDef holds in each.
   */
  UNSET("Unused", false),
  USER("User", false),
  PRESET("Preset", true),
  PROMPT("Prompt", true),
  PICK_LIST("Pick List", true);
  
  private final String displayName;
  private final boolean expectsValue;
  
  private PropertyMode(String displayName, boolean expectsValue) {
    this.displayName = displayName;
    this.expectsValue = expectsValue;
  }
  
  public String getDisplayName() { return displayName; }
  
  public boolean expectsValue() { return expectsValue; }
  
};
