/*
 * Gives the session its config values through one ConfigStore.
 */
package com.torvetia.app.sdk;

/**
 * The session's config.
 */
class AppConfig {
    private final ConfigStore configStore = new ConfigStore();

    ConfigStore getConfigStore() {
        return configStore;
    }
}
