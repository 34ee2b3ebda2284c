package app.initial;

import android.content.Context;

import com.naver.glink.android.sdk.Glink;

/**
 * Keeps only the context. The initializer argument is not stored.
 */
public class GlinkStopListener implements Glink.OnSdkStoppedListener {
    public final Context context;

    public GlinkStopListener(SdkInitializer sdkInitializer, Context context) {
        this.context = context;
    }
}
