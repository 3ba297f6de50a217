package app.openconnect.api;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import app.openconnect.core.OpenVpnService;

/**
 * Asks the user's consent to run a VPN, then starts the service with the profile named in the
 * "<package>.UUID" extra.
 */
public class GrantPermissionsActivity extends Activity {
	private String mUUID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUUID = getIntent().getStringExtra(getPackageName() + ".UUID");
		Intent consent = VpnService.prepare(this);
		if (consent != null)
			startActivityForResult(consent, 0);
		else
			onActivityResult(0, RESULT_OK, null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			Intent intent = new Intent(this, OpenVpnService.class);
			intent.putExtra(getPackageName() + ".UUID", mUUID);
			startService(intent);
		}
		finish();
	}
}
