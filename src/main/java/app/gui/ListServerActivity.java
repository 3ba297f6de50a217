/*
 * Lists the servers through ServerListAdapter and lets the user pick one. A tap marks the row in
 * the adapter, saves the id of the OpenVpnService.mServerItems entry at that position through
 * Pref, and closes the screen with the right-slide transition. The back button, the title bar and
 * system back close it the same way without saving anything. ConnectActivity reads the current
 * server again when it resumes after this screen closes.
 */
package app.gui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.objectclass.ServerListAdapter;
import app.openconnect.core.OpenVpnService;
import app.utils.Pref;

import com.phxvpn.app.R;

public class ListServerActivity extends Activity {
    private ListView lsServer;
    private ServerListAdapter mServerListAdapter;
    private int mSelectedIndexServer = -1;

    /**
     * Saves nothing when Pref has no shared instance.
     */
    void updateServerId(String serverId) {
        Pref sharedPref = Pref.getShareIns();
        if (null == sharedPref)
            return;

        sharedPref.setServerId(serverId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listservers);
        overridePendingTransition(R.anim.side_left_in, R.anim.side_left_out);

        lsServer = findViewById(R.id.listServer);
        mServerListAdapter = new ServerListAdapter(this);
        lsServer.setAdapter(mServerListAdapter);

        lsServer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                mSelectedIndexServer = position;
                mServerListAdapter.setSelected(position);
                // The list position indexes OpenVpnService.mServerItems directly, so rows must
                // follow that list's order.
                updateServerId(OpenVpnService.mServerItems.get(position).id);
                parent.setSelected(true);

                // The transition is set right after finish so that the close slides to the right.
                finish();
                overridePendingTransition(R.anim.side_right_in,
                        R.anim.side_right_out);
            }
        });

        Button btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.side_right_in,
                        R.anim.side_right_out);
            }
        });

        LinearLayout llTitle = findViewById(R.id.llTitle);
        llTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.side_right_in,
                        R.anim.side_right_out);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after super so that system back closes with the same slide as the other exits.
        overridePendingTransition(R.anim.side_right_in, R.anim.side_right_out);
    }
}
