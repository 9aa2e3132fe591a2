package com.pp.sdk.foundation.array;

class ArrayHelpers {
    public ArrayHelpers() {
	}

	static final Object[] EMPTY_OBJECTS = new Object[0];

	// Copied from ArrayUtils
	public static int idealIntArraySize(int need) {
		return idealByteArraySize(need * 4) / 4;
	}

	// Copied from ArrayUtils
	public static int idealByteArraySize(int need) {
		for (int i = 4; i < 32; i++)
			if (need <= (1 << i) - 12)
				return (1 << i) - 12;

		return need;
	}

	// Binary search over the first size elements; returns ~insertionPoint when absent
	static int binarySearch(int[] a, int size, int value) {
		int lo = 0;
		int hi = size - 1;

		while (lo <= hi) {
			final int mid = (lo + hi) >>> 1;
			final int midVal = a[mid];

			if (midVal < value) {
				lo = mid + 1;
			} else if (midVal > value) {
				hi = mid - 1;
			} else {
				return mid; // value found
			}
		}
		return ~lo; // value not present
	}

	static final long[] EMPTY_LONGS = new long[0];
	static final int[] EMPTY_INTS = new int[0];

}
