/* Stand-in for the vendor's com.pelmerio.j2ee.services.mobile.MobileRestServiceFactory (not in this repository):
 * what a mobile client needs to set itself up. GET on its path answers the current application's label,
 * description, main page, JSON databases and server identifier (the J2EE manifest's mobile server identifier),
 * and the user's name; 404 outside an application. */
package com.pelmerio.j2ee.services.mobile;

import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.commons.services.JsonGetServiceFactory;
import com.pelmerio.j2ee.application.PelmerioJ2EEApplication;
import com.pelmerio.j2ee.application.PelmerioJ2EEManifest;
import com.pelmerio.platform.PelmerioContext;
import com.pelmerio.platform.PelmerioManifest;

import java.util.Arrays;

public class MobileRestServiceFactory extends JsonGetServiceFactory {
	public MobileRestServiceFactory(String pathInfo) {
		super(pathInfo);
	}

	@Override
	protected Object getJson() {
		PelmerioContext ctx = PelmerioContext.get();
		if(ctx == null) {
			throw HttpServiceError.errorNotFound(null, "No application for this request");
		}
		PelmerioManifest mf = ctx.getApplication().getManifest();
		JsonObject result = JsonObject.of("label", mf.getLabel(), "description", mf.getDescription(), "mainPageUrl", mf.getMainPageUrl(), "databases", Arrays.asList(mf.getDatabases()));
		if(ctx.getApplication() instanceof PelmerioJ2EEApplication) {
			PelmerioJ2EEManifest j2ee = ((PelmerioJ2EEApplication)ctx.getApplication()).getJ2EEManifest();
			if(j2ee != null) {
				result.put("serverIdentifier", j2ee.getMobileServerIdentifier());
			}
		}
		result.put("user", ctx.getUser() != null ? ctx.getUser().getDn() : null);
		return result;
	}
}
