/*
 * Runs the launcher as a device would, from the splash screen through its delay to the next
 * screen, and checks that the guide appears only on first run. launch() idles the main looper past
 * the splash delay before reading the next screen; StartApp reuses it.
 */
package com.example.beautyshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.example.beautyshop.activity.ActivityGuide;
import com.example.beautyshop.activity.ActivitySplash;
import com.example.beautyshop.activity.LoginActivity;
import com.example.beautyshop.activity.R;

import java.time.Duration;

import org.junit.Test;

public class StartTest extends AppTestBase {

	/** Starts the launcher screen and lets the splash delay pass. */
	static Activity launch() {
		Activity splash = start(ActivitySplash.class);
		// The splash screen waits before moving on, so two seconds of main-looper time are run to
		// pass that delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		settle();
		return next(splash);
	}

	@Test
	public void firstRunShowsTheGuideOnceThenTheLoginScreen() {
		Activity guide = launch();
		assertEquals(ActivityGuide.class, guide.getClass());
		click(guide, R.id.btn_start);
		assertEquals(LoginActivity.class, next(guide).getClass());
		// Leaving the guide stores isFirstIn as false, so the second launch skips straight to the
		// login screen.
		assertFalse(prefs("first_pref").getBoolean("isFirstIn", true));

		assertEquals(LoginActivity.class, launch().getClass());
	}
}
