package it.talrizo.scp.idp.sdk.business;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Mutable builder for request headers; HttpClient sets them in insertion order.
 */
public class RequestHeaders {
	private Map<String, String> headers;
	
	public RequestHeaders() {
		headers = new LinkedHashMap<>();
	}
	
	/**
	 * A repeated name replaces the earlier value but keeps its first position.
	 */
	public RequestHeaders add(String name, String value) {
		headers.put(name, value);
		return this;
	}
	
	public Map<String, String> getHeaders() {
		return headers;
	}
}
