/* Stand-in for the vendor's com.pelmerio.commons.services.HttpServiceFactory (not in this repository): answers the
 * requests whose path is its path info or below it (all paths when the path info is empty). The rest of the path,
 * split on '/', goes to createService; a factory with a filter runs it around the service, and creates the service
 * after the filter's preService so that the service can use what the filter set up. */
package com.pelmerio.commons.services;

import com.pelmerio.commons.json.JsonException;

import java.io.IOException;

public abstract class HttpServiceFactory {
	private final String pathInfo;
	private HttpServiceFilter filter;
	private boolean filterCreated;

	public HttpServiceFactory(String pathInfo) {
		this.pathInfo = pathInfo != null ? trimSlashes(pathInfo) : "";
	}

	public String getPathInfo() {
		return pathInfo;
	}

	/** The service for this request, or null when the path is not this factory's or names nothing here. */
	public HttpService getService(HttpServiceContext context) throws JsonException {
		final String[] parts = getServiceParts(context.getPath());
		if(parts == null) {
			return null;
		}
		final HttpServiceFilter f = getServiceFilter();
		if(f == null) {
			return createService(context, parts);
		}
		return new HttpService() {
			@Override
			public void service(HttpServiceContext context) throws JsonException, IOException {
				f.preService(context, this);
				try {
					HttpService s = createService(context, parts);
					if(s == null) {
						throw HttpServiceError.errorNotFound(null, "No service for path {0}", context.getPath());
					}
					s.service(context);
				} finally {
					f.postService(context, this);
				}
			}
		};
	}

	/** The path below this factory's path info, split on '/'; null when the path is not below it. */
	protected String[] getServiceParts(String path) {
		String p = trimSlashes(path != null ? path : "");
		if(!pathInfo.isEmpty()) {
			if(p.equals(pathInfo)) {
				p = "";
			} else if(p.startsWith(pathInfo + "/")) {
				p = p.substring(pathInfo.length() + 1);
			} else {
				return null;
			}
		}
		String[] parts = p.split("/+");
		return parts.length == 1 && parts[0].isEmpty() ? new String[0] : parts;
	}

	protected abstract HttpService createService(HttpServiceContext context, String[] parts) throws JsonException;

	protected HttpServiceFilter createServiceFilter() {
		return null;
	}

	private synchronized HttpServiceFilter getServiceFilter() {
		if(!filterCreated) {
			filter = createServiceFilter();
			filterCreated = true;
		}
		return filter;
	}

	static String trimSlashes(String s) {
		int b = 0, e = s.length();
		while(b < e && s.charAt(b) == '/') {
			b++;
		}
		while(e > b && s.charAt(e - 1) == '/') {
			e--;
		}
		return s.substring(b, e);
	}
}
