/*
 * Base class for Groovy replication scripts. Each DSL method writes one setting onto the database
 * adapter held in the script's binding under "adapter", so a script body reads as a series of
 * configuration calls. The form and nameConverter blocks are closures run against a converter
 * object rather than against the script. importTemplate loads another script by name and evaluates
 * it in the same run. Every setter looks the adapter up in the binding again, so the binding must
 * hold it before any of them is called.
 */
package com.pelmerio.domino.jstore.dsl;

import com.pelmerio.commons.log.Logger;
import com.pelmerio.domino.dsl.DSLDatabaseScript;
import com.pelmerio.domino.dsl.enums.SecurityModel;
import com.pelmerio.domino.jstore.ReplicatorLog;
import com.pelmerio.domino.jstore.basic.BasicDatabaseAdapter;
import com.pelmerio.domino.jstore.basic.BasicGlobalSettings;
import com.ibm.commons.util.StringUtil;

import groovy.lang.Binding;
import groovy.lang.Closure;
import groovy.lang.GroovyShell;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.List;

public abstract class DSLReplicatorScript extends DSLDatabaseScript {
	private static final Logger log = ReplicatorLog.DSL;
	
	public DSLReplicatorScript() {
		super();
	}
	
	public DSLReplicatorScript(Binding binding) {
		super(binding);
	}
	
	/**
	 * Imports a template and runs it.
	 */
	public void importTemplate(final String templateName) throws IOException {
		if(log.isDebugEnabled()) {
			log.debug("Importing template {0}", templateName);
		}
		// Loading and evaluation run inside doPrivileged, so they are checked against this class's
		// own permissions and not against those of the calling script's frames.
		try {
			AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {
				@Override
				public Void run() throws Exception {
					String script = getScriptLoader().loadScript(templateName);
					// A null or empty script text is skipped without error.
					if (StringUtil.isNotEmpty(script)) {
						GroovyShell shell =
								(GroovyShell)getBinding().getVariable("groovyShell");
						// A shell stored in the binding takes precedence; only when that variable
						// holds null is the template evaluated by this script itself.
						if (shell!=null) {
							shell.evaluate(script);
						}
						else {
							evaluate(script);
						}
					}			
					return null;
				}
			});
		} catch(PrivilegedActionException e) {
			// A checked exception thrown inside run arrives wrapped. An IOException is unwrapped
			// and rethrown as this method declares, and any other checked cause is wrapped in a
			// RuntimeException.
			if(e.getCause() instanceof IOException) {
				throw (IOException)e.getCause();
			} else if(e.getCause() instanceof RuntimeException) {
				throw (RuntimeException)e.getCause();
			} else {
				throw new RuntimeException(e);
			}
		}
	}
	public void filter(String filter) {
		if(log.isDebugEnabled()) {
			log.debug("Setting filter to {0}",filter);
		}
		getAdapter().setFilter(filter);
	}

	public void storeId(String value) {
		getAdapter().setStoreId(value);
	}
	
	public void storeId(Closure<Object> callable) {
		getAdapter().setStoreId(callable);
	}

	/**
	 * If true, instructs the replicator to include Domino reader and author fields when replicating documents to Pelmerio.
	 */
	public void useSecurityFields(boolean value) {
		getAdapter().setUseSecurityFields(value);
	}
	public void instanceId(String value) {
		getAdapter().setInstanceId(value);
	}	
	public void nsfName(String value) {
		getAdapter().setNsfName(value);
	}

	public void pelmerioDbName(String value) {
		getAdapter().setDbName(value);
	}

	public void locale(Closure<Object> callable) {
		getAdapter().setLocaleCallable(callable);
	}
	public void locale(Object value) {
		getAdapter().setLocale(DSLAdapterUtil.toLocale(value));
	}

	public void folderSupport(boolean value) {
		getAdapter().setUseFolderSupport(value);
	}
	
	public void plugin(String value) {
		// A null or empty name is ignored; otherwise it is passed on as a one-element list.
		if(StringUtil.isNotEmpty(value)) {
			getAdapter().addPluginNames(Arrays.asList(value));
		}
	}

	public void plugin(List<String> pluginNames) {
		if(pluginNames!=null && !pluginNames.isEmpty()) {
			getAdapter().addPluginNames(pluginNames);
		}
	}

	/**
	 * Configures a form.
	 * 
	 * <p>The closure is run with the form's {@link DSLDocumentConverter} as its delegate.</p>
	 * 
	 * @param formName the name of the form
	 * @param converterSpec the closure configuring the form's converter
	 */
	public void form(String formName, Closure<Void> converterSpec) {
		BasicDatabaseAdapter.NSFForm form = getAdapter().getForm(formName);
		DSLDocumentConverter converter;
		// The first call for a name creates and registers the form with a new
		// DSLDocumentConverter. Later calls reuse the stored converter, so a second block
		// configures the same object. The cast fails if that form was registered with a different
		// converter type.
		if(form==null) {
			converter = new DSLDocumentConverter(getAdapter());
			form = new BasicDatabaseAdapter.NSFForm(formName);
			form.converter(converter);
			getAdapter().form(form);
		} else {
			converter = (DSLDocumentConverter)form.getConverter();
		}
		// The closure's delegate and resolve strategy are saved and then swapped. DELEGATE_ONLY
		// sends every unqualified call in the block to the converter and never to the script. Both
		// are put back after the call.
		int strategy = converterSpec.getResolveStrategy();
		Object delegate = converterSpec.getDelegate();
		converterSpec.setDelegate(converter);
		converterSpec.setResolveStrategy(Closure.DELEGATE_ONLY);
		converterSpec.call();
		converterSpec.setDelegate(delegate);
		converterSpec.setResolveStrategy(strategy);
	}

	/**
	 * Declares a form by name with the default DSL document converter.
	 * 
	 * <p>Configuring the form is possible by calling {@link #form(String, Closure)} with the same form name.</p>
	 */
	public void form(String formName) {
		// This creates a new form object and converter on every call, unlike form(String,
		// Closure), which reuses an existing one.
		BasicDatabaseAdapter.NSFForm form = new BasicDatabaseAdapter.NSFForm(formName).converter(new DSLDocumentConverter(getAdapter())); 
		getAdapter().form(form);
	}

	public void formConverter(Closure<Object> c) {
		getAdapter().setFormNameCallable(c);
	}
	
	public void useDefaultExcludedFields(boolean value) {
		getAdapter().setUseDefaultExcludedFields(value);
	}
	public void restrictToDefinedForms(boolean value) {
		getAdapter().setRestrictToDefinedForms(value);
	}
	
	public void securityModel(SecurityModel value) {
		getAdapter().setSecurityModel(value);
	}
	
	public void pushDesign(boolean value) {
		getAdapter().setPushDesign(value);
	}
	
	public void convertAllToStringsDominoToPelmerio(boolean value) {
		getAdapter().setConvertAllToStringsDominoToPelmerio(value);
	}
	
	public void includeProfiles(boolean value) {
		getAdapter().setIncludeProfiles(value);
	}
	
	public void nameConverter(Closure<Void> converterSpec) {
		DSLNamesConverter converter = new DSLNamesConverter();

		int strategy = converterSpec.getResolveStrategy();
		Object delegate = converterSpec.getDelegate();
		converterSpec.setDelegate(converter);
		converterSpec.setResolveStrategy(Closure.DELEGATE_ONLY);
		converterSpec.call();
		converterSpec.setDelegate(delegate);
		converterSpec.setResolveStrategy(strategy);

		// The converter is built fresh on each call and handed over only after its block has run.
		getAdapter().setDefaultNamesConverter(converter);
	}
	
	public void allowEmptyDates(boolean value) {
		getAdapter().setAllowEmptyDates(value);
	}

	protected BasicGlobalSettings getSettings() {
		return (BasicGlobalSettings)getBinding().getVariable("settings");
	}

	protected DSLDatabaseAdapter getAdapter() {
		return (DSLDatabaseAdapter)getBinding().getVariable("adapter");
	}


}
