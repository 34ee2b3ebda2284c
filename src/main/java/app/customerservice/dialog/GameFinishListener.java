/*
 * Ends the game through the SDK whenever this dialog listener is called, for any button or a
 * cancel, since which is ignored.
 */
package app.customerservice.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.dranoto.sdk.PangSdk;

public class GameFinishListener implements DialogInterface.OnClickListener {
    public final Activity activity;

    public GameFinishListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PangSdk.getInstance().gameFinish(activity);
    }
}
