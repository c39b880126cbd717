/*
 * Exercises IdpManager end to end against one in-memory IdpStubServer on a free local port, shared
 * by all tests. Each test gets a fresh manager holding the m2m credentials. The tests expect calls
 * made without an explicit token to obtain one with those credentials and reuse it until it
 * expires. The stub keeps its users for the whole run, so each test works on its own email
 * address.
 */
package it.talrizo.scp.idp.sdk.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.jsonwebtoken.JwtException;

import it.talrizo.scp.idp.sdk.model.ChangePasswordRequest;
import it.talrizo.scp.idp.sdk.model.DeleteUserRequest;
import it.talrizo.scp.idp.sdk.model.IdpResponse;
import it.talrizo.scp.idp.sdk.model.LoginRequest;
import it.talrizo.scp.idp.sdk.model.LoginResponse;
import it.talrizo.scp.idp.sdk.model.UpdateUserRequest;
import it.talrizo.scp.idp.sdk.model.UserDto;
import it.talrizo.scp.idp.stub.IdpStubServer;

import java.io.IOException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class IdpManagerTest {
	private static final String CLIENT_ID = "client-id";
	/**
	 * The stub turns these bytes into an HMAC key with Keys.hmacShaKeyFor, which rejects keys
	 * under 256 bits. That is why the secret has at least 32 bytes.
	 */
	private static final String SECRET = "test-client-secret-of-32-bytes-at-least";
	private static final String M2M_EMAIL = "m2m@example.com";
	private static final String M2M_PASSWORD = "m2m-password";
	private static IdpStubServer stub;
	private IdpManager idp;
	
	@BeforeAll
	static void startStub() throws IOException {
		// Port 0 picks a free port, and the 3600-second lifetime means no token expires during the
		// shared tests.
		stub = new IdpStubServer(0, CLIENT_ID, SECRET, 3600, M2M_EMAIL, M2M_PASSWORD);
	}
	
	@AfterAll
	static void stopStub() {
		stub.stop();
	}
	
	private static IdpManager manager(IdpStubServer server, String secret) {
		IdpManager manager = new IdpManager("http://127.0.0.1:" + server.getPort(), CLIENT_ID, secret);
		manager.setCredentials(M2M_EMAIL, M2M_PASSWORD);
		return manager;
	}
	
	@BeforeEach
	void setUp() {
		idp = manager(stub, SECRET);
	}
	
	private UserDto createUser(String email) {
		UserDto user = new UserDto();
		user.setEmail(email);
		user.setPassword("old-password");
		user.setName("Ada");
		// Succeeds only once per email, because the stub keeps users across tests; a repeated
		// email gets 409 instead.
		assertEquals(true, idp.createUser(user).getPayload());
		return user;
	}
	
	@Test
	void loginDecodesTheSignedJwtAndRefusesWrongCredentialsOrSecret() {
		createUser("login@example.com");
		IdpResponse<LoginResponse> res = idp.login(new LoginRequest("login@example.com", "old-password"));
		assertEquals(200, res.getCode());
		assertEquals("Ada", res.getPayload().getUser().getName());
		assertTrue(idp.isValid(res.getPayload().getToken().getValue()).getPayload().isValid());
		
		IdpResponse<LoginResponse> wrong = idp.login(new LoginRequest("login@example.com", "wrong"));
		assertEquals(401, wrong.getCode());
		assertNull(wrong.getPayload());
		
		IdpManager otherSecret = new IdpManager("http://127.0.0.1:" + stub.getPort(), CLIENT_ID,
				"another-secret-of-32-bytes-at-least");
		// A manager holding another secret must fail to verify the stub's HS256 signature and
		// throw JwtException rather than return a response.
		assertThrows(JwtException.class, () -> otherSecret.login(new LoginRequest(M2M_EMAIL, M2M_PASSWORD)));
	}
	
	@Test
	void storedTokenIsReusedWhileValidAndRenewedOnceExpired() throws Exception {
		// getToken obtains and stores a token. Getting the same value after userList shows that
		// the call reused it.
		String stored = idp.getToken().getValue();
		assertEquals(200, idp.userList().getCode());
		assertEquals(stored, idp.getToken().getValue());
		
		IdpStubServer shortLived = new IdpStubServer(0, CLIENT_ID, SECRET, 1, M2M_EMAIL, M2M_PASSWORD);
		try {
			IdpManager manager = manager(shortLived, SECRET);
			String first = manager.getToken().getValue();
			// Sleeps until 100 ms past the stored expiration. The stub rounds expiration up to
			// whole seconds, so with a one-second lifetime this waits about 1.1 to 2.1 s.
			Thread.sleep(manager.getToken().getExpiration().getTime() - System.currentTimeMillis() + 100);
			assertEquals(200, manager.userList().getCode());
			// The expired token must have been replaced by a fresh one during userList.
			assertNotEquals(first, manager.getToken().getValue());
		} finally {
			shortLived.stop();
		}
	}
	
	@Test
	void isValidAndLogout() {
		String token = idp.getToken().getValue();
		assertTrue(idp.isValid().getPayload().isValid());
		assertFalse(idp.isValid("unknown-token").getPayload().isValid());
		
		// Logout with no argument uses the stored token. Afterwards getToken must be null and the
		// server must reject the old value.
		assertEquals(200, idp.logout().getCode());
		assertNull(idp.getToken());
		assertFalse(idp.isValid(token).getPayload().isValid());
	}
	
	@Test
	void createGetAndListUsers() {
		// Creates the user, then submits the same object again and expects 409 for the taken
		// email.
		assertEquals(409, idp.createUser(createUser("list@example.com")).getCode());
		
		IdpResponse<UserDto> user = idp.getUser("list@example.com");
		assertEquals("Ada", user.getPayload().getName());
		// The returned user must carry no password.
		assertNull(user.getPayload().getPassword());
		assertEquals(404, idp.getUser("nobody@example.com").getCode());
		// The slash and question mark would break the request path, so getUser must encode them.
		// The stub URL-decodes that path segment before the lookup.
		createUser("sales/eu?@example.com");
		assertEquals("sales/eu?@example.com", idp.getUser("sales/eu?@example.com").getPayload().getEmail());
		
		assertTrue(idp.userList().getPayload().stream().anyMatch(u -> u.getEmail().equals("list@example.com")));
	}
	
	@Test
	void updateAndDeleteUser() {
		createUser("update@example.com");
		assertEquals(true, idp.updateUser(new UpdateUserRequest("update@example.com", "Grace", "Hopper")).getPayload());
		assertEquals("Hopper", idp.getUser("update@example.com").getPayload().getSurname());
		
		assertEquals(true, idp.deleteUser(new DeleteUserRequest("update@example.com")).getPayload());
		assertEquals(404, idp.getUser("update@example.com").getCode());
	}
	
	@Test
	void changePasswordNeedsTheOldOne() {
		createUser("password@example.com");
		assertEquals(401, idp.changePassword(new ChangePasswordRequest("password@example.com", "wrong", "new")).getCode());
		assertEquals(200, idp.changePassword(new ChangePasswordRequest("password@example.com", "old-password", "new")).getCode());
		assertEquals(200, idp.login(new LoginRequest("password@example.com", "new")).getCode());
	}
	
	@Test
	void status() {
		// Without setCredentials, status must still succeed; the stub answers /api/status/info
		// before any token check.
		IdpResponse<Boolean> res = new IdpManager("http://127.0.0.1:" + stub.getPort(), CLIENT_ID, SECRET).status();
		assertEquals(200, res.getCode());
		assertEquals(true, res.getPayload());
	}
	
	@Test
	void unreachableServerGivesAnEmptyResult() throws IOException {
		// Nothing listens on this port. Every call, even with an explicit token, must return a
		// response whose isValid is false instead of throwing.
		IdpManager down = new IdpManager("http://127.0.0.1:" + HttpClientTest.closedPort(), CLIENT_ID, SECRET);
		assertFalse(down.status().isValid());
		assertFalse(down.isValid("token").isValid());
		assertFalse(down.userList("token").isValid());
		assertFalse(down.getUser("user@example.com", "token").isValid());
		assertFalse(down.createUser(new UserDto(), "token").isValid());
		assertFalse(down.updateUser(new UpdateUserRequest("user@example.com", "Ada", "Lovelace"), "token").isValid());
		assertFalse(down.deleteUser(new DeleteUserRequest("user@example.com"), "token").isValid());
		assertFalse(down.changePassword(new ChangePasswordRequest("user@example.com", "old", "new"), "token").isValid());
	}
}
