/*
 * Covers server loading and choice. Sign-in fills the static server list while a progress circle
 * advances. The chosen server shows on the connect screen and its index is saved in Pref as the
 * server id. The fastest-server pass runs while the welcome flag is set, and the parser and list
 * adapter get their own checks. Tests share OpenVpnService's static list and index, which Hosted
 * resets before each one.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.gui.ConnectActivity;
import app.gui.ListServerActivity;
import app.gui.MainActivity;
import app.gui.ProgressCircle;
import app.objectclass.ServerInfoItem;
import app.objectclass.ServerListAdapter;
import app.objectclass.ServerManager;
import app.openconnect.core.OpenVpnService;
import app.utils.Pref;

import com.phxvpn.app.R;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class ServersTest extends Hosted {

	private static float progress(ProgressCircle circle) {
		// The circle's drawn sweep, read reflectively, is the loading progress.
		return ReflectionHelpers.getField(circle, "mSweepAngle");
	}

	private void assertShows(String name, String address, int flag) {
		assertEquals(name, ((TextView) view(R.id.txtServerName)).getText().toString());
		// The view named txtCountry shows the server address.
		assertEquals(address, ((TextView) view(R.id.txtCountry)).getText().toString());
		assertEquals(flag, shadowOf(((ImageView) view(R.id.imgFlag)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void signInLoadsTheServersAndOpensConnectWithTheChosenOne() {
		MainActivity main = (MainActivity) host.start(MainActivity.class);
		tap(R.id.btnNext);
		((EditText) view(R.id.edUsername)).setText("alice");
		((EditText) view(R.id.edPassword)).setText("wonderland");
		view(R.id.btnSignIn).performClick();
		ProgressCircle circle = main.findViewById(R.id.prgLoading);
		// The circle first reaches 0.2 during loading and stands at 1 once ConnectActivity opens.
		host.until(() -> progress(circle) == 0.2f);
		host.until(() -> host.top() instanceof ConnectActivity);
		assertEquals(1f, progress(circle), 0f);
		assertEquals(4, OpenVpnService.mServerItems.size());
		assertShows("New York", "127.0.0.2", R.drawable.us);
	}

	@Test
	public void chosenServerShowsOnConnectAndStaysAcrossARestart() throws Exception {
		signedIn();
		tap(R.id.layoutSelectServer);
		assertTrue(host.top() instanceof ListServerActivity);
		ListView list = view(R.id.listServer);
		assertEquals(4, list.getCount());
		View row = list.getAdapter().getView(3, null, list);
		assertEquals("London", ((TextView) row.findViewById(R.id.txt_server_name)).getText().toString());
		assertEquals(R.drawable.uk, shadowOf(row.findViewById(R.id.img_server_icon).getBackground()).getCreatedFromResId());

		// Row 2 is Tokyo; choosing it returns to the connect screen and saves "2" as the server
		// id.
		list.performItemClick(null, 2, 2);
		host.settle();
		assertTrue(host.top() instanceof ConnectActivity);
		assertShows("Tokyo", "127.0.0.4", R.drawable.jp);
		assertEquals("2", Pref.getShareIns().getServerId());

		// restart clears the Pref instance and static list, but the stored preferences remain, so
		// the saved id selects Tokyo again after sign-in.
		restart();
		host.start(MainActivity.class);
		signIn("alice", "wonderland");
		host.until(() -> host.top() instanceof ConnectActivity);
		assertShows("Tokyo", "127.0.0.4", R.drawable.jp);
	}

	@Test
	public void fastestServerPassRunsWhileTheWelcomeFlagIsSetAndKeepsItsPick() {
		MainActivity main = (MainActivity) host.start(MainActivity.class);
		tap(R.id.btnNext);
		// Set after the first welcome step, so this sign-in runs the ping pass and its progress
		// dialog.
		Pref.getShareIns().setShowWelcome(true);
		signIn("alice", "wonderland");
		host.until(() -> main.mProgressDialog != null && !main.mProgressDialog.isShowing());
		host.settle();

		// The pick follows the rule written in CheckServerPingTime: a ping of 0 failed.
		long best = 0;
		int pick = 0;
		for (int i = 0; i < OpenVpnService.mServerItems.size(); i++) {
			long ping = OpenVpnService.mServerItems.get(i).pingTime;
			// A best of 0 takes the current server, and later ones replace it only with a smaller
			// positive ping; e.g. pings 0, 30, 20, 0 pick index 2.
			if (best == 0 || (ping > 0 && ping < best)) {
				best = ping;
				pick = i;
			}
		}
		// The dialog's maximum equals the four servers pinged, and the pick is both the current
		// index and the saved id.
		assertEquals(4, main.mProgressDialog.getMax());
		assertEquals(pick, OpenVpnService.mCurrentServer);
		assertEquals(String.valueOf(pick), Pref.getShareIns().getServerId());
		assertSame(main, host.top());
		assertEquals(View.GONE, main.findViewById(R.id.frmLoading).getVisibility());
	}

	@Test
	public void parsingSkipsShortLinesAndSelectsTheSavedServer() {
		StringBuffer err = new StringBuffer();
		// Empty data gives no servers and a false result.
		assertFalse(ServerManager.parseServerItems("", err, ""));
		String data = "us,New York,127.0.0.2,1\nbroken\nDE,Frankfurt,127.0.0.3";
		// The short "broken" line is skipped, leaving two servers; saved id "1" selects Frankfurt
		// at index 1.
		assertTrue(ServerManager.parseServerItems(data, err, "1"));
		assertEquals(2, OpenVpnService.mServerItems.size());
		ServerInfoItem item = ServerManager.getCurrServerItem();
		assertEquals("1", item.id);
		assertEquals("Frankfurt", item.name);
		// A line without a fourth field gives online "0"; the flag lookup finds "DE" as de and
		// falls back to gen for an unknown code.
		assertEquals("0", item.online);
		assertEquals(R.drawable.de, (int) ServerManager.GetFlag(item.country_flag));
		assertEquals(R.drawable.gen, (int) ServerManager.GetFlag("xx"));

		assertTrue(ServerManager.parseServerItems(data, err, ""));
		// With no saved id, the first server is chosen.
		assertEquals(0, OpenVpnService.mCurrentServer);
	}

	@Test
	public void listAdapterStaysInBounds() {
		ServerListAdapter adapter = new ServerListAdapter(host.app);
		// A null list counts as empty, and getItem returns null rather than throwing.
		OpenVpnService.mServerItems = null;
		assertEquals(0, adapter.getCount());
		assertNull(adapter.getItem(0));

		ServerManager.parseServerItems("us,New York,127.0.0.2\nde,Frankfurt,127.0.0.3", new StringBuffer(), "");
		// Indices below 0 or at the size are out of bounds and give null; index 1 returns the
		// list's own item.
		assertNull(adapter.getItem(-1));
		assertNull(adapter.getItem(2));
		assertSame(OpenVpnService.mServerItems.get(1), adapter.getItem(1));
	}
}
