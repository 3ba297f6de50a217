/*
 * Keeps the application context in a static field from onCreate, so code without a Context can
 * reach it.
 */
package app.gui;

import android.app.Application;
import android.content.Context;

public class App extends Application {
	private static Context sContext;

	@Override
	public void onCreate() {
		super.onCreate();
		sContext = getApplicationContext();
	}

	public static Context getAppContext() {
		return sContext;
	}
}
