/*
 * Shows the audio recordings (3gp, wav, ogg, mp3) and subfolders of a working folder and lets the
 * user open, play, record, rename, move, delete, send, convert, search and sort them. FillFiles or
 * SearchFiles fill the static list mFiles, SortFileList orders it, and CustomListViewAdapter draws
 * each row from that same list instance. A background thread refines 3gp durations, and the
 * gRunnable poll, running every 250 ms between onResume and onPause, redraws rows from
 * AudioService playback, recording and conversion state. The fields mMultiSelect, mCutFilename and
 * mIsSearch select the mode that ShowButtonBar, ShowMenuBar and the click handlers follow. SetView
 * must run before any list fill, because the fill writes to the action bar and list view it binds.
 */
package com.selvodex.atr;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

/**
 * Handles list taps, long presses, button clicks and list touches itself, so the dispatch for all
 * of them lives in this one class.
 */
public class AtrActivity extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener , View.OnTouchListener {
	/**
	 * The adapter is built on this exact list, so fills clear and refill it in place rather than
	 * replacing it; being static, it also lets the static FillFiles and SortFileList work on it.
	 */
	static List<FileStruct> mFiles = new ArrayList<FileStruct>();
	ActionBar mAb;
	ListView mListView;
	TextView mNodata;
	AlertDialog.Builder mAd;
	ListAdapter mListAdapter;
	/**
	 * Kept current by the scroll listener and restored by SortFileListView, so the scroll position
	 * survives refills and view rebuilds.
	 */
	static int mListPosition = 0;
	/**
	 * The search text and flag are static so they outlive a rebuilt activity; an empty search text
	 * matches every audio file.
	 */
	static String mSearchString = "";
	static boolean mIsSearch = false;
	/**
	 * Set only in onPause, so the poll restarts AudioService only after the activity has been
	 * paused at least once.
	 */
	private boolean gNeedRun;
	private Activity mContext;

	String mTitle;
	/**
	 * The rows of colour tables below are indexed by S.gBackground, so that value must stay within
	 * 0..6 for each of the seven-entry tables.
	 */
	final int[] ThemaColor_fold = {0xFFE0E060, 0xFFFFFF80, 0xFFFFFF80, 0xFFFFFF80, 0xFFFFFF80, 0xFFA0A000, 0xFFB0B000};
	final int[] ThemaColor_file  = {0xFFE0E0E0, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFF404040, 0xFF606060};
	final int[] ThemaColor_date  = {0xFF6060A0, 0xFF8080C0, 0xFF6060A0, 0xFF6060A0, 0xFF6060A0, 0xFF6060A0, 0xFF8080C0};
	final int[] ThemaColor_size  = {0xFF808080, 0xFF909090, 0xFF606060, 0xFF606060, 0xFF606060, 0xFF707070, 0xFF808080};
	final int[] ThemaColor_time  = {0xFF808080, 0xFF909090, 0xFF606060, 0xFF606060, 0xFF606060, 0xFF707070, 0xFF808080};
	int mGlobalErrorCode;
	View mRecordingBar, mRecordingRec, mRecordingGo;
	View mMoveButtonBar, mMoveButtonMove, mMoveButtonCancel;
	View mSelectButtonBar, mSelectButtonMove, mSelectButtonDelete, mSelectButtonCancel;
	View mBottomMenuBar;
	View mBottomMenu[] = new View[6];
	/**
	 * Full path of the file AudioService reports as playing, or null; the poll refreshes it and
	 * the adapter compares it with each row's path.
	 */
	String mPlayName = null;
	/**
	 * Playback progress as a fraction, position divided by duration, passed to the row's
	 * PlayPosView.
	 */
	float mPlayPos = 0;
	String mSelectedFn;
	/**
	 * Non-null means move mode: it holds the full paths waiting to be moved into whatever folder
	 * is shown when Move is pressed.
	 */
	String[] mCutFilename = null;
	Boolean mMultiSelect = false;
	/**
	 * The low 7 bits pick the sort key (0 name, 1 extension, 2 date, 3 size, 4 time) and bit 0x80
	 * makes the order descending; e.g. 0x82 is date, newest first.
	 */
	int mSortOption;
	int mPopupIconSize = 0;
	int mListIconSize = 0;
	/**
	 * mPstate caches the play state from the service (2 playing, 3 paused per the code's own use)
	 * and mRstate caches the record button drawable id; zero forces the next poll to redraw.
	 */
	int mPstate = 0;
	int mRstate = 0;
	private String mLanguage;
	private Resources mRes;
	private SharedPreferences mPrefs;
	ConverterFile mCf = new ConverterFile();
	/**
	 * Written by the duration thread and read and cleared by the poll, which does the redraw on
	 * the main thread.
	 */
	private boolean m3gpDurationFound = false;
	private int mOrientation = -1;
	/**
	 * Step in the permission chain: 0 storage, 1 microphone, 2 phone state, 3 finished.
	 */
	int mPermission = 0;
	/**
	 * Toggled by each first Back key down and checked on key up.
	 */
	int mBK = 0;
	long mPrevBackTime = 0;
	ImageGetter mIg = new ImageGetter();
	/**
	 * Drawable names are built as "menu_" + entry; the order matches the file menu entries, and
	 * the folder menu reuses them by index.
	 */
	final String[] menu_icon = {
			"play", "select", "rename", "move", "delete", "send", "record", "convert"
	};
	/**
	 * X of the latest touch on the list, used by onItemClick to tell a tap on the row icon from a
	 * tap on the text.
	 */
	int mTouchX = 0;

	/**
	 * Converts the dp icon sizes to pixels with rounding; e.g. density 1.5 gives (int)(39.5) = 39
	 * for the popup icons and (int)(60.5) = 60 for the list icons.
	 */
	private void CalcIconRect() {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		float density = dm.density;
		// Clamped so a zero or bogus density cannot produce zero-sized icons.
		if (density < 0.1f)
			density = 0.1f;
		mPopupIconSize = (int)(26 * density + 0.5f);
		mListIconSize  = (int)(40 * density + 0.5f);
	}

	/**
	 * Resets every flag a running conversion set, so the poll stops reporting the finished
	 * conversion on later ticks.
	 */
	private void EndConvert() {
		S.gIsConverting = false;
		mCf.mConvertState = 0;
		try {
			if (AudioService.mInst != null)
				AudioService.mInst.ClearStatusbarIcon();
		} catch (Exception e) {
		}
		S.KeepScreen(this, false);
	}

	/**
	 * Rebuilds mFiles for the current mode, sorts and redisplays it, then starts the 3gp duration
	 * thread on the new contents.
	 */
	private void FillFileListView() {
		try {
			mFiles.clear();
		} catch (Exception e) {
			mFiles = new ArrayList<FileStruct>();
		}
		// Keeps the work folder inside the root folder, e.g. a stale path outside S.gOrgPath falls
		// back to the root.
		if (!S.gWorkPath.startsWith(S.gOrgPath))
			S.gWorkPath = S.gOrgPath;

		if (mIsSearch) {
			mTitle = mRes.getString(android.R.string.search_go) + " \"" + mSearchString + "\"";
			mAb.setTitle(mTitle);
			SearchFiles("");
		} else {
			// Below the root a ".." row of type 2 is added first, and the title is the path
			// relative to the root, e.g. root "/x" and work "/x/a/b" give "/a/b".
			if (!S.gWorkPath.equals(S.gOrgPath)) {
				FileStruct item = new FileStruct();
				item.name = "..";
				item.type = 2; // up folder
				mFiles.add(item);
				mTitle = S.gWorkPath.substring(S.gOrgPath.length());
				mAb.setTitle(mTitle);
				FillFiles();
			} else {
				mTitle = mRes.getString(R.string.app_name);
				mAb.setTitle(mTitle);
				FillFiles();
			}
		}
		SortFileListView();
		// An empty listing shows the no-data text instead, so the duration thread and delayed
		// redraw are skipped.
		if (mFiles.size() == 0) {
			mNodata.setText(R.string.msg_nodata);
			mNodata.setTextColor(ThemaColor_time[S.gBackground]);
			mNodata.setVisibility(View.VISIBLE);
		} else {
			mNodata.setVisibility(View.INVISIBLE);
			try {
				new Thread(null, thread3gpDuration, "thread3gpDuration").start();
			} catch (Exception e) {
			}

			// A second redraw 100 ms later picks up row contents that were not ready on the first
			// layout.
			gHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mListView.invalidateViews();
				}
			}, 100);
		}
	}

	/**
	 * Adds one entry per subfolder and per file with an audio extension; other files and "." /
	 * ".." are skipped. If the folder cannot be listed, listFiles gives null and the loop's
	 * exception is caught, leaving the list unchanged.
	 */
	public static void FillFiles() {
		File dirs = new File(S.gWorkPath);
		try {
			File[] fs = dirs.listFiles();
			for (File f : fs) {
				int mediatype; // folder : 1 , 3gp : 2 , wav : 3 , ogg : 4 , mp3 : 5
				FileStruct item = new FileStruct();
				String fn = f.getName();
				if (fn.equals(".") || fn.equals(".."))
					continue;
				if (f.isDirectory())
					mediatype = 1;
				else {
					if (S.endsWith(fn, "3gp", true)) mediatype = 2;
					else if (S.endsWith(fn, "wav", true)) mediatype = 3;
					else if (S.endsWith(fn, "ogg", true)) mediatype = 4;
					else if (S.endsWith(fn, "mp3", true)) mediatype = 5;
					else continue;
				}

				// Folders become type 1 and audio files type 0; the ".." row (type 2) is only
				// added by FillFileListView.
				item.type = mediatype == 1 ? 1 : 0; // folder : 1 , file : 0
				item.name = fn;
				long lastModified = 0;
				try {
					lastModified = f.lastModified();
				} catch (Exception e) {
				}
				item.date = lastModified;

				long length = 0;
				// Folders keep size 0; for files the byte length is cut to whole KB, e.g. 1500
				// bytes gives 1.
				if (1 < mediatype) {
					try {
						length = f.length();
					} catch (Exception e) {
					}
					int size = (int) (length / 1024); //KByte
					if (size < 0)
						size = 0;
					item.size = size;
				}

				switch (mediatype) {
					case 2:
						// rough estimate, refined later by thread3gpDuration
						item.time = (int) (length / 1600);
						break;
					case 3:
						item.time = WavFileIO.GetTime(f);
						break;
					case 4:
						item.time = OggFileIO.GetTime(f);
						break;
					case 5:
						item.time = Mp3FileIO.GetTime(f);
						break;
					default:
						item.time = 0;
						break;
				}

				item.select = false;
				mFiles.add(item);
			}
		} catch (Exception e1) {
		}
	}

	/**
	 * Checks one permission per step: a missing one is requested and the chain stops at that step,
	 * a granted one advances the step. onRequestPermissionsResult advances and re-enters, so the
	 * chain moves on whatever the answer was.
	 */
	private void GetPermission() {
		if (mPermission == 0) { //WRITE_EXTERNAL_STORAGE
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
			else
				mPermission = 1;
		}

		if (mPermission == 1) { //RECORD_AUDIO
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.RECORD_AUDIO}, 201);
			else
				mPermission = 2;
		}

		if (mPermission == 2) { //READ_PHONE_STATE
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_PHONE_STATE}, 202);
			else
				mPermission = 3;
		}
	}

	/**
	 * Serves both the options menu and the bottom bar, which passes its button index plus one, so
	 * ids 1 to 6 must stay in step with onPrepareOptionsMenu and menuids.
	 */
	private boolean MenuItemSelected(int item) {
		switch (item) {
			case android.R.id.home:
				// In normal mode the home button opens recording; in move mode it does nothing.
				if (!mMultiSelect && mCutFilename == null)
					RunRecording();
				if (mMultiSelect) {
					// If any file is unselected every file gets selected, otherwise all are
					// cleared; folders and the ".." row are never selected here.
					boolean selectAll = false;
					for (FileStruct item2 : mFiles) {
						if (item2.type == 0 && !item2.select)
							selectAll = true;
					}
					for (FileStruct item2 : mFiles) {
						if (item2.type == 0)
							item2.select = selectAll;
					}
					SetMultiSelectIcon(selectAll ? R.drawable.home_check1 : R.drawable.home_check0);
					mListView.invalidateViews();
				}
				return true;
			case 1: // new folder
				S.NewFolder(this, "", new S.OnUpdate() {
					@Override
					public void onUpdate() {
						FillFileListView();
					}
				});
				return true;
			case 2: // select
				mMultiSelect = true;
				for (FileStruct item2 : mFiles)
					item2.select = false;
				mListView.invalidateViews();
				ShowButtonBar();
				return true;
			case 3: // search
				S.SearchFile(this, mSearchString, new S.OnUpdateName() {
					@Override
					public void onUpdate(String name) {
						mSearchString = name;
						SetSearch(true);
					}
				});
				return true;
			case 4: // sort
				ShowSortMenu();
				return true;
			case 5: // settings
				startActivity(new Intent(this, Preferences.class));
				return true;
			case 6: // about
				S.AboutDialog(this);
				return true;
		}
		return false;
	}

	/**
	 * ".." cuts the last path segment, e.g. "/x/a/b" becomes "/x/a"; any other name is appended as
	 * a subfolder. The list is then rebuilt.
	 */
	private void MenuOpenFolder() {
		if (mSelectedFn.equals("..")) {
			int pos = S.gWorkPath.lastIndexOf("/");
			if (pos < 0)
				return;
			S.gWorkPath = S.gWorkPath.substring(0, pos);
		} else {
			S.gWorkPath = S.gWorkPath + "/" + mSelectedFn;
		}
		FillFileListView();
	}

	/**
	 * Checks the audio format only when it is not yet known valid, then opens the recorder or
	 * shows an error if still invalid.
	 */
	private void RunRecording() {
		if (!S.gIsValidSampleRate)
			S.CheckAudioFormat();
		if (S.gIsValidSampleRate) {
			startActivity(new Intent(this, RecordingActivity.class));
			overridePendingTransition(R.anim.leftin, R.anim.leftout);
		} else
			S.AlearMessage(this, R.string.dialog_error, R.string.msg_no_rec_device);
	}

	/**
	 * Recursive search below the work folder; path is relative to it, so stored names like
	 * "a/b.wav" still resolve through S.gWorkPath + "/" + name elsewhere. Matching is a
	 * case-insensitive substring test on the file name only.
	 */
	private void SearchFiles(String path) {
		String searchString = mSearchString.toLowerCase();
		File dirs;
		String path2;
		if (path.length() == 0) {
			dirs = new File(S.gWorkPath);
			path2 = path;
		} else {
			dirs = new File(S.gWorkPath + "/" + path);
			path2 = path + "/";
		}
		try{
			File[] fs = dirs.listFiles();
			for (File f : fs) {
				int mediatype; // 3gp : 2 , wav : 3 , ogg : 4 , mp3 : 5
				FileStruct item = new FileStruct();
				String fn = f.getName();
				if (fn.equals(".") || fn.equals(".."))
					continue;
				// The extension tests come before isDirectory, so a folder whose name ends in an
				// audio extension is handled as a file and not searched.
				if (S.endsWith(fn, "3gp", true)) mediatype = 2;
				else if (S.endsWith(fn, "wav", true)) mediatype = 3;
				else if (S.endsWith(fn, "ogg", true)) mediatype = 4;
				else if (S.endsWith(fn, "mp3", true)) mediatype = 5;
				else if (f.isDirectory()) {
					SearchFiles(path2 + fn);
					continue;
				} else
					continue;

				// Folders are only descended into, never listed, so search results contain type 0
				// files only.
				if (fn.toLowerCase().indexOf(searchString) < 0)
					continue;
				item.type = 0;
				item.name = path2 + fn;
				long lastModified = 0;
				try {
					lastModified = f.lastModified();
				} catch (Exception e) {
				}
				item.date = lastModified;

				long length = 0;
				try {
					length = f.length();
				} catch (Exception e) {
				}
				int size = (int) (length / 1024); //KByte
				if (size < 0)
					size = 0;
				item.size = size;

				switch (mediatype) {
					case 2:
						item.time = (int) (length / 1600);
						break;
					case 3:
						item.time = WavFileIO.GetTime(f);
						break;
					case 4:
						item.time = OggFileIO.GetTime(f);
						break;
					case 5:
						item.time = Mp3FileIO.GetTime(f);
						break;
				}

				item.select = false;
				mFiles.add(item);
			}
		} catch (Exception e1) {
		}
	}

	/**
	 * Icon 0 means work it out from the selection: some but not all files selected gives
	 * home_check2, all gives home_check1, none gives home_check0.
	 */
	private void SetMultiSelectIcon(int icon) {
		if (icon == 0) {
			boolean anySelected = false, anyUnselected = false;
			for (FileStruct item2 : mFiles) {
				if (item2.type == 0) {
					if (item2.select)
						anySelected = true;
					else
						anyUnselected = true;
				}
			}
			if (anySelected) {
				if (anyUnselected)
					icon = R.drawable.home_check2;
				else
					icon = R.drawable.home_check1;
			} else
				icon = R.drawable.home_check0;
		}
		mAb.setHomeAsUpIndicator(icon);
	}

	/**
	 * Rebuilds the list and the bottom bar so both reflect the new search flag.
	 */
	private void SetSearch(boolean b) {
		mIsSearch = b;
		FillFileListView();
		ShowMenuBar();
	}

	/**
	 * Inflates the layout and binds every view and listener; it runs again on configuration
	 * changes, and the new adapter wraps the same static mFiles.
	 */
	private void SetView() {
		setContentView(R.layout.activity_main);

		mAb = getActionBar();
		mAb.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
		mTitle = mRes.getString(R.string.app_name);
		mAb.setTitle(mTitle);
		mAb.setHomeAsUpIndicator(R.drawable.home_icon);

		mListView = (ListView)findViewById(R.id.filelist);
		mListView.setScrollingCacheEnabled(false);
		mListView.setFastScrollEnabled(true);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mListView.setOnTouchListener(this);
		mListAdapter = new CustomListViewAdapter(this, R.layout.list_file, mFiles);
		mListView.setAdapter(mListAdapter);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				mListPosition = firstVisibleItem;
			}
		});

		mNodata = (TextView)findViewById(R.id.nodata);
		mRecordingBar = findViewById(R.id.recording_button_bar);
		mRecordingRec = findViewById(R.id.recording_button_rec);
		mRecordingRec.setOnClickListener(this);
		mRecordingGo = findViewById(R.id.recording_button_go);
		mRecordingGo.setOnClickListener(this);
		mMoveButtonBar = findViewById(R.id.move_button_bar);
		mMoveButtonMove = findViewById(R.id.move_button_move);
		mMoveButtonMove.setOnClickListener(this);
		mMoveButtonCancel = findViewById(R.id.move_button_cancel);
		mMoveButtonCancel.setOnClickListener(this);

		mSelectButtonBar = findViewById(R.id.select_button_bar);
		mSelectButtonMove = findViewById(R.id.select_button_move);
		mSelectButtonMove.setOnClickListener(this);
		mSelectButtonDelete = findViewById(R.id.select_button_delete);
		mSelectButtonDelete.setOnClickListener(this);
		mSelectButtonCancel = findViewById(R.id.select_button_cancel);
		mSelectButtonCancel.setOnClickListener(this);

		mSortOption = S.GetIntPreference(mPrefs, "PREF_SORT_OPTION", 0, 0, 255);

		int menuids[] = {R.id.menu_0, R.id.menu_1, R.id.menu_2, R.id.menu_3, R.id.menu_4, R.id.menu_5};
		mBottomMenuBar = findViewById(R.id.menu_bar);
		// Bottom buttons are matched by index in onClick, where button i runs menu item i + 1.
		for (int i = 0; i < mBottomMenu.length; i++) {
			mBottomMenu[i] = findViewById(menuids[i]);
			mBottomMenu[i].setOnClickListener(this);
		}

		mBottomMenuBar.setVisibility((S.gShowMenu ? View.VISIBLE : View.GONE));
	}

	/**
	 * Makes exactly one of the three button bars visible; multi-select wins over move mode when
	 * both are set. invalidateOptionsMenu makes onPrepareOptionsMenu hide or rebuild the menu.
	 */
	private void ShowButtonBar() {
		if (mMultiSelect) {
			invalidateOptionsMenu();
			mAb.setTitle(R.string.button_selectall);
			mAb.setHomeAsUpIndicator(R.drawable.home_check0);
			mRecordingBar.setVisibility(View.INVISIBLE);
			mMoveButtonBar.setVisibility(View.INVISIBLE);
			mSelectButtonBar.setVisibility(View.VISIBLE);
		} else if (mCutFilename != null) {
			invalidateOptionsMenu();
			mAb.setTitle(mTitle);
			mAb.setHomeAsUpIndicator(R.drawable.home_icon);
			mRecordingBar.setVisibility(View.INVISIBLE);
			mMoveButtonBar.setVisibility(View.VISIBLE);
			mSelectButtonBar.setVisibility(View.INVISIBLE);
		} else {
			invalidateOptionsMenu();
			mAb.setTitle(mTitle);
			mAb.setHomeAsUpIndicator(R.drawable.home_icon);
			mRecordingBar.setVisibility(View.VISIBLE);
			mMoveButtonBar.setVisibility(View.INVISIBLE);
			mSelectButtonBar.setVisibility(View.INVISIBLE);
		}
		ShowMenuBar();
	}

	/**
	 * Builds the file menu with 6 entries, 7 for mp3 (adds Record) or 8 for wav (adds Convert); a
	 * name without a dot shows no menu. The string array must hold at least as many entries as
	 * shown.
	 */
	private void ShowFileMenu() {
		int pos = mSelectedFn.lastIndexOf(".");
		if (pos < 0)
			return;
		String ext = mSelectedFn.substring(pos + 1);
		String st[] = mRes.getStringArray(R.array.filelist_options);
		int l = 6;
		if (ext.equalsIgnoreCase("wav")) l = 8; //play,select,rename,move,delete,send,record,convert
		else if (ext.equalsIgnoreCase("mp3")) l = 7; //play,select,rename,move,delete,send,record
		Spanned name[] = new Spanned[l];
		for (int i = 0; i < l; i++)
			name[i] = Html.fromHtml("<img src='menu_" + menu_icon[i] + "'/> " + st[i], mIg, null);

		new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
				.setTitle(mSelectedFn)
				.setItems(name, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case 0: //Play
								// Play does the action a plain tap does not: with long-click mode
								// a tap opens MenuPlay, so here it is DirectPlay, and the other
								// way round.
								if (S.gLongClick)
									DirectPlay();
								else
									MenuPlay();
								break;
							case 1: //Select
								mMultiSelect = true;
								ShowButtonBar();
								// Enters multi-select with only the file whose menu was opened
								// selected.
								for (FileStruct item : mFiles)
									item.select = item.name.equals(mSelectedFn);
								mListView.invalidateViews();
								SetMultiSelectIcon(0);
								break;
							case 2: //Rename
								S.RenameFile(mContext, mSelectedFn, null, new S.OnUpdate() {
									@Override
									public void onUpdate() {
										S.PrepareFileWork(S.gWorkPath + "/" + mSelectedFn);
										FillFileListView();
									}
								});
								break;
							case 3: //Move
								mCutFilename = new String[1];
								mCutFilename[0] = S.gWorkPath + "/" + mSelectedFn;
								ShowButtonBar();
								// Move mode leaves search so the folder view is shown, where the
								// user picks the target folder and taps Move.
								if (mIsSearch)
									SetSearch(false);
								break;
							case 4: //Delete
								S.DeleteFile(mContext, mSelectedFn, new S.OnUpdate() {
									@Override
									public void onUpdate() {
										FillFileListView();
									}
								});
								break;
							case 5: //Send
								MenuSend();
								break;
							case 6: // Record
								if (S.gIsRecording) {
									S.AlearMessage(mContext, R.string.dialog_warning, R.string.msg_record_now);
									return;
								}
								Intent i = new Intent(mContext, AudioService.class);
								i.setData(Uri.parse("file://" + S.gWorkPath + "/" + mSelectedFn));
								i.putExtra("Recording", true);
								startService(i);
								break;
							case 7: // Convert
								if (S.gIsRecording) {
									S.AlearMessage(mContext, R.string.dialog_warning, R.string.msg_record_now);
									return;
								}
								mCf.ConverterDialog(mContext, mSelectedFn);
								break;
						}
					}
				}).show();
	}

	/**
	 * Created on the main thread, so the delayed redraw and gRunnable run there.
	 */
	Handler gHandler = new Handler();
	/**
	 * Runs off the main thread and writes item.time into the shared list. It only raises
	 * m3gpDurationFound, and the poll does the redraw on the main thread.
	 */
	private Runnable thread3gpDuration = new Runnable() {
		public void run() {
			boolean durationFound = false;
			try {
				MediaPlayer mediaPlayer = new MediaPlayer();
				// Reads the shared list on this thread; names are used relative to S.gWorkPath,
				// and each found duration is written straight into the row item.
				for (FileStruct item : mFiles) {
					if ((item.type == 0 && S.endsWith(item.name, "3gp", true))) {
						try {
							mediaPlayer.setDataSource(S.gWorkPath + "/" + item.name);
							mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
							mediaPlayer.prepare();
							// The player reports milliseconds; e.g. 65400 gives 65 seconds.
							item.time = mediaPlayer.getDuration() / 1000; //sec
							durationFound = true;
						} catch (Exception e) {
						}
						// reset after a failed file too, so the next one can be set
						try {
							mediaPlayer.reset();
						} catch (Exception e) {
						}
					}
				}
				mediaPlayer.release();
			} catch (Exception e) {
			}
			// Set once after the whole pass, so the poll redraws once rather than per file.
			m3gpDurationFound = durationFound;
		}
	};

	/**
	 * Countdown of poll ticks before a list refill; set to 2 when recording stops, so the list is
	 * rebuilt about 500 ms later.
	 */
	int mRefreshFileListView = 0;
	/**
	 * Counts ticks while playing, so the progress bar is redrawn on every fourth tick, about once
	 * a second.
	 */
	int mRefreshTic = 0;

	/**
	 * Main-thread poll that reschedules itself every 250 ms; onResume starts it and onPause
	 * removes it, so it only runs while visible.
	 */
	Runnable gRunnable = new Runnable() {
		@Override
		public void run() {
			if (AudioService.mInst == null && gNeedRun) {
				//start AudioService
				try {
					startService(new Intent(AtrActivity.this, AudioService.class));
				} catch (Exception e) {
				}
			}
			if (mRefreshFileListView > 0) {
				mRefreshFileListView--;
				if (mRefreshFileListView == 0)
					FillFileListView();
			}

			if (m3gpDurationFound) {
				m3gpDurationFound = false;
				mListView.invalidateViews();
			}
			if (AudioService.mInst != null) {
				try {
					int pstate = AudioService.mInst.PlayGetState();
					String playfile = AudioService.mInst.PlayGetFile();
					boolean needRedraw = false;
					// Treats two nulls or two equal paths as unchanged; any other pair means the
					// playing file changed or playback ended.
					if (!((mPlayName == null && playfile == null) || (mPlayName != null && playfile != null && mPlayName.equals(playfile)))) { //playfile changed
						mPlayName = playfile; //playfile=null if end file
						needRedraw = true;
					}
					if (pstate == 2) {
						if (mRefreshTic < 3)
							mRefreshTic++;
						else {
							needRedraw = true;
							mRefreshTic = 0;
						}
					}
					if (mPstate != pstate) {
						mPstate = pstate;
						needRedraw = true;
					}
					if (needRedraw) {
						// Only recomputed when a redraw is due, so the fraction stays as last
						// drawn between redraws.
						mPlayPos = (float)AudioService.mInst.PlayGetPosition() / AudioService.mInst.PlayGetDuration();
						mListView.invalidateViews();
					}
				} catch (Exception e) {
				}
				//record state
				int rstate = R.drawable.ib_record2;
				// The record button shows ib_record2 when idle, ib_record3 or ib_record5 while
				// recording runs or is paused, and ib_record4 in other active thread states.
				try {
					if (AudioService.mRecordState > 0) {
						if (AudioService.mThreadState == 1) {
							rstate = AudioService.mRecordPause ? R.drawable.ib_record5 : R.drawable.ib_record3;
						} else
							rstate = R.drawable.ib_record4;
						UpdateRecordText(AudioService.mInst.RecordGetTime());
					}
					if (mRstate != rstate) {
						mRstate = rstate;
						UpdateRecordButton(mRstate);
						// On the change back to idle the elapsed time is cleared and a list refill
						// is scheduled so the new recording appears.
						if (AudioService.mRecordState == 0) {
							UpdateRecordText(-1);
							mRefreshFileListView = 2;
						}
					}
				} catch (Exception e) {
				}
			}
			//convert result message
			if (mCf.mConvertState < 0) {
				mGlobalErrorCode = mCf.mConvertState;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						S.AlearMessage(mContext, R.string.dialog_convert, S.ErrorCodeToId(mGlobalErrorCode));
					}
				});
				mCf.mConvertState = 0;
			} else {
				if (mCf.mConvertState == 3) { //cancel
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(mContext, R.string.msg_converter_cancel, Toast.LENGTH_SHORT).show();
						}
					});
					EndConvert();
				} else if (mCf.mConvertState == 4) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The output name is offered from the selected file's base name with
							// the target extension, ogg when mFtype is 0 and mp3 otherwise.
							int pos = mSelectedFn.lastIndexOf(".");
							if (pos < 0)
								return;
							String fn = mSelectedFn.substring(0, pos);
							String ext;
							if (mCf.mFtype == 0)
								ext = "ogg";
							else
								ext = "mp3";
							S.FilenameFile(mContext, R.string.dialog_filename, 0,
									R.string.button_delete, fn, ext,
									new S.OnUpdate() {
										@Override
										public void onUpdate() {
											FillFileListView();
										}
									});
						}
					});
					EndConvert();
				} else if (mCf.mConvertState == 5) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							S.AlearMessage(mContext, R.string.dialog_convert, S.ErrorCodeToId(-603));
						}
					});
					EndConvert();
				}
			}
			gHandler.postDelayed(gRunnable, 250);
		}
	};
	/**
	 * Folder menu entries map to icons play, rename, move, delete: index i above 0 uses icon i +
	 * 1, skipping "select".
	 */
	private void ShowFoldMenu() {
		String st[] = mRes.getStringArray(R.array.foldlist_options);
		Spanned name[] = new Spanned[st.length];
		for (int i = 0; i < name.length; i++) name[i] = Html.fromHtml("<img src='menu_" + menu_icon[(i > 0) ? i + 1 : 0] + "'/> " + st[i], mIg, null);
		new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
				.setTitle(mSelectedFn)
				.setItems(name, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case 0: // Open
								MenuOpenFolder();
								break;
							case 1: // Rename
								S.RenameFolder(mContext, mSelectedFn, mSelectedFn, new S.OnUpdate() {
									@Override
									public void onUpdate() {
										FillFileListView();
									}
								});
								break;
							case 2: // Move
								mCutFilename = new String[1];
								mCutFilename[0] = S.gWorkPath + "/" + mSelectedFn;
								ShowButtonBar();
								if (mIsSearch)
									SetSearch(false);
								break;
							case 3: // Delete
								S.DeleteFile(mContext, mSelectedFn, new S.OnUpdate() {
									@Override
									public void onUpdate() {
										FillFileListView();
									}
								});
								break;
						}
					}
				}).show();
	}

	/**
	 * New folder is disabled in search, multi-select and move modes; select and search only in
	 * multi-select and move modes. Disabled buttons are drawn at one-third opacity.
	 */
	private void ShowMenuBar() {
		boolean b = mIsSearch || mMultiSelect || mCutFilename != null;
		mBottomMenu[0].setEnabled(!b); mBottomMenu[0].setAlpha((b ? 0.33f : 1.0f));
		b = mMultiSelect || mCutFilename != null;
		mBottomMenu[1].setEnabled(!b); mBottomMenu[1].setAlpha((b ? 0.33f : 1.0f));
		mBottomMenu[2].setEnabled(!b); mBottomMenu[2].setAlpha((!b ? 1.0f : 0.33f));
	}

	/**
	 * Shows an up or down arrow next to the current sort key and a blank icon for the others; the
	 * dialog stays open while the list re-sorts behind it.
	 */
	private void ShowSortMenu() {
		final String[] arr = mRes.getStringArray(R.array.sort_options);
		final Spanned[] spa = new Spanned[arr.length];
		for (int i = 0; i < spa.length; i++) {
			int n = mSortOption;
			String ds = "null";
			if ((n & 0x7f) == i)
				ds = (n & 0x80) == 0 ? "up" : "down";
			spa[i] = Html.fromHtml("<img src='menu_" + ds + "'/> " + arr[i], mIg, null);
		}
		mAd = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
		mAd.setTitle(R.string.menu_sort);
		mAd.setSingleChoiceItems(spa, mSortOption & 0x7f, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int n = mSortOption & 0x7f;
				// Choosing the current key flips the direction; another key keeps the direction
				// bit, e.g. 0x82 then choosing size gives 0x83.
				if (n == which)
					mSortOption = mSortOption ^ 0x80;
				else {
					spa[n] = Html.fromHtml("<img src='menu_null'/> " + arr[n], mIg, null);
					mSortOption = (mSortOption & 0x80) | which;
				}
				//save sort option
				S.SetIntPreference(mPrefs, "PREF_SORT_OPTION", mSortOption);
				SortFileListView();

				String dstr = "up";
				if ((mSortOption & 0x80) != 0)
					dstr = "down";
				spa[which] = Html.fromHtml("<img src='menu_" + dstr + "'/> " + arr[which], mIg, null);
				((AlertDialog)dialog).getListView().invalidateViews();
			}
		});
		mAd.setNegativeButton(android.R.string.ok, null);
		mAd.show();
	}

	/**
	 * Groups rows by type in descending order (".." first, then folders, then files), then by the
	 * chosen key, with the name as the tie-breaker.
	 */
	public static void SortFileList(final int opt){
		Collections.sort(mFiles, new Comparator<FileStruct> () {
			@Override
			public int compare(FileStruct o1, FileStruct o2) {
				if (o1.type != o2.type)
					return o2.type - o1.type;
				int ret = 0;
				switch (opt & 0x7f) {
					case 0x01: //extension
						int pos1 = o1.name.lastIndexOf(".");
						int pos2 = o2.name.lastIndexOf(".");
						// The extension is compared only when both names contain a dot; otherwise
						// the comparison falls back to the name.
						if (pos1 >= 0 && pos2 >= 0)
							ret = o1.name.substring(pos1 + 1).compareTo(o2.name.substring(pos2 + 1));
						break;
					case 0x02: //date
						ret = (int)((o1.date - o2.date) / 1000);
						break;
					case 0x03: //size
						ret = o1.size - o2.size;
						break;
					case 0x04: //time
						ret = o1.time - o2.time;
						break;
				}
				if (ret == 0)
					ret = o1.name.compareTo(o2.name);
				// Descending order negates the key and name result but not the type grouping,
				// which is returned earlier.
				if ((opt & 0x80) == 0x80)
					ret = -ret;
				return ret;
			}});
	}

	/**
	 * Sorts, re-attaches the adapter to refresh the rows, and scrolls to the playing file, or to
	 * the folder holding it, when not in multi-select.
	 */
	private void SortFileListView() {
		SortFileList(mSortOption);
		mListView.setAdapter(mListAdapter);
		String playfile = null;
		try {
			if (AudioService.mInst != null)
				playfile = AudioService.mInst.PlayGetFile();
		} catch (Exception e) {
		}
		if (!mMultiSelect && playfile != null) {
			int l = mFiles.size();
			for (int i = 0; i < l; i++) {
				FileStruct item = mFiles.get(i);
				if (item.type == 0) {
					if (playfile.equals(S.gWorkPath + "/" + item.name)) {
						mListPosition = i;
						break;
					}
				} else if (item.type == 1) {
					if (playfile.startsWith(S.gWorkPath + "/" + item.name + "/")) {
						mListPosition = i;
						break;
					}
				}
			}
		}
		// Without a playing-file match the last scroll position from the scroll listener is
		// restored.
		mListView.setSelectionFromTop(mListPosition, 0);
	}

	private void UpdateRecordButton(int id) {
		((ImageView)mRecordingRec).setImageResource(id);
	}
	/**
	 * A negative value shows only the label; e.g. 3725 seconds shows " 01:02:05".
	 */
	private void UpdateRecordText(int sec) {
		String str = mRes.getString(R.string.recording);
		if (0 <= sec)
			str += String.format(" %02d:%02d:%02d", sec / 3600, (sec / 60) % 60, sec % 60);
		((Button)mRecordingGo).setText(str);
	}
	/**
	 * Toggles the selected file if it is the one playing or paused, otherwise asks the service to
	 * play it; without a running service nothing happens.
	 */
	void DirectPlay() {
		// check is a playing file?
		try {
			if (AudioService.mInst != null) {
				int pstate = 0;
				// The play state is read only for the file already playing, so any other file
				// falls to the default case and starts fresh.
				if (mPlayName != null && mPlayName.equals(S.gWorkPath + "/" + mSelectedFn))
					pstate = AudioService.mInst.PlayGetState();
				switch (pstate) {
					default:
						Uri path=Uri.parse("file://" + S.gWorkPath + "/" + mSelectedFn);
						Intent intent = new Intent(this, AudioService.class);
						intent.setData(path);
						intent.putExtra("validuri", 73);
						startService(intent);
						break;
					case 2: // is a playing file?
						AudioService.mInst.PlayPause();
						break;
					case 3: // is a pause file?
						AudioService.mInst.PlayRun();
						break;
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * With an external player enabled and a name with an extension, sends a view intent typed
	 * "audio/" + extension, falling back to a chooser; otherwise opens the built-in player.
	 */
	void MenuPlay() {
		int pos = mSelectedFn.lastIndexOf(".");
		if (pos >= 0 && S.gExternalPlayer) {
			//start ext player
			File path = new File(S.gWorkPath + "/" + mSelectedFn);
			Uri uri;
			// From Android 7 on, file URIs cannot be passed to other apps, so a FileProvider
			// content URI with read permission is used there.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				uri = FileProvider.getUriForFile(this, "com.selvodex.atr.provider", path);
			else
				uri = Uri.fromFile(path);
			String ext = mSelectedFn.substring(pos + 1);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, "audio/" + ext);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try {
				startActivity(intent);
				return;
			} catch (Exception e) {
			}
			//try show Chooser activity
			try {
				startActivity(Intent.createChooser(intent, mRes.getString(R.string.dialog_activity_chooser)));
			} catch (Exception e) {
			}
			return;
		}

		//start int player
		Uri path=Uri.parse("file://" + S.gWorkPath + "/" + mSelectedFn);
		Intent intent = new Intent(this, PlayingActivity.class);
		intent.setData(path);
		intent.putExtra("validuri", 73);
		startActivity(intent);
		overridePendingTransition(R.anim.leftin, R.anim.leftout);
	}
	/**
	 * Shares the selected file as an "audio/" + extension stream, trying a direct start and then a
	 * chooser; a name without a dot sends nothing.
	 */
	void MenuSend() {
		File path = new File(S.gWorkPath + "/" + mSelectedFn);
		Uri uri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			uri = FileProvider.getUriForFile(this, "com.selvodex.atr.provider", path);
		else
			uri = Uri.fromFile(path);
		int pos = mSelectedFn.lastIndexOf(".");
		if (pos < 0)
			return;
		String ext = mSelectedFn.substring(pos + 1);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setType("audio/" + ext);
		try {
			startActivity(intent);
			return;
		} catch (Exception e) {
		}
		//try show Chooser activity
		try {
			startActivity(Intent.createChooser(intent, mRes.getString(R.string.dialog_activity_chooser)));
		} catch (Exception e) {
		}
	}
//--------------------------------------------------------------------------------
//  Override
//--------------------------------------------------------------------------------
	@Override
	public void finish() {
		// The service is stopped only when nothing else needs it; otherwise it is kept and only
		// stopped from playing when not marked as playing.
		if (!S.gIsPlaying && !S.gIsRecording && !S.gIsConverting && !S.gUseShake && !S.gUseCallrecord) {
			stopService(new Intent(this, AudioService.class));
		} else {
			try {
				if (!S.gIsPlaying)
					if (AudioService.mInst != null)
						AudioService.mInst.PlayStop();
			} catch (Exception e) {
			}
		}
		super.finish();
	}

	@Override
	public void onClick(View v) {
		// The record buttons respond only in normal mode, not while selecting or moving.
		if (!mMultiSelect && mCutFilename == null) {
			if (mRecordingGo == v) {
				RunRecording();
				return;
			}
			if (mRecordingRec == v) {
				Intent i = new Intent(this, AudioService.class);
				i.putExtra("Recording", true);
				startService(i);
			}
		}
		// Moves each stored path into the shown folder under its own name; fn2 keeps the leading
		// slash, e.g. "/x/a/b.wav" into "/x/c" gives "/x/c/b.wav".
		if (mMoveButtonMove == v) {
			int okCount = 0;
			int errCount = 0;
			for (String fn : mCutFilename) {
				int pos = fn.lastIndexOf("/");
				if (pos < 0)
					continue;
				S.PrepareFileWork(fn);
				String fn2 = fn.substring(pos);
				int result = S.RenameFoldWork(mContext, fn, S.gWorkPath + fn2);
				if (result == 0)
					okCount++;
				else
					errCount++;
			}
			// The list is refilled if any move succeeded and one error message covers all
			// failures; move mode ends either way.
			if (okCount > 0)
				FillFileListView();
			if (errCount > 0)
				S.AlearMessage(this, R.string.dialog_error, R.string.msg_move_err);
			mCutFilename = null;
			ShowButtonBar();
			return;
		}
		if (mMoveButtonCancel == v) {
			mCutFilename = null;
			ShowButtonBar();
			return;
		}

		// Collects the selected rows as full paths for move mode; with none selected it just
		// leaves multi-select.
		if (mSelectButtonMove == v) {
			int cnt = 0;
			for (FileStruct item : mFiles) {
				if (item.select)
					cnt++;
			}
			if (cnt > 0) {
				mCutFilename = new String[cnt];
				cnt = 0;
				for (FileStruct item : mFiles) {
					if (item.select) {
						mCutFilename[cnt] = S.gWorkPath + "/" + item.name;
						cnt++;
					}
				}
			}
			mMultiSelect = false;
			ShowButtonBar();
			// Search is left only when something was picked, so the user can browse to the target
			// folder.
			if (cnt > 0 && mIsSearch)
				SetSearch(false);
			else
				mListView.invalidateViews();
			return;
		}

		if (mSelectButtonDelete == v) {
			int cnt = 0;
			for (FileStruct item : mFiles) {
				if (item.select)
					cnt++;
			}
			if (cnt > 0) {
				// The deletion loop runs only inside the callback given to S.DeleteFiles, and the
				// list is refilled after it.
				S.DeleteFiles(mContext, new S.OnUpdate() {
					@Override
					public void onUpdate() {
						for (FileStruct item : mFiles) {
							if (item.select) {
								String path = S.gWorkPath + "/" + item.name;
								S.PrepareFileWork(path);
								try {
									File file = new File(path);
									file.delete();
									S.MediaScanDel(mContext, file); //Remove database
								} catch (Exception e) {
								}
							}
						}
						mMultiSelect = false;
						ShowButtonBar();
						FillFileListView();
					}
				});
			} else {
				mMultiSelect = false;
				ShowButtonBar();
				mListView.invalidateViews();
			}
			return;
		}

		if (mSelectButtonCancel == v) {
			mMultiSelect = false;
			ShowButtonBar();
			mListView.invalidateViews();
			return;
		}

		// Bottom buttons 0 to 5 run menu items 1 to 6.
		for (int i = 0; i < mBottomMenu.length; i++) {
			if (mBottomMenu[i] == v) {
				MenuItemSelected(i + 1);
				return;
			}
		}
	}

	/**
	 * Rebuilds all views under the current language and orientation; clearing mPstate and mRstate
	 * makes the next poll redraw play and record icons.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		mOrientation = S.SetOrientation(this, mOrientation);
		mLanguage = S.gLanguage;
		S.SetLocale(mRes);
		super.onConfigurationChanged(newConfig);

		mPstate = 0;
		mRstate = 0;
		SetView();
		findViewById(R.id.background).setBackgroundColor(S.THEMA_COLOR[S.gBackground]);
		ShowButtonBar();
	}

	/**
	 * Order matters: preferences are loaded before orientation and locale use them, and SetView
	 * needs mRes and mPrefs set first.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GetPermission();
		S.GetPreference(this); //1st
		mOrientation = S.SetOrientation(this, mOrientation); //2nd
		mContext = this;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this); //3rd

		if (AudioService.mInst == null)
			startService(new Intent(this, AudioService.class));
		gNeedRun = false;

		if (S.gOrgPath.length() == 0)
			S.AlearMessage(this, R.string.dialog_error, R.string.msg_sdpath_error);

		S.CheckAudioFormat();

		mLanguage = S.gLanguage;
		mRes = getResources();
		S.SetLocale(mRes); //4th
		SetView();
		CalcIconRect();
		if (S.gMediaStorePath.length() < 1)
			S.MediaStorePathMake(this);
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String v = pinfo.versionName;
			{
				String showadv = S.GetStringPreference(mPrefs, "PREF_SHOW_ADV", "");

				// The about dialog is shown only while the stored value is empty; storing the
				// version name makes it appear once.
				if (showadv.length() == 0) {
					S.SetStringPreference(mPrefs, "PREF_SHOW_ADV", v);
					S.AboutDialog(this);
				}
			}
		} catch (Exception e) {
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	/**
	 * In multi-select a file tap toggles its check and updates the icon in place; in move mode
	 * file taps do nothing while folder taps only open folders.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FileStruct item = mFiles.get(position);
		mSelectedFn = item.name;
		if (item.type == 0) {
			if (mCutFilename != null)
				return;
			if (mMultiSelect) {
				item.select = !item.select;
				SetMultiSelectIcon(0);
				ImageView iView = (ImageView)view.findViewById(R.id.fl_icon);
				iView.setImageResource(item.select ? R.drawable.icon_check1 : R.drawable.icon_check0);
				return;
			}
			// A tap within the icon column, measured by mTouchX, plays or pauses directly;
			// elsewhere it opens the player or the menu per the long-click setting.
			if (mTouchX <= mListIconSize)
				DirectPlay();
			else {
				if (S.gLongClick)
					MenuPlay();
				else
					ShowFileMenu();
			}
		} else if (item.type == 1) {
			if (mMultiSelect)
				return;
			if (S.gLongClick || mCutFilename != null)
				MenuOpenFolder();
			else
				ShowFoldMenu();
		} else if (item.type == 2) {
			if (mMultiSelect)
				return;
			{
				MenuOpenFolder();
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Long presses open the menus only in normal mode with long-click enabled; returning false
		// otherwise lets the tap be handled normally.
		if (!mMultiSelect && mCutFilename == null && S.gLongClick) {
			FileStruct item = mFiles.get(position);
			mSelectedFn = item.name;
			if (item.type == 0)
				ShowFileMenu();
			else if (item.type == 1)
				ShowFoldMenu();
			else
				return false;
			return true;
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first down event counts, so a held key does not toggle mBK again.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
			mBK = mBK == 0 ? 1 : 0;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The release of a Back press seen here ends the task; other keys go to the default.
		if (keyCode == KeyEvent.KEYCODE_BACK && mBK == 1) {
			mBK = 0;
			finishAndRemoveTask();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		return MenuItemSelected(item.getItemId());
	}

	@Override
	protected void onPause() {
		gNeedRun = true;
		if (S.gIsConverting)
			S.KeepScreen(this, false);
		gHandler.removeCallbacks(gRunnable);
		super.onPause();
	}

	/**
	 * Returning false in multi-select and move modes shows no options menu; new folder is left out
	 * during search.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (!mMultiSelect && mCutFilename == null) {
			menu.clear();
			if (!mIsSearch)
				menu.add(1, 1, 0, R.string.menu_newfold).setIcon(android.R.drawable.ic_menu_add);
			menu.add(0, 2, 0, R.string.menu_select).setIcon(android.R.drawable.ic_menu_agenda);
			menu.add(0, 3, 0, android.R.string.search_go).setIcon(android.R.drawable.ic_menu_search);
			menu.add(0, 4, 0, R.string.menu_sort).setIcon(android.R.drawable.ic_menu_sort_by_size);
			menu.add(0, 5, 0, R.string.menu_option).setIcon(android.R.drawable.ic_menu_preferences);
			menu.add(0, 6, 0, R.string.menu_info).setIcon(android.R.drawable.ic_menu_info_details);
			return super.onPrepareOptionsMenu(menu);
		} else
			return false;
	}

	/**
	 * The result arrays are not read: the chain moves to the next permission whether or not this
	 * one was granted.
	 */
	@Override
	public void onRequestPermissionsResult(int req, String perms[], int result[]) {
		mPermission++;
		GetPermission();
	}

	/**
	 * Reloads views if the language changed elsewhere, clears select and move modes, refills the
	 * list and starts the poll after 1 ms.
	 */
	@Override
	protected void onResume() {
		if (!S.gLanguage.equals(mLanguage)) {
			onConfigurationChanged(mRes.getConfiguration());
		}
		mOrientation = S.SetOrientation(this, mOrientation);

		findViewById(R.id.background).setBackgroundColor(S.THEMA_COLOR[S.gBackground]);
		mBottomMenuBar.setVisibility(S.gShowMenu ? View.VISIBLE : View.GONE);
		mMultiSelect = false;
		mCutFilename = null;
		ShowButtonBar();
		mPstate = 0;
		try {
			if (AudioService.mInst != null)
				mPlayName = AudioService.mInst.PlayGetFile();
		} catch (Exception e) {
		}
		FillFileListView();
		if (S.gIsConverting)
			S.KeepScreen(this, true);
		gHandler.postDelayed(gRunnable, 1);

		S.AutoRestore(this, new S.OnUpdate() {
			@Override
			public void onUpdate() {
				FillFileListView();
			}
		});

		super.onResume();
	}

	/**
	 * Only records the touch position; returning false lets the list still deliver clicks and long
	 * presses.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent e) {
		mTouchX = (int)e.getX();
		return false;
	}

//--------------------------------------------------------------------------------
//  Sub Class
//--------------------------------------------------------------------------------
	private class ImageGetter implements Html.ImageGetter {
		@Override
		public Drawable getDrawable(String source) {
			// Looks up the drawable named in the img tag and sizes it to the popup icon size from
			// CalcIconRect.
			int drawableId = mRes.getIdentifier(source, "drawable", getPackageName());
			Drawable d = mRes.getDrawable(drawableId);
			d.setBounds(0, 0, mPopupIconSize, mPopupIconSize);
			return d;
		}
	}

	public class CustomListViewAdapter extends ArrayAdapter<FileStruct> {
		/**
		 * One calendar is reused for every row's date, which relies on getView running on the main
		 * thread only.
		 */
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());

		public CustomListViewAdapter(Context context, int textViewResourceId, List<FileStruct> objects){
			super(context, textViewResourceId, objects);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			View v = convertView;
			if(v == null){
				LayoutInflater vi = LayoutInflater.from(getContext());
				v = vi.inflate(R.layout.list_file, null);
			}
			ImageView iView = (ImageView)v.findViewById(R.id.fl_icon);
			TextView fn = (TextView)v.findViewById(R.id.fl_name);
			TextView fs = (TextView)v.findViewById(R.id.fl_size);
			TextView ft = (TextView)v.findViewById(R.id.fl_time);
			TextView fd = (TextView)v.findViewById(R.id.fl_date);
			PlayPosView pv = (PlayPosView)v.findViewById(R.id.fl_pos);
			// Recycled rows are reset to no progress bar first, so a bar from another file does
			// not remain.
			pv.setPos(-1);

			fn.setTextColor(ThemaColor_file[S.gBackground]);
			fs.setTextColor(ThemaColor_size[S.gBackground]);
			ft.setTextColor(ThemaColor_time[S.gBackground]);
			fd.setTextColor(ThemaColor_date[S.gBackground]);
			int resid = -1;
			try {
				FileStruct item = mFiles.get(position);
				// The extension picks the file icon, multi-select replaces it with a check box,
				// and otherwise the playing file shows a play or pause icon.
				if (item.type == 0) {
					if (S.endsWith(item.name, "3gp", true))
						resid = R.drawable.icon_file_3gp;
					if (S.endsWith(item.name, "mp3", true))
						resid = R.drawable.icon_file_mp3;
					if (S.endsWith(item.name, "ogg", true))
						resid = R.drawable.icon_file_ogg;
					if (S.endsWith(item.name, "wav", true))
						resid = R.drawable.icon_file_wav;
					if (mMultiSelect) {
						resid = item.select ? R.drawable.icon_check1 : R.drawable.icon_check0;
					} else if (mPlayName != null && mPlayName.equals(S.gWorkPath + "/" + item.name)) {
						if (mPstate == 2) resid = R.drawable.icon_play_play;
						if (mPstate == 3) resid = R.drawable.icon_play_pause;
						if (2 <= mPstate) pv.setPos(mPlayPos);
					}
				} else {
					if (mMultiSelect) {
						if (item.type == 1)
							resid = R.drawable.icon_folder_check;
						else
							resid = R.drawable.icon_upfolder_check;
					} else if (item.type == 1) {
						// A folder holding the playing file shows play or pause and the progress
						// bar, so playback stays visible from a parent folder.
						if (mPlayName != null && mPlayName.startsWith(S.gWorkPath + "/" + item.name + "/")) {
							switch (mPstate) {
								case 2: //play
									resid = R.drawable.icon_folder_play;
									break;
								case 3: // pause
									resid = R.drawable.icon_folder_pause;
									break;
								default:
									resid = R.drawable.icon_folder;
									break;
							}
							if (2 <= mPstate)
								pv.setPos(mPlayPos);
						} else
							resid = R.drawable.icon_folder;
					} else {
						resid = R.drawable.icon_upfolder;
					}
					fs.setText("");
					ft.setText("");
				}

				fn.setText(item.name);
				// Rows with a positive date show it in local time as year/month/day
				// hour:minute:second; the ".." row shows none.
				if (item.type < 2 && 0 < item.date) {
					cal.setTimeInMillis(item.date);
					int yy = cal.get(Calendar.YEAR);
					int mm = cal.get(Calendar.MONTH) + 1;
					int dd = cal.get(Calendar.DAY_OF_MONTH);
					int hh = cal.get(Calendar.HOUR_OF_DAY);
					int nn = cal.get(Calendar.MINUTE);
					int ss = cal.get(Calendar.SECOND);
					fd.setText(String.format("%04d/%02d/%02d %02d:%02d:%02d", yy, mm, dd, hh, nn, ss));
				} else
					fd.setText("");
				if (item.type != 2 && item.type != 1) {
					fs.setText(S.KiloToString(item.size));
					ft.setText(String.format("%02d:%02d:%02d", item.time/3600, (item.time/60)%60, item.time%60));
				}
			} catch (Exception e) {
				fn.setText("");
				fs.setText("");
				ft.setText("");
				fd.setText("");
			}
			// Any row left without an icon, such as after an exception, gets the app icon.
			if (resid == -1)
				resid = R.drawable.icon;
			iView.setImageResource(resid);

			pv.invalidate();
			return v;
		}
	}
}
