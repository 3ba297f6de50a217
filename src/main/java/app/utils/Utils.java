/*
 * Posts URL-encoded forms to the account service, whose base URL is a string resource. post writes
 * the body on success or a reason on failure and returns whether the answer was 200. Also hides
 * the soft keyboard for a view.
 */
package app.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import app.gui.App;

import com.phxvpn.app.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Utils {

	// 向账户服务登录；失败时原因写入 err
	public static boolean Login_by(String user, String pass, StringBuffer err) {
		// The login answer body goes to a throwaway buffer; only success and the reason count.
		return post("login", "user=" + encode(user) + "&pass=" + encode(pass), new StringBuffer(), err);
	}

	// 下载服务器列表，每行一个服务器：country,name,address[,online]
	public static boolean DownloadServers(String accountId, StringBuffer json, StringBuffer err) {
		return post("servers", "user=" + encode(accountId), json, err);
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (IOException e) {
			// UTF-8 is always supported, so this wrap is not expected to run.
			throw new IllegalStateException(e);
		}
	}

	// The service answers 200 with the body asked for, or another code with the reason as the body.
	private static boolean post(String path, String form, StringBuffer out, StringBuffer err) {
		try {
			// The path is appended to the resource base, e.g. "login" or "servers".
			URL url = new URL(App.getAppContext().getString(R.string.account_service_url) + path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// Enabling output makes HttpURLConnection send the form as a POST.
			conn.setDoOutput(true);
			try (OutputStream os = conn.getOutputStream()) {
				os.write(form.getBytes("UTF-8"));
			}
			boolean ok = conn.getResponseCode() == HttpURLConnection.HTTP_OK;
			// getErrorStream can be null when the error answer has no body, hence the null check
			// below.
			InputStream in = ok ? conn.getInputStream() : conn.getErrorStream();
			StringBuilder body = new StringBuilder();
			if (in != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				for (String line; (line = reader.readLine()) != null; )
					body.append(line).append('\n');
				reader.close();
			}
			conn.disconnect();
			if (ok) {
				out.append(body);
				return true;
			}
			// With an empty error body, the HTTP status message is the reason instead.
			err.append(body.length() > 0 ? body.toString().trim() : conn.getResponseMessage());
		} catch (IOException e) {
			err.append(e.toString());
		}
		return false;
	}

	public static void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
