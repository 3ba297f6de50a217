package app.openconnect.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.format.Formatter;

/**
 * Binds to OpenVpnService. onUpdate runs on the main thread on binding and whenever the service's
 * state or log changes, until unbind.
 */
public abstract class VPNConnector {
	public OpenVpnService service;
	private final Context mContext;

	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = ((OpenVpnService.LocalBinder) binder).getService();
			service.mConnectors.add(VPNConnector.this);
			onUpdate(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	// With activityContext the binding is made through the application context.
	public VPNConnector(Context ctx, boolean activityContext) {
		mContext = activityContext ? ctx.getApplicationContext() : ctx;
		mContext.bindService(new Intent(mContext, OpenVpnService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	public abstract void onUpdate(OpenVpnService service);

	public void unbind() {
		if (service != null)
			service.mConnectors.remove(this);
		mContext.unbindService(mConnection);
		service = null;
	}

	public void stopActiveDialog() {
		if (service != null)
			service.stopActiveDialog();
	}

	public String getByteCountSummary() {
		return "in " + Formatter.formatFileSize(mContext, service.mBytesIn) + ", out "
				+ Formatter.formatFileSize(mContext, service.mBytesOut);
	}
}
