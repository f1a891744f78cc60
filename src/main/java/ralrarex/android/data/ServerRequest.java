/*
 * Sends an HTTP request and returns the response body as one or more byte arrays. Failures are
 * reported through the static fields resultCode, errorMessage and lastFailedUrl as well as by
 * throwing IOException. request is requestFull with segmenting off, returning the first chunk. A
 * URL containing "get_score.php" gets a fixed local reply, and one containing "regist.php" runs a
 * RegistrationTask and waits for it. Other URLs go through GET or POST on a connection kept in a
 * static field for the length of one call.
 */
package ralrarex.android.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import ralrarex.android.auth.RegistrationTask;
import ralrarex.android.resource.ByteArrayList;
import ralrarex.android.resource.StreamUtils;
import ralrarex.android.resource.StringUtils;
import ralrarex.android.ui.IApplication;

public final class ServerRequest {
	public static String lastFailedUrl;
	public static String errorMessage;
	/**
	 * Stays 0 on success; on failure it holds -98, -99, -1 or a code sent by the server.
	 */
	public static int resultCode;
	private static HttpURLConnection connection;

	protected ServerRequest() {
	}

	public static byte[]
	request(String url, byte[] message, boolean strip) throws IOException {
		return requestFull(url, message, strip, false)[0];
	}

	public static byte[][]
	requestFull(String url, byte[] message, boolean strip, boolean segment)
			throws IOException {
		// スコア取得は通信せずに固定の応答を返す
		if (url.indexOf("get_score.php") != -1) return new byte[][]{
			"OK\n0,0".getBytes()
		};
		// The status fields are reset on each call, so they describe only the latest request.
		resultCode = 0;
		errorMessage = null;
		lastFailedUrl = null;
		if (url.indexOf("regist.php") != -1) {
			RegistrationTask task
				= new RegistrationTask(IApplication.getInstance());
			task.startRegistration();
			// 登録処理の完了を待つ
			while (task.getPhase() != 1) {
				try {
					Thread.sleep(50);
				} catch (Exception e) {}
			}
			int errorCode = task.getErrorCode();
			// A result of 1 counts as success and is returned as the single chunk "1".
			if (task.getResult() == 1) {
				return new byte[][]{"1".getBytes()};
			}
			// Error code 4 maps to -98, codes 5 and 257 map to -99, and anything else maps to -1.
			// The IOException is raised before the try below, so lastFailedUrl stays null.
			switch (errorCode) {
				case 4:
					resultCode = -98;
					errorMessage = "サーバーエラーが発生しました。";
					break;

				case 5:
				case 257:
					resultCode = -99;
					errorMessage = "通信を許可し電波状態を確認して下さい。";
					break;

				default:
					resultCode = -1;
					errorMessage = "認証に失敗しました。";
					break;

			}
			throw new IOException();
		}
		// NULLGWDOCOMO を android_id に置き換える
		for (;;) {
			int index = url.indexOf("NULLGWDOCOMO");
			if (index == -1) break;
			StringBuilder builder = new StringBuilder(
				String.valueOf(url.substring(0, index)));
			builder.append("android_id");
			url = builder.append(url.substring(index + 12)).toString();
		}
		DataInputStream input = null;
		DataOutputStream output = null;
		try {
			URL target = new URL(url);
			// A null message selects GET; otherwise the message is POSTed as a form body, followed
			// by the int 1234567890 from StreamUtils.writeInt.
			if (message == null) {
				connection = (HttpURLConnection)target.openConnection();
				connection.setDoInput(true);
				connection.setRequestMethod("GET");
			} else {
				connection = (HttpURLConnection)target.openConnection();
				connection.setDoOutput(true);
				connection.setDoInput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
				output = new DataOutputStream(connection.getOutputStream());
				StreamUtils.writeBytes(output, message);
				StreamUtils.writeInt(output, 1234567890);
				output.flush();
				output.close();
			}
			if (connection == null) throw new IOException();
			connection.connect();
			int contentLength = connection.getContentLength();
			// A response whose length is unknown fails, since the reading loop below is bounded by
			// contentLength.
			if (contentLength < 0) throw new IOException();
			if (connection.getResponseCode() != 200) throw new IOException();
			input = new DataInputStream(connection.getInputStream());
			int offset = 0;
			// With strip on and at least 2 bytes, the first two bytes are kept for the "NG" check,
			// and a third is read and dropped when present; offset counts all of them.
			if (strip && 2 <= contentLength) {
				byte first = StreamUtils.readByte(input);
				byte second = StreamUtils.readByte(input);
				offset += 2;
				if (3 <= contentLength) {
					StreamUtils.readByte(input);
					offset++;
				}
				// 先頭が "NG" ならエラー応答（コードとメッセージ）
				if (first == 'N' && second == 'G') {
					byte[] body = StreamUtils.readBytes(input, (contentLength - offset));
					String[] lines = StringUtils.split(
						new String(body, "Shift_JIS"), "\n");
					// E.g. a remaining body "-5\nBad|input" sets resultCode to -5 and errorMessage
					// to "Bad" and "input" on two lines.
					if (0 < lines.length) resultCode = Integer.parseInt(lines[0]);
					if (1 < lines.length) errorMessage = lines[1].replace('|', '\n');
					throw new IOException();
				}
			}
			ByteArrayList chunks = new ByteArrayList();
			// Without segment, the whole remainder becomes one chunk. With segment, contentLength
			// 10 holding size 6 moves offset to 4, then one 6-byte chunk moves it to 10.
			while (offset < contentLength) {
				int size = contentLength - offset;
				// 分割モードでは各ブロックの先頭にサイズが付く
				if (segment) {
					size = StreamUtils.readInt(input);
					offset += 4;
					// A negative size, or one larger than the bytes left, fails the request.
					if (size < 0 || contentLength - offset < size) {
						throw new IOException();
					}
				}
				byte[] chunk = StreamUtils.readBytes(input, size);
				chunks.add(chunk);
				offset += chunk.length;
			}
			byte[][] result;
			// An empty body still yields one empty array, so request can take element 0.
			if (chunks.size() == 0) {
				result = new byte[1][0];
			} else {
				result = new byte[chunks.size()][];
			}
			for (int index = 0;index < chunks.size();index++) {
				result[index] = chunks.get(index);
			}
			return result;
		} catch (IOException e) {
			lastFailedUrl = url;
			// An IOException keeps any code already set by the "NG" branch and otherwise sets -98;
			// any other exception sets -99.
			if (resultCode == 0) resultCode = -98;
			throw e;
		} catch (Exception e) {
			lastFailedUrl = url;
			resultCode = -99;
			throw e;
		} finally {
			if (output != null) try {
				output.close();
			} catch (Exception e) {}
			if (input != null) try {
				input.close();
			} catch (Exception e) {}
			if (connection != null) try {
				connection.disconnect();
			} catch (Exception e) {}
			// Clearing the static field leaves no stale connection for the next call.
			connection = null;
		}
	}
}
