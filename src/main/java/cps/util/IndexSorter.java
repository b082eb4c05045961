package cps.util;

import java.util.Arrays;
import java.util.Comparator;

/**
 * A class of indeces sorter.
 */
public class IndexSorter {

    private Integer[] indices;

    /**
     * Make indices array which list indices sorted by a given comparator.
     * @param n number of indices
     * @param comparator sort by specified comparator
     * @return indices array
     */
    public Integer[] sort(int n, Comparator<Integer> comparator) {

	// The array is reused for the same n, so the next call overwrites what an earlier call
	// returned.
	if (indices == null || indices.length != n)
	    indices = new Integer[n];	

	for (int i=0; i<n; i++)
	    indices[i] = i;

	Arrays.sort(indices, comparator);

	return indices;
    }
}
