// Stand-in for the Facebook SDK's com.facebook.CallbackManager (its implementation): a table of
// request code -> result handler, filled by LoginManager.registerCallback.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public final class CallbackManagerImpl implements CallbackManager {
    public interface ResultHandler {
        void onActivityResult(int resultCode, Intent data);
    }

    private final Map<Integer, ResultHandler> handlers = new HashMap<>();

    CallbackManagerImpl() {
    }

    public synchronized void registerCallback(int requestCode, ResultHandler handler) {
        handlers.put(requestCode, handler);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        ResultHandler handler;
        synchronized (this) {
            handler = handlers.get(requestCode);
        }
        // With no handler this returns false, without the SDK's fallback to static callbacks; with
        // one it returns true whatever the handler does, where the SDK passes on the callback's
        // own answer.
        if (handler == null) {
            return false;
        }
        handler.onActivityResult(resultCode, data);
        return true;
    }
}
