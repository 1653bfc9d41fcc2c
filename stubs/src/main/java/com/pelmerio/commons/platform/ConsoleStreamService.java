/*
 * Stand-in for the vendor's com.pelmerio.commons.platform.ConsoleStreamService (not in this
 * repository): an extension giving the stream that Platform.getOutputStream() prints to.
 */
package com.pelmerio.commons.platform;

import java.io.PrintStream;

public interface ConsoleStreamService {
	PrintStream getOutputStream();
}
