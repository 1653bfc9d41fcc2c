/*
 * Registers the inherited CORSFilter behavior unchanged under a Domino-specific type.
 */
package com.pelmerio.domino.j2ee.filters;

import com.pelmerio.j2ee.servlet.cors.CORSFilter;

public class DominoCORSServletFilter extends CORSFilter {

}
