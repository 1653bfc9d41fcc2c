/*
 * Serves as the base class and factory for Groovy scripts that declare event triggers and actions
 * in a small DSL. createScript compiles the text with this class as the script base and binds the
 * trigger list, the builder and the platform output stream. When the script calls a name found in
 * globals, invokeMethod instantiates that class and runs the closure argument against it. The
 * instance is then appended to the bound trigger list, or executed at once if it is an action.
 */
package com.pelmerio.domino.notifications;

import com.pelmerio.commons.Platform;
import com.pelmerio.platform.events.EventAction;
import com.pelmerio.platform.events.EventTrigger;

import groovy.lang.Binding;
import groovy.lang.Closure;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lotus.domino.Document;
import lotus.domino.NotesException;

import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.customizers.CompilationCustomizer;
import org.codehaus.groovy.control.customizers.ImportCustomizer;

public abstract class DSLDominoEventBuilderScript extends groovy.lang.Script {

	public static final String CODE_BASE = "/groovy/shell";

	/**
	 * Maps each symbol name to a class; it is filled once at class load from every
	 * GroovyEventBuilderSymbols extension, and a later extension using the same name replaces an
	 * earlier one.
	 */
	public static Map<String,Class<?>> globals = new HashMap<String,Class<?>>();

	static {
        List<GroovyEventBuilderSymbols> list = Platform.findExtensions(GroovyEventBuilderSymbols.class);
        for(GroovyEventBuilderSymbols f : list) {
        	f.addGroovySymbols(globals);
        }
	}

	public static final String PROP_TRIGGERS = "triggers";

	public static final String PROP_NOTIFICATIONS = "notifications";

	public static Script createScript(String dsl,List<EventTrigger<?>> triggerList,DominoEventBuilder notifications) {
        CompilerConfiguration compilerConfig = new CompilerConfiguration();
        // Setting the base class is what routes the DSL's unknown method calls through
        // invokeMethod below.
        compilerConfig.setScriptBaseClass(DSLDominoEventBuilderScript.class.getName());
        ImportCustomizer importCustomizer = new ImportCustomizer();
        compilerConfig.addCompilationCustomizers(new CompilationCustomizer[]{importCustomizer});

        Binding binding = new Binding();
        binding.setProperty(PROP_TRIGGERS,triggerList);
        binding.setProperty(PROP_NOTIFICATIONS,notifications);

    	PrintStream out = Platform.getOutputStream();
    	binding.setProperty("out",out);

        // Parsing only compiles; nothing in the DSL runs until run is called on the returned
        // script.
        GroovyShell shell = new GroovyShell(DSLDominoEventBuilderScript.class.getClassLoader(),binding,compilerConfig);
        return shell.parse(dsl);
    }

	public DSLDominoEventBuilderScript() {
	}

	public DSLDominoEventBuilderScript(Binding binding) {
		super(binding);
	}

	public DominoEventBuilder getNotifications() {
        return (DominoEventBuilder)getBinding().getProperty(PROP_NOTIFICATIONS);
	}

	public DominoEventBuilder.DominoUser dominoUser(Document doc, String fieldName) throws NotesException {
		DominoEventBuilder n = getNotifications(); 
		return n!=null ? getNotifications().dominoUser(doc,fieldName) : null;
	}

	public DominoEventBuilder.DominoUser dominoUser(String userName) throws NotesException {
		DominoEventBuilder n = getNotifications(); 
		return n!=null ? getNotifications().dominoUser(userName) : null;
	}

	public String xpagesUrl(String xspDatabase, String xspPage, String docId) throws NotesException {
		DominoEventBuilder n = getNotifications(); 
		// Passing null as docDatabase makes the builder emit a URL without a databaseName
		// parameter.
		return n!=null ? getNotifications().xpagesUrl(xspDatabase,xspPage,null,docId) : "";
	}

	public String xpagesUrl(String xspDatabase, String docDatabase, String xspPage, String docId) throws NotesException {
		DominoEventBuilder n = getNotifications(); 
		return n!=null ? getNotifications().xpagesUrl(xspDatabase,xspPage,docDatabase,docId) : "";
	}

	@Override
	public Object invokeMethod(String name, Object args) {
		try {
			Class<?> ct = globals.get(name);
			if(ct!=null) {
				// A fresh instance is made per call, so two sendEmail blocks give two separate
				// actions. The first argument must be a closure; any other shape ends up wrapped
				// in IllegalStateException.
				Object t = ct.newInstance();
		        Closure<?> c = (Closure<?>)((Object[])args)[0];
		        c.setDelegate(t);
		        // DELEGATE_FIRST lets assignments inside the block land on the new instance before
		        // the script's own binding.
		        c.setResolveStrategy(Closure.DELEGATE_FIRST);
		        c.call();
				if(t instanceof EventTrigger<?>) {
					getTriggers().add((EventTrigger<?>)t);
				} else if(t instanceof EventAction) {
					((EventAction)t).execute();
				}
				return t;
			}
		} catch(Exception ex) {
			throw new IllegalStateException(ex);
		}
		// Names missing from globals fall back to normal Groovy dispatch, which also reaches the
		// helper methods of this class.
		return super.invokeMethod(name, args);
	}
	
	@SuppressWarnings("unchecked")
	public List<EventTrigger<?>> getTriggers() {
        return (List<EventTrigger<?>>)getBinding().getProperty(PROP_TRIGGERS);
	}
	
}
