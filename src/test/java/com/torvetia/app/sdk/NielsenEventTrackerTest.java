/*
 * Checks, under Robolectric, how NielsenEventTracker turns JSON messages into SDK measurement
 * calls. Most tests go through send, which clears ShadowLog, passes each message to trackEvent,
 * then collects the INFO lines logged under the SDK's tag. These are the lines that AppSdk.record
 * writes for each call it keeps. setUp sets the debug level to 'I' so those lines get logged, and
 * tearDown sets it back to 'E', because the level is static and shared by every tracker.
 */
package com.torvetia.app.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The runner supplies the Android context, SharedPreferences, Settings and a ShadowLog that
 * captures Log.println.
 */
@RunWith(RobolectricTestRunner.class)
public class NielsenEventTrackerTest {
    /**
     * Expected call strings embed A1 as written, so its key order and single quotes must match
     * what send returns.
     */
    private static final String A1 = "{'assetid':'a1','title':'t'}";
    private Application app;
    private NielsenEventTracker tracker;

    @Before
    public void setUp() throws Exception {
        // At 'I', isDebugEnabled passes 'I', 'W' and 'E' but not 'D', so ApiTracer's 'D' traces
        // stay out of the log.
        NielsenEventTracker.setDebug('I');
        app = RuntimeEnvironment.getApplication();
        // The non-empty appid lets AppSdk.start make a session.
        tracker = new NielsenEventTracker(app, new JSONObject("{'appid':'id1','appName':'test'}"), null);
    }

    @After
    public void tearDown() {
        // Without this reset the static level would carry into later tests.
        NielsenEventTracker.setDebug('E');
    }

    /**
     * For example, content(A1, "1") gives a content playhead at "1" whose metadata.content is A1.
     */
    private static String content(String metadata, String playhead) {
        return "{'event':'playhead','type':'content','playheadPosition':'" + playhead + "','metadata':{'content':" + metadata + "}}";
    }

    /**
     * An ad message always carries A1 as its content metadata, plus an ad object holding only its
     * type.
     */
    private static String ad(String adType, String playhead) {
        return "{'event':'playhead','type':'ad','playheadPosition':'" + playhead + "','metadata':{'content':" + A1 + ",'ad':{'type':'" + adType + "'}}}";
    }

    /**
     * Sends the messages to the tracker and gives the measurement calls the SDK logged, with
     * double quotes as single ones.
     */
    private List<String> send(NielsenEventTracker target, String... messages) throws Exception {
        // Clearing first means the result holds only the lines these messages produced.
        ShadowLog.clear();
        for (String message : messages) {
            target.trackEvent(new JSONObject(message));
        }
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TorvetiaAppSdk")) {
            // Lines starting with "trackEvent Called" are skipped because they are not measurement
            // calls.
            if (item.type == Log.INFO && !item.msg.startsWith("trackEvent Called")) {
                // JSONObject text uses double quotes, so swapping them lets expectations use
                // single quotes like the messages do.
                calls.add(item.msg.replace('"', '\''));
            }
        }
        return calls;
    }

    private List<String> send(String... messages) throws Exception {
        return send(tracker, messages);
    }

    private static List<String> list(String... calls) {
        return Arrays.asList(calls);
    }

    @Test
    public void startsOnlyFromAppInfoWithAnAppid() throws Exception {
        assertTrue(tracker.isValid());
        assertTrue(new NielsenEventTracker(app, "{'appid':'id1'}", null).isValid());
        NielsenEventTracker noAppid = new NielsenEventTracker(app, new JSONObject("{'appName':'test'}"), null);
        NielsenEventTracker notJson = new NielsenEventTracker(app, "not json", null);
        assertTrue(noAppid.getLastError().contains("appid"));
        assertTrue(notJson.getLastError().contains("not a JSON object"));
        // A tracker without a session must leave the message untouched and record nothing.
        for (NielsenEventTracker invalid : Arrays.asList(noAppid, notJson)) {
            assertFalse(invalid.isValid());
            JSONObject message = new JSONObject("{'event':'playhead','playheadPosition':'1','metadata':{'content':" + A1 + "}}");
            invalid.trackEvent(message);
            // A valid tracker adds "type" to a message that lacks it, so its absence shows
            // trackEvent did nothing.
            assertFalse(message.has("type"));
            assertEquals("", invalid.getLastEvent());
        }
    }

    @Test
    public void contentPlayheadPlaysLoadsAndReloadsOnlyWhatChanged() throws Exception {
        // The first content playhead plays with empty channel info, then loads metadata, then sets
        // the playhead.
        assertEquals(list("play {}", "loadMetadata " + A1, "setPlayheadPosition 1"), send(content(A1, "1")));
        // the same metadata, in another key order
        assertEquals(list("setPlayheadPosition 2"), send(content("{'title':'t','assetid':'a1'}", "2")));
        // A new assetid plays again, whereas the next step keeps the assetid and changes only the
        // title, which reloads metadata without play.
        assertEquals(list("play {}", "loadMetadata {'assetid':'a2'}", "setPlayheadPosition 3"), send(content("{'assetid':'a2'}", "3")));
        assertEquals(list("loadMetadata {'assetid':'a2','title':'u'}", "setPlayheadPosition 4"), send(content("{'assetid':'a2','title':'u'}", "4")));
    }

    @Test
    public void pauseStopsAndCompleteEnds() throws Exception {
        send(content(A1, "1"));
        // Pause gives stop, and the following content resumes with loadMetadata but no play; after
        // complete gives end, content plays anew.
        assertEquals(list("stop"), send("{'event':'pause','type':'content'}"));
        assertEquals(list("loadMetadata " + A1, "setPlayheadPosition 2"), send(content(A1, "2")));
        assertEquals(list("end"), send("{'event':'complete','type':'content'}"));
        assertEquals(list("play {}", "loadMetadata " + A1, "setPlayheadPosition 3"), send(content(A1, "3")));
    }

    @Test
    public void adsPlayWithTheirContentAndAdStopPauses() throws Exception {
        // A preroll before any content plays and loads the content metadata first, then the ad
        // metadata.
        assertEquals(list("play {}", "loadMetadata " + A1, "loadMetadata {'type':'preroll'}", "setPlayheadPosition 1"), send(ad("preroll", "1")));
        assertEquals(list("loadMetadata " + A1, "setPlayheadPosition 2"), send(content(A1, "2")));
        assertEquals(list("loadMetadata {'type':'midroll'}", "setPlayheadPosition 3"), send(ad("midroll", "3")));
        assertEquals(list("stop"), send("{'event':'adStop','type':'ad'}"));
        // paused: a second adStop is ignored
        assertEquals(list(), send("{'event':'adStop','type':'ad'}"));
        assertEquals(list("loadMetadata " + A1, "setPlayheadPosition 4"), send(content(A1, "4")));
    }

    @Test
    public void postrollEndsContentAndCompletesOnCompletePauseOrAdStop() throws Exception {
        // Each pair holds an event sent during a postroll and the call it must give.
        String[][] cases = {{"complete", "end"}, {"pause", "stop"}, {"adStop", "stop"}};
        for (String[] event : cases) {
            // A fresh tracker per case keeps one case's completed state from reaching the next.
            NielsenEventTracker postroll = new NielsenEventTracker(app, "{'appid':'id1'}", null);
            send(postroll, content(A1, "1"));
            // ad types match in any letter case
            assertEquals(list("end", "loadMetadata {'type':'POSTROLL'}", "setPlayheadPosition 2"), send(postroll, ad("POSTROLL", "2")));
            assertEquals(list(event[1]), send(postroll, "{'event':'" + event[0] + "','type':'ad'}"));
            // completed, so content plays anew
            assertEquals(list("play {}", "loadMetadata " + A1, "setPlayheadPosition 3"), send(postroll, content(A1, "3")));
        }
    }

    @Test
    public void staticMetadataLoadsInAnyState() throws Exception {
        // Static messages carry metadata.static and no playhead, so only loadMetadata is expected.
        String loadStatic = "{'event':'playhead','type':'static','metadata':{'static':{'section':'s'}}}";
        String[] states = {"{'event':'adStop'}", content(A1, "1"), ad("midroll", "2"), "{'event':'pause'}", "{'event':'complete'}", ad("postroll", "3")};
        for (String state : states) {
            // The state message only moves the tracker into a state; its calls are discarded.
            send(state);
            assertEquals(list("loadMetadata {'section':'s'}"), send(loadStatic));
        }
    }

    @Test
    public void id3GoesOutBeforeThePlayheadAndOttFirst() throws Exception {
        // The %s slot takes the playhead; the expected order is updateOTT, then play and load,
        // then sendID3, then the playhead.
        String message = "{'event':'playhead','playheadPosition':'%s','id3Data':'www.torvetia.com/id3','ottData':{'ottStatus':1},'metadata':{'content':" + A1 + "}}";
        assertEquals(list("updateOTT {'ottStatus':1}", "play {}", "loadMetadata " + A1, "sendID3 www.torvetia.com/id3", "setPlayheadPosition 1"),
                send(String.format(message, "1")));
        assertEquals("", tracker.getLastError());
        // "12.5" is not a whole number for setPlayheadPosition's long, so no playhead call and an
        // "Exception occurred" error are expected, while OTT and ID3 still go out.
        assertEquals(list("updateOTT {'ottStatus':1}", "sendID3 www.torvetia.com/id3"), send(String.format(message, "12.5")));
        assertTrue(tracker.getLastError().startsWith("Exception occurred"));
    }

    @Test
    public void optOutStopsMeasurementUntilOptedBackIn() throws Exception {
        // userOptOut compares with equalsIgnoreCase, so "TRUE" opts out.
        send("{'optout':'TRUE'}");
        assertTrue(tracker.getOptOutStatus());
        // While opted out, record drops every call.
        assertEquals(list(), send(content(A1, "1")));
        send("{'optout':'false'}");
        assertFalse(tracker.getOptOutStatus());
        // Only the playhead is expected, so content sent while opted out still counts as played
        // and loaded in the tracker's state.
        assertEquals(list("setPlayheadPosition 2"), send(content(A1, "2")));
        // The address is ConfigStore's nol_useroptUrl followed by the measurement ID.
        assertEquals("https://optout.torvetia.com/?nid=" + tracker.getNielsenId(), tracker.userOptOutURLString());
    }

    @Test
    public void disabledApiDropsMeasurementCalls() throws Exception {
        tracker.appDisableApi(true);
        assertTrue(tracker.getAppDisable());
        assertEquals(list(), send(content(A1, "1")));
        tracker.appDisableApi(false);
        assertFalse(tracker.getAppDisable());
        // As with opt-out, the tracker's state advanced while calls were dropped, so play and load
        // are not repeated.
        assertEquals(list("setPlayheadPosition 2"), send(content(A1, "2")));
    }

    @Test
    public void idsStayTheSameForEveryTrackerOfTheApp() throws Exception {
        // Both trackers read the same SharedPreferences file, so a different appid still gets the
        // same IDs.
        NielsenEventTracker other = new NielsenEventTracker(app, "{'appid':'id2'}", null);
        assertFalse(tracker.getNielsenId().isEmpty());
        assertEquals(tracker.getNielsenId(), other.getNielsenId());
        assertEquals(tracker.getDemographicId(), other.getDemographicId());
        // Each ID is its own random UUID stored under its own key.
        assertNotEquals(tracker.getNielsenId(), tracker.getDemographicId());
        // Robolectric lets the test set ANDROID_ID, which getDeviceId reads back.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device1");
        assertEquals("device1", tracker.getDeviceId());
    }

    @Test
    public void givesTheMeterVersionAndTheLastEvent() throws Exception {
        // getMeterVersion reads the version.txt resource next to AppSdk.
        assertEquals("1.0.0", NielsenEventTracker.getMeterVersion());
        send(content(A1, "7"));
        assertEquals("setPlayheadPosition 7", tracker.getLastEvent());
    }

    @Test
    public void appStateChangesReachTheSdk() throws Exception {
        tracker.appInForeground(app);
        assertEquals("appInForeground", tracker.getLastEvent());
        tracker.appInBackground(app);
        assertEquals("appInBackground", tracker.getLastEvent());
        tracker.suspend();
        assertEquals("suspend", tracker.getLastEvent());
        // A null context is expected not to reach the SDK, so the last event stays "suspend".
        tracker.appInForeground(null);
        assertEquals("suspend", tracker.getLastEvent());
    }

    @Test
    public void closeEndsTheTracker() throws Exception {
        send(content(A1, "1"));
        tracker.close();
        assertFalse(tracker.isValid());
        JSONObject message = new JSONObject(content(A1, "2"));
        // With type removed, the message shows whether trackEvent touched it.
        message.remove("type");
        tracker.trackEvent(message);
        assertFalse(message.has("type"));
        assertEquals("", tracker.getLastEvent());
        // After close, the tracker is expected to give "" instead of the stored ID.
        assertEquals("", tracker.getNielsenId());
        // A second close is expected to pass without throwing.
        tracker.close();
    }

    @Test
    public void debugLevelChoosesWhatIsLogged() throws Exception {
        NielsenEventTracker.setDebug('E');
        send(content(A1, "1"));
        tracker.isValid();
        // At 'E', neither the playhead message nor isValid logs anything, since both log below
        // 'E'.
        assertTrue(ShadowLog.getLogsForTag("TorvetiaAppSdk").isEmpty());
        NielsenEventTracker.setDebug('D');
        tracker.isValid();
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TorvetiaAppSdk")) {
            lines.add(item.msg);
        }
        // ShadowLog was not cleared, so getting only these two lines proves nothing earlier was
        // logged.
        assertEquals(list("isValid", "isValid API - TRUE"), lines);
    }

    @Test
    public void messageWithoutTypeIsContentAndWithoutEventDoesNothing() throws Exception {
        JSONObject message = new JSONObject(content(A1, "1"));
        message.remove("type");
        tracker.trackEvent(message);
        // trackEvent writes "content" into the caller's own message when type is missing.
        assertEquals("content", message.getString("type"));
        assertEquals("setPlayheadPosition 1", tracker.getLastEvent());
        // Without an "event" key, nothing is recorded.
        assertEquals(list(), send("{'type':'content','playheadPosition':'2','metadata':{'content':" + A1 + "}}"));
    }
}
