/*
 * Handles the reply to an install referrer request: when the reply flags success it stores a newly
 * generated random UUID as the install ID, and errors are ignored.
 */
package app.support;

import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.RequestInstallReferrer;
import com.dranoto.sdk.util.Preferences;

import java.util.UUID;

public class InstallIdSaver implements Request.OnRequestListener<RequestInstallReferrer> {
    @Override
    public void onSuccess(RequestInstallReferrer r) {
        if (r.success) {
            Preferences preferences = Preferences.LazyHolder.INSTANCE;
            // Each successful reply creates a fresh value that replaces any stored one.
            String installId = UUID.randomUUID().toString();
            preferences.prefs.edit().putString("install_id", installId).apply();
        }
    }

    @Override
    public void onError(RequestInstallReferrer r) {
    }
}
