/*
 * Abstract Groovy script base for the database DSL. DSLUtil.evaluateScript compiles the DSL text
 * with a subclass of this as the script base class, so bare calls such as filter or form in a
 * script run the subclass's implementations. getScriptLoader gives those implementations the
 * loader that evaluateScript puts into the binding.
 */
package com.pelmerio.domino.dsl;

import com.pelmerio.domino.dsl.enums.SecurityModel;

import groovy.lang.Binding;
import groovy.lang.Closure;
import groovy.lang.Script;

import java.util.List;

public abstract class DSLDatabaseScript extends Script {

	protected DSLDatabaseScript() {
		super();
	}

	protected DSLDatabaseScript(Binding binding) {
		super(binding);
	}

	public abstract void importTemplate(String templateName) throws Exception;
	
	public abstract void filter(String dql);
	
	public abstract void storeId(String field);
	public abstract void storeId(Closure<Object> callback);
	
	public abstract void useSecurityFields(boolean use);
		
	public abstract void instanceId(String id);
	public abstract void nsfName(String name);
	public abstract void pelmerioDbName(String name);
	
	/**
	 * Groovy picks the Closure overload when a closure literal is passed and the Object overload
	 * for any other value.
	 */
	public abstract void locale(Closure<Object> callback);
	public abstract void locale(Object locale);

	public abstract void folderSupport(boolean support);
	public abstract void plugin(String className);
	public abstract void plugin(List<String> classNames);
	
	public abstract void form(String name, Closure<Void> callback);
	public abstract void form(String name);
	
	public abstract void formConverter(Closure<Object> callback);
	public abstract void useDefaultExcludedFields(boolean use);
	public abstract void restrictToDefinedForms(boolean restrict);
	
	public abstract void securityModel(SecurityModel model);
	
	public abstract void pushDesign(boolean push);
	
	public abstract void convertAllToStringsDominoToPelmerio(boolean convert);
	
	public abstract void includeProfiles(boolean include);
	
	public abstract void nameConverter(Closure<Void> callback);

	public abstract void allowEmptyDates(boolean allow);
	
	/**
	 * Relies on evaluateScript having bound "scriptLoader"; without that entry Groovy's Binding
	 * throws MissingPropertyException.
	 */
	public DSLScriptLoader getScriptLoader() {
		return (DSLScriptLoader)getBinding().getVariable("scriptLoader"); //$NON-NLS-1$
	}

}
