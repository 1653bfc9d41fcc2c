/* Stand-in for the vendor's com.pelmerio.platform.resources.PelmerioGlobalPathRewriter (not in this repository):
 * the path rewriting of a Pelmerio application's URLs: an instance segment "[[id]]" is taken out of the path (the
 * servlet reads the instance from the request URI), and a "$pelmerio-xxx" segment, the form the JSON store's
 * URL builder writes, becomes the service path ".pelmerio-xxx". */
package com.pelmerio.platform.resources;

import com.pelmerio.commons.services.path.PathRewriter;

import java.util.ArrayList;
import java.util.List;

public class PelmerioGlobalPathRewriter implements PathRewriter {
	@Override
	public String rewrite(String uri, RequestParams params) {
		List<String> segments = new ArrayList<String>();
		for(String s : uri.split("/", -1)) {
			if(s.startsWith("[[") && s.endsWith("]]")) {
				continue;
			}
			segments.add(s.startsWith("$pelmerio-") ? "." + s.substring(1) : s);
		}
		return String.join("/", segments);
	}
}
