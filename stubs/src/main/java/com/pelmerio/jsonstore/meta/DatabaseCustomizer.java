/* Stand-in for the vendor's com.pelmerio.jsonstore.meta.DatabaseCustomizer (not in this repository): a hook that may
 * adjust a database while it is deployed; no part calls a member of it. */
package com.pelmerio.jsonstore.meta;

public interface DatabaseCustomizer {
}
