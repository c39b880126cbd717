/*
 * Mutable user bean that Jackson reads and writes through its getters and setters. With the
 * default mapper settings, a null field such as an absent password is written as JSON null, not
 * omitted.
 */
package it.talrizo.scp.idp.sdk.model;

public class UserDto {
	private String email;
	private String password;
	private String name;
	private String surname;
	
	public String getEmail() {
		return email;
	}
	
	public void setEmail(String email) {
		this.email = email;
	}
	
	public String getPassword() {
		return password;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getSurname() {
		return surname;
	}
	
	public void setSurname(String surname) {
		this.surname = surname;
	}
}
