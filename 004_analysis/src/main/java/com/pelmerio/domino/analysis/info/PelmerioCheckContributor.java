package com.pelmerio.domino.analysis.info;

import com.pelmerio.commons.json.JsonObject;

/**
 * Represents a contributor to {@link PelmerioCheckServlet}.
 */
public interface PelmerioCheckContributor {
	/**
	 * @return	the namespace to use with contributed information
	 */
	String getName();
	
	/**
	 * @return	a {@link JsonObject} with information to add
	 */
	JsonObject getInfo();
}
