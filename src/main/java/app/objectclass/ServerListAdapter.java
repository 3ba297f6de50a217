/*
 * Feeds the server list held in static fields of OpenVpnService to a list view. getCount and
 * getItem read OpenVpnService.mServerItems directly, and setSelected writes the chosen position to
 * OpenVpnService.mCurrentServer. The adapter keeps no copy of the data, so each redraw shows
 * whatever that list holds at the time. Each row shows one ServerInfoItem's country flag, name and
 * load percentage.
 */
package app.objectclass;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.openconnect.core.OpenVpnService;

import com.phxvpn.app.R;

public class ServerListAdapter extends BaseAdapter {
	
	private Context mContext;
	private String mPackageName;
	
	public ServerListAdapter(Context context) {
        mContext = context;
        // Kept because getView looks up flag drawables by name in this package for every row.
        mPackageName = mContext.getPackageName();  
    }
		
	public void setSelected(int pos) {		
		OpenVpnService.mCurrentServer = pos;
	}
	
	@Override
	public int getCount() {
		// A null list counts as empty, so the list view shows no rows.
		return (OpenVpnService.mServerItems == null) ?  0 : OpenVpnService.mServerItems.size();
	}

	@Override
	public Object getItem(int position) {
		// A null list or an out-of-range position gives null instead of throwing.
		return ((OpenVpnService.mServerItems == null))  ||
				(position < 0)  || 
				(position >= OpenVpnService.mServerItems.size()) ? null : OpenVpnService.mServerItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public class ViewHolder {
		public View viewListItem;
		public ImageView imgServerIcon;
		public TextView txtServerName;
		public TextView txtServerLoad;
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Rows are recycled: a new row is inflated once and its child views are cached in a
		// ViewHolder stored as its tag, and a reused row takes that holder back from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.serveritem, parent, false);
			holder.viewListItem = convertView.findViewById(R.id.view_list_item);
			holder.imgServerIcon = convertView.findViewById(R.id.img_server_icon);
			holder.txtServerName = convertView.findViewById(R.id.txt_server_name);
			holder.txtServerLoad = convertView.findViewById(R.id.txtServerLoad);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The row's view id is set to its position, so row 3 gets id 3.
		convertView.setId(position);
		ServerInfoItem item = (ServerInfoItem) getItem(position);
		holder.imgServerIcon.setBackgroundResource(0);
		// Looks up a drawable named after the lower-cased flag code, so "DE" becomes "de";
		// getIdentifier returns 0 when no such drawable exists, and then the generic flag is used.
		int flagId = mContext.getResources().getIdentifier(item.country_flag.toLowerCase(), "drawable", mPackageName);
		if (flagId == 0) {
			holder.imgServerIcon.setBackgroundResource(R.drawable.gen);
		} else {		
		  holder.imgServerIcon.setBackgroundResource(flagId);
		}
		holder.txtServerName.setText(item.name);
		// server_load is a string, so a value of "42" shows as "42%".
		holder.txtServerLoad.setText(item.server_load + "%");

		return convertView;
	}
}
