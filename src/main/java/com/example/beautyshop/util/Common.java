/*
 * Static helpers for formatting and parsing dates, stripping whitespace, turning an image Uri into
 * a file path, checking user names and turning timestamps in seconds into relative "ago" text.
 */
package com.example.beautyshop.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 公共工具类 */
public class Common {

	/** 日期转字符串 */
	public static String ConverToString(Date date, String pattern) {
		// A new SimpleDateFormat is built on each call, using the default locale and time zone.
		SimpleDateFormat df = new SimpleDateFormat(pattern);
		return df.format(date);
	}

	/** 去除空格、制表符、回车、换行 */
	public static String replaceBlank(String str) {
		String dest = "";
		if (str != null) {
			// \\s* already covers spaces, tabs, carriage returns and line feeds, so " a\tb\n"
			// becomes "ab"; null input gives "".
			Pattern p = Pattern.compile("\\s*|\t|\r|\n");
			Matcher m = p.matcher(str);
			dest = m.replaceAll("");
		}
		return dest;
	}

	/** 由 Uri 得到图片文件路径 */
	public static String getPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		String scheme = uri.getScheme();
		// content Uris are queried for the media DATA column, file Uris give their path directly,
		// and any other scheme gives null.
		if ("content".equalsIgnoreCase(scheme)) {
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(uri, projection, null, null, null);
				// An empty cursor, a null cursor or a failed query all fall through to null; the
				// cursor is closed in every case.
				if (cursor != null && cursor.moveToFirst()) {
					int index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					return cursor.getString(index);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} else if ("file".equalsIgnoreCase(scheme)) {
			return uri.getPath();
		}
		return null;
	}

	/** 图片占用字节数 */
	public static int getBitmapSize(Bitmap bitmap) {
		// Width times height times bytes per pixel: 100x100 in ARGB_8888 gives 40000.
		return bitmap.getByteCount();
	}

	/** 用户名：中文、字母、数字、下划线，至少2位 */
	public static boolean validateUserName(String userName) {
		if (userName == null) {
			return false;
		}
		// Two or more characters from the CJK range U+4E00–U+9FA5, ASCII letters, digits or
		// underscore: "ab" passes, "a" and "a b" fail.
		return userName.matches("^[\\u4e00-\\u9fa5a-zA-Z0-9_]{2,}$");
	}

	/** "yyyy-MM-dd HH:mm:ss" 转时间戳（秒） */
	public static String getTime(String time) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			// Parsed in the default time zone; text that does not match the pattern gives "0".
			Date d = sdf.parse(time);
			return String.valueOf(d.getTime() / 1000);
		} catch (ParseException e) {
			return "0";
		}
	}

	/** 时间戳（秒）转“刚刚/N分钟前/N小时前/N天前” */
	public static String getStandardDate(String seconds) {
		// Non-numeric input throws NumberFormatException. Division floors: a diff of 7199 s gives
		// 1 hour, and a timestamp in the future gives a negative diff, shown as just now.
		long t = Long.parseLong(seconds);
		long diff = System.currentTimeMillis() / 1000 - t;
		if (diff < 60) {
			return "刚刚";
		} else if (diff < 60 * 60) {
			return diff / 60 + "分钟前";
		} else if (diff < 24 * 60 * 60) {
			return diff / (60 * 60) + "小时前";
		} else {
			return diff / (24 * 60 * 60) + "天前";
		}
	}
}
