/*
 * Sorts values into descending order, keeping each value's original position in idx.
 */
package cps.util;

import java.util.Arrays;

public class Sorter {
	public static class Data implements Comparable<Data> {
		public final int idx;
		public final double val;

		private Data(int i, double v) {
			idx = i;
			val = v;
		}

		public int compareTo(Data other) {
			// The reversed comparison gives descending order; NaN compares equal to every value.
			return val > other.val ? -1 : val < other.val ? 1 : 0;
		}
	}

	public static Data[] sort(double[] values) {
		Data[] dataVec = new Data[values.length];
		for (int i = 0; i < values.length; ++i)
			dataVec[i] = new Data(i, values[i]);
		Arrays.sort(dataVec);
		return dataVec;
	}
}
