/*
 * Covers the main tabs, people nearby, a user's page, the follow lists, opening a chat, the about
 * list, feedback and sending the device's location, creating users through person and checking the
 * screens against API answers. Expected row texts are built from coordinates with the map
 * library's DistanceUtil, formatted the way distance turns metres into text. Each test places its
 * people around LAT/LNG or at a separate offset, so the nearest rows in one test come only from
 * people it created. loadMoreTwiceBeforeTheAnswer is also used by RatingTest.
 */
package com.example.beautyshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.example.beautyshop.activity.AboutActivity;
import com.example.beautyshop.activity.ConversationActivity;
import com.example.beautyshop.activity.DemandActivity;
import com.example.beautyshop.activity.FeedbackActivity;
import com.example.beautyshop.activity.ForumIndexActivity;
import com.example.beautyshop.activity.FriendActivity;
import com.example.beautyshop.activity.ImagePagerActivity;
import com.example.beautyshop.activity.MainTabActivity;
import com.example.beautyshop.activity.OtherInfoActivity;
import com.example.beautyshop.activity.R;
import com.example.beautyshop.activity.RatingActivity;
import com.example.beautyshop.activity.ShopsActivity;
import com.example.beautyshop.util.HttpUtil;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.text.DecimalFormat;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class PeopleTest extends AppTestBase {

	// an out-of-the-way place that no other test puts people at
	static final double LAT = 45.7561, LNG = 126.6424;
	/**
	 * Only this URL string is compared, for example as the first image the avatar viewer receives.
	 */
	static final String AVATAR = "http://127.0.0.1:9/avatar.jpg";

	/** A new user with a name, age 20 and a stored position; answers {id, mobile}. */
	static String[] person(String name, double lat, double lng) throws Exception {
		// The update calls below rely on register leaving the new account signed in, so callers
		// log in as someone else afterwards when they need to.
		String mobile = newMobile();
		String id = register(mobile, "123456");
		api("Users", "updateUserInfo", "sex", "1", "avatar", AVATAR, "age", "20", "user_nicename", name);
		api("Users", "updateUserLocation", "latitude", "" + lat, "longitude", "" + lng);
		return new String[] { id, mobile };
	}

	static String distance(double lat1, double lng1, double lat2, double lng2) {
		double m = DistanceUtil.getDistance(new LatLng(lat1, lng1), new LatLng(lat2, lng2));
		// Above 500 metres the text is kilometres with two decimals, otherwise metres: 3336.5 m
		// gives "3.34KM", 450.2 m gives "450.20M", and exactly 500 m gives "500.00M".
		return m > 500 ? new DecimalFormat("0.00").format(m / 1000) + "KM" : new DecimalFormat("0.00").format(m) + "M";
	}

	static ListView nearby(MainTabActivity main) {
		// Tapping the nearby tab shows its list, which shares the xListView id with other panels.
		click(main, R.id.txt_around);
		return (ListView) main.findViewById(R.id.xListView);
	}

	static OtherInfoActivity page(String id) {
		// The page takes the user id as an int extra, so the string id from register is parsed
		// first.
		return start(OtherInfoActivity.class, new Intent(context(), OtherInfoActivity.class).putExtra("id", Integer.parseInt(id)));
	}

	@Test
	public void mainTabsShowTheirPanelsOpenTheHomeEntriesAndAskBeforeExit() throws Exception {
		signIn("小美");
		MainTabActivity main = start(MainTabActivity.class);
		// Each check below confirms that one panel is shown and the one before it is hidden.
		assertTrue(main.findViewById(R.id.layout_home).isShown());
		assertTrue(nearby(main).isShown());
		assertFalse(main.findViewById(R.id.layout_home).isShown());
		click(main, R.id.txt_mine);
		assertTrue(main.findViewById(R.id.rl_friend).isShown());
		assertFalse(main.findViewById(R.id.xListView).isShown());
		click(main, R.id.txt_home);
		assertTrue(main.findViewById(R.id.layout_home).isShown());
		assertFalse(main.findViewById(R.id.rl_friend).isShown());

		int[] entries = { R.id.home_shops, R.id.home_demand, R.id.home_forum, R.id.home_rating, R.id.home_about, R.id.home_feedback };
		Class<?>[] screens = { ShopsActivity.class, DemandActivity.class, ForumIndexActivity.class, RatingActivity.class,
				AboutActivity.class, FeedbackActivity.class };
		// Every home entry must start its own screen, and each started intent must resolve through
		// the package manager, that is, be declared in the manifest.
		for (int i = 0; i < entries.length; i++) {
			click(main, entries[i]);
			Intent intent = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			assertNotNull(context().getPackageManager().resolveActivity(intent, 0));
			if (screens[i] == ForumIndexActivity.class) {
				// The forum entry opens board type 1; 0 is the default when the extra is missing.
				assertEquals(1, intent.getIntExtra("type", 0));
			}
		}

		// Back must ask before leaving: cancel closes the prompt and keeps the tabs open, while
		// confirm on a second prompt finishes the activity.
		Dialog prompt = back(main);
		assertTrue(texts(prompt.getWindow().getDecorView()).contains("确定要退出吗？"));
		click(prompt.findViewById(R.id.btn_cancel));
		assertFalse(prompt.isShowing());
		assertFalse(main.isFinishing());
		click(back(main).findViewById(R.id.btn_confirm));
		assertTrue(main.isFinishing());
	}

	static Dialog back(Activity activity) {
		// Only ACTION_DOWN is sent; the dialog returned is whichever was shown last, which can be
		// an older one if back shows none.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		settle();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void peopleNearbyAreListedNearestFirstAndOpenTheirPage() throws Exception {
		// One degree north of LAT keeps these three people apart from those of the other tests.
		double lat = LAT + 1;
		person("远邻", lat + 0.03, LNG);
		// Runs as the far neighbour, the account registered last, so that row shows the stylist
		// prefix.
		api("Users", "updateStylistAvatar", "avatar", AVATAR);
		person("近邻", lat + 0.004, LNG + 0.001);
		login(person("我", lat, LNG)[1], "123456");

		MainTabActivity main = start(MainTabActivity.class);
		ListView list = nearby(main);
		// 0.004 degrees north and 0.001 east comes to a little under 500 metres, so it is shown in
		// metres; 0.03 degrees north is about 3.3 km, shown in KM.
		String near = distance(lat, LNG, lat + 0.004, LNG + 0.001), far = distance(lat, LNG, lat + 0.03, LNG);
		assertTrue(near.matches("[0-9.]+M") && far.endsWith("KM"));
		// A row's texts are joined with " | ", and the nearer person comes first.
		assertEquals("近邻 | 20 | " + near + " | ", texts(row(list, 0)));
		assertEquals("造型师-远邻 | 20 | " + far + " | ", texts(row(list, 1)));

		click(row(list, 0));
		Activity page = next(main);
		assertEquals(OtherInfoActivity.class, page.getClass());
		assertEquals("近邻", text(page, R.id.tv_otherinfo_name));
	}

	@Test
	public void aUsersPageShowsThemFollowsAndUnfollowsAndOpensTheAvatar() throws Exception {
		String her = person("小红", LAT + 0.01, LNG)[0];
		login(person("我", LAT, LNG)[1], "123456");
		OtherInfoActivity page = page(her);
		assertEquals("小红", text(page, R.id.tv_otherinfo_name));
		assertEquals("20", text(page, R.id.txt_friend_age));
		assertEquals(distance(LAT, LNG, LAT + 0.01, LNG), text(page, R.id.txt_friend_map));

		// Each tap flips the follow state, and the server's focus field must follow it: 1 after
		// the first tap, 0 after the second.
		click(page, R.id.btn_otherinfo_gzt);
		assertEquals("取消关注", text(page, R.id.btn_otherinfo_gzt));
		assertEquals(1, api("Friend", "getUinfo", "id", her).getJSONObject("data").getInt("focus"));
		click(page, R.id.btn_otherinfo_gzt);
		assertEquals("关注", text(page, R.id.btn_otherinfo_gzt));
		assertEquals(0, api("Friend", "getUinfo", "id", her).getJSONObject("data").getInt("focus"));

		// Tapping the avatar opens the viewer with that single URL, so its indicator reads 1/1.
		click(page, R.id.icon_firend);
		Activity viewer = next(page);
		assertEquals(ImagePagerActivity.class, viewer.getClass());
		assertEquals(AVATAR, viewer.getIntent().getStringArrayExtra("image_urls")[0]);
		assertEquals("1/1", text(viewer, R.id.indicator));
	}

	@Test
	public void myFollowListsShowWhomIFollowAndWhoFollowsMe() throws Exception {
		String[] her = person("阿甲", LAT, LNG);
		login(person("阿乙", LAT, LNG)[1], "123456");
		// The second person follows the first, so each of them has exactly one non-empty list.
		api("Friend", "addFocus", "id", her[0]);

		MainTabActivity main = start(MainTabActivity.class);
		click(main, R.id.txt_mine);
		click(main, R.id.rl_friend);
		Activity lists = next(main);
		assertEquals(FriendActivity.class, lists.getClass());
		assertTrue(texts(lists.findViewById(R.id.content)).contains("阿甲"));
		// The second tab lists followers, and for the follower it holds only the empty message.
		click(lists, R.id.txt_about);
		assertTrue(texts(lists.findViewById(R.id.content)).contains("当前没有关注我的联系人的信息"));

		// Seen by the one followed, the lists swap: the first tab is empty and the second names
		// the follower.
		login(her[1], "123456");
		lists = start(FriendActivity.class);
		assertTrue(texts(lists.findViewById(R.id.content)).contains("当前没有我关注的联系人的信息"));
		click(lists, R.id.txt_about);
		assertTrue(texts(lists.findViewById(R.id.content)).contains("阿乙"));
		assertFalse(texts(lists.findViewById(R.id.content)).contains("当前没有"));
	}

	@Test
	public void chatOpensTheConversationTitledWithTheirNameAlsoWithSomeoneNewerThanTheMainTabs() throws Exception {
		String her = person("小兰", LAT, LNG)[0];
		String me = person("我", LAT, LNG)[1];
		login(me, "123456");
		// The main tabs start before the newcomer is registered, so the chat must also work for
		// someone who did not exist when the tabs began.
		start(MainTabActivity.class);
		String newcomer = person("新人", LAT, LNG)[0];
		// Logging in again restores this user's session, which creating the newcomer replaced.
		login(me, "123456");
		for (String[] other : new String[][] { { her, "小兰" }, { newcomer, "新人" } }) {
			OtherInfoActivity page = page(other[0]);
			click(page, R.id.btn_otherinfo_lyl);
			Intent chat = shadowOf(page).getNextStartedActivity();
			// The chat intent is resolved through the package manager, so an implicit one also
			// passes, and the resolved class is set on it before it is started.
			String screen = context().getPackageManager().resolveActivity(chat, 0).activityInfo.name;
			assertEquals(ConversationActivity.class.getName(), screen);
			Activity conversation = start(ConversationActivity.class, chat.setClassName(context(), screen));
			assertEquals(other[1], text(conversation, R.id.tv_title));
		}
	}

	@Test
	public void aboutShowsTenEntriesThenTheRestOnLoadMore() throws Exception {
		// Twelve entries give a first page of ten and a second page of two.
		for (int i = 1; i <= 12; i++) {
			server.addAbout("联系方式" + i);
		}
		signIn("我");
		MainTabActivity main = start(MainTabActivity.class);
		click(main, R.id.home_about);
		Activity about = next(main);
		ListView list = (ListView) about.findViewById(R.id.xListView);
		assertEquals(10, rows(list));
		loadMore(about);
		assertEquals(12, rows(list));
		// Row 11 holds the last entry, shown with 12 as its first field.
		assertEquals("12 | 联系方式12 | ", texts(row(list, 11)));

		server.failNext("Users", "getAbout");
		start(AboutActivity.class);
		assertFailureShown();
		HttpUtil.PHPSESSID = null;
		// With the session cleared, opening the about list must exit to the login screen.
		assertExitsToLogin(() -> start(AboutActivity.class));
	}

	static void loadMore(Activity activity) {
		// Taps the parent of the footer's content view, then idles the looper a second so that
		// delayed loading runs before the list settles.
		click((View) activity.findViewById(R.id.xlistview_footer_content).getParent());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		settle();
	}

	/** Asks the list for more twice while the server, held under its own lock, has answered neither. */
	static void loadMoreTwiceBeforeTheAnswer(ListView list) {
		View footer = (View) list.findViewById(R.id.xlistview_footer_content).getParent();
		// Both taps happen while this thread holds the server's monitor, so neither request is
		// answered until the block ends; the caller then checks that only one more page was added.
		synchronized (server) {
			for (int i = 0; i < 2; i++) {
				footer.performClick();
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			}
		}
		// Runs after the lock is released, so the held answers arrive.
		settle();
	}

	@Test
	public void nearbyShowsTenAtATimeNearestFirst() throws Exception {
		// Two degrees north keeps these eleven neighbours out of the other tests' lists.
		double lat = LAT + 2;
		for (int i = 11; i >= 1; i--) {
			// They are created farthest first, so nearest-first order can come only from distance;
			// neighbour i is i times 0.001 degrees north.
			person("邻" + i, lat + i * 0.001, LNG);
		}
		login(person("我", lat, LNG)[1], "123456");
		MainTabActivity main = start(MainTabActivity.class);
		ListView list = nearby(main);
		assertEquals(10, rows(list));
		// Row 9 is the tenth nearest, so row 10 on the next page is neighbour 11.
		assertTrue(texts(row(list, 9)).startsWith("邻10 | "));
		loadMore(main);
		assertTrue(texts(row(list, 10)).startsWith("邻11 | "));
		int everyone = api("Friend", "getUsers").getJSONObject("data").getJSONArray("data").length();
		// everyone is the length of the getUsers reply; loading stops once the list holds that
		// many rows, and everyone/10 caps the number of tries.
		for (int i = 0; i < everyone / 10 && rows(list) < everyone; i++) {
			loadMore(main);
		}
		assertEquals(everyone, rows(list));
		// Once everything is loaded, the footer hides its content.
		assertEquals(View.GONE, main.findViewById(R.id.xlistview_footer_content).getVisibility());
	}

	@Test
	public void withoutASessionNearbySendsTheUserToLogIn() {
		// No one signs in here, so tapping the nearby tab has no session to send.
		MainTabActivity main = start(MainTabActivity.class);
		assertExitsToLogin(() -> click(main, R.id.txt_around));
	}

	@Test
	public void feedbackNeedsATextAndIsStoredWithTheUser() throws Exception {
		String me = signIn("我");
		MainTabActivity main = start(MainTabActivity.class);
		click(main, R.id.home_feedback);
		Activity feedback = next(main);
		// A count taken first, so the empty submission below can be shown to have stored nothing.
		int before = server.feedback().size();
		click(feedback, R.id.btn_wc);
		assertEquals("请输入内容", toast());
		assertEquals(before, server.feedback().size());

		type(feedback, R.id.ed_fknr, "希望多些店铺");
		// The failed submit is followed by a second tap on the same text; the newest stored entry
		// must pair this user's id with that text.
		server.failNext("Users", "publishFeedback");
		click(feedback, R.id.btn_wc);
		assertFailureShown();
		click(feedback, R.id.btn_wc);
		List<String[]> stored = server.feedback();
		assertEquals(me, stored.get(stored.size() - 1)[0]);
		assertEquals("希望多些店铺", stored.get(stored.size() - 1)[1]);
		assertEquals("提交成功，谢谢您的宝贵意见！", toast());
		// Success closes the feedback screen.
		assertTrue(feedback.isFinishing());
	}

	@Test
	public void theDevicesFixIsStoredAndSentWhenTheMainTabsStart() throws Exception {
		// A place far from LAT/LNG, so the other tests' people are not nearer.
		double lat = 29.6521, lng = 91.1721;
		signIn("定位者");
		// The position has to be in place before the tabs start, because starting them is what
		// stores and sends it.
		fix(lat, lng);
		start(MainTabActivity.class);
		assertEquals(String.valueOf(lat), prefs("user").getString("latitude", null));
		assertEquals(String.valueOf(lng), prefs("user").getString("longitude", null));

		signIn("旁人");
		// A second user 0.002 degrees north must see the first one, at the distance computed from
		// the two positions.
		fix(lat + 0.002, lng);
		ListView list = nearby(start(MainTabActivity.class));
		assertEquals("定位者 | 20 | " + distance(lat + 0.002, lng, lat, lng) + " | ", texts(row(list, 0)));
	}

	static void fix(double lat, double lng) {
		// Sets the GPS provider's last known location on Robolectric's shadow LocationManager; no
		// updates are sent.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	@Test
	public void peopleScreensReportFailedReplies() throws Exception {
		String[] her = person("阿丙", LAT, LNG);
		login(person("阿丁", LAT, LNG)[1], "123456");
		api("Friend", "addFocus", "id", her[0]);
		// Opening the page while the first getUinfo fails must report the failure, and a second
		// opening then succeeds.
		server.failNext("Friend", "getUinfo");
		page(her[0]);
		assertFailureShown();
		OtherInfoActivity page = page(her[0]);
		server.failNext("Friend", "addFocus");
		click(page, R.id.btn_otherinfo_gzt);
		// A failed follow must leave the button usable and show the network toast.
		assertTrue(page.findViewById(R.id.btn_otherinfo_gzt).isEnabled());
		assertEquals("网络连接失败", toast());

		server.failNext("Friend", "getFriend");
		start(FriendActivity.class);
		assertFailureShown();
		server.failNext("Friend", "getUsers");
		MainTabActivity main = start(MainTabActivity.class);
		nearby(main);
		assertFailureShown();
	}

	/** The live threads that refresh the mine tab's badges. */
	static int badgeThreads() {
		int n = 0;
		// Counts matching stack frames across all live threads, so one thread with two such frames
		// counts twice.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				// Matched on the end of the class name, which also covers the nested class.
				n += frame.getClassName().endsWith("MineActivity$ThreadShow") ? 1 : 0;
			}
		}
		return n;
	}

	@Test
	public void tabbedScreensKeepOnePanelAfterRotationAndTheMineTabStopsItsRefreshWhenClosed() throws Exception {
		String[] her = person("阿戊", LAT, LNG);
		login(person("阿己", LAT, LNG)[1], "123456");
		api("Friend", "addFocus", "id", her[0]);
		Activity lists = rotated(FriendActivity.class);
		// After the rotation, exactly one child of content is visible, and it is the follow list.
		assertEquals(1, shownChildren((ViewGroup) lists.findViewById(R.id.content)));
		assertTrue(texts(lists.findViewById(R.id.content)).contains("阿戊"));
		MainTabActivity main = rotated(MainTabActivity.class, R.id.txt_mine);
		assertEquals(1, shownChildren((ViewGroup) main.findViewById(R.id.content)));
		// On the rotated main tabs the home panel is the one shown, and tapping mine still leaves
		// only one panel visible.
		assertTrue(main.findViewById(R.id.layout_home).isShown());
		click(main, R.id.txt_mine);
		assertEquals(1, shownChildren((ViewGroup) main.findViewById(R.id.content)));

		// Threads left by earlier tests are counted first, so only the change this test makes is
		// checked.
		int before = badgeThreads();
		ActivityController<MainTabActivity> tabs = Robolectric.buildActivity(MainTabActivity.class).setup();
		settle();
		// Opening the mine tab on a freshly set-up activity must start one more refresh thread.
		click(tabs.get(), R.id.txt_mine);
		assertEquals(before + 1, badgeThreads());
		tabs.pause().stop().destroy();
		// Destroying the activity must end that thread; the wait is up to 100 times 10 ms, one
		// second in all.
		for (int i = 0; i < 100 && badgeThreads() > before; i++) {
			Thread.sleep(10);
		}
		assertEquals(before, badgeThreads());
	}
}
