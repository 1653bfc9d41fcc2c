/* Stand-in for the vendor's design analysis base classes (not in this repository): name and aliases of a navigator. */
package com.pelmerio.design.analysis.impl;

import com.pelmerio.design.analysis.Navigator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public abstract class AbstractNavigator implements Navigator {
	private final String name;
	private final List<String> aliases;

	protected AbstractNavigator(String name, Collection<String> aliases) {
		this.name = name;
		this.aliases = aliases == null ? Collections.<String>emptyList() : new ArrayList<String>(aliases);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public List<String> getAliases() {
		return Collections.unmodifiableList(aliases);
	}
}
