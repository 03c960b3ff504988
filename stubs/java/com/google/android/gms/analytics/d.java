// Stand-in for Google Analytics' hit builders (obfuscated com.google.android.gms.analytics.d,
// HitBuilders). d.a builds an event hit: a(category), b(action), c(label), then a() gives its fields.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class d {

    public static class a {
        private final Map<String, String> fields = new HashMap<String, String>();

        public a() {
            // The keys here have no leading ampersand, unlike Google Analytics' HitBuilders, which
            // store fields such as &t and &ec.
            fields.put("t", "event");
        }

        public a a(String category) {
            fields.put("ec", category);
            return this;
        }

        public a b(String action) {
            fields.put("ea", action);
            return this;
        }

        public a c(String label) {
            fields.put("el", label);
            return this;
        }

        public Map<String, String> a() {
            return new HashMap<String, String>(fields);
        }
    }
}
