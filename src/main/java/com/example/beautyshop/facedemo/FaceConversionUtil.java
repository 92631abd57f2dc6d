/*
 * Loads emoji definitions once from the "emoji" asset into a list in file order and a
 * code-to-drawable map, then uses the map to turn bracketed codes in text into image spans. A
 * single shared instance holds both collections, and its methods synchronize on it so loading and
 * lookups do not overlap. getExpressionString calls the loader itself, so callers need no set-up
 * step first.
 */
package com.example.beautyshop.facedemo;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.example.beautyshop.activity.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FaceConversionUtil {

	private static final int FACE_SIZE = 48;// 表情显示大小(像素)

	private static FaceConversionUtil mFaceConversionUtil;

	private List<ChatEmoji> emojis = new ArrayList<ChatEmoji>();// 所有表情,按文件顺序
	private Map<String, Integer> emojiMap = new HashMap<String, Integer>();// 表情代码 -> 图片资源id

	private FaceConversionUtil() {
	}

	public static synchronized FaceConversionUtil getInstace() {
		if (mFaceConversionUtil == null) {
			mFaceConversionUtil = new FaceConversionUtil();
		}
		return mFaceConversionUtil;
	}

	/** 读取assets/emoji,每行: 图片名,[代码] */
	public synchronized void getFileText(Context context) {
		// A non-empty list means the asset was read. If no line was valid the list stays empty,
		// and the asset is read again on the next call.
		if (!emojis.isEmpty()) {
			return;
		}
		try (BufferedReader br = new BufferedReader(new InputStreamReader(
					context.getAssets().open("emoji"), "UTF-8"))) {
			String line;
			while ((line = br.readLine()) != null) {
				int i = line.indexOf(',');
				// Lines with no comma, or starting with one, have no name and are skipped.
				if (i <= 0) {
					continue;
				}
				String name = line.substring(0, i).trim();
				String code = line.substring(i + 1).trim();
				// Both the name and the code must be usable; a name with no matching drawable
				// gives 0 and the line is dropped. A repeated code keeps the later resource in the
				// map, while the list holds both entries.
				int resId = getDrawableId(name);
				if (resId == 0 || code.length() == 0) {
					continue;
				}
				emojis.add(new ChatEmoji(resId, code, name));
				emojiMap.put(code, resId);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private int getDrawableId(String name) {
		try {
			// Reads the static int field of that name on R.drawable by reflection. Any failure,
			// such as no such field, yields 0.
			return R.drawable.class.getField(name).getInt(null);
		} catch (Exception e) {
			return 0;
		}
	}

	public synchronized List<ChatEmoji> getEmojis() {
		// Returns a copy, so callers cannot change the shared list.
		return new ArrayList<ChatEmoji>(emojis);
	}

	/** 把文字中的[代码]换成表情图片 */
	public SpannableString getExpressionString(Context context, String str) {
		getFileText(context);// 已读过则直接返回
		SpannableString spannableString = new SpannableString(str);
		// Matches any bracketed run with no closing bracket inside it: in "hi[微笑]!" the match
		// spans 2 to 6. Codes absent from the map stay as plain text.
		Matcher matcher = Pattern.compile("\\[[^\\]]+\\]").matcher(str);
		while (matcher.find()) {
			Integer resId;
			synchronized (this) {
				resId = emojiMap.get(matcher.group());
			}
			if (resId == null) {
				continue;
			}
			Drawable drawable = context.getResources().getDrawable(resId);
			// Drawables with no intrinsic size, reported as -1, fall back to 48 pixels.
			int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : FACE_SIZE;
			int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : FACE_SIZE;
			drawable.setBounds(0, 0, w, h);
			spannableString.setSpan(new ImageSpan(drawable), matcher.start(),
					matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannableString;
	}

	public static class ChatEmoji {
		public final int id;// 图片资源id
		public final String character;// 表情代码,如[微笑]
		public final String faceName;// 图片名

		public ChatEmoji(int id, String character, String faceName) {
			this.id = id;
			this.character = character;
			this.faceName = faceName;
		}
	}

}
