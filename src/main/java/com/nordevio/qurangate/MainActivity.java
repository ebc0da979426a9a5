/*
 * Starts the bridge activity with QGAppPlugin registered, so the web UI can reach the media
 * notification plugin.
 */
package com.nordevio.qurangate;

import android.os.Bundle;
import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before the bridge is created.
        registerPlugin(QGAppPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
