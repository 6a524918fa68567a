package com.telvizo.variants.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes NaN entries out of a profile before a computation and puts them back afterwards at the
 * same indices.
 */
public class NaNRemoveRefill {

	/** Indices of the NaN entries, ascending. */
	public ArrayList<Integer> obtainNaNPositions(float[] data) {
		ArrayList<Integer> positions = new ArrayList<Integer>();
		for (int i = 0; i < data.length; i++)
			if (Float.isNaN(data[i]))
				positions.add(i);
		return positions;
	}

	/**
	 * The data without the entries at the given (ascending) indices; when replace is true those
	 * entries are instead set to the replacement (NaN when null) and the length is kept.
	 */
	public float[] removeNaNPositions(float[] data, List<Integer> positions, boolean replace, Float replacement) {
		// When replacing, the positions need not be in order, but each must be a valid index.
		if (replace) {
			float[] out = data.clone();
			float value = replacement == null ? Float.NaN : replacement;
			for (int p : positions)
				out[p] = value;
			return out;
		}
		// Here the positions must be ascending and distinct. Otherwise an index is missed and the
		// copy runs past the end of the shorter result.
		float[] out = new float[data.length - positions.size()];
		int k = 0, next = 0;
		for (int i = 0; i < data.length; i++) {
			// Ascending positions make a single forward cursor enough.
			if (next < positions.size() && positions.get(next) == i) {
				next++;
				continue;
			}
			out[k++] = data[i];
		}
		return out;
	}

	/** The data without the entries at the given (ascending) indices. */
	public int[] removeNaNPositions(int[] data, List<Integer> positions) {
		int[] out = new int[data.length - positions.size()];
		int k = 0, next = 0;
		for (int i = 0; i < data.length; i++) {
			if (next < positions.size() && positions.get(next) == i) {
				next++;
				continue;
			}
			out[k++] = data[i];
		}
		return out;
	}

	/**
	 * Puts entries back at the given (ascending) indices of the result, which is positions.size()
	 * longer than data; they get the fill value, NaN when null.
	 */
	public float[] refillNaNAtPositions(float[] data, List<Integer> positions, Float fill) {
		float value = fill == null ? Float.NaN : fill;
		// Example: data [1, 2] with positions [1] gives [1, NaN, 2].
		float[] out = new float[data.length + positions.size()];
		int k = 0, next = 0;
		for (int i = 0; i < out.length; i++) {
			// The positions index the result, not the input data.
			if (next < positions.size() && positions.get(next) == i) {
				out[i] = value;
				next++;
			} else {
				out[i] = data[k++];
			}
		}
		return out;
	}

	/** The data without its NaN entries. */
	public static float[] onlyRemoveNaNs(float[] data) {
		int n = 0;
		for (float v : data)
			if (!Float.isNaN(v))
				n++;
		float[] out = new float[n];
		int k = 0;
		for (float v : data)
			if (!Float.isNaN(v))
				out[k++] = v;
		return out;
	}
}
