/*
 * Builds a pair of scale animations for a pressed view. showAnim shrinks the view to 95% in 100 ms
 * and holds that size, and hideAnim grows it back in 200 ms with a bounce, both pivoting on the
 * side named by the gravity.
 */
package app.support;

import android.view.Gravity;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;

public class PressAnimation {
    public ScaleAnimation showAnim;
    public ScaleAnimation hideAnim;

    public PressAnimation(int gravity) {
        float pivotX = 1.0F;

        // Calculate pivot
        float pivotY = (gravity & Gravity.TOP) == Gravity.TOP ? 0.0F : (gravity & Gravity.BOTTOM) == Gravity.BOTTOM ? 1.0F : 0.5F;
        // Example: BOTTOM|RIGHT gives pivot (1, 1), the bottom-right corner; with no horizontal or
        // no vertical flag, that axis uses 0.5, the center.
        if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
            pivotX = 0.0F;
        } else if ((gravity & Gravity.RIGHT) != Gravity.RIGHT) {
            pivotX = 0.5F;
        }

        showAnim = new ScaleAnimation(1.0F, 0.95F,
                1.0F, 0.95F,
                ScaleAnimation.RELATIVE_TO_SELF, pivotX,
                ScaleAnimation.RELATIVE_TO_SELF, pivotY);
        showAnim.setDuration(100);
        showAnim.setFillAfter(true);

        hideAnim = new ScaleAnimation(0.95F, 1.0F,
                0.95F, 1.0F,
                ScaleAnimation.RELATIVE_TO_SELF, pivotX,
                ScaleAnimation.RELATIVE_TO_SELF, pivotY);
        hideAnim.setDuration(200);
        hideAnim.setInterpolator(new BounceInterpolator());
    }
}
