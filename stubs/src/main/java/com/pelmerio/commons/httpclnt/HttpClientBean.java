/* Stand-in for the vendor's com.pelmerio.commons.httpclnt.HttpClientBean (not in this repository): the class of a
 * "pelmerio/httpclient" managed bean: a server's base URL ("url"), set from pelmerio-beans.xml; it gives the
 * HttpClient for it. */
package com.pelmerio.commons.httpclnt;

public class HttpClientBean {
	private String url;
	private HttpClient client;

	public void setUrl(String url) {
		this.url = url;
	}

	public synchronized HttpClient getHttpClient() {
		if(client == null) {
			if(url == null) {
				throw new IllegalStateException("The HTTP client bean has no url");
			}
			client = new HttpClient(url);
		}
		return client;
	}

	@Override
	public String toString() {
		return "HttpClientBean[" + url + "]";
	}
}
