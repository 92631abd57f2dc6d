package com.example.beautyshop;

import android.app.Activity;

import com.example.beautyshop.activity.ActivityGuide;
import com.example.beautyshop.activity.R;

import org.junit.Test;

/**
 * The start command (see README): runs the app as a phone would, App then ActivitySplash, against
 * the stand-in server, and prints each screen reached. Not part of the test run.
 */
public class StartApp extends AppTestBase {

	/**
	 * Prints the class name and every text on the screen, one line per screen.
	 */
	private static void show(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName() + ": "
				+ texts(activity.getWindow().getDecorView()));
	}

	@Test
	public void run() {
		System.out.println("stand-in server: " + server.url());
		Activity screen = StartTest.launch();
		show(screen);
		// The guide appears only on first run; its button leads on to the next screen.
		if (screen instanceof ActivityGuide) {
			click(screen, R.id.btn_start);
			show(next(screen));
		}
	}
}
