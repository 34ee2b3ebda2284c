package com.dranoto.sdk.cs;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.widget.TextView;

import app.customerservice.dialog.DialogBuilder;

import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.R;
import com.dranoto.sdk.SdkTestBase;
import com.dranoto.sdk.login.LoginManager;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.RequestLogin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/**
 * Helpers of the customer service, dialog and Unity tests: a game's Activity, init and login
 * against the stand-in, and the SDK screen on top.
 */
public abstract class CsUnityBase extends SdkTestBase {
    /**
     * The stand-in's game information without its notices (its exit notice ends the game), and
     * without the other keys named (e.g. "naver/cafe_id"). Call before the first test starts the
     * server (@BeforeClass).
     */
    static void serveGameInfoWithout(String... keys) throws Exception {
        JSONObject settings = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/settings.json")), "UTF-8"));
        JSONObject info = settings.getJSONObject("game_information");
        info.remove("game_notice");
        info.remove("global_notice");
        for (String key : keys) {
            String[] path = key.split("/");
            info.getJSONObject(path[0]).remove(path[1]);
        }
        Path file = Files.createTempFile("settings", ".json");
        Files.write(file, settings.toString().getBytes("UTF-8"));
        System.setProperty("stub.settings", file.toString());
    }

    static Activity game() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The SDK screen on top of the activity's back stack, once its view is made.
     */
    static Fragment top(Activity activity) {
        FragmentManager fm = activity.getFragmentManager();
        idleUntil(() -> true);
        int n = fm.getBackStackEntryCount();
        Fragment f = n == 0 ? null : fm.findFragmentByTag(fm.getBackStackEntryAt(n - 1).getName());
        return f == null || f.getView() == null ? null : f;
    }

    static DialogBuilder dialog(Activity activity) {
        return (DialogBuilder) top(activity);
    }

    static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    static void click(Fragment f, int id) {
        f.getView().findViewById(id).performClick();
        idleUntil(() -> true);
    }

    /**
     * PangSdk.initData as a game calls it; the player agrees to the terms.
     */
    static void init(Activity activity) {
        boolean[] done = {false};
        PangSdk.getInstance().initData(activity, new PangSdk.PangSdkInitializeListener() {
            @Override
            public void onCompleted() {
                done[0] = true;
            }

            @Override
            public void onError(int code, String message) {
                throw new AssertionError(code + " " + message);
            }
        });
        agreeTerms(activity);
        idleUntil(() -> done[0]);
    }

    static void agreeTerms(Activity activity) {
        idleUntil(() -> top(activity) != null);
        click(top(activity), R.id.btnAll);
        click(top(activity), R.id.btnConfirm);
    }

    /**
     * A Google account's session from the stand-in's /Login, handed to the SDK as its login does.
     */
    static String login(String googleId) {
        RequestLogin[] answer = {null};
        new RequestLogin("google", googleId, googleId + "@example.com").send(new Request.OnRequestListener<RequestLogin>() {
            @Override
            public void onSuccess(RequestLogin request) {
                answer[0] = request;
            }

            @Override
            public void onError(RequestLogin request) {
                throw new AssertionError(request.message);
            }
        });
        idleUntil(() -> answer[0] != null);
        LoginManager.getInstance().notifyLogin(1, answer[0].getData().getAccountId(), answer[0].getData().getUserToken());
        return answer[0].getData().getAccountId();
    }
}
