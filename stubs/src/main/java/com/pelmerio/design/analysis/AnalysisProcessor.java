/* Stand-in for the vendor's design analysis model (not in this repository): turns an analysis into a result. */
package com.pelmerio.design.analysis;

public interface AnalysisProcessor<T> {
	T process(Analysis analysis) throws Exception;
}
