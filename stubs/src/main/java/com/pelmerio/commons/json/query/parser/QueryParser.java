/* Stand-in for the vendor's com.pelmerio.commons.json.query.parser.QueryParser (not in this repository): parses
 * the JSON text of a query (see Query for the form). */
package com.pelmerio.commons.json.query.parser;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.json.query.Query;

public class QueryParser {
	public Query parse(String query) throws JsonException {
		return new Query(JsonObject.fromJson(query));
	}
}
