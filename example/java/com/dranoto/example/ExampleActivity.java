/*
 * Starts the example game: it shows a placeholder text view, registers a login-state callback, and
 * then initializes PangSdk. Only after init completes does it ask LoginManager to log in, offering
 * the Google, Facebook and Naver buttons. Every SDK callback is echoed to standard output with a
 * [game] prefix, and the Robolectric run reads that output as the game's side of the transcript.
 */
package com.dranoto.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.login.LoginManager;

/**
 * The example game's one screen: on start it initializes the SDK, then opens the SDK's login screen
 * with all three buttons, and prints every answer of the SDK.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView game = new TextView(this);
        game.setText("Example game");
        setContentView(game);

        // The callback is registered before init starts, so it is already in place when
        // onCompleted calls login.
        LoginManager.getInstance().setLoginStateCallback(new LoginManager.LoginStateCallback() {
            @Override
            public void onLogin(String token) {
                print("login onLogin: token " + token);
            }

            @Override
            public void onLogout() {
                print("login onLogout");
            }

            @Override
            public void onError(int errorCode, String message) {
                print("login onError: " + errorCode + " " + message);
            }

            @Override
            public void onClosed() {
                print("login onClosed");
            }
        });

        PangSdk.getInstance().init(this, new PangSdk.PangSdkInitializeListener() {
            @Override
            public void onCompleted() {
                print("init onCompleted");
                // login is only ever called from here, after a successful init. The three button
                // flags are OR-ed into one int mask.
                LoginManager.getInstance().login(ExampleActivity.this,
                        LoginManager.GOOGLE | LoginManager.FACE_BOOK | LoginManager.NAVER);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                print("init onError: " + errorCode + " " + errorMsg);
            }
        });
    }

    /**
     * Static and package-private so every anonymous callback can use it. It writes to System.out,
     * not to the Android log.
     */
    static void print(String line) {
        System.out.println("[game] " + line);
    }
}
