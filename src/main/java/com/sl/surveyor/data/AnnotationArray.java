/*
 * Array subclass typed to Annotation items: copy goes through the copy constructor, newInstance
 * builds a new array from the name alone, and collapse returns this same instance.
 */
package com.sl.surveyor.data;

/**
 * Array of {@link Annotation} items.
 */
public class AnnotationArray extends Array {
	private static final long serialVersionUID = 1L;
	
	public AnnotationArray(String name) {
		super(name);
	}
	
	public AnnotationArray(AnnotationArray other) {
		super(other);
	}

	@Override
	public AnnotationArray copy() {
		return new AnnotationArray(this);
	}
	
	@Override
	public Array newInstance() {
		return new AnnotationArray(this.getName());
	}

	@Override
	public AnnotationArray collapse() {
		return this;
	}
	
	@Override
	public Class<Annotation> getItemType() { return Annotation.class; }
}
