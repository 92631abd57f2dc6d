/*
 * Drives the demand screens against a fresh ApiServer per test, so each test starts with no users
 * or demands and can rely on ids counted from 1. Users and their data are set up through the API
 * helpers, which also rewrite the session and the "user" preferences the app reads; the order of
 * user and login calls therefore decides who the next screen or call acts as. Screens are then
 * started and tapped, and what they show is read back as text or checked against the server's own
 * answers.
 */
package com.example.beautyshop;

import static com.example.beautyshop.PeopleTest.fix;
import static com.example.beautyshop.PeopleTest.loadMore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import beautyshop.server.ApiServer;

import com.example.beautyshop.activity.ConversationActivity;
import com.example.beautyshop.activity.DemandAcceptActivity;
import com.example.beautyshop.activity.DemandActivity;
import com.example.beautyshop.activity.DemandDeliverActivity;
import com.example.beautyshop.activity.DemandDetailsActivity;
import com.example.beautyshop.activity.DemandOninvitationActivity;
import com.example.beautyshop.activity.DemandPublishActivity;
import com.example.beautyshop.activity.LoginActivity;
import com.example.beautyshop.activity.MainTabActivity;
import com.example.beautyshop.activity.R;
import com.example.beautyshop.util.MyConfig;

import java.time.Duration;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class DemandTest extends AppTestBase {

	/**
	 * The server AppTestBase keeps; ownServer swaps it out of the static field and sharedServer
	 * puts it back, so failNext and lastCode reach this test's server meanwhile.
	 */
	private ApiServer shared;

	/** Each test gets an empty server of its own, so "every demand" is exactly what the test made. */
	@Before
	public void ownServer() throws Exception {
		// JUnit runs the base class's @Before first, so the session is already cleared and the URL
		// set there is replaced here.
		shared = server;
		server = new ApiServer();
		server.start();
		MyConfig.HttpUrl = server.url();
	}

	@After
	public void sharedServer() {
		// Restoring the shared server and its URL leaves the next test class as pointAtServer
		// expects, without starting another one.
		server.stop();
		server = shared;
		MyConfig.HttpUrl = shared.url();
	}

	/** A new user signed in (a stylist when asked, approved through the API and signed in again); its mobile. */
	static String user(String name, boolean stylist) throws Exception {
		// signIn returns the id, not the mobile, so the mobile is read back from what login
		// stored.
		signIn(name);
		String mobile = prefs("user").getString("username", "");
		if (stylist) {
			// The tests treat setting this avatar through the API as approval; signing in again
			// copies the new "stylist" value into the preferences.
			api("Users", "updateStylistAvatar", "avatar", "cert.jpg");
			login(mobile, "123456");
		}
		return mobile;
	}

	static String demand(String details, String latitude, String target) throws Exception {
		// Posts as whoever is signed in, always with home service on and longitude 120.0; an empty
		// target means no target picture. Returns the new demand's id.
		return api("Demand", "pursueDemand", "home_status", "1", "home_address", "人民路1号", "details", details,
				"before_cover", "http://127.0.0.1:9/before.jpg", "target_cover", target, "latitude", latitude,
				"longitude", "120.0").getString("data");
	}

	static String invite(String did, String price) throws Exception {
		// Returns the invitation's id, which pitchonInvited takes when the owner chooses it.
		return api("Demand", "pursueInvited", "did", did, "price", price, "details", "包您满意").getString("data");
	}

	static JSONObject details(String did) throws Exception {
		// The reply's data1 holds the demand and data2 the array of its invitations.
		return api("Demand", "getDemandDetails", "id", did).getJSONObject("data");
	}

	/** The rows of the (X)ListView under root, as the user sees them. */
	static String rows(View root, int listId) {
		ListView list = (ListView) root.findViewById(listId);
		// Lays the adapter's rows out as children of the list, so texts can walk them.
		shadowOf(list).populateItems();
		return texts(list);
	}

	static View row(View root, int i) {
		ListView list = (ListView) root.findViewById(R.id.xListView);
		shadowOf(list).populateItems();
		// Skips the header, so i = 0 is the first row; returns the child the list holds rather
		// than a fresh adapter view.
		return list.getChildAt(i + list.getHeaderViewsCount());
	}

	static void dialogClick(int id) {
		click(ShadowDialog.getLatestDialog().findViewById(id));
	}

	/** Clicks each tab in turn and gives what the user sees in it, one "/ "-ended part per tab. */
	static String[] tabs(Activity activity, int... ids) {
		// Assumes the i-th tab id shows the i-th child of the content view.
		ViewGroup content = (ViewGroup) activity.findViewById(R.id.content);
		String shown = "";
		for (int i = 0; i < ids.length; i++) {
			click(activity, ids[i]);
			rows(content.getChildAt(i), R.id.xListView);
			// Example: tabs showing "A | " and "B | " give "A | / B | / ", split into ["A | ", "B
			// | "]; String.split drops trailing empty parts.
			shown += texts(content.getChildAt(i)) + "/ ";
		}
		return shown.split("/ ");
	}

	/** Which of the names are shown, in the order given. */
	static String which(String shown, String... names) {
		// The order follows the arguments, not the screen; none found gives "".
		String found = "";
		for (String name : names) {
			found += shown.contains(name) ? name + " " : "";
		}
		return found.trim();
	}

	static Intent page(String did) {
		// The screen reads the id as an int, while the API returns it as a string.
		return new Intent(context(), DemandDetailsActivity.class).putExtra("id", Integer.parseInt(did));
	}

	static int visibility(Activity activity, int id) {
		return activity.findViewById(id).getVisibility();
	}

	@Test
	public void demandListShowsNearestFirstAndFilters() throws Exception {
		String viewer = user("游客", false);
		// The distances asserted below are from latitude 30.0 at equal longitude: 0.001° of
		// latitude is about 111.32 m and 0.1° about 11.13 km.
		fix(30.0, 120.0);
		Activity home = start(MainTabActivity.class);
		click(home, R.id.home_demand);
		Activity list = next(home);
		assertEquals("当前没有需求信息", text(list, R.id.tv_no_friend));
		assertEquals(View.VISIBLE, visibility(list, R.id.tv_no_friend));
		click(list, R.id.txt_finish);
		dialogClick(R.id.sort_nofinish);

		String owner = user("甲", false);
		demand("近处短发", "30.001", "");
		String far = demand("远处长发", "30.1", "");
		// A stylist answers the far demand and its owner chooses that answer, which finishes it;
		// then the viewer signs in again.
		user("乙", true);
		String chosen = invite(far, "50");
		login(owner, "123456");
		api("Demand", "pitchonInvited", "id", chosen);
		login(viewer, "123456");

		click(list, R.id.txt_finish);
		dialogClick(R.id.sort_all);
		assertEquals(View.GONE, visibility(list, R.id.tv_no_friend));
		View root = list.getWindow().getDecorView();
		String rows = rows(root, R.id.xListView);
		// The near demand comes first, still open with no answers; the far one follows, finished
		// with one answer.
		assertTrue(rows, rows.matches(".*甲 \\| 111.32M \\| 发布中 \\| 近处短发 \\| 0人 \\| 甲 \\| 11.13KM \\| 已完成 \\| 远处长发 \\| 1人.*"));
		click(list, R.id.txt_finish);
		dialogClick(R.id.sort_nofinish);
		// The unfinished filter leaves only the near demand.
		assertEquals("近处短发", which(rows(root, R.id.xListView), "近处短发", "远处长发"));
	}

	@Test
	public void publishingADemandUploadsBothPicturesAndReloadsTheList() throws Exception {
		user("小美", false);
		Activity list = start(DemandActivity.class);
		click(list, R.id.btn_demand_fbxq);
		Activity form = next(list);
		// The form's checks come in order: current picture, then details, then address; the target
		// picture is not required.
		click(form, R.id.btn_wc);
		assertEquals("请选择当前造型", toast());
		pick(form, R.id.img_dqzx, jpeg("now.jpg", 40, 30));
		click(form, R.id.btn_wc);
		assertEquals("描述详情不能为空", toast());
		type(form, R.id.edit_xq, "想剪个短发");
		click(form, R.id.btn_wc);
		assertEquals("请填写上门地址", toast());
		type(form, R.id.edit_dz, "人民路1号");
		assertTrue(form.findViewById(R.id.img_mbzx).getGlobalVisibleRect(new Rect()));
		pick(form, R.id.img_mbzx, jpeg("goal.jpg", 40, 30));
		click(form, R.id.btn_wc);
		assertEquals("发布成功", toast());
		returnResult(form, list);
		assertTrue(rows(list.getWindow().getDecorView(), R.id.xListView).contains("小美 | 发布中 | 0人"));

		// The first demand on a fresh server has id 1.
		JSONObject made = details("1").getJSONObject("data1");
		assertEquals("想剪个短发 人民路1号", made.getString("details") + " " + made.getString("home_address"));
		String before = made.getString("before_cover"), target = made.getString("target_cover");
		assertFalse(before.equals(target));
		for (String url : new String[] { before, target }) {
			byte[] bytes = download(url);
			// 0xFF 0xD8 starts every JPEG, so both stored pictures are JPEGs, and they are
			// different files.
			assertEquals(0xFF, bytes[0] & 0xFF);
			assertEquals(0xD8, bytes[1] & 0xFF);
		}
	}

	@Test
	public void aStylistAnswersADemandFromItsPage() throws Exception {
		user("小美", false);
		String did = demand("想烫卷发", "0", "http://127.0.0.1:9/target.jpg");
		user("路人", false);
		// A user who is not a stylist does not get the answer section.
		assertEquals(View.GONE, visibility(start(DemandDetailsActivity.class, page(did)), R.id.layout_anl));

		user("阿杰", true);
		Activity home = start(MainTabActivity.class);
		click(home, R.id.home_demand);
		Activity list = next(home);
		click(row(list.getWindow().getDecorView(), 0));
		Activity page = next(list);
		assertEquals("想烫卷发 人民路1号", text(page, R.id.edit_demand_xqms) + " " + text(page, R.id.edit_demand_smfw));
		assertEquals(View.VISIBLE, visibility(page, R.id.layout_demand3));
		assertTrue(page.findViewById(R.id.img_demand_mbzx).getGlobalVisibleRect(new Rect()));
		click(page, R.id.img_demand_mbzx);
		Intent pictures = shadowOf(page).getNextStartedActivity();
		// Tapping the target picture opens the viewer on both pictures at index 1, the second.
		assertEquals("[http://127.0.0.1:9/before.jpg, http://127.0.0.1:9/target.jpg] 1",
				Arrays.toString(pictures.getStringArrayExtra("image_urls")) + " " + pictures.getIntExtra("image_index", 0));

		click(page, R.id.btn_demand_lyl);
		Intent chat = shadowOf(page).getNextStartedActivity();
		assertEquals(ConversationActivity.class.getName(),
				context().getPackageManager().resolveActivity(chat, 0).activityInfo.name);
		assertEquals("小美", text(start(ConversationActivity.class, chat), R.id.tv_title));

		click(page, R.id.btn_demand_wyyy);
		Activity answer = next(page);
		click(answer, R.id.btn_shops_zxzx);
		assertEquals("价格不能为空", toast());
		// Both "0.5" and "." are refused as prices.
		type(answer, R.id.edit_jg, "0.5");
		click(answer, R.id.btn_shops_zxzx);
		assertEquals("请填写正确价格", toast());
		type(answer, R.id.edit_jg, ".");
		click(answer, R.id.btn_shops_zxzx);
		assertEquals("请填写正确价格", toast());
		type(answer, R.id.edit_jg, "88");
		click(answer, R.id.btn_shops_zxzx);
		assertEquals("应邀说明不能为空", toast());
		type(answer, R.id.edit_xq, "包您满意");
		click(answer, R.id.btn_shops_zxzx);
		returnResult(answer, page);
		// The stylist's own answer is listed with its price shown as ***, while the server stored
		// 88.
		assertTrue(rows(page.getWindow().getDecorView(), R.id.list).contains("包您满意 | *** 元"));
		assertEquals(View.GONE, visibility(page, R.id.btn_demand_wyyy));
		assertEquals("88", details(did).getJSONArray("data2").getJSONObject(0).getString("price"));
		assertEquals(View.GONE, visibility(start(DemandDetailsActivity.class, page(did)), R.id.btn_demand_wyyy));
	}

	@Test
	public void theOwnerChoosesAnInvitation() throws Exception {
		String owner = user("小美", false);
		String did = demand("想烫卷发", "0", "");
		user("阿杰", true);
		invite(did, "88");
		login(owner, "123456");
		Activity page = start(DemandDetailsActivity.class, page(did));
		assertEquals(View.GONE, visibility(page, R.id.layout_anl));
		// The owner sees the price and the choose and chat buttons.
		assertTrue(rows(page.getWindow().getDecorView(), R.id.list).contains("包您满意 | 88 元 | 选TA | 聊一聊"));
		View invitation = ((ListView) page.findViewById(R.id.list)).getChildAt(0);
		click(invitation.findViewById(R.id.btn_invited_xzt));
		assertEquals(View.GONE, invitation.findViewById(R.id.btn_invited_xzt).getVisibility());
		ImageView mark = (ImageView) invitation.findViewById(R.id.img_xz);
		// Once an answer is chosen its button hides and the mark changes to the zb drawable; the
		// server then gives both the demand and the invitation status 1.
		assertEquals(R.drawable.zb, shadowOf(mark.getDrawable()).getCreatedFromResId());
		JSONObject now = details(did);
		assertEquals("1 1", now.getJSONObject("data1").getString("status") + " "
				+ now.getJSONArray("data2").getJSONObject(0).getString("status"));
	}

	@Test
	public void myDemandsOpenAndDoneAndDeletingOne() throws Exception {
		String owner = user("小美", false);
		demand("还没完成", "0", "");
		String done = demand("已经完成", "0", "");
		user("阿杰", true);
		String chosen = invite(done, "88");
		login(owner, "123456");
		api("Demand", "pitchonInvited", "id", chosen);
		Activity home = start(MainTabActivity.class);
		click(home, R.id.txt_mine);
		click(home, R.id.rl_publish);
		Activity mine = next(home);
		String[] tabs = tabs(mine, R.id.txt_onfinish, R.id.txt_finish);
		assertEquals("还没完成", which(tabs[0], "还没完成", "已经完成"));
		assertEquals("已经完成", which(tabs[1], "还没完成", "已经完成"));

		click(mine, R.id.txt_onfinish);
		View open = ((ViewGroup) mine.findViewById(R.id.content)).getChildAt(0);
		// The delete icon opens a confirm dialog; cancelling keeps the row.
		click(row(open, 0).findViewById(R.id.img_demand_sc));
		assertEquals("确定要删除该需求？", texts(ShadowDialog.getLatestDialog().findViewById(R.id.btn_camera)).replace(" | ", ""));
		dialogClick(R.id.btn_cancel);
		assertEquals("还没完成", which(rows(open, R.id.xListView), "还没完成"));
		click(row(open, 0).findViewById(R.id.img_demand_sc));
		// The first confirm meets a failed reply and the row stays; confirming again deletes it.
		server.failNext("Demand", "deleteDemand");
		dialogClick(R.id.btn_confirm);
		assertEquals("网络连接失败", toast());
		dialogClick(R.id.btn_confirm);
		assertEquals("", which(rows(open, R.id.xListView), "还没完成"));
		// The server then lists only the finished demand for this owner.
		assertEquals(1, api("Demand", "getDemand", "user", "1", "type", "").getJSONObject("data").getJSONArray("data").length());
	}

	@Test
	public void demandsIAnsweredInThreeTabs() throws Exception {
		String owner = user("小美", false);
		String open = demand("还在等", "0", ""), lost = demand("没选我", "0", ""), won = demand("选了我", "0", "");
		user("阿强", true);
		String others = invite(lost, "60");
		String me = user("阿杰", true);
		Activity home = start(MainTabActivity.class);
		click(home, R.id.txt_mine);
		click(home, R.id.rl_invited);
		int[] ids = { R.id.txt_haveinhand, R.id.txt_noadopt, R.id.txt_adopt };
		// With nothing answered, each of the three tabs shows only its empty text.
		assertEquals("[当前没有进行中的需求 | , 当前没有未被选中的需求 | , 当前没有已被选中的需求 | ]",
				Arrays.toString(tabs(next(home), ids)));

		invite(open, "88");
		invite(lost, "88");
		String mine = invite(won, "88");
		login(owner, "123456");
		// Another stylist is chosen on one demand and this stylist on another, leaving one open,
		// one lost and one won.
		api("Demand", "pitchonInvited", "id", others);
		api("Demand", "pitchonInvited", "id", mine);
		login(me, "123456");
		click(home, R.id.rl_invited);
		String[] tabs = tabs(next(home), ids);
		assertEquals("还在等", which(tabs[0], "还在等", "没选我", "选了我"));
		assertEquals("没选我", which(tabs[1], "还在等", "没选我", "选了我"));
		assertEquals("选了我", which(tabs[2], "还在等", "没选我", "选了我"));
	}

	@Test
	public void mineBadgesShowNewAnswersAndChoicesUntilTheListsAreOpened() throws Exception {
		String other = user("小美", false);
		String theirs = demand("小美的需求", "0", "");
		String me = user("阿杰", true);
		String mine = demand("阿杰的需求", "0", "");
		String chosen = invite(theirs, "88");
		user("阿强", true);
		invite(mine, "66");
		login(other, "123456");
		api("Demand", "pitchonInvited", "id", chosen);

		// Signing in through the login screen, not the API helper, lets the home screen load the
		// badge counts.
		Activity login = start(LoginActivity.class);
		type(login, R.id.login_phone, me);
		type(login, R.id.login_pwd, "123456");
		click(login, R.id.login_sure);
		Activity home = next(login);
		click(home, R.id.txt_mine);
		// One new answer to this user's own demand and one choice on a demand it answered.
		assertEquals("1 1", text(home, R.id.btn_publish_message) + " " + text(home, R.id.btn_invited_message));
		assertEquals(View.VISIBLE, visibility(home, R.id.btn_publish_message));
		assertEquals(View.VISIBLE, visibility(home, R.id.btn_invited_message));

		click(home, R.id.rl_publish);
		Activity list = next(home);
		click(list, R.id.btn_back);
		returnResult(list, home);
		// Opening a list and coming back clears only that list's badge.
		assertEquals(View.GONE, visibility(home, R.id.btn_publish_message));
		assertEquals(View.VISIBLE, visibility(home, R.id.btn_invited_message));
		click(home, R.id.rl_invited);
		list = next(home);
		click(list, R.id.btn_back);
		returnResult(list, home);
		assertEquals(View.GONE, visibility(home, R.id.btn_invited_message));
	}

	@Test
	public void publishingRefusesOtherPicturesAndNeedsNoAddressWithoutHomeService() throws Exception {
		user("小美", false);
		Activity list = start(DemandActivity.class);
		click(list, R.id.btn_demand_fbxq);
		Activity form = next(list);
		// The bytes are the same JPEG as the accepted now.png below, so only the file name
		// differs.
		pick(form, R.id.img_dqzx, jpeg("now.gif", 40, 30));
		assertEquals("请选择图库里面的jpg和png图片", toast());
		click(form, R.id.btn_wc);
		assertEquals("请选择当前造型", toast());
		pick(form, R.id.img_dqzx, jpeg("now.png", 40, 30));
		type(form, R.id.edit_xq, "只要洗剪吹");
		// Without home service the address row hides, and no address is needed.
		click(form, R.id.radio_no);
		assertEquals(View.GONE, visibility(form, R.id.layout_smdz));
		click(form, R.id.btn_wc);
		returnResult(form, list);
		JSONObject made = details("1").getJSONObject("data1");
		// Saved with home_status 0 and an empty address and target picture.
		assertEquals("0||", made.getString("home_status") + "|" + made.getString("home_address") + "|" + made.getString("target_cover"));

		click(row(list.getWindow().getDecorView(), 0));
		Activity page = next(list);
		// The page has no target picture view, and the viewer gets the one picture only.
		assertEquals(null, page.findViewById(R.id.img_demand_mbzx));
		assertEquals(View.GONE, visibility(page, R.id.layout_demand3));
		click(page, R.id.img_demand_dqzx);
		assertEquals(1, shadowOf(page).getNextStartedActivity().getStringArrayExtra("image_urls").length);
	}

	@Test
	public void anAnswerToADemandClosedMeanwhileIsRefusedWithTheReason() throws Exception {
		String owner = user("小美", false);
		String did = demand("想烫卷发", "0", "");
		user("阿强", true);
		String chosen = invite(did, "60");
		String late = user("阿杰", true);
		Activity page = start(DemandDetailsActivity.class, page(did));
		click(page, R.id.btn_demand_wyyy);
		Activity answer = next(page);
		// The owner chooses another answer while the form is still open.
		login(owner, "123456");
		api("Demand", "pitchonInvited", "id", chosen);

		login(late, "123456");
		type(answer, R.id.edit_jg, "88");
		type(answer, R.id.edit_xq, "包您满意");
		click(answer, R.id.btn_shops_zxzx);
		// The refusal shows its reason, keeps the form open and closes the progress dialog; the
		// page then no longer offers an answer.
		assertEquals("该需求已结束", toast());
		assertFalse(answer.isFinishing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.GONE, visibility(start(DemandDetailsActivity.class, page(did)), R.id.layout_anl));
	}

	@Test
	public void moreThanTenDemandsComeTenAtATimeNearestFirst() throws Exception {
		user("甲", false);
		for (int i = 1; i <= 12; i++) {
			// Latitudes run from 0.01 to 0.12, all at longitude 120.0.
			demand("第" + i + "个", String.valueOf(i / 100.0), "");
		}
		// Matches the viewer's longitude to the demands'.
		prefs("user").edit().putString("longitude", "120.0").commit();
		Activity list = start(DemandActivity.class);
		View root = list.getWindow().getDecorView();
		assertEquals("1 2 3 4 5 6 7 8 9 10", numbers(rows(root, R.id.xListView)));
		ListView view = (ListView) root.findViewById(R.id.xListView);
		// The last child is the footer; tapping it asks for the next page, and idling a second
		// lets delayed posts run.
		click(view.getChildAt(view.getChildCount() - 1));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("1 2 3 4 5 6 7 8 9 10 11 12", numbers(rows(root, R.id.xListView)));
		// Once all 12 are shown, the footer's content hides.
		assertEquals(View.GONE, visibility(list, R.id.xlistview_footer_content));

		// my own demands, and the ones a stylist answered, also end their load-more when all are shown
		Activity mine = start(DemandPublishActivity.class);
		assertEquals(10, numbers(rows(mine.findViewById(R.id.content), R.id.xListView)).split(" ").length);
		loadMore(mine);
		assertEquals(12, numbers(rows(mine.findViewById(R.id.content), R.id.xListView)).split(" ").length);
		assertEquals(View.GONE, visibility(mine, R.id.xlistview_footer_content));
		user("乙", true);
		for (int i = 1; i <= 12; i++) {
			// Ids 1 to 12 are the demands made above, on this fresh server.
			invite("" + i, "50");
		}
		Activity answered = start(DemandAcceptActivity.class);
		loadMore(answered);
		assertEquals(12, numbers(rows(answered.findViewById(R.id.content), R.id.xListView)).split(" ").length);
		assertEquals(View.GONE, visibility(answered, R.id.xlistview_footer_content));
	}

	@Test
	public void aDemandWithoutAPlaceIsListedEverywhere() throws Exception {
		user("甲", false);
		// Posted with empty coordinates and no home service; it must still show in the public
		// list, the owner's list and the stylist's answered list.
		api("Demand", "pursueDemand", "home_status", "0", "details", "没有位置", "before_cover", "http://127.0.0.1:9/b.jpg",
				"latitude", "", "longitude", "");
		assertTrue(rows(start(DemandActivity.class).getWindow().getDecorView(), R.id.xListView).contains("没有位置"));
		assertTrue(rows(start(DemandPublishActivity.class).findViewById(R.id.content), R.id.xListView).contains("没有位置"));
		user("乙", true);
		invite("1", "50");
		assertTrue(rows(start(DemandAcceptActivity.class).findViewById(R.id.content), R.id.xListView).contains("没有位置"));
	}

	/** The tabbed demand screen reports a failed list reply, and after a rotation shows one tab, which lists the demand. */
	static void assertTabsReportFailureAndRotate(Class<? extends Activity> screen, String action, String demand) {
		// Only the first request fails; the screen recreated by the rotation loads again and
		// succeeds, and only one tab's child stays shown.
		server.failNext("Demand", action);
		start(screen);
		assertFailureShown();
		Activity tabs = rotated(screen);
		assertEquals(1, shownChildren((ViewGroup) tabs.findViewById(R.id.content)));
		assertTrue(rows(tabs.findViewById(R.id.content), R.id.xListView).contains(demand));
	}

	@Test
	public void demandScreensReportFailedRepliesAndKeepOneTabAfterRotation() throws Exception {
		String owner = user("小美", false);
		String did = demand("想烫卷发", "0", "");
		server.failNext("Demand", "getDemand");
		start(DemandActivity.class);
		assertFailureShown();
		assertTabsReportFailureAndRotate(DemandPublishActivity.class, "getDemand", "想烫卷发");
		server.failNext("Demand", "getDemandDetails");
		// A failed details reply also closes the page.
		Activity page = start(DemandDetailsActivity.class, page(did));
		assertFailureShown();
		assertTrue(page.isFinishing());

		Activity form = start(DemandDeliverActivity.class);
		pick(form, R.id.img_dqzx, jpeg("now.jpg", 40, 30));
		type(form, R.id.edit_xq, "想剪个短发");
		click(form, R.id.radio_no);
		// A failed upload and then a failed post are each reported, and the form stays open both
		// times.
		server.failNext("Users", "uploadFile");
		click(form, R.id.btn_wc);
		assertFailureShown();
		server.failNext("Demand", "pursueDemand");
		click(form, R.id.btn_wc);
		assertFailureShown();
		assertFalse(form.isFinishing());

		user("阿杰", true);
		Activity answer = start(DemandOninvitationActivity.class, new Intent(context(), DemandOninvitationActivity.class).putExtra("id", Integer.parseInt(did)));
		type(answer, R.id.edit_jg, "88");
		type(answer, R.id.edit_xq, "包您满意");
		server.failNext("Demand", "pursueInvited");
		click(answer, R.id.btn_shops_zxzx);
		assertFailureShown();
		// The retry succeeds, so the answered list below has the demand to show.
		click(answer, R.id.btn_shops_zxzx);
		assertTabsReportFailureAndRotate(DemandAcceptActivity.class, "getDemand2", "想烫卷发");

		login(owner, "123456");
		page = start(DemandDetailsActivity.class, page(did));
		server.failNext("Demand", "pitchonInvited");
		// The owner's choose button meets a failed reply, which is reported like the others.
		click(((ListView) page.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.btn_invited_xzt));
		assertFailureShown();
	}

	static String numbers(String rows) {
		// Collects N from each "第N个" in the order it appears, joined by spaces.
		Matcher m = Pattern.compile("第(\\d+)个").matcher(rows);
		String found = "";
		while (m.find()) {
			found += m.group(1) + " ";
		}
		return found.trim();
	}
}
