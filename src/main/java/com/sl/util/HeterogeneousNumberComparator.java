/*
 * Compares numbers of any Number class by their value. Two integral boxes compare as longs. NaN or
 * infinite values fall back to Double.compare. Everything else is widened to an exact BigDecimal,
 * so a Long and a Double holding the same value compare equal. The comparator keeps no state, so
 * one shared instance serves every caller.
 */
package com.sl.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Comparator;

/**
 * Orders Numbers of mixed classes (Long, Integer, Double, BigDecimal...) by their numeric value,
 * so that a sorted set of interval times holds 5L and 5.0 as one entry.
 */
public class HeterogeneousNumberComparator implements Comparator<Number> {

	private static final HeterogeneousNumberComparator INSTANCE = new HeterogeneousNumberComparator();

	public static HeterogeneousNumberComparator getInstance() {
		return INSTANCE;
	}

	@Override
	public int compare(Number a, Number b) {
		// Nulls sort before every number, and the same reference, two nulls included, is equal.
		if (a == b)
			return 0;
		if (a == null)
			return -1;
		if (b == null)
			return 1;
		if (isIntegral(a) && isIntegral(b))
			return Long.compare(a.longValue(), b.longValue());
		double da = a.doubleValue(), db = b.doubleValue();
		if (Double.isNaN(da) || Double.isNaN(db) || Double.isInfinite(da) || Double.isInfinite(db))
			return Double.compare(da, db);
		// Exact comparison keeps large longs apart from nearby doubles: Long.MAX_VALUE against
		// (double) Long.MAX_VALUE gives -1, because that double is exactly 9223372036854775808,
		// where comparing doubles would give 0.
		return toBigDecimal(a).compareTo(toBigDecimal(b));
	}

	private static boolean isIntegral(Number n) {
		return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
	}

	private static boolean isFloating(Number n) {
		return n instanceof Double || n instanceof Float;
	}

	private static BigDecimal toBigDecimal(Number n) {
		if (n instanceof BigDecimal)
			return (BigDecimal) n;
		if (n instanceof BigInteger)
			return new BigDecimal((BigInteger) n);
		if (isIntegral(n))
			return BigDecimal.valueOf(n.longValue());
		if (isFloating(n))
			return new BigDecimal(n.doubleValue());
		return new BigDecimal(n.toString());
	}
}
