/*
 * Converts single JSON track events into ordered calls on an AppSdk: play, loadMetadata, stop,
 * end, sendID3 and setPlayheadPosition. trackEvent fills in a default type, forwards opt-out and
 * OTT data, copies the event's playhead and ID3 fields into instance fields, then dispatches on
 * the current state (idle, content, ad, paused, completed) to a handler. Each handler reads the
 * shared fields, compares the new metadata with what was last loaded, calls performAction with an
 * action code and flags, and may set the next state. The remaining public methods forward to the
 * AppSdk while it exists and return empty or false defaults after close.
 */
package com.torvetia.app.sdk;

import android.content.Context;
import android.support.annotation.WorkerThread;

import java.io.Closeable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Closeable so the tracker can sit in a try-with-resources block; close releases the
 * wrapped AppSdk, and every later call falls back to its no-op or default path.
 */
public class NielsenEventTracker implements Closeable {
    /**
     * Keys read from the JSON object given to trackEvent.
     */
    public static final String TRACK_EVENT_PARAM_EVENT = "event";
    public static final String TRACK_EVENT_PARAM_TYPE = "type";
    public static final String TRACK_EVENT_PARAM_METADATA = "metadata";
    public static final String TRACK_EVENT_PARAM_PLAYHEADPOSITION = "playheadPosition";
    public static final String TRACK_EVENT_PARAM_OPTOUT = "optout";
    public static final String TRACK_EVENT_PARAM_OTTDATA = "ottData";
    public static final String TRACK_EVENT_PARAM_ID3DATA = "id3Data";
    /**
     * Values of the "event" key; any other value reaches a handler and matches none of its
     * branches, so nothing is sent and the state does not change.
     */
    public static final String TRACK_EVENT_PARAM_EVENT_PLAYHEAD = "playhead";
    public static final String TRACK_EVENT_PARAM_EVENT_PAUSE = "pause";
    public static final String TRACK_EVENT_PARAM_EVENT_COMPLETE = "complete";
    public static final String TRACK_EVENT_PARAM_EVENT_ADSTOP = "adStop";
    /**
     * Values of the "type" key; an absent or empty type is replaced with "content" before
     * dispatch.
     */
    public static final String TRACK_EVENT_PARAM_TYPE_CONTENT = "content";
    public static final String TRACK_EVENT_PARAM_TYPE_AD = "ad";
    public static final String TRACK_EVENT_PARAM_TYPE_STATIC = "static";
    /**
     * Keys inside the nested "metadata" object; the spelling matches the type values, so a
     * "content" event looks for metadata.content, and so on.
     */
    public static final String TRACK_EVENT_PARAM_METADATA_CONTENT = "content";
    public static final String TRACK_EVENT_PARAM_METADATA_AD = "ad";
    public static final String TRACK_EVENT_PARAM_METADATA_STATIC = "static";
    /**
     * Playback states; trackEvent's switch picks the handler from the current value.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_CONTENT = 1;
    private static final int STATE_AD = 2;
    private static final int STATE_PAUSED = 3;
    private static final int STATE_COMPLETED = 4;
    /**
     * Starts idle and changes only in the handlers or through setState.
     */
    private int state = STATE_IDLE;
    /**
     * Action codes for performAction; the STOP_OR_END action uses its endorStop flag to choose
     * between stop and end.
     */
    private static final int ACTION_PLAY = 1;
    private static final int ACTION_LOAD_AD = 2;
    private static final int ACTION_STOP_OR_END = 3;
    private static final int ACTION_SKIP = 4;
    private static final int ACTION_STOP = 5;
    private static final int ACTION_END = 6;
    private static final int ACTION_LOAD_STATIC = 7;
    /**
     * Results of getAdType; the handlers compare only against the postroll value.
     */
    private static final int AD_TYPE_NONE = 0;
    private static final int AD_TYPE_PREROLL = 1;
    private static final int AD_TYPE_MIDROLL = 2;
    private static final int AD_TYPE_POSTROLL = 3;
    /**
     * Matched case-insensitively against the "type" field of ad metadata by getAdType and
     * isPostrollAd.
     */
    private static final String PREROLL_VALUE = "preroll";
    private static final String MIDROLL_VALUE = "midroll";
    private static final String POSTROLL_VALUE = "postroll";
    /**
     * Set to null by close; every public method checks it before use.
     */
    private AppSdk sdk = null;
    private SdkSession session = null;
    /**
     * Refreshed from the session at each trackEvent call; the handlers use it without a null
     * check, relying on that call having set it.
     */
    private JsonUtil jsonUtil = null;
    /**
     * Content metadata most recently sent to loadMetadata; the handlers compare it with incoming
     * content metadata to decide whether to skip, reload or restart.
     */
    private JSONObject lastContentMetadata;
    /**
     * Ad metadata most recently sent to loadMetadata; isPostrollAd reads its type to route
     * ad-state events to handlePostrollState.
     */
    private JSONObject lastAdMetadata;
    /**
     * An empty object passed to every play call made by performAction.
     */
    private JSONObject defaultPlayParams = new JSONObject();
    /**
     * Scratch values taken from the event currently being handled; the handlers overwrite them and
     * performAction reads them.
     */
    private JSONObject eventData;
    private JSONObject metadata;
    private JSONObject contentMetadata;
    private JSONObject adMetadata;
    private JSONObject staticMetadata;
    /**
     * Kept as the raw string from the event; performAction parses it to a long only when it is
     * non-empty.
     */
    private String playheadPosition;
    private String id3Data;
    /**
     * When true, the next STOP_OR_END action with endorStop set skips sdk.stop and clears the
     * flag, so the old session is not stopped before new metadata is loaded.
     */
    private boolean resumePending = false;

    /**
     * Constructor for Track Event Tracker taking the application info as a JSON string
     *
     * @param context        Android context, typically the activity or service context
     * @param appInfo        application-specific info as a JSON string
     * @param appNotifier    application listener or callback
     */
    @Deprecated
    public NielsenEventTracker(Context context, String appInfo, IAppNotifier appNotifier) {
        // Event-tracker mode is switched on before the session is fetched; the string form of
        // appInfo goes to AppSdk unchanged.
        this.sdk = new AppSdk(context, appInfo, appNotifier);
        this.sdk.setEventTrackerMode(true);
        this.session = this.sdk.getSession();
    }

    /**
     * Constructor for Track Event Tracker
     *
     * @param context        Android context, typically the activity or service context
     * @param appInfo        application-specific info for the Nielsen appid eg {"appid" = "<your appid>","appName" = "Your App Name"}
     * @param appNotifier    application listener or callback
     */
    public NielsenEventTracker(Context context, JSONObject appInfo, IAppNotifier appNotifier) {
        // Same setup as the string constructor, but with appInfo already parsed as JSON.
        this.sdk = new AppSdk(context, appInfo, appNotifier);
        this.sdk.setEventTrackerMode(true);
        this.session = this.sdk.getSession();
    }


    /**
     * Reports whether the tracker can still handle events; it turns false after close because
     * close nulls both references.
     */
    public boolean isValid() {
        if (this.sdk != null)
        {
            // Traces the call before the result is known, so even a failing check is recorded when
            // a tracer exists.
            ApiTracer tracer = this.sdk.getApiTracer();

            if (tracer != null)
            {
                tracer.trace("isValid");
            }
        }

        // Both references are needed: trackEvent ignores events unless sdk and session are
        // present.
        boolean valid = (this.sdk != null && this.session != null);

        if (this.session != null)
        {
            this.session.log('D', "isValid API - " + (valid ? "TRUE" : "FALSE"));
        }

        return valid;
    }


    /**
     * API to get Nielsen ID
     *
     * @return Nielsen ID as string
     */
    public
    @WorkerThread
    String getNielsenId() {
        // Returns an empty string once the tracker is closed; otherwise returns whatever the
        // AppSdk reports.
        String nolId = "";
        if (sdk != null) {
            nolId = sdk.getNielsenId();
        }
        return nolId;
    }

    /**
     * API to get Device ID
     *
     * @return device ID as string
     */
    public
    @WorkerThread
    String getDeviceId() {

        // Empty string after close, like the other getters.
        String nolDevId = "";
        if (sdk != null) {
            nolDevId = sdk.getDeviceId();
        }
        return nolDevId;
    }

    /**
     * API to get SDK BUILD  version
     *
     * @return nielsen sdk jar build version as string
     */
    public static String getMeterVersion() {
        // Static, so it works without a tracker instance or an open session.
        return AppSdk.getMeterVersion();
    }

    /**
     * API to get last trackevent
     *
     * @return last trackevent
     */
    public String getLastEvent() {
        // Empty string when the AppSdk has been released.
        String lastevent = "";
        if (sdk != null) {
            lastevent = sdk.getLastEvent();
        }
        return lastevent;
    }

    /**
     * API to get last error
     *
     * @return last error
     */
    public String getLastError() {

        // Empty string when the AppSdk has been released.
        String lastError = "";
        if (sdk != null) {
            lastError = sdk.getLastError();
        }
        return lastError;
    }



    /**
     * API disable Nielsen SDK calls
     *
     * @param disable SDK if set to yes
     */
    public void appDisableApi(boolean disable) {

        // Ignored after close.
        if (sdk != null) {
            sdk.appDisableApi(disable);
        }

    }

    /**
     * API to get disable sdk state
     *
     * @return disable sdk state
     */
    public boolean getAppDisable() {

        // Reports false, meaning not disabled, once the AppSdk is gone.
        boolean disable = false;
        if (sdk != null) {
            disable = sdk.getAppDisable();
        }
        return disable;
    }


    /**
     * Get user details for URL string to open in browser
     * @return string representation of url
     */
    public String userOptOutURLString() {

        // Empty string once closed.
        String userOptOutUrl = "";
        if (sdk != null) {
            userOptOutUrl = sdk.userOptOutURLString();
        }
        return userOptOutUrl;
    }


    /**
     * API to get the user's opt-out status
     *  @return opt-out status
     */
    public boolean getOptOutStatus() {

        // Reports false once closed, whatever the user chose before.
        boolean optOutStatus = false;
        if (sdk != null) {
            optOutStatus = sdk.getOptOutStatus();
        }
        return optOutStatus;
    }

    @Override
    public void close() {
        // Nulling sdk and session makes a second close a no-op and turns every later call into its
        // default path.
        if (sdk != null) {
            sdk.close();
            sdk = null;
            session = null;
        }
    }

    /**
     * Notifies the SDK that the app moved to the foreground
     */
    public void appInForeground(Context context) {
        // A null context is ignored rather than forwarded.
        if (sdk != null && context != null) {
            sdk.appInForeground(context);
        }

    }

    /**
     * Notifies the SDK that the app moved to the background
     */
    public void appInBackground(Context context) {
        // A null context is ignored rather than forwarded.
        if (sdk != null && context != null) {
            sdk.appInBackground(context);
        }
    }

    /**
     * API to get Demographic
     *
     * @return demographicID as as string
     */
    public
    @WorkerThread
    String getDemographicId() {
        // Empty string once closed.
        String demoId = "";
        if (sdk != null) {
            demoId = sdk.getDemographicId();
        }
        return demoId;
    }

    /**
     * Static and forwarded to AppSdk, so the level applies regardless of which tracker instance is
     * used.
     */
    public static void setDebug(final char level) {
        AppSdk.setDebug(level);
    }

    /**
     * Package-private check of the level set through setDebug.
     */
    static boolean isDebugEnabled(final char level) {
        return AppSdk.isDebugEnabled(level);
    }

    /**
     * API to suspend the SDK
     *
     */
    public void suspend() {
        // Ignored after close.
        if (sdk != null) {
            sdk.suspend();
        }
    }

    /**
     * Event API for handling play,load,end,stop and updating ID3 data & playhead position details
     *
     */

    public void trackEvent(JSONObject trackEventData) {
        // A null event or a closed tracker makes the call do nothing, with no log entry.
        if (trackEventData != null && sdk != null && session != null) {

            ApiTracer tracer = this.sdk.getApiTracer();
            if (tracer != null)
            {
                tracer.traceWithParams("trackEvent", trackEventData);
            }

            session.log('I', "trackEvent Called: " + trackEventData);
            // Fetched here because each handler reads jsonUtil directly; if the session returns
            // null, the event is dropped.
            jsonUtil = session.getJsonUtil();
            if (jsonUtil != null) {
                String type = jsonUtil.getString(trackEventData, TRACK_EVENT_PARAM_TYPE);
                // A missing or empty type becomes "content" by writing into the caller's own JSON
                // object, so the caller sees the added key afterwards.
                if (type == null || type.isEmpty()) {
                    try {
                        trackEventData.put(TRACK_EVENT_PARAM_TYPE, TRACK_EVENT_PARAM_TYPE_CONTENT); //default to content
                    } catch (Exception ex) {
                        session.logException(ex, 'E', "Exception occurred while inserting default type in JSON data.");
                    }

                }
                // Opt-out is forwarded whenever present, even when the event has no "event" key.
                String optout = jsonUtil.getString(trackEventData, TRACK_EVENT_PARAM_OPTOUT);
                if (optout != null && !optout.isEmpty()) {
                    this.sdk.userOptOut(optout);
                }

                String event = jsonUtil.getString(trackEventData, TRACK_EVENT_PARAM_EVENT);
                // Without an event name nothing else happens and the state is kept.
                if (event != null && !event.isEmpty()) {

                    // The handlers read the event from this field rather than from a parameter.
                    eventData = trackEventData;

                    playheadPosition = jsonUtil.getString(eventData, TRACK_EVENT_PARAM_PLAYHEADPOSITION);
                    id3Data = jsonUtil.getString(eventData, TRACK_EVENT_PARAM_ID3DATA);

                    // OTT data is forwarded only for playhead events that carry a playhead
                    // position or ID3 data, and only when the OTT object is non-empty.
                    if (event.equals(TRACK_EVENT_PARAM_EVENT_PLAYHEAD) && ((playheadPosition != null && !playheadPosition.isEmpty()) || (id3Data != null && !id3Data.isEmpty()))) {
                        JSONObject ottData = jsonUtil.getJSONObject(eventData, TRACK_EVENT_PARAM_OTTDATA);
                        if (ottData != null && ottData.length() != 0) {
                            sdk.updateOTT(ottData);
                        }
                    }

                    // The handler for the current state decides which AppSdk calls to make and
                    // which state follows.
                    switch (state) {
                        case STATE_IDLE:
                            handleIdleState(event);
                            break;
                        case STATE_CONTENT:
                            handleContentState(event);
                            break;
                        case STATE_AD:
                            handleAdState(event);
                            break;
                        case STATE_PAUSED:
                            handlePausedState(event);
                            break;
                        case STATE_COMPLETED:
                            handleCompletedState(event);
                            break;
                        default:
                            break;

                    }
                }
            }

        }
    }

    /**
     * Runs one action code; play, loadads and loadCm request a play call, ad metadata load and
     * content metadata load, and endorStop picks stop (true) or end (false) for STOP_OR_END.
     * Within an action the order is stop or end, then play, then content metadata, then ad
     * metadata; afterwards ID3 and playhead are forwarded. For ACTION_LOAD_AD only loadads has an
     * effect.
     */
    void performAction(int action, boolean endorStop, boolean play, boolean loadads, boolean loadCm) {
        try {
            switch (action) {
                case ACTION_PLAY:
                    // With play false this action only reloads metadata, which the handlers use to
                    // resume without starting a new play.
                    if (play) {
                        sdk.play(defaultPlayParams);
                    }
                    if (loadCm) {
                        sdk.loadMetadata(contentMetadata);
                        // Recording what was loaded lets later events detect changes with
                        // hasChanged.
                        lastContentMetadata = contentMetadata;
                    }
                    if (loadads) {
                        sdk.loadMetadata(adMetadata);
                        lastAdMetadata = adMetadata;
                    }
                    break;
                case ACTION_LOAD_AD:
                    if (loadads) {
                        sdk.loadMetadata(adMetadata);
                        lastAdMetadata = adMetadata;
                    }
                    break;
                case ACTION_STOP_OR_END:
                    // Example: a handler sets resumePending true and passes endorStop true, so
                    // stop is skipped, the flag is cleared and the metadata load that follows
                    // resumes the session without stopping it.
                    if (endorStop) {
                        if (!resumePending) {
                            sdk.stop();
                        }
                        resumePending = false;
                    } else {
                        // With endorStop false the session is ended instead, and resumePending is
                        // left unchanged.
                        sdk.end();
                    }
                    if (play) {
                        sdk.play(defaultPlayParams);
                    }
                    if (loadCm) {
                        sdk.loadMetadata(contentMetadata);
                        lastContentMetadata = contentMetadata;
                    }
                    if (loadads) {
                        sdk.loadMetadata(adMetadata);
                        lastAdMetadata = adMetadata;
                    }
                    break;
                case ACTION_SKIP:
                    // only ID3 data and playhead position are forwarded
                    break;
                case ACTION_STOP:
                    // Stop, end and static load return early, so ID3 data and playhead from the
                    // same event are not forwarded.
                    sdk.stop();
                    return;
                case ACTION_END:
                    sdk.end();
                    return;
                case ACTION_LOAD_STATIC:
                    sdk.loadMetadata(staticMetadata);
                    return;
                default:
                    // Unknown codes send nothing at all.
                    return;
            }
            // Reached only by the play, load-ad, stop-or-end and skip actions.
            if (id3Data != null && !id3Data.isEmpty()) {
                sdk.sendID3(id3Data);
            }
            if (playheadPosition != null && !playheadPosition.isEmpty()) {
                // A value such as "120" becomes 120L; a non-numeric value such as "12.5" throws
                // NumberFormatException, which is logged below after any ID3 data has already been
                // sent.
                long playhead = Long.parseLong(playheadPosition);
                sdk.setPlayheadPosition(playhead);
            }


        } catch (Exception ex) {
            if (session != null) {
                session.logException(ex, 'E', "Exception occurred while handling track event idle state");
            }
        }
    }


    /**
     * From idle only playhead events act. Content with content metadata calls play, loads content
     * and moves to content; ad with both content and ad metadata calls play, loads both and moves
     * to ad. Static loads static metadata and stays idle. Incomplete metadata leaves the state
     * unchanged.
     */
    private void handleIdleState(String eventType) {

        try {
            if (eventType.equals(TRACK_EVENT_PARAM_EVENT_PLAYHEAD)) {
                // trackEvent has already replaced an empty type with "content", so this value is
                // the event's own type or that default.
                String playType = jsonUtil.getString(eventData, TRACK_EVENT_PARAM_TYPE);
                if (playType.equals(TRACK_EVENT_PARAM_TYPE_CONTENT) && ((playheadPosition != null && !playheadPosition.isEmpty()) || (id3Data != null && !id3Data.isEmpty()))) {
                    metadata = jsonUtil.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
                    contentMetadata = jsonUtil.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_CONTENT);
                    if (contentMetadata != null && contentMetadata.length() != 0) {
                        performAction(ACTION_PLAY, false, true, false, true);
                        state = STATE_CONTENT;
                    }
                } else if (playType.equals(TRACK_EVENT_PARAM_TYPE_AD) && ((playheadPosition != null && !playheadPosition.isEmpty()) || (id3Data != null && !id3Data.isEmpty()))) {
                    metadata = jsonUtil.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
                    contentMetadata = jsonUtil.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_CONTENT);
                    adMetadata = jsonUtil.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_AD);
                    if (contentMetadata != null && contentMetadata.length() != 0 && adMetadata != null && adMetadata.length() != 0) {
                        performAction(ACTION_PLAY, false, true, true, true);
                        state = STATE_AD;
                    }
                } else if (playType.equals(TRACK_EVENT_PARAM_TYPE_STATIC)) {
                    metadata = jsonUtil.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
                    staticMetadata = jsonUtil.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_STATIC);
                    if (staticMetadata != null && staticMetadata.length() != 0) {
                        performAction(ACTION_LOAD_STATIC, false, false, false, true);
                    }
                }
            }

        } catch (RuntimeException ex) {
            if (session != null) {
                session.logException(ex, 'E', "RuntimeException occured while handling track event idle state");
            }
        } catch (Exception ex) {
            if (session != null) {
                session.logException(ex, 'E', "Exception occured while handling track event idle state");
            }
        }
    }


    /**
     * In content state, a playhead event with unchanged content metadata only forwards ID3 and
     * playhead; changed metadata reloads content without stopping. An ad event loads ad metadata
     * and moves to ad, pause stops and moves to paused, and complete ends and moves to completed.
     */
    private void handleContentState(String eventType) {

        try {
            if (eventType.equals(TRACK_EVENT_PARAM_EVENT_PLAYHEAD)) {
                String playType = jsonUtil.getString(eventData, TRACK_EVENT_PARAM_TYPE);
                // Looked up once per event; this key names the asset-id field compared in the old
                // and new content metadata.
                String assetId = getAssetId();
                if (playType.equals(TRACK_EVENT_PARAM_TYPE_CONTENT) && ((playheadPosition != null && !playheadPosition.isEmpty()) || (id3Data != null && !id3Data.isEmpty()))) {
                    metadata = jsonUtil.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
                    contentMetadata = jsonUtil.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_CONTENT);
                    if (contentMetadata != null && contentMetadata.length() != 0 && lastContentMetadata != null) {
                        if (!jsonUtil.hasChanged(lastContentMetadata, contentMetadata)) {

                            performAction(ACTION_SKIP, false, false, false, true);
                        } else {
                            // Same asset id: resumePending true and endorStop true means no stop
                            // and no play, only a content metadata load. A different asset id does
                            // the same but adds a play call before the load.
                            if (lastContentMetadata.length() != 0 && (jsonUtil.getString(lastContentMetadata, assetId)).equals(jsonUtil.getString(contentMetadata, assetId))) {

                                resumePending = true;
                                performAction(ACTION_STOP_OR_END, true, false, false, true);
                            } else {

                                resumePending = true;
                                performAction(ACTION_STOP_OR_END, true, true, false, true);
                            }
                        }
                    }
                } else if (playType.equals(TRACK_EVENT_PARAM_TYPE_AD) && ((playheadPosition != null && !playheadPosition.isEmpty()) || (id3Data != null && !id3Data.isEmpty()))) {
                    metadata = jsonUtil.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
                    contentMetadata = jsonUtil.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_CONTENT);
                    adMetadata = jsonUtil.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_AD);
                    if (contentMetadata != null && contentMetadata.length() != 0 && adMetadata != null && adMetadata.length() != 0 && lastContentMetadata != null) {
                        if (!jsonUtil.hasChanged(lastContentMetadata, contentMetadata)) {
                            // A postroll ad on unchanged content ends the content session before
                            // the ad metadata is loaded.
                            if (getAdType(adMetadata) == AD_TYPE_POSTROLL) {

                                performAction(ACTION_END, false, false, false, false);
                            }
                            // Loads only the ad metadata, then forwards ID3 and playhead.
                            performAction(ACTION_LOAD_AD, false, false, true, true);
                        } else {
                            // Content changed with an ad: a matching asset id loads content then
                            // ad without stop or play; a different asset id adds a play call
                            // before both loads.
                            if (lastContentMetadata.length() != 0 && (jsonUtil.getString(lastContentMetadata, assetId)).equals(jsonUtil.getString(contentMetadata, assetId))) {
                                resumePending = true;
                                performAction(ACTION_STOP_OR_END, true, false, true, true);
                            } else {
                                resumePending = true;
                                performAction(ACTION_STOP_OR_END, true, true, true, true);
                            }
                        }
                        // Set on every path of this branch once both metadata objects are present,
                        // including the unchanged-content path.
                        state = STATE_AD;
                    }
                } else if (playType.equals(TRACK_EVENT_PARAM_TYPE_STATIC)) {
                    metadata = jsonUtil.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
                    staticMetadata = jsonUtil.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_STATIC);
                    if (staticMetadata != null && staticMetadata.length() != 0) {
                        performAction(ACTION_LOAD_STATIC, false, false, false, true);
                    }
                }
            } else if (eventType.equals(TRACK_EVENT_PARAM_EVENT_PAUSE)) {
                // Stop without ID3 or playhead, because ACTION_STOP returns early.
                performAction(ACTION_STOP, false, false, false, true);
                state = STATE_PAUSED;
            } else if (eventType.equals(TRACK_EVENT_PARAM_EVENT_COMPLETE)) {
                performAction(ACTION_END, false, false, false, true);
                state = STATE_COMPLETED;
            }

        } catch (RuntimeException ex) {
            if (session != null) {
                session.logException(ex, 'E', "RuntimeException occurred while handling track event content state");
            }

        } catch (Exception ex) {
            if (session != null) {
                session.logException(ex, 'E', "Exception occurred while handling track event content state");
            }

        }


    }

    /**
     * Events arriving while the last loaded ad was a postroll go to handlePostrollState; otherwise
     * content, ad, static, pause, complete and adStop are handled here, with adStop treated like
     * pause.
     */
    private void handleAdState(String eventType) {

        try {
            if (isPostrollAd()) {
                handlePostrollState(eventType);
            } else {
                if (eventType.equals(TRACK_EVENT_PARAM_EVENT_PLAYHEAD)) {
                    String playType = jsonUtil.getString(eventData, TRACK_EVENT_PARAM_TYPE);
                    String assetId = getAssetId();
                    if (playType.equals(TRACK_EVENT_PARAM_TYPE_CONTENT) && ((playheadPosition != null && !playheadPosition.isEmpty()) || (id3Data != null && !id3Data.isEmpty()))) {
                        metadata = jsonUtil.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
                        contentMetadata = jsonUtil.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_CONTENT);
                        if (contentMetadata != null && contentMetadata.length() != 0 && lastContentMetadata != null) {

                            // Going back to content with the same asset id only loads content
                            // metadata, with no play; a different asset id ends the session, plays
                            // and loads the new content. Either way the state becomes content.
                            if (lastContentMetadata.length() != 0 && (jsonUtil.getString(lastContentMetadata, assetId)).equals(jsonUtil.getString(contentMetadata, assetId))) {
                                performAction(ACTION_PLAY, false, false, false, true);
                            } else {
                                performAction(ACTION_STOP_OR_END, false, true, false, true);
                            }
                            state = STATE_CONTENT;
                        }
                    } else if (playType.equals(TRACK_EVENT_PARAM_TYPE_AD) && ((playheadPosition != null && !playheadPosition.isEmpty()) || (id3Data != null && !id3Data.isEmpty()))) {
                        metadata = jsonUtil.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
                        contentMetadata = jsonUtil.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_CONTENT);
                        adMetadata = jsonUtil.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_AD);
                        if (contentMetadata != null && contentMetadata.length() != 0 && adMetadata != null && adMetadata.length() != 0 && lastContentMetadata != null && lastAdMetadata != null) {
                            // Both metadata objects are unchanged: only ID3 and playhead are sent.
                            if (!jsonUtil.hasChanged(lastContentMetadata, contentMetadata) && !jsonUtil.hasChanged(lastAdMetadata, adMetadata)) {
                                performAction(ACTION_SKIP, false, false, false, true);
                            } else if (!jsonUtil.hasChanged(lastContentMetadata, contentMetadata) && jsonUtil.hasChanged(lastAdMetadata, adMetadata)) {
                                // Only the ad changed. A postroll ad gets stop, then end, then the
                                // ad metadata load. Any other ad type gets stop followed by the ad
                                // load, since resumePending has already been cleared by the time
                                // this path runs.
                                if (getAdType(adMetadata) == AD_TYPE_POSTROLL) {

                                    performAction(ACTION_STOP, false, false, false, false);

                                    performAction(ACTION_STOP_OR_END, false, false, true, false);
                                } else {

                                    performAction(ACTION_STOP_OR_END, true, false, true, false);

                                }
                            } else if (jsonUtil.hasChanged(lastContentMetadata, contentMetadata)) {

                                // Content changed, same asset id: the stop is suppressed and
                                // content then ad are loaded. A different asset id ends the
                                // session, then plays and loads both. The state stays ad.
                                if (lastContentMetadata.length() != 0 && (jsonUtil.getString(lastContentMetadata, assetId)).equals(jsonUtil.getString(contentMetadata, assetId))) {

                                    resumePending = true;
                                    performAction(ACTION_STOP_OR_END, true, false, true, true);
                                } else {
                                    performAction(ACTION_STOP_OR_END, false, true, true, true);
                                }
                            }
                        }
                    } else if (playType.equals(TRACK_EVENT_PARAM_TYPE_STATIC)) {
                        metadata = jsonUtil.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
                        staticMetadata = jsonUtil.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_STATIC);
                        if (staticMetadata != null && staticMetadata.length() != 0) {
                            performAction(ACTION_LOAD_STATIC, false, false, false, true);
                        }
                    }
                } else if (eventType.equals(TRACK_EVENT_PARAM_EVENT_PAUSE)) {
                    performAction(ACTION_STOP, false, false, false, true);
                    state = STATE_PAUSED;
                } else if (eventType.equals(TRACK_EVENT_PARAM_EVENT_COMPLETE)) {
                    performAction(ACTION_END, false, false, false, true);
                    state = STATE_COMPLETED;
                } else if (eventType.equals(TRACK_EVENT_PARAM_EVENT_ADSTOP)) {
                    performAction(ACTION_STOP, false, false, false, true);
                    state = STATE_PAUSED;
                }
            }

        } catch (RuntimeException ex) {
            if (session != null) {
                session.logException(ex, 'E', "RuntimeException occurred while handling track event ad state");
            }

        } catch (Exception ex) {
            if (session != null) {
                session.logException(ex, 'E', "Exception occurred while handling track event ad state");
            }

        }
    }

    /**
     * After completion, content starts a new play with content metadata. Ad metadata plays and
     * loads both, except that a postroll on unchanged content loads the ad without a play call.
     * Pause and adStop are ignored here.
     */
    private void handleCompletedState(String eventType) {

        try {

            if (eventType.equals(TRACK_EVENT_PARAM_EVENT_PLAYHEAD)) {
                String playType = jsonUtil.getString(eventData, TRACK_EVENT_PARAM_TYPE);
                if (playType.equals(TRACK_EVENT_PARAM_TYPE_CONTENT) && ((playheadPosition != null && !playheadPosition.isEmpty()) || (id3Data != null && !id3Data.isEmpty()))) {
                    metadata = jsonUtil.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
                    contentMetadata = jsonUtil.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_CONTENT);
                    // Requires something to have been loaded before; a first-ever content event in
                    // this state is not acted on.
                    if (contentMetadata != null && contentMetadata.length() != 0 && lastContentMetadata != null) {
                        performAction(ACTION_PLAY, false, true, false, true);
                        state = STATE_CONTENT;
                    }
                } else if (playType.equals(TRACK_EVENT_PARAM_TYPE_AD) && ((playheadPosition != null && !playheadPosition.isEmpty()) || (id3Data != null && !id3Data.isEmpty()))) {
                    metadata = jsonUtil.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
                    contentMetadata = jsonUtil.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_CONTENT);
                    adMetadata = jsonUtil.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_AD);
                    if (contentMetadata != null && contentMetadata.length() != 0 && adMetadata != null && adMetadata.length() != 0 && lastContentMetadata != null) {
                        if (!jsonUtil.hasChanged(lastContentMetadata, contentMetadata)) {

                            if (getAdType(adMetadata) != AD_TYPE_POSTROLL) {
                                performAction(ACTION_PLAY, false, true, true, true);
                                state = STATE_AD;
                            } else {

                                performAction(ACTION_LOAD_AD, false, false, true, true);
                                state = STATE_AD;
                            }
                        } else {
                            performAction(ACTION_PLAY, false, true, true, true);
                            state = STATE_AD;
                        }
                    }
                } else if (playType.equals(TRACK_EVENT_PARAM_TYPE_STATIC)) {
                    metadata = jsonUtil.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
                    staticMetadata = jsonUtil.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_STATIC);
                    if (staticMetadata != null && staticMetadata.length() != 0) {
                        performAction(ACTION_LOAD_STATIC, false, false, false, true);
                    }
                }
            }
        } catch (RuntimeException ex) {
            if (session != null) {
                session.logException(ex, 'E', "RuntimeException occurred while handling track event completed state");
            }

        } catch (Exception ex) {
            if (session != null) {
                session.logException(ex, 'E', "Exception occurred while handling track event completed state");
            }

        }
    }

    /**
     * Resuming from pause never stops or ends. Content reloads content metadata and plays only
     * when the asset id differs; ad loads the ad, or content and ad, with the same asset-id rule.
     * Complete ends and moves to completed; pause and adStop are ignored.
     */
    private void handlePausedState(String eventType) {
        try {
            if (eventType.equals(TRACK_EVENT_PARAM_EVENT_PLAYHEAD)) {
                String playType = jsonUtil.getString(eventData, TRACK_EVENT_PARAM_TYPE);
                String assetId = getAssetId();
                if (playType.equals(TRACK_EVENT_PARAM_TYPE_CONTENT) && ((playheadPosition != null && !playheadPosition.isEmpty()) || (id3Data != null && !id3Data.isEmpty()))) {
                    metadata = jsonUtil.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
                    contentMetadata = jsonUtil.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_CONTENT);
                    if (contentMetadata != null && contentMetadata.length() != 0 && lastContentMetadata != null) {
                        if (!jsonUtil.hasChanged(lastContentMetadata, contentMetadata)) {

                            performAction(ACTION_PLAY, false, false, false, true);
                        } else {
                            if (lastContentMetadata.length() != 0 && (jsonUtil.getString(lastContentMetadata, assetId)).equals(jsonUtil.getString(contentMetadata, assetId))) {

                                performAction(ACTION_PLAY, false, false, false, true);
                            } else {

                                performAction(ACTION_PLAY, false, true, false, true);
                            }
                        }
                    }
                    // Runs even when the content metadata was missing or empty, so any content
                    // playhead event with a playhead or ID3 value leaves paused.
                    state = STATE_CONTENT;
                } else if (playType.equals(TRACK_EVENT_PARAM_TYPE_AD) && ((playheadPosition != null && !playheadPosition.isEmpty()) || (id3Data != null && !id3Data.isEmpty()))) {
                    metadata = jsonUtil.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
                    contentMetadata = jsonUtil.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_CONTENT);
                    adMetadata = jsonUtil.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_AD);
                    if (contentMetadata != null && contentMetadata.length() != 0 && adMetadata != null && adMetadata.length() != 0 && lastContentMetadata != null) {
                        if (!jsonUtil.hasChanged(lastContentMetadata, contentMetadata)) {

                            // Unchanged content: only the ad metadata is loaded before ID3 and
                            // playhead are forwarded.
                            performAction(ACTION_LOAD_AD, false, false, true, true);
                        } else {

                            if (lastContentMetadata.length() != 0 && (jsonUtil.getString(lastContentMetadata, assetId)).equals(jsonUtil.getString(contentMetadata, assetId))) {

                                performAction(ACTION_PLAY, false, false, true, true);
                            } else {
                                performAction(ACTION_PLAY, false, true, true, true);
                            }
                        }
                        state = STATE_AD;
                    } else {
                        // Ad metadata that is incomplete still leaves paused, falling back to
                        // content state.
                        state = STATE_CONTENT;
                    }
                } else if (playType.equals(TRACK_EVENT_PARAM_TYPE_STATIC)) {
                    metadata = jsonUtil.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
                    staticMetadata = jsonUtil.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_STATIC);
                    if (staticMetadata != null && staticMetadata.length() != 0) {
                        performAction(ACTION_LOAD_STATIC, false, false, false, true);
                    }
                }
            } else if (eventType.equals(TRACK_EVENT_PARAM_EVENT_COMPLETE)) {
                performAction(ACTION_END, false, false, false, true);
                state = STATE_COMPLETED;
            }
        } catch (RuntimeException ex) {
            if (session != null) {
                session.logException(ex, 'E', "RuntimeException occurred while handling track event paused state");
            }

        } catch (Exception ex) {
            if (session != null) {
                session.logException(ex, 'E', "Exception occurred while handling track event paused state");
            }

        }

    }

    /**
     * Used while the last loaded ad is a postroll. The state stays ad unless the next state is set
     * here, so later events keep coming here until a non-postroll ad is loaded. Pause, complete
     * and adStop all move to completed rather than paused.
     */
    private void handlePostrollState(String eventType) {

        try {
            if (eventType.equals(TRACK_EVENT_PARAM_EVENT_PLAYHEAD)) {
                String playType = jsonUtil.getString(eventData, TRACK_EVENT_PARAM_TYPE);
                if (playType.equals(TRACK_EVENT_PARAM_TYPE_CONTENT) && ((playheadPosition != null && !playheadPosition.isEmpty()) || (id3Data != null && !id3Data.isEmpty()))) {
                    metadata = jsonUtil.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
                    contentMetadata = jsonUtil.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_CONTENT);
                    if (contentMetadata != null && contentMetadata.length() != 0) {


                        // Content after a postroll: stop (unless resumePending is set), then play
                        // and load content, then move to content.
                        performAction(ACTION_STOP_OR_END, true, true, false, true);
                        state = STATE_CONTENT;
                    }
                } else if (playType.equals(TRACK_EVENT_PARAM_TYPE_AD) && ((playheadPosition != null && !playheadPosition.isEmpty()) || (id3Data != null && !id3Data.isEmpty()))) {
                    metadata = jsonUtil.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
                    contentMetadata = jsonUtil.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_CONTENT);
                    adMetadata = jsonUtil.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_AD);
                    if (contentMetadata != null && contentMetadata.length() != 0 && adMetadata != null && adMetadata.length() != 0 && lastContentMetadata != null && lastAdMetadata != null) {
                        if (!jsonUtil.hasChanged(lastContentMetadata, contentMetadata) && !jsonUtil.hasChanged(lastAdMetadata, adMetadata)) {

                            performAction(ACTION_SKIP, false, false, false, true);
                        } else if (!jsonUtil.hasChanged(lastContentMetadata, contentMetadata) && jsonUtil.hasChanged(lastAdMetadata, adMetadata)) {


                            // New ad on the same content: stop, then load only the ad metadata.
                            performAction(ACTION_STOP_OR_END, true, false, true, false);

                        } else if (jsonUtil.hasChanged(lastContentMetadata, contentMetadata)) {
                            // Content changed: a postroll ad gets stop, then end, play and both
                            // loads; any other ad gets stop, play and both loads. Both paths move
                            // to ad.
                            if (getAdType(adMetadata) == AD_TYPE_POSTROLL) {

                                performAction(ACTION_STOP, false, false, false, false);

                                performAction(ACTION_STOP_OR_END, false, true, true, true);
                                state = STATE_AD;
                            } else {

                                performAction(ACTION_STOP_OR_END, true, true, true, true);
                                state = STATE_AD;
                            }

                        }
                    }
                } else if (playType.equals(TRACK_EVENT_PARAM_TYPE_STATIC)) {
                    metadata = jsonUtil.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
                    staticMetadata = jsonUtil.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_STATIC);
                    if (staticMetadata != null && staticMetadata.length() != 0) {
                        performAction(ACTION_LOAD_STATIC, false, false, false, true);
                    }
                }

            } else if (eventType.equals(TRACK_EVENT_PARAM_EVENT_PAUSE)) {
                // Pause after a postroll counts as the end of viewing, so the state becomes
                // completed instead of paused.
                performAction(ACTION_STOP, false, false, false, true);
                state = STATE_COMPLETED;
            } else if (eventType.equals(TRACK_EVENT_PARAM_EVENT_COMPLETE)) {
                performAction(ACTION_END, false, false, false, true);
                state = STATE_COMPLETED;
            } else if (eventType.equals(TRACK_EVENT_PARAM_EVENT_ADSTOP)) {
                performAction(ACTION_STOP, false, false, false, true);
                state = STATE_COMPLETED;
            }
        } catch (RuntimeException ex) {
            if (session != null) {
                session.logException(ex, 'E', "RuntimeException occurred while handling track event postrollad state");
            }

        } catch (Exception ex) {
            if (session != null) {
                session.logException(ex, 'E', "Exception occurred while handling track event postrollad state");
            }

        }
    }


    /**
     * Reads the configured key "nol_assetid" through session, AppConfig and ConfigStore; an empty
     * string is returned when any link in that chain is null.
     */
    String getAssetId() {
        String assetid = "";
        if (session != null) {
            AppConfig appConfig = session.getAppConfig();
            if (appConfig != null) {
                ConfigStore configStore = appConfig.getConfigStore();
                if (configStore != null) {
                    assetid = configStore.getValue("nol_assetid");
                }
            }
        }
        return assetid;
    }




    /**
     * The package-private setters below inject collaborators and internal state directly, without
     * the checks trackEvent applies.
     */
    void setSdk(AppSdk sdk) {
        this.sdk = sdk;
    }

    void setSession(SdkSession session) {
        this.session = session;
    }

    void setJsonUtil(JsonUtil jsonUtil) {
        this.jsonUtil = jsonUtil;
    }

    void setEventData(JSONObject eventdata) {
        this.eventData = eventdata;
    }

    /**
     * Takes a raw int; a value outside the five state codes makes trackEvent's switch select no
     * handler.
     */
    void setState(int state) {
        this.state = state;
    }

    void setLastContentMetadata(JSONObject metadata) {
        this.lastContentMetadata = metadata;
    }

    void setLastAdMetadata(JSONObject metadata) {
        this.lastAdMetadata = metadata;
    }

    /**
     * Stored as a string; performAction parses it when the value is non-empty.
     */
    void setPlayheadPosition(String playheadPosition) {
        this.playheadPosition = playheadPosition;
    }

    void setId3Data(String id3Data) {
        this.id3Data = id3Data;
    }

    /**
     * Maps the "type" field of ad metadata to an ad-type code, ignoring case, so "PostRoll" gives
     * the postroll code. A missing "type" key makes getString throw JSONException, which is
     * logged, and NONE is returned. Null, empty or unknown values also give NONE.
     */
    int getAdType(JSONObject metadata) {
        int adtype = AD_TYPE_NONE;
        if (metadata != null && metadata.length() != 0) {
            try {
                String type = metadata.getString("type");
                if (type.equalsIgnoreCase(PREROLL_VALUE)) {
                    adtype = AD_TYPE_PREROLL;
                } else if (type.equalsIgnoreCase(MIDROLL_VALUE)) {
                    adtype = AD_TYPE_MIDROLL;
                } else if (type.equalsIgnoreCase(POSTROLL_VALUE)) {
                    adtype = AD_TYPE_POSTROLL;
                }
            } catch (JSONException ex) {
                if (session != null) {
                    session.logException(ex, 'E', "Exception occurred while fetching ad type from metadata");
                }

            }

        }
        return adtype;
    }

    /**
     * Looks at the ad metadata last loaded, not at the incoming event, so the answer changes only
     * after performAction loads a new ad. The has("type") check returns false for a missing key
     * without logging an exception.
     */
    boolean isPostrollAd() {
        boolean postroll = false;
        if (lastAdMetadata != null && lastAdMetadata.length() != 0 && lastAdMetadata.has("type")) {
            try {
                String type = lastAdMetadata.getString("type");
                if (type.equalsIgnoreCase(POSTROLL_VALUE)) {
                    postroll = true;
                }
            } catch (JSONException ex) {
                if (session != null) {
                    session.logException(ex, 'E', "Exception occurred while fetching ad type from metadata");
                }

            }
        }
        return postroll;
    }



}
