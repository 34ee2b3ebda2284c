// Stand-in for the Facebook SDK's com.facebook.CallbackManager: routes the activity results of
// Facebook screens (login: request code 64206) to the callbacks registered for them.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    /** True when a callback registered for requestCode took the result. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    final class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
