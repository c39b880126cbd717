/*
 * Update body naming the user by email and giving the new name and surname. It carries no password
 * and has no setters.
 */
package it.talrizo.scp.idp.sdk.model;

public class UpdateUserRequest {
	private String email;
	private String name;
	private String surname;
	
	public UpdateUserRequest(String email, String name, String surname) {
		this.email = email;
		this.name = name;
		this.surname = surname;
	}
	
	public String getEmail() {
		return email;
	}
	
	public String getName() {
		return name;
	}
	
	public String getSurname() {
		return surname;
	}
}
