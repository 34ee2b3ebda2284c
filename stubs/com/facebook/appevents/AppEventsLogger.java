// Stand-in for the Facebook SDK's com.facebook.appevents.AppEventsLogger: app event logging.
// Every event logged is kept, in order, in the public static list EVENTS (name + a copy of the
// parameters), so a test can read it (and clear it).
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AppEventsLogger {
    public static final class LoggedEvent {
        public final String name;
        public final Bundle parameters;

        LoggedEvent(String name, Bundle parameters) {
            this.name = name;
            this.parameters = parameters;
        }
    }

    public static final List<LoggedEvent> EVENTS = Collections.synchronizedList(new ArrayList<LoggedEvent>());

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    /** The parameters are copied; null stays null. */
    public void logEvent(String eventName, Bundle parameters) {
        // Nothing is sent; the Facebook SDK queues the event and flushes it to Facebook in
        // batches.
        EVENTS.add(new LoggedEvent(eventName, parameters == null ? null : new Bundle(parameters)));
    }
}
