/*
 * Generic envelope that Jackson fills through its setters. isValid is true only when code equals
 * 200 exactly, so a null code, 201 or 404 all count as failure.
 */
package it.talrizo.scp.idp.sdk.model;

/**
 * The identity provider's answer: {"code":..,"message":..,"payload":..}.
 */
public class IdpResponse<T> {
	private Integer code;
	private String message;
	private T payload;
	
	public boolean isValid() {
		return Integer.valueOf(200).equals(code);
	}
	
	public Integer getCode() {
		return code;
	}
	
	public void setCode(Integer code) {
		this.code = code;
	}
	
	public String getMessage() {
		return message;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	public T getPayload() {
		return payload;
	}
	
	public void setPayload(T payload) {
		this.payload = payload;
	}
}
