/*
 * Defines Date properties with an inclusive earliest/latest range. Missing bounds become the
 * widest possible dates, and confirmValue rejects values outside the range by throwing
 * InvalidPropertyException.
 */
package com.sl.surveyor.functions;

import java.util.Date;

/**    
 * Date valued property.
 *
 */
public class DatePropertyDef extends PropertyDef {

  private final Date earliest;
  private final Date latest;

  private DatePropertyDef(final DatePropertyDef other) {
    super(other);
    earliest = other.earliest;
    latest = other.latest;
  }

  public DatePropertyDef(final String name,
                         final boolean promptable,
                         final boolean required,
                         final Date defaultValue,
                         final Date earliest,
                         final Date latest) {
    super(name, DATETIME, promptable, required, defaultValue);
    // A null bound means unbounded: the earliest defaults to the epoch (0 ms) and the latest to
    // Long.MAX_VALUE ms.
    this.earliest = earliest != null ? earliest : new Date(0);
    this.latest = latest != null ? latest : new Date(Long.MAX_VALUE);
  }

  public DatePropertyDef(final String name, final boolean promptable, final boolean required) {
    this(name, promptable, required, null, null, null);
  }

  public DatePropertyDef(final String name) {
    this(name, true, false);
  }

  public PropertyDef copy() {
    return new DatePropertyDef(this);
  }

  public Date getEarliest() {
    return earliest;
  }

  public Date getLatest() {
    return latest;
  }

  @Override
  protected Class<Date> getValueType() {
    return Date.class;
  }

  @Override
  public Date getTypeDefault() {
    // A new Date is made on each call, so the default is the current time at the moment it is
    // asked for.
    return new Date();
  }

  @Override
  protected Date confirmValue(Object value) {

    // A value that is not a Date fails this cast with ClassCastException; a null value fails on
    // compareTo with NullPointerException.
    final Date dateVal = (Date) value;

    // Both ends are inclusive, so a value equal to earliest or to latest is accepted.
    if (dateVal.compareTo(getEarliest()) >= 0
      && dateVal.compareTo(getLatest()) <= 0) {
      return dateVal;
    }

    final String message =
      "The value '" + dateVal + "' must be between " + getEarliest() + " and " + getLatest();
    throw new InvalidPropertyException(getName(), dateVal.toString(), message, null);
  }
}
