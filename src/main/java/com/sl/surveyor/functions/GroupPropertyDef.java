/*
 * Defines properties whose value is an AnGroup. The constructors chain down to the GROUP type, and
 * the type default is taken from the application's group list.
 */
package com.sl.surveyor.functions;

import com.sl.surveyor.App;
import com.sl.surveyor.group.AnGroup;

/**    
 * Group valued property.
 *
 */
public class GroupPropertyDef extends PropertyDef {

  private GroupPropertyDef(final GroupPropertyDef other) { super(other); }

  public GroupPropertyDef(final String name,
                          final boolean promptable,
                          final boolean required,
                          final AnGroup defaultValue) {
    super(name, GROUP, promptable, required, defaultValue);
  }
  public GroupPropertyDef(final String name, final boolean promptable, final boolean required) {
    this(name, promptable, required, null);
  }
  public GroupPropertyDef(final String name) {
    this(name, true, false);
  }

  @Override
  public PropertyDef copy() {
    return new GroupPropertyDef(this);
  }

  @Override
  protected Class<AnGroup> getValueType() {
    return AnGroup.class;
  }

  @Override
  public AnGroup getTypeDefault() {
    // The default is whatever group App.getGroups() yields first; if there are no groups, next()
    // throws NoSuchElementException.
    return (AnGroup) App.getGroups().getGroups().iterator().next();
  }
}
