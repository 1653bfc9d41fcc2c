/*
 * Handles GET by listing the databases seen through the current user's session as JSON, for
 * example {"applications":[{"name":title,"filePath":path}]}. A null or Anonymous session gets
 * status 401 and {"message":"Not authenticated"} instead. Any other HTTP method throws
 * UnsupportedOperationException.
 */
package com.pelmerio.domino.replicator.servlet;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.services.AbstractHttpServiceContext;
import com.pelmerio.commons.services.HttpServiceFactories;
import com.pelmerio.domino.analysis.AbstractDominoServlet;
import com.pelmerio.domino.jstore.dsl.DSLAdapterUtil;
import com.pelmerio.domino.util.DominoUtil;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import lotus.domino.Session;

public class PelmerioNSFListServlet extends AbstractDominoServlet {
	private static final long serialVersionUID = 1L;

	public static final String PROP_DATABASES = "applications";
	public static final String PROP_DBNAME = "name";
	public static final String PROP_FILEPATH = "filePath";

	public static final String PROP_MESSAGE = "message";

	@Override
	protected void service(AbstractHttpServiceContext context, HttpServiceFactories factories) throws ServletException, IOException {
		// Only respond to GET

		if (context.isGet()) {// then just print database details...
			try {// output as JSON
				Session lotusSession = DominoUtil.getUserSession();
				// The list is fetched before the session is checked, so it is built even for
				// requests that will get the 401.
				List<DSLAdapterUtil.DatabaseInfo> info = DSLAdapterUtil.getDatabaseList(lotusSession, "");

				JsonObject result = new JsonObject(); // {}
				// Both a missing session and the Anonymous user count as unauthenticated.
				if (lotusSession != null && !"Anonymous".equals(lotusSession.getEffectiveUserName())) {
					JsonArray databases = new JsonArray(); // [..]
					result.put(PROP_DATABASES, databases);

					// for each database, just append the details.
					for (DSLAdapterUtil.DatabaseInfo db : info) {
						JsonObject dbObj = new JsonObject(); // { }
						dbObj.put(PROP_DBNAME, db.getTitle());
						dbObj.put(PROP_FILEPATH, db.getFilePath());
						databases.add(dbObj);
					}
				} else {
					context.setResponseStatus(HttpServletResponse.SC_UNAUTHORIZED); // 401
					result.put(PROP_MESSAGE, "Not authenticated");
				}
				// Written in both branches, so the body is either the database array or the
				// message.
				context.emitJson(result);
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new ServletException(e);
			}
		} else {
			throw new UnsupportedOperationException("Method not implemented in this servlet");
		}
	}
}
