/*
 * Mutable token bean: the token string plus creation and expiration Dates. The getters return the
 * stored Date objects, so changing one alters this bean.
 */
package it.talrizo.scp.idp.sdk.model;

import java.util.Date;

public class TokenDto {
	private String value;
	private Date creation;
	private Date expiration;
	
	public String getValue() {
		return value;
	}
	
	public void setValue(String value) {
		this.value = value;
	}
	
	public Date getCreation() {
		return creation;
	}
	
	public void setCreation(Date creation) {
		this.creation = creation;
	}
	
	public Date getExpiration() {
		return expiration;
	}
	
	public void setExpiration(Date expiration) {
		this.expiration = expiration;
	}
}
