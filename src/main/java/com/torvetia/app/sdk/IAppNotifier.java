package com.torvetia.app.sdk;

/**
 * Listener an app hands to the event tracker, which passes it on to the SDK core.
 */
public interface IAppNotifier {
}
