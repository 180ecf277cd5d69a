/*
 * Turns a ListPreference into a folder browser. The dialog starts at the saved path, or the
 * external storage root, and lists subfolders with a leading "/", plus a "/.." entry for going up.
 * mPath holds the current folder, with "" meaning "/". SearchFiles rebuilds mFiles from it, and
 * the adapter's click handler changes mPath and refreshes the list. OK stores mPath under the
 * preference key, while the neutral button stores the storage root plus "/Download".
 */
package com.selvodex.atr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Environment;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FoldPathPreference extends ListPreference {

	/**
	 * Backing list shared with the adapter; entries starting with "/" are folders.
	 */
	private List<String> mFiles = new ArrayList<String>();
	/**
	 * Holds only index strings "0", "1", …, because ListPreference needs entry arrays of matching
	 * length.
	 */
	private String[] entries;
	String mPath = "";

	public FoldPathPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public class FPListArrayAdapter extends ArrayAdapter<String> implements View.OnClickListener {

		public FPListArrayAdapter(Context context, int textViewResourceId, List<String> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = LayoutInflater.from(getContext());
				v = vi.inflate(R.layout.list_filepath, null);
				v.setOnClickListener(this);
			}
			// The position is stored as the view id so onClick can find the entry, even on
			// recycled views.
			v.setId(position);

			TextView tvf = (TextView)v.findViewById(R.id.filepathname);
			String f = mFiles.get(position);
			tvf.setText(f);
			// directories are shown in bold
			if (f.charAt(0) == '/') {
				tvf.setPaintFlags(tvf.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
			} else {
				tvf.setPaintFlags(tvf.getPaintFlags() & ~Paint.FAKE_BOLD_TEXT_FLAG);
			}

			return v;
		}

		@Override
		public void onClick(View v) {
			int position = v.getId();

			String f = mFiles.get(position);

			if (f.charAt(0) == '/') {
				// The reference test matches the "/.." added by SearchFiles because identical
				// string literals are one interned object; a real ".." folder is never listed.
				if (f == "/..") {
					// Goes up by cutting at the last '/': "/storage/emulated" becomes "/storage",
					// and "/storage" becomes "", shown as "/".
					int j = mPath.lastIndexOf('/');
					if (j >= 0)
						mPath = mPath.substring(0, j);
				} else {
					// The entry already starts with "/", so "/storage" plus "/emulated" gives
					// "/storage/emulated".
					mPath += f;
				}
				getDialog().setTitle(GetPath());
				SearchFiles();
				notifyDataSetChanged();
			}
		}
	}

	private void SearchFiles() 
	{
		File dir = new File(GetPath());
		mFiles.clear();

		try {
			// listFiles returns null for an unreadable folder; the for loop then throws, and the
			// catch leaves only the storage hint below.
			for (File fi : dir.listFiles()) {
				String fn = fi.getName();
				if (fi.isDirectory() && (!fn.equals(".")) && (!fn.equals(".."))) {
					mFiles.add("/" + fn);
				}
			}
		} catch (Exception e) {}

		// add the next path element towards external storage, even if not listable
		String spath = "";
		int pathlen = mPath.length();
		try {
			spath = Environment.getExternalStorageDirectory().getAbsolutePath();
		} catch (Exception e) {}
		// At the root, "/storage/emulated/0" yields "/storage"; at "/storage" it yields
		// "/emulated". At the full path it yields "", which is not added.
		if ((pathlen == 0) || (spath.startsWith(mPath))) {
			int j = spath.indexOf('/', pathlen + 1);
			if (j > 0) {
				spath = spath.substring(pathlen, j);
			} else {
				spath = spath.substring(pathlen);
			}
			// The contains check keeps a folder that the listing already found from showing twice.
			if (spath != null && spath.length() > 0 && (!mFiles.contains(spath))) {
				mFiles.add(spath);
			}
		}

		Collections.sort(mFiles, new Comparator<String>() {
			public int compare(String c1, String c2) {
				return c1.compareToIgnoreCase(c2);
			}});
		// "/.." is added after sorting so it always stays first, and it is omitted at the root.
		if (mPath.length() > 0)
			mFiles.add(0, "/..");

		entries = new String[mFiles.size()];
		for (int i = 0; i < mFiles.size(); ++i) {
			entries[i] = String.format("%d", i);
		}
		setEntries(entries);
		setEntryValues(entries);
	}

	private String GetPath() {
		if (mPath.length() > 0) {
			return mPath;
		} else {
			return "/";
		}
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

		try {
			// The storage root is only the fallback default; a saved preference replaces it next.
			mPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		} catch (Exception e) {}
		try {
			mPath = S.GetStringPreference(getSharedPreferences(), getKey(), mPath);
		} catch (Exception e) {}
		SearchFiles();

		FPListArrayAdapter adapter = new FPListArrayAdapter(getContext(), R.layout.list_filepath, mFiles);
		builder.setAdapter(adapter, this);

		builder.setTitle(GetPath());
		
		// Runs after SearchFiles has set the entry arrays, which ListPreference requires. OK is
		// set afterwards because the superclass clears the positive button.
		super.onPrepareDialogBuilder(builder);
		
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Saves the folder being browsed, not a list selection, and passes null to the
				// change listener.
				S.SetStringPreference(getSharedPreferences(), getKey(), mPath);
				callChangeListener(null);
				try {
					getDialog().dismiss();
				} catch (Exception e) {}
			}});

		builder.setNeutralButton(R.string.button_default, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences preferences = getSharedPreferences();
				String key = getKey();

				try {
					mPath = Environment.getExternalStorageDirectory().getAbsolutePath();
				} catch (Exception e) {}
				// The default is always the storage root plus "/Download", whatever folder is
				// being browsed.
				mPath = mPath + "/Download";

				S.SetStringPreference(preferences, key, mPath);
				callChangeListener(null);
				try {
					getDialog().dismiss();
				} catch (Exception e) {}
			}});

	}

}
