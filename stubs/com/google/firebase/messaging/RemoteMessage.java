// Stand-in for Firebase Messaging's com.google.firebase.messaging.RemoteMessage: a received push
// message. new RemoteMessage(bundle) makes one from a Bundle; getData() holds the bundle's String
// values by key.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Bundle bundle) {
        Map<String, String> map = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Keeps every String value; Firebase's getData leaves out reserved keys such as
            // google.*.
            if (value instanceof String) {
                map.put(key, (String) value);
            }
        }
        data = Collections.unmodifiableMap(map);
    }

    public Map<String, String> getData() {
        return data;
    }
}
