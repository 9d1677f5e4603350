package com.sl.surveyor.functions.impl;

/**
 * A string paired with an index; instances are ordered by their index.
 */
 class IndexedString implements Comparable<IndexedString> {
	int index;
	String s;
	
	IndexedString(String string, int idx) {
		index=idx;
		s=string;
	}

	@Override
	public int compareTo(IndexedString other) {
		// Orders by ascending index. The string plays no part, so equal indices compare as equal.
		return index-other.getIndex();
	}
	
	@Override
	public String toString() {
		return s;
	}

	public int getIndex() {
		return index;
	}

}
