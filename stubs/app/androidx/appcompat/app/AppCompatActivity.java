package androidx.appcompat.app;

import android.app.Activity;

/**
 * Stand-in for AndroidX AppCompat's AppCompatActivity, which is served only as an AAR that Maven
 * can't put on a class path. The app calls only Activity members through it.
 */
public class AppCompatActivity extends Activity {
}
