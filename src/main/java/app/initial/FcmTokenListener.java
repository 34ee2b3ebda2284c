/*
 * Receives the FCM token requested after game information arrives and stores it in the adId field
 * of the shared app data.
 */
package app.initial;

import android.util.Log;

import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.util.DranoToSdkCommon;

public class FcmTokenListener implements PangSdk.OnFcmTokenReceiver {

    public FcmTokenListener(SdkInitializer sdkInitializer) {
    }

    @Override
    public void onReceived(String token) {
        Log.i("PangSdkInitial", "Received fcm token");
        DranoToSdkCommon.AppData.LazyHolder.INSTANCE.adId = token;
    }
}
