/*
 * Lets a holder of items report its count through size().
 */
package com.sl.util;

/**
 * Something that can say how many items it holds (cached data and cache collections).
 */
public interface Sized {

	int size();
}
