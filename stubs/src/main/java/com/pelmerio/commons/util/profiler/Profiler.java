/*
 * Stand-in for the vendor's com.pelmerio.commons.util.profiler.Profiler (not in this repository):
 * times named blocks of code. startProfiler(timer) turns it on; each block's calls and time add up in
 * its ProfilerAggregator (one per block name and parameter).
 */
package com.pelmerio.commons.util.profiler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Profiler {

	private static volatile boolean available;
	private static volatile HighResolutionTimerJava timer;
	private static final Map<String,ProfilerAggregator> blocks = new ConcurrentHashMap<String,ProfilerAggregator>();

	public static void setAvailable(boolean available) {
		Profiler.available = available;
	}

	public static void startProfiler(HighResolutionTimerJava timer) {
		Profiler.timer = timer;
		available = true;
	}

	public static boolean isEnabled() {
		return available && timer!=null;
	}

	public static long getCurrentTime() {
		return timer.getTime();
	}

	public static ProfilerAggregator startProfileBlock(String name, String param) {
		return blocks.computeIfAbsent(param!=null ? name+" "+param : name, ProfilerAggregator::new); //$NON-NLS-1$
	}

	public static void endProfileBlock(ProfilerAggregator agg, long startTime) {
		agg.add(getCurrentTime()-startTime);
	}
}
