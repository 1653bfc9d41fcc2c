/*
 * Static helpers, held in an enum with no constants, for running DSL scripts. evaluateScript
 * configures base class and imports, fills a Binding, then evaluates the text in a GroovyShell
 * using the loader's class loader.
 */
package com.pelmerio.domino.dsl;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.domino.dsl.enums.DominoFlag;
import com.pelmerio.domino.dsl.enums.DominoType;
import com.pelmerio.domino.dsl.enums.SecurityModel;

import groovy.lang.Binding;
import groovy.lang.Closure;
import groovy.lang.GroovyShell;

import java.io.PrintStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.customizers.CompilationCustomizer;
import org.codehaus.groovy.control.customizers.ImportCustomizer;

public enum DSLUtil {
	;
	
	public static final String BINDING_VAR_SCRIPTLOADER = "scriptLoader"; //$NON-NLS-1$
	public static final String BINDING_VAR_SHELL = "groovyShell"; //$NON-NLS-1$
	
	public static <S extends DSLDatabaseScript> void evaluateScript(String dsl, Class<S> baseClass, DSLScriptLoader scriptLoader, Map<String, Object> bindings) {
		evaluateScript(dsl, baseClass, scriptLoader, bindings, Collections.<Class<?>>emptyList());
	}
	
	public static <S extends DSLDatabaseScript> void evaluateScript(String dsl, Class<S> baseClass, DSLScriptLoader scriptLoader, Map<String, Object> bindings, Collection<Class<?>> additionalImports) {
		CompilerConfiguration compilerConfig = new CompilerConfiguration();
		// Makes the compiled script extend baseClass, so top-level script calls reach its methods.
		compilerConfig.setScriptBaseClass(baseClass.getName());
		
		ImportCustomizer importCustomizer = new ImportCustomizer();
		// Lets scripts write TEXT, NAMES or RESTRICTIVE without the enum name.
		importCustomizer.addStaticStars(DominoType.class.getCanonicalName());
		importCustomizer.addStaticStars(DominoFlag.class.getCanonicalName());
		importCustomizer.addStaticStars(SecurityModel.class.getCanonicalName());
		importCustomizer.addImport(Platform.class.getSimpleName(), Platform.class.getCanonicalName());
		importCustomizer.addImport(StringUtil.class.getSimpleName(), StringUtil.class.getCanonicalName());
		if(additionalImports != null) {
			for(Class<?> clazz : additionalImports) {
				importCustomizer.addImport(clazz.getSimpleName(), clazz.getCanonicalName());
			}
		}
		compilerConfig.addCompilationCustomizers(new CompilationCustomizer[] { importCustomizer });
		
		Binding binding = new Binding();
		binding.setVariable(BINDING_VAR_SCRIPTLOADER, scriptLoader);
		// Runs after scriptLoader is set, so a caller entry with that key replaces it; bindings
		// must not be null.
		for(Map.Entry<String, Object> entry : bindings.entrySet()) {
			binding.setVariable(entry.getKey(), entry.getValue());
		}
		PrintStream out = Platform.getOutputStream();
		binding.setProperty("out", out); //$NON-NLS-1$
		out.flush();
		
		GroovyShell shell = new GroovyShell(scriptLoader.getClassLoader(), binding, compilerConfig);
		binding.setVariable(BINDING_VAR_SHELL, shell);
		shell.evaluate(dsl);
	}

	@SuppressWarnings("unchecked")
	public static <T> T callClosure(Closure<T> closure, Object... params) {
		// Sizes the array to the closure's arity: extra params are dropped, missing ones stay
		// null, so a two-parameter closure given one param receives (p0, null).
		Object[] closureParams = new Object[closure.getMaximumNumberOfParameters()];
		for(int i = 0; i < closureParams.length; i++) {
			if(params.length > i) {
				closureParams[i] = params[i];
			}
		}
		return (T)closure.call(closureParams);
	}

	/**
	 * Text before the first delimiter: strLeft("a.b.c", ".") is "a"; an absent delimiter makes
	 * substring throw.
	 */
	public static String strLeft(String input, String delimiter) {
		return input.substring(0, input.indexOf(delimiter));
	}

	/**
	 * Text after the first delimiter: strRight("a.b.c", ".") is "b.c"; with "." absent, indexOf
	 * gives -1 and the start is 0.
	 */
	public static String strRight(String input, String delimiter) {
		return input.substring(input.indexOf(delimiter)+delimiter.length());
	}
}
