/* Stand-in for the vendor's native binding (not in this repository): the class of a database file. */
package com.pelmerio.domino.napi.enums;

public enum DBClass {
	DATABASE, TEMPLATE;

	public boolean isDatabase() {
		return this==DATABASE;
	}
}
