/*
 * Stand-in for the vendor's com.pelmerio.commons.util.CancelProcessingException (not in this
 * repository): marks an exception that cancels the processing in progress.
 */
package com.pelmerio.commons.util;

public interface CancelProcessingException {
}
