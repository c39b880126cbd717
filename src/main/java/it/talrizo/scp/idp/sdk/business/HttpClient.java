/*
 * Sends one HTTP request per call through Apache HttpClient 5 and hands the response to a handler
 * chosen by the caller. executeMethod joins the base URL, the relative path and any query pairs,
 * then creates the request object for the chosen verb. It applies the timeouts, redirect setting
 * and optional proxy, then the headers, then a body picked from RequestParameters. A new client
 * with automatic retries off is built for each call and closed in finally. Any exception is logged
 * and turned into a null result. Timeouts and proxy are per-instance state, read again on every
 * call.
 */
package it.talrizo.scp.idp.sdk.business;

import it.talrizo.scp.idp.sdk.common.Utility;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.hc.client5.http.classic.methods.HttpDelete;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpOptions;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.entity.mime.ContentBody;
import org.apache.hc.client5.http.entity.mime.HttpMultipartMode;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpHeaders;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.net.URIBuilder;
import org.apache.hc.core5.util.Timeout;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HttpClient {
	public enum HttpMethod {
		GET, POST, PUT, DELETE, OPTIONS
	}
	
	private static final Logger log = LogManager.getLogger(HttpClient.class);
	
	/**
	 * Reads the body as UTF-8 and parses it into a map only for status 200; any other code, e.g.
	 * 404 or even 201, yields null and the body is not read.
	 */
	public static final HttpClientResponseHandler<Map<String, Object>> JSON_TO_MAP_RESPONSE_HANDLER = 
			new HttpClientResponseHandler<Map<String, Object>>() {
		@Override
		public Map<String, Object> handleResponse(ClassicHttpResponse resp) throws IOException, ParseException {
			if (resp.getCode() == HttpStatus.SC_OK) {
				HttpEntity entity = resp.getEntity();
				String json = EntityUtils.toString(entity, StandardCharsets.UTF_8);
				return Utility.jsonToMap(json);
			} else {
				return null;
			}	
		}	
	};
	
	/**
	 * Same status rule as the map handler, but returns the raw UTF-8 text, so null means either no
	 * 200 or failure.
	 */
	public static final HttpClientResponseHandler<String> STRING_RESPONSE_HANDLER = 
			new HttpClientResponseHandler<String>() {
		@Override
		public String handleResponse(ClassicHttpResponse resp) throws IOException, ParseException {
			if (resp.getCode() == HttpStatus.SC_OK) {
				HttpEntity entity = resp.getEntity();
				return EntityUtils.toString(entity, StandardCharsets.UTF_8);
			} else {
				return null;
			}	
		}	
	};
	
	/* configuration */
	private String baseUrl;
	/**
	 * Null until setProxy is called; setRequestConfig adds a proxy only when this is set.
	 */
	private HttpHost proxy;
	
	/* request config */
	private Timeout connectionRequestTimeout; // milliseconds
	/**
	 * Each timeout starts as Timeout.DISABLED, so a call can wait with no limit until the matching
	 * int setter is used.
	 */
	private Timeout connectTimeout; // milliseconds
	private Timeout responseTimeout; // milliseconds

	public HttpClient(String baseUrl) {
		// A null or empty base URL becomes "", so the url given to executeMethod must then be the
		// whole address.
		this.baseUrl = Utility.isEmpty(baseUrl) ? "" : baseUrl;
		
		// set request defaults
		connectionRequestTimeout = Timeout.DISABLED;
		connectTimeout = Timeout.DISABLED;
		responseTimeout = Timeout.DISABLED;
	}
	
	/* setter methods */
	
	public void setProxy(String host, int port) {
		// HttpHost built from host and port alone uses the http scheme for the proxy connection.
		proxy = new HttpHost(host, port);
	}
	
	/* main methods */
	
	public String executeMethod(HttpMethod method, String url, RequestHeaders headers, RequestParameters parameters) {
		// Convenience overload returning the body text, where null covers both a non-200 status
		// and a failed call.
		return executeMethod(method, url, headers, parameters, STRING_RESPONSE_HANDLER);
	}
	
	/**
	 * Returns whatever the handler returns, or null when building, sending or handling the request
	 * throws.
	 */
	public <T> T executeMethod(HttpMethod method, String url, RequestHeaders headers, RequestParameters parameters,
			HttpClientResponseHandler<T> responseHandler) {
		String requestUrl = null;
		HttpUriRequestBase request = null;
		CloseableHttpClient client = null;
		
		try {
			// A null parameters object becomes an empty one, so the checks below and setEntity
			// never meet null.
			if (parameters == null) {
				parameters = new RequestParameters();
			}
			
			// build request URL with query string parameters (if present)
			if (!parameters.getQueryStringParameters().isEmpty()) {
				requestUrl = new URIBuilder(baseUrl + url).setParameters(parameters.getQueryStringParameters()).build().toString();
			} else {
				requestUrl = baseUrl + url;
			}
			
			// compose request
			if (method.equals(HttpMethod.GET)) request = new HttpGet(requestUrl);
			else if (method.equals(HttpMethod.POST)) request = new HttpPost(requestUrl);
			else if (method.equals(HttpMethod.PUT)) request = new HttpPut(requestUrl);
			else if (method.equals(HttpMethod.DELETE)) request = new HttpDelete(requestUrl);
			else if (method.equals(HttpMethod.OPTIONS)) request = new HttpOptions(requestUrl);
			// Every enum constant has a branch above, so request is set here; config, headers and
			// body are then applied before any client exists.
			setRequestConfig(request);
			setHeaders(request, headers);
			setEntity(request, parameters);
			
			// execute request
			client = HttpClientBuilder.create().disableAutomaticRetries().build(); 
			
			// execute passes the response to the handler and releases the connection once the
			// handler returns.
			return client.execute(request, responseHandler);
		} catch (Exception e) {
			// One catch covers URI syntax, I/O and handler parse errors; requestUrl is still null
			// in the log if the URL could not be built.
			log.error("Unable to execute " + method + " on url: " + requestUrl, e);
			return null;
		} finally {
			// release resources
			close(client);
		}
	}
	
	/* subroutines */
	
	private void setRequestConfig(HttpUriRequestBase request) {
		// With redirects off, a 3xx response reaches the handler as is, and both shared handlers
		// then return null.
		RequestConfig.Builder b = RequestConfig.custom()
							.setConnectionRequestTimeout(connectionRequestTimeout)
							.setConnectTimeout(connectTimeout)
							.setResponseTimeout(responseTimeout)
							.setRedirectsEnabled(false);
		
		if (proxy != null) b.setProxy(proxy);
		
		// Config is built per request, so timeout or proxy changes take effect on the next
		// executeMethod call.
		request.setConfig(b.build());
		
	}
	
	private void setHeaders(HttpUriRequestBase request, RequestHeaders headers) {
		// The fixed User-Agent goes first so a caller header of the same name replaces it, since
		// setHeader overwrites instead of adding.
		request.setHeader(HttpHeaders.USER_AGENT, "Heartwood Labs HTTP Client");
		
		if (headers != null) {
			for (Map.Entry<String, String> e : headers.getHeaders().entrySet()) {
				request.setHeader(e.getKey(), e.getValue());
			}
		}
	}
	
	/**
	 * At most one body is attached, by priority: multipart, then URL-encoded form, then raw text.
	 * Parameters holding both form pairs and raw text send only the form, and with none the
	 * request has no body.
	 */
	private void setEntity(HttpUriRequestBase request, RequestParameters parameters) {
		StringEntity stringEntity = null;
		HttpEntity entity = null;
		
		if (!parameters.getMultipartFormDataParameters().isEmpty()) {
			// add multipart component (if present)
			MultipartEntityBuilder b = MultipartEntityBuilder.create();
			b.setCharset(StandardCharsets.UTF_8);
			b.setMode(HttpMultipartMode.EXTENDED);

			// Parts follow HashMap iteration order, not the order they were added.
			for (Map.Entry<String, ContentBody> e : parameters.getMultipartFormDataParameters().entrySet()) {
				b.addPart(e.getKey(), e.getValue());
			}

			entity = b.build();
		} else if (!parameters.getUrlEncodedFormParameters().isEmpty()) {
			// add URL encoded form component (if present)
			entity = new UrlEncodedFormEntity(parameters.getUrlEncodedFormParameters(), StandardCharsets.UTF_8); 
		} else if (!Utility.isEmpty(parameters.getRawParameters())) {
			// add raw parameters (if present)
			stringEntity = new StringEntity(parameters.getRawParameters(), parameters.getRawParametersContentType());
		}

		// The chain above fills at most one of the two, so this only attaches whichever was built.
		if (stringEntity != null) request.setEntity(stringEntity);
		else if (entity != null) request.setEntity(entity);
	}
	
	/**
	 * Close failures are logged at warn and swallowed, so they never replace the value the try
	 * block returned.
	 */
	private void close(CloseableHttpClient client) {
		if (client != null) {
			try {
				client.close();
			} catch (IOException e) {
				log.warn("Unable to close client", e);
			}
		}
	}
	
	// setter methods for timeouts
	public void setConnectionRequestTimeout(int connectionRequestTimeout) {
		// Takes milliseconds; e.g. setResponseTimeout(5000) lets a call wait up to five seconds
		// for response data.
		this.connectionRequestTimeout = Timeout.ofMilliseconds(connectionRequestTimeout);
	}
	
	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = Timeout.ofMilliseconds(connectTimeout);
	}
	
	public void setResponseTimeout(int responseTimeout) {
		this.responseTimeout = Timeout.ofMilliseconds(responseTimeout);
	}
}
