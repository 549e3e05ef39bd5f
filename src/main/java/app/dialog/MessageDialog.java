/*
 * Builds and shows a message dialog with optional title, scrollable message and buttons over the
 * z_dialog layout. build() must run before any setter or show(), because it inflates the layout,
 * finds the views, hides all optional parts and creates the Dialog. Setters reveal parts and
 * return this for chaining. The width is capped at 420dp, and that width decides between the
 * flat-color and drawable window backgrounds, both here and in setNightMode. The context must be
 * an Activity, because build() and show() cast it.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.dialog.util.ResourceUtils;
import app.dialog.util.ScreenUtils;

public class MessageDialog {
	private final Context context;
	private Dialog dialog;

	/**
	 * Root layout whose width is fixed in build().
	 */
	private RelativeLayout container;

	private TextView titleView;
	private ScrollView scrollView;
	private TextView messageView;

	private TextView positiveButton;
	private TextView negativeButton;
	private TextView neutralButton;

	private int dialogWidth;

	/**
	 * Starts false, so a first setNightMode(false) does nothing.
	 */
	private boolean nightMode = false;

	public MessageDialog(Context context) {
		this.context = context;
	}

	public MessageDialog build() {
		// 加载xml文件
		View contentView = LayoutInflater.from(context).inflate(
				AppResources.Layout.z_dialog,
				((Activity) context)
						.findViewById(android.R.id.content), false);

		// 初始化控件对象
		container = contentView
				.findViewById(AppResources.Id.rl_dialog_layout);
		titleView = contentView
				.findViewById(AppResources.Id.tv_dialog_title);
		// Each optional part starts hidden and is revealed only by its setter.
		titleView.setVisibility(View.GONE); // 默认不显示标题

		scrollView = contentView.findViewById(AppResources.Id.sv_msg_scroll);
		scrollView.setVisibility(View.GONE); // 默认不显示消息内容

		// Not hidden itself, because its scroll container is what setMessage toggles.
		messageView = contentView.findViewById(AppResources.Id.tv_dialog_msg);

		positiveButton = contentView
				.findViewById(AppResources.Id.tv_dialog_btn_positive);
		positiveButton.setVisibility(View.GONE); // 默认不显示确认按钮

		negativeButton = contentView
				.findViewById(AppResources.Id.tv_dialog_btn_negative);
		negativeButton.setVisibility(View.GONE); // 默认不显示取消按钮

		neutralButton = contentView
				.findViewById(AppResources.Id.tv_dialog_btn_neutral);
		neutralButton.setVisibility(View.GONE); // 默认不显示中立按钮

		// 定义Dialog布局和参数
		dialog = new Dialog(context, AppResources.Style.ZDialogTheme);
		dialog.setContentView(contentView);

		/**
		 * 对话框宽度取屏幕宽度与420dp中的较小值
		 */

		dialogWidth = Math.min(ScreenUtils.getScreenWidth(context), ScreenUtils.dpToPx(context, 420));
		container.setLayoutParams(new FrameLayout.LayoutParams(dialogWidth, LayoutParams.WRAP_CONTENT));

		Window dialogWindow = dialog.getWindow();
		if (dialogWindow != null) {
			// Landscape windows are centered; portrait windows sit at the bottom.
			dialogWindow.setGravity(ScreenUtils.isLandscape(context) ?
					Gravity.CENTER :
					Gravity.BOTTOM);
			dialogWindow.setBackgroundDrawableResource(dialogWidth == ScreenUtils.getScreenWidth(context) && ! ScreenUtils.isLandscape(
					context) ?
					AppResources.Color.z_dialog_color :
					AppResources.Drawable.z_dialog_bg);
			dialogWindow.setWindowAnimations(AppResources.Style.ZDialogAnimation);
		}
		return this;
	}

	public MessageDialog setTitle(String title) {
		titleView.setVisibility(View.VISIBLE);
		titleView.setText(title);
		return this;
	}

	public MessageDialog setNightMode(boolean nightMode){
		// Only a real change reapplies the background and recolors the text; the background uses
		// the same full-width test as build().
		if(nightMode != this.nightMode) {
			this.nightMode = nightMode;
			Window dialogWindow = dialog.getWindow();
			if (dialogWindow != null) {
				if (this.nightMode) {
					dialogWindow.setBackgroundDrawableResource(dialogWidth == ScreenUtils.getScreenWidth(context) && ! ScreenUtils.isLandscape(context) ?
							AppResources.Color.z_dialog_color_night :
							AppResources.Drawable.z_dialog_bg_night);
				}
				else {
					dialogWindow.setBackgroundDrawableResource(dialogWidth == ScreenUtils.getScreenWidth(context) && ! ScreenUtils.isLandscape(context) ?
							AppResources.Color.z_dialog_color :
							AppResources.Drawable.z_dialog_bg);
				}
			}
			titleView.setTextColor(ResourceUtils.getColor(context,
					this.nightMode ?
							AppResources.Color.z_text_color_night :
							AppResources.Color.z_text_color));
			messageView.setTextColor(ResourceUtils.getColor(context,
					this.nightMode ?
							AppResources.Color.z_text_color_night :
							AppResources.Color.z_text_color));
			positiveButton.setTextColor(ResourceUtils.getColor(context,
					this.nightMode ?
							AppResources.Color.z_highlight_color_night :
							AppResources.Color.z_highlight_color));
			negativeButton.setTextColor(ResourceUtils.getColor(context,
					this.nightMode ?
							AppResources.Color.z_highlight_color_night :
							AppResources.Color.z_highlight_color));
			neutralButton.setTextColor(ResourceUtils.getColor(context,
					this.nightMode ?
							AppResources.Color.z_hint_color_night :
							AppResources.Color.z_hint_color));
		}

		return this;
	}

	public MessageDialog setMessage(String message) {
		messageView.setText(message);
		
		scrollView.setVisibility(View.VISIBLE);
		// The message area may take the screen height minus 200dp. Example: 2000 px tall with
		// 200dp as 600 px gives 1400; text measuring 1500 px pins the scroll view at 1400 so it
		// scrolls.
		int maxTextHeight = ScreenUtils.getScreenHeight(context) - ScreenUtils.dpToPx(context, 200);
		// Shorter text keeps the layout's own height, and a later shorter message does not undo an
		// earlier cap.
		if (ScreenUtils.getTextViewHeight(context, messageView) >= maxTextHeight){
			// 限制消息区域的最大高度
			LayoutParams p = scrollView.getLayoutParams();
			p.height = maxTextHeight;
			scrollView.setLayoutParams(p);
		}
		return this;
	}

	public MessageDialog setNegativeButton(String name, final View.OnClickListener listener) {
		negativeButton.setVisibility(View.VISIBLE);
		negativeButton.setText(name);
		// A click runs the caller's listener first and then dismisses.
		negativeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onClick(v);
				dialog.dismiss();
			}
		});
		// Back-key and outside-touch cancels call the same listener with negativeButton as the
		// view; dismissal by a click is not a cancel, so the listener runs once.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (listener != null)
					listener.onClick(negativeButton);
			}
		});

		return this;
	}

	public MessageDialog setPositiveButton(String name, final View.OnClickListener listener) {
		positiveButton.setVisibility(View.VISIBLE);
		positiveButton.setText(name);
		positiveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onClick(v);
				dialog.dismiss();
			}
		});

		return this;
	}

	public MessageDialog setCancelable(boolean flag) {
		dialog.setCancelable(flag);
		return this;
	}
	
	public void show() {
		// Skips showing on a finishing Activity so no window is attached to it.
		if (!((Activity) context).isFinishing())
			dialog.show();
	}

	public MessageDialog setCanceledOnTouchOutside(boolean cancel) {
		dialog.setCanceledOnTouchOutside(cancel);
		return this;
	}
}
