/*
 * Thin static wrappers over a Context's resources and a View's background setters. Color and
 * drawable lookups pass the context's theme, so theme-dependent values resolve against it.
 */
package app.dialog.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

public class ResourceUtils {
    public static int getColor(Context context, int resId) {
        return context.getResources().getColor(resId, context.getTheme());
    }

    public static Drawable getDrawable(Context context, int resId) {
        return context.getResources().getDrawable(resId, context.getTheme());
    }

    public static String getString(Context context, int resId) {
        return context.getResources().getString(resId);
    }

    /**
     * Returns the raw pixel value as a float, while getDimen below uses getDimensionPixelSize,
     * which rounds to a whole pixel and keeps any nonzero size at least one pixel.
     */
    public static float getDimension(Context context, int resId) {
        return context.getResources().getDimension(resId);
    }

    public static int getDimen(Context context, int resId) {
        return context.getResources().getDimensionPixelSize(resId);
    }

    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    public static void setBackgroundRes(View view, int resId) {
        view.setBackgroundResource(resId);
    }
}
