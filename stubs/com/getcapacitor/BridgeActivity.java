// Stand-in for the Capacitor runtime's BridgeActivity, which can't be built or run here (see README):
// a WebView with the web app's entry page, the app's registered plugins, and the JavaScript bridge.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import com.getcapacitor.annotation.CapacitorPlugin;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

public class BridgeActivity extends Activity {

    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private final Map<String, Plugin> plugins = new HashMap<>();
    WebView webView;

    public void registerPlugin(Class<? extends Plugin> pluginClass) { pluginClasses.add(pluginClass); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(this, "androidBridge");
        setContentView(webView);
        for (Class<? extends Plugin> c : pluginClasses) {
            try {
                Plugin p = c.getDeclaredConstructor().newInstance();
                p.bridge = this;
                plugins.put(c.getAnnotation(CapacitorPlugin.class).name(), p);
                p.load();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
        webView.loadUrl("file:///android_asset/public/index.html");
    }

    /** The web UI's call {pluginId, methodName, options} to a plugin's @PluginMethod. */
    @JavascriptInterface
    public void postMessage(String json) throws Exception {
        JSONObject m = new JSONObject(json);
        // Here the call runs at once on the calling thread, and an unknown pluginId throws.
        // Capacitor runs plugin calls on its own thread and returns an error for an unknown
        // plugin.
        Plugin p = plugins.get(m.getString("pluginId"));
        java.lang.reflect.Method method = p.getClass().getMethod(m.getString("methodName"), PluginCall.class);
        if (method.isAnnotationPresent(PluginMethod.class)) method.invoke(p, new PluginCall(m.optJSONObject("options")));
    }
}
