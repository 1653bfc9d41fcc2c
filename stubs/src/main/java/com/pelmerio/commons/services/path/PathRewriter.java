/* Stand-in for the vendor's com.pelmerio.commons.services.path.PathRewriter (not in this repository): rewrites a
 * request's service path before the dispatcher looks for its service; what it takes out of the path it may hand
 * to the request as parameters. */
package com.pelmerio.commons.services.path;

public interface PathRewriter {
	interface RequestParams {
		void put(String key, Object value);
	}

	String rewrite(String uri, RequestParams params);
}
