/*
 * Stand-in for the vendor's com.pelmerio.commons.util.profiler.ProfilerAggregator (not in this
 * repository): the count and total time (ns) of one profiled block.
 */
package com.pelmerio.commons.util.profiler;

public class ProfilerAggregator {

	private final String name;
	private long count;
	private long totalTime;

	ProfilerAggregator(String name) {
		this.name = name;
	}

	synchronized void add(long time) {
		count++;
		totalTime += time;
	}

	@Override
	public synchronized String toString() {
		return name+": "+count+" calls, "+totalTime/1000000+" ms"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
