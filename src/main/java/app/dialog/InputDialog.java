/*
 * Builds and shows a bottom-sheet or centered input dialog with an optional static title, hint
 * text, up to two editable fields and up to three buttons. build() must run first, because it
 * inflates the layout, finds every view, hides all optional parts and creates the Dialog that
 * every setter and show() dereference. Each setter reveals its part and returns this, so calls
 * chain before show(). The positive button reads both edit fields and passes them to an
 * InputConfirmListener. The context must be an Activity, since build() and show() cast it.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.dialog.util.ResourceUtils;
import app.dialog.util.ScreenUtils;

public class InputDialog {
	private final Context context;
	private Dialog dialog;

	/**
	 * Kept after build() so setTitleHint and setMessageHint can find their divider views.
	 */
	private View contentView;

	private TextView titleView;
	private EditText titleEdit;
	private EditText messageEdit;
	private TextView hintView;

	private TextView positiveButton;
	private TextView negativeButton;
	private TextView neutralButton;

	/**
	 * Starts false, so setNightMode(false) on a fresh dialog changes nothing because the flag
	 * already matches.
	 */
	private boolean nightMode = false;

	/**
	 * Stored so setNightMode repeats the full-width test that build() used to pick the window
	 * background.
	 */
	private int dialogWidth;

	/**
	 * Receives the title field text and the message field text; a field that was never revealed is
	 * reported as "default".
	 */
	public interface InputConfirmListener {
		void onInputConfirmed(String text, String message);
	}

	public InputDialog(Context context) {
		this.context = context;
	}

	public InputDialog build() {
		// The content view is inflated against the Activity's content frame for layout params but
		// not attached; the cast throws ClassCastException when the context is not an Activity.
		contentView = LayoutInflater.from(context).inflate(
				AppResources.Layout.z_input_dialog,
				((Activity) context).findViewById(android.R.id.content), false);
		
		// 初始化控件对象
		RelativeLayout layout = contentView.findViewById(AppResources.Id.dialog_layout);
		titleView = contentView.findViewById(AppResources.Id.dialog_title);
		// Every optional part starts GONE so that only the parts whose setters are called become
		// visible.
		titleView.setVisibility(View.GONE);

		titleEdit = contentView.findViewById(AppResources.Id.dialog_title_edit);
		titleEdit.setVisibility(View.GONE);
		
		messageEdit = contentView.findViewById(AppResources.Id.dialog_msg_edit);
		messageEdit.setVisibility(View.GONE);

		hintView = contentView.findViewById(AppResources.Id.dialog_hint);
		hintView.setVisibility(View.GONE);

		positiveButton = contentView.findViewById(AppResources.Id.dialog_btn_positive);
		positiveButton.setVisibility(View.GONE);
		
		negativeButton = contentView.findViewById(AppResources.Id.dialog_btn_negative);
		negativeButton.setVisibility(View.GONE);

		neutralButton = contentView.findViewById(AppResources.Id.dialog_btn_neutral);
		neutralButton.setVisibility(View.GONE);

		dialog = new Dialog(context, AppResources.Style.ZDialogTheme);
		dialog.setContentView(contentView);

		/**
		 * 设置对话框宽度
		 */

		dialogWidth = ScreenUtils.getDialogWidth(context) ;
		// Fixes the body width to the value from ScreenUtils.getDialogWidth while its height wraps
		// the content.
		layout.setLayoutParams(new FrameLayout.LayoutParams(dialogWidth, LayoutParams.WRAP_CONTENT));

		// 设置对话框窗口的位置、背景和动画
		Window dialogWindow = dialog.getWindow();
		if (dialogWindow != null) {
			// Landscape windows are centered; portrait windows sit at the bottom of the screen.
			dialogWindow.setGravity(ScreenUtils.isLandscape(context) ? Gravity.CENTER : Gravity.BOTTOM);
			// A full-width portrait dialog gets the flat z_dialog_color; any narrower or landscape
			// dialog gets the z_dialog_bg drawable. For example, if getDialogWidth returns 1080 on
			// a 1080 px wide portrait screen, the color is used.
			dialogWindow.setBackgroundDrawableResource(dialogWidth == ScreenUtils.getScreenWidth(context) && ! ScreenUtils.isLandscape(context) ? AppResources.Color.z_dialog_color : AppResources.Drawable.z_dialog_bg);
			dialogWindow.setWindowAnimations(AppResources.Style.ZDialogAnimation);
		}
		
		return this;
	}

	/**
	 *
	 * @param level 0 不加密输入 1 只对Message加密输入 2 加密题目和内容
	 * @return InputDialog
	 */
	public InputDialog setPasswordLevel(int level) {
		// Levels are cumulative because of the >= checks: 0 or less masks nothing, 1 masks the
		// message field, 2 or more masks both fields. A later call with a lower level does not
		// undo earlier masking.
		if(level >= 1) {
			messageEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			messageEdit.setTransformationMethod(new PasswordTransformationMethod());
		}
		if(level >= 2) {
			titleEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			titleEdit.setTransformationMethod(new PasswordTransformationMethod());
		}
		return this;
	}

	public InputDialog setTitleFocusListener(View.OnFocusChangeListener listener){
		// A null listener keeps whatever focus listener the title field already has.
		if(listener != null)
			titleEdit.setOnFocusChangeListener(listener);
		return this;
	}

	public InputDialog setTitle(String title) {
		// Shows the static title text, which is separate from the editable title field revealed by
		// setTitleHint.
		titleView.setVisibility(View.VISIBLE);
		titleView.setText(title);
		return this;
	}

	public InputDialog setNightMode(boolean nightMode){
		// Acts only on a real change, then reapplies the window background with the same width
		// test as build() and recolors every text view and edit field.
		if(nightMode != this.nightMode) {
			this.nightMode = nightMode;
			Window dialogWindow = dialog.getWindow();
			if (dialogWindow != null) {
				if (this.nightMode) {
					dialogWindow.setBackgroundDrawableResource(dialogWidth == ScreenUtils.getScreenWidth(context) && ! ScreenUtils.isLandscape(context) ? AppResources.Color.z_dialog_color_night : AppResources.Drawable.z_dialog_bg_night);
				}
				else {
					dialogWindow.setBackgroundDrawableResource(dialogWidth == ScreenUtils.getScreenWidth(context) && ! ScreenUtils.isLandscape(context) ? AppResources.Color.z_dialog_color : AppResources.Drawable.z_dialog_bg);
				}
			}
			// 设置控件颜色
			titleView.setTextColor(ResourceUtils.getColor(context, this.nightMode ? AppResources.Color.z_text_color_night : AppResources.Color.z_text_color));
			hintView.setTextColor(ResourceUtils.getColor(context, this.nightMode ? AppResources.Color.z_hint_color_night : AppResources.Color.z_hint_color));

			positiveButton.setTextColor(ResourceUtils.getColor(context, this.nightMode ? AppResources.Color.z_highlight_color_night : AppResources.Color.z_highlight_color));
			negativeButton.setTextColor(ResourceUtils.getColor(context, this.nightMode ? AppResources.Color.z_highlight_color_night : AppResources.Color.z_highlight_color));
			neutralButton.setTextColor(ResourceUtils.getColor(context, this.nightMode ? AppResources.Color.z_hint_color_night : AppResources.Color.z_hint_color));

			titleEdit.setTextColor(ResourceUtils.getColor(context, this.nightMode ? AppResources.Color.z_text_color_night : AppResources.Color.z_text_color));
			titleEdit.setHintTextColor(ResourceUtils.getColor(context, this.nightMode ? AppResources.Color.z_hint_color_night : AppResources.Color.z_hint_color));
			messageEdit.setTextColor(ResourceUtils.getColor(context, this.nightMode ? AppResources.Color.z_text_color_night : AppResources.Color.z_text_color));
			messageEdit.setHintTextColor(ResourceUtils.getColor(context, this.nightMode ? AppResources.Color.z_hint_color_night : AppResources.Color.z_hint_color));
		}

		return this;
	}

	public InputDialog setMessage(String message) {
		// Writes into the hint view, not into the editable message field; that field is revealed
		// by setMessageHint.
		hintView.setVisibility(View.VISIBLE);
		hintView.setText(message);
		return this;
	}

	public InputDialog setNegativeButton(String name,final View.OnClickListener listener) {
		negativeButton.setVisibility(View.VISIBLE);
		negativeButton.setText(name);
		
		// A click runs the caller's listener first, then hides the soft keyboard through the
		// button's window token, then dismisses.
		negativeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onClick(v);

				((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(negativeButton.getWindowToken(), 0);
				dialog.dismiss();
			}
		});
		
		// Back-key and outside-touch cancels reach the same listener with negativeButton as the
		// view; a button click dismisses without cancelling, so the listener runs once per close.
		// Calling this again replaces the cancel listener.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (listener != null)
					listener.onClick(negativeButton);
			}
		});

		
		return this;
	}

	public InputDialog setPositiveButton(String name,final InputConfirmListener listener) {
		positiveButton.setVisibility(View.VISIBLE);
		positiveButton.setText(name);
		positiveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both fields are read even when hidden; hidden values are replaced below.
				String s1 = titleEdit.getText().toString();
				String s2 = messageEdit.getText().toString();

				// Hidden fields become "default" so the emptiness check applies only to fields the
				// user can see.
				if(titleEdit.getVisibility() == View.GONE)
					s1 = "default";
				if(messageEdit.getVisibility() == View.GONE)
					s2 = "default";

				// The callback runs only when both strings are non-empty, yet the dialog closes
				// either way. Example: title hidden and message empty gives s1 "default" and s2
				// "", so no callback fires.
				if (listener != null && s1.length() > 0 && s2.length() > 0){
					listener.onInputConfirmed(s1, s2);
				}

				((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(positiveButton.getWindowToken(), 0);
				dialog.dismiss();
			}
		});

		return this;
	}

	public InputDialog setTitleHint(String title,String hint) {
		titleEdit.setVisibility(View.VISIBLE);
		// The first argument becomes the field's hint and the second its prefilled text.
		titleEdit.setHint(title);
		titleEdit.setText(hint);
		
		// The title divider is shown together with the title field.
		contentView.findViewById(AppResources.Id.dialog_title_driver).setVisibility(View.VISIBLE);
		return this;
	}

	public InputDialog setNeutralButton(String name,final View.OnClickListener listener) {
		neutralButton.setVisibility(View.VISIBLE);
		neutralButton.setText(name);
		// Unlike the negative button, no cancel hook is installed, so back-key cancels never reach
		// this listener.
		neutralButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onClick(v);

				((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(neutralButton.getWindowToken(), 0);
				dialog.dismiss();
			}
		});
		
		return this;
	}

	public InputDialog setMessageHint(String hint,String message) {
		messageEdit.setVisibility(View.VISIBLE);
		// The first argument becomes the hint and the second the prefilled text, mirroring
		// setTitleHint.
		messageEdit.setHint(hint);
		messageEdit.setText(message);
		
		contentView.findViewById(AppResources.Id.dialog_msg_driver).setVisibility(View.VISIBLE);
		return this;
	}

	public InputDialog setCancelable(boolean flag) {
		// With false, the back key no longer cancels the dialog, so the negative listener's cancel
		// path is never reached that way.
		dialog.setCancelable(flag);
		return this;
	}
	
	public void show() {
		// Skips showing when the Activity is finishing, so no dialog window is attached to an
		// Activity that is going away.
		if (!((Activity) context).isFinishing())
			dialog.show();
	}

	public InputDialog setCanceledOnTouchOutside(boolean cancel) {
		// Outside-touch cancels also go through the cancel listener set by setNegativeButton.
		dialog.setCanceledOnTouchOutside(cancel);
		return this;
	}
}
