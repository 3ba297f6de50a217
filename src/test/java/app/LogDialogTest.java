/*
 * Opens the log window by a long press on the connect circle, both idle and connected. It checks
 * the state and byte line, the timed rows from the service's log, the clear button, and copying a
 * row to the clipboard.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.gui.ConnectActivity;
import app.gui.LogDialog;
import app.openconnect.core.OpenVpnService;

import com.phxvpn.app.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LogDialogTest extends Hosted {
	private ConnectActivity connect;

	private Dialog open() {
		connect.prgConnect.performLongClick();
		host.settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof LogDialog && dialog.isShowing());
		return dialog;
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private Dialog openConnected() {
		connect = signedIn();
		connect.prgConnect.performClick();
		host.until(() -> host.service.getConnectionState() == OpenVpnService.CONNECTED);
		host.settle();
		return open();
	}

	@Test
	public void windowShowsTheStateBytesAndTimedRowsAndCloses() {
		connect = signedIn();
		Dialog idle = open();
		// With no tunnel, the speed line holds only the state name, without byte counts.
		assertEquals("Disconnected", text(idle, R.id.speed));
		idle.findViewById(R.id.btnClose).performClick();
		host.settle();
		assertFalse(idle.isShowing());

		Dialog dialog = openConnected();
		// Connected, the line adds the connector's byte summary; no packets have crossed yet, so
		// both counts are 0 B.
		assertEquals("Connected - in 0 B, out 0 B", text(dialog, R.id.speed));
		ListView list = dialog.findViewById(android.R.id.list);
		// A start logs five lines in order: starting profile, connecting to, signing in as, tunnel
		// address, connected.
		assertEquals(5, list.getCount());
		// The adapter's default "short" format puts HH:mm:ss before each text.
		assertTrue(list.getAdapter().getItem(0).toString().matches("\\d\\d:\\d\\d:\\d\\d Starting profile .+"));
		assertTrue(list.getAdapter().getItem(4).toString().matches("\\d\\d:\\d\\d:\\d\\d Connected"));
	}

	@Test
	public void clearEmptiesTheLog() {
		Dialog dialog = openConnected();
		// Clear empties the service's log, and the adapter's change notice shrinks the list to
		// zero rows.
		dialog.findViewById(R.id.btnClear).performClick();
		host.settle();
		assertEquals(0, ((ListView) dialog.findViewById(android.R.id.list)).getCount());
	}

	@Test
	public void longPressOnARowCopiesIt() {
		ListView list = openConnected().findViewById(android.R.id.list);
		TextView row = (TextView) list.getAdapter().getView(1, null, list);
		AdapterView.OnItemLongClickListener listener = list.getOnItemLongClickListener();
		assertTrue(listener.onItemLongClick(list, row, 1, 1));
		ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copied text is the row as shown, timestamp included.
		assertEquals(row.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(host.app.getString(R.string.copied_entry), ShadowToast.getTextOfLatestToast());
	}
}
