/*
 * Drives the forum screens under Robolectric against the test server, creating posts and comments
 * through the API and then checking what the board list, the post form and a post's page show.
 * post returns the new id taken from the pursueForum reply, and commented builds on it to leave a
 * post with twelve plain comments, so paging can be checked. Several helpers are static because
 * RatingTest runs the same checks on its style screens. Each failure is arranged with
 * server.failNext just before the tap that should meet it, so every check depends on the order of
 * calls the screen makes.
 */
package com.example.beautyshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.example.beautyshop.activity.ForumDetailsActivity;
import com.example.beautyshop.activity.ForumIndexActivity;
import com.example.beautyshop.activity.ForumPursueActivity;
import com.example.beautyshop.activity.MainTabActivity;
import com.example.beautyshop.activity.R;
import com.example.beautyshop.activity.RatingPursueActivity;
import com.example.beautyshop.util.HttpUtil;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ForumTest extends AppTestBase {

	/**
	 * Looks up the id inside the given view, such as a list row, rather than in an activity; a
	 * view that is not a TextView fails the cast.
	 */
	static String shown(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Runs as whoever is signed in at the time and returns the id from the reply's data field;
	 * images goes out unchanged, so an empty string means no pictures and a JSON array string
	 * lists picture URLs.
	 */
	static String post(int type, String content, String images) throws Exception {
		return api("Forum", "pursueForum", "type", "" + type, "content", content, "images", images).getString("data");
	}

	/** A post of that type with twelve comments. */
	static String commented(int type, String content) throws Exception {
		// The post carries no pictures; only its comments matter to the paging checks.
		String fid = post(type, content, "");
		for (int i = 1; i <= 12; i++) {
			// last_id 0 and uid_to 0 send each comment as a plain comment rather than a reply,
			// numbered one to twelve in the order sent.
			api("ForumComments", "pursueComment", "fid", fid, "type", "" + type, "last_id", "0", "content", "评论" + i, "uid_to", "0");
		}
		return fid;
	}

	/** The page shows ten comments and loads the other two when a finger is lifted at the bottom only, once however often. */
	static void assertMoreCommentsOnceAtTheBottom(Activity page) {
		ListView comments = (ListView) page.findViewById(R.id.xListView);
		ScrollView scroll = (ScrollView) page.findViewById(R.id.scrollView);
		assertEquals(10, comments.getAdapter().getCount());
		// A lift while the view is still at the top must not load more, so the count stays at ten.
		lift(scroll);
		settle();
		assertEquals(10, comments.getAdapter().getCount());
		// Asking for the child's full height reaches the bottom, because ScrollView clamps the
		// offset to the largest scroll it allows.
		scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
		// Two lifts before anything settles: a count of twelve rather than more shows the second
		// lift did not add the last two comments again.
		lift(scroll);
		lift(scroll);
		settle();
		assertEquals(12, comments.getAdapter().getCount());
	}

	/** Sending a comment whose post fails, then one whose reload of the comments fails: each is reported. */
	static void assertCommentFailuresShown(Activity page) {
		// The first failure hits the comment post itself.
		server.failNext("ForumComments", "pursueComment");
		type(page, R.id.et_sendmessage, "第十三条");
		click(page, R.id.btn_send);
		assertFailureShown();
		// This time the post goes through but the getcomments reload after it fails; the tap sends
		// without retyping, so it relies on the field still holding the text after the failed
		// post.
		server.failNext("ForumComments", "getcomments");
		click(page, R.id.btn_send);
		assertFailureShown();
	}

	/** A finger lifted off the view, as at the end of a scroll. */
	static void lift(View view) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are the same instant, and only ACTION_UP is sent, at point (10,
		// 10) of the view, with no down before it.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	static String mobile() {
		// Empty when nothing is stored under username in the user preferences.
		return prefs("user").getString("username", "");
	}

	@Test
	public void boardListsPostsNewestFirstTenAtATimeAndOpensOne() throws Exception {
		// The board header must show exactly this name and about text.
		server.addBoard(1, "美发交流", "聊聊你的发型");
		signIn("小美");
		for (int i = 1; i <= 12; i++) {
			// Posts go out oldest first, so newest first puts post 12 at row 0 and post 3 at row
			// 9, which is twelve minus nine.
			post(1, "帖子" + i, "");
		}
		Activity main = start(MainTabActivity.class);
		click(main, R.id.home_forum);
		Activity board = next(main);
		assertEquals("美发交流", text(board, R.id.txt_forum_name));
		assertEquals("聊聊你的发型", text(board, R.id.txt_forum_about));
		ListView list = (ListView) board.findViewById(R.id.xListView);
		assertEquals(10, rows(list));
		assertEquals("帖子12", shown(row(list, 0), R.id.txt_forum_content));
		assertEquals("帖子3", shown(row(list, 9), R.id.txt_forum_content));

		// The view at the adapter's last position is built and clicked to ask for the next page,
		// and the main looper is then idled a second so that work posted with a delay runs.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		settle();
		assertTrue(rows(list) > 11);
		// Rows 10 and 11 must be the two oldest posts, which only a second page can hold.
		assertEquals("帖子2", shown(row(list, 10), R.id.txt_forum_content));
		assertEquals("帖子1", shown(row(list, 11), R.id.txt_forum_content));

		click(row(list, 0));
		Activity details = next(board);
		assertEquals("帖子12", text(details, R.id.txt_forum_content));
	}

	@Test
	public void postingNeedsTextAndAPictureThenUploadsThemInTurn() throws Exception {
		signIn("小丽");
		// Opens board type 1 directly, with the same extra the home entry passes.
		Activity board = start(ForumIndexActivity.class, new Intent(context(), ForumIndexActivity.class).putExtra("type", 1));
		click(board, R.id.btn_forum_publish);
		Activity pursue = next(board);
		// Empty text is refused before the pictures are checked.
		click(pursue, R.id.txt_finish);
		assertEquals("请输入内容", toast());
		// The spaces around the text are kept here, so the board row showing it without them later
		// proves the content was sent trimmed.
		type(pursue, R.id.edit_shaop_sjjj, " 新发型 ");
		click(pursue, R.id.txt_finish);
		assertEquals("最少选择一张图片", toast());

		// Each picture gets different pixel dimensions, so the three files differ in content.
		File[] pics = { jpeg("pic20.jpg", 20, 20), jpeg("pic30.jpg", 30, 30), jpeg("pic40.jpg", 40, 40) };
		pick(pursue, R.id.forum_tp1, pics[0]);
		// Slot three is tapped while slot two is still empty, and the form refuses it.
		click(pursue, R.id.forum_tp3);
		assertEquals("请按顺序添加", toast());
		// no gallery: the newest screen asked for a result is still this post form
		assertEquals(ForumPursueActivity.class.getName(), shadowOf(pursue).getNextStartedActivityForResult().intent.getComponent().getClassName());
		pick(pursue, R.id.forum_tp2, pics[1]);
		pick(pursue, R.id.forum_tp3, pics[2]);
		click(pursue, R.id.txt_finish);
		assertEquals("发表成功", toast());
		// The form's result goes back to the board, after which the board's first row must be the
		// new post.
		returnResult(pursue, board);
		ListView list = (ListView) board.findViewById(R.id.xListView);
		assertEquals("新发型", shown(row(list, 0), R.id.txt_forum_content));
		// list_row 1 fetches only the newest type-1 post, whose images field is compared with the
		// three picked files.
		assertUploaded(api("Forum", "getForum", "type", "1", "page", "1", "list_row", "1")
				.getJSONObject("data").getJSONArray("data").getJSONObject(0).getString("images"), pics);
	}

	@Test
	public void postPageShowsPicturesTakesCommentsRepliesAndEmojiAndTellsTheAuthor() throws Exception {
		signIn("作者");
		String author = mobile();
		// Two URLs on a loopback port are enough, because the grid only counts them and never
		// needs them to load.
		String fid = post(1, "今天换了发型", new JSONArray().put("http://127.0.0.1:1/a.jpg").put("http://127.0.0.1:1/b.jpg").toString());
		// A second user comments, so the author has something unseen to be told about later.
		signIn("路人");
		Activity page = start(ForumDetailsActivity.class, new Intent(context(), ForumDetailsActivity.class).putExtra("id", Integer.parseInt(fid)));
		assertEquals("作者", text(page, R.id.tv_forum_name));
		assertEquals("今天换了发型", text(page, R.id.txt_forum_content));
		assertTrue(text(page, R.id.txt_forum_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		AdapterView<?> grid = (AdapterView<?>) page.findViewById(R.id.gridView);
		assertEquals(2, grid.getAdapter().getCount());
		// Position 1 opens the viewer on the second of two pictures, so its indicator reads 2/2.
		grid.performItemClick(null, 1, 1);
		assertEquals("2/2", text(next(page), R.id.indicator));

		type(page, R.id.et_sendmessage, "沙发");
		click(page, R.id.btn_face);
		AdapterView<?> faces = (AdapterView<?>) page.findViewById(R.id.face_grid);
		assertEquals(View.VISIBLE, faces.getVisibility());
		// The first face is added after the typed text; the row must show its tag as text, with
		// exactly one ImageSpan drawn over the text.
		faces.performItemClick(null, 0, 0);
		click(page, R.id.btn_send);
		ListView list = (ListView) page.findViewById(R.id.xListView);
		View first = row(list, 0);
		assertEquals("1楼", shown(first, R.id.tv_forum_count));
		CharSequence said = ((TextView) first.findViewById(R.id.txt_forum_content)).getText();
		assertEquals("沙发[微笑]", said.toString());
		assertEquals(1, ((Spanned) said).getSpans(0, said.length(), ImageSpan.class).length);

		// Tapping a comment row turns the next comment into a reply to that row's commenter, who
		// here is the passer-by.
		click(first);
		assertEquals("回复：路人", ((TextView) page.findViewById(R.id.et_sendmessage)).getHint().toString());
		type(page, R.id.et_sendmessage, "谢谢");
		click(page, R.id.btn_send);
		View second = row(list, 1);
		assertEquals("2楼", shown(second, R.id.tv_forum_count));
		assertEquals("回复：", shown(second, R.id.txt_forum_huifu));
		// Trimmed because only the name is compared, not any spacing shown around it.
		assertEquals("路人", shown(second, R.id.txt_forum_hfuser).trim());

		login(author, "123456");
		Activity board = start(ForumIndexActivity.class);
		View mine = row((ListView) board.findViewById(R.id.xListView), 0);
		// The author's badge on the post counts the two comments; opening the post clears it, so
		// the board started afresh shows the badge gone.
		assertEquals("2", shown(mine, R.id.btn_messagecount));
		assertEquals(View.VISIBLE, mine.findViewById(R.id.btn_messagecount).getVisibility());
		click(mine);
		// The started details screen is taken only to consume it.
		next(board);
		board = start(ForumIndexActivity.class);
		mine = row((ListView) board.findViewById(R.id.xListView), 0);
		assertEquals(View.GONE, mine.findViewById(R.id.btn_messagecount).getVisibility());
	}

	@Test
	public void picturesMustBeJpgOrPngAndAnEmptyCommentIsNotSent() throws Exception {
		signIn("小芳");
		File gif = new File(context().getCacheDir(), "pic.gif");
		// Only three bytes under a .gif name, so the pick is refused on the picture's type.
		Files.write(gif.toPath(), new byte[] { 'G', 'I', 'F' });
		// Both the forum form and the style form must refuse it in the same way.
		for (Class<? extends Activity> screen : Arrays.asList(ForumPursueActivity.class, RatingPursueActivity.class)) {
			Activity pursue = start(screen);
			pick(pursue, R.id.forum_tp1, gif);
			assertEquals("请选择图库里面的jpg和png图片", toast());
			type(pursue, R.id.edit_shaop_sjjj, "只有文字");
			click(pursue, R.id.txt_finish);
			assertEquals("最少选择一张图片", toast());
		}
		String fid = post(1, "没人评论", "");
		Activity page = start(ForumDetailsActivity.class, new Intent(context(), ForumDetailsActivity.class).putExtra("id", Integer.parseInt(fid)));
		// Whitespace alone counts as empty, and the server's comment list for the post stays
		// empty.
		type(page, R.id.et_sendmessage, "  ");
		click(page, R.id.btn_send);
		assertEquals("请填写内容", toast());
		assertEquals(0, api("ForumComments", "getcomments", "fid", fid, "type", "1").getJSONArray("data").length());
	}

	static Intent board(int type) {
		// The board screen for one forum type.
		return new Intent(context(), ForumIndexActivity.class).putExtra("type", type);
	}

	@Test
	public void aBoardReportsFailedAndRefusedReplies() throws Exception {
		server.addBoard(2, "染发", "染发心得");
		signIn("阿午");
		post(2, "染了个色", "");
		// The first getForum fails, so opening the board must report the failure.
		server.failNext("Forum", "getForum");
		start(ForumIndexActivity.class, board(2));
		assertFailureShown();

		// With the static session id cleared, opening the board must ask the user to log in and
		// leave no dialog showing.
		HttpUtil.PHPSESSID = null;
		start(ForumIndexActivity.class, board(2));
		assertEquals("请先登录", toast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Fills the form with a text and two pictures; the upload fails, then the post; the third tap publishes: the pictures. */
	static File[] publishedAfterFailures(Activity pursue, String content) throws Exception {
		// Text and two pictures are set once; all three taps below resend the same form without
		// refilling it.
		type(pursue, R.id.edit_shaop_sjjj, content);
		File[] pics = { jpeg("again1.jpg", 23, 23), jpeg("again2.jpg", 24, 24) };
		pick(pursue, R.id.forum_tp1, pics[0]);
		pick(pursue, R.id.forum_tp2, pics[1]);
		// The first tap fails at the picture upload.
		server.failNext("Users", "uploadFile");
		click(pursue, R.id.txt_finish);
		assertFailureShown();
		// The second tap gets past the upload but fails at pursueForum.
		server.failNext("Forum", "pursueForum");
		click(pursue, R.id.txt_finish);
		assertFailureShown();
		// The third tap must publish, and the caller then checks that each picture appears only
		// once in the stored post.
		click(pursue, R.id.txt_finish);
		assertEquals("发表成功", toast());
		return pics;
	}

	@Test
	public void postingAgainAfterAFailedReplySendsEachPictureOnce() throws Exception {
		signIn("阿未");
		Activity board = start(ForumIndexActivity.class, board(1));
		click(board, R.id.btn_forum_publish);
		Activity pursue = next(board);
		// Starts from the board's publish button, so the form is reached the way a user reaches
		// it.
		File[] pics = publishedAfterFailures(pursue, "重发的帖子");
		assertUploaded(api("Forum", "getForum", "type", "1", "page", "1", "list_row", "1")
				.getJSONObject("data").getJSONArray("data").getJSONObject(0).getString("images"), pics);
	}

	@Test
	public void aPostsPageLoadsMoreCommentsOnceAtTheBottomAndReportsFailedReplies() throws Exception {
		signIn("阿申");
		// The post has twelve comments, so its page must show ten at first.
		String fid = commented(1, "评论多的帖子");
		Activity page = start(ForumDetailsActivity.class, new Intent(context(), ForumDetailsActivity.class).putExtra("id", Integer.parseInt(fid)));
		assertMoreCommentsOnceAtTheBottom(page);

		assertCommentFailuresShown(page);
		// Reopening the page with the same intent while the first getcomments fails must also
		// report the failure.
		server.failNext("ForumComments", "getcomments");
		start(ForumDetailsActivity.class, page.getIntent());
		assertFailureShown();
	}
}
