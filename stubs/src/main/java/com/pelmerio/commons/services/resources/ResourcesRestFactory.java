/* Stand-in for the vendor's com.pelmerio.commons.services.resources.ResourcesRestFactory (not in this repository):
 * serves, to GET and HEAD, the static resources of a server context: <path info>/<p> answers the resource
 * <location>/<p> with a content type guessed from its name. A path with no such resource is left to the next
 * factory. */
package com.pelmerio.commons.services.resources;

import com.pelmerio.commons.services.HttpServerContext;
import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceFactory;
import com.pelmerio.commons.util.PathUtil;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.io.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

public class ResourcesRestFactory extends HttpServiceFactory {
	private final HttpServerContext serverContext;
	private final String location;

	public ResourcesRestFactory(HttpServerContext serverContext, String pathInfo, String location) {
		super(pathInfo);
		this.serverContext = serverContext;
		this.location = location;
	}

	public HttpServerContext getServerContext() {
		return serverContext;
	}

	@Override
	protected HttpService createService(HttpServiceContext context, String[] parts) {
		boolean head = "HEAD".equalsIgnoreCase(context.getHttpMethod());
		if(!(context.isGet() || head) || parts.length == 0 || Arrays.asList(parts).contains("..")) {
			return null;
		}
		String name = StringUtil.join(parts, "/");
		if(StringUtil.isNotEmpty(location)) {
			name = PathUtil.concat(location, name, '/');
		}
		Object r = serverContext.findResource(name);
		if(!(r instanceof URL) || r.toString().endsWith("/")) {
			return null;
		}
		final URL url = (URL)r;
		final String type = URLConnection.guessContentTypeFromName(name);
		return new HttpService() {
			@Override
			public void service(HttpServiceContext context) throws IOException {
				URLConnection c = url.openConnection();
				context.setResponseContentType(type != null ? type : "application/octet-stream");
				if(c.getContentLengthLong() >= 0) {
					context.setResponseHeader("Content-Length", Long.toString(c.getContentLengthLong()));
				}
				InputStream is = c.getInputStream();
				try {
					if(!head) {
						StreamUtil.copyStream(is, context.getResponseOutputStream());
					}
				} finally {
					is.close();
				}
			}
		};
	}
}
