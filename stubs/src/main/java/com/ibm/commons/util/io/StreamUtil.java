/*
 * Stand-in for IBM's com.ibm.commons.util.io.StreamUtil (not in this repository): the same stream
 * helpers as the vendor's StreamUtil stand-in, whose static members it inherits.
 */
package com.ibm.commons.util.io;

public class StreamUtil extends com.pelmerio.commons.util.io.StreamUtil {
}
