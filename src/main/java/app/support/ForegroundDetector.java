/*
 * Turns activity lifecycle callbacks into app-level foreground and background events for the
 * registered listeners. A resume after a background state fires onForeground at once, but a pause
 * only schedules a check 500 ms later. That check fires onBackground only if no activity resumed
 * meanwhile, so moving between the app's own activities raises neither event. The resumed and
 * paused flags, the handler and the single pending pause task are the state the callbacks share.
 */
package app.support;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ForegroundDetector implements Application.ActivityLifecycleCallbacks {
    public static final String TAG = ForegroundDetector.class.getName();
    public static ForegroundDetector instance;
    
    /**
     * True from a reported foreground until a reported background; starting false makes the first
     * resume report foreground.
     */
    public boolean resumed = false;
    public boolean paused = true;
    
    /**
     * Built with the constructing thread's Looper, so the delayed pause check runs on that thread.
     */
    public Handler handler = new Handler();
    public List<ForegroundListener> listeners = new CopyOnWriteArrayList<>();
    public Runnable pauseTask;

    @Override
    public void onActivityPaused(Activity activity) {
        paused = true;

        if (this.pauseTask != null) {
            this.handler.removeCallbacks(this.pauseTask);
        }

        // Report background only if no activity resumed within the delay
        this.handler.postDelayed(this.pauseTask = new Runnable() {
            @Override
            public void run() {
                if (resumed && paused) {
                    resumed = false;
                    for (ForegroundListener l : listeners) {
                        try {
                            l.onBackground();
                        } catch (Exception e) {
                            e.getMessage();
                        }
                    }
                }
            }
        }, 500l);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        paused = false;
        // Example: leaving one activity for another pauses, then resumes within 500 ms; resumed is
        // still true, so no onForeground fires, and the pending check is removed below before it
        // can report background.
        boolean wasBackground = !resumed;
        resumed = true;

        if (this.pauseTask != null) {
            this.handler.removeCallbacks(this.pauseTask);
        }

        if (wasBackground) {
            for (ForegroundListener l : listeners) {
                try {
                    l.onForeground();
                } catch (Exception e) {
                    e.getMessage();
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    public interface ForegroundListener {
        void onForeground();

        void onBackground();
    }
}
