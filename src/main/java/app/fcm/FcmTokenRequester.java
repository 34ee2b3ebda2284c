/*
 * Delivers a Firebase Messaging token to receivers that were queued before the token task
 * finished. tokenListener runs when the task completes. It marks the request completed, keeps the
 * task, and on success stores the token. It then hands the token, or null on failure, to every
 * queued receiver and empties the queue. All of this runs under a lock on the requester instance.
 */
package app.fcm;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.dranoto.sdk.PangSdk;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class FcmTokenRequester {
    public volatile boolean completed;

    /**
     * Holds the finished task once tokenListener has run, for both outcomes; it stays null until
     * then.
     */
    public volatile Task<String> tokenTask = null;

    /**
     * Assigned only on success, so after a failure it keeps its previous value, which is initially
     * null.
     */
    public volatile String token;

    /**
     * Receivers waiting for the result; tokenListener calls each one and then clears the list.
     */
    public final List<PangSdk.OnFcmTokenReceiver> receivers =
        Collections.synchronizedList(new LinkedList<>());

    public final OnCompleteListener<String> tokenListener = new OnCompleteListener<String>() {
        @Override
        public void onComplete(Task<String> task) {
            synchronized (FcmTokenRequester.this) {
                // completed and tokenTask are set for both outcomes, so a later check sees the
                // request as finished even when it failed.
                completed = true;
                tokenTask = task;
                if (task.isSuccessful()) {
                    token = task.getResult();
                    for (PangSdk.OnFcmTokenReceiver receiver : receivers) {
                        receiver.onReceived(token);
                    }
                    // Clearing after the loop means each queued receiver is notified exactly once
                    // for this completion.
                    receivers.clear();
                } else {
                    Log.e("FcmTokenRequestHelper", "fcm getInstanceId() fail");
                    if (task.getException() != null) {
                        task.getException().printStackTrace();
                    }
                    // On failure the queued receivers get null, as requestFcmToken documents.
                    for (PangSdk.OnFcmTokenReceiver receiver : receivers) {
                        receiver.onReceived(null);
                    }
                    receivers.clear();
                }
            }
        }
    };

}
