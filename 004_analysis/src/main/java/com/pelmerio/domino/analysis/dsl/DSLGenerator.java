/*
 * Renders an analysis as a text script: a quoted database name, an optional form restriction line,
 * then one block per form that lists its fields with any non-text type and flags. Options given at
 * construction switch on the restriction lines for forms and for fields.
 */
package com.pelmerio.domino.analysis.dsl;

import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.design.analysis.Analysis;
import com.pelmerio.design.analysis.AnalysisProcessor;
import com.pelmerio.design.analysis.Form;
import com.pelmerio.design.analysis.FormField;

import groovy.json.StringEscapeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class DSLGenerator implements AnalysisProcessor<String> {
	private Set<GenerationOption> options;
	
	public DSLGenerator() {
		this(null);
	}
	public DSLGenerator(Collection<GenerationOption> options) {
		// A null collection means no options are set.
		if(options==null) {
			this.options = EnumSet.noneOf(GenerationOption.class);
		} else {
			this.options = EnumSet.copyOf(options);
		}
	}

	public enum GenerationOption {
		RESTRICT_FIELDS,
		RESTRICT_FORMS
	}
	
	public String process(Analysis analysis) throws Exception {
		StringBuilder result = new StringBuilder();
		
		result.append("nsfName ");
		// After Java-style escaping, single quotes are backslash-escaped too, so a name like
		// O'Brien becomes 'O\'Brien'.
		result.append("'" + StringEscapeUtils.escapeJava(analysis.getName()).replace("'", "\\'") + "'");
		result.append('\n');
		
		if(options.contains(GenerationOption.RESTRICT_FORMS)) {
			result.append("\nrestrictToDefinedForms true\n");
		}
		
		result.append('\n');
		
		for(Form form : analysis.getForms()) {
			List<String> names = new ArrayList<String>();
			names.add(form.getName());
			names.addAll(form.getAliases());
			names.remove("");
			names.remove(null);
			// The last remaining name is used, so the final alias wins over the form name; for
			// name Contact with aliases (Contact) and C, the block opens form('C') { // Contact |
			// (Contact).
			String formName = names.get(names.size()-1);
			// Surrounding parentheses are dropped, so (Hidden) becomes Hidden.
			if(formName.startsWith("(") && formName.endsWith(")")) {
				formName = formName.substring(1, formName.length()-1);
			}
			
			// Forms whose chosen name is empty or starts with $$ produce no block.
			if(StringUtil.isNotEmpty(formName) && !formName.startsWith("$$")) {
				result.append("form(");
				result.append("'" + StringEscapeUtils.escapeJava(formName).replace("'", "\\'") + "'"); 
				result.append(") {");
				
				if(names.size() > 1) {
					List<String> otherNames = names.subList(0, names.size()-1);
					result.append(" // ");
					result.append(StringUtil.join(otherNames, " | "));
				}
				result.append('\n');
				
				if(options.contains(GenerationOption.RESTRICT_FIELDS)) {
					result.append("\trestrictToDefinedFields true\n\n");
				}
				
				for(FormField field : form.getFields()) {
					FormField.Type type = field.getType();
					Set<FormField.Flag> flags = field.getFlags();
					
					result.append("\tfield ");
					result.append("'" + StringEscapeUtils.escapeJava(field.getName()).replace("'", "\\'") + "'");
					// A plain TEXT field with no flags is written as just its quoted name; a
					// NUMBER field x with flags A and B becomes field 'x', type:NUMBER, flags:[A,
					// B].
					if(type != FormField.Type.TEXT || !flags.isEmpty()) {
						result.append(", ");
					}
					
					if(type != FormField.Type.TEXT) {
						result.append("type:" + type.name());
					}
					if(!flags.isEmpty()) {
						if(type != FormField.Type.TEXT) {
							result.append(", ");
						}
						result.append("flags:[");
						boolean appended = false;
						for(FormField.Flag flag : flags) {
							if(appended) {
								result.append(", ");
							}
							result.append(flag.name());
							appended = true;
						}
						result.append("]");
					}
					
					result.append('\n');
				}
				
				result.append("}");
				result.append('\n');
			}
		}
		
		return result.toString();
	}
}
