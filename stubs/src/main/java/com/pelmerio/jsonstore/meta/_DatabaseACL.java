/* Stand-in for the vendor's com.pelmerio.jsonstore.meta._DatabaseACL (not in this repository): the access list of a
 * database definition; the parts only subclass it for its right constants, which they declare themselves. */
package com.pelmerio.jsonstore.meta;

public class _DatabaseACL {
}
