/*
 * Stand-in for es.tsystems' CollectionUtils (not served by any registry): only getParam, which the
 * DAO's query processing calls.
 */
package es.tsystems.common.model.util;

import java.util.Map;

public class CollectionUtils {

	/**
	 * The parameter's value as text, or null when the key is absent or its value is null.
	 */
	public static String getParam(Map<String, Object> params, String key) {
		Object value = params.get(key);
		return value == null ? null : String.valueOf(value);
	}
}
