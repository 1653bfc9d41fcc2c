/* Stand-in for the vendor's com.pelmerio.commons.i18n.I18NLocaleService (not in this repository): the platform
 * service that tells the locale of the current user. */
package com.pelmerio.commons.i18n;

import java.util.Locale;

public interface I18NLocaleService {
	Locale getLocale();
}
