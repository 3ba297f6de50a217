package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;

import app.openconnect.core.OpenVpnService;

import com.phxvpn.app.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowVpnService;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * The Android host's part, played under Robolectric for the console and the tests: it starts the
 * provider's stand-in, starts each activity the app asks for over the one in front (which it
 * pauses), finishes what the app finishes and hands its result back, binds OpenVpnService and
 * delivers its starts, and runs the main looper while background work goes on.
 */
public class Host {
	public final Application app = RuntimeEnvironment.getApplication();
	public final OpenVpnService service;
	/** Intents for other apps (a browser for a link, say), which this host doesn't have */
	public final List<Intent> elsewhere = new ArrayList<>();
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<Integer> requestCodes = new ArrayList<>();
	private int startId = 0;

	public Host() throws IOException {
		Provider.start(Uri.parse(app.getString(R.string.account_service_url)).getPort(),
				app.getResources().getInteger(R.integer.vpn_port));
		// Frames wait for the clock, which each pass moves on by as long as a pass waits.
		ShadowChoreographer.setPaused(true);
		// The user has let this app run a VPN before, so the system asks no more.
		ShadowVpnService.setPrepareResult(null);
		service = Robolectric.buildService(OpenVpnService.class).create().get();
		Intent bind = new Intent(app, OpenVpnService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Starts the activity, runs until things settle, and returns it. */
	public Activity start(Class<? extends Activity> activity) {
		open(new Intent(app, activity), -1);
		Activity started = top();
		settle();
		return started;
	}

	private void open(Intent intent, int requestCode) {
		Class<? extends Activity> activity;
		try {
			activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException | NullPointerException e) {
			elsewhere.add(intent);
			return;
		}
		if (top() != null)
			stack.get(stack.size() - 1).pause();
		stack.add(Robolectric.buildActivity(activity, intent).setup());
		requestCodes.add(requestCode);
	}

	/** One pass over what the app asked for; true if there was anything. */
	private boolean step() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		boolean busy = false;
		ShadowActivity.IntentForResult started;
		while (top() != null && (started = shadowOf(top()).getNextStartedActivityForResult()) != null) {
			open(started.intent, started.requestCode);
			busy = true;
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			Activity activity = stack.get(i).get();
			if (!activity.isFinishing())
				continue;
			busy = true;
			boolean front = activity == top();
			ActivityController<? extends Activity> finished = stack.remove(i);
			int requestCode = requestCodes.remove(i);
			(front ? finished.pause() : finished).stop().destroy();
			if (front && top() != null) {
				if (requestCode >= 0)
					shadowOf(top()).callOnActivityResult(requestCode, shadowOf(activity).getResultCode(),
							shadowOf(activity).getResultIntent());
				stack.get(stack.size() - 1).resume();
			}
		}
		// Robolectric lists each binding among the started services too; a start carries extras.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true)
			if (intent.getExtras() != null)
				service.onStartCommand(intent, 0, ++startId);
		return busy || ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0;
	}

	/** Runs until nothing has happened for a moment. */
	public void settle() {
		long quiet = System.currentTimeMillis();
		while (System.currentTimeMillis() - quiet < 300) {
			if (step())
				quiet = System.currentTimeMillis();
			pause();
		}
	}

	/** Runs until the condition holds; fails after ten seconds. */
	public void until(BooleanSupplier condition) {
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); pause()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			step();
		}
	}

	private static void pause() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
