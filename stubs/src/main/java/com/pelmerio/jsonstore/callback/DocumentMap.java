/* Stand-in for the vendor's com.pelmerio.jsonstore.callback.DocumentMap (not in this repository): a JSON store
 * callback an ExtensionRegistry may give; no part calls a member of it. */
package com.pelmerio.jsonstore.callback;

public interface DocumentMap {
}
