/*
 * Stand-in for the vendor's com.pelmerio.jdbc.drivers.JDBCDriverIdentifier (not in this repository):
 * a JDBC driver provider that names its default driver class and can load it.
 */
package com.pelmerio.jdbc.drivers;

public interface JDBCDriverIdentifier extends JDBCDriverProvider {

	String getDefaultDriverClassName();

	/** Loads (and so registers) the driver class of that name. */
	void loadDriver(String className) throws Exception;
}
