/* Stand-in for the vendor's com.pelmerio.services.social.rest.PreferencesRestFactory (not in this repository): the
 * request user's preferences, over the platform's PreferencesService. GET on its path answers them all as a JSON
 * object; GET <path>/<key> answers {key, value} (404 when unset); PUT <path>/<key> sets the JSON body as the
 * value; DELETE <path>/<key> removes it. Anonymous has no preferences (401). */
package com.pelmerio.services.social.rest;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.preferences.PreferencesService;
import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.commons.services.HttpServiceFactory;
import com.pelmerio.platform.PelmerioContext;

import java.io.IOException;
import java.util.Map;

public class PreferencesRestFactory extends HttpServiceFactory {
	public PreferencesRestFactory(String pathInfo) {
		super(pathInfo);
	}

	@Override
	protected HttpService createService(HttpServiceContext context, String[] parts) {
		if(parts.length > 1 || parts.length == 0 && !context.isGet()) {
			return null;
		}
		final String key = parts.length == 1 ? parts[0] : null;
		return new HttpService() {
			@Override
			public void service(HttpServiceContext context) throws JsonException, IOException {
				PelmerioContext ctx = PelmerioContext.get();
				if(ctx == null || ctx.getUser() == null || ctx.getUser().isAnonymous()) {
					throw new HttpServiceError(null, 401, "Preferences need a signed-in user");
				}
				PreferencesService svc = Platform.getService(PreferencesService.class);
				String user = ctx.getUser().getDn();
				Map<String, Object> prefs = svc.getPreferences(user);
				if(key == null) {
					context.emitJson(prefs);
				} else if(context.isGet()) {
					if(!prefs.containsKey(key)) {
						throw HttpServiceError.errorNotFound(null, "No preference {0}", key);
					}
					context.emitJson(JsonObject.of("key", key, "value", prefs.get(key)));
				} else if(context.isPut() || context.isDelete()) {
					Object value = context.isPut() ? context.getContentAsJson() : null;
					svc.setPreference(user, key, value);
					context.emitJson(JsonObject.of("key", key, "value", value));
				} else {
					throw new HttpServiceError(null, 405, "Method {0} not allowed", context.getHttpMethod());
				}
			}
		};
	}
}
