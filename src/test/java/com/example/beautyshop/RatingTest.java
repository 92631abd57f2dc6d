/*
 * Tests the style ranking, which uses type-4 posts: the all-styles and mine tabs, the publish
 * form, a style's page with its votes, comments and delete, sharing, stylist marks, failed replies
 * and rotation. It reuses ForumTest's helpers for posting, commenting and form failures, and
 * PeopleTest's double load-more check, because these screens follow the same flows. Rows are
 * usually found by their text with styleRow, and order is asserted only where a test sets up votes
 * or knows the exact rows.
 */
package com.example.beautyshop;

import static com.example.beautyshop.ForumTest.mobile;
import static com.example.beautyshop.ForumTest.post;
import static com.example.beautyshop.ForumTest.publishedAfterFailures;
import static com.example.beautyshop.ForumTest.assertCommentFailuresShown;
import static com.example.beautyshop.ForumTest.assertMoreCommentsOnceAtTheBottom;
import static com.example.beautyshop.ForumTest.commented;
import static com.example.beautyshop.ForumTest.shown;
import static com.example.beautyshop.PeopleTest.loadMoreTwiceBeforeTheAnswer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.example.beautyshop.activity.MainTabActivity;
import com.example.beautyshop.activity.R;
import com.example.beautyshop.activity.RatingActivity;
import com.example.beautyshop.activity.RatingDetailsActivity;
import com.example.beautyshop.activity.RatingPursueActivity;
import com.example.beautyshop.util.HttpUtil;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class RatingTest extends AppTestBase {

	/** The ranking's tab i (0: all styles, 1: mine). */
	static View tab(Activity rating, int i) {
		// The tabs are content's children in order, so this relies on that layout.
		return ((ViewGroup) rating.findViewById(R.id.content)).getChildAt(i);
	}

	static ListView list(Activity rating, int i) {
		return (ListView) tab(rating, i).findViewById(R.id.xListView);
	}

	/** The row of the style with that text. */
	static View styleRow(ListView list, String content) {
		// Checks only the rows the adapter holds and answers null when none matches, which lets a
		// test assert that a style is gone.
		for (int i = 0; i < rows(list); i++) {
			View row = row(list, i);
			if (content.equals(shown(row, R.id.txt_colligate_content))) {
				return row;
			}
		}
		return null;
	}

	static Activity details(String fid) {
		// The page takes the style's id as an int extra.
		return start(RatingDetailsActivity.class, new Intent(context(), RatingDetailsActivity.class).putExtra("id", Integer.parseInt(fid)));
	}

	@Test
	public void rankingListsStylesByVotesAndMineWithTheirPictures() throws Exception {
		signIn("甲");
		String me = mobile();
		String top = post(4, "最多赞", new JSONArray().put("http://127.0.0.1:1/a.jpg").put("http://127.0.0.1:1/b.jpg").toString());
		post(4, "没人赞", "");
		String one = post(4, "一个赞", "");
		signIn("乙");
		// This vote and the one by the third user give the first style two votes and one comment.
		api("Forum", "addVote", "fid", top, "type", "4");
		api("ForumComments", "pursueComment", "fid", top, "type", "4", "last_id", "0", "content", "好看", "uid_to", "0");
		for (int i = 1; i <= 8; i++) {
			// Eight more styles without votes make eleven, so the first page holds ten and at
			// least one is left for page two.
			post(4, "没人赞" + i, "");
		}
		signIn("丙");
		api("Forum", "addVote", "fid", top, "type", "4");
		api("Forum", "addVote", "fid", one, "type", "4");
		Activity rating = start(RatingActivity.class);
		click(rating, R.id.txt_my);
		// The third user has published nothing, so the mine tab shows only its empty message.
		assertEquals("当前没有我造型的信息", shown(tab(rating, 1), R.id.tv_no_friend));

		login(me, "123456");
		Activity main = start(MainTabActivity.class);
		click(main, R.id.home_rating);
		rating = next(main);
		ListView all = list(rating, 0);
		assertEquals("最多赞", shown(row(all, 0), R.id.txt_colligate_content));
		assertEquals("赞(2)", shown(row(all, 0), R.id.btn_zan));
		assertEquals("评论(1)", shown(row(all, 0), R.id.btn_pls));
		assertEquals("一个赞", shown(row(all, 1), R.id.txt_colligate_content));
		// Row 2 is the newest of the styles with no votes, so equal votes put the newest first.
		assertEquals("没人赞8", shown(row(all, 2), R.id.txt_colligate_content));
		assertEquals(10, rows(all));
		loadMoreTwiceBeforeTheAnswer(all);
		// The expected count is ten plus the size of page two as the server itself reports it.
		assertEquals(10 + api("Forum", "getForum", "type", "4", "page", "2", "list_row", "10")
				.getJSONObject("data").getJSONArray("data").length(), rows(all));
		click(rating, R.id.txt_my);
		ListView mine = list(rating, 1);
		// The first user has three styles, newest first; the oldest, in row 2, carries two
		// pictures, shown as "2张".
		assertEquals(3, rows(mine));
		assertEquals("一个赞", shown(row(mine, 0), R.id.tv_gradr_name));
		assertEquals("2张", shown(row(mine, 2), R.id.tv_gradr_count));
	}

	@Test
	public void publishingAStyleTakesPicturesInOrderAndShowsItInTheRankingAndMine() throws Exception {
		signIn("丁");
		Activity rating = start(RatingActivity.class);
		click(rating, R.id.btn_grade_pz);
		Activity pursue = next(rating);
		// Slot two is refused while slot one is empty, before any text check.
		click(pursue, R.id.forum_tp2);
		assertEquals("请按顺序添加", toast());
		click(pursue, R.id.txt_finish);
		assertEquals("请输入内容", toast());
		type(pursue, R.id.edit_shaop_sjjj, "六张图的造型");
		click(pursue, R.id.txt_finish);
		assertEquals("最少选择一张图片", toast());

		int[] slots = { R.id.forum_tp1, R.id.forum_tp2, R.id.forum_tp3, R.id.forum_tp4, R.id.forum_tp5, R.id.forum_tp6 };
		File[] pics = new File[6];
		for (int i = 0; i < 6; i++) {
			// Six files with different dimensions fill the six slots in order.
			pics[i] = jpeg("pic" + i + ".jpg", 20 + i, 20 + i);
			pick(pursue, slots[i], pics[i]);
		}
		click(pursue, R.id.txt_finish);
		assertEquals("发表成功", toast());
		returnResult(pursue, rating);
		// The ranking starts a new screen on the result, and the checks continue on that screen.
		rating = next(rating);
		View row = styleRow(list(rating, 0), "六张图的造型");
		assertEquals(6, ((AdapterView<?>) row.findViewById(R.id.gridView)).getAdapter().getCount());
		click(rating, R.id.txt_my);
		assertEquals("6张", shown(row(list(rating, 1), 0), R.id.tv_gradr_count));
		assertUploaded(api("Forum", "getMyForum", "page", "1", "list_row", "1").getJSONObject("data")
				.getJSONArray("data").getJSONObject(0).getString("images"), pics);
	}

	@Test
	public void aStylesPageTakesVotesBackAndCommentsAndItsAuthorDeletesIt() throws Exception {
		signIn("戊");
		String author = mobile();
		String fid = post(4, "待删的造型", "");
		String voter = signIn("己");
		Activity page = details(fid);
		click(page, R.id.btn_zan);
		// A vote must show the voters' grid, listing one voter whose id matches the one signIn
		// returned.
		AdapterView<?> voters = (AdapterView<?>) page.findViewById(R.id.gridView2);
		assertEquals(View.VISIBLE, page.findViewById(R.id.layout_sfxsz).getVisibility());
		assertEquals(1, voters.getAdapter().getCount());
		assertEquals(voter, ((Map<?, ?>) voters.getAdapter().getItem(0)).get("id"));
		assertEquals(1, api("Forum", "getVote", "fid", fid).getJSONArray("data").length());
		// A second tap takes the vote back, hiding the grid and clearing the server's votes.
		click(page, R.id.btn_zan);
		assertEquals(View.GONE, page.findViewById(R.id.layout_sfxsz).getVisibility());
		assertEquals(0, api("Forum", "getVote", "fid", fid).getJSONArray("data").length());
		type(page, R.id.et_sendmessage, "真好看");
		click(page, R.id.btn_send);
		assertEquals("真好看", shown(row((ListView) page.findViewById(R.id.xListView), 0), R.id.txt_forum_content));

		login(author, "123456");
		Activity rating = start(RatingActivity.class);
		click(styleRow(list(rating, 0), "待删的造型"));
		page = next(rating);
		// The author's own page hides the vote and comment buttons and offers delete.
		assertEquals(View.GONE, page.findViewById(R.id.btn_zan).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.btn_pls).getVisibility());
		click(page, R.id.btn_delete);
		// The first confirm fails with the network toast; the latest dialog is used again for a
		// second confirm, which deletes the style.
		server.failNext("Forum", "deleteForum");
		click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm));
		assertEquals("网络连接失败", toast());
		click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm));
		returnResult(page, rating);
		assertNull(styleRow(list(next(rating), 0), "待删的造型"));
	}

	/** Taps share, then the dialog's WeChat moments button: answers what was started. */
	static Intent share(Activity a, View button) {
		// The second tap is on the share dialog's button, and the answer is the last activity the
		// screen started.
		click(button);
		click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_fxdwx));
		return shadowOf(a).getNextStartedActivity();
	}

	static void assertSharedToMoments(Intent intent, String fid) {
		// The intent must name this component class and carry two stream URIs.
		assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", intent.getComponent().getClassName());
		ArrayList<Uri> pics = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, pics.size());
		for (Uri pic : pics) {
			// Each file is named after the style id with 1 or 2, and must exist and not be empty.
			assertTrue(pic.getLastPathSegment().matches(fid + "_[12]\\.jpg"));
			assertTrue(new File(pic.getPath()).length() > 0);
		}
	}

	@Test
	public void sharingToMomentsNeedsWeChatAndHandsItTheStylesPictures() throws Exception {
		signIn("庚");
		// Uploads two real JPEGs, so the shared files have content.
		String fid = post(4, "分享的造型", new JSONArray().put(upload(jpeg("pic50.jpg", 50, 50))).put(upload(jpeg("pic60.jpg", 60, 60))).toString());
		Activity rating = start(RatingActivity.class);
		// Without the target package installed, both the list row and the page show the same
		// toast.
		click(styleRow(list(rating, 0), "分享的造型").findViewById(R.id.btn_dsyx));
		assertEquals("您还未安装微信客户端", toast());
		Activity page = details(fid);
		click(page, R.id.btn_dsyx);
		assertEquals("您还未安装微信客户端", toast());

		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		// Installs the package through the shadow package manager, after which the share works
		// from the list and from the page.
		shadowOf(context().getPackageManager()).installPackage(wechat);
		rating = start(RatingActivity.class);
		assertSharedToMoments(share(rating, styleRow(list(rating, 0), "分享的造型").findViewById(R.id.btn_dsyx)), fid);
		page = details(fid);
		assertSharedToMoments(share(page, page.findViewById(R.id.btn_dsyx)), fid);
	}

	@Test
	public void stylistsAreMarkedAndAStyleThatIsGoneClosesItsPage() throws Exception {
		signIn("辛");
		// Marks the signed-in user as a stylist, so the style's name, its page and the comment row
		// all show the prefix.
		api("Users", "updateStylistAvatar", "avatar", "http://127.0.0.1:1/card.jpg");
		String fid = post(4, "造型师的造型", "");
		api("ForumComments", "pursueComment", "fid", fid, "type", "4", "last_id", "0", "content", "自评", "uid_to", "0");
		Activity rating = start(RatingActivity.class);
		assertEquals("造型师-辛", shown(styleRow(list(rating, 0), "造型师的造型"), R.id.tv_colligate_name));
		Activity page = details(fid);
		assertEquals("造型师-辛", text(page, R.id.tv_colligate_name));
		assertEquals("造型师-辛", shown(row((ListView) page.findViewById(R.id.xListView), 0), R.id.tv_forum_uname));

		// Deleting through the API and then opening the page must toast that the style is gone and
		// close the page.
		api("Forum", "deleteForum", "id", fid);
		page = details(fid);
		assertEquals("帖子不存在", toast());
		assertTrue(page.isFinishing());
	}

	@Test
	public void rankingReportsFailedAndRefusedRepliesAndKeepsOneTabAfterRotation() throws Exception {
		signIn("子");
		post(4, "我的造型", "");
		// Each tab's list load is failed once in turn, and each failure must be reported.
		server.failNext("Forum", "getForum");
		Activity rating = start(RatingActivity.class);
		assertFailureShown();
		server.failNext("Forum", "getMyForum");
		click(rating, R.id.txt_my);
		assertFailureShown();

		rating = rotated(RatingActivity.class);
		// After rotation only one tab is visible, before and after switching to mine, and mine
		// still lists the user's style.
		assertEquals(1, shownChildren((ViewGroup) rating.findViewById(R.id.content)));
		click(rating, R.id.txt_my);
		assertEquals(1, shownChildren((ViewGroup) rating.findViewById(R.id.content)));
		assertEquals("我的造型", shown(row(list(rating, 1), 0), R.id.tv_gradr_name));

		// With the session cleared, the ranking must ask the user to log in and leave no dialog
		// showing.
		HttpUtil.PHPSESSID = null;
		start(RatingActivity.class);
		assertEquals("请先登录", toast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aStylesPageLoadsMoreCommentsOnceAtTheBottomAndReportsFailedReplies() throws Exception {
		signIn("丑");
		String fid = commented(4, "评论多的造型");
		signIn("寅");
		Activity page = details(fid);
		assertMoreCommentsOnceAtTheBottom(page);

		// A failed vote must leave the vote button usable and show the network toast.
		server.failNext("Forum", "addVote");
		click(page, R.id.btn_zan);
		assertTrue(page.findViewById(R.id.btn_zan).isEnabled());
		assertEquals("网络连接失败", toast());
		assertCommentFailuresShown(page);

		// If the details load fails, the page reports it and closes.
		server.failNext("Forum", "getForumDetails");
		page = details(fid);
		assertFailureShown();
		assertTrue(page.isFinishing());
	}

	@Test
	public void publishingAStyleAgainAfterAFailedReplySendsEachPictureOnce() throws Exception {
		signIn("卯");
		// Opened directly, without going through the ranking.
		Activity pursue = start(RatingPursueActivity.class);
		File[] pics = publishedAfterFailures(pursue, "重发的造型");
		assertUploaded(api("Forum", "getMyForum", "page", "1", "list_row", "1").getJSONObject("data")
				.getJSONArray("data").getJSONObject(0).getString("images"), pics);
	}

	@Test
	public void aStylesPicturesAreFetchedOffTheScreenThreadAndOneThatFailsToLoadDoesNotStopTheShare() throws Exception {
		signIn("辰");
		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		shadowOf(context().getPackageManager()).installPackage(wechat);
		// a picture host that takes the connection and never answers, and a picture the server does not have
		ServerSocket silent = new ServerSocket(0);
		List<Socket> held = new ArrayList<Socket>();
		Thread host = new Thread(() -> {
			try {
				while (true) {
					held.add(silent.accept());
				}
			} catch (Exception e) {
			}
		});
		host.start();
		String fid = post(4, "图慢的造型", new JSONArray().put("http://127.0.0.1:" + silent.getLocalPort() + "/slow.jpg")
				.put(server.url().replace("index.php", "uploads/999999.jpg")).toString());

		// The page and the share tap below must finish within ten seconds, so neither waits on the
		// silent host on the screen thread.
		long started = System.currentTimeMillis();
		Activity page = details(fid);
		assertEquals("图慢的造型", text(page, R.id.txt_colligate_content));
		Activity rating = start(RatingActivity.class);
		click(styleRow(list(rating, 0), "图慢的造型").findViewById(R.id.btn_dsyx));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_fxdwx).performClick();
		assertTrue(System.currentTimeMillis() - started < 10000);

		silent.close();
		// Closing the socket ends the accept loop; joining first means held is no longer changing
		// when it is walked.
		host.join();
		// Closing the held connections makes the pending picture fetch fail.
		for (Socket socket : held) {
			socket.close();
		}
		settle();
		ArrayList<Uri> shared = shadowOf(rating).getNextStartedActivity().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// The share still starts and carries two URIs, even though neither picture loaded.
		assertEquals(2, shared.size());
	}
}
