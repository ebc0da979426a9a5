// Stand-in for the Capacitor runtime's Plugin base class (see README).
package com.getcapacitor;

import android.content.Context;
import com.getcapacitor.annotation.CapacitorPlugin;

public class Plugin {

    BridgeActivity bridge;

    public Context getContext() { return bridge; }

    public void load() {}

    /** Hands the plugin's name, the event and its data to the page. */
    protected void notifyListeners(String eventName, JSObject data) {
        JSObject event = new JSObject().put("pluginId", getClass().getAnnotation(CapacitorPlugin.class).name())
                .put("eventName", eventName).put("data", data);
        // Sent whether or not the page listens; Capacitor sends only to listeners the page added.
        bridge.webView.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('capacitorPluginEvent', {detail: " + event + "}))", null);
    }
}
