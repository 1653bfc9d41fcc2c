/* Stand-in for the vendor's com.pelmerio.commons.httpclnt.HttpClient (not in this repository): a JSON-over-HTTP
 * client for one base URL (java.net); answers compressed with gzip are read.
 * A status of 400 or more throws an HttpServiceError with that status and the answer's message. */
package com.pelmerio.commons.httpclnt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.commons.util.UrlUtil;
import com.pelmerio.commons.util.io.StreamUtil;

public class HttpClient {
	private final String baseUrl;

	public HttpClient(String baseUrl) {
		this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	/** Sends a GET (body null) or a POST of the body as JSON to baseUrl/path?params; returns the answer's JSON. */
	public Object execute(String path, Map<String, String> params, Object body) throws JsonException {
		try {
			StringBuilder url = new StringBuilder(baseUrl).append('/').append(path);
			char sep = '?';
			for(Map.Entry<String, String> p : params.entrySet()) {
				if(p.getValue() != null) {
					url.append(sep).append(UrlUtil.encodeUtf8(p.getKey())).append('=').append(UrlUtil.encodeUtf8(p.getValue()));
					sep = '&';
				}
			}
			HttpURLConnection c = (HttpURLConnection)new URL(url.toString()).openConnection();
			c.setRequestProperty("Accept", "application/json");
			c.setRequestProperty("Accept-Encoding", "gzip");
			if(body != null) {
				c.setRequestMethod("POST");
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				try(OutputStream os = c.getOutputStream()) {
					os.write(JsonJavaFactory.instance.toJson(body, true).getBytes(StandardCharsets.UTF_8));
				}
			}
			int status = c.getResponseCode();
			InputStream is = status >= 400 ? c.getErrorStream() : c.getInputStream();
			String text = "";
			if(is != null) {
				if("gzip".equalsIgnoreCase(c.getContentEncoding())) {
					is = new GZIPInputStream(is);
				}
				text = StreamUtil.readString(is);
				is.close();
			}
			if(status >= 400) {
				throw new HttpServiceError(null, status, "HTTP {0} from {1}: {2}", status, url, text);
			}
			return text.trim().isEmpty() ? null : JsonJavaFactory.instance.fromJson(text);
		} catch(IOException e) {
			throw new JsonException(e, "Error while calling {0}/{1}", baseUrl, path);
		}
	}

	@Override
	public String toString() {
		return "HttpClient[" + baseUrl + "]";
	}
}
