package app.notice;

import app.fragment.BaseLoginFragment;

import android.app.Activity;
import android.content.DialogInterface;

import com.dranoto.sdk.PangSdk;

/**
 * Runs when the init notice closes. An "Exit" button ends the game. Otherwise the exit notice
 * follows, and RESULT_OK is reported here only when there is none. initNotice must be non-null by
 * then.
 */
public class NoticeDismissListener implements DialogInterface.OnDismissListener {

    public final Activity activity;

    public final GameNoticeController controller;

    public final BaseLoginFragment.ResultListener resultListener;

    public NoticeDismissListener(GameNoticeController gameNoticeController, Activity activity, BaseLoginFragment.ResultListener resultListener) {
        this.controller = gameNoticeController;
        this.activity = activity;
        this.resultListener = resultListener;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        if ("Exit".equalsIgnoreCase(this.controller.initNotice.getFormat())) {
            PangSdk.getInstance().gameFinish(this.activity);
        } else if (!this.controller.show(this.activity, this.resultListener)) {
            this.resultListener.onResult(Activity.RESULT_OK, null);
        }
    }
}
