/*
 * Defines Boolean properties. The constructors chain down to the BOOLEAN type; by default a
 * property is promptable and not required. Its valid modes are the base set without PICK_LIST,
 * matching isEnumAllowed returning false.
 */
package com.sl.surveyor.functions;

import java.util.List;

/**    
 * Boolean valued property.
 *
 */
public class BooleanPropertyDef extends PropertyDef {

  /**
   * Copy constructor used by copy(); it carries over only the state the base class copies.
   */
  protected BooleanPropertyDef(final BooleanPropertyDef other) { super(other); }

  public BooleanPropertyDef(final String name,
                            final boolean promptable,
                            final boolean required,
                            final Boolean defaultValue) {
    super(name, BOOLEAN, promptable, required, defaultValue);
  }
  public BooleanPropertyDef(final String name, final boolean promptable, final boolean required) {
    this(name, promptable, required, null);
  }
  public BooleanPropertyDef(final String name) {
    this (name, true, false);
  }

  @Override
  protected List<PropertyMode> computeValidModes(boolean promptable, boolean required, int type) {
    final List<PropertyMode> validModes = super.computeValidModes(promptable, required, type);
    // A pick list makes no sense for two values, so it is dropped; removing a mode that is not
    // present does nothing.
    validModes.remove(PropertyMode.PICK_LIST);
    return validModes;
  }

  @Override
  public PropertyDef copy() {
    return new BooleanPropertyDef(this);
  }

  protected Class<Boolean> getValueType() {
    return Boolean.class;
  }

  protected boolean isEnumAllowed() {
    return false;
  }

  /**
   * Unset booleans fall back to FALSE.
   */
  public Object getTypeDefault() { return Boolean.FALSE; }
}
