/*
 * Tests GroovyValidator by compiling script text. Text that compiles, or a null value, passes with
 * no message and leaves the input valid. Text that fails to compile marks the input invalid and
 * adds one error message under the input's client id. The stub context Messages records each
 * addMessage call as a client id followed by its message, and throws on every other method. Any
 * other use of the context by the validator on these paths would therefore fail the test.
 */
package com.pelmerio.domino.xsp.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.faces.application.Application;
import javax.faces.application.FacesMessage;
import javax.faces.application.FacesMessage.Severity;
import javax.faces.component.UIInput;
import javax.faces.component.UIViewRoot;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseStream;
import javax.faces.context.ResponseWriter;
import javax.faces.render.RenderKit;

import org.junit.Test;

public class GroovyValidatorTest {
	@Test
	public void textThatCompilesPassesAndOtherTextGetsAMessage() {
		Messages context = new Messages();
		List<Object> messages = context.messages;
		UIInput input = new UIInput();
		input.setId("script"); //$NON-NLS-1$
		// Without a renderer type, the client id is computed without a render kit, which the stub
		// context refuses to give.
		input.setRendererType(null);
		GroovyValidator validator = new GroovyValidator();

		// Valid script with a multi-line body passes.
		validator.validate(context, input, "def total = [1, 2].sum()\nreturn total * 2"); //$NON-NLS-1$
		// A null value passes as well.
		validator.validate(context, input, null);
		assertTrue(messages.isEmpty());
		assertTrue(input.isValid());

		// The unclosed parenthesis makes the compilation fail.
		validator.validate(context, input, "def total = ("); //$NON-NLS-1$
		assertFalse(input.isValid());
		// Entry 0 is the client id. With no naming container above it, the id is the plain input
		// id "script".
		assertEquals("script", messages.get(0)); //$NON-NLS-1$
		FacesMessage message = (FacesMessage)messages.get(1);
		assertEquals(FacesMessage.SEVERITY_ERROR, message.getSeverity());
		assertEquals("Groovy compilation error", message.getSummary()); //$NON-NLS-1$
		// The detail carries the parser's text and serves as the failure message if the check
		// fails.
		assertTrue(message.getDetail(), message.getDetail().contains("Unexpected input")); //$NON-NLS-1$
	}

	/** A faces context that only keeps the messages, each as client id then message. */
	private static class Messages extends FacesContext {
		/**
		 * Pairs in call order: index 0 holds the client id and index 1 its message, then the next
		 * pair follows.
		 */
		final List<Object> messages = new ArrayList<Object>();

		@Override public void addMessage(String clientId, FacesMessage message) { messages.add(clientId); messages.add(message); }
		/**
		 * Every other method throws, so a call the test did not expect stops the test at once.
		 */
		@Override public RenderKit getRenderKit() { throw new UnsupportedOperationException(); }
		@Override public Application getApplication() { throw new UnsupportedOperationException(); }
		@Override public Iterator<String> getClientIdsWithMessages() { throw new UnsupportedOperationException(); }
		@Override public ExternalContext getExternalContext() { throw new UnsupportedOperationException(); }
		@Override public Severity getMaximumSeverity() { throw new UnsupportedOperationException(); }
		@Override public Iterator<FacesMessage> getMessages() { throw new UnsupportedOperationException(); }
		@Override public Iterator<FacesMessage> getMessages(String clientId) { throw new UnsupportedOperationException(); }
		@Override public boolean getRenderResponse() { throw new UnsupportedOperationException(); }
		@Override public boolean getResponseComplete() { throw new UnsupportedOperationException(); }
		@Override public ResponseStream getResponseStream() { throw new UnsupportedOperationException(); }
		@Override public void setResponseStream(ResponseStream responseStream) { throw new UnsupportedOperationException(); }
		@Override public ResponseWriter getResponseWriter() { throw new UnsupportedOperationException(); }
		@Override public void setResponseWriter(ResponseWriter responseWriter) { throw new UnsupportedOperationException(); }
		@Override public UIViewRoot getViewRoot() { throw new UnsupportedOperationException(); }
		@Override public void setViewRoot(UIViewRoot root) { throw new UnsupportedOperationException(); }
		@Override public void release() { throw new UnsupportedOperationException(); }
		@Override public void renderResponse() { throw new UnsupportedOperationException(); }
		@Override public void responseComplete() { throw new UnsupportedOperationException(); }
	}
}
