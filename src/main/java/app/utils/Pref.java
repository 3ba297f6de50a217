/*
 * Reads and writes the app's settings in the private SharedPreferences file "phxvpn" through one
 * lazily made instance. String settings read as "" when absent. Writes use apply, so the value is
 * visible to later reads at once while the disk write happens in the background.
 */
package app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import app.gui.App;

/**
 * The app's preferences, kept in SharedPreferences.
 */
public class Pref {
	private static Pref sInstance;
	private final SharedPreferences mPrefs;

	private Pref(Context context) {
		mPrefs = context.getSharedPreferences("phxvpn", Context.MODE_PRIVATE);
	}

	// The one instance; null only while no application context exists.
	public static synchronized Pref getShareIns() {
		// The instance is made on the first call after App.onCreate has stored the context, and is
		// reused after that.
		if (sInstance == null && App.getAppContext() != null)
			sInstance = new Pref(App.getAppContext());
		return sInstance;
	}

	private String get(String key) {
		return mPrefs.getString(key, "");
	}

	private void put(String key, String value) {
		// apply does not report a failed disk write; the change still holds in memory for this
		// process.
		mPrefs.edit().putString(key, value).apply();
	}

	public boolean getShowWelcome() {
		// A first run shows the welcome, because the flag defaults to true until set.
		return mPrefs.getBoolean("show_welcome", true);
	}

	public void setShowWelcome(boolean show) {
		mPrefs.edit().putBoolean("show_welcome", show).apply();
	}

	public boolean isAccountRemember() {
		return mPrefs.getBoolean("account_remember", false);
	}

	public void setAccountRemember(boolean remember) {
		mPrefs.edit().putBoolean("account_remember", remember).apply();
	}

	public String getServerId() {
		return get("server_id");
	}

	public void setServerId(String id) {
		put("server_id", id);
	}

	public String getAccountId() {
		return get("account_id");
	}

	public void setAccountId(String id) {
		put("account_id", id);
	}

	public String getAccountPassword() {
		return get("account_password");
	}

	public void setAccountPassword(String password) {
		put("account_password", password);
	}

	public String getVPNUsername() {
		return get("vpn_username");
	}

	public void setVPNUsername(String username) {
		put("vpn_username", username);
	}

	public String getVPNPassword() {
		return get("vpn_password");
	}

	public void setVPNPassword(String password) {
		put("vpn_password", password);
	}

	public String getServerAddress() {
		return get("server_address");
	}

	public void setServerAddress(String address) {
		put("server_address", address);
	}

	public String getCustomString(String key, String defValue) {
		// Unlike get, the caller chooses the default for a missing key.
		return mPrefs.getString(key, defValue);
	}
}
