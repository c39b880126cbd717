/*
 * Login result pairing the issued token with the user it belongs to.
 */
package it.talrizo.scp.idp.sdk.model;

public class LoginResponse {
	private TokenDto token;
	private UserDto user;
	
	public LoginResponse(TokenDto token, UserDto user) {
		this.token = token;
		this.user = user;
	}
	
	public TokenDto getToken() {
		return token;
	}
	
	public UserDto getUser() {
		return user;
	}
}
