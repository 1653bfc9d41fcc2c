/*
 * Stand-in for the vendor's com.pelmerio.commons.util.profiler.HighResolutionTimerJava (not in this
 * repository): the profiler's clock, on System.nanoTime().
 */
package com.pelmerio.commons.util.profiler;

public class HighResolutionTimerJava {

	public long getTime() {
		return System.nanoTime();
	}
}
