/* Stand-in for the vendor's com.pelmerio.jsonstore.meta.DatabaseRuntimeChecker (not in this repository): a check of
 * a deployed database a manifest may give; no part calls a member of it. */
package com.pelmerio.jsonstore.meta;

public interface DatabaseRuntimeChecker {
}
