/*
 * Converts between JSON text, maps and beans through one shared Jackson ObjectMapper. The two
 * response readers build IdpResponse<T> or IdpResponse<List<T>> at run time from a payload class,
 * so callers get a typed payload despite erasure.
 */
package it.talrizo.scp.idp.sdk.common;

import it.talrizo.scp.idp.sdk.model.IdpResponse;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

/**
 * JSON helpers on one shared Jackson mapper; properties a bean lacks are ignored.
 */
public class Utility {
	private static final ObjectMapper mapper = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}
	
	/**
	 * Returns null when the text is not a JSON object.
	 */
	public static Map<String, Object> jsonToMap(String json) {
		try {
			return mapper.readValue(json, new TypeReference<Map<String, Object>>() {});
		} catch (JsonProcessingException e) {
			return null;
		}
	}
	
	public static <T> IdpResponse<T> jsonToIdpResponse(String json, Class<T> payloadClass) throws IOException {
		// Example: with payloadClass Boolean, {"code":200,"payload":true} reads as an
		// IdpResponse<Boolean> holding true. Malformed JSON throws IOException.
		return mapper.readValue(json, mapper.getTypeFactory().constructParametricType(IdpResponse.class, payloadClass));
	}
	
	public static <T> IdpResponse<List<T>> jsonToIdpResponseList(String json, Class<T> payloadClass) throws IOException {
		TypeFactory f = mapper.getTypeFactory();
		// Naming the element type makes each array entry in payload a T instead of a
		// LinkedHashMap.
		return mapper.readValue(json, f.constructParametricType(IdpResponse.class, f.constructCollectionType(List.class, payloadClass)));
	}
	
	public static String beanToJson(Object bean) {
		try {
			return mapper.writeValueAsString(bean);
		} catch (JsonProcessingException e) {
			// Turns the checked Jackson error into an unchecked one, so callers need no try block.
			throw new IllegalArgumentException(e);
		}
	}
	
	public static <T> T mapToBean(Map<?, ?> map, Class<T> beanClass) {
		return mapper.convertValue(map, beanClass);
	}
}
