/*
 * Stand-in for the vendor's ACL generator (not in this repository): the ACL of an analysis as JSON,
 * {"entries":[{"id":name,"type":0 anonymous|1 default|2 group|4 person,"rights":bits,"roles":[..]}],
 *  "roles":[..],"lastModified":"ISO-8601"}.
 */
package com.pelmerio.design.analysis.generator;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.design.analysis.ACL;
import com.pelmerio.design.analysis.ACLEntry;
import com.pelmerio.design.analysis.Analysis;
import com.pelmerio.design.analysis.AnalysisProcessor;

public class PelmerioDesignACLGenerator implements AnalysisProcessor<JsonObject> {

	@Override
	public JsonObject process(Analysis analysis) throws Exception {
		ACL acl = analysis.getACL();
		JsonArray entries = new JsonArray();
		for(ACLEntry entry : acl.getEntries()) {
			JsonObject json = new JsonObject();
			json.put("id", entry.getId());
			json.put("type", entry.getType());
			json.put("rights", entry.getRights());
			json.put("roles", new JsonArray(entry.getRoles()));
			entries.add(json);
		}
		JsonObject result = new JsonObject();
		result.put("entries", entries);
		result.put("roles", new JsonArray(acl.getRoles()));
		if(acl.getLastModified() != null) {
			result.put("lastModified", acl.getLastModified().toInstant().toString());
		}
		return result;
	}
}
