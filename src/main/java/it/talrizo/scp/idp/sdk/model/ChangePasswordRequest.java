/*
 * Password-change body holding the account email, current password and new password. It has no
 * setters, so values are fixed by the constructor.
 */
package it.talrizo.scp.idp.sdk.model;

public class ChangePasswordRequest {
	private String email;
	private String oldPassword;
	private String newPassword;
	
	public ChangePasswordRequest(String email, String oldPassword, String newPassword) {
		this.email = email;
		this.oldPassword = oldPassword;
		this.newPassword = newPassword;
	}
	
	public String getEmail() {
		return email;
	}
	
	public String getOldPassword() {
		return oldPassword;
	}
	
	public String getNewPassword() {
		return newPassword;
	}
}
