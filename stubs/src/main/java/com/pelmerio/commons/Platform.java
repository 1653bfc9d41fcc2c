/*
 * Stand-in for the vendor's com.pelmerio.commons.Platform (not in this repository): the static
 * entry point of the platform, with the members the parts call.
 */
package com.pelmerio.commons;

import java.io.PrintStream;

public class Platform {

	public static PrintStream getOutputStream() {
		return System.out;
	}
}
