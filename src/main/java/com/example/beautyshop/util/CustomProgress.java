/*
 * Shows a progress dialog with an optional message and keeps at most one on screen through a
 * static field. show first dismisses any earlier dialog, then builds and shows a new one.
 * dialogcancel dismisses it and clears the field, so a repeated call with nothing showing changes
 * nothing.
 */
package com.example.beautyshop.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.example.beautyshop.activity.R;

public class CustomProgress extends Dialog {

	private static CustomProgress dialog;

	public CustomProgress(Context context) {
		super(context);
	}

	public CustomProgress(Context context, int theme) {
		super(context, theme);
	}

	public static CustomProgress show(Context context, CharSequence message,
			boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		dialogcancel();
		dialog = new CustomProgress(context, R.style.Custom_Progress);
		dialog.setTitle("");
		dialog.setContentView(R.layout.custom_progress);
		TextView txt = (TextView) dialog.findViewById(R.id.message);
		// A null or empty message hides the message line.
		if (message == null || message.length() == 0) {
			txt.setVisibility(View.GONE);
		} else {
			txt.setText(message);
		}
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		// Lightly dims the screen behind the dialog, on a scale from 0 (none) to 1 (fully dark).
		lp.dimAmount = 0.2f;
		dialog.getWindow().setAttributes(lp);
		dialog.show();
		return dialog;
	}

	public static void dialogcancel() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = null;
	}

}
