/*
 * Describes an integer property with inclusive bounds. The constructors chain to the six-argument
 * form, confirmValue rejects values outside min to max with an InvalidPropertyException, and the
 * copy constructor carries the bounds over.
 */
package com.sl.surveyor.functions;

public class IntegerPropertyDef extends PropertyDef {
    private final Integer min;
    private final Integer max;

    private IntegerPropertyDef(IntegerPropertyDef n) {
        super(n);
        this.min = n.min;
        this.max = n.max;
    }

    public IntegerPropertyDef(String name, boolean promptable, boolean required, Integer defValue, Integer min, Integer max) {
        super(name, INTEGER, promptable, required, defValue);
        // A null bound is widened to the Integer extreme, so passing null for both lets
        // confirmValue accept every int.
        this.min = min != null ? min : Integer.MIN_VALUE;
        this.max = max != null ? max : Integer.MAX_VALUE;
    }

    public IntegerPropertyDef(String name, boolean promptable, boolean required) {
        this(name, promptable, required, null, null, null);
    }

    public IntegerPropertyDef(String name) {
        this(name, true, false);
    }

    @Override
    public PropertyDef copy() {
        return new IntegerPropertyDef(this);
    }

    public Integer getMin() {
        return min;
    }

    public Integer getMax() {
        return max;
    }

    @Override
    protected Class<Integer> getValueType() {
        return Integer.class;
    }

    @Override
    public Integer getTypeDefault() {
        return Integer.valueOf(1);
    }

    /**
     * Expects a non-null Integer, since the value is cast and unboxed without a check.
     */
    @Override
    protected Integer confirmValue(Object value) {
        Integer intVal = (Integer) value;
        // Both bounds are inclusive: with min 1 and max 10, the value 10 passes, while 0 or 11
        // throws with the offending value as its text.
        if (intVal < getMin() || intVal > getMax()) {
            String message = "The value '" + intVal + "' must be between " + getMin() + " and " + getMax();
            throw new InvalidPropertyException(getName(), intVal.toString(), message, null);
        }

        return intVal;
    }

}
