/*
 * Gives the JSON store services the application's local JSON database server and the current
 * session, both fetched through static platform accessors rather than from the request.
 */
package com.pelmerio.domino.application;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.jsonstore.LocalJsonDBServer;
import com.pelmerio.jsonstore.Session;
import com.pelmerio.jsonstore.services.JsonStoreServiceFactory;
import com.pelmerio.platform.PelmerioApplication;
import com.pelmerio.platform.PelmerioContext;

public class DominoJsonStoreServiceFactory extends JsonStoreServiceFactory {

	public DominoJsonStoreServiceFactory(String pathInfo) {
		super(pathInfo);
	}

	public LocalJsonDBServer getJsonDBServer() {
		try {
			return PelmerioApplication.get().getLocalJsonDBServer();
		} catch (JsonException ex) {
			// A JsonException from the lookup is rethrown as an HTTP 500 error, so the failure
			// reaches the client as a server error instead of a checked exception.
			throw HttpServiceError.error500(ex);
		}
	}

	/**
	 * The session comes from the thread's Pelmerio context; the passed service context is not read.
	 */
	public Session getSession(HttpServiceContext context) {
		try {
			return PelmerioContext.get().getSession();
		} catch (JsonException ex) {
			throw HttpServiceError.error500(ex);
		}
	}

}
