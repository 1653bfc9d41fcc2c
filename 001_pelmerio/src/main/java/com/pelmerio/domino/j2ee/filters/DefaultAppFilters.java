/*
 * Builds the default servlet filter chain for an app: an optional CORS filter first, then
 * chunked-request decoding and GZip compression. Each filter is mapped to "/" and registered in
 * call order through the parent engine's addFilter.
 */
package com.pelmerio.domino.j2ee.filters;

import com.pelmerio.domino.j2ee.DominoFilterEngine;

public class DefaultAppFilters extends DominoFilterEngine {
	
	public DefaultAppFilters(boolean cors) {
		
		// CORS Filter must be added as the first.
		if(cors) {
			addFilter(createCORSFilter());
		}
		
		addFilter(createChunkedFilter());
		addFilter(createGZipFilter());
	}

	protected FilterEntry createCORSFilter() {
		return new FilterEntry("CORS Filter", new DominoCORSServletFilter(), new FilterMapping("/"));
	}

	protected FilterEntry createChunkedFilter() {
		return new FilterEntry("Chunked Filter", new DominoChunkedServletFilter(), new FilterMapping("/"));
	}

	protected FilterEntry createGZipFilter() {
		return new FilterEntry("GZip Filter", new DominoGZipServletFilter(), new FilterMapping("/"));
	}
	
}
