/*
 * Shows a message view inside the Activity's content layout, slides and fades it in, and removes
 * it after a delay based on the text length. Constructing an instance does all the work. setup
 * inflates a new view or reuses the one already carrying the shared id, fills in text, colors and
 * the optional action and close buttons, then show adds the view and schedules hideTask. The
 * pending hide Runnable is stored in the view's tag, so a later instance that reuses the same view
 * can cancel the earlier instance's timer before posting its own.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import app.dialog.util.ResourceUtils;

/**
 * 自定义Toast
 */
public class ToastView {

    /**
     * Shared by every instance so setup can find a toast already on screen and reuse it rather
     * than add a second one.
     */
    private static final int toastViewId = AppResources.Id.toast_id;

    private View toastView;
    /**
     * True when setup found the view already attached; show then skips adding it and the entry
     * animation.
     */
    private boolean alreadyShown = false;

    /**
     * Milliseconds until hideTask runs, computed in setup from the text length.
     */
    private int duration;

    private ViewGroup container;

    private final Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public ToastView(Activity activity, String text, String actionText, final View.OnClickListener actionClickListener, boolean useNightMode) {
        setup(activity, text, actionText, actionClickListener, useNightMode);
    }

    /**
     * Needs container and toastView from setup; without them nothing is shown or scheduled.
     */
    private void show() {
        if (container != null && toastView != null) {
            if (!alreadyShown) {
                container.addView(toastView);
                toastView.startAnimation(createShowAnimation());
            } else {
                // The tag holds whichever Runnable was last posted, possibly another instance's,
                // so that timer is cancelled and the visible toast's time starts over.
                if(toastView.getTag() != null) {
                    toastView.removeCallbacks((Runnable) toastView.getTag());
                }
            }
            toastView.setTag(hideTask);
            toastView.postDelayed(hideTask, duration);
        }
    }

    private void setup(Activity activity, String text, String actionText, final View.OnClickListener actionClickListener, boolean useNightMode) {

        if (activity != null) {
            container = activity.findViewById(android.R.id.content);
            // A toast already in the content layout is reused, so rapid calls update one view
            // instead of stacking views.
            View currentToastView = container.findViewById(toastViewId);
            if (currentToastView == null) {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                toastView = inflater.inflate(AppResources.Layout.z_toast, container, false);
                toastView.setId(toastViewId);
                toastView.setFocusable(true);
                toastView.setClickable(true);
                alreadyShown = false;
            } else {
                toastView = currentToastView;
                alreadyShown = true;
            }

            ResourceUtils.setBackground(toastView.findViewById(AppResources.Id.ll_toast), ResourceUtils.getDrawable(activity, useNightMode ? AppResources.Drawable.z_toast_bg_night : AppResources.Drawable.z_toast_bg));
            TextView textView = toastView.findViewById(AppResources.Id.message_textview);
            textView.setText(text);
            textView.setTextColor(ResourceUtils.getColor(activity, useNightMode ? AppResources.Color.z_toast_text_color_night : AppResources.Color.z_toast_text_color));
            final TextView actionButton = toastView.findViewById(AppResources.Id.button);
            final ImageView actionClose = toastView.findViewById(AppResources.Id.close);
            // The action and close buttons appear only when both a label and a listener are given;
            // otherwise both are gone.
            if (actionText != null && actionClickListener != null) {
                actionButton.setVisibility(View.VISIBLE);
                actionClose.setVisibility(View.VISIBLE);
                actionButton.setTextColor(ResourceUtils.getColor(activity, useNightMode ? AppResources.Color.z_toast_btn_color_night : AppResources.Color.z_toast_btn_color));
                actionClose.setColorFilter(ResourceUtils.getColor(activity, useNightMode ? AppResources.Color.z_toast_btn_color_night : AppResources.Color.z_toast_btn_color));
                actionButton.setText(actionText);
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Runs the caller's listener, then removes the toast and leaves the button
                        // unclickable.
                        actionClickListener.onClick(v);
                        hide();
                        actionButton.setClickable(false);
                    }
                });
                actionClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hide();
                        // Only removes the toast; the caller's listener is not called for a close
                        // tap.
                        actionClose.setClickable(false);
                    }
                });
            } else {
                actionButton.setVisibility(View.GONE);
                actionClose.setVisibility(View.GONE);
            }
            // Toast时间控制
            if(text.length() <= 10) {
                // Example: a 25-character message stays 2500ms, or 4000ms with an action; 10
                // characters or fewer get 1000ms.
                duration = 1000;
            } else {
                duration = 100 * text.length();
            }
            if (actionText != null && actionClickListener != null) {
                duration += 1500;
            }
            show();
        }
    }

    private void hide() {

        // Starts the exit animation and removes the view from the container right away, in the
        // same call.
        if (container != null && toastView != null) {
            Animation hideAnimation = createHideAnimation();
            toastView.startAnimation(hideAnimation);
            container.removeView(toastView);
        }
    }

    /**
     * Slides up from 20% of its own height below its place while fading in, over 250ms with
     * deceleration.
     */
    private Animation createShowAnimation() {
        float fromY = 0.2f;

        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, fromY,
                Animation.RELATIVE_TO_SELF, 0);

        AlphaAnimation alphaAnim = new AlphaAnimation(0, 1);

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(alphaAnim);
        animationSet.setInterpolator(new DecelerateInterpolator());
        animationSet.setDuration(250);
        return animationSet;
    }

    /**
     * Mirrors the entry: slides down by 20% of its own height while fading out, over 250ms.
     */
    private Animation createHideAnimation() {
        float toY = 0.2f;

        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, toY);

        AlphaAnimation alphaAnim = new AlphaAnimation(1, 0);

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(alphaAnim);
        animationSet.setInterpolator(new DecelerateInterpolator());
        animationSet.setDuration(250);
        return animationSet;
    }
}
