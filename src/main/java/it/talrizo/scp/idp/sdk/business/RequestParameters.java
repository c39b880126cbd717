/*
 * Collects the parts of a request that HttpClient.executeMethod turns into a query string and at
 * most one body. Each add and set method returns this, so calls chain. Query and form pairs keep
 * order and duplicates, while multipart parts are keyed by name, so adding a name again replaces
 * its part. The getters return the live collections, whose emptiness HttpClient checks to choose
 * the body.
 */
package it.talrizo.scp.idp.sdk.business;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hc.client5.http.entity.mime.ContentBody;
import org.apache.hc.client5.http.entity.mime.FileBody;
import org.apache.hc.client5.http.entity.mime.StringBody;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.message.BasicNameValuePair;

public class RequestParameters {
	private List<NameValuePair> queryStringParameters;
	/**
	 * HashMap: a later put with the same name wins, and part order is not kept.
	 */
	private Map<String, ContentBody> multipartFormDataParameters;
	private List<NameValuePair> urlEncodedFormParameters;
	/**
	 * Null until set; HttpClient sends it only when no multipart or form parameters exist.
	 */
	private String rawParameters;
	private ContentType rawParametersContentType;
	
	public RequestParameters() {
		queryStringParameters = new ArrayList<>();
		multipartFormDataParameters = new HashMap<>();
		urlEncodedFormParameters = new ArrayList<>();	
	}
	
	/*
	 * add methods
	 */
	
	public RequestParameters addQueryStringParameter(String name, String value) {
		// Duplicate names are kept; a=1 then a=2 yields "a=1&a=2".
		queryStringParameters.add(new BasicNameValuePair(name, value));
		return this;
	}
	
	public RequestParameters addMultipartFormDataParameter(String name, File file) {
		// FileBody with no type uses the library's default binary content type and the file's own
		// name.
		multipartFormDataParameters.put(name, new FileBody(file));
		return this;
	}
	
	public RequestParameters addMultipartFormDataParameter(String name, File file, ContentType contentType) {
		multipartFormDataParameters.put(name, new FileBody(file, contentType));
		return this;
	}
	
	public RequestParameters addMultipartFormDataParameter(String name, File file, ContentType contentType, String fileName) {
		multipartFormDataParameters.put(name, new FileBody(file, contentType, fileName));
		return this;
	}
	
	public RequestParameters addMultipartFormDataParameter(String name, String text, ContentType contentType) {
		multipartFormDataParameters.put(name, new StringBody(text, contentType));
		return this;
	}
	
	/**
	 * Adds one pair per call despite the plural name; pairs become the body, not the query string.
	 */
	public RequestParameters addUrlEncodedFormParameters(String name, String value) {
		urlEncodedFormParameters.add(new BasicNameValuePair(name, value));
		return this;
	}
	
	public RequestParameters setRawParameters(String rawParameters) {
		this.rawParameters = rawParameters;
		// Plain text in UTF-8 is used even for JSON bodies; the Content-Type header callers set
		// separately is what names the type.
		this.rawParametersContentType = ContentType.DEFAULT_TEXT.withCharset(StandardCharsets.UTF_8);
		return this;
	}
	
	/**
	 * Lets the caller name the body's type, e.g. ContentType.APPLICATION_JSON, instead of the
	 * UTF-8 text default.
	 */
	public RequestParameters setRawParameters(String rawParameters, ContentType contentType) {
		this.rawParameters = rawParameters;
		this.rawParametersContentType = contentType;
		return this;
	}
	
	/*
	 * getter methods
	 */
	
	public List<NameValuePair> getQueryStringParameters() {
		// Live list: adding to it after the getter is called still changes the request.
		return queryStringParameters;
	}

	public Map<String, ContentBody> getMultipartFormDataParameters() {
		return multipartFormDataParameters;
	}

	public List<NameValuePair> getUrlEncodedFormParameters() {
		return urlEncodedFormParameters;
	}

	public String getRawParameters() {
		return rawParameters;
	}
	
	public ContentType getRawParametersContentType() {
		return rawParametersContentType;
	}
}
