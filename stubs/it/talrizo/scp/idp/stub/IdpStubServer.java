/*
 * STAND-IN for the identity provider, not the real server: a plain in-memory HTTP server on
 * 127.0.0.1 that answers the paths IdpManager calls, so the library runs end to end in the tests
 * and the README's example. Nothing it holds outlives the process.
 */
package it.talrizo.scp.idp.stub;

import it.talrizo.scp.idp.sdk.common.Utility;
import it.talrizo.scp.idp.sdk.model.TokenValidityResponse;
import it.talrizo.scp.idp.sdk.model.UserDto;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.crypto.SecretKey;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.security.Keys;

public class IdpStubServer {
	private static class Answer extends RuntimeException {
		private final int code;
		
		Answer(int code, String message) {
			super(message);
			this.code = code;
		}
	}
	
	private static class Session {
		private final UserDto user;
		private final Date issued;
		private final Date expiration;
		
		Session(UserDto user, Date issued, Date expiration) {
			this.user = user;
			this.issued = issued;
			this.expiration = expiration;
		}
	}
	
	private final String clientId;
	private final SecretKey key;
	private final long lifetimeSeconds;
	private final Map<String, UserDto> users = new LinkedHashMap<>();
	private final Map<String, Session> sessions = new LinkedHashMap<>();
	private final HttpServer server;
	
	public IdpStubServer(int port, String clientId, String clientSecret, long lifetimeSeconds, String m2mEmail,
			String m2mPassword) throws IOException {
		this.clientId = clientId;
		this.key = Keys.hmacShaKeyFor(clientSecret.getBytes(StandardCharsets.UTF_8));
		this.lifetimeSeconds = lifetimeSeconds;
		UserDto m2m = new UserDto();
		m2m.setEmail(m2mEmail);
		m2m.setPassword(m2mPassword);
		users.put(m2mEmail, m2m);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api", this::handle);
		server.start();
	}
	
	/**
	 * Arguments, each with a default: port, client id, client secret, token lifetime in seconds,
	 * m2m email, m2m password.
	 */
	public static void main(String[] args) throws IOException {
		String[] a = { "8080", "client-id", "stand-in-client-secret-of-32-bytes-at-least", "3600",
				"m2m@example.com", "m2m-password" };
		System.arraycopy(args, 0, a, 0, Math.min(args.length, a.length));
		IdpStubServer s = new IdpStubServer(Integer.parseInt(a[0]), a[1], a[2], Long.parseLong(a[3]), a[4], a[5]);
		System.out.println("Stand-in identity provider on http://127.0.0.1:" + s.getPort());
	}
	
	public int getPort() {
		return server.getAddress().getPort();
	}
	
	public void stop() {
		server.stop(0);
	}
	
	private synchronized void handle(HttpExchange ex) throws IOException {
		Map<String, Object> res = new LinkedHashMap<>();
		try {
			Object payload = route(ex);
			res.put("code", 200);
			res.put("message", "OK");
			res.put("payload", payload);
		} catch (Answer a) {
			res.put("code", a.code);
			res.put("message", a.getMessage());
		} catch (RuntimeException e) {
			res.put("code", 400);
			res.put("message", "Bad request");
		}
		byte[] body = Utility.beanToJson(res).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders((Integer) res.get("code"), body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
	
	private Object route(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path.equals("/api/status/info")) return true;
		if (path.equals("/api/m2m/isValid")) {
			Session s = sessions.get(bearer(ex));
			TokenValidityResponse v = new TokenValidityResponse();
			v.setValid(live(s));
			v.setExpiration(s == null ? null : s.expiration);
			return v;
		}
		
		// /api/m2m/{op}/{clientId}[/{email}] or /api/m2m/user/updatePassword/{clientId}
		String[] p = ex.getRequestURI().getRawPath().split("/");
		if (p.length < 5 || !p[2].equals("m2m")) throw new Answer(404, "Not found");
		String op = ex.getRequestMethod() + " " + p[3];
		int id = 4;
		if (p[3].equals("user") && p[4].equals("updatePassword")) {
			op = ex.getRequestMethod() + " updatePassword";
			id = 5;
		}
		if (p.length <= id || !p[id].equals(clientId)) throw new Answer(401, "Unknown client id");
		
		if (op.equals("POST login")) {
			Map<String, Object> b = body(ex);
			UserDto u = users.get(b.get("email"));
			if (u == null || !u.getPassword().equals(b.get("password"))) throw new Answer(401, "Wrong credentials");
			long now = System.currentTimeMillis();
			// rounded up to whole seconds, as the JWT carries them
			Date expiration = new Date((now + lifetimeSeconds * 1000 + 999) / 1000 * 1000);
			String token = UUID.randomUUID().toString();
			sessions.put(token, new Session(u, new Date(now), expiration));
			return jwt(token);
		}
		String token = bearer(ex);
		Session s = sessions.get(token);
		if (!live(s)) throw new Answer(401, "Invalid token");
		
		switch (op) {
		case "PUT logout":
			String jwt = jwt(token);
			sessions.remove(token);
			return jwt;
		case "GET userList":
			return users.values().stream().map(IdpStubServer::withoutPassword).collect(Collectors.toList());
		case "GET user":
			return withoutPassword(user(p.length > 5 ? URLDecoder.decode(p[5], StandardCharsets.UTF_8) : null));
		case "POST user":
			UserDto u = Utility.mapToBean(body(ex), UserDto.class);
			if (users.containsKey(u.getEmail())) throw new Answer(409, "Email already taken");
			users.put(u.getEmail(), u);
			return true;
		case "PUT user":
			Map<String, Object> b = body(ex);
			UserDto updated = user(b.get("email"));
			updated.setName((String) b.get("name"));
			updated.setSurname((String) b.get("surname"));
			return true;
		case "DELETE user":
			users.remove(user(body(ex).get("email")).getEmail());
			return true;
		case "PUT updatePassword":
			Map<String, Object> c = body(ex);
			UserDto changed = user(c.get("email"));
			if (!changed.getPassword().equals(c.get("oldPassword"))) throw new Answer(401, "Wrong password");
			changed.setPassword((String) c.get("newPassword"));
			return true;
		default:
			throw new Answer(404, "Not found");
		}
	}
	
	private String jwt(String token) {
		Session s = sessions.get(token);
		return Jwts.builder()
				.claim("user", withoutPassword(s.user))
				.claim("token", token)
				.setIssuedAt(s.issued)
				.setExpiration(s.expiration)
				.signWith(key, SignatureAlgorithm.HS256)
				.compact();
	}
	
	private static boolean live(Session s) {
		return s != null && s.expiration.after(new Date());
	}
	
	private UserDto user(Object email) {
		UserDto u = users.get(email);
		if (u == null) throw new Answer(404, "Unknown user");
		return u;
	}
	
	private static UserDto withoutPassword(UserDto u) {
		UserDto c = new UserDto();
		c.setEmail(u.getEmail());
		c.setName(u.getName());
		c.setSurname(u.getSurname());
		return c;
	}
	
	private static String bearer(HttpExchange ex) {
		String h = ex.getRequestHeaders().getFirst("Authorization");
		return h == null ? "" : h.replaceFirst("^Bearer ", "");
	}
	
	private static Map<String, Object> body(HttpExchange ex) throws IOException {
		Map<String, Object> b = Utility.jsonToMap(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		if (b == null) throw new Answer(400, "Unreadable body");
		return b;
	}
}
