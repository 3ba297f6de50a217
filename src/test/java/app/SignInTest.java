/*
 * Tests that drive the app's sign-in screens under Robolectric, using the host inherited from
 * Hosted to start MainActivity, run it until it settles and read the front activity. They cover
 * the loading layer on create, the first-run welcome page, a refused password and a remembered
 * account that fills the form on the next run.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import app.gui.ConnectActivity;
import app.gui.MainActivity;
import app.gui.ProgressCircle;
import app.gui.SignInActivity;

import com.phxvpn.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SignInTest extends Hosted {

	@Test
	public void mainActivityOpensWithItsLayoutAndLoadingCircle() {
		// Only create() runs, so the loading layer is checked before the activity starts or
		// resumes.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
		ProgressCircle circle = main.findViewById(R.id.prgLoading);
		assertEquals("Loading", circle.getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.frmLoading).getVisibility());
	}

	@Test
	public void firstRunShowsTheWelcomeAndNextShowsTheForm() {
		host.start(MainActivity.class);
		// After settling, the front activity is SignInActivity rather than the MainActivity that
		// was started.
		assertTrue(host.top() instanceof SignInActivity);
		assertEquals(View.VISIBLE, view(R.id.frmWelcome).getVisibility());
		assertEquals(View.GONE, view(R.id.lnLogin).getVisibility());
		tap(R.id.btnNext);
		assertEquals(View.GONE, view(R.id.frmWelcome).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.lnLogin).getVisibility());
	}

	@Test
	public void wrongPasswordShowsTheServiceReasonAndEnablesTheForm() {
		host.start(MainActivity.class);
		tap(R.id.btnNext);
		signIn("alice", "nope");
		assertEquals("Wrong password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(host.top() instanceof SignInActivity);
		assertTrue(view(R.id.btnSignIn).isEnabled() && view(R.id.edUsername).isEnabled() && view(R.id.edPassword).isEnabled());
	}

	@Test
	public void rememberedAccountFillsTheFormNextTime() throws Exception {
		host.start(MainActivity.class);
		tap(R.id.btnNext);
		tap(R.id.chkRememberme);
		signIn("alice", "wonderland");
		// Reaching ConnectActivity takes background work, so the test polls with until, which
		// fails after ten seconds, instead of asserting at once.
		host.until(() -> host.top() instanceof ConnectActivity);
		tap(R.id.btnLogout);
		// A null top means that logging out finished every activity on the host's stack.
		assertEquals(null, host.top());

		// The second start follows restart(), so the filled fields and ticked box can only come
		// from what the app remembered.
		restart();
		host.start(MainActivity.class);
		assertEquals("alice", ((TextView) view(R.id.edUsername)).getText().toString());
		assertEquals("wonderland", ((TextView) view(R.id.edPassword)).getText().toString());
		assertTrue(((CheckBox) view(R.id.chkRememberme)).isChecked());
	}
}
