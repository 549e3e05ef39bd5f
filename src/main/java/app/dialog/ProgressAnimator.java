/*
 * Animates a ProgressBar toward each reported progress value, showing the bar on the first value
 * below its max and fading it out once max is reached. state 0 means hidden and 1 means running.
 * setProgress cancels the previous animator before starting the next one, so only one animation
 * drives the bar at a time. Targets below 80% of max are pulled up to that threshold, and higher
 * targets are squeezed into the last fifth.
 */
package app.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.SeekBar;

public class ProgressAnimator {

    private int max = 100;
    /**
     * Recomputed in the constructor as 80% of the bar's own max.
     */
    private int threshold = 80;

    private boolean accelerate = true;
    private int state;

    private ObjectAnimator animator;
    private final boolean useSeekBar;
    private SeekBar seekBar;
    private ProgressBar progressBar;

    public ProgressAnimator(ProgressBar progressBar) {
        this.useSeekBar = false;
        this.progressBar = progressBar;
        this.state = 0;
        max = progressBar.getMax();
        threshold = max * 8 / 10;
    }

    /**
     * 设置进度
     *
     * @param progress 进度
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void animateProgress(int progress, int srcProgress) {
        int duration;
        if (accelerate) {
            // Example with max 100: starting from 0, a target of 30 is raised to 80 and animates
            // over 80*3000/100 = 2400ms.
            if (progress < threshold) {
                progress = threshold;
                duration = Math.abs(srcProgress - progress) * 3000 / max;
            } else {
                // Example: a target of 90 maps to 80 + 20*90/100 = 98; from 80 that takes
                // 18*300/100 = 54ms, raised to the 160ms floor.
                progress = threshold + (max - threshold) * progress / max;
                // 再次加速
                duration = Math.max(160, Math.abs(srcProgress - progress) * 300 / max);
            }
        } else {
            duration = Math.max(160, Math.abs(srcProgress - progress) * 300 / max);
        }
        animator = ObjectAnimator.ofInt(useSeekBar ? seekBar : progressBar, "progress", srcProgress, progress);
        animator.setDuration(duration);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void fadeOut(final int srcProgress) {
        // Example: from 98 of 100 this gives 6ms, raised to 160ms.
        int duration = Math.max(160, Math.abs(srcProgress - max) * 300 / max);
        animator = ObjectAnimator.ofFloat(useSeekBar ? seekBar : progressBar, "alpha", 1.0f, 0.0f);
        animator.setDuration(duration);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = animation.getAnimatedFraction();
                // While the bar fades, its progress also slides from srcProgress up to max in step
                // with the fade.
                int p = (int)(val * (max - srcProgress) + srcProgress);
                (useSeekBar ? seekBar : progressBar).setProgress(p);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {

            // After hiding, progress returns to 0 and alpha to 1 so the next show starts from an
            // empty, opaque bar.
            @Override
            public void onAnimationEnd(Animator animation) {
                (useSeekBar ? seekBar : progressBar).setVisibility(View.GONE);

                (useSeekBar ? seekBar : progressBar).setProgress(0);
                (useSeekBar ? seekBar : progressBar).setAlpha(1.0f);
            }

        });
        animator.start();
    }

    /**
     * 设置进度
     *
     * @param progress 进度
     */
    public void setProgress(int progress) {
        // A value of max or more while idle is ignored, so a completion report with no earlier
        // progress never shows the bar.
        if(state == 0 && progress < max) {
            (useSeekBar ? seekBar : progressBar).setVisibility(View.VISIBLE);
            state = 1;
        }
        if (state == 1) {
            if(animator != null) {
                // Listeners are removed before cancel because cancel fires onAnimationEnd, which
                // would otherwise hide and reset a bar that is still in use.
                animator.removeAllListeners();
                animator.cancel();
            }
            (useSeekBar ? seekBar : progressBar).setAlpha(1.0f);
            int srcProgress = (useSeekBar ? seekBar : progressBar).getProgress();
            if (progress >= max) {
                // 完成，隐藏
                state = 0;
                fadeOut((useSeekBar ? seekBar : progressBar).getProgress());
            } else {
                animateProgress(progress, srcProgress);
            }
        }
    }

    public void setProgressDrawable(Drawable drawable) {
        if(!useSeekBar) {
            progressBar.setProgressDrawable(drawable);
        }
    }
}
