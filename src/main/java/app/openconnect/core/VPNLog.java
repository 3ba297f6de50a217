package app.openconnect.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The service's log: timed entries, changed on the main thread only.
 */
public class VPNLog {
	private final ArrayList<Long> mTimes = new ArrayList<Long>();
	private final ArrayList<String> mTexts = new ArrayList<String>();
	private final ArrayList<LogArrayAdapter> mAdapters = new ArrayList<LogArrayAdapter>();

	void add(String text) {
		mTimes.add(System.currentTimeMillis());
		mTexts.add(text);
		changed();
	}

	void clear() {
		mTimes.clear();
		mTexts.clear();
		changed();
	}

	private void changed() {
		for (LogArrayAdapter adapter : mAdapters)
			adapter.notifyDataSetChanged();
	}

	/**
	 * Lists the entries, each as one TextView row: the time in the chosen format, then the text.
	 */
	public class LogArrayAdapter extends BaseAdapter {
		private final Context mContext;
		private String mTimeFormat = "short";

		LogArrayAdapter(Context context) {
			mContext = context;
			mAdapters.add(this);
		}

		// "short" gives the time of day, "long" the date too, "none" no time.
		public void setTimeFormat(String format) {
			if (!format.equals(mTimeFormat)) {
				mTimeFormat = format;
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return mTexts.size();
		}

		@Override
		public String getItem(int position) {
			if (mTimeFormat.equals("none"))
				return mTexts.get(position);
			String pattern = mTimeFormat.equals("long") ? "yyyy-MM-dd HH:mm:ss" : "HH:mm:ss";
			return new SimpleDateFormat(pattern, Locale.US).format(new Date(mTimes.get(position))) + " "
					+ mTexts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView row = convertView != null ? (TextView) convertView : new TextView(mContext);
			row.setText(getItem(position));
			return row;
		}
	}
}
