/*
 * Handles the country-code reply during SDK start-up, then requests game information whether the
 * reply succeeded, failed on the server or failed on the network. On success the country is kept
 * in the shared app data and saved in preferences under network_country_code.
 */
package app.initial;

import android.content.SharedPreferences;
import android.util.Log;

import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.CountryCode;
import com.dranoto.sdk.network.vo.GetGameInformation;
import com.dranoto.sdk.util.DranoToSdkCommon;
import com.dranoto.sdk.util.Preferences;

public class CountryCodeListener implements Request.OnRequestListener {
    public final SdkInitializer initializer;

    public CountryCodeListener(SdkInitializer initializer) {
        this.initializer = initializer;
    }

    @Override
    public void onSuccess(final Request response) {
        CountryCode countryCode = (CountryCode) response;
        if (countryCode.success) {
            String country = countryCode.getCountry();
            DranoToSdkCommon.AppData.LazyHolder.INSTANCE.languageCode = country;
            SharedPreferences.Editor editor = Preferences.LazyHolder.INSTANCE.prefs.edit()
                    .putString("network_country_code", country);
            // commit 실패 시 apply 로 저장한다.
            if (!editor.commit()) {
                editor.apply();
            }
        } else {
            // Error
            Log.d("PangSdkInitial", "CountryCode Server Error Code: " + countryCode.result + " / Message: " + countryCode.message);
        }
        // The next request is sent only while the initializer's activity is still alive. If that
        // activity has gone, start-up stops here and the caller's listener is never called.
        if (initializer.getActivity() != null) {
            // 게임 정보 조회
            new GetGameInformation().send(new GameInfoListener(initializer));
        }
    }

    @Override
    public void onError(Request response) {
        // 게임 서버 장애 (Timeout, ...)
        CountryCode countryCode = (CountryCode) response;
        Log.e("PangSdkInitial", "CountryCode Network Error Code: " + countryCode.result + " / Message: " + countryCode.message);
        // A network error is only logged and does not stop start-up, so game information is still
        // requested.
        if (initializer.getActivity() != null) {
            // 게임 정보 조회
            new GetGameInformation().send(new GameInfoListener(initializer));
        }
    }
}
