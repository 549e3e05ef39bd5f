/*
 * Reads screen size, density and orientation from the context's resources and uses them to size
 * dialogs. getDialogWidth caps the dialog width, and getTextViewHeight measures a TextView against
 * that same cap.
 */
package app.dialog.util;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.widget.TextView;

public class ScreenUtils {
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int dpToPx(Context context, float dp) {
        // Rounds instead of truncating. For example, 3dp at density 2.75 is 8.25, which becomes
        // 8px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * 对话框宽度取屏幕宽度与420dp中的较小值
     */
    public static int getDialogWidth(Context context) {
        return Math.min(getScreenWidth(context), dpToPx(context, 420));
    }

    /**
     * 文字在对话框宽度内排开后的高度
     */
    public static int getTextViewHeight(Context context, TextView textView) {
        // AT_MOST lets the text wrap within the dialog width, and the UNSPECIFIED height lets it
        // grow to fit every wrapped line, so the measured height covers them all.
        textView.measure(View.MeasureSpec.makeMeasureSpec(getDialogWidth(context), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return textView.getMeasuredHeight();
    }
}
