/*
 * Defines Double properties with an inclusive min/max range. A missing bound becomes an infinity,
 * and confirmValue returns valid values or throws InvalidPropertyException.
 */
package com.sl.surveyor.functions;

/**    
 * Double valued property.
 *
 */
public class DoublePropertyDef extends PropertyDef {

  private final Double min, max;

  private DoublePropertyDef(final DoublePropertyDef other) {
    super(other);
    min = other.min;
    max = other.max;
  }

  public DoublePropertyDef(final String name,
                           final boolean promptable,
                           final boolean required,
                           final Double defaultValue,
                           final Double min,
                           final Double max) {
    super(name, DOUBLE, promptable, required, defaultValue);
    // A null bound becomes negative or positive infinity, so every finite value passes that side
    // of the check.
    this.min = min != null ? min : Double.NEGATIVE_INFINITY;
    this.max = max != null ? max : Double.POSITIVE_INFINITY;
  }
  public DoublePropertyDef(final String name, final boolean promptable, final boolean required) {
    this(name, promptable, required, null, null, null);
  }
  public DoublePropertyDef(final String name) {
    this(name, true, false);
  }

  public PropertyDef copy() {
    return new DoublePropertyDef(this);
  }

  public Double getMin() {
    return min;
  }

  public Double getMax() {
    return max;
  }

  @Override
  protected Class<Double> getValueType() {
    return Double.class;
  }

  @Override
  public Double getTypeDefault() {
    // The fallback value for an unset double is 1.0.
    return 1.0;
  }

  @Override
  protected Double confirmValue(Object value) {

    // A null value throws NullPointerException when it is unboxed in the check below.
    final Double doubleVal = (Double) value;

    // NaN is rejected as well as values outside the range
    if (!Double.isNaN(doubleVal) && !(doubleVal < getMin()) && !(doubleVal > getMax())) {
      return doubleVal;
    }

    final String message =
      "The value '" + doubleVal + "' must be between " + getMin() + " and " + getMax();
    throw new InvalidPropertyException(getName(), doubleVal.toString(), message, null);
  }
}
