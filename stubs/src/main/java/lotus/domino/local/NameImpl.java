/* Stand-in for Domino's lotus.domino.Name (not in this repository): a hierarchical name. */
package lotus.domino.local;

import com.pelmerio.domino.napi.c.NDirectory;

import lotus.domino.Name;

public class NameImpl extends BaseImpl implements Name {
	private final String name;

	NameImpl(String name) {
		this.name = name==null ? "" : name;
	}

	@Override
	public String getCanonical() {
		return NDirectory.canonical(name);
	}

	@Override
	public String getCommon() {
		return NDirectory.common(name);
	}
}
