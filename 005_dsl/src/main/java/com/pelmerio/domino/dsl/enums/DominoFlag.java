/*
 * Field flags where some imply others: READERS and AUTHORS imply NAMES, TAGS implies MULTIPLE.
 */
package com.pelmerio.domino.dsl.enums;

import java.util.EnumSet;
import java.util.Set;

public enum DominoFlag {
	
	NAMES, READERS(NAMES), AUTHORS(NAMES), NONSUMMARY, DISABLED, MULTIPLE, TAGS(MULTIPLE);

	private final DominoFlag[] implies;
	
	private DominoFlag() {
		this.implies = new DominoFlag[0];
	}
	
	private DominoFlag(DominoFlag... impliedFlags) {
		this.implies = impliedFlags;
	}
	
	/**
	 * Builds a new EnumSet per call, without the flag itself.
	 */
	public Set<DominoFlag> getImplied() {
		Set<DominoFlag> result = EnumSet.noneOf(DominoFlag.class);
		for(DominoFlag flag : this.implies) {
			result.add(flag);
		}
		return result;
	}
}
