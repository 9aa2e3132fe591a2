/*
 * Static helpers that pick array capacities and copy object arrays into a new array of the same
 * component type.
 */
package com.pp.sdk.foundation.array;

import java.lang.reflect.Array;

public class ArrayUtils {

	public ArrayUtils() {
		super();
	}
	
	public static int idealByteArraySize(int need) {
		int size = need;
		// Picks the smallest 2^i - 12 for i from 4 to 31 that is at least need. For example, 20
		// stays 20 and 21 becomes 52; need is returned as is if nothing fits.
		for (int i = 4; i < 32; i++)
			if (need <= (1 << i) - 12) {
				size = (1 << i) - 12;
				break;
			}

		return size;
	}

	public static int idealIntArraySize(int need) {
		// Counts four bytes per int: need 6 gives 24 bytes, which rounds to 52, so 13 ints.
		return idealByteArraySize(need * 4) / 4;
	}
	
	public static <T> T[] copyOf(T[] original, int newLength) {
        if (original == null) {
            throw new NullPointerException("original == null");
        }
        if (newLength < 0) {
            throw new NegativeArraySizeException(Integer.toString(newLength));
        }
        // These checks make a null original throw NullPointerException with a message and a
        // negative length throw NegativeArraySizeException, not the IllegalArgumentException
        // copyOfRange would raise.
        return copyOfRange(original, 0, newLength);
    }

    /**
     * An implementation of Array#copyOfRange(T[], int, int), which supports all
     * versions.
     */
    public static <T> T[] copyOfRange(T[] original, int start, int end) {
        final int originalLength = original.length;   // For exception priority compatibility.
        if (start > end) {
            throw new IllegalArgumentException();
        }
        if (start < 0 || start > originalLength) {
            throw new ArrayIndexOutOfBoundsException();
        }
        final int resultLength = end - start;
        // Slots past the original's end stay null: length 3, start 1, end 5 gives 4 slots with 2
        // copied.
        final int copyLength = Math.min(resultLength, originalLength - start);
        final T[] result = (T[]) Array
                .newInstance(original.getClass().getComponentType(), resultLength);
        System.arraycopy(original, start, result, 0, copyLength);
        return result;
    }
}
