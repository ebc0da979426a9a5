/*
 * Runs one pass of the app under Robolectric, driven by system properties. The title, artist and
 * playing properties form the update posted through the bridge, and the service then receives the
 * intent the plugin started. The test prints the shown notification and its buttons, presses the
 * button whose name matches the button property, and prints the last script sent to the WebView,
 * which shows the event that press produced.
 */
package com.nordevio.qurangate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import com.getcapacitor.BridgeActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The start (see README): Robolectric as the Android host for one update from the web UI and one button. */
@RunWith(RobolectricTestRunner.class)
public class AppLaunch {

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Boolean.getBoolean is true only when the playing property is the text true, in any case.
        // An unset title or artist property puts null, which leaves that key out of the options.
        JSONObject options = new JSONObject().put("title", System.getProperty("title"))
                .put("artist", System.getProperty("artist")).put("playing", Boolean.getBoolean("playing"));
        ((BridgeActivity) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
                .put("pluginId", "QGApp").put("methodName", "updateMedia").put("options", options).toString());
        // The service is built from the intent the plugin started, so it sees the same action and
        // extras as on a device.
        ServiceController<QGMediaService> service = Robolectric.buildService(QGMediaService.class,
                shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        Notification n = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(4242);
        System.out.println("Notification: " + n.extras.get(Notification.EXTRA_TITLE) + " / "
                + n.extras.get(Notification.EXTRA_TEXT) + ", ongoing " + ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0));
        for (Notification.Action action : n.actions) {
            Intent press = shadowOf(action.actionIntent).getSavedIntent();
            System.out.println("Button: " + action.title + " (" + press.getStringExtra("button") + ")");
            // With no button property, equals gets null and nothing is pressed, so the last line
            // prints null.
            if (press.getStringExtra("button").equals(System.getProperty("button"))) service.withIntent(press).startCommand(0, 2);
        }
        System.out.println("To the WebView: " + shadowOf(webView).getLastEvaluatedJavascript());
    }
}
