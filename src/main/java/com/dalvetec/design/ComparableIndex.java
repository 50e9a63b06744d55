package com.dalvetec.design;

//Used for storing a list of indices and the values that are held at those indices for sorting.
public class ComparableIndex implements Comparable<ComparableIndex> {
	public int index, value;

	public ComparableIndex(int indexIN, int valueIN) {

		index = indexIN;
		value = valueIN;
	}

	@Override
	public int compareTo(ComparableIndex toComp) {
		// Larger values sort first. Equal values return 0.
		return Integer.compare(toComp.value, value);
	}
}
