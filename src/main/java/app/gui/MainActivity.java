/*
 * Startup screen that routes the user to sign-in or to the connect screen, depending on the VPN
 * connection state and the login result. On resume it binds a VPNConnector whose updates call
 * updateUI. When the state is DISCONNECTED and the user has not logged in, it opens SignInActivity
 * for a result. A successful sign-in starts LoadingTask, which downloads and parses the server
 * list in the background while moving the progress circle to 20, 50 and 100. When the welcome flag
 * is set, CheckServerPingTime then times a TCP connect to each server and stores the fastest one.
 * finishLoading either hides the loading frame or opens ConnectActivity.
 */
package app.gui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.objectclass.ServerInfoItem;
import app.objectclass.ServerManager;
import app.openconnect.core.OpenVpnService;
import app.openconnect.core.VPNConnector;
import app.utils.Pref;
import app.utils.Utils;

import com.phxvpn.app.R;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class MainActivity extends AppCompatActivity {

	private VPNConnector mConn;

	ProgressCircle progressCircle;

	public static Context appContext;
	static final int REQUESTCODE_PERMISSION = 1;
	static final int REQUESTCODE_LOGIN_DONE = 2;
	public ProgressDialog mProgressDialog = null;
	/**
	 * Starts at -1 so that the first update counts as a state change and triggers routing.
	 */
	private int mConnectionState = -1;
	private Boolean bLogin = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		appContext = getApplicationContext();

		// makes sure the shared preferences instance exists
		Pref.getShareIns();


		progressCircle = findViewById(R.id.prgLoading);
		progressCircle.setRange(0, 100);
		progressCircle.setText(getString(R.string.loading));


	}

	/**
	 * Called from the connector's onUpdate. startActiveDialog runs on every update, but routing
	 * happens only when the state differs from the last one seen.
	 */
	private void updateUI(OpenVpnService mService) {

		int connState = mService.getConnectionState();

		mService.startActiveDialog(MainActivity.this);

		if (mConnectionState != connState) {

			// DISCONNECTED asks for a sign-in unless already logged in
			if (connState == OpenVpnService.DISCONNECTED)

			{
				// bLogin becomes true only after a RESULT_OK from the sign-in screen in
				// onActivityResult.
				if (bLogin == true)
					ShowConnectGUI();
				else {
					final Intent intent = new Intent(App.getAppContext(), SignInActivity.class);
					intent.setAction(Intent.ACTION_VIEW);
					startActivityForResult(intent, REQUESTCODE_LOGIN_DONE);

				}
			} else {
				ShowConnectGUI();
			}
			mConnectionState = connState;
		}

	}

	protected void onResume() {
		super.onResume();
		// A fresh connector is created on each resume and unbound in onPause, so updates arrive
		// only while the activity is in the foreground.
		mConn = new VPNConnector(MainActivity.this, true) {
			@Override
			public void onUpdate(OpenVpnService service) {
				updateUI(service);
			}
		};
	}

	protected void onPause() {
		// The active dialog is stopped before the connector is unbound.
		mConn.stopActiveDialog();
		mConn.unbind();
		super.onPause();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == REQUESTCODE_LOGIN_DONE) {
			if (resultCode == Activity.RESULT_OK) {

				bLogin = true;
				// The range was set to 0..100 in onCreate, so 20 fills a fifth of the circle.
				progressCircle.setProgress(20);
				new LoadingTask().execute();


			} else {

				// Any result other than RESULT_OK, such as backing out of sign-in, closes the
				// startup screen.
				bLogin = false;
				finish();
			}
		}

	}

	public void setProgress(Integer progress) {
		progressCircle.setProgress(progress);
	}

	public void finishLoading() {
		Pref shareIns = Pref.getShareIns();

		// With no preferences or with the welcome flag set, the loading frame is hidden and the
		// activity stays open. Otherwise it moves straight on to the connect screen.
		if (shareIns == null || shareIns.getShowWelcome() == true) {

			final FrameLayout frame = findViewById(R.id.frmLoading);
			frame.setVisibility(View.GONE);

		} else {
			ShowConnectGUI();


		}
	}

	/**
	 * Clears the welcome flag, so on later starts LoadingTask skips the server ping scan and goes
	 * to finishLoading.
	 */
	public void ShowConnectGUI() {
		final Intent intent = new Intent(MainActivity.this, ConnectActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		startActivity(intent);
		Pref shareIns = Pref.getShareIns();
		if (shareIns != null) {
			shareIns.setShowWelcome(false);
		}
		finish();
	}

	/**
	 * Returns 1 only when both the download and the parse succeed. Progress reaches 100 after a
	 * download even if parsing fails, and a failed download publishes no progress.
	 */
	private class LoadingTask extends AsyncTask<Void, Integer, Long> {
		protected Long doInBackground(Void... voids) {
			StringBuffer json = new StringBuffer("");
			StringBuffer errMsg = new StringBuffer("");
			String curServerId = "";
			Pref shareIns = Pref.getShareIns();
			if (shareIns != null)
				curServerId = shareIns.getServerId();

			long result = 0L;
			if (Utils.DownloadServers(shareIns.getAccountId(), json, errMsg)) {
				publishProgress(50);

				if (ServerManager.parseServerItems(json.toString(), errMsg, curServerId) == false) {
					Log.e("DOWNLOAD SERVER INFO", errMsg.toString());
				} else {
					result = 1L;
				}
				publishProgress(100);
			} else {
				Log.e("DOWNLOAD SERVER INFO", errMsg.toString());

			}
			return result;
		}


		protected void onProgressUpdate(Integer... progress) {
			setProgress(progress[0]);
		}

		protected void onPostExecute(Long result) {
			Pref shareIns = Pref.getShareIns();

			// The ping scan runs on the welcome path whether or not the download succeeded. The
			// scan itself checks for an empty server list.
			if (shareIns == null || shareIns.getShowWelcome() == true) {

				new CheckServerPingTime().execute();
			} else {
				finishLoading();
			}
		}
	}

	void showProgressBarDialog() {
		// The dialog is created only for a non-empty server list. Its maximum is the server count,
		// and each pinged server adds one.
		if (OpenVpnService.mServerItems != null && OpenVpnService.mServerItems.size() > 0) {
			mProgressDialog = new ProgressDialog(MainActivity.this);
			mProgressDialog.setMessage("Searching for fastest server...");
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setMax(OpenVpnService.mServerItems.size());
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setCancelable(true);
			mProgressDialog.show();
		}
	}

	void dismissProgressBarDialog() {
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
	}


	/**
	 * Times a blocking connect made with no explicit timeout. Returns 0 when connecting or closing
	 * fails.
	 */
	private long getAdvPingTime(String url, int port) {
		try {
			long start = System.currentTimeMillis();
			Socket soc = new Socket(url, port);
			soc.close();
			long finish = System.currentTimeMillis();
			long timeElapsed = finish - start;
			Log.d("PINGTIME", Long.toString(timeElapsed));
			return timeElapsed;
		} catch (IOException e) {
			e.printStackTrace();
			Log.d("PINGTIME", "error!");
		}
		return 0;
	}

	/**
	 * Resolves the host, then times a socket connect bounded by timeout milliseconds. A result of
	 * 0 means resolution or connection failed. The socket is closed in finally whether or not the
	 * connect worked.
	 */
	public long pingServer(String ip, int port, int timeout) {
		long timeElapsed = 0;
		try {
			InetAddress addr = InetAddress.getByName(ip);
			Socket sock = new Socket();

			try {
				long start = System.currentTimeMillis();
				sock.connect(new InetSocketAddress(addr, port), timeout);
				long finish = System.currentTimeMillis();
				timeElapsed = finish - start;
				Log.d("PINGTIME", Long.toString(timeElapsed));
			} catch (IOException e) {
				Log.d("PINGTIME", "error!");
			} finally {
				try {
					sock.close();
				} catch (IOException e) {
				}
			}
		} catch (UnknownHostException e1) {
			Log.d("PINGTIME", "error!");
			e1.printStackTrace();
		}
		return timeElapsed;
	}

	void updateServerId(String serverId) {
		Pref shareIns = Pref.getShareIns();
		if (shareIns != null)
			shareIns.setServerId(serverId);
	}

	private class CheckServerPingTime extends AsyncTask<Void, Integer, Long> {

		protected void onPreExecute() {
			super.onPreExecute();
			showProgressBarDialog();
		}

		protected Long doInBackground(Void... voids) {
			if (OpenVpnService.mServerItems != null && OpenVpnService.mServerItems.size() > 0) {
				// A min_ping_time of 0 means no time has been recorded yet, so the first result is
				// taken as is. After that, only a positive time below the current minimum replaces
				// it. For example, times 80, 45, 0 and 60 choose index 1: 45 beats 80, the failed
				// 0 is ignored, and 60 is not lower.
				long min_ping_time = 0;
				int minServerIndex = 0;
				for (int index = 0; index < OpenVpnService.mServerItems.size(); index++) {
					ServerInfoItem svr_item = OpenVpnService.mServerItems.get(index);
					// Each server gets up to 4 seconds to accept the connect, and the measured
					// time is kept on the item.
					svr_item.pingTime = pingServer(svr_item.ip, 22, 4000);
					publishProgress(index + 1);
					if (min_ping_time == 0) {
						min_ping_time = svr_item.pingTime;
						minServerIndex = index;
					}
					if (min_ping_time > 0 && svr_item.pingTime > 0 && svr_item.pingTime < min_ping_time) {
						min_ping_time = svr_item.pingTime;
						minServerIndex = index;
					}

					// The current best is written to mCurrentServer and to preferences after every
					// server, so the value left at the end is the final winner.
					ServerInfoItem svrInfoItem = OpenVpnService.mServerItems.get(minServerIndex);
					OpenVpnService.mCurrentServer = minServerIndex;

					updateServerId(svrInfoItem.id);
				}


				return 1L;
			}
			return 0L;
		}

		protected void onProgressUpdate(Integer... progress) {
			// Progress arrives as index + 1, so the bar reaches its maximum, the server count,
			// after the last server.
			mProgressDialog.setProgress(progress[0]);
		}


		protected void onPostExecute(Long result) {

			// The dialog is dismissed before finishLoading, which may finish the activity.
			dismissProgressBarDialog();
			finishLoading();
		}
	}
}
