/*
 * Shows a share sheet anchored to the bottom of the screen at full width, built from the
 * activity_share layout, and lets callers attach click handlers to its btn_fxdwx and btn_cancel
 * buttons. show stores the dialog in a static field that every other static method reads, so show
 * must be called before the binders or dialogcancel.
 */
package com.example.beautyshop.util;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;

import com.example.beautyshop.activity.R;
import com.example.beautyshop.activity.RatingDetailsActivity;
import com.example.beautyshop.adapter.RatingAdapter;

public class ShareProgress extends Dialog {
	
	private static ShareProgress dialog;

	public ShareProgress(Context context) {
		super(context);
	}

	public ShareProgress(Context context, int theme) {
		super(context, theme);
	}
	public static ShareProgress show(Context context) {
		dialog = new ShareProgress(context, R.style.Custom_Progress);
		dialog.setTitle("");
		dialog.setContentView(R.layout.activity_share);
		dialog.setCancelable(true);
		// BOTTOM gravity plus MATCH_PARENT width makes the sheet span the bottom edge of the
		// screen, while the 0.2 dim keeps the content behind it visible.
		dialog.getWindow().getAttributes().gravity = Gravity.BOTTOM;
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.dimAmount=0.2f;
		dialog.getWindow().setAttributes(lp);
		dialog.show();
		return dialog;
	}
	/**
	 * fxdwx2 and fxdwx bind the same button for different caller types, and the two mycancel
	 * methods do the same for btn_cancel.
	 */
	public static void fxdwx2(RatingDetailsActivity.fxdwx fxdwx) {
		Button btn_fxdwx = (Button) dialog.findViewById(R.id.btn_fxdwx);
		btn_fxdwx.setOnClickListener(fxdwx);

	}
	
	public static void fxdwx(RatingAdapter.fxdwx fxdwx) {
		Button btn_fxdwx = (Button) dialog.findViewById(R.id.btn_fxdwx);
		btn_fxdwx.setOnClickListener(fxdwx);

	}
	
	public static void mycancel(RatingAdapter.mycancel mycancel) {
		Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(mycancel);

	}
	public static void mycancel2(RatingDetailsActivity.mycancel2 mycancel) {
		Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(mycancel);

	}
	
	public static void dialogcancel() {
		// Cancels the dialog most recently created by show.
		dialog.cancel();
	}

}
