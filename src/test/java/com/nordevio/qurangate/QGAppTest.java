/*
 * Tests the path from the web UI through QGAppPlugin to QGMediaService and back. Each update posts
 * a call through the bridge and replays the started intent into one shared service controller.
 * Notification buttons, swipe-away and media-session callbacks are each checked by the mediaAction
 * event they leave as the WebView's last script. Private fields of the service and of MediaSession
 * are read by reflection to see the session and its playback state.
 */
package com.nordevio.qurangate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.view.ViewGroup;
import android.webkit.WebView;
import com.getcapacitor.BridgeActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class QGAppTest {

    private MainActivity activity;
    private WebView webView;
    /**
     * The controller is built on the first update and kept, so later updates and presses reach the
     * same service instance and its session.
     */
    private ServiceController<QGMediaService> service;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The web UI's update call through androidBridge, then the service given the intent it started. */
    private void update(String options) throws Exception {
        ((BridgeActivity) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
                "{pluginId: 'QGApp', methodName: 'updateMedia', options: " + options + "}");
        // The intent is taken from the activity because the plugin's getContext is that activity.
        Intent started = shadowOf(activity).getNextStartedService();
        service = service == null ? Robolectric.buildService(QGMediaService.class, started).create() : service;
        service.withIntent(started).startCommand(0, 1);
    }

    /**
     * Delivers a notification's saved intent to the running service, as the system would on a tap.
     */
    private void press(Intent intent) { service.withIntent(intent).startCommand(0, 2); }

    private boolean sent(String action) {
        String event = shadowOf(webView).getLastEvaluatedJavascript();
        // Only the latest script is checked, so each assertion sees just the most recent event.
        // The match relies on the key order pluginId, eventName, data that notifyListeners puts.
        return event.contains("QGApp\",\"eventName\":\"mediaAction\",\"data\":{\"action\":\"" + action + "\"}}");
    }

    private Notification shown() {
        // 4242 is the id under which these tests expect the service's notification; this gives
        // null once that notification is cancelled.
        return shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(4242);
    }

    private MediaSession session() { return getField(service.get(), "session"); }

    /**
     * Reads the state last given to the session from its private mPlaybackState field.
     */
    private int state() { return ((PlaybackState) getField(session(), "mPlaybackState")).getState(); }

    @Test
    public void startShowsTheWebAppAndLoadsThePlugin() {
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals("file:///android_asset/public/index.html", shadowOf(webView).getLastLoadedUrl());
        QGAppPlugin.emitMediaAction("next");
        assertTrue(sent("next"));
    }

    @Test
    public void playingAndPausedNotifications() throws Exception {
        update("{title: 'Al-Fatiha', artist: 'Reciter', playing: true}");
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, service.get().getForegroundServiceType());
        assertEquals(R.drawable.ic_stat_name, n.getSmallIcon().getResId());
        assertEquals("Al-Fatiha", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Reciter", n.extras.getString(Notification.EXTRA_TEXT));
        // The three button titles in order: previous, pause and next.
        assertEquals("السابق إيقاف مؤقت التالي", n.actions[0].title + " " + n.actions[1].title + " " + n.actions[2].title);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(session().getSessionToken(), n.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        assertEquals(PlaybackState.STATE_PLAYING, state());

        // A paused update leaves the foreground but keeps the notification, now dismissible, with
        // the middle button turned to play.
        update("{title: 'Al-Fatiha', playing: false}");
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertFalse(shadowOf(service.get()).getNotificationShouldRemoved());
        assertEquals("تشغيل", shown().actions[1].title);
        assertEquals(0, shown().flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals(PlaybackState.STATE_PAUSED, state());
    }

    @Test
    public void emptyOrMissingTitleGivesTheDefault() throws Exception {
        // An empty title and an absent one both fall back to QuranGate.
        update("{title: '', playing: false}");
        assertEquals("QuranGate", shown().extras.getString(Notification.EXTRA_TITLE));
        update("{playing: false}");
        assertEquals("QuranGate", shown().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void notificationButtonsSendTheirActionAndANamelessOneNothing() throws Exception {
        update("{playing: true}");
        // An intent with the button action but no button extra makes no event, so no script has
        // run yet.
        press(new Intent(activity, QGMediaService.class).setAction(QGMediaService.ACTION_BUTTON));
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
        String[] names = {"prev", "pause", "next"};
        for (int k = 0; k < 3; k++) {
            press(shadowOf(shown().actions[k].actionIntent).getSavedIntent());
            assertTrue(sent(names[k]));
        }
        // When paused, the middle button sends play instead of pause.
        update("{playing: false}");
        press(shadowOf(shown().actions[1].actionIntent).getSavedIntent());
        assertTrue(sent("play"));
    }

    @Test
    public void swipingAwaySendsPauseAndEndsTheService() throws Exception {
        update("{playing: false}");
        // deleteIntent is what the system sends when the notification is swiped away.
        press(shadowOf(shown().deleteIntent).getSavedIntent());
        assertTrue(sent("pause"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        MediaSession session = session();
        // Destroying the service must cancel the notification and leave the session with no
        // callback.
        service.destroy();
        assertNull(shown());
        assertNull(getField(session, "mCallback"));
    }

    @Test
    public void systemMediaControlsSendTheSameEvents() throws Exception {
        update("{playing: true}");
        // The session keeps its callback inside a wrapper, so two reflective steps are needed to
        // reach the service's own MediaSession.Callback.
        MediaSession.Callback controls = getField(getField(session(), "mCallback"), "mCallback");
        controls.onPause();
        assertTrue(sent("pause"));
        controls.onSkipToNext();
        assertTrue(sent("next"));
        controls.onSkipToPrevious();
        assertTrue(sent("prev"));
        controls.onPlay();
        assertTrue(sent("play"));
        // Play, pause, next and previous keep the service running. Only stop ends it, and stop
        // also sends pause.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        controls.onStop();
        assertTrue(sent("pause") && shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void tappingTheNotificationOpensTheApp() throws Exception {
        update("{playing: false}");
        assertTrue(shadowOf(shown().contentIntent).isActivity());
        Intent open = shadowOf(shown().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // SINGLE_TOP makes a tap reuse a MainActivity already on top instead of stacking a second
        // one.
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
    }
}
