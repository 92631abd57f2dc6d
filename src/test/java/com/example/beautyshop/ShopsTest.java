/*
 * Drives the shop screens end to end through the app's forms and the server API, covering the list
 * order and distances, opening and editing a shop, its page and chat, what each form refuses, and
 * how failed replies are reported. The static helpers set up state the screens then read: shop()
 * creates shops through the API and returns the id that page() and edit() pass as an int extra,
 * where() stores the user's position in preferences, and uploadedPictures() yields pictures of
 * known widths that shownWidth() later matches. Tests set these up before starting a screen,
 * because the screens read that state as they start.
 */
package com.example.beautyshop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.example.beautyshop.PeopleTest.loadMore;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.example.beautyshop.activity.ConversationActivity;
import com.example.beautyshop.activity.MainTabActivity;
import com.example.beautyshop.activity.R;
import com.example.beautyshop.activity.ShopsActivity;
import com.example.beautyshop.activity.ShopsAddActivity;
import com.example.beautyshop.activity.ShopsShowActivity;
import com.example.beautyshop.activity.ShopsUpdateActivity;
import com.example.beautyshop.util.HttpUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ShopsTest extends AppTestBase {

	/** A shop of the signed-in user, through the API: items are name, price pairs. */
	static String shop(String name, double lat, double lon, String images, String... items) {
		// Fields go in as alternating key and value strings; cover is left empty, so only images
		// carries pictures for shops made this way.
		List<String> f = new ArrayList<String>(Arrays.asList("name", name, "about", name + "简介",
				"address", name + "地址", "contact", "13900000000", "images", images, "cover", "", "latitude", "" + lat, "longitude", "" + lon));
		for (int i = 0; i < items.length; i += 2) {
			// Items pair up as name1/price1, name2/price2 and so on: indexes 0 and 1 give name1
			// and price1, indexes 2 and 3 give name2 and price2. An odd number of items makes
			// items[i + 1] go out of bounds.
			f.addAll(Arrays.asList("name" + (i / 2 + 1), items[i], "price" + (i / 2 + 1), items[i + 1]));
		}
		// The reply's data field is the new shop's id, which page() and edit() parse as an int.
		return api("Shops", "pursueShops", f.toArray(new String[0])).optString("data");
	}

	static void where(double lat, double lon) {
		// commit() writes synchronously, so the position is stored before the next screen starts
		// and reads it.
		prefs("user").edit().putString("latitude", "" + lat).putString("longitude", "" + lon).commit();
	}

	/** Square pictures 8, 9 and 10 pixels wide, uploaded as the app does; their URLs as a JSON array. */
	static String uploadedPictures() throws Exception {
		// The widths 8, 9 and 10 are distinct so shownWidth() can tell which picture landed in
		// which slot.
		return new JSONArray().put(upload(jpeg("up8.jpg", 8, 8))).put(upload(jpeg("up9.jpg", 9, 9)))
				.put(upload(jpeg("up10.jpg", 10, 10))).toString();
	}

	/** Waits for the image loader to put a picture in the view; its width. */
	static int shownWidth(Activity activity, int id) throws Exception {
		ImageView view = (ImageView) activity.findViewById(id);
		// Loading finishes off the main thread, so each pass runs the main looper's pending work
		// and sleeps; 3000 passes of 10 ms give the loader about 30 seconds.
		for (int i = 0; i < 3000 && !(view.getDrawable() instanceof BitmapDrawable); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// The intrinsic width is compared against the pixel widths of the uploaded pictures.
		return view.getDrawable().getIntrinsicWidth();
	}

	@Test
	public void shopListIsNearestFirstWithDistanceAndOpensAShop() throws Exception {
		signIn(null);
		// Each shop is made after its own signIn call, and neither belongs to the later 路人 user.
		String far = shop("远店", 10.5, 10, "");
		signIn(null);
		shop("近店", 10.001, 10, "");
		// Both shops share longitude 10, so the distance is the radius times the latitude gap in
		// radians: 6378137 × 0.001 × π/180 ≈ 111.3195 m, shown as "111.32M".
		String nearText = new DecimalFormat("0.00").format(DistanceUtil.getDistance(new LatLng(10, 10), new LatLng(10.001, 10))) + "M";
		// Distances shown in kilometres are metres over 1000: 0.5 degrees gives 55659.745 m, so
		// "55.66KM".
		String farText = new DecimalFormat("0.00").format(DistanceUtil.getDistance(new LatLng(10, 10), new LatLng(10.5, 10)) / 1000) + "KM";
		where(10, 10);
		Activity list = start(ShopsActivity.class);
		// Started directly, the list keeps the txt_jr button hidden; after the main-tab route
		// below it is visible.
		assertEquals(View.GONE, list.findViewById(R.id.txt_jr).getVisibility());

		signIn("路人");
		where(10, 10);
		MainTabActivity main = start(MainTabActivity.class);
		click(main, R.id.home_shops);
		list = next(main);
		assertEquals(View.VISIBLE, list.findViewById(R.id.txt_jr).getVisibility());
		// The first page from the server, capped at 10 rows, is what the list should show.
		int shops = api("Shops", "getShops", "page", "1", "list_row", "10").getJSONObject("data").getJSONArray("data").length();
		ListView shopList = (ListView) list.findViewById(R.id.xListView);
		assertEquals(Math.min(shops, 10), rows(shopList));
		// The nearest shop comes first, with its distance in metres.
		assertEquals("近店 | " + nearText + " | ", texts(row(shopList, 0)));
		assertEquals("远店 | " + farText + " | ", texts(row(shopList, 1)));

		click(row(shopList, 1));
		assertEquals("远店", text(next(list), R.id.tv_top));
	}

	/** Clicks 完成 and expects the toast. */
	static void submit(Activity form, String toast) {
		// Clearing earlier toasts makes toast() report only what this click raised.
		ShadowToast.reset();
		click(form, R.id.txt_finish);
		assertEquals(toast, toast());
	}

	@Test
	public void openAShopRefusesEachMissingPartThenUploadsFourPhotosAndCreatesIt() throws Exception {
		signIn(null);
		// A shop named 剪吧 exists beforehand, so the form's own 剪吧 later fails the name check.
		shop("剪吧", 1, 1, "");
		signIn("开店人");
		where(22.5, 114.1);
		Activity list = start(ShopsActivity.class);
		click(list, R.id.txt_jr);
		Activity add = next(list);
		// The toasts below fix the order of checks: name, complete price rows, at least one row,
		// price format, about text, address text, map position, contact, four photos, and only
		// then whether the name is taken.
		submit(add, "请填写店铺名称");
		type(add, R.id.edit_shaop_dpmc, "剪吧");
		type(add, R.id.edit_shaop_name1, "洗剪吹");
		submit(add, "请把名称和价格填写完整");
		type(add, R.id.edit_shaop_name1, "");
		// A row holding only a price is as incomplete as one holding only a name.
		type(add, R.id.edit_shaop_price2, "30");
		submit(add, "请把名称和价格填写完整");
		type(add, R.id.edit_shaop_price2, "");
		submit(add, "至少填写一个价目表");
		type(add, R.id.edit_shaop_name1, "洗剪吹");
		// A lone "." is refused as a price.
		type(add, R.id.edit_shaop_price1, ".");
		submit(add, "请填写正确价格");
		type(add, R.id.edit_shaop_price1, "30");
		type(add, R.id.edit_shaop_name3, "烫发");
		type(add, R.id.edit_shaop_price3, "200");
		submit(add, "请填写商家简介");
		type(add, R.id.edit_shaop_sjjj, "老店");
		submit(add, "请填写商家地址");
		type(add, R.id.edit_shaop_dz, "深南大道1号");
		submit(add, "请选择商家地址");
		click(add, R.id.img_xzwz);
		Activity map = next(add);
		click(map, R.id.btn_confirm);
		// Confirming on the map returns a position to the form, which then passes the map-position
		// check.
		returnResult(map, add);
		submit(add, "请填写联系方式");
		type(add, R.id.edit_shaop_lxfs, "13911112222");
		File[] photos = new File[4];
		int[] slots = { R.id.shops_img1, R.id.shops_img2, R.id.shops_img3, R.id.shops_img4 };
		for (int i = 0; i < 4; i++) {
			photos[i] = jpeg("shop" + i + ".jpg", 8 + i, 8 + i);
			// The four-photo toast is checked after three picks, before the fourth.
			if (i == 3) {
				submit(add, "请选择4张照片");
			}
			pick(add, slots[i], photos[i]);
		}
		submit(add, "店铺名称已存在");
		type(add, R.id.edit_shaop_dpmc, "新剪吧");
		submit(add, "注册成功");
		assertTrue(add.isFinishing());

		list = start(ShopsActivity.class);
		// The shop was placed at the user's own position, set at 22.5, 114.1, so it lists first at
		// 0.00M.
		assertEquals("新剪吧 | 0.00M | ", texts(row((ListView) list.findViewById(R.id.xListView), 0)));
		// The id is found by name through getIfShopsNmae, then the details are fetched by that id.
		JSONObject data1 = api("Shops", "getShopsDetails", "id", api("Shops", "getIfShopsNmae", "name", "新剪吧").getString("data"))
				.getJSONObject("data").getJSONObject("data1");
		assertEquals("22.5 114.1 深南大道1号 13911112222 老店", data1.getString("latitude") + " " + data1.getString("longitude")
				+ " " + data1.getString("address") + " " + data1.getString("contact") + " " + data1.getString("about"));
		// The first photo becomes the cover and the other three the images list.
		assertArrayEquals(Files.readAllBytes(photos[0].toPath()), download(data1.getString("cover")));
		assertUploaded(data1.getString("images"), photos[1], photos[2], photos[3]);
	}

	static Intent page(String id) {
		return new Intent(context(), ShopsShowActivity.class).putExtra("id", Integer.parseInt(id));
	}

	@Test
	public void aShopPageShowsTheShopAndOthersCanChatWithItsOwner() throws Exception {
		signIn("小美");
		String id = shop("美美店", 30, 120, uploadedPictures(), "剪发", "50", "染发", "300");
		Activity mine = start(ShopsShowActivity.class, page(id));
		// The owner sees the edit button and not the consult section.
		assertEquals(View.VISIBLE, mine.findViewById(R.id.txt_xg).getVisibility());
		assertEquals(View.GONE, mine.findViewById(R.id.layout_shops_zxzx).getVisibility());

		signIn("顾客");
		start(MainTabActivity.class);
		Activity show = start(ShopsShowActivity.class, page(id));
		// The page's text is joined with " | "; each price is shown with "元/次".
		assertEquals("美美店 | 地址 | 美美店地址 | 商家简介 | 美美店简介 | 联系方式 | 13900000000 | 价目表 | 剪发 | 50元/次 | 染发 | 300元/次 | 在线咨询 | ",
				texts(show.findViewById(android.R.id.content)).replace("返回 | ", ""));
		// The three images show in slots 1 to 3 in upload order.
		assertEquals(8, shownWidth(show, R.id.shops_img1));
		assertEquals(9, shownWidth(show, R.id.shops_img2));
		assertEquals(10, shownWidth(show, R.id.shops_img3));
		click(show, R.id.btn_shops_zxzx);
		Intent chat = shadowOf(show).getNextStartedActivity();
		// The consult intent must resolve to ConversationActivity, which shows the owner's name as
		// its title.
		assertEquals(ConversationActivity.class.getName(), context().getPackageManager().resolveActivity(chat, 0).activityInfo.name);
		assertEquals("小美", text(start(ConversationActivity.class, chat), R.id.tv_title));
	}

	@Test
	public void editMyShopKeepsItsNameRefusesAnotherAndShowsTheChanges() throws Exception {
		signIn(null);
		// A neighbouring shop owns 隔壁店, the name tried below.
		shop("隔壁店", 1, 1, "");
		signIn("店主");
		String id = shop("我的店", 30, 120, uploadedPictures(), "剪发", "50", "染发", "300");
		Activity show = start(ShopsShowActivity.class, page(id));
		click(show, R.id.txt_xg);
		Activity edit = next(show);
		// The edit form opens filled with the stored name, address, about text, contact and the
		// two price rows.
		assertEquals("我的店 我的店地址 我的店简介 13900000000 剪发 50 染发 300", text(edit, R.id.edit_shaop_dpmc) + " "
				+ text(edit, R.id.edit_shaop_dz) + " " + text(edit, R.id.edit_shaop_sjjj) + " " + text(edit, R.id.edit_shaop_lxfs)
				+ " " + text(edit, R.id.edit_shaop_name1) + " " + text(edit, R.id.edit_shaop_price1)
				+ " " + text(edit, R.id.edit_shaop_name2) + " " + text(edit, R.id.edit_shaop_price2));
		type(edit, R.id.edit_shaop_dpmc, "隔壁店");
		submit(edit, "店铺名称已存在");
		// Keeping the shop's own name passes the name check, unlike another shop's name.
		type(edit, R.id.edit_shaop_dpmc, "我的店");
		type(edit, R.id.edit_shaop_sjjj, "新简介");
		// Row 2 is cleared and row 3 filled, so the page then lists 剪发 directly followed by 烫发.
		type(edit, R.id.edit_shaop_name2, "");
		type(edit, R.id.edit_shaop_price2, "");
		type(edit, R.id.edit_shaop_name3, "烫发");
		type(edit, R.id.edit_shaop_price3, "200");
		// After the save the page shows widths 8, 12 and 10, so the form's third slot held the
		// second picture of the images list.
		pick(edit, R.id.shops_img3, jpeg("new.jpg", 12, 12));
		submit(edit, "修改成功");
		assertTrue(edit.isFinishing());

		show = start(ShopsShowActivity.class, page(id));
		assertTrue(texts(show.findViewById(android.R.id.content)).contains("商家简介 | 新简介 | 联系方式 | 13900000000 | 价目表 | 剪发 | 50元/次 | 烫发 | 200元/次 | "));
		assertEquals(8, shownWidth(show, R.id.shops_img1));
		assertEquals(12, shownWidth(show, R.id.shops_img2));
		assertEquals(10, shownWidth(show, R.id.shops_img3));
	}

	@Test
	public void shopFormsTakeOnlyJpgOrPngAndTheEditFormOnlyWholePriceItems() throws Exception {
		signIn(null);
		String id = shop("规则店", 1, 1, "", "剪发", "50");
		Activity add = start(ShopsAddActivity.class);
		Activity edit = start(ShopsUpdateActivity.class, new Intent().putExtra("id", Integer.parseInt(id)));
		File gif = new File(context().getCacheDir(), "a.gif");
		// The file holds JPEG data and only its name ends in .gif, so the refusal cannot come from
		// the image data.
		Files.copy(jpeg("gif.jpg", 8, 8).toPath(), gif.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Both the add and the edit form must refuse the picture.
		for (Activity form : new Activity[] { add, edit }) {
			ShadowToast.reset();
			pick(form, R.id.shops_img1, gif);
			assertEquals("请选择图库里面的jpg和png图片", toast());
		}
		// The edit form applies the same price checks as the add form.
		type(edit, R.id.edit_shaop_price1, ".");
		submit(edit, "请填写正确价格");
		type(edit, R.id.edit_shaop_price1, "");
		submit(edit, "请把名称和价格填写完整");
		type(edit, R.id.edit_shaop_name1, "");
		submit(edit, "至少填写一个价目表");
	}

	static Intent edit(String id) {
		return new Intent(context(), ShopsUpdateActivity.class).putExtra("id", Integer.parseInt(id));
	}

	/** Clicks 完成 while the server fails the action: the form tells so and can be sent again. */
	static void failed(Activity form, String module, String action) {
		// Only the next call to this action fails, so the following submit reaches the server.
		server.failNext(module, action);
		submit(form, "网络连接失败");
		// The finish button is enabled again so the form can be sent again.
		assertTrue(form.findViewById(R.id.txt_finish).isEnabled());
	}

	@Test
	public void openingAShopAgainAfterFailedRepliesSendsEachPhotoOnce() throws Exception {
		signIn("再开店");
		where(22.6, 114.2);
		Activity add = start(ShopsAddActivity.class);
		type(add, R.id.edit_shaop_dpmc, "重开店");
		type(add, R.id.edit_shaop_name1, "洗剪吹");
		type(add, R.id.edit_shaop_price1, "30");
		type(add, R.id.edit_shaop_sjjj, "老店");
		type(add, R.id.edit_shaop_dz, "深南大道2号");
		type(add, R.id.edit_shaop_lxfs, "13911113333");
		click(add, R.id.img_xzwz);
		Activity map = next(add);
		click(map, R.id.btn_confirm);
		returnResult(map, add);
		File[] photos = new File[4];
		int[] slots = { R.id.shops_img1, R.id.shops_img2, R.id.shops_img3, R.id.shops_img4 };
		for (int i = 0; i < 4; i++) {
			photos[i] = jpeg("again" + i + ".jpg", 12 + i, 12 + i);
			pick(add, slots[i], photos[i]);
		}
		// Each attempt fails at a later step: the name check, then the photo upload, then the shop
		// creation.
		failed(add, "Shops", "getIfShopsNmae");
		failed(add, "Users", "uploadFile");
		failed(add, "Shops", "pursueShops");
		submit(add, "注册成功");
		JSONObject data1 = api("Shops", "getShopsDetails", "id", api("Shops", "getIfShopsNmae", "name", "重开店").getString("data"))
				.getJSONObject("data").getJSONObject("data1");
		// After three failed attempts the stored shop still has one cover and exactly three
		// images, so no photo was stored twice.
		assertArrayEquals(Files.readAllBytes(photos[0].toPath()), download(data1.getString("cover")));
		assertUploaded(data1.getString("images"), photos[1], photos[2], photos[3]);
	}

	@Test
	public void editingAShopWithoutGalleryPhotosKeepsTheNewOnesAndReportsFailedReplies() throws Exception {
		signIn("店主二");
		String id = shop("空店", 30, 120, "", "剪发", "50");
		// Failing the details request while the edit form loads gives the failure toast.
		server.failNext("Shops", "getShopsDetails");
		start(ShopsUpdateActivity.class, edit(id));
		assertEquals("网络连接失败", toast());
		Activity form = start(ShopsUpdateActivity.class, edit(id));
		// Only slots 2 to 4 are filled, with no cover pick; the saved images list must hold
		// exactly these three.
		File[] photos = { jpeg("g2.jpg", 14, 14), jpeg("g3.jpg", 15, 15), jpeg("g4.jpg", 16, 16) };
		pick(form, R.id.shops_img2, photos[0]);
		pick(form, R.id.shops_img3, photos[1]);
		pick(form, R.id.shops_img4, photos[2]);
		submit(form, "修改成功");
		assertUploaded(api("Shops", "getShopsDetails", "id", id).getJSONObject("data").getJSONObject("data1").getString("images"), photos);

		form = start(ShopsUpdateActivity.class, edit(id));
		// One new photo makes the upload step run, so all three failure points can be reached on
		// update.
		pick(form, R.id.shops_img2, photos[0]);
		failed(form, "Shops", "getIfShopsNmae");
		failed(form, "Users", "uploadFile");
		failed(form, "Shops", "updateShops");
	}

	@Test
	public void shopScreensReportFailedAndRefusedRepliesAndEndLoadMore() throws Exception {
		signIn(null);
		// Filler shops are added until the first page holds 10, so loading more asks for a second
		// page.
		while (api("Shops", "getShops", "page", "1", "list_row", "10").getJSONObject("data").getJSONArray("data").length() < 10) {
			signIn(null);
			shop("凑数店" + newMobile(), 1, 1, "");
		}
		signIn("看店人");
		String id = shop("看的店", 1, 1, "");
		Activity list = start(ShopsActivity.class);
		loadMore(list);
		// The list footer is hidden once loading more has run.
		assertEquals(View.GONE, list.findViewById(R.id.xlistview_footer_content).getVisibility());
		server.failNext("Shops", "getShops");
		start(ShopsActivity.class);
		assertFailureShown();
		server.failNext("Shops", "getShopsDetails");
		start(ShopsShowActivity.class, page(id));
		assertFailureShown();

		// With the session id cleared, the page and the edit form toast "请先登录" and leave no dialog
		// showing, and the list exits to the login screen.
		HttpUtil.PHPSESSID = null;
		start(ShopsShowActivity.class, page(id));
		assertEquals("请先登录", toast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		start(ShopsUpdateActivity.class, edit(id));
		assertEquals("请先登录", toast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertExitsToLogin(() -> start(ShopsActivity.class));
	}
}
