/*
 * Shows a list of text rows in a PopupWindow placed at a screen point or at a view. Each row
 * dismisses the window when tapped, and the menu tracks one highlighted selection and a set of
 * checked rows that toggle. build() must run first, because it creates the window, inflates the
 * layout and allocates the item list and index sets that every setter and show call uses. Setters
 * only record state and raise needsLayout. buildItemViews rebuilds the rows lazily when showAt
 * runs, and it also measures the menu height used to place the window above a point in the lower
 * half of the screen.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.dialog.util.ResourceUtils;
import app.dialog.util.ScreenUtils;

/**
 * Popup menu
 */
public class PopupMenu {

    /**
     * Measured height of the whole menu
     */
    private int menuHeight = -1;
    /**
     * Holds Integer string resource ids added by setItems; buildItemViews casts entries to String
     * instead when itemsAreResIds is false.
     */
    private List<Object> items;
    /**
     * Raised by each setter that changes how the rows look; buildItemViews rebuilds only while it
     * is true and then clears it, so repeated shows reuse the same row views.
     */
    private boolean needsLayout = true;
    /**
     * Called first on every row tap, with the tapped TextView as argument, before selection and
     * check state are updated.
     */
    private View.OnClickListener itemClickListener;
    /**
     * Index of the row drawn with the button color background; -1 means no row is highlighted.
     */
    private int selectedIndex = -1;
    /**
     * Row indices drawn in the highlight text color; rows with the toggling handler add or remove
     * their own index here on each tap.
     */
    private Set<Integer> selectedIds;
    /**
     * Row indices that get the toggling click handler; any other row only reports the click,
     * updates the selection and dismisses.
     */
    private Set<Integer> clickableIds;
    /**
     * If the given items are resource IDs(R.string.xxx, resources.getString())
     */
    private boolean itemsAreResIds = true;
    /**
     * Chooses the night or day variants of the text colors and the window background.
     */
    private boolean nightMode = false;

    /**
     * Context
     */
    private final Context context;
    /**
     * Popup menu
     */
    private PopupWindow popupWindow;
    /**
     * Vertical container that receives the row TextViews; build() finds it inside contentView.
     */
    private LinearLayout menuContent;
    private View contentView;

    /**
     * Stores the context only; it must be an Activity, because build() and showAt cast it.
     */
    public PopupMenu(Context context) {
        this.context = context;
    }

    /**
     * Update the currently selected item
     *
     * @param newId View id of the newly selected item
     */
    private void updateSelection(int newId) {
        // Acts only when a current selection exists inside the item range, so with selectedIndex
        // -1 nothing is repainted.
        if (items != null && !items.isEmpty() && items.size() > selectedIndex && selectedIndex != -1) {
            View selectedView;
            int resId;
            // Rows get their resource id as view id, or their index otherwise, so the old row is
            // looked up with the same key it was built with.
            if (itemsAreResIds) {
                resId = (Integer) items.get(selectedIndex);
            } else {
                resId = selectedIndex;
            }

            // When the ids differ, the old row goes back to the normal drawable and the new row
            // gets the button color.
            if(newId != selectedIndex) {
                selectedView = menuContent.findViewById(resId);
                selectedView.setBackgroundResource(AppResources.Drawable.z_popupmenu_btn_bg);

                selectedView = menuContent.findViewById(newId);
                selectedView.setBackgroundResource(AppResources.Color.z_btn_color);

                // Both rows get the same 18dp/10dp padding as buildItemViews after the background
                // change, since a background drawable can carry its own padding.
                selectedView = menuContent.findViewById(resId);
                selectedView.setPadding(ScreenUtils.dpToPx(context, 18),
                        ScreenUtils.dpToPx(context, 10),
                        ScreenUtils.dpToPx(context, 18),
                        ScreenUtils.dpToPx(context, 10));
                selectedView = menuContent.findViewById(newId);
                selectedView.setPadding(ScreenUtils.dpToPx(context, 18),
                        ScreenUtils.dpToPx(context, 10),
                        ScreenUtils.dpToPx(context, 18),
                        ScreenUtils.dpToPx(context, 10));
                // Stores where newId sits in the list, which is the row index when rows are keyed
                // by resource id.
                selectedIndex = items.indexOf(newId);
            }
        }
    }

    /**
     * Build the item views of the menu
     */
    @SuppressLint("RtlHardcoded")
    private void buildItemViews()
    {
        // Skips everything when there are no items or nothing changed since the last build,
        // keeping the rows already in the container.
        if (items != null && items.size() > 0 && needsLayout)
        {
            TextView textView;
            int id;
            // Old rows are removed first so a rebuild never duplicates items.
            menuContent.removeAllViews();
            int size = items.size();
            for (int i = 0 ; i < size ; i ++)
            {
                textView = new TextView(context);
                textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResourceUtils.getDimension(context, AppResources.Dimen.z_normal_font_size));
                textView.setGravity(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1? Gravity.START: Gravity.LEFT);
                // Checked rows use the highlight color; the toggling click handler later reads
                // this color back to decide the new state.
                if(selectedIds != null && selectedIds.contains(i)) {
                    textView.setTextColor(ResourceUtils.getColor(context, nightMode? AppResources.Color.z_highlight_color_night: AppResources.Color.z_highlight_color));
                } else {
                    textView.setTextColor(ResourceUtils.getColor(context, nightMode? AppResources.Color.z_text_color_night: AppResources.Color.z_text_color));
                }
                // Only the row at selectedIndex gets the solid button color; every other row uses
                // the normal pressed-state drawable.
                textView.setBackgroundResource(i == selectedIndex?AppResources.Color.z_btn_color:AppResources.Drawable.z_popupmenu_btn_bg);
                textView.setClickable(true);
                textView.setPadding(ScreenUtils.dpToPx(context, 18), ScreenUtils.dpToPx(context, 10), ScreenUtils.dpToPx(context, 18), ScreenUtils.dpToPx(context, 10));
                // Menus with five or more rows give each row a 135dp minimum width.
                if (items.size() >= 5) {
                    textView.setMinWidth(ScreenUtils.dpToPx(context, 135));
                }

                // The view id set here is the key that updateSelection and the click listener
                // later receive through v.getId().
                if (itemsAreResIds) {
                    id = ((Integer) items.get(i));
                    textView.setId(id);
                    textView.setText(ResourceUtils.getString(context, id));
                } else {
                    String item = (String) items.get(i);
                    id = i;
                    textView.setId(id);
                    textView.setText(item);
                }

                if(clickableIds.contains(i)) {
                    final int itemIndex = i;
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            itemClickListener.onClick(v);
                            updateSelection(v.getId());
                            // The row counts as newly checked when its text shows a plain text
                            // color, so each tap flips it: plain turns highlighted and its index
                            // is added, highlighted turns plain and its index is removed.
                            boolean checked = (((TextView) v).getCurrentTextColor() == ResourceUtils.getColor(context, AppResources.Color.z_text_color_night)
                                    || ((TextView) v).getCurrentTextColor() == ResourceUtils.getColor(context, AppResources.Color.z_text_color));
                            if(checked) {
                                selectedIds.add(itemIndex);
                            } else {
                                selectedIds.remove(itemIndex);
                            }
                            if (nightMode) {
                                ((TextView)v).setTextColor(checked? ResourceUtils.getColor(context, AppResources.Color.z_highlight_color_night): ResourceUtils.getColor(context, AppResources.Color.z_text_color_night));
                            } else {
                                ((TextView)v).setTextColor(checked? ResourceUtils.getColor(context, AppResources.Color.z_highlight_color): ResourceUtils.getColor(context, AppResources.Color.z_text_color));
                            }
                            // Every tap closes the menu after the listener and the state updates
                            // have run.
                            popupWindow.dismiss();
                        }
                    });
                } else {
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            itemClickListener.onClick(v);
                            updateSelection(v.getId());
                            popupWindow.dismiss();
                        }
                    });
                }
                // Each row is measured against the screen width with unbounded height, and the
                // menu height is that height times the row count, so the last row measured sets
                // it; for example 4 rows of 120px give 480px.
                if (menuHeight == -1 || needsLayout) {
                    //Get height of TextView, measure
                    textView.measure(View.MeasureSpec.makeMeasureSpec(ScreenUtils.getScreenWidth(context), View.MeasureSpec.AT_MOST),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    menuHeight = size * textView.getMeasuredHeight();
                }
                menuContent.addView(textView);

            }
            // Cleared after the loop so later shows skip the rebuild until a setter raises it
            // again.
            needsLayout = false;
        }
    }

    /**
     * Whether there are no menu items
     *
     * @return true if the item list is empty
     */
    private boolean hasNoItems() {
        // Returns false when items is null, so only an empty list blocks showing.
        return items != null && items.isEmpty();
    }

    /**
     * Create the popup window and its content view; must be called before setting the other parameters
     * You can call {@link #showBelow(View)} or {@link #showAtOffset(View, int, int)}
     * @return Returns this instance
     */
    public PopupMenu build() {

        // The window wraps its content in both directions, so the row widths and menuHeight decide
        // its size.
        this.popupWindow = new PopupWindow(context);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // The content view is passed as parent only to resolve the layout's params; false leaves
        // the view unattached because the PopupWindow hosts it.
        ViewGroup root = ((Activity)context).findViewById(android.R.id.content);
        this.contentView = layoutInflater.inflate(AppResources.Layout.z_popuopmenu, root, false);

        this.menuContent = contentView.findViewById(AppResources.Id.ll_menu_content);

        popupWindow.setAnimationStyle(AppResources.Style.ZDialogAnimation);
        popupWindow.setBackgroundDrawable(ResourceUtils.getDrawable(context, AppResources.Drawable.z_popupmenu_bg));
        // Focusable together with outside-touchable lets a tap outside the menu or the back key
        // close it.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setContentView(contentView);
        // Creating new sets and a new list here means a second build() also drops any items,
        // checked and clickable indices set before it.
        this.selectedIds = new HashSet<>();
        this.clickableIds = new HashSet<>();
        this.items = new ArrayList<>();
        return this;
    }

    /**
     * Accepts only values below the current item count, so items must be set first; needsLayout is
     * not raised, so the highlight appears at the next rebuild.
     */
    public PopupMenu setSelectedIndex(int selectedIndex) {
        if (items != null && !items.isEmpty() && items.size() > selectedIndex) {
            this.selectedIndex = selectedIndex;
        }
        return this;
    }

    public PopupMenu setOnItemClickListener(View.OnClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
        needsLayout = true;
        return this;
    }

    /**
     * Only a real change swaps the window background and forces a rebuild; popupWindow is used, so
     * build() must have run.
     */
    public PopupMenu setNightMode(boolean nightMode) {
        if (nightMode != this.nightMode) {
            this.nightMode = nightMode;
            popupWindow.setBackgroundDrawable(ResourceUtils.getDrawable(context, this.nightMode ? AppResources.Drawable.z_popupmenu_bg_night : AppResources.Drawable.z_popupmenu_bg));
            needsLayout = true;
        }
        return this;
    }

    /**
     * Replaces the list with these string resource ids and marks the rows as keyed by resource id.
     */
    public PopupMenu setItems(int... resIds) {
        items.clear();
        for (int resId : resIds) {
            items.add(resId);
        }
        needsLayout = true;
        this.itemsAreResIds = true;
        return this;
    }

    /**
     * Show the menu at the given point coordinates
     *
     * @param x X coordinate on screen
     * @param y Y coordinate on screen; in the lower half of the screen the menu opens upward from it
     */
    public void showAt(int x, int y) {
        // Does nothing for a finishing Activity or an empty list; rows are rebuilt before placing
        // the window so menuHeight is current.
        if (!((Activity) context).isFinishing() && !hasNoItems()) {
            buildItemViews();
            ViewGroup root = ((Activity) context).findViewById(android.R.id.content);

            //Screen height
            if (y < ScreenUtils.getScreenHeight(context) / 2) {
                //Upper half of the screen: the menu opens downward
                popupWindow.showAtLocation(root, Gravity.NO_GRAVITY, x, y);
            } else {
                //Lower half of the screen: the menu opens upward
                y -= menuHeight;
                // Example: on a 2000px screen with y at 1500, a 480px menu is placed at y 1020 so
                // its bottom edge sits on the point.
                popupWindow.showAtLocation(root, Gravity.NO_GRAVITY, x, y);
            }
        }
    }

    /**
     * Show the menu at the anchor view's location on screen
     *
     * @param anchorView Anchor view
     */
    public void showBelow(View anchorView) {
        showAtOffset(anchorView, 0, 0);
    }

    /**
     * Display on the anchor view with offset distance
     *
     * @param view    The anchor view
     * @param xOffset Horizontal offset distance
     * @param yOffset Vertical offset distance
     */
    public void showAtOffset(View view, int xOffset, int yOffset) {
        int[] location = new int[2];
        // The anchor's top-left screen corner plus the offsets becomes the point for showAt, which
        // still picks up or down by the half-screen rule.
        view.getLocationOnScreen(location);
        showAt(location[0] + xOffset, location[1] + yOffset);
    }

    /**
     * Clear the menu content
     */
    public PopupMenu clearItems() {
        // Empties the list but keeps the checked and clickable index sets, which then apply to
        // whatever items are set next.
        items.clear();
        needsLayout = true;
        this.itemsAreResIds = true;
        return this;
    }

    /**
     * Set the clickable item index
     * @param resIds Indices of the items
     * @return Returns this instance
     */
    public PopupMenu setClickableIds(int... resIds) {
        // Replaces the whole clickable set, unlike setCheckedIds, which only adds.
        if (clickableIds == null) {
            clickableIds = new HashSet<>();
        }
        clickableIds.clear();
        for (int id : resIds) {
            clickableIds.add(id);
        }
        needsLayout = true;
        return this;
    }

    /**
     * Set the selected item index
     * @param resIds Indices of the items
     * @return Returns this instance
     */
    public PopupMenu setCheckedIds(int... resIds) {
        if (clickableIds == null) {
            clickableIds = new HashSet<>();
        }
        if (selectedIds == null) {
            selectedIds = new HashSet<>();
        }
        // Each checked index is also made clickable so its row gets the toggling handler; indices
        // accumulate across calls because the checked set is not cleared here.
        for (int id : resIds) {
            selectedIds.add(id);
            if (!clickableIds.contains(id)) {
                clickableIds.add(id);
            }
        }
        needsLayout = true;
        return this;
    }

}
