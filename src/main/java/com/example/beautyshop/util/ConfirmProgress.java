/*
 * Shows a centred confirmation dialog with an optional message and lets callers attach their own
 * click listeners to its cancel and confirm buttons. show builds the dialog from the
 * activity_confirm layout and keeps it in a static field. The mycancel and myconfirm setters look
 * up buttons on that same stored instance, so show must run before them. dialogcancel cancels the
 * stored dialog and clears the field.
 */
package com.example.beautyshop.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.example.beautyshop.activity.MainTabActivity;
import com.example.beautyshop.activity.R;
import com.example.beautyshop.activity.RatingDetailsActivity;
import com.example.beautyshop.adapter.DemandAdapter;

public class ConfirmProgress extends Dialog {

	/**
	 * The one dialog that all static methods share; each show call replaces it, so the listener
	 * setters bind to the most recently shown dialog.
	 */
	private static ConfirmProgress dialog;

	public ConfirmProgress(Context context) {
		super(context);
	}

	public ConfirmProgress(Context context, int theme) {
		super(context, theme);
	}

	public void setMessage(CharSequence message) {
		// Only a non-empty message updates the btn_camera view and makes it visible; null or empty
		// leaves the view as it was, for example still hidden by show.
		if (message != null && message.length() > 0) {
			findViewById(R.id.btn_camera).setVisibility(View.VISIBLE);
			TextView txt = (TextView) findViewById(R.id.btn_camera);
			txt.setText(message);
			txt.invalidate();
		}
	}

	public static ConfirmProgress show(Context context, CharSequence message,
			boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		dialog = new ConfirmProgress(context, R.style.Custom_Progress);
		dialog.setTitle("");
		dialog.setContentView(R.layout.activity_confirm);
		// A null or empty message hides btn_camera with GONE, so it takes no space in the layout.
		if (message == null || message.length() == 0) {
			dialog.findViewById(R.id.btn_camera).setVisibility(View.GONE);
		} else {
			TextView txt = (TextView) dialog.findViewById(R.id.btn_camera);
			txt.setText(message);
		}
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		// Centres the window and applies a light 0.2 dim behind it; setAttributes passes the
		// changed parameters back to the window before show.
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		 WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
         lp.dimAmount=0.2f;
         dialog.getWindow().setAttributes(lp);
		dialog.show();
		return dialog;
	}
	
	/**
	 * Each setter pair (plain, 2 and 3) takes a listener type from a different caller but does the
	 * same work, binding it to btn_cancel or btn_confirm of the stored dialog.
	 */
	public static void mycancel(DemandAdapter.mycancel mycancel) {
		TextView btn_cancel = (TextView) dialog.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(mycancel);

	}

	public static void myconfirm(DemandAdapter.myconfirm myconfirm) {
		TextView btn_confirm = (TextView) dialog.findViewById(R.id.btn_confirm);
		btn_confirm.setOnClickListener(myconfirm);

	}
	
	public static void mycancel2(RatingDetailsActivity.mycancel mycancel) {
		TextView btn_cancel = (TextView) dialog.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(mycancel);

	}

	public static void myconfirm2(RatingDetailsActivity.myconfirm myconfirm) {
		TextView btn_confirm = (TextView) dialog.findViewById(R.id.btn_confirm);
		btn_confirm.setOnClickListener(myconfirm);

	}
	
	public static void mycancel3(MainTabActivity.mycancel mycancel) {
		TextView btn_cancel = (TextView) dialog.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(mycancel);

	}

	public static void myconfirm3(MainTabActivity.myconfirm myconfirm) {
		TextView btn_confirm = (TextView) dialog.findViewById(R.id.btn_confirm);
		btn_confirm.setOnClickListener(myconfirm);

	}

	public static void dialogcancel() {
		// The null check lets repeated calls do nothing, and clearing the field afterwards leaves
		// the next show to create a fresh dialog.
		if (dialog != null) {
			dialog.cancel();
			dialog = null;
		}
	}

}
