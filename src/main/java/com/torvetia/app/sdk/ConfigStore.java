package com.torvetia.app.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * The session's config values.
 */
class ConfigStore {
    private final Map<String, String> values = new HashMap<>();

    ConfigStore() {
        // the content-metadata key that names the asset
        values.put("nol_assetid", "assetid");
        // the opt-out page, to be followed by the measurement ID
        values.put("nol_useroptUrl", "https://optout.torvetia.com/?nid=");
    }

    /**
     * @return the value under key, or "" when there is none
     */
    String getValue(String key) {
        String value = values.get(key);
        return value == null ? "" : value;
    }
}
