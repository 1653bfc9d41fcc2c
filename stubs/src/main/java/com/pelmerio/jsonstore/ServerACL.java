/* Stand-in for the vendor's com.pelmerio.jsonstore.ServerACL (not in this repository): a server access list an
 * extension registry may give; no part calls a member of it. */
package com.pelmerio.jsonstore;

public interface ServerACL {
}
