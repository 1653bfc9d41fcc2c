/*
 * Checks in a JSF form that a submitted value compiles as a Groovy script. Empty values pass
 * unchecked. A compilation failure marks the input invalid and adds an error message for the
 * component. Any other error is only logged.
 */
package com.pelmerio.domino.xsp.validator;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.util.StringUtil;

import groovy.lang.GroovyShell;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.component.UIInput;
import javax.faces.context.FacesContext;
import javax.faces.validator.Validator;
import javax.faces.validator.ValidatorException;

import org.codehaus.groovy.control.CompilationFailedException;

public class GroovyValidator implements Validator {

	@Override
	public void validate(FacesContext facesContext, UIComponent component, Object value) throws ValidatorException {
		String stringVal = StringUtil.toString(value);
		if(StringUtil.isEmpty(stringVal)) {
			return;
		}
		try {
			// Parsing compiles the text into a script without running it, so the user's code never
			// executes here.
			new GroovyShell(Thread.currentThread().getContextClassLoader()).parse(stringVal);
		} catch(CompilationFailedException cfe) {
			FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_ERROR, "Groovy compilation error", cfe.getLocalizedMessage());					
			// Only UIInput components carry a valid flag, but the message is still queued for any
			// component.
			if(component instanceof UIInput) {
				((UIInput)component).setValid(false);
			}
			facesContext.addMessage(component.getClientId(facesContext), message);					
		} catch(Throwable t) {
			Platform.log(t);
		}
	}
}
