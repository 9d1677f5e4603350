package com.sl.surveyor.data;

/**
 * An array class where each of the items is of type {@link PropertyData}.
 *
 */
public class PropertyArray extends Array {

    private static final long serialVersionUID = 1L;
    
    public PropertyArray(String name) {
        super(name);
    }
    public PropertyArray(PropertyArray other) {
        super(other);
    }
    @Override
    public PropertyArray copy() {
        return new PropertyArray(this);
    }
    /**
     * Returns an empty array that keeps only the name. copy is the method that carries the
     * contents.
     */
    @Override
    public Array newInstance() {
        return new PropertyArray(getName());
    }
    /**
     * Property arrays have a single dimension, so collapsing returns the same instance.
     */
    @Override
    public PropertyArray collapse() {
        // no multi-dimension support
        return this;
    }

    /** {@inheritDoc} */
    @Override
    public Class<PropertyData> getItemType() {
        return PropertyData.class;
    }

}
