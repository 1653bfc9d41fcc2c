/* Stand-in for the vendor's com.pelmerio.jsonstore.impl.UrlBuilderImpl (not in this repository): builds the URLs of
 * JSON store resources under the JSON store service's base path (see JsonStoreServiceFactory for the paths). */
package com.pelmerio.jsonstore.impl;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlBuilderImpl {
	private final String basePath;

	public UrlBuilderImpl(String basePath) {
		this.basePath = basePath.endsWith("/") ? basePath.substring(0, basePath.length() - 1) : basePath;
	}

	public String getAttachmentUrl(String database, String store, String unid, String name) {
		return basePath + "/databases/" + encode(database) + "/stores/" + encode(store) + "/documents/" + encode(unid)
				+ "/attachments/" + encode(name);
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
		} catch(UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
