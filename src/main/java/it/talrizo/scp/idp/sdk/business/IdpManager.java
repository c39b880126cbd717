/*
 * Calls an identity service's machine-to-machine API through HttpClient and wraps each answer in a
 * fresh IdpResponse. Each operation builds a path from a constant and usually the client id, and
 * sends a bearer token and a JSON body where needed. Its handler parses the envelope, and the
 * code, message and payload are copied into the result. Login and logout answers carry a JWT that
 * is verified with the client secret and split into a TokenDto and a UserDto. One stored token is
 * shared: setCredentials logs in, the user operations without a token argument first refresh it
 * through m2mLogin, and a valid logout clears it.
 */
package it.talrizo.scp.idp.sdk.business;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;

import it.talrizo.scp.idp.sdk.business.HttpClient.HttpMethod;
import it.talrizo.scp.idp.sdk.common.Utility;
import it.talrizo.scp.idp.sdk.model.ChangePasswordRequest;
import it.talrizo.scp.idp.sdk.model.DeleteUserRequest;
import it.talrizo.scp.idp.sdk.model.IdpResponse;
import it.talrizo.scp.idp.sdk.model.LoginRequest;
import it.talrizo.scp.idp.sdk.model.LoginResponse;
import it.talrizo.scp.idp.sdk.model.TokenDto;
import it.talrizo.scp.idp.sdk.model.TokenValidityResponse;
import it.talrizo.scp.idp.sdk.model.UpdateUserRequest;
import it.talrizo.scp.idp.sdk.model.UserDto;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpHeaders;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;

public class IdpManager {
	/* constants */
	private final String LOGIN = "/api/m2m/login";
	private final String LOGOUT = "/api/m2m/logout";
	private final String IS_VALID = "/api/m2m/isValid";
	private final String USER_LIST = "/api/m2m/userList";
	private final String USER = "/api/m2m/user";
	private final String UPDATE_PASSWORD = "/api/m2m/user/updatePassword";
	/**
	 * STATUS is the only path used without the client id, and status() sends no Authorization
	 * header.
	 */
	private final String STATUS = "/api/status/info";
	
	/* configuration */
	private String clientId;
	private String clientSecret;
	/**
	 * Set only by login with saveToken true and a valid result, cleared by a valid logout, and
	 * read by every overload without a token argument.
	 */
	private TokenDto token;
	private HttpClient client;
	/**
	 * Both credentials must be non-null for m2mLogin to do anything.
	 */
	private String m2mEmail;
	private String m2mPassword;
	
	public IdpManager(String baseUrl, String clientId, String clientSecret) {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.client = new HttpClient(baseUrl);
	}
	
	/**
	 * Stores the credentials and logs in at once; a failed login leaves token as it was.
	 */
	public void setCredentials(String email, String password) {
		this.m2mEmail = email;
		this.m2mPassword = password;
		
		m2mLogin();
	}
	
	/**
	 * Logs in only when both credentials are set and token is null or its expiration lies before
	 * now. A token expiring at 10:00 checked at 10:00:01 is replaced; checked at 09:59 it is
	 * reused. The login result is not checked here.
	 */
	private void m2mLogin() {
		if ((m2mEmail != null) && (m2mPassword != null) && 
				(token == null || token.getExpiration().before(new Date()))) {
			LoginRequest request = new LoginRequest(m2mEmail, m2mPassword);
			login(request, true);
		}
	}
	
	/* response handlers */
	
	private static IdpResponse<String> handleJwtResponse(ClassicHttpResponse response) throws IOException, ParseException {		
		// Unlike HttpClient's shared handlers, these read the body for any status code, so error
		// envelopes from the service are parsed too.
		HttpEntity entity = response.getEntity();
		String json = EntityUtils.toString(entity, StandardCharsets.UTF_8);
		return Utility.jsonToIdpResponse(json, String.class);
	}
	
	private static IdpResponse<Boolean> handleBooleanResponse(ClassicHttpResponse response) throws IOException, ParseException {		
		HttpEntity entity = response.getEntity();
		String json = EntityUtils.toString(entity, StandardCharsets.UTF_8);
		return Utility.jsonToIdpResponse(json, Boolean.class);
	}
	
	/**
	 * Turns the JWT envelope of login or logout into a LoginResponse while keeping the service's
	 * code and message.
	 */
	private IdpResponse<LoginResponse> buildLoginResponse(IdpResponse<String> idpResponse) {
		IdpResponse<LoginResponse> res = new IdpResponse<LoginResponse>();
		
		// A null envelope, as after a failed call, gives a result with no code, message or
		// payload.
		if (idpResponse == null) return res;
		
		res.setCode(idpResponse.getCode());
		res.setMessage(idpResponse.getMessage());
		
		String jwtsToken = idpResponse.getPayload();
		
		// A response with no JWT, such as an error, keeps code and message but leaves the payload
		// null.
		if (jwtsToken == null) return res;
		
		// jjwt throws on a bad signature or a past expiry, and nothing here catches it, so the
		// exception reaches the caller of login or logout.
		Jws<Claims> claimsJws = TokenManager.parseJws(jwtsToken, clientSecret);
		
		// The JWT's iat and exp become the token's creation and expiration, and that expiration is
		// what m2mLogin compares with now.
		Map<String, Object> userMap = claimsJws.getBody().get("user", Map.class);
		String tokenValue = claimsJws.getBody().get("token", String.class);
		Date issuedAt = claimsJws.getBody().getIssuedAt();
		Date expiration = claimsJws.getBody().getExpiration();
		
		// decode token
		TokenDto token = new TokenDto();
		token.setValue(tokenValue);
		token.setCreation(issuedAt);
		token.setExpiration(expiration);
				
		// decode user
		UserDto user = Utility.mapToBean(userMap, UserDto.class);
		
		res.setPayload(new LoginResponse(token, user));
		
		return res;
	}
		
	/* main methods */
	
	public IdpResponse<LoginResponse> login(LoginRequest request) {
		// Does not store the token; use the two-argument form with true for that.
		return login(request, false);
	}
	
	public IdpResponse<LoginResponse> login(LoginRequest request, boolean saveToken) {
		// E.g. clientId "abc" gives "/api/m2m/login/abc".
		String url = LOGIN + "/" + clientId;
		
		// The request is sent as JSON text with an explicit application/json Content-Type header.
		IdpResponse<String> idpResponse = client.executeMethod(HttpMethod.POST, url, 
				new RequestHeaders().add(HttpHeaders.CONTENT_TYPE, "application/json"), 
				new RequestParameters().setRawParameters(Utility.beanToJson(request)), 
				IdpManager::handleJwtResponse);
		
		IdpResponse<LoginResponse> res = buildLoginResponse(idpResponse);
		
		// Only a result accepted by isValid() with a payload replaces the stored token, copied
		// field by field into a new TokenDto.
		if (saveToken && res.isValid() && res.getPayload() != null) {
			token = new TokenDto();
			token.setValue(res.getPayload().getToken().getValue());
			token.setCreation(res.getPayload().getToken().getCreation());
			token.setExpiration(res.getPayload().getToken().getExpiration());
		}
		
		return res;
	}
	
	public IdpResponse<LoginResponse> logout() {
		// Uses the stored token directly, without calling m2mLogin first.
		return logout(token.getValue());
	}
	
	public IdpResponse<LoginResponse> logout(String token) {
		// A PUT with no body; only the bearer header identifies the session to end.
		String url = LOGOUT + "/" + clientId;
		
		IdpResponse<String> idpResponse = client.executeMethod(HttpMethod.PUT, url, 
				new RequestHeaders().add(HttpHeaders.AUTHORIZATION, "Bearer " + token), 
				null, IdpManager::handleJwtResponse);
		
		IdpResponse<LoginResponse> res = buildLoginResponse(idpResponse);
		
		// Clears the stored token on success even when the token passed in was a different one, so
		// the next refreshing call logs in again.
		if (res.isValid()) {
			this.token = null;
		}
		
		return res;
	}
	
	public IdpResponse<TokenValidityResponse> isValid() {
		// Reads the stored token as is, without calling m2mLogin first.
		return isValid(token.getValue());
	}
	
	/**
	 * A GET with no client id in the path; the body is parsed for any status into a
	 * TokenValidityResponse envelope.
	 */
	public IdpResponse<TokenValidityResponse> isValid(String token) {		
		IdpResponse<TokenValidityResponse> res = new IdpResponse<TokenValidityResponse>();
		
		// executeMethod returns null on transport failure; the result is then left empty, with no
		// code or message, here and in the methods below.
		IdpResponse<TokenValidityResponse> idpResponse = client.executeMethod(HttpMethod.GET, IS_VALID, 
				new RequestHeaders().add(HttpHeaders.AUTHORIZATION, "Bearer " + token), 
				null, response -> {
					HttpEntity entity = response.getEntity();
					String json = EntityUtils.toString(entity, StandardCharsets.UTF_8);
					return Utility.jsonToIdpResponse(json, TokenValidityResponse.class);
				}); 
		
		if (idpResponse == null) return res;
		
		res.setCode(idpResponse.getCode());
		res.setMessage(idpResponse.getMessage());
		res.setPayload(idpResponse.getPayload());
		
		return res;
	}
	
	public IdpResponse<List<UserDto>> userList() {
		// Refreshes the stored token before it is read on the next line.
		m2mLogin();
		return userList(token.getValue());
	}
	
	public IdpResponse<List<UserDto>> userList(String token) {		
		IdpResponse<List<UserDto>> res = new IdpResponse<List<UserDto>>();
		
		// E.g. clientId "abc" gives "/api/m2m/userList/abc".
		String url = USER_LIST + "/" + clientId;
		
		IdpResponse<List<UserDto>> idpResponse = client.executeMethod(HttpMethod.GET, url, 
				new RequestHeaders().add(HttpHeaders.AUTHORIZATION, "Bearer " + token), 
				null, response -> {
					HttpEntity entity = response.getEntity();
					String json = EntityUtils.toString(entity, StandardCharsets.UTF_8);
					// The payload is parsed as a list of UserDto.
					return Utility.jsonToIdpResponseList(json, UserDto.class);
				});
		
		if (idpResponse == null) return res;
		
		res.setCode(idpResponse.getCode());
		res.setMessage(idpResponse.getMessage());
		res.setPayload(idpResponse.getPayload());
		
		return res;
	}
	
	public IdpResponse<UserDto> getUser(String email) {
		m2mLogin();
		return getUser(email, token.getValue());
	}
	
	public IdpResponse<UserDto> getUser(String email, String token) {		
		IdpResponse<UserDto> res = new IdpResponse<UserDto>();
		
		// The email is one percent-encoded path segment; URLEncoder's "+" stands for a space.
		String url = USER + "/" + clientId + "/" + URLEncoder.encode(email, StandardCharsets.UTF_8).replace("+", "%20");
		
		// A GET carrying the email in the path instead of a body.
		IdpResponse<UserDto> idpResponse = client.executeMethod(HttpMethod.GET, url, 
				new RequestHeaders().add(HttpHeaders.AUTHORIZATION, "Bearer " + token), 
				null, response -> {
					HttpEntity entity = response.getEntity();
					String json = EntityUtils.toString(entity, StandardCharsets.UTF_8);
					return Utility.jsonToIdpResponse(json, UserDto.class);
				}); 
		
		if (idpResponse == null) return res;
		
		res.setCode(idpResponse.getCode());
		res.setMessage(idpResponse.getMessage());
		res.setPayload(idpResponse.getPayload());
		
		return res;
	}
	
	public IdpResponse<Boolean> createUser(UserDto user) {
		m2mLogin();
		return createUser(user, token.getValue());
	}
	
	/**
	 * Create, update and delete share one path, "/api/m2m/user/" plus the client id; only the verb
	 * tells them apart (POST, PUT, DELETE).
	 */
	public IdpResponse<Boolean> createUser(UserDto user, String token) {		
		IdpResponse<Boolean> res = new IdpResponse<Boolean>();
		
		String url = USER + "/" + clientId;
		
		IdpResponse<Boolean> idpResponse = client.executeMethod(HttpMethod.POST, url, 
				new RequestHeaders()
					.add(HttpHeaders.AUTHORIZATION, "Bearer " + token)
					.add(HttpHeaders.CONTENT_TYPE, "application/json"), 
				new RequestParameters().setRawParameters(Utility.beanToJson(user)), 
				IdpManager::handleBooleanResponse);
		
		if (idpResponse == null) return res;
		
		res.setCode(idpResponse.getCode());
		res.setMessage(idpResponse.getMessage());
		res.setPayload(idpResponse.getPayload());
		
		return res;
	}
	
	public IdpResponse<Boolean> updateUser(UpdateUserRequest request) {
		m2mLogin();
		return updateUser(request, token.getValue());
	}
	
	public IdpResponse<Boolean> updateUser(UpdateUserRequest request, String token) {		
		IdpResponse<Boolean> res = new IdpResponse<Boolean>();
		
		String url = USER + "/" + clientId;
		
		IdpResponse<Boolean> idpResponse = client.executeMethod(HttpMethod.PUT, url, 
				new RequestHeaders()
				.add(HttpHeaders.AUTHORIZATION, "Bearer " + token)
				.add(HttpHeaders.CONTENT_TYPE, "application/json"), 
				new RequestParameters().setRawParameters(Utility.beanToJson(request)), 
				IdpManager::handleBooleanResponse);
		
		if (idpResponse == null) return res;
		
		res.setCode(idpResponse.getCode());
		res.setMessage(idpResponse.getMessage());
		res.setPayload(idpResponse.getPayload());
		
		return res;
	}
	
	public IdpResponse<Boolean> deleteUser(DeleteUserRequest request) {
		m2mLogin();
		return deleteUser(request, token.getValue());
	}
	
	public IdpResponse<Boolean> deleteUser(DeleteUserRequest request, String token) {		
		IdpResponse<Boolean> res = new IdpResponse<Boolean>();
		
		String url = USER + "/" + clientId;
		
		// The JSON body is attached to this DELETE the same way as for PUT and POST.
		IdpResponse<Boolean> idpResponse = client.executeMethod(HttpMethod.DELETE, url, 
				new RequestHeaders()
				.add(HttpHeaders.AUTHORIZATION, "Bearer " + token)
				.add(HttpHeaders.CONTENT_TYPE, "application/json"), 
				new RequestParameters().setRawParameters(Utility.beanToJson(request)), 
				IdpManager::handleBooleanResponse);
		
		if (idpResponse == null) return res;
		
		res.setCode(idpResponse.getCode());
		res.setMessage(idpResponse.getMessage());
		res.setPayload(idpResponse.getPayload());
		
		return res;
	}
	
	public IdpResponse<Boolean> changePassword(ChangePasswordRequest request) {
		m2mLogin();
		return changePassword(request, token.getValue());
	}
	
	public IdpResponse<Boolean> changePassword(ChangePasswordRequest request, String token) {		
		IdpResponse<Boolean> res = new IdpResponse<Boolean>();
		
		// E.g. clientId "abc" gives "/api/m2m/user/updatePassword/abc".
		String url = UPDATE_PASSWORD + "/" + clientId;
		
		IdpResponse<Boolean> idpResponse = client.executeMethod(HttpMethod.PUT, url, 
				new RequestHeaders()
				.add(HttpHeaders.AUTHORIZATION, "Bearer " + token)
				.add(HttpHeaders.CONTENT_TYPE, "application/json"), 
				new RequestParameters().setRawParameters(Utility.beanToJson(request)), 
				IdpManager::handleBooleanResponse);
		
		if (idpResponse == null) return res;
		
		res.setCode(idpResponse.getCode());
		res.setMessage(idpResponse.getMessage());
		res.setPayload(idpResponse.getPayload());
		
		return res;
	}
	
	/**
	 * Sends no headers, no body and no login; the envelope's payload is read as a Boolean.
	 */
	public IdpResponse<Boolean> status() {		
		IdpResponse<Boolean> res = new IdpResponse<Boolean>();
		
		IdpResponse<Boolean> idpResponse = client.executeMethod(HttpMethod.GET, STATUS, 
				null, null,
				IdpManager::handleBooleanResponse);
		
		if (idpResponse == null) return res;
		
		res.setCode(idpResponse.getCode());
		res.setMessage(idpResponse.getMessage());
		res.setPayload(idpResponse.getPayload());
		
		return res;
	}
	
	/**
	 * Returns the stored object itself, null before a saved login or after a valid logout.
	 */
	public TokenDto getToken() {
		return token;
	}
}
