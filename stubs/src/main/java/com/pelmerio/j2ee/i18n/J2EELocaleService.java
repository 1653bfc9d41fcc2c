/* Stand-in for the vendor's com.pelmerio.j2ee.i18n.J2EELocaleService (not in this repository): the locale of the
 * servlet request being served (its Accept-Language), else the JVM's default. */
package com.pelmerio.j2ee.i18n;

import com.pelmerio.commons.i18n.I18NLocaleService;
import com.pelmerio.commons.services.AbstractHttpServiceContext;
import com.pelmerio.j2ee.servlet.server.http.ServletServiceContext;

import java.util.Locale;

public class J2EELocaleService implements I18NLocaleService {
	@Override
	public Locale getLocale() {
		AbstractHttpServiceContext ctx = AbstractHttpServiceContext.get();
		if(ctx instanceof ServletServiceContext) {
			return ((ServletServiceContext)ctx).getHttpRequest().getLocale();
		}
		return Locale.getDefault();
	}
}
