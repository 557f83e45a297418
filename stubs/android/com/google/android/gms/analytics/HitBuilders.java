/*
 * Stand-in for Google Analytics' HitBuilders: each builder makes the map of fields that the
 * Tracker stand-in logs.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<String, String>();
            // Keys here are plain words; the library's builders use protocol keys such as &t, &ec
            // and &ea.
            hit.put("type", "screenview");
            return hit;
        }
    }

    public static class EventBuilder {
        private final Map<String, String> mHit = new HashMap<String, String>();

        public EventBuilder setCategory(String category) {
            mHit.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            mHit.put("action", action);
            return this;
        }

        public Map<String, String> build() {
            mHit.put("type", "event");
            return new HashMap<String, String>(mHit);
        }
    }
}
