/*
 * Robolectric tests that drive the account screens against a test server, checking toasts, the
 * "user" preferences and the server-side profile. Each test registers or signs in a fresh mobile
 * number, then walks the login, registration, password, profile and stylist-upgrade screens by
 * typing and clicking. Where server.failNext names an API action, the test expects the
 * network-failure toast and then presses the same button again. The static helpers at the top are
 * shared steps for picking and cropping an avatar, reading the profile back and opening the mine
 * tab.
 */
package com.example.beautyshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;

import com.example.beautyshop.activity.ActivitySplash;
import com.example.beautyshop.activity.LoginActivity;
import com.example.beautyshop.activity.MainTabActivity;
import com.example.beautyshop.activity.PasswordFindActivity;
import com.example.beautyshop.activity.PasswordUpdateActivity;
import com.example.beautyshop.activity.R;
import com.example.beautyshop.activity.RegisterActivity;
import com.example.beautyshop.activity.RegisterNextActivity;
import com.example.beautyshop.activity.RegisterUpdateActivity;
import com.example.beautyshop.activity.UserIfonUpdateActivity;
import com.example.beautyshop.util.AuthCode;
import com.example.beautyshop.util.HttpUtil;
import com.example.beautyshop.util.MyConfig;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestBase {

	/** Picks an image through the slot `id` of `from` and crops it in ClipPictureActivity. */
	static void pickAndClip(Activity from, int id) throws Exception {
		// A 40x30 JPEG, so the crop screen keeps its middle 30x30 square.
		pick(from, id, jpeg("avatar.jpg", 40, 30));
		Activity clip = next(from);
		click(clip, R.id.btn_ok);
		returnResult(clip, from);
	}

	/** The server holds this nickname, age and sex, and an uploaded avatar. */
	static void assertServerProfile(String nicename, String age, String sex) throws Exception {
		// Reads the profile through the API rather than the screens, so it checks what the server
		// holds.
		JSONObject info = api("Users", "getUserInfo").getJSONObject("data");
		assertEquals(nicename, info.getString("user_nicename"));
		assertEquals(age, info.getString("age"));
		assertEquals(sex, info.getString("sex"));
		// Only the avatar's http prefix is checked, not its exact address.
		assertTrue(info.getString("avatar").startsWith("http"));
	}

	/** The main tabs of the signed-in user, on the mine tab. */
	static Activity mineTab() {
		Activity tab = start(MainTabActivity.class);
		// Clicking txt_mine selects tab 2, the mine fragment.
		click(tab, R.id.txt_mine);
		return tab;
	}

	static String user(String key) {
		// A missing key reads as "", which the tests use to check that fields were cleared.
		return prefs("user").getString(key, "");
	}

	@Test
	public void splashSignsInTheRememberedUserUnlessItsPasswordChanged() throws Exception {
		String mobile = newMobile();
		String id = register(mobile, "123456");
		// Clearing the session id means no cookie from registration is sent, so the next sign-in
		// must use the stored credentials.
		HttpUtil.PHPSESSID = null;
		prefs("first_pref").edit().putBoolean("isFirstIn", false).commit();
		prefs("user").edit().putString("id", id).putString("username", mobile).putString("password", "123456").commit();
		assertEquals(MainTabActivity.class, StartTest.launch().getClass());
		assertEquals(mobile, user("user_nicename"));
		assertEquals("0", user("stylist"));
		// type3 is "0" because the count step resets all four counts before storing the reply's.
		assertEquals("0", user("type3"));

		// A failed login sends the splash to the login screen with the network toast, and a failed
		// count request shows the same toast.
		server.failNext("Users", "login");
		assertEquals(LoginActivity.class, StartTest.launch().getClass());
		assertEquals("网络连接失败", toast());
		ShadowToast.reset();
		server.failNext("Message", "geuCount");
		start(ActivitySplash.class);
		// Advances the main looper two seconds so delayed work posted by the splash runs before
		// the toast is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		settle();
		assertEquals("网络连接失败", toast());

		// Once the server's password changes, the stored one no longer matches, so the splash
		// falls back to the login screen.
		api("Users", "updatePassword", "password", "123456", "re_password", "654321");
		HttpUtil.PHPSESSID = null;
		assertEquals(LoginActivity.class, StartTest.launch().getClass());
	}

	@Test
	public void loginRefusesEmptyFieldsAndWrongPasswordsThenOpensTheTabs() throws Exception {
		String mobile = newMobile();
		register(mobile, "123456");
		HttpUtil.PHPSESSID = null;
		Activity login = start(LoginActivity.class);
		type(login, R.id.login_phone, mobile);
		click(login, R.id.login_sure);
		// The phone is filled but the password is empty, so only the password prompt shows.
		assertEquals("请输入密码", toast());
		type(login, R.id.login_pwd, "654321");
		click(login, R.id.login_sure);
		// A wrong password shows the server's info text and keeps the login screen open.
		assertEquals("用户名或密码错误", toast());
		assertFalse(login.isFinishing());
		type(login, R.id.login_pwd, "123456");
		click(login, R.id.login_sure);
		assertEquals(MainTabActivity.class, next(login).getClass());
		assertEquals(mobile, user("username"));
	}

	@Test
	public void registerWithSmsCodeThenProfileWithAvatar() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		Activity login = start(LoginActivity.class);
		click(login, R.id.tv_register);
		Activity reg = next(login);
		String mobile = newMobile();
		type(reg, R.id.register_phone, mobile);
		click(reg, R.id.edit_code);
		type(reg, R.id.register_pwd, "123456");
		// Appending a digit to the sent code makes it wrong.
		type(reg, R.id.register_code, server.lastCode(mobile) + "1");
		click(reg, R.id.register_sure);
		assertEquals("验证码错误", toast());
		type(reg, R.id.register_code, server.lastCode(mobile));
		click(reg, R.id.register_sure);

		Activity profile = next(reg);
		assertEquals(RegisterNextActivity.class, profile.getClass());
		type(profile, R.id.ev_rg_name, "小造型美");
		type(profile, R.id.ev_rg_age, "22");
		click(profile, R.id.btn_rg_success);
		// A nickname containing the reserved words named in the toast is refused, and the next
		// attempt uses one without them.
		assertEquals("昵称不能包含造 造型师 和 造型 字样", toast());
		type(profile, R.id.ev_rg_name, "小美");
		click(profile, R.id.btn_rg_update);
		// Pressing btn_rg_update with no avatar picked asks for one.
		assertEquals("请选择头像", toast());
		((RadioButton) profile.findViewById(R.id.radio_male)).setChecked(true);
		pickAndClip(profile, R.id.icon_head);
		click(profile, R.id.btn_rg_success);
		assertEquals(MainTabActivity.class, next(profile).getClass());

		// Male is stored as sex "1".
		assertServerProfile("小美", "22", "1");
	}

	@Test
	public void certificatePhotoMakesAStylistAtTheNextSignIn() throws Exception {
		signIn("小美");
		Activity tab = mineTab();
		click(tab, R.id.rl_upgrade);
		Activity upgrade = next(tab);
		assertEquals(RegisterUpdateActivity.class, upgrade.getClass());
		pick(upgrade, R.id.icon_certificate, jpeg("certificate.jpg", 40, 30));
		click(upgrade, R.id.btn_rg_update);
		assertTrue(upgrade.isFinishing());

		// The stylist flag is saved at sign-in, so only a new login makes the mine tab show the
		// stylist title and hide the upgrade row.
		login(user("username"), "123456");
		tab = mineTab();
		assertEquals("造型师-小美", text(tab, R.id.tv_user_name));
		assertEquals(View.GONE, tab.findViewById(R.id.rl_upgrade).getVisibility());
	}

	@Test
	public void lostPasswordIsResetWithAnSmsCode() throws Exception {
		String mobile = newMobile();
		register(mobile, "123456");
		HttpUtil.PHPSESSID = null;
		Activity login = start(LoginActivity.class);
		click(login, R.id.tv_find);
		Activity find = next(login);
		assertEquals(PasswordFindActivity.class, find.getClass());
		type(find, R.id.register_phone, mobile);
		click(find, R.id.edit_code);
		type(find, R.id.register_code, server.lastCode(mobile));
		type(find, R.id.register_pwd, "abcdef");
		click(find, R.id.register_sure);
		assertTrue(find.isFinishing());
		// A second find screen starts the countdown on edit_code and is destroyed at once. Three
		// seconds later the button text is unchanged, so the countdown no longer updates it.
		ActivityController<PasswordFindActivity> left = Robolectric.buildActivity(PasswordFindActivity.class).setup();
		type(left.get(), R.id.register_phone, mobile);
		click(left.get(), R.id.edit_code);
		String count = text(left.get(), R.id.edit_code);
		left.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(count, text(left.get(), R.id.edit_code));

		// The first login screen is still open and now accepts the new password.
		type(login, R.id.login_phone, mobile);
		type(login, R.id.login_pwd, "abcdef");
		click(login, R.id.login_sure);
		assertEquals(MainTabActivity.class, next(login).getClass());
	}

	@Test
	public void passwordChangeChecksTheNewAndOldThenAsksToSignInAgain() throws Exception {
		signIn("小美");
		Activity tab = mineTab();
		click(tab, R.id.rl_update_pwd);
		Activity update = next(tab);
		assertEquals(PasswordUpdateActivity.class, update.getClass());
		// Each row holds the old password, the new password and the expected refusal: too short,
		// same as the old one, and wrong old password.
		String[][] refused = { { "123456", "12345", "新密码不能小于6 位数" },
				{ "123456", "123456", "当前密码不能和新密码相同" }, { "000000", "654321", "原密码错误" } };
		for (String[] c : refused) {
			type(update, R.id.password_old, c[0]);
			type(update, R.id.password_new, c[1]);
			click(update, R.id.register_sure);
			assertEquals(c[2], toast());
			assertFalse(update.isFinishing());
		}
		// Only the old field is retyped; the new field still holds 654321 from the last row.
		type(update, R.id.password_old, "123456");
		click(update, R.id.register_sure);
		returnResult(update, tab);
		// A successful change clears the stored id and password, opens login and finishes the
		// tabs.
		assertEquals("", user("id"));
		assertEquals("", user("password"));
		assertEquals(LoginActivity.class, next(tab).getClass());
		assertTrue(tab.isFinishing());
	}

	@Test
	public void profileEditShowsTheServerValuesAndStoresNewOnes() throws Exception {
		signIn("小美");
		Activity tab = mineTab();
		click(tab, R.id.rlayout_user_info);
		Activity edit = next(tab);
		assertEquals(UserIfonUpdateActivity.class, edit.getClass());
		assertEquals("小美", text(edit, R.id.ev_rg_name));
		// The form is filled from the server profile, here age 20 and male.
		assertEquals("20", text(edit, R.id.ev_rg_age));
		assertTrue(((RadioButton) edit.findViewById(R.id.radio_male)).isChecked());

		type(edit, R.id.ev_rg_name, "小丽");
		type(edit, R.id.ev_rg_age, "25");
		((RadioButton) edit.findViewById(R.id.radio_female)).setChecked(true);
		pickAndClip(edit, R.id.icon_head);
		click(edit, R.id.txt_wc);
		returnResult(edit, tab);
		assertEquals("小丽", text(tab, R.id.tv_user_name));
		assertEquals("25", text(tab, R.id.tv_user_age));

		// Female is stored as sex "2".
		assertServerProfile("小丽", "25", "2");
	}

	@Test
	public void logOutForgetsTheUserAndOpensTheLoginScreen() throws Exception {
		signIn("小美");
		Activity tab = mineTab();
		assertExitsToLogin(() -> click(tab, R.id.btn_exit));
		assertEquals("", user("id"));
		assertEquals("", user("username"));
	}

	@Test
	public void serverRefusesWithoutSessionOrValidToken() throws Exception {
		// With no session, the profile screen refuses and asks the user to sign in.
		start(UserIfonUpdateActivity.class);
		assertEquals("请先登录", toast());

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("g", "Api");
		params.put("m", "Users");
		params.put("a", "verifycode");
		params.put("mobile", newMobile());
		// A _token built with a key the server does not expect gets status "1" and the refusal
		// text.
		params.put("_token", AuthCode.authcodeEncode("YOUR_TOKEN", "OTHER_KEY", 0));
		JSONObject answer = new JSONObject(HttpUtil.getDataByHttpPost(params, MyConfig.HttpUrl));
		assertEquals("1", answer.getString("status"));
		assertEquals("非法请求", answer.getString("info"));
	}

	@Test
	public void registerAndPasswordFindRefuseTheWrongMobile() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		String mobile = newMobile();
		register(mobile, "123456");
		Activity reg = start(RegisterActivity.class);
		type(reg, R.id.register_phone, mobile);
		click(reg, R.id.edit_code);
		type(reg, R.id.register_code, server.lastCode(mobile));
		type(reg, R.id.register_pwd, "123456");
		click(reg, R.id.register_sure);
		// An already registered number is refused, and the button stays enabled for another try.
		assertEquals("该手机号已注册", toast());
		assertTrue(reg.findViewById(R.id.register_sure).isEnabled());

		Activity find = start(PasswordFindActivity.class);
		String stranger = newMobile();
		type(find, R.id.register_phone, stranger);
		click(find, R.id.edit_code);
		type(find, R.id.register_code, server.lastCode(stranger));
		type(find, R.id.register_pwd, "abcdef");
		click(find, R.id.register_sure);
		// Find-password for an unregistered number is refused, and the screen stays open.
		assertEquals("该用户不存在", toast());
		assertFalse(find.isFinishing());
	}

	@Test
	public void accountFormsReportFailedRepliesAndCanBeSentAgain() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		Activity reg = start(RegisterActivity.class);
		String mobile = newMobile();
		type(reg, R.id.register_phone, mobile);
		click(reg, R.id.edit_code);
		type(reg, R.id.register_code, server.lastCode(mobile));
		type(reg, R.id.register_pwd, "123456");
		server.failNext("Users", "register");
		click(reg, R.id.register_sure);
		assertEquals("网络连接失败", toast());
		assertTrue(reg.findViewById(R.id.register_sure).isEnabled());
		click(reg, R.id.register_sure);
		Activity profile = next(reg);
		type(profile, R.id.ev_rg_name, "小美");
		type(profile, R.id.ev_rg_age, "22");
		pickAndClip(profile, R.id.icon_head);
		// Each failing step is retried from the same button, and the final click succeeds once no
		// failure is queued.
		for (String action : new String[] { "uploadFile", "updateUserInfo" }) {
			server.failNext("Users", action);
			click(profile, R.id.btn_rg_success);
			assertFailureShown();
		}
		click(profile, R.id.btn_rg_success);
		assertEquals(MainTabActivity.class, next(profile).getClass());

		Activity upgrade = start(RegisterUpdateActivity.class);
		pick(upgrade, R.id.icon_certificate, jpeg("certificate.jpg", 40, 30));
		for (String action : new String[] { "uploadFile", "updateStylistAvatar" }) {
			server.failNext("Users", action);
			click(upgrade, R.id.btn_rg_update);
			assertFailureShown();
		}
		Activity password = start(PasswordUpdateActivity.class);
		type(password, R.id.password_old, "123456");
		type(password, R.id.password_new, "654321");
		server.failNext("Users", "updatePassword");
		click(password, R.id.register_sure);
		assertFailureShown();

		server.failNext("Users", "getUserInfo");
		start(UserIfonUpdateActivity.class);
		assertFailureShown();
		Activity edit = start(UserIfonUpdateActivity.class);
		server.failNext("Users", "updateUserInfo");
		click(edit, R.id.txt_wc);
		assertFailureShown();
		pickAndClip(edit, R.id.icon_head);
		server.failNext("Users", "uploadFile");
		click(edit, R.id.txt_wc);
		assertFailureShown();
		assertFalse(edit.isFinishing());

		Activity login = start(LoginActivity.class);
		type(login, R.id.login_phone, mobile);
		type(login, R.id.login_pwd, "123456");
		// A failed login or count request leaves the login screen usable. Toasts are reset first
		// so each failure is read on its own.
		for (String[] call : new String[][] { { "Users", "login" }, { "Message", "geuCount" } }) {
			server.failNext(call[0], call[1]);
			ShadowToast.reset();
			click(login, R.id.login_sure);
			assertFailureShown();
		}
		Activity find = start(PasswordFindActivity.class);
		type(find, R.id.register_phone, mobile);
		server.failNext("Users", "verifycode");
		ShadowToast.reset();
		click(find, R.id.edit_code);
		// The code request also reports a failed reply.
		assertEquals("网络连接失败", toast());
		type(find, R.id.register_code, "123456");
		type(find, R.id.register_pwd, "abcdef");
		server.failNext("Users", "findPassword");
		ShadowToast.reset();
		click(find, R.id.register_sure);
		assertEquals("网络连接失败", toast());
	}
}
