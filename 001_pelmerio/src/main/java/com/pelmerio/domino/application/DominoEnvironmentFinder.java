/*
 * Returns a new DominoEnvironment on each call, whose config file suffixes are ".onprem" then
 * ".domino".
 */
package com.pelmerio.domino.application;

import com.pelmerio.platforms.ApplicationEnvironment;
import com.pelmerio.platforms.ApplicationEnvironmentFinder;

public class DominoEnvironmentFinder extends ApplicationEnvironmentFinder {
	@Override
	public ApplicationEnvironment getApplicationEnvironment() {
		return new DominoEnvironment();
	}
}
