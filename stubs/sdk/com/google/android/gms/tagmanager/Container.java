// Stand-in for Google Tag Manager, used so the app runs without the remote configuration service.
package com.google.android.gms.tagmanager;

import org.json.JSONObject;

/**
 * The default container: a JSON object of keys to values.
 */
public class Container {
    private final JSONObject values;

    Container(JSONObject values) {
        this.values = values;
    }

    /**
     * Returns the value as text, or "" when the key is missing.
     */
    public String getString(String key) {
        return values.optString(key, "");
    }

    public boolean isDefault() {
        return true;
    }
}
