/*
 * Names by email the user to delete; it has no setter.
 */
package it.talrizo.scp.idp.sdk.model;

public class DeleteUserRequest {
	private String email;
	
	public DeleteUserRequest(String email) {
		this.email = email;
	}
	
	public String getEmail() {
		return email;
	}
}
