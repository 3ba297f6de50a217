/*
 * Drives ConnectActivity against the hosted service and gateway. It checks the circle, status text
 * and server picker through a start, a stop, a logout, refusals and failures. It also checks that
 * packets cross the tunnel both ways. Each test first signs in, then waits on host.until for a
 * service state and uses host.settle to run pending main-thread work.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.view.View;

import app.gui.ConnectActivity;
import app.openconnect.api.GrantPermissionsActivity;
import app.openconnect.core.OpenVpnService;
import app.openconnect.core.VPNConnector;
import app.utils.Pref;

import com.phxvpn.app.R;

import host.ShadowVpnBuilder;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConnectTest extends Hosted {
	private ConnectActivity connect;

	/** Each state the service reports, with the circle's text as the screen hears of it. */
	private List<String> watch() {
		List<String> seen = new ArrayList<>();
		// The connector binds through the application context, so it outlives the activity and
		// gets every update until the test ends.
		new VPNConnector(host.app, false) {
			@Override
			public void onUpdate(OpenVpnService service) {
				// A connector is also called for each log line, so only the first update of a new
				// state is recorded, with the circle text at that moment.
				String state = service.getConnectionState() + " ";
				if (seen.isEmpty() || !seen.get(seen.size() - 1).startsWith(state))
					seen.add(state + connect.prgConnect.getText());
			}
		};
		host.settle();
		return seen;
	}

	private void connected() {
		connect = signedIn();
		connect.prgConnect.performClick();
		host.until(() -> host.service.getConnectionState() == OpenVpnService.CONNECTED);
		host.settle();
	}

	private void assertStoppedLook() {
		assertEquals("Connect", connect.prgConnect.getText().toString());
		assertTrue(connect.prgConnect.isEnabled());
		assertFalse(connect.prgConnect.mbChecked);
		assertTrue(connect.layoutSlServer.isEnabled());
		assertEquals(View.GONE, connect.layoutSlSDisable.getVisibility());
	}

	@Test
	public void tapConnectsAndTapAgainDisconnects() {
		connect = signedIn();
		List<String> seen = watch();
		connect.prgConnect.performClick();
		assertEquals("Setting up", connect.txtVpnStatus.getText().toString());
		assertFalse(connect.prgConnect.isEnabled());
		host.until(() -> host.service.getConnectionState() == OpenVpnService.CONNECTED);
		host.settle();
		// Binding reports DISCONNECTED (6) first, then PREPARING, CONNECTING, AUTHENTICATING,
		// CONFIGURING and CONNECTED; the circle text lags by one update because the screen changes
		// as it hears each state.
		assertEquals(Arrays.asList("6 Connect", "0 Connect", "4 Connect", "1 Connecting", "2 Connecting", "5 Connecting"), seen);
		assertEquals("Connected", connect.prgConnect.getText().toString());
		// The circle carries an icon only while connected; it is checked again for null after the
		// stop.
		assertNotNull(ReflectionHelpers.getField(connect.prgConnect, "icon"));
		assertFalse(connect.layoutSlServer.isEnabled());
		assertEquals(View.VISIBLE, connect.layoutSlSDisable.getVisibility());

		connect.prgConnect.performClick();
		host.until(() -> host.service.getConnectionState() == OpenVpnService.DISCONNECTED);
		host.settle();
		// The six start entries fill indices 0 to 5, so the stop's DISCONNECTING (3) and
		// DISCONNECTED (6) are entries 6 and 7.
		assertEquals(Arrays.asList("3 Connected", "6 Connected"), seen.subList(6, 8));
		assertStoppedLook();
		assertNull(ReflectionHelpers.getField(connect.prgConnect, "icon"));
	}

	@Test
	public void logoutStopsTheTunnelAndClosesTheScreen() {
		connected();
		// Right after a resume the service is not bound yet: taps then change nothing.
		ReflectionHelpers.callInstanceMethod(connect, "onPause");
		ReflectionHelpers.callInstanceMethod(connect, "onResume");
		connect.prgConnect.performClick();
		connect.btnLogout.performClick();
		host.settle();
		// The first logout tap came while unbound, so the screen stays on top and the tunnel stays
		// connected.
		assertEquals(connect, host.top());
		assertEquals(OpenVpnService.CONNECTED, host.service.getConnectionState());

		// Now bound, logout stops the tunnel and closes the screen, leaving no activity on top.
		connect.btnLogout.performClick();
		host.until(() -> host.service.getConnectionState() == OpenVpnService.DISCONNECTED);
		host.settle();
		assertNull(host.top());
	}

	@Test
	public void noServerOrNoAddressStartsNothingAndLeavesTheCircleReady() {
		connect = signedIn();
		// An index of -1 means no chosen server; an empty address in the chosen server is the
		// second case that must not start.
		OpenVpnService.mCurrentServer = -1;
		connect.prgConnect.performClick();
		host.settle();
		assertStoppedLook();
		OpenVpnService.mCurrentServer = 0;
		OpenVpnService.mServerItems.get(0).ip = "";
		connect.prgConnect.performClick();
		host.settle();
		assertStoppedLook();
		assertEquals(connect, host.top());
	}

	@Test
	public void closingWhileConnectingLeavesNoAnimationBehind() throws Exception {
		connect = signedIn();
		// This gateway takes the connection and never answers, so the start waits at signing in.
		int port = host.app.getResources().getInteger(R.integer.vpn_port);
		// The listener's backlog accepts the connection, but nothing reads or writes, so readUTF
		// waits and the circle stays at "Connecting".
		try (ServerSocket silent = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.6"))) {
			OpenVpnService.mServerItems.get(0).ip = "127.0.0.6";
			connect.prgConnect.performClick();
			host.until(() -> connect.prgConnect.getText().toString().equals("Connecting"));
			connect.onBackPressed();
			host.settle();
			assertNull(host.top());
			Handler handler = ReflectionHelpers.getField(connect.prgConnect, "mIndeterminateHandler");
			// After closing the screen, no indeterminate-progress callback may stay queued on the
			// circle's handler.
			assertFalse(handler.hasCallbacks(ReflectionHelpers.getField(connect.prgConnect, "indeterminateProgress")));
		}
		// Once the listener is closed, the blocked start still ends at DISCONNECTED.
		host.until(() -> host.service.getConnectionState() == OpenVpnService.DISCONNECTED);
	}

	@Test
	public void failedStartsEndDisconnectedWithTheReason() {
		connect = signedIn();
		// London is offline: nothing answers at its address.
		OpenVpnService.mCurrentServer = 3;
		connect.prgConnect.performClick();
		host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		host.settle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The socket connect fails, and its exception message becomes the dialog text through
		// runTunnel's catch.
		assertEquals("Connection refused", shadowOf(dialog).getMessage().toString());
		assertEquals("Disconnected", connect.txtVpnStatus.getText().toString());
		assertStoppedLook();

		// Closed by the user, it stays closed; the gateway's refusal is the next reason.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		OpenVpnService.mCurrentServer = 0;
		// A wrong password makes the gateway reply something other than "OK ", and runTunnel shows
		// that reply as the reason.
		Pref.getShareIns().setVPNPassword("stale");
		connect.prgConnect.performClick();
		host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
		host.settle();
		// The first dialog was closed by the user, so it does not return; only the new reason is
		// shown.
		assertFalse(dialog.isShowing());
		assertEquals("Login refused for alice", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertStoppedLook();
	}

	@Test
	public void refusedConsentStartsNothing() {
		connect = signedIn();
		// A non-null prepare result makes GrantPermissionsActivity ask for consent instead of
		// starting the service at once.
		ShadowVpnService.setPrepareResult(new Intent("consent"));
		connect.prgConnect.performClick();
		host.settle();
		Activity grant = host.top();
		assertTrue(grant instanceof GrantPermissionsActivity);
		assertEquals("consent", host.elsewhere.get(0).getAction());
		// A cancelled consent finishes the activity without starting the service, so the log gets
		// no "Starting profile" line and stays empty.
		shadowOf(grant).callOnActivityResult(0, Activity.RESULT_CANCELED, null);
		host.settle();
		assertEquals(connect, host.top());
		assertEquals(0, host.service.getArrayAdapter(host.app).getCount());
		assertStoppedLook();
	}

	@Test
	public void packetsCrossTheTunnelBothWaysAndAreCounted() throws Exception {
		connected();
		// The address comes from the gateway's "OK address/prefix" reply, passed to addAddress.
		assertTrue(ShadowVpnBuilder.address.startsWith("10.8.0."));
		byte[] packet = "0123456789abcdefghij".getBytes("US-ASCII");
		// Appending to the fake device file gives the interface reader a 20-byte packet to send.
		Files.write(ShadowVpnBuilder.device.toPath(), packet, StandardOpenOption.APPEND);
		VPNConnector conn = new VPNConnector(host.app, false) {
			@Override
			public void onUpdate(OpenVpnService service) {
			}
		};
		// The fake gateway sends the packet back, so each direction counts 20 bytes, which
		// Formatter shows as "20 B".
		host.until(() -> conn.service != null && conn.getByteCountSummary().equals("in 20 B, out 20 B"));
		byte[] device = Files.readAllBytes(ShadowVpnBuilder.device.toPath());
		// The returned packet is written after the 20 bytes already in the file, so it starts at
		// offset 20.
		assertArrayEquals(packet, Arrays.copyOfRange(device, 20, device.length));
		host.service.stopVPN();
		host.until(() -> host.service.getConnectionState() == OpenVpnService.DISCONNECTED);
	}
}
