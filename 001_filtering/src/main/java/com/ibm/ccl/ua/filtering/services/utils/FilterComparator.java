/*
 * Orders filters by ascending priority, comparing rather than subtracting so extreme values cannot
 * overflow.
 */
package com.ibm.ccl.ua.filtering.services.utils;

import java.util.Comparator;

public class FilterComparator implements Comparator {

	public int compare(Object arg0, Object arg1) {
		Filter f0 = (Filter)arg0;
		Filter f1 = (Filter)arg1;
		int p0 = f0.getPriority();
		int p1 = f1.getPriority();
		if (p0 > p1) return 1;
		if (p0 < p1) return -1;
		return 0;
	}

}
