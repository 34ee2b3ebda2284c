package app.initial;

import android.content.Context;

import com.naver.glink.android.sdk.Glink;

/**
 * Marks the cafe stopped when Glink closes, so setLanguage leaves the channel code alone until
 * showNaverCafe sets the cafe up again.
 */
public class GlinkStopListener implements Glink.OnSdkStoppedListener {
    public final SdkInitializer initializer;
    public final Context context;

    public GlinkStopListener(SdkInitializer sdkInitializer, Context context) {
        this.initializer = sdkInitializer;
        this.context = context;
    }

    @Override
    public void onSdkStopped() {
        initializer.cafeInitialized = false;
        initializer.globalCafeInitialized = false;
    }
}
