/* Stand-in for the vendor's native binding (not in this repository): a date/time or a date range value. */
package com.pelmerio.domino.napi.wrap;

public interface NSFTimeType {
}
