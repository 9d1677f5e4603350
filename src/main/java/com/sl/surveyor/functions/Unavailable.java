package com.sl.surveyor.functions;

/**
 * A marker interface for placeholders of referenced objects (for example, a Library, an ObjectType, or a Metric) that
 * are not actually available.
 */
public interface Unavailable {}
