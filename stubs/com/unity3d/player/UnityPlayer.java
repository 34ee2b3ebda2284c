// Stand-in for the Unity engine's com.unity3d.player.UnityPlayer, as seen from an Android
// plugin: the game's current Activity and the way back into the game's scripts. A test or host
// sets currentActivity; UnitySendMessage keeps every message, in order, in the public static
// list MESSAGES (game object, method, message) so a run can read it (and clear it).
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class UnityPlayer {
    public static final class Message {
        public final String gameObject;
        public final String method;
        public final String message;

        Message(String gameObject, String method, String message) {
            this.gameObject = gameObject;
            this.method = method;
            this.message = message;
        }

        @Override
        public String toString() {
            return gameObject + "." + method + "(" + message + ")";
        }
    }

    public static volatile Activity currentActivity;

    public static final List<Message> MESSAGES = Collections.synchronizedList(new ArrayList<Message>());

    private UnityPlayer() {
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Only recorded here; in Unity the message reaches the named GameObject's method on
        // Unity's main thread.
        MESSAGES.add(new Message(gameObject, method, message));
    }
}
