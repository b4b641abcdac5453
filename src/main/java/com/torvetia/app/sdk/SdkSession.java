package com.torvetia.app.sdk;

import android.util.Log;

/**
 * A measurement session of the SDK core: its JSON helpers, its config and its log.
 */
class SdkSession {
    private static final String TAG = "TorvetiaAppSdk";
    private final AppSdk sdk;
    private final JsonUtil jsonUtil = new JsonUtil();
    private final AppConfig appConfig = new AppConfig();

    SdkSession(AppSdk sdk) {
        this.sdk = sdk;
    }

    JsonUtil getJsonUtil() {
        return jsonUtil;
    }

    AppConfig getAppConfig() {
        return appConfig;
    }

    /**
     * Writes message to the log when the level ('D', 'I', 'W' or 'E') is enabled.
     */
    void log(char level, String message) {
        if (AppSdk.isDebugEnabled(level)) {
            Log.println(priority(level), TAG, message);
        }
    }

    /**
     * Logs message with the exception, and makes message the SDK's last error.
     */
    void logException(Exception ex, char level, String message) {
        sdk.lastError = message;
        log(level, message + '\n' + Log.getStackTraceString(ex));
    }

    private static int priority(char level) {
        switch (level) {
            case 'D':
                return Log.DEBUG;
            case 'I':
                return Log.INFO;
            case 'W':
                return Log.WARN;
            default:
                return Log.ERROR;
        }
    }
}
