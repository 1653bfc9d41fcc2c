/* Stand-in for the vendor's com.pelmerio.jsonstore.extensions.DocumentEvents (not in this repository): a JSON store
 * callback an ExtensionRegistry may give; no part calls a member of it. */
package com.pelmerio.jsonstore.extensions;

public interface DocumentEvents {
}
