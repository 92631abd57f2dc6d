package com.example.beautyshop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import beautyshop.server.ApiServer;

import com.example.beautyshop.activity.LoginActivity;
import com.example.beautyshop.util.AuthCode;
import com.example.beautyshop.util.HttpUtil;
import com.example.beautyshop.util.MyConfig;
import com.example.beautyshop.util.UploadUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Shared by the tests: the stand-in server, waiting for the app's AsyncTasks, signing a user in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * One server for the whole run, started on first use and kept, so data made by earlier tests
	 * stays on it. A subclass that swaps it must put it back.
	 */
	protected static ApiServer server;
	/**
	 * Only ever counts up within the run, so every number newMobile hands out is new to the
	 * long-lived server.
	 */
	private static int mobiles = 0;

	@Before
	public void pointAtServer() throws Exception {
		if (server == null) {
			server = new ApiServer();
			server.start();
		}
		MyConfig.HttpUrl = server.url();
		// Drops the session the previous test left, so every test starts signed out.
		HttpUtil.PHPSESSID = null;
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	protected static SharedPreferences prefs(String name) {
		return context().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * Runs the main looper until no AsyncTask is busy and nothing is left to do: three rounds in a row in which
	 * the looper had nothing to run and no task ran or finished (a task handed to an idle worker is not yet counted
	 * as active, but it finishes before the next round or is active then).
	 */
	protected static void settle() {
		// The cast gives access to the completed, active and queue counts used below.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Gives up after 20 seconds rather than hanging; the caller's assertions then fail on
		// whatever is still unfinished.
		long end = System.currentTimeMillis() + 20000;
		long finished = -1;
		int quiet = 0;
		while (quiet < 3 && System.currentTimeMillis() < end) {
			// Read before idle() runs, so a round is quiet only if nothing was waiting when it
			// began.
			boolean idle = shadowOf(Looper.getMainLooper()).isIdle();
			shadowOf(Looper.getMainLooper()).idle();
			long now = pool.getCompletedTaskCount();
			// Any looper work or newly completed task resets the count. Three quiet rounds of 15
			// ms each are needed before returning.
			quiet = idle && now == finished && pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
			// finished starts at -1, so the first round can never count as quiet.
			finished = now;
			try {
				Thread.sleep(15);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected static <T extends Activity> T start(Class<T> cls) {
		return start(cls, new Intent(context(), cls));
	}

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		settle();
		return activity;
	}

	/** Starts the screen, taps the views, then recreates it as a rotation does: the new one. */
	protected static <T extends Activity> T rotated(Class<T> cls, int... taps) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, new Intent(context(), cls)).setup();
		settle();
		for (int id : taps) {
			click(controller.get(), id);
		}
		// The new activity only keeps what the old one saved in its instance state; anything the
		// taps changed and nobody saved is lost.
		controller.recreate();
		settle();
		return controller.get();
	}

	/** The children of the view that are shown. */
	protected static int shownChildren(ViewGroup group) {
		int shown = 0;
		for (int i = 0; i < group.getChildCount(); i++) {
			shown += group.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
		}
		return shown;
	}

	/** The request failed: its progress dialog is closed and the user is told so. */
	protected static void assertFailureShown() {
		// Assumes the request showed a dialog; getLatestDialog returns the most recent one, even
		// from an earlier screen.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("网络连接失败", toast());
	}

	/** Starts the screen that the given one asked for last, as Android would. */
	@SuppressWarnings("unchecked")
	protected static Activity next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			throw new AssertionError("no screen started from " + from.getClass().getSimpleName());
		}
		try {
			// Class.forName returns Class<?>, hence the unchecked cast. An intent without a
			// component throws here.
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return start(cls, intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	protected static void click(Activity activity, int id) {
		click(activity.findViewById(id));
	}

	protected static void click(View view) {
		view.performClick();
		settle();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Every text that a user sees on the screen. */
	protected static String texts(View view) {
		// A hidden or gone subtree adds nothing, even if its own children are marked visible.
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		// Empty texts are skipped so they add no separator. Every shown text ends with " | ",
		// which the tests match on.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(((TextView) view).getText()).append(" | ");
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				sb.append(texts(group.getChildAt(i)));
			}
		}
		return sb.toString();
	}

	/** One API call as the app makes it, in the session HttpUtil holds. */
	protected static JSONObject api(String module, String action, String... fields) {
		Map<String, Object> params = new HashMap<String, Object>();
		// Every call builds its token anew, the same way for each call.
		params.put("_token", AuthCode.authcodeEncode("YOUR_TOKEN", "YOUR_SECURITY", 0));
		params.put("g", "Api");
		params.put("m", module);
		params.put("a", action);
		// fields are name, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < fields.length; i += 2) {
			params.put(fields[i], fields[i + 1]);
		}
		try {
			return new JSONObject(HttpUtil.getDataByHttpPost(params, MyConfig.HttpUrl));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	protected static String newMobile() {
		// Seven digits plus a four-digit counter gives 11 digits; the third call gives
		// "13800000003". After 9999 calls the number grows to 12 digits.
		return "1380000" + String.format("%04d", ++mobiles);
	}

	/** Registers a new user through the API and leaves the session with it. */
	protected static String register(String mobile, String password) throws Exception {
		api("Users", "verifycode", "mobile", mobile);
		// The code comes from the server's record of the last code sent to that mobile, not from
		// the app.
		JSONObject answer = api("Users", "register", "mobile", mobile, "verifycode",
				server.lastCode(mobile), "password", password, "imei", "0");
		return answer.getString("data");
	}

	/** A new user, registered and signed in with the preferences the login screen stores. */
	protected static String signIn(String nicename) throws Exception {
		String mobile = newMobile();
		register(mobile, "123456");
		if (nicename != null) {
			// Runs in the session register left, so it changes the new user and nobody else.
			api("Users", "updateUserInfo", "sex", "1", "avatar", "", "age", "20", "user_nicename", nicename);
		}
		return login(mobile, "123456");
	}

	/** Signs an existing user in as the login screen does: session and "user" preferences. */
	protected static String login(String mobile, String password) throws Exception {
		JSONObject data = api("Users", "login", "username", mobile, "password", password).getJSONObject("data");
		SharedPreferences.Editor editor = prefs("user").edit();
		// getString throws if the login answer lacks any of these keys, which fails the test
		// there.
		for (String key : new String[] { "id", "avatar", "user_nicename", "sex", "age", "latitude", "longitude", "stylist" }) {
			editor.putString(key, data.getString(key));
		}
		// commit writes synchronously, so the screens started next read these values.
		editor.putString("username", mobile).putString("password", password).commit();
		return data.getString("id");
	}

	/** A small real JPEG of that size in the cache folder, as the gallery hands it over. */
	protected static File jpeg(String name, int width, int height) throws Exception {
		File file = new File(context().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/** Taps a picture slot and answers the gallery it opens with the file. */
	protected static void pick(Activity activity, int id, File file) {
		click(activity, id);
		// The slot must open its picker for a result; otherwise there is no pending request and
		// this line throws.
		Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		settle();
	}

	/** Hands the result a finished screen set back to the screen that started it, as Android would. */
	protected static void returnResult(Activity finished, Activity starter) {
		assertTrue(finished.isFinishing());
		// The shadow finds the starter's request by matching the finished screen's own intent.
		shadowOf(starter).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		settle();
	}

	/** Row i (from 0) of an XListView, as its adapter makes it (below the header). */
	protected static View row(ListView list, int i) {
		// Adapter positions include the header rows, so i is shifted past them.
		return list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
	}

	/** The number of rows of an XListView, without its header and footer. */
	protected static int rows(ListView list) {
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** Runs the action with System.exit trapped; it must exit and open the login screen. */
	protected static void assertExitsToLogin(Runnable action) {
		// System.exit becomes a SecurityException and the JVM keeps running. Every other
		// permission check passes, which also lets finally remove this manager.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(Permission permission) {
			}
		});
		try {
			action.run();
			fail("no exit");
		} catch (SecurityException e) {
			// Only exit status 0 passes.
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
		// The login screen must be started through the application, not from an activity.
		Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
	}

	/** Uploads a file as the app does; its URL. */
	protected static String upload(File file) throws Exception {
		new MyConfig();
		// The copy keeps the entries added below out of the static MyConfig.params.
		Map<String, Object> params = new HashMap<String, Object>(MyConfig.params);
		params.put("g", "Api");
		params.put("m", "Users");
		params.put("a", "uploadFile");
		String answer = UploadUtil.post(MyConfig.HttpUrl, params, Collections.singletonMap("img", file));
		return new JSONObject(answer).getJSONObject("data").getString("url");
	}

	/** The bytes at a URL, such as an uploaded file. */
	protected static byte[] download(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/** The images (a JSON array of URLs) are the files, uploaded in order. */
	protected static void assertUploaded(String images, File... files) throws Exception {
		JSONArray urls = new JSONArray(images);
		assertEquals(files.length, urls.length());
		for (int i = 0; i < files.length; i++) {
			// Byte-for-byte comparison: every upload must come back exactly as sent.
			assertArrayEquals(Files.readAllBytes(files[i].toPath()), download(urls.getString(i)));
		}
	}
}
