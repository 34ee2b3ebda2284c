/*
 * Deferred call of showLoading for one host and one child index, meant to be posted and run later.
 */
package app.initial.loading;

/**
 * Shows the host's loading at a child index, unless the host was hidden after this was posted.
 */
public class FinishDialogRunnable implements Runnable {
    public final FinishDialogHost host;

    public final int index;

    public FinishDialogRunnable(FinishDialogHost host, int index) {
        this.host = host;
        this.index = index;
    }

    @Override
    public void run() {
        // blocked is read when this runs, not when it was posted, so a hide in between wins.
        if (!host.blocked) {
            host.showLoading(index);
        }
    }
}
