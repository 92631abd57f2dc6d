/*
 * Shows a sort-options dialog pinned top-right and lets an activity attach click listeners to two
 * of its options. The static dialog field holds the latest instance, so show must run before
 * mynofinish, myall or dialogcancel, which all act on it.
 */
package com.example.beautyshop.util;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.example.beautyshop.activity.DemandActivity;
import com.example.beautyshop.activity.R;

public class SortProgress extends Dialog {
	
	private static SortProgress dialog;

	public SortProgress(Context context) {
		super(context);
	}

	public SortProgress(Context context, int theme) {
		super(context, theme);
	}
	public static SortProgress show(Context context) {
		dialog = new SortProgress(context, R.style.Custom_Progress);
		dialog.setTitle("");
		dialog.setContentView(R.layout.activity_sort);
		dialog.setCancelable(true);
		Window dialogWindow = dialog.getWindow();  
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.RIGHT | Gravity.TOP);  
		// With right-top gravity, these place the dialog 20 px from the right and 130 px from the
		// top.
		lp.x = 20;
		lp.y = 130;
		dialogWindow.setAttributes(lp);
		lp.dimAmount=0.2f;
		// dimAmount was set after the first setAttributes, so this second call applies it.
		dialog.getWindow().setAttributes(lp);
		dialog.show();
		return dialog;
	}
	
	public static void mynofinish(DemandActivity.mynofinish nofinish) {
		TextView sort_nofinish = (TextView) dialog.findViewById(R.id.sort_nofinish);
		sort_nofinish.setOnClickListener(nofinish);

	}
	
	public static void myall(DemandActivity.myall all) {
		TextView sort_all = (TextView) dialog.findViewById(R.id.sort_all);
		sort_all.setOnClickListener(all);

	}
	
	public static void dialogcancel() {
		dialog.cancel();
	}

}
