/*
 * Watches a view's layout to report when the soft keyboard opens or closes. On every global layout
 * it measures how much taller the root view is than the watched view, takes the first measured gap
 * as the baseline, and treats any later gap that exceeds it by at least the threshold as an open
 * keyboard. Listener calls happen only on state changes. attach() registers the layout listener
 * once and detach() removes it.
 */
package app.dialog;

import android.app.Activity;
import android.os.Build;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

public class KeyboardVisibilityHelper {

    private ViewGroup contentView;
    private boolean attached = false;
    /**
     * -1 marks that no baseline gap has been measured yet.
     */
    private int baseHeightDiff = -1;
    /**
     * Last reported state, so repeated layouts in the same state produce no callbacks.
     */
    private boolean keyboardShown = false;
    private KeyboardListener listener = null;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;

    public interface KeyboardListener {
        void onKeyboardStateChanged(boolean isShow);
    }

    private void notifyKeyboardShown() {
        if (! keyboardShown) {
            if (listener != null) {
                listener.onKeyboardStateChanged(true);
            }
            keyboardShown = true;
        }
    }

    private void notifyKeyboardHidden() {
        if (keyboardShown) {
            if (listener != null) {
                listener.onKeyboardStateChanged(false);
            }
            keyboardShown = false;
        }
    }

    public KeyboardVisibilityHelper setListener(KeyboardListener _listener) {
        listener = _listener;
        return this;
    }

    public KeyboardVisibilityHelper attach(Activity activity, ViewGroup v,
                                           final int threshold) {
        // A second attach is ignored, even with a different view or threshold, until detach()
        // runs.
        if (! attached) {
            contentView = v;
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(
                    layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // The baseline comes from the first layout pass, so a keyboard already
                            // open then counts as the closed state.
                            if (baseHeightDiff == -1) {
                                baseHeightDiff = contentView.getRootView().getHeight()
                                        - contentView.getHeight();
                            }

                            // Example: root 2000 and view 1900 give a baseline of 100; the view
                            // later shrinking to 1100 gives 900 - 100 = 800, which is at least a
                            // threshold of 300, so the keyboard is reported shown.
                            if (contentView.getRootView().getHeight() - contentView.getHeight()
                                    - baseHeightDiff >= threshold) {
                                notifyKeyboardShown();
                            }
                            else {
                                notifyKeyboardHidden();
                            }
                        }
                    });
            attached = true;
        }
        return this;
    }

    public void detach() {
        if (attached) {
            // Below API 16 the listener must be removed through the older method name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                contentView.getViewTreeObserver()
                        .removeGlobalOnLayoutListener(layoutListener);
            }
            else {
                contentView.getViewTreeObserver().removeOnGlobalLayoutListener(
                        layoutListener);
            }
            // The baseline and the last state are kept, so a later attach reuses the old baseline.
            attached = false;
        }
    }
}
