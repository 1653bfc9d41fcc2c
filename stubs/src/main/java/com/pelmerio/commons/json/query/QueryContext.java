/* Stand-in for the vendor's com.pelmerio.commons.json.query.QueryContext (not in this repository): the context a
 * Query is evaluated in; it names the JSON factory of the documents. */
package com.pelmerio.commons.json.query;

import com.pelmerio.commons.json.JsonFactory;

public abstract class QueryContext {
	public abstract JsonFactory getJsonFactory();
}
