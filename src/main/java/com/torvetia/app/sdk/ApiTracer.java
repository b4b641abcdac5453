package com.torvetia.app.sdk;

import org.json.JSONObject;

/**
 * Logs the API calls an app makes, at level 'D'.
 */
class ApiTracer {
    private final SdkSession session;

    ApiTracer(SdkSession session) {
        this.session = session;
    }

    void trace(String api) {
        session.log('D', api);
    }

    void traceWithParams(String api, JSONObject params) {
        session.log('D', api + " " + params);
    }
}
