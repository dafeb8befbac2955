/*
 * Stand-in for com.google.android.gms.analytics.HitBuilders (Google Play services analytics).
 * Only the nested EventBuilder, with the members the app calls.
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
        public EventBuilder setCategory(String category) {
            params.put("&ec", category);
            return this;
        }

        /** Event action. */
        public EventBuilder setAction(String action) {
            params.put("&ea", action);
            return this;
        }

        /** Event label. */
        public EventBuilder setLabel(String label) {
            params.put("&el", label);
            return this;
        }

        /** Builds the hit: a copy of the parameters set so far. */
        public Map<String, String> build() {
            return new HashMap<String, String>(params);
        }
    }
}
