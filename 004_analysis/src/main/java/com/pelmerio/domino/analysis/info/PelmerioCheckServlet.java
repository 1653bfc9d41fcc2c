/*
 * Answers GET requests with a JSON status report for the current Domino user. When a named user is
 * logged in, the report holds a message, the user name and an info object with one member per
 * contributor, keyed by that contributor's name. Otherwise the status is set to 401. Contributors
 * come from Platform.findExtensions and, only under Equinox, also from the Eclipse extension
 * registry, in that order. Any other HTTP method throws UnsupportedOperationException.
 */
package com.pelmerio.domino.analysis.info;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.services.AbstractHttpServiceContext;
import com.pelmerio.commons.services.HttpServiceFactories;
import com.pelmerio.domino.analysis.AbstractDominoServlet;
import com.pelmerio.domino.util.DominoUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;

import lotus.domino.Session;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;

public class PelmerioCheckServlet extends AbstractDominoServlet {
	public static final String PROP_MESSAGE = "message";
	public static final String PROP_USERNAME = "username";
	public static final String PROP_INFO = "info";
	
	public static final String INFO_EXT_POINT_ID="com.pelmerio.domino.analysis.info.darwinocheckinfo"; //$NON-NLS-1$

	private static final long serialVersionUID = 1L;

	@Override
	protected void service(AbstractHttpServiceContext context, HttpServiceFactories factories) throws ServletException, IOException {
		if(context.isGet()) {
			try {
				Session lotusSession = DominoUtil.getUserSession();
				JsonObject result = new JsonObject();
				// A missing session and the effective name "Anonymous" both lead to the 401
				// branch, so anonymous users never trigger contributor lookups.
				if(lotusSession!=null && !"Anonymous".equals(lotusSession.getEffectiveUserName())) { //$NON-NLS-1$
					result.put(PROP_MESSAGE, "Authenticated as "+lotusSession.getEffectiveUserName()); //$NON-NLS-1$
					result.put(PROP_USERNAME, lotusSession.getEffectiveUserName());
					JsonObject info = new JsonObject();
					// Contributors are looked up again on every request and queried in list order,
					// so each getInfo call runs once per authenticated GET.
					for(PelmerioCheckContributor contributor : getInfoContributors()) {
						info.put(contributor.getName(), contributor.getInfo());
					}
					result.put(PROP_INFO, info);
				} else {
					context.setResponseStatus(401);
					result.put(PROP_MESSAGE, "Not authenticated");
				}
				context.emitJson(result);
			} catch(RuntimeException e) {
				throw e;
			} catch(Exception e) {
				throw new ServletException(e);
			}
			return;
		}
		
		throw new UnsupportedOperationException("Method not implemented in this servlet");
	}
	
	private static List<PelmerioCheckContributor> getInfoContributors() {
		List<PelmerioCheckContributor> result = new ArrayList<PelmerioCheckContributor>();
		
		result.addAll(Platform.findExtensions(PelmerioCheckContributor.class));
		
		// The Eclipse registry is consulted only when DominoUtil reports an Equinox runtime, so
		// elsewhere only Platform extensions contribute.
		if(DominoUtil.isEquinox()) {
			result.addAll(getInfoContributorsEquinox());
		}
		
		return result;
	}

	private static List<PelmerioCheckContributor> getInfoContributorsEquinox() {
	    List<PelmerioCheckContributor> contributors = new ArrayList<PelmerioCheckContributor>();

		IExtensionRegistry registry = org.eclipse.core.runtime.Platform.getExtensionRegistry();
		IConfigurationElement[] config = registry.getConfigurationElementsFor(INFO_EXT_POINT_ID);
		// One try block surrounds the whole loop, so the first element that fails to instantiate
		// is logged and ends the loop. Contributors created before it are kept, and later ones are
		// skipped.
		try {
			for (IConfigurationElement e : config) {
				Object objRC = e.createExecutableExtension("class"); //$NON-NLS-1$
				// Created objects that do not implement the contributor interface are dropped
				// without logging.
				if(objRC instanceof PelmerioCheckContributor) {
					contributors.add((PelmerioCheckContributor)objRC);
				}
			}
		} catch (Exception ex) {
			Platform.log(ex);
		}
	    return contributors;
	}
}
