/*
 * Stand-in for com.google.android.gms.analytics.HitBuilders (Google Play services analytics).
 * Only the nested EventBuilder, with the obfuscated names the app calls:
 * a/b/c(String) = category/action/label, and build() / a() = build the hit's parameter map.
 * Parameter keys follow the Measurement Protocol (&t, &ec, &ea, &el).
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {

        private final Map<String, String> params = new HashMap<String, String>();

        public EventBuilder() {
            params.put("&t", "event");
        }

        /** Event category. */
        public EventBuilder a(String category) {
            params.put("&ec", category);
            return this;
        }

        /** Event action. */
        public EventBuilder b(String action) {
            params.put("&ea", action);
            return this;
        }

        /** Event label. */
        public EventBuilder c(String label) {
            params.put("&el", label);
            return this;
        }

        /** Builds the hit: a copy of the parameters set so far. */
        public Map<String, String> build() {
            return new HashMap<String, String>(params);
        }

        /** Same as build(), under the obfuscated name SessionActivity uses. */
        public Map<String, String> a() {
            return build();
        }
    }
}
