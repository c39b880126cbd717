/*
 * Verifies a signed JWT with an HMAC key made from the secret's UTF-8 bytes and returns its
 * claims; jjwt throws if the format, signature or expiry check fails.
 */
package it.talrizo.scp.idp.sdk.business;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;

import javax.crypto.SecretKey;

public class TokenManager {
	public static Jws<Claims> parseJws(String jwtsToken, String clientSecret) {
		SecretKey key = Keys.hmacShaKeyFor(clientSecret.getBytes(StandardCharsets.UTF_8));	
		
		return Jwts.parserBuilder()
			      .setSigningKey(key)
			      .build()
			      .parseClaimsJws(jwtsToken);
	}
}
