/*
 * Stand-in for the vendor's com.pelmerio.jdbc.drivers.JDBCDriverProvider (not in this repository):
 * the extension type of a plug-in that brings a JDBC driver.
 */
package com.pelmerio.jdbc.drivers;

public interface JDBCDriverProvider {
}
