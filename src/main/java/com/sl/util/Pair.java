/*
 * Holds two values with value equality: pairs are equal when both elements are equal by equals,
 * nulls included, and hashCode is built from the same two elements, so pairs work as map or set
 * keys. There are no setters, and serializing a pair needs both elements to be serializable.
 */
package com.sl.util;

import java.io.Serializable;
import java.util.Objects;

/**
 * An ordered pair of two values.
 */
public class Pair<F, S> implements Serializable {

	private static final long serialVersionUID = 1L;

	private F first;
	private S second;

	public Pair(F first, S second) {
		this.first = first;
		this.second = second;
	}

	public F getFirst() {
		return first;
	}

	public S getSecond() {
		return second;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Pair))
			return false;
		Pair<?, ?> p = (Pair<?, ?>) o;
		return Objects.equals(first, p.first) && Objects.equals(second, p.second);
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, second);
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
