/*
 * Registers the inherited GZipServletFilter behavior unchanged under a Domino-specific type.
 */
package com.pelmerio.domino.j2ee.filters;

import com.pelmerio.j2ee.servlet.gzip.GZipServletFilter;

public class DominoGZipServletFilter extends GZipServletFilter {

}
