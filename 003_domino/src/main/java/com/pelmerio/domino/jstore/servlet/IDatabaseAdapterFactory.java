/*
 * Declares the contract for building the list of basic database adapters.
 */
package com.pelmerio.domino.jstore.servlet;

import com.pelmerio.domino.jstore.basic.BasicDatabaseAdapter;

import java.util.List;

public interface IDatabaseAdapterFactory {
	
	/**
	 * Build the list of adapters. 
	 */
	public List<BasicDatabaseAdapter> buildDatabaseAdapters();
}
