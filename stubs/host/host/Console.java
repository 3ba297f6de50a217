/*
 * Runs as a JUnit test so that Robolectric can set up Android, and main launches that test and
 * exits with 0 only if it passed. Each input line splits into at most three words: a verb, a
 * view's id name, and an argument. The id name is looked up first among the app's ids and then
 * among android's, and the view is sought in the showing dialog, if there is one, or else in the
 * top activity. A failing command prints after "!" without ending the loop. After each command the
 * host settles and the screen is printed again, with any new toast and any intents meant for other
 * apps.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.gui.MainActivity;
import app.gui.ProgressCircle;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The app for a person at a terminal: it opens MainActivity under Robolectric, prints what is
 * showing after each step and takes lines such as "tap btnNext", "type edUsername alice",
 * "tap listServer 2", "longtap prgConnect", "back" or "quit".
 */
@RunWith(RobolectricTestRunner.class)
public class Console {
	private int toasts = 0;

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Console.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		Host host = new Host();
		host.start(MainActivity.class);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		show(host);
		for (String line; host.top() != null && (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
			try {
				command(host, line.trim().split("\\s+", 3));
			} catch (RuntimeException e) {
				System.out.println("! " + e.getMessage());
			}
			host.settle();
			show(host);
		}
	}

	private static Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	private static void command(Host host, String[] words) {
		Dialog dialog = dialog();
		if (words[0].equals("back")) {
			if (dialog != null)
				dialog.onBackPressed();
			else
				host.top().onBackPressed();
			return;
		}
		if (words.length < 2)
			return;
		View root = (dialog != null ? dialog.getWindow() : host.top().getWindow()).getDecorView();
		int id = host.app.getResources().getIdentifier(words[1], "id", host.app.getPackageName());
		View view = root.findViewById(id != 0 ? id : host.app.getResources().getIdentifier(words[1], "id", "android"));
		if (view == null || !view.isShown())
			throw new IllegalArgumentException("no " + words[1] + " showing");
		if (!view.isEnabled())
			throw new IllegalArgumentException(words[1] + " is disabled");
		if (words[0].equals("type")) {
			((EditText) view).setText(words.length > 2 ? words[2] : "");
		} else if (view instanceof AdapterView && words.length > 2) {
			AdapterView<?> list = (AdapterView<?>) view;
			int row = Integer.parseInt(words[2]);
			View item = list.getAdapter().getView(row, null, list);
			if (words[0].equals("longtap"))
				list.getOnItemLongClickListener().onItemLongClick(list, item, row, row);
			else
				list.performItemClick(item, row, row);
		} else if (words[0].equals("longtap")) {
			view.performLongClick();
		} else if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned) {
			Spanned text = (Spanned) ((TextView) view).getText();
			for (URLSpan link : text.getSpans(0, text.length(), URLSpan.class))
				link.onClick(view);
		} else {
			view.performClick();
		}
	}

	private void show(Host host) {
		Activity top = host.top();
		System.out.println("== " + (top == null ? "the app has closed" : top.getClass().getSimpleName()));
		if (top != null)
			dump(top.getWindow().getDecorView(), "  ");
		Dialog dialog = dialog();
		if (dialog != null) {
			System.out.println("== dialog");
			dump(dialog.getWindow().getDecorView(), "  ");
		}
		// Robolectric keeps only the latest toast's text.
		if (toasts < ShadowToast.shownToastCount())
			System.out.println("== toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
		toasts = ShadowToast.shownToastCount();
		for (Intent intent : host.elsewhere)
			System.out.println("== asks another app for " + intent.getAction() + " " + intent.getData());
		host.elsewhere.clear();
		System.out.print("> ");
		System.out.flush();
	}

	private static void dump(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		String what = describe(view);
		if (what != null) {
			String name = resourceId(view) ? view.getResources().getResourceEntryName(view.getId()) + " " : "";
			System.out.println(indent + name + what + (view.isEnabled() ? "" : " (disabled)"));
		}
		if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int row = 0; row < list.getCount(); row++) {
				System.out.println(indent + "  row " + row + ":");
				dump(list.getAdapter().getView(row, null, list), indent + "    ");
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				dump(((ViewGroup) view).getChildAt(i), indent);
		}
	}

	// The framework's ids start 0x01, the app's 0x7f; rows may carry their position as id.
	private static boolean resourceId(View view) {
		return view.getId() >>> 24 == 0x01 || view.getId() >>> 24 == 0x7f;
	}

	private static String describe(View view) {
		if (view instanceof ProgressCircle)
			return "circle \"" + ((TextView) view).getText() + "\" at "
					+ Math.round(100 * (float) ReflectionHelpers.getField(view, "mSweepAngle")) + "%";
		if (view instanceof CompoundButton)
			return (((CompoundButton) view).isChecked() ? "[x] \"" : "[ ] \"") + ((TextView) view).getText() + "\"";
		if (view instanceof TextView)
			return "\"" + ((TextView) view).getText() + "\"";
		if (view instanceof ProgressBar)
			return "progress " + ((ProgressBar) view).getProgress() + " of " + ((ProgressBar) view).getMax();
		if (view instanceof ImageView) {
			Drawable image = ((ImageView) view).getDrawable() != null ? ((ImageView) view).getDrawable() : view.getBackground();
			int res = image == null ? 0 : shadowOf(image).getCreatedFromResId();
			return res > 0 ? "image " + view.getResources().getResourceEntryName(res) : null;
		}
		if (view instanceof AdapterView)
			return "list";
		// the app's other views, such as a layer or a row that takes taps
		return view.getId() >>> 24 == 0x7f ? (view.hasOnClickListeners() ? "tappable" : "layer") : null;
	}
}
