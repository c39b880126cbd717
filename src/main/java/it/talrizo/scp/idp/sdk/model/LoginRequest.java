/*
 * Login credentials, an email and a password, fixed by the constructor and read through getters.
 */
package it.talrizo.scp.idp.sdk.model;

public class LoginRequest {
	private String email;
	private String password;
	
	public LoginRequest(String email, String password) {
		this.email = email;
		this.password = password;
	}
	
	public String getEmail() {
		return email;
	}
	
	public String getPassword() {
		return password;
	}
}
