// Stand-in for Firebase Analytics' com.google.firebase.analytics.FirebaseAnalytics: event
// logging. Every event logged is kept, in order, in the public static list EVENTS (name + a copy
// of the parameters), so a test can read it (and clear it).
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseAnalytics {
    public static final class LoggedEvent {
        public final String name;
        public final Bundle parameters;

        LoggedEvent(String name, Bundle parameters) {
            this.name = name;
            this.parameters = parameters;
        }
    }

    public static final List<LoggedEvent> EVENTS = Collections.synchronizedList(new ArrayList<LoggedEvent>());

    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        return INSTANCE;
    }

    /** The parameters are copied; null stays null. */
    public void logEvent(String name, Bundle params) {
        // Kept in EVENTS only, with no check of the name; Firebase Analytics drops events with
        // invalid names and uploads the rest.
        EVENTS.add(new LoggedEvent(name, params == null ? null : new Bundle(params)));
    }
}
