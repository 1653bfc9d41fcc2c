/*
 * Stand-in for the vendor's com.pelmerio.commons.util.QuickSort (not in this repository): sorts an
 * array in place with the compare method of an anonymous subclass.
 */
package com.pelmerio.commons.util;

import java.util.Arrays;
import java.util.Comparator;

public class QuickSort {

	public abstract static class ObjectArray {
		private final Object[] array;

		public ObjectArray(Object[] array) {
			this.array = array;
		}

		public abstract int compare(Object o1, Object o2);

		public void sort() {
			Arrays.sort(array, new Comparator<Object>() {
				@Override
				public int compare(Object o1, Object o2) {
					return ObjectArray.this.compare(o1, o2);
				}
			});
		}
	}
}
