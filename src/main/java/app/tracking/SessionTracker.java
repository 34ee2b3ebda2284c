/*
 * Sends a periodic channel presence report while the app is in the foreground, and queued level
 * updates. MSG_REPORT sends the channel request. Each successful reply schedules the next report
 * from the server's nextsec, so the reports chain for as long as replies succeed. The
 * ForegroundDetector callbacks restart the chain with the last delay on foreground and break it on
 * background.
 */
package app.tracking;

import app.support.ForegroundDetector;

import android.os.Handler;
import android.os.Message;

import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.InTheChannel;
import com.dranoto.sdk.network.vo.UserData;

import java.util.Random;

import org.json.JSONException;

public final class SessionTracker implements ForegroundDetector.ForegroundListener {

    public TimerHandler handler;

    @Override
    public void onForeground() {
        TimerHandler timerHandler = this.handler;
        if (timerHandler != null) {
            // Reuses the last stored delay; a delay of 0, or a negative one other than -1,
            // schedules nothing.
            timerHandler.scheduleReport(timerHandler.delay);
        }
    }

    @Override
    public void onBackground() {
        TimerHandler timerHandler = this.handler;
        if (timerHandler != null) {
            // Cancels pending reports, and the answer of one in flight, so that it schedules no
            // next report. Level updates are left queued.
            timerHandler.removeMessages(TimerHandler.MSG_REPORT);
            if (timerHandler.channel.task != null) {
                timerHandler.channel.task.cancel(false);
            }
        }
    }

    public static final class TimerHandler extends Handler {

        public static final int MSG_REPORT = 0;
        public static final int MSG_UPDATE_LEVEL = 1;

        /**
         * Fixed for each handler: 180 plus a value from 0 to 239, so 180 to 419 seconds.
         */
        public int randomDelay = new Random().nextInt(240) + 180;

        public Request.OnRequestListener<InTheChannel> listener;
        public InTheChannel channel;
        public int pendingLevel;
        public long lastLevelUpWhen;
        public int reportedLevel;
        public int delay;

        public TimerHandler(String channelName) {
            this.channel = new InTheChannel(channelName);
            this.listener = new Request.OnRequestListener<InTheChannel>() {

                @Override
                public void onSuccess(InTheChannel inTheChannel) {
                    if (inTheChannel.success) {
                        // A successful reply chains the next report; an error schedules nothing,
                        // so the reports stop until the next foreground.
                        scheduleReport(inTheChannel.getData().getNextsec());
                    }
                }

                @Override
                public void onError(InTheChannel inTheChannel) {
                }
            };
        }

        // Seconds until the next report; -1 picks the random delay
        public final void scheduleReport(int seconds) {
            // The delay is stored even when nothing is scheduled. Example: 60 queues a report in
            // 60000 ms, and 0 queues nothing.
            this.delay = seconds;
            if (seconds > 0) {
                sendMessageDelayed(obtainMessage(MSG_REPORT), seconds * 1000);
            } else if (seconds == -1) {
                sendMessageDelayed(obtainMessage(MSG_REPORT), this.randomDelay * 1000);
            }
        }

        @Override
        public void handleMessage(Message message) {
            int what = message.what;
            if (what != MSG_REPORT) {
                if (what == MSG_UPDATE_LEVEL) {
                    // Only a level above the last reported one is sent. Example: pending 5 and
                    // reported 3 sends level 5, then sets reported to 5 and pending to 0.
                    if (this.pendingLevel > this.reportedLevel) {

                        try {
                            new UserData("{\"level\":" + this.pendingLevel + "}").send(null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // On a JSON failure nothing is recorded, and queued level messages are
                            // kept.
                            return;
                        }
                        this.reportedLevel = this.pendingLevel;
                        this.pendingLevel = 0;

                    }
                    // Drops any level updates still queued, since this pass has already handled
                    // the latest pending level.
                    removeMessages(MSG_UPDATE_LEVEL);
                }
            } else {
                this.channel.send(this.listener);
            }
        }
    }

}
