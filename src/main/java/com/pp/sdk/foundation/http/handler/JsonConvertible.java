/*
 * Implemented by types that can turn themselves into a JSONObject.
 */
package com.pp.sdk.foundation.http.handler;

import org.json.JSONObject;

/**
 * <pre>
 * 实现此接口，可被转移成json对象
 */
public interface JsonConvertible {
    JSONObject toJSONObject();
}
