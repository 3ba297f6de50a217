package app;

import android.view.View;
import android.widget.EditText;

import app.gui.ConnectActivity;
import app.gui.MainActivity;
import app.openconnect.core.OpenVpnService;
import app.utils.Pref;

import com.phxvpn.app.R;

import host.Host;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

/** Runs the app as the start command does, with a fresh process's statics. */
@RunWith(RobolectricTestRunner.class)
public abstract class Hosted {
	protected Host host;

	@Before
	public void restart() throws Exception {
		ReflectionHelpers.setStaticField(Pref.class, "sInstance", null);
		OpenVpnService.mServerItems = new ArrayList<>();
		OpenVpnService.mCurrentServer = -1;
		host = new Host();
	}

	protected <T extends View> T view(int id) {
		return host.top().findViewById(id);
	}

	protected void tap(int id) {
		view(id).performClick();
		host.settle();
	}

	/** Fills the sign-in form shown by MainActivity and sends it. */
	protected void signIn(String user, String password) {
		((EditText) view(R.id.edUsername)).setText(user);
		((EditText) view(R.id.edPassword)).setText(password);
		tap(R.id.btnSignIn);
	}

	/** From a first start to ConnectActivity. */
	protected ConnectActivity signedIn() {
		host.start(MainActivity.class);
		tap(R.id.btnNext);
		signIn("alice", "wonderland");
		host.until(() -> host.top() instanceof ConnectActivity);
		return (ConnectActivity) host.top();
	}
}
