/* Stand-in for the vendor's com.pelmerio.commons.services.HttpServiceContext (not in this repository): what a
 * service sees of one HTTP request: method, path (relative to the servlet, after path rewriting, no leading '/'),
 * query parameters, body (raw or JSON) and the response (status, headers, body, JSON). */
package com.pelmerio.commons.services;

import com.pelmerio.commons.json.JsonException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public interface HttpServiceContext {
	String getHttpMethod();

	boolean isGet();

	boolean isPost();

	boolean isPut();

	boolean isDelete();

	String getPath();

	String getQueryParameterString(String name);

	Map<String, Object> getRequestAttributes();

	InputStream getRequestInputStream() throws IOException;

	/** The request body parsed as JSON (null when empty). */
	Object getContentAsJson() throws JsonException, IOException;

	void setResponseStatus(int status);

	void setResponseHeader(String name, String value);

	void setResponseContentType(String contentType);

	OutputStream getResponseOutputStream() throws IOException;

	/** Writes the value as JSON, with the JSON content type. */
	void emitJson(Object value) throws IOException;

	/** Answers the error: the status of an HttpServiceError, else 500, and a JSON body with the message. */
	void emitException(Throwable t);
}
