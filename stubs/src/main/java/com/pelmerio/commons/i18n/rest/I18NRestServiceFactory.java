/* Stand-in for the vendor's com.pelmerio.commons.i18n.rest.I18NRestServiceFactory (not in this repository): the
 * translations service. GET <path info>/<bundle> answers the resource bundle of that name (a Java resource bundle
 * of the current application's class loader, e.g. a <bundle>_fr.properties file) as a JSON object, for the locale
 * of the "locale" query parameter (e.g. fr_FR) or else of the platform's I18NLocaleService. An unknown bundle
 * gives 404. */
package com.pelmerio.commons.i18n.rest;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.i18n.I18NLocaleService;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.commons.services.HttpServiceFactory;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.platform.PelmerioApplication;

import java.io.IOException;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class I18NRestServiceFactory extends HttpServiceFactory {
	public I18NRestServiceFactory(String pathInfo) {
		super(pathInfo);
	}

	@Override
	protected HttpService createService(HttpServiceContext context, String[] parts) {
		if(!context.isGet() || parts.length != 1) {
			return null;
		}
		final String name = parts[0];
		return new HttpService() {
			@Override
			public void service(HttpServiceContext context) throws IOException {
				Locale locale = getLocale(context.getQueryParameterString("locale"));
				PelmerioApplication app = PelmerioApplication.getUnchecked();
				ClassLoader cl = app != null ? app.getClass().getClassLoader() : Thread.currentThread().getContextClassLoader();
				ResourceBundle bundle;
				try {
					bundle = ResourceBundle.getBundle(name, locale, cl);
				} catch(MissingResourceException ex) {
					throw HttpServiceError.errorNotFound(ex, "Unknown resource bundle {0}", name);
				}
				JsonObject result = new JsonObject();
				for(String key : bundle.keySet()) {
					result.put(key, bundle.getString(key));
				}
				context.emitJson(result);
			}
		};
	}

	private static Locale getLocale(String param) {
		if(StringUtil.isNotEmpty(param)) {
			return Locale.forLanguageTag(param.replace('_', '-'));
		}
		I18NLocaleService svc = Platform.getService(I18NLocaleService.class);
		return svc != null ? svc.getLocale() : Locale.getDefault();
	}
}
