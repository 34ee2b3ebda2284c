/*
 * Builds notice dialogs from server notice objects and shows the exit notice. createDialog picks a
 * web-document dialog when the type is "url" (any case), and a plain message dialog otherwise,
 * then sets the title and positive button. show returns false when exitNotice is null, so the
 * caller must report the result itself. Otherwise it posts the dialog to the UI thread and, on
 * dismissal, either ends the game or reports RESULT_OK. initNotice and exitNotice are assigned
 * from outside and read only when dialogs close.
 */
package app.notice;

import app.fragment.ShowFragmentTask;
import app.customerservice.dialog.DialogBuilder;
import app.customerservice.dialog.DocumentFragment;
import app.fragment.BaseLoginFragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.R;
import com.dranoto.sdk.network.vo.GetGameInformation;
import com.dranoto.sdk.notices.NoticesManager;

public class GameNoticeController extends NoticesManager {
    public GetGameInformation.Data.NoticeObject initNotice;
    public GetGameInformation.Data.NoticeObject exitNotice;

    public final DialogBuilder createDialog(GetGameInformation.Data.NoticeObject noticeObject) {
        DialogBuilder dialogBuilder;
        if ("url".equalsIgnoreCase(noticeObject.getType())) {
            DocumentFragment documentFragment = new DocumentFragment();
            documentFragment.loadUrl(noticeObject.getDesc());
            dialogBuilder = documentFragment;
        } else {
            dialogBuilder = new DialogBuilder();
            dialogBuilder.setMessage(noticeObject.getDesc());
        }
        if (!TextUtils.isEmpty(noticeObject.getTitle())) {
            dialogBuilder.setTitle(noticeObject.getTitle());
        } else {
            dialogBuilder.setTitle(R.string.notices);
        }
        // Format "Confirm" gives an OK button; any other format, null included, gives the
        // finish-game label.
        dialogBuilder.setPositiveButton("Confirm".equalsIgnoreCase(noticeObject.getFormat()) ? android.R.string.ok : R.string.finish_game);
        return dialogBuilder;
    }

    public final boolean show(final Activity activity, final BaseLoginFragment.ResultListener resultListener) {
        if (this.exitNotice == null) {
            return false;
        }
        DialogBuilder dialogBuilder = createDialog(this.exitNotice);
        dialogBuilder.dismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // The format is read when the dialog closes, not when it is shown.
                if ("Exit".equalsIgnoreCase(GameNoticeController.this.exitNotice.getFormat())) {
                    PangSdk.getInstance().gameFinish(activity);
                } else {
                    resultListener.onResult(Activity.RESULT_OK, null);
                }
            }
        };
        // Returning true means the dismiss listener, not the caller, delivers the result.
        activity.runOnUiThread(new ShowFragmentTask(dialogBuilder, activity, null, dialogBuilder.getTagName()));
        return true;
    }
}
