/*
 * Shows the VPN service's log in a list under a status line holding the connection state's name
 * and, while connected, a byte count summary. onCreate inflates the layout and wires the close
 * button, the clear button and long-press copying. It then calls updateUI once with the
 * connector's current service. updateUI takes the service's log adapter the first time it sees a
 * service and reuses it afterwards.
 */
package app.gui;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import app.openconnect.core.OpenVpnService;
import app.openconnect.core.VPNConnector;
import app.openconnect.core.VPNLog;
import app.utils.Pref;

import com.phxvpn.app.R;

public class LogDialog extends Dialog {

	/**
	 * Connector whose service field supplies the connection state, the log adapter and clearLog.
	 * That field may be null when no service is bound.
	 */
	private VPNConnector mConn;
	private Button btnClose = null;
	private Button btnClear = null;
	private ListView mLogView;
	private VPNLog.LogArrayAdapter mLogAdapter;
	private TextView mSpeedView;
	private Context parentContext;
	public static final String TAG = "WorldVPN OPENCN";

	public LogDialog(@NonNull Context context, VPNConnector conn) {
		super(context);
		mConn = conn;
		parentContext = context;
	}

	/**
	 * Does nothing when service is null. The state number is used directly as an index into the
	 * connection_states string array, so every state the service reports must have an entry there.
	 */
	private synchronized void updateUI(OpenVpnService service) {
		if (service != null) {
			StringBuilder s = new StringBuilder();
			int connState = service.getConnectionState();
			// the byte count summary is only appended while CONNECTED
			if (connState == OpenVpnService.CONNECTED) {
				s.append(" - ").append(mConn.getByteCountSummary());
			}
			String[] connStates = parentContext.getResources().getStringArray(R.array.connection_states);
			String connStateName = connStates[connState];
			mSpeedView.setText(connStateName + s.toString());

			// The adapter is taken from the service only once. Later calls just refresh the status
			// text and the time format.
			if (mLogAdapter == null) {
				mLogAdapter = service.getArrayAdapter(parentContext);
				mLogView.setAdapter(mLogAdapter);
				// Selecting position getCount() scrolls the list to the newest entry when the
				// dialog first opens.
				mLogView.setSelection(mLogAdapter.getCount());
			}
			// The timestamp format is read from preferences on each call, with "short" as the
			// default.
			mLogAdapter.setTimeFormat(Pref.getShareIns().getCustomString("timestamp_format", "short"));
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logwindow);

		btnClose = findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		btnClear = findViewById(R.id.btnClear);
		btnClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a bound service the button does nothing.
				if (mConn.service != null)
					mConn.service.clearLog();
			}
		});
		mLogView = findViewById(android.R.id.list);

		mLogView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long rowId) {

				ClipboardManager clipBoard = (ClipboardManager) parentContext.getSystemService(Context.CLIPBOARD_SERVICE);
				// Casts the row view to TextView, so this relies on the adapter's rows being plain
				// TextViews.
				ClipData clip = ClipData.newPlainText("Log Entry", ((TextView) view).getText());
				clipBoard.setPrimaryClip(clip);
				Toast.makeText(parentContext, R.string.copied_entry, Toast.LENGTH_SHORT).show();
				// Returning true consumes the long press, so no click is delivered for it.
				return true;
			}
		});
		mSpeedView = findViewById(R.id.speed);
		// Must come after mLogView and mSpeedView are looked up, since updateUI writes to both.
		updateUI(mConn.service);
	}
}
