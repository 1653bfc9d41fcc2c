/*
 * Stand-in for IBM's com.ibm.commons.util.StringUtil (not in this repository): the same string
 * helpers as the vendor's StringUtil stand-in, whose static members it inherits.
 */
package com.ibm.commons.util;

public class StringUtil extends com.pelmerio.commons.util.StringUtil {
}
