/*
 * Drives ExampleActivity headlessly as a scripted player. run starts a StubServer on the port of
 * the pang_api_host resource, or uses whatever already listens there, and builds the activity. It
 * then loops: settle advances the main looper until the UI stops changing and returns the top
 * fragment, and the loop answers that screen by pressing buttons or feeding activity results. The
 * fields shown, requests and toasts are cursors shared by the calls to settle, so each screen,
 * server request and toast is printed once. The loop ends at the login screen after one login, on
 * an unknown screen without a visible positive button, when no fragment remains, or after 20
 * steps.
 */
package com.dranoto.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.login.LoginFragment;
import app.permission.PermissionFragment;
import app.terms.TermsFragment;

import com.dranoto.sdk.App;
import com.dranoto.sdk.R;
import com.nhn.android.naverlogin.OAuthLogin;

import java.net.BindException;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/**
 * Runs the example game under Robolectric, the SDK's Android host here, against the server stand-in
 * (stubs/server), and plays its player: it prints every screen the SDK shows, the toasts and the
 * requests that reach the server, agrees to the init screens (permission, terms, notices), and at
 * the login screen does what -Dexample.login says (README): google|facebook|naver:NAME signs in as
 * NAME (no NAME: the player cancels the sign-in), close presses Close, none stops there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class ExampleRun {
    /**
     * Fragments already printed, so settle prints each screen only when it first appears.
     */
    private final Set<Fragment> shown = new HashSet<>();
    /**
     * Null when the port was already bound; settle then skips listing requests.
     */
    private StubServer server;
    /**
     * Index of the next recorded server request to print; only settle advances it.
     */
    private int requests;
    /**
     * Number of toasts already printed, compared against ShadowToast.shownToastCount.
     */
    private int toasts;
    private Activity activity;

    @Test
    public void run() throws Exception {
        // Defaults to google:alice when the system property is absent.
        String login = System.getProperty("example.login", "google:alice");
        String host = RuntimeEnvironment.getApplication().getString(R.string.pang_api_host);
        try {
            // The port comes from the host URL; Uri.getPort returns -1 when the URL has none.
            server = StubServer.start(Uri.parse(host).getPort());
            say("host", "server stand-in started at " + host);
        } catch (BindException e) {
            say("host", host + " is in use: the game talks to the server stand-in running there");
        }
        // setup() drives create, start and resume, so onCreate registers the callback and starts
        // SDK init here.
        activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        boolean loginDone = false;
        int steps = 0;
        // steps++ < 20 lets at most 20 screens be answered, so a screen that keeps returning
        // cannot loop forever.
        for (Fragment screen = settle(); screen != null && steps++ < 20; screen = settle()) {
            if (screen instanceof PermissionFragment) {
                // The positive button leads to the system permission request, which
                // grantPermissions then answers.
                press(screen, R.id.buttonPositive);
                grantPermissions();
            } else if (screen instanceof TermsFragment) {
                // btnAll is pressed before btnConfirm so the boxes are ticked when confirm is
                // clicked; press silently returns false if either button is missing or hidden.
                press(screen, R.id.btnAll);
                press(screen, R.id.btnConfirm);
            } else if (screen instanceof LoginFragment) {
                // If the login screen shows again after one attempt (for example after a cancel),
                // the run ends instead of retrying.
                if (loginDone || login.equals("none")) {
                    break;
                }
                loginDone = true;
                login(screen, login);
            } else if (!press(screen, R.id.buttonPositive)) {
                break;
            }
        }
        // Lists the fragments still attached. For example, with none the list shows the login
        // screen the run stopped at.
        say("host", "the run ends; SDK screens shown now: " + activity.getFragmentManager().getFragments().stream()
                .map(screen -> screen.getClass().getSimpleName()).toList());
        if (server != null) {
            server.stop();
        }
    }

    /** The player's choice at the login screen. */
    private void login(Fragment screen, String choice) {
        // The limit of 2 keeps colons inside NAME: google:a:b gives the name a:b. close has no
        // colon, so parts is [close] and name is empty.
        String[] parts = choice.split(":", 2);
        String name = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "google":
                press(screen, R.id.loginGoogle);
                answer("google", name);
                break;
            case "facebook":
                press(screen, R.id.loginFaceBook);
                answer("facebook", name);
                break;
            case "naver":
                press(screen, R.id.loginNaver);
                // Naver is not answered through an activity result. Once the screen settles,
                // OAuthLogin's pending login is finished directly with the name; an empty name is
                // the cancel case printed above.
                settle();
                say("naver", name.isEmpty() ? "the player cancels" : "signs in as " + name);
                OAuthLogin.getInstance().finishPendingLogin(name, name + "@example.com");
                break;
            case "close":
                press(screen, R.id.btnClose);
                break;
            default:
                throw new IllegalArgumentException("-Dexample.login=" + choice
                        + ": use google:NAME, facebook:NAME, naver:NAME, close or none");
        }
    }

    /** The sign-in stand-in's activity answers what the SDK started for result: NAME signs in, or none. */
    private void answer(String who, String name) {
        // Lets the SDK start its sign-in activity before the started intent is read.
        settle();
        ShadowActivity shadow = shadowOf(activity);
        // Takes the next activity started for result. It is null when the SDK started none, for
        // example when the button was missing and press returned false.
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        if (started == null) {
            say("host", "the SDK started no " + who + " sign-in");
            return;
        }
        say(who, name.isEmpty() ? "the player cancels" : "signs in as " + name);
        // A cancel sends RESULT_CANCELED with no data. A sign-in sends RESULT_OK with id and email
        // extras built from NAME.
        shadow.receiveResult(started.intent, name.isEmpty() ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                name.isEmpty() ? null : new Intent().putExtra("id", name).putExtra("email", name + "@example.com"));
    }

    /** The system's permission dialog: the player allows all. */
    private void grantPermissions() {
        settle();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        if (started == null) {
            say("host", "the SDK asked for no permission");
            return;
        }
        // The permission request activity carries the requested names in this extra.
        String[] names = started.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        say("system", "permission dialog: the player allows " + String.join(", ", names));
        // Grants the permissions on the application shadow first, so later permission checks see
        // them as granted, then reports the result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        // A new int array is all zeros, which is PackageManager.PERMISSION_GRANTED for every name.
        int[] results = new int[names.length];
        shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    /**
     * Runs the main looper, with its clock, until nothing changes for half a second while the SDK's
     * requests run on their threads; prints what is new and returns the top SDK screen.
     */
    private Fragment settle() {
        String last = "";
        // Stops after 10 unchanged passes in a row or after 400 passes, whichever comes first.
        // Each pass sleeps 50 ms, so the cap is about 20 s of real time.
        for (int same = 0, i = 0; same < 10 && i < 400; i++) {
            // Advances the looper's clock by 50 ms, running delayed posts that come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Prints only the records added since the last pass; requests keeps its place across
            // calls.
            for (; server != null && requests < server.requests().size(); requests++) {
                StubServer.Recorded r = server.requests().get(requests);
                // A record without an appId prints as method plus path; with one, the path is
                // prefixed by /api/11/appId.
                say("server", r.method + " " + (r.appId == null ? "" : "/api/11/" + r.appId) + r.path);
            }
            for (; toasts < ShadowToast.shownToastCount(); toasts++) {
                // Newlines become spaces, so each toast is one log line.
                say("toast", ShadowToast.getTextOfLatestToast().replace('\n', ' '));
            }
            // Snapshot of the fragment list, the toast count and the request count; any change
            // resets same to 0.
            String now = activity.getFragmentManager().getFragments() + " " + toasts + " " + requests;
            same = now.equals(last) ? same + 1 : 0;
            last = now;
            try {
                // Real sleep gives the SDK's worker threads and the server time to answer, which
                // advancing the looper clock alone does not.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        List<Fragment> screens = activity.getFragmentManager().getFragments();
        for (Fragment screen : screens) {
            if (shown.add(screen)) {
                say("screen", screen.getClass().getSimpleName());
                print(screen.getView());
            }
        }
        // The last fragment in manager order is taken as the top screen; null when none is
        // attached.
        return screens.isEmpty() ? null : screens.get(screens.size() - 1);
    }

    /** Presses the view with this id on the screen, as the player does; false when it has none. */
    private boolean press(Fragment screen, int id) {
        // A screen whose view is not created yet counts as lacking the button.
        View view = screen.getView() == null ? null : screen.getView().findViewById(id);
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return false;
        }
        // The label is the view's own text, or that of a child with id text. Without either, the
        // resource entry name of id is printed.
        TextView text = view instanceof TextView ? (TextView) view : view.findViewById(R.id.text);
        say("player", "presses " + (text == null ? activity.getResources().getResourceEntryName(id) : text.getText()));
        view.performClick();
        return true;
    }

    /** The screen's texts; [text] is a button, [x] / [ ] a box. */
    private static void print(View view) {
        // A hidden view is skipped together with its whole subtree.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            // Web content is not rendered here, so only the URL last loaded into the WebView is
            // shown.
            System.out.println("           (web page " + shadowOf((WebView) view).getLastLoadedUrl() + ")");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString().replace('\n', ' ');
            if (view instanceof CompoundButton) {
                text = (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + text;
            } else if (view.isClickable() || ((View) view.getParent()).isClickable()) {
                text = "[" + text + "]";
            }
            System.out.println("           " + text);
        }
        // Recurses depth-first in child order, so texts print in layout order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void say(String who, String what) {
        System.out.println("[" + who + "] " + what);
    }
}
