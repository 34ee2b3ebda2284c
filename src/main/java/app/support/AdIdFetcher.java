/*
 * Looks up the advertising ID through Google Play services and passes it to the callback given at
 * construction; the lookup in run blocks, so run belongs on a worker thread.
 */
package app.support;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.dranoto.sdk.PangApplication;

import java.io.IOException;

public class AdIdFetcher implements Runnable {

    public final AdIdProvider.AdCallback callback;

    public AdIdFetcher(AdIdProvider.AdCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        AdvertisingIdClient.Info adId = null;
        try {
            adId = AdvertisingIdClient.getAdvertisingIdInfo(PangApplication.getApplication());
        } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        }

        // Each caught failure leaves adId null, so the callback still runs, with null.
        this.callback.onResult(adId != null ? adId.getId() : null);
    }

}
