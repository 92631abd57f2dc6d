/*
 * Sends text fields and files in one multipart/form-data POST and returns the reply body. Each
 * part starts with "--" plus a random UUID boundary. Text parts are written first, then files
 * streamed in 4 KB chunks, and a final "--boundary--" line closes the body. HttpUtil's session
 * cookie is attached when set, so the upload goes out under the current session.
 */
package com.example.beautyshop.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

/** 表单上传工具类（multipart/form-data） */
public class UploadUtil {
	private static final String LINE_END = "\r\n";
	private static final String PREFIX = "--";
	private static final String CHARSET = "UTF-8";

	/**
	 * 上传文本参数和文件
	 * @param url 地址
	 * @param params 文本参数
	 * @param files 文件（键为表单字段名）
	 * @return 服务器返回内容
	 */
	public static String post(String url, Map<String, Object> params, Map<String, File> files)
			throws IOException {
		// A random UUID is unlikely to occur inside any part's content.
		String boundary = UUID.randomUUID().toString();
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Connecting and reading each give up after 30 seconds with an IOException.
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Connection", "keep-alive");
		conn.setRequestProperty("Charset", CHARSET);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		//设置Cookie
		if (HttpUtil.PHPSESSID != null) {
			conn.setRequestProperty("Cookie", HttpUtil.PHPSESSID_NAME + "=" + HttpUtil.PHPSESSID);
		}

		try {
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			// 文本参数
			if (params != null) {
				for (Map.Entry<String, Object> entry : params.entrySet()) {
					Object v = entry.getValue();
					// A null value is sent as an empty field.
					String value = (v == null ? "" : v.toString());
					// For params {a: "login"}, this part is "--<boundary>", then
					// Content-Disposition with name="a", then the text/plain type, a blank line
					// and login, each line ending in CRLF.
					StringBuilder sb = new StringBuilder();
					sb.append(PREFIX).append(boundary).append(LINE_END);
					sb.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"").append(LINE_END);
					sb.append("Content-Type: text/plain; charset=").append(CHARSET).append(LINE_END);
					sb.append(LINE_END);
					sb.append(value).append(LINE_END);
					out.write(sb.toString().getBytes(CHARSET));
				}
			}
			// 文件
			if (files != null) {
				for (Map.Entry<String, File> entry : files.entrySet()) {
					File file = entry.getValue();
					StringBuilder sb = new StringBuilder();
					sb.append(PREFIX).append(boundary).append(LINE_END);
					sb.append("Content-Disposition: form-data; name=\"").append(entry.getKey())
							.append("\"; filename=\"").append(file.getName()).append("\"").append(LINE_END);
					sb.append("Content-Type: application/octet-stream").append(LINE_END);
					sb.append(LINE_END);
					out.write(sb.toString().getBytes(CHARSET));
					InputStream is = new FileInputStream(file);
					try {
						byte[] buffer = new byte[4096];
						int len;
						while ((len = is.read(buffer)) != -1) {
							out.write(buffer, 0, len);
						}
					} finally {
						is.close();
					}
					// The CRLF after the file bytes separates them from the next boundary line.
					out.write(LINE_END.getBytes(CHARSET));
				}
			}
			// The closing delimiter is the boundary with "--" on both sides.
			out.write((PREFIX + boundary + PREFIX + LINE_END).getBytes(CHARSET));
			out.flush();
			out.close();

			// 读取返回内容
			int code = conn.getResponseCode();
			String result = "";
			// Any status other than 200 returns an empty string instead of throwing.
			if (code == HttpURLConnection.HTTP_OK) {
				InputStream in = conn.getInputStream();
				try {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					int len;
					while ((len = in.read(buffer)) != -1) {
						bos.write(buffer, 0, len);
					}
					result = new String(bos.toByteArray(), CHARSET);
				} finally {
					in.close();
				}
			}
			return result;
		} finally {
			// Runs on both the return path and the exception path.
			conn.disconnect();
		}
	}
}
