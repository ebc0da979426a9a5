/*
 * Forwards the web UI's playback updates to QGMediaService as intents and hands button names back
 * to the page. load keeps the bridge's plugin in a static field, so the static emitMediaAction can
 * reach it without a plugin reference.
 */
package com.nordevio.qurangate;

import android.content.Intent;
import android.os.Build;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * جسر الواجهة: تحديث إشعار التشغيل، وإرسال أزرار التحكم إلى الواجهة كحدث "mediaAction".
 */
@CapacitorPlugin(name = "QGApp")
public class QGAppPlugin extends Plugin {

    /** The plugin that the bridge loaded; null while the app is not running. */
    private static QGAppPlugin instance;

    @Override
    public void load() { instance = this; }

    static void emitMediaAction(String action) {
        // The field is read once into a local, so the null check and the call use the same
        // instance. With no loaded plugin, the action is dropped.
        QGAppPlugin p = instance;
        if (p != null) p.notifyListeners("mediaAction", new JSObject().put("action", action));
    }

    @PluginMethod
    public void updateMedia(PluginCall call) {
        // A missing or non-boolean playing counts as paused. A missing title or artist goes into
        // the intent as null.
        boolean playing = call.getBoolean("playing", false);
        Intent i = new Intent(getContext(), QGMediaService.class)
                .setAction(QGMediaService.ACTION_UPDATE)
                .putExtra("title", call.getString("title"))
                .putExtra("artist", call.getString("artist"))
                .putExtra("playing", playing);
        // Only a playing update calls startForeground, so only it may start as a foreground service.
        if (playing && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) getContext().startForegroundService(i);
        else getContext().startService(i);
        call.resolve();
    }
}
