/*
 * Declares the callback through which an ad id lookup hands back its result.
 */
package app.support;

/**
 * Receivers of the ad id lookup that AdIdFetcher runs.
 */
public interface AdIdProvider {

    interface AdCallback {
        /**
         * @param adId the ad id, or null when it could not be read
         */
        void onResult(String adId);
    }
}
