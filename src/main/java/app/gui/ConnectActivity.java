/*
 * Runs the VPN connect screen: a progress circle that starts or stops the tunnel, a panel showing
 * the selected server, and a logout button. A VPNConnector made in onResume and unbound in onPause
 * passes each service report to updateUI. updateUI maps the connection state to one of three setUI
 * methods and remembers it in mConnectionState, so each change is drawn once. A start goes through
 * StartVPNService, which stores the server address in Pref and opens GrantPermissionsActivity with
 * a new VpnProfile's UUID. Tapping the server panel opens ListServerActivity, and the panel is
 * refilled on each resume.
 */
package app.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.objectclass.ServerInfoItem;
import app.objectclass.ServerManager;
import app.openconnect.VpnProfile;
import app.openconnect.api.GrantPermissionsActivity;
import app.openconnect.core.OpenVpnService;
import app.openconnect.core.VPNConnector;
import app.utils.Pref;

import com.phxvpn.app.R;

public class ConnectActivity extends Activity {
    /**
     * Holds the most recent instance. It is set in onCreate and cleared in that instance's
     * onDestroy.
     */
    public static Context gContextMain = null;
    /**
     * Its mbChecked flag tells whether the circle shows the started look rather than the stopped
     * one.
     */
    public ProgressCircle prgConnect = null;
    public TextView txtVpnStatus = null;
    public LinearLayout layoutSlServer = null;
    public LinearLayout layoutSlSDisable = null;
    public Button btnLogout = null;
    /**
     * Replaced on every onResume and unbound in onPause, so its service field is null until the
     * new binding reports in; the click handlers check it before use.
     */
    private VPNConnector mConn;
    /**
     * Last state drawn by updateUI. A start sets it to -1 so that the next DISCONNECTED report
     * differs from it and redraws.
     */
    private int mConnectionState = OpenVpnService.DISCONNECTED;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connect);
        overridePendingTransition(R.anim.side_left_in, R.anim.side_left_out);

        ConnectActivity.gContextMain = this;

        txtVpnStatus = findViewById(R.id.txtVpnStatus);
        txtVpnStatus.setText("");

        prgConnect = findViewById(R.id.prgConnect);
        // The setUI methods use 0 of this range for stopped, 50 for connecting and 100 for
        // connected.
        prgConnect.setRange(0, 100);
        prgConnect.setProgress(0);
        // Fills the server panel now; onResume fills it again after a choice on the list screen.
        setCurrServerToLayer();
        layoutSlServer = findViewById(R.id.layoutSelectServer);
        layoutSlServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowListServers();
            }
        });

        layoutSlSDisable = findViewById(R.id.llayoutDisable);

        btnLogout = findViewById(R.id.btnLogout);
        btnLogout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Until the service is bound again after a resume, the tap does nothing.
                if (mConn.service == null)
                    return;
                // Stops the tunnel and leaves the screen at once, without waiting for a
                // DISCONNECTED report.
                mConn.service.stopVPN();
                prgConnect.stopAnimation();
                finish();
            }
        });


        prgConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DISCONNECTED means no tunnel is up. A click can arrive before the service reports
                // the new state, so mbChecked may still be true here; that case is handled as a stop
                // request.
                if (mConnectionState == OpenVpnService.DISCONNECTED) {
                    if (prgConnect.mbChecked) {
                        if (mConn.service != null)
                            mConn.service.stopVPN();
                        prgConnect.stopAnimation();
                        return;
                    }

                    if (!StartVPNService()) {
                        // Nothing was started, so the look stays; the circle's own click
                        // handling turns this back to unchecked.
                        prgConnect.mbChecked = true;
                        return;
                    }
                    // Start look: server choice locked and setup text shown, circle spinning but
                    // disabled until a CONNECTED or DISCONNECTED report enables it again.
                    setUIForStartConnectVPN();
                    prgConnect.startAnimation();
                    prgConnect.setEnabled(false);
                    // The look is no longer the stopped one, so a report of DISCONNECTED restores
                    // it, also when the start failed or was refused while this screen was paused
                    // for the permission step.
                    mConnectionState = -1;
                    return;
                }

                // Any other state, including the -1 set after a start, counts as a stop request.
                // The circle stops at once and the later DISCONNECTED report resets the rest of
                // the look.
                if (mConn.service != null)
                    mConn.service.stopVPN();
                prgConnect.stopAnimation();
            }
        });

        // A long press opens the log window, whatever the state.
        prgConnect.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The dialog gets the connector of the current resume.
                new LogDialog(ConnectActivity.this, mConn).show();
                return true;
            }
        });

        // Starts in the stopped look. Because mConnectionState also starts as DISCONNECTED, the
        // first report redraws only if the service is in another state.
        setUIForStopVPN();
    }

    /**
     * Returns true once a start is requested, not when the tunnel is up; the outcome arrives later
     * through updateUI.
     */
    private boolean StartVPNService() {
        ServerInfoItem item = ServerManager.getCurrServerItem();
        // Nothing is started when no server is selected or the selected one has no address.
        if (item == null || item.ip.isEmpty())
            return false;
        // Clearing the log is skipped while the service is not bound.
        if (mConn.service != null)
            mConn.service.clearLog();
        // The server address travels through Pref; the intent carries only the UUID of the new
        // VpnProfile.
        Pref.getShareIns().setServerAddress(item.ip);
        startVPN(new VpnProfile());
        return true;
    }

    private void startVPN(VpnProfile profile) {
        // The UUID goes under the key "<package name>.UUID". Opening this activity pauses this
        // screen, which unbinds mConn until the next resume.
        Intent intent = new Intent(App.getAppContext(),
                GrantPermissionsActivity.class);
        intent.putExtra(
                App.getAppContext().getPackageName() + ".UUID",
                profile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
    }

    /*
     * ---------UI Control-------------
     */
    public void setUIForStartConnectVPN() {

        // Locks server choice by disabling the panel and showing llayoutDisable over it;
        // setUIForStopVPN undoes both.
        layoutSlServer.setEnabled(false);
        layoutSlSDisable.setVisibility(View.VISIBLE);

        txtVpnStatus.setVisibility(View.VISIBLE);
        txtVpnStatus.setText(R.string.setup);
    }


    public void setUIForVPNConnecting() {
        txtVpnStatus.setVisibility(View.VISIBLE);
        prgConnect.setText(R.string.connecting);
        prgConnect.mbChecked = true;
        prgConnect.setEnabled(false);

        // Removes the check image left over from a connected look.
        prgConnect.setBitmap(null);
        prgConnect.setProgress(50);

        // Guarded so that the animation already started by the click is not restarted.
        if (!prgConnect.isAnimation())
            prgConnect.startAnimation();

        layoutSlServer.setEnabled(false);
        layoutSlSDisable.setVisibility(View.VISIBLE);
    }


    public void setUIForVPNConnected() {
        layoutSlServer.setEnabled(false);
        layoutSlSDisable.setVisibility(View.VISIBLE);
        txtVpnStatus.setVisibility(View.GONE);

        prgConnect.setProgress(100);
        prgConnect.mbChecked = true;
        prgConnect.setText(R.string.connected);
        // Re-enabled so that a tap on the circle now stops the tunnel.
        prgConnect.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.check));
        prgConnect.setEnabled(true);
    }

    public void setUIForStopVPN() {
        prgConnect.setText(R.string.connect);
        layoutSlServer.setEnabled(true);
        layoutSlSDisable.setVisibility(View.GONE);
        prgConnect.setProgress(0);
        prgConnect.mbChecked = false;

        if (prgConnect.isAnimation())
            prgConnect.stopAnimation();
        prgConnect.setBitmap(null);
        prgConnect.setEnabled(true);
    }

    //-----------Update Item's layer Server Selected--------
    public void setCurrServerToLayer() {
        // With no current server, the panel shows the generic flag and "None".
        ServerInfoItem item = ServerManager.getCurrServerItem();

        ImageView imgFlag = findViewById(R.id.imgFlag);
        TextView txtName = findViewById(R.id.txtServerName);
        TextView txtIP = findViewById(R.id.txtCountry);

        if (item != null) {
            imgFlag.setImageResource(ServerManager
                    .GetCurrFlag(getApplicationContext()));
            txtName.setText(item.name);
            txtIP.setText(item.ip);
        } else {
            imgFlag.setImageResource(R.drawable.gen);
            txtName.setText("None");
            txtIP.setText("");
        }
    }
    /*
     * -----------Update Item's layer Server Selected-------- End
     */

    /*
     * ---------UI Control------------- END
     */

    public void ShowListServers() {
        Intent listServers = new Intent(this, ListServerActivity.class);
        listServers.setAction(Intent.ACTION_VIEW);
        startActivity(listServers);
    }

    /**
     * Runs on every report from the connector. startActiveDialog is called each time, but the
     * views change only when the state differs from mConnectionState.
     */
    private void updateUI(OpenVpnService service) {
        int connectionState = service.getConnectionState();
        final String stateName = service.getConnectionStateName();

        service.startActiveDialog(ConnectActivity.this);

        // Example: after a tap mConnectionState is -1. A CONNECTING report draws the connecting
        // look and stores CONNECTING, so later CONNECTING reports change nothing here.
        if (mConnectionState != connectionState) {
            if (connectionState == OpenVpnService.DISCONNECTED) {
                setUIForStopVPN();
            } else if (connectionState == OpenVpnService.CONNECTING) {
                setUIForVPNConnecting();
            } else if (connectionState == OpenVpnService.CONNECTED) {
                setUIForVPNConnected();
            }

            // Recorded even for the other states. Those change only the status text.
            mConnectionState = connectionState;
            // The status line shows the service's own state name; posting puts the write on the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ConnectActivity.this.txtVpnStatus.setText(stateName);
                }
            });
        }
    }

    /*
     * ---------- LIFECYCLE ----------
     */

    @Override
    protected void onResume() {
        super.onResume();
        setCurrServerToLayer();
        // A fresh connector for each resume, with onUpdate routed into updateUI; the previous one
        // was unbound in onPause.
        mConn = new VPNConnector(this, true) {
            @Override
            public void onUpdate(final OpenVpnService service) {
                updateUI(service);
            }
        };
    }

    @Override
    protected void onPause() {
        // The dialog is stopped before the binding is dropped, while mConn can still reach it.
        mConn.stopActiveDialog();
        mConn.unbind();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Checked so that an older instance destroyed later does not clear the reference held by a
        // newer one.
        if (gContextMain == this)
            gContextMain = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
