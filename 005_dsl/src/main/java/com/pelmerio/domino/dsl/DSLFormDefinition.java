/*
 * Contract for form-level DSL settings: field and arrayField select fields by exact name or
 * regular expression, with an options map, and return the implementation's T; the other methods
 * set form-wide options.
 */
package com.pelmerio.domino.dsl;

import groovy.lang.Closure;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public interface DSLFormDefinition<T> {
	/**
	 * Groovy gathers named arguments into a leading Map, so field(opt: x, "name") fits this
	 * signature.
	 */
	T field(Map<String, Object> opts, String name);
	T field(Pattern matcher);
	T field(Map<String, Object> opts, Pattern matcher);
	T arrayField(Map<String, Object> opts, String name);
	T arrayField(Map<String, Object> opts, Pattern matcher);
	
	void useSecurityFields(boolean use);
	void useDefaultExcludedFields(boolean use);
	void restrictToDefinedFields(boolean restrict);
	
	void locale(Object locale);
	
	void folderSupport(boolean folder);
	
	void computeWithForm(boolean compute);
	
	void storeId(String field);
	void storeId(Closure<String> callback);
	void excludeFields(String... fields);
	
	void locale(Closure<Object> callback);
	
	void events(Map<String, Object> events);
	
	void plugin(String className);
	void plugin(List<String> classNames);
}
