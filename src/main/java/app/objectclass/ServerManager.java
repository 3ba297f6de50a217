/*
 * Helpers around the server list kept in static fields of OpenVpnService. parseServerItems
 * rebuilds OpenVpnService.mServerItems from newline-separated comma records and sets
 * OpenVpnService.mCurrentServer. getCurrServerItem returns the entry at that index, and
 * GetCurrFlag maps its country code to a flag drawable through GetFlag. All state lives in those
 * static fields, so every caller sees the result of the latest parse.
 */
package app.objectclass;

import android.content.Context;

import app.openconnect.core.OpenVpnService;

import com.phxvpn.app.R;

import java.util.ArrayList;

public class ServerManager {

	// 根据国家的缩写，返回对应的国旗资源Id
	public static Integer GetFlag(String strCountry) {
		// The code is lower-cased first, so "US" and "us" both give R.drawable.us; a code not in
		// the chain, such as "br", falls through to R.drawable.gen.
		String s = strCountry.toLowerCase();
		if (s.equals("at")) {
			return R.drawable.at;
		} else if (s.equals("au")) {
			return R.drawable.au;
		} else if (s.equals("be")) {
			return R.drawable.be;
		} else if (s.equals("bg")) {
			return R.drawable.bg;
		} else if (s.equals("ca")) {
			return R.drawable.ca;
		} else if (s.equals("ch")) {
			return R.drawable.ch;
		} else if (s.equals("cl")) {
			return R.drawable.cl;
		} else if (s.equals("cz")) {
			return R.drawable.cz;
		} else if (s.equals("de")) {
			return R.drawable.de;
		} else if (s.equals("dk")) {
			return R.drawable.dk;
		} else if (s.equals("ee")) {
			return R.drawable.ee;
		} else if (s.equals("es")) {
			return R.drawable.es;
		} else if (s.equals("fi")) {
			return R.drawable.fi;
		} else if (s.equals("fr")) {
			return R.drawable.fr;
		} else if (s.equals("ge")) {
			return R.drawable.ge;
		} else if (s.equals("hk")) {
			return R.drawable.hk;
		} else if (s.equals("hu")) {
			return R.drawable.hu;
		} else if (s.equals("ie")) {
			return R.drawable.ie;
		} else if (s.equals("il")) {
			return R.drawable.il;
		} else if (s.equals("im")) {
			return R.drawable.im;
		} else if (s.equals("in")) {
			return R.drawable.in;
		} else if (s.equals("is")) {
			return R.drawable.is;
		} else if (s.equals("it")) {
			return R.drawable.it;
		} else if (s.equals("jp")) {
			return R.drawable.jp;
		} else if (s.equals("kr")) {
			return R.drawable.kr;
		} else if (s.equals("la")) {
			return R.drawable.la;
		} else if (s.equals("lt")) {
			return R.drawable.lt;
		} else if (s.equals("lu")) {
			return R.drawable.lu;
		} else if (s.equals("lv")) {
			return R.drawable.lv;
		} else if (s.equals("mx")) {
			return R.drawable.mx;
		} else if (s.equals("my")) {
			return R.drawable.my;
		} else if (s.equals("nl")) {
			return R.drawable.nl;
		} else if (s.equals("no")) {
			return R.drawable.no;
		} else if (s.equals("nz")) {
			return R.drawable.nz;
		} else if (s.equals("pa")) {
			return R.drawable.pa;
		} else if (s.equals("pl")) {
			return R.drawable.pl;
		} else if (s.equals("pt")) {
			return R.drawable.pt;
		} else if (s.equals("ro")) {
			return R.drawable.ro;
		} else if (s.equals("ru")) {
			return R.drawable.ru;
		} else if (s.equals("se")) {
			return R.drawable.se;
		} else if (s.equals("sg")) {
			return R.drawable.sg;
		} else if (s.equals("tr")) {
			return R.drawable.tr;
		} else if (s.equals("tw")) {
			return R.drawable.tw;
		} else if (s.equals("ua")) {
			return R.drawable.ua;
		} else if (s.equals("uk")) {
			return R.drawable.uk;
		} else if (s.equals("us")) {
			return R.drawable.us;
		} else if (s.equals("za")) {
			return R.drawable.za;
		} else {
			return R.drawable.gen;
		}
	}

	// 获取当前的服务器条目
	public static ServerInfoItem getCurrServerItem() {
		// Returns null for an index outside the list, such as -1 or a value equal to its size,
		// instead of throwing.
		if ((OpenVpnService.mCurrentServer < 0) || (OpenVpnService.mCurrentServer >= OpenVpnService.mServerItems.size())) {
			return null;
		} else {
			return OpenVpnService.mServerItems.get(OpenVpnService.mCurrentServer);
		}
	}

	public static Integer GetCurrFlag(Context context) {
		ServerInfoItem item = getCurrServerItem();
		// No current server, meaning an out-of-range index, gives the generic flag.
		if (item == null) {
			return R.drawable.gen;
		} else {
			return GetFlag(item.country_flag);
		}
	}
	
	/**
	 * Returns false only for empty data and then leaves the current list untouched. Otherwise it
	 * replaces the list and returns true even when no line is accepted; in that case the list is
	 * empty and mCurrentServer keeps its old value.
	 */
	public static boolean parseServerItems(String data, StringBuffer err, String selectedSVRItemId) {		
	    if (data.isEmpty()) {
	    	return false;  
	    }    
	    if(OpenVpnService.mServerItems != null)
	    	OpenVpnService.mServerItems.clear();   
		   
	    // The old list object is cleared before a new one is assigned, so anything still holding
	    // the old object sees it empty.
	    OpenVpnService.mServerItems = new ArrayList<ServerInfoItem>(0);  
        String [] svritems = data.split("\n");
        int i = 0;
        int index = 0;
        for (String svritemline : svritems){        	
        	ServerInfoItem svrItem = new ServerInfoItem();
        	String [] fields = svritemline.split(",");        	
 	        if (fields.length >= 3) {
 	        	// The id is the item's position among accepted lines, so id "2" is the third valid
 	        	// line and matches its index in the list.
 	        	svrItem.id = String.valueOf(i);
	            svrItem.name = fields[1];                
	            svrItem.name_country = fields[0];
	            svrItem.country_flag = fields[0].toLowerCase();
	            svrItem.ip = fields[2];
	            if (fields.length >= 4)
	                svrItem.online = fields[3];

	            OpenVpnService.mServerItems.add(svrItem);    
	            
	            // When the given id matches an item, that item's position becomes the selection;
	            // an empty or unmatched id leaves index at 0, which selects the first server.
	            if(!selectedSVRItemId.isEmpty()) {
	            	if(selectedSVRItemId.equals(svrItem.id))
	            		index = i;
	            }
	            
	            i++;
            }
        }
        
        if(OpenVpnService.mServerItems.size() > 0)
        	OpenVpnService.mCurrentServer = index;
        
        return true;
    }
 
}
