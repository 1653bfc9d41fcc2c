/* Stand-in for the vendor's native binding (not in this repository): database options ("options" in
 * the database's JSON file). */
package com.pelmerio.domino.napi.enums;

public enum DBOption {
	IS_PERSONALJOURNAL, IS_SITEDB
}
