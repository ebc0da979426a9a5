// Stand-in for the Capacitor runtime's PluginCall: the options of one call from the web UI (see README).
package com.getcapacitor;

import org.json.JSONObject;

public class PluginCall {

    private final JSONObject options;

    PluginCall(JSONObject options) { this.options = options != null ? options : new JSONObject(); }

    /**
     * Gives non-string values as text, while Capacitor's getString returns null for them.
     */
    public String getString(String name) { return options.isNull(name) ? null : options.optString(name); }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object v = options.opt(name);
        return v instanceof Boolean ? (Boolean) v : defaultValue;
    }

    /** The stand-in's messages carry no callback id, so there is no result to hand back. */
    public void resolve() {}
}
