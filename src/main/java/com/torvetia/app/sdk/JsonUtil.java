package com.torvetia.app.sdk;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * JSON helpers the event tracker reads its messages and metadata with.
 */
class JsonUtil {

    /**
     * Gives the value under key as a string.
     *
     * @return the value, or "" when the object is null or lacks the key
     */
    String getString(JSONObject json, String key) {
        return json == null ? "" : json.optString(key, "");
    }

    /**
     * Gives the object under key.
     *
     * @return the object, or null when the object is null or lacks the key
     */
    JSONObject getJSONObject(JSONObject json, String key) {
        return json == null ? null : json.optJSONObject(key);
    }

    /**
     * Compares two objects key by key, whatever their key order.
     *
     * @return true when the two objects differ in any key or value
     */
    boolean hasChanged(JSONObject last, JSONObject current) {
        if (last.length() != current.length()) {
            return true;
        }
        Iterator<String> keys = last.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!current.has(key) || !String.valueOf(last.opt(key)).equals(String.valueOf(current.opt(key)))) {
                return true;
            }
        }
        return false;
    }
}
