/*
 * Sends a newly seen advertising ID to the server under the name google, and keeps it in
 * preferences once the server accepts it, so an unchanged ID is not sent again.
 */
package app.support;

import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.RequestAdId;
import com.dranoto.sdk.util.DranoToSdkCommon;
import com.dranoto.sdk.util.Preferences;

public class AdIdSaver implements AdIdProvider.AdCallback {

    public AdIdSaver(DranoToSdkCommon.AppData appData) {
    }

    @Override
    public void onResult(final String adId) {
        // A null ID, or one equal to the stored value, sends nothing.
        if (adId != null && !adId.equals(Preferences.LazyHolder.INSTANCE.getGoogleAdId())) {
            new RequestAdId("google", adId).send(new Request.OnRequestListener<RequestAdId>() {
                @Override
                public void onSuccess(RequestAdId requestAdId) {
                    if (requestAdId.success) {
                        Preferences preferences = Preferences.LazyHolder.INSTANCE;
                        // Saved only when the reply flags success; an error saves nothing, so the
                        // next call with the same ID sends it again.
                        preferences.prefs.edit().putString("google_ad_id", adId).apply();
                    }
                }

                @Override
                public void onError(RequestAdId requestAdId) {
                }
            });
        }
    }
}
