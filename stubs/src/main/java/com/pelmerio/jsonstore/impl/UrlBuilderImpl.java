/* Stand-in for the vendor's com.pelmerio.jsonstore.impl.UrlBuilderImpl (not in this repository): builds the URLs of
 * JSON store resources under the JSON store service's base path (see JsonStoreServiceFactory for the paths). */
package com.pelmerio.jsonstore.impl;

import com.pelmerio.commons.util.UrlUtil;

public class UrlBuilderImpl {
	private final String basePath;

	public UrlBuilderImpl(String basePath) {
		this.basePath = basePath.endsWith("/") ? basePath.substring(0, basePath.length() - 1) : basePath;
	}

	public String getAttachmentUrl(String database, String store, String unid, String name) {
		return basePath + "/databases/" + UrlUtil.encodeUtf8(database) + "/stores/" + UrlUtil.encodeUtf8(store) + "/documents/"
				+ UrlUtil.encodeUtf8(unid) + "/attachments/" + UrlUtil.encodeUtf8(name);
	}
}
