/*
 * Result of a token check: a validity flag and an expiration. valid stays false until it is set.
 */
package it.talrizo.scp.idp.sdk.model;

import java.util.Date;

public class TokenValidityResponse {
	private boolean valid;
	private Date expiration;
	
	public boolean isValid() {
		return valid;
	}
	
	public void setValid(boolean valid) {
		this.valid = valid;
	}
	
	public Date getExpiration() {
		return expiration;
	}
	
	public void setExpiration(Date expiration) {
		this.expiration = expiration;
	}
}
