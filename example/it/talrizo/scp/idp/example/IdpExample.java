/*
 * Runs one pass of the identity-provider client against a live server. It builds an IdpManager
 * from the five command-line arguments and sets the m2m credentials on it. It then creates a user,
 * fetches it, lists all users, and logs that user in. The token from the login goes to isValid and
 * then to logout, and the user is deleted. Each response's code, message and JSON payload are
 * printed.
 */
package it.talrizo.scp.idp.example;

import it.talrizo.scp.idp.sdk.business.IdpManager;
import it.talrizo.scp.idp.sdk.common.Utility;
import it.talrizo.scp.idp.sdk.model.DeleteUserRequest;
import it.talrizo.scp.idp.sdk.model.IdpResponse;
import it.talrizo.scp.idp.sdk.model.LoginRequest;
import it.talrizo.scp.idp.sdk.model.LoginResponse;
import it.talrizo.scp.idp.sdk.model.UserDto;

/**
 * Arguments: base URL, client id, client secret, m2m email, m2m password.
 */
public class IdpExample {
	public static void main(String[] args) {
		IdpManager idp = new IdpManager(args[0], args[1], args[2]);
		idp.setCredentials(args[3], args[4]);
		print("status", idp.status());
		
		UserDto user = new UserDto();
		user.setEmail("ada@example.com");
		user.setPassword("ada-password");
		user.setName("Ada");
		user.setSurname("Lovelace");
		print("createUser", idp.createUser(user));
		print("getUser", idp.getUser(user.getEmail()));
		print("userList", idp.userList());
		
		IdpResponse<LoginResponse> login = idp.login(new LoginRequest(user.getEmail(), user.getPassword()));
		print("login", login);
		String token = login.getPayload().getToken().getValue();
		print("isValid", idp.isValid(token));
		print("logout", idp.logout(token));
		print("deleteUser", idp.deleteUser(new DeleteUserRequest(user.getEmail())));
	}
	
	private static void print(String call, IdpResponse<?> res) {
		// beanToJson writes a null payload as the text null, and throws IllegalArgumentException
		// if Jackson cannot serialise the payload.
		System.out.println(call + ": " + res.getCode() + " " + res.getMessage() + " " + Utility.beanToJson(res.getPayload()));
	}
}
