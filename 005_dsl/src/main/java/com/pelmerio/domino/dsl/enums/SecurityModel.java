/*
 * Security model choices, star-imported into scripts by DSLUtil.
 */
package com.pelmerio.domino.dsl.enums;

public enum SecurityModel {
	NOTESLIKE, RESTRICTIVE
}
