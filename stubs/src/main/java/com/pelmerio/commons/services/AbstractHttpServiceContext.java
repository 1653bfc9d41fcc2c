/* Stand-in for the vendor's com.pelmerio.commons.services.AbstractHttpServiceContext (not in this repository): the
 * request-independent part of a service context (path, method tests, JSON body and answers, errors) and the
 * per-thread stack of current contexts (push/pop/get). Subclasses give the raw request and response. */
package com.pelmerio.commons.services;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.util.io.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

public abstract class AbstractHttpServiceContext implements HttpServiceContext {
	private static final ThreadLocal<Deque<AbstractHttpServiceContext>> current = new ThreadLocal<Deque<AbstractHttpServiceContext>>();

	public static void push(AbstractHttpServiceContext context) {
		Deque<AbstractHttpServiceContext> stack = current.get();
		if(stack == null) {
			stack = new ArrayDeque<AbstractHttpServiceContext>();
			current.set(stack);
		}
		stack.push(context);
	}

	public static void pop() {
		Deque<AbstractHttpServiceContext> stack = current.get();
		stack.pop();
		if(stack.isEmpty()) {
			current.remove();
		}
	}

	/** The context of the request the thread is serving, or null. */
	public static AbstractHttpServiceContext get() {
		Deque<AbstractHttpServiceContext> stack = current.get();
		return stack != null ? stack.peek() : null;
	}

	private final String path;
	private OutputStream out;

	protected AbstractHttpServiceContext(String path) {
		this.path = HttpServiceFactory.trimSlashes(path != null ? path : "");
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public boolean isGet() {
		return "GET".equalsIgnoreCase(getHttpMethod());
	}

	@Override
	public boolean isPost() {
		return "POST".equalsIgnoreCase(getHttpMethod());
	}

	@Override
	public boolean isPut() {
		return "PUT".equalsIgnoreCase(getHttpMethod());
	}

	@Override
	public boolean isDelete() {
		return "DELETE".equalsIgnoreCase(getHttpMethod());
	}

	@Override
	public Object getContentAsJson() throws JsonException, IOException {
		InputStream is = getRequestInputStream();
		String text = is != null ? StreamUtil.readString(is) : "";
		return text.trim().isEmpty() ? null : JsonJavaFactory.instance.fromJson(text);
	}

	@Override
	public OutputStream getResponseOutputStream() throws IOException {
		if(out == null) {
			out = openResponseOutputStream();
		}
		return out;
	}

	protected abstract OutputStream openResponseOutputStream() throws IOException;

	/** Whether the status and headers are already sent. */
	protected abstract boolean isResponseCommitted();

	@Override
	public void emitJson(Object value) throws IOException {
		String json;
		try {
			json = JsonJavaFactory.instance.toJson(value, false);
		} catch(JsonException ex) {
			throw new IOException(ex);
		}
		setResponseContentType("application/json; charset=utf-8");
		getResponseOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public void emitException(Throwable t) {
		int status = t instanceof HttpServiceError ? ((HttpServiceError)t).getStatus() : 500;
		if(status >= 500) {
			com.pelmerio.commons.Platform.log(t);
		}
		if(isResponseCommitted()) {
			return;
		}
		try {
			setResponseStatus(status);
			JsonObject o = new JsonObject();
			o.put("code", status);
			o.put("message", t.getMessage() != null ? t.getMessage() : t.toString());
			o.put("type", t.getClass().getName());
			emitJson(o);
		} catch(Throwable ex) {
			com.pelmerio.commons.Platform.log(ex);
		}
	}

	/** Ends the answer: flushes what was written. */
	public void close() {
		if(out != null) {
			try {
				out.flush();
			} catch(IOException ex) {
				// The client went away; nothing more to send
			}
		}
	}
}
