/*
 * Handles a dialog button click by only logging that installation or update was cancelled.
 */
package app.billing.onestore;

import android.content.DialogInterface;
import android.util.Log;

public final class CancelDialogListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        Log.d(LogTags.TAG, "설치/업데이트를 취소하였습니다.");
    }
}
