/*
 * Field value types, star-imported into DSL scripts by DSLUtil.
 */
package com.pelmerio.domino.dsl.enums;

public enum DominoType {
	UNKNOWN, TEXT, NUMBER, DATETIME, RICHTEXT, BOOLEAN, USERDATA, JSON
}
