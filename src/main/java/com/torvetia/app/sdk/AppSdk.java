package com.torvetia.app.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK core behind the event tracker. It keeps the measurement session's state and IDs on the
 * device and records each measurement call in the log and as the last event. It sends nothing
 * anywhere, as no collection server is part of this project.
 */
class AppSdk {
    private static final String PREFERENCES = "com.torvetia.app.sdk";
    private static final String PREF_MEASUREMENT_ID = "measurementId";
    private static final String PREF_DEMOGRAPHIC_ID = "demographicId";
    private static final String PREF_OPT_OUT = "optOut";
    /**
     * Debug levels from lowest to highest.
     */
    private static final String LEVELS = "DIWE";
    private static char debugLevel = 'E';
    private final Context context;
    private SdkSession session = null;
    private ApiTracer apiTracer = null;
    private boolean eventTrackerMode = false;
    private boolean appDisable = false;
    private String lastEvent = "";
    String lastError = "";

    /**
     * Makes a session when appInfo holds a non-empty "appid".
     *
     * @param context        Android context, typically the activity or service context
     * @param appInfo        application-specific info, eg {"appid" = "<your appid>","appName" = "Your App Name"}
     * @param appNotifier    application listener or callback
     */
    AppSdk(Context context, JSONObject appInfo, IAppNotifier appNotifier) {
        this.context = context;
        start(appInfo);
    }

    /**
     * Makes a session when appInfo is a JSON object holding a non-empty "appid".
     */
    AppSdk(Context context, String appInfo, IAppNotifier appNotifier) {
        this.context = context;
        try {
            start(new JSONObject(appInfo));
        } catch (JSONException ex) {
            lastError = "appInfo is not a JSON object: " + ex.getMessage();
        }
    }

    private void start(JSONObject appInfo) {
        if (appInfo == null || appInfo.optString("appid", "").isEmpty()) {
            lastError = "appInfo has no appid, so no session was made";
        } else {
            session = new SdkSession(this);
            apiTracer = new ApiTracer(session);
        }
    }

    void setEventTrackerMode(boolean eventTrackerMode) {
        this.eventTrackerMode = eventTrackerMode;
    }

    SdkSession getSession() {
        return session;
    }

    ApiTracer getApiTracer() {
        return apiTracer;
    }

    /**
     * Sets the lowest level logged, one of 'D', 'I', 'W' and 'E'.
     */
    static void setDebug(char level) {
        debugLevel = level;
    }

    static boolean isDebugEnabled(char level) {
        return LEVELS.indexOf(level) >= LEVELS.indexOf(debugLevel);
    }

    /**
     * @return the library's version, the one its pom gives
     */
    static String getMeterVersion() {
        try (InputStream in = AppSdk.class.getResourceAsStream("version.txt")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        } catch (IOException ex) {
            return "";
        }
    }

    /**
     * @return the app's measurement ID, made on first use
     */
    String getNielsenId() {
        return storedId(PREF_MEASUREMENT_ID);
    }

    /**
     * @return the app's demographic ID, made on first use
     */
    String getDemographicId() {
        return storedId(PREF_DEMOGRAPHIC_ID);
    }

    /**
     * @return the device's ANDROID_ID, or "" when there is none
     */
    String getDeviceId() {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private String storedId(String key) {
        synchronized (AppSdk.class) {
            SharedPreferences preferences = preferences();
            String id = preferences.getString(key, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                preferences.edit().putString(key, id).apply();
            }
            return id;
        }
    }

    /**
     * Opts the user out for "true", in any letter case, and back in for any other value.
     */
    void userOptOut(String optOut) {
        preferences().edit().putBoolean(PREF_OPT_OUT, "true".equalsIgnoreCase(optOut)).apply();
    }

    boolean getOptOutStatus() {
        return preferences().getBoolean(PREF_OPT_OUT, false);
    }

    /**
     * @return the opt-out page's address for this user, or "" without a session
     */
    String userOptOutURLString() {
        return session == null ? "" : session.getAppConfig().getConfigStore().getValue("nol_useroptUrl") + getNielsenId();
    }

    void appDisableApi(boolean disable) {
        appDisable = disable;
    }

    boolean getAppDisable() {
        return appDisable;
    }

    void play(JSONObject channelInfo) {
        record("play " + channelInfo);
    }

    void loadMetadata(JSONObject metadata) {
        record("loadMetadata " + metadata);
    }

    void setPlayheadPosition(long playhead) {
        record("setPlayheadPosition " + playhead);
    }

    void sendID3(String id3) {
        record("sendID3 " + id3);
    }

    void stop() {
        record("stop");
    }

    void end() {
        record("end");
    }

    void updateOTT(JSONObject ottInfo) {
        record("updateOTT " + ottInfo);
    }

    void suspend() {
        record("suspend");
    }

    void appInForeground(Context context) {
        record("appInForeground");
    }

    void appInBackground(Context context) {
        record("appInBackground");
    }

    /**
     * Logs a measurement call at 'I' and keeps it as the last event, while there is a session, the
     * API is not disabled and the user has not opted out. Otherwise the call is dropped.
     */
    private void record(String call) {
        if (session != null && !appDisable && !getOptOutStatus()) {
            session.log('I', call);
            lastEvent = call;
        }
    }

    String getLastEvent() {
        return lastEvent;
    }

    String getLastError() {
        return lastError;
    }

    /**
     * Drops the session, so that later measurement calls are dropped.
     */
    void close() {
        session = null;
        apiTracer = null;
    }
}
