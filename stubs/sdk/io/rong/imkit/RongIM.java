// Stand-in for the RongCloud IM SDK: the chat cloud is not rebuilt here.
package io.rong.imkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;

public class RongIM {

	private static final RongIM instance = new RongIM();
	private static Context appContext;
	private static RongIMClient client;
	private static UserInfoProvider userInfoProvider;

	/** 用户信息提供者 */
	public interface UserInfoProvider {
		UserInfo getUserInfo(String userId);
	}

	/** 保存上下文并创建客户端（这里没有云端可连） */
	public static void init(Context context) {
		appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		client = new RongIMClient();
	}

	public static RongIM getInstance() {
		return instance;
	}

	public static void setUserInfoProvider(UserInfoProvider provider, boolean isCacheUserInfo) {
		// isCacheUserInfo is ignored, so nothing is cached; in the RongCloud SDK, true makes it
		// cache provided user info.
		userInfoProvider = provider;
	}

	public RongIMClient getRongIMClient() {
		return client;
	}

	/** 打开 rong://<包名>/conversation/private?targetId=..&title=.. */
	public void startConversation(Context context, Conversation.ConversationType conversationType,
			String targetId, String title) {
		Uri uri = new Uri.Builder()
				.scheme("rong")
				.authority(context.getPackageName())
				.appendPath("conversation")
				.appendPath(conversationType.getName())
				.appendQueryParameter("targetId", targetId)
				.appendQueryParameter("title", title)
				.build();
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
