/*
 * Runs a VPN tunnel on a worker thread and reports its progress to bound VPNConnectors.
 * onStartCommand starts runTunnel, which connects a protected socket, signs in, builds the
 * interface from the gateway's reply, then relays packets. A second thread copies interface reads
 * to the socket while runTunnel copies socket frames to the interface. Every state change and log
 * line is posted to the main looper, so mConnectionState and the log change only on that thread.
 * stopVPN marks the stop and closes the interface and socket, so both relay loops end and
 * runTunnel finishes at DISCONNECTED.
 */
package app.openconnect.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import app.objectclass.ServerInfoItem;
import app.utils.Pref;

import com.phxvpn.app.R;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

/**
 * The VPN. It connects to the gateway at the server address kept in Pref with the VPN user and
 * password kept there, sets up the tunnel interface with what the gateway assigns, and carries
 * packets both ways. With the gateway each packet travels as a 2-byte length and its bytes.
 */
public class OpenVpnService extends VpnService {
	/**
	 * Shared static server list and chosen index, filled and read by other classes; -1 means no
	 * server is chosen.
	 */
	public static ArrayList<ServerInfoItem> mServerItems = new ArrayList<ServerInfoItem>();
	public static int mCurrentServer = -1;

	// Connection states, each named in R.array.connection_states
	public static final int PREPARING = 0;
	public static final int AUTHENTICATING = 1;
	public static final int CONFIGURING = 2;
	public static final int DISCONNECTING = 3;
	public static final int CONNECTING = 4;
	public static final int CONNECTED = 5;
	public static final int DISCONNECTED = 6;

	final ArrayList<VPNConnector> mConnectors = new ArrayList<VPNConnector>();
	/**
	 * Each counter has a single writer thread (receive loop or interface reader) and is read from
	 * connectors on the main thread.
	 */
	volatile long mBytesIn = 0;
	volatile long mBytesOut = 0;

	private final IBinder mBinder = new LocalBinder();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final VPNLog mLog = new VPNLog();
	private int mConnectionState = DISCONNECTED;
	private Thread mThread;
	/**
	 * Kept so closeTunnel can close the socket from the main thread, which makes the blocked read
	 * in runTunnel throw and end the loop.
	 */
	private volatile Socket mSocket;
	private volatile ParcelFileDescriptor mTun;
	/**
	 * Set before stopVPN closes the socket, so the exception that follows is not reported to the
	 * user as a failure.
	 */
	private volatile boolean mStopping;
	// The reason the last attempt failed, until the user has seen it
	private String mDialogMessage;
	private AlertDialog mDialog;

	public class LocalBinder extends Binder {
		public OpenVpnService getService() {
			return OpenVpnService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The platform binds with the VpnService interface action and must get the base binder;
		// every other bind gets the in-process LocalBinder.
		if (SERVICE_INTERFACE.equals(intent.getAction()))
			return super.onBind(intent);
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A start while a tunnel thread is still running is ignored, so there is one tunnel at a
		// time.
		if (mThread != null && mThread.isAlive())
			return START_NOT_STICKY;
		mStopping = false;
		mBytesIn = 0;
		mBytesOut = 0;
		setState(PREPARING);
		log("Starting profile " + intent.getStringExtra(getPackageName() + ".UUID"));
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				runTunnel();
			}
		}, "VPN");
		mThread.start();
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		stopVPN();
		super.onDestroy();
	}

	private void runTunnel() {
		Pref pref = Pref.getShareIns();
		String host = pref.getServerAddress();
		int port = getResources().getInteger(R.integer.vpn_port);
		try {
			setState(CONNECTING);
			log("Connecting to " + host + ":" + port);
			Socket socket = new Socket();
			mSocket = socket;
			// Protecting the socket before connecting keeps the gateway traffic outside the tunnel
			// it is about to carry.
			protect(socket);
			socket.connect(new InetSocketAddress(host, port), 10000);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));

			setState(AUTHENTICATING);
			log("Signing in as " + pref.getVPNUsername());
			// writeUTF sends a 2-byte length and modified UTF-8 bytes; the reply is read the same
			// way by readUTF.
			out.writeUTF(pref.getVPNUsername());
			out.writeUTF(pref.getVPNPassword());
			out.flush();
			// "OK <address>/<prefix length>", or the reason the gateway refused
			String reply = in.readUTF();
			// Any other reply becomes the exception message, which reaches the user's dialog, e.g.
			// "Login refused for alice".
			if (!reply.startsWith("OK "))
				throw new IOException(reply);

			setState(CONFIGURING);
			String[] address = reply.substring(3).split("/");
			log("Tunnel address " + reply.substring(3));
			ParcelFileDescriptor tun = new Builder().setSession(host)
					.addAddress(address[0], Integer.parseInt(address[1]))
					.addRoute("0.0.0.0", 0)
					.establish();
			if (tun == null)
				throw new IOException("The VPN interface could not be set up");
			// mTun is set before the interface reader starts, because that reader runs only while
			// mTun is still this same descriptor.
			mTun = tun;
			setState(CONNECTED);
			log("Connected");

			sendFromTun(tun, out);
			FileOutputStream toTun = new FileOutputStream(tun.getFileDescriptor());
			byte[] packet = new byte[32767];
			while (true) {
				// Each frame is a 2-byte length, then that many bytes, written to the interface as
				// one packet; the loop ends only by an exception.
				int length = in.readUnsignedShort();
				in.readFully(packet, 0, length);
				toTun.write(packet, 0, length);
				mBytesIn += length;
			}
		} catch (Exception e) {
			// A failure during a stop is expected and silent; otherwise the reason is handed to
			// the main thread for startActiveDialog.
			if (!mStopping) {
				final String reason = e.getMessage() != null ? e.getMessage() : e.toString();
				log("Connection failed: " + reason);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mDialogMessage = reason;
					}
				});
			}
		} finally {
			// Runs after success, failure and stop alike, so every run ends with the resources
			// closed and the state at DISCONNECTED.
			closeTunnel();
			log("Disconnected");
			setState(DISCONNECTED);
		}
	}

	// Reads the interface in its own thread; a read that finds no packet waits a little.
	private void sendFromTun(final ParcelFileDescriptor tun, final DataOutputStream out) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				FileInputStream fromTun = new FileInputStream(tun.getFileDescriptor());
				byte[] packet = new byte[32767];
				try {
					// Clearing or replacing mTun in closeTunnel ends this loop; a read of 0 or
					// less sleeps 100 ms instead of spinning.
					while (mTun == tun) {
						int length = fromTun.read(packet);
						if (length > 0) {
							// The buffer holds at most 32767 bytes, so the length always fits the
							// positive range of the 2-byte field.
							out.writeShort(length);
							out.write(packet, 0, length);
							out.flush();
							mBytesOut += length;
						} else {
							Thread.sleep(100);
						}
					}
				} catch (IOException | InterruptedException e) {
					// the tunnel has closed
				}
			}
		}, "VPN interface").start();
	}

	private void closeTunnel() {
		ParcelFileDescriptor tun = mTun;
		// mTun is cleared before closing, so the interface reader sees the change and stops.
		mTun = null;
		try {
			if (tun != null)
				tun.close();
			if (mSocket != null)
				mSocket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	private void setState(final int state) {
		// Posted, not applied directly, because runTunnel calls this from the worker thread; posts
		// keep their order, so connectors see states in sequence.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mConnectionState = state;
				notifyConnectors();
			}
		});
	}

	private void log(final String text) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mLog.add(text);
				notifyConnectors();
			}
		});
	}

	private void notifyConnectors() {
		// Iterates a copy so a connector may unbind (and leave mConnectors) inside its onUpdate.
		for (VPNConnector connector : new ArrayList<VPNConnector>(mConnectors))
			connector.onUpdate(this);
	}

	public int getConnectionState() {
		return mConnectionState;
	}

	public String getConnectionStateName() {
		return getResources().getStringArray(R.array.connection_states)[mConnectionState];
	}

	public void stopVPN() {
		// With no live tunnel thread there is nothing to stop, and no DISCONNECTING state is
		// shown.
		if (mThread == null || !mThread.isAlive())
			return;
		mStopping = true;
		setState(DISCONNECTING);
		log("Stopping");
		closeTunnel();
	}

	public void clearLog() {
		mLog.clear();
		notifyConnectors();
	}

	public VPNLog.LogArrayAdapter getArrayAdapter(Context context) {
		return mLog.new LogArrayAdapter(context);
	}

	/**
	 * Shows the pending message, if any, on this activity. Closing it by the user drops the
	 * message; stopActiveDialog only takes it off the screen, so it shows again on the next call.
	 */
	public void startActiveDialog(Context context) {
		if (mDialogMessage == null || mDialog != null)
			return;
		final AlertDialog dialog = new AlertDialog.Builder(context)
				.setMessage(mDialogMessage)
				.setPositiveButton(android.R.string.ok, null)
				.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				// stopActiveDialog clears mDialog before dismissing, so this check fails there and
				// the message is kept; only a user dismissal clears it.
				if (mDialog == dialog) {
					mDialog = null;
					mDialogMessage = null;
				}
			}
		});
		mDialog = dialog;
		dialog.show();
	}

	void stopActiveDialog() {
		AlertDialog dialog = mDialog;
		mDialog = null;
		if (dialog != null)
			dialog.dismiss();
	}
}
