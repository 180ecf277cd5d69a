/*
 * Runs the app's settings screen. It loads stored settings into S's static fields, builds the
 * preference tree from XML, and fills each entry's summary with a localized "current" label. Each
 * edit arrives in onPreferenceChange, which copies the new value into the matching S field and
 * refreshes the summary. Some keys also start AudioService, refresh both widget providers, restart
 * the activity or schedule an auto-start alarm. A leftover recording file in the working folder
 * enables a restore entry whose click handler saves it under a generated name. Enabling shake
 * passes through CheckWhiteList and onActivityResult, which share request code 73.
 */
package com.selvodex.atr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TimePicker;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Preferences extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
	/**
	 * Prefix put before every summary, built in onCreate from msg_current plus " : ". It must be
	 * set before any SetSummary call, or summaries start with "null".
	 */
	String mCurrentString;
	/**
	 * File extension chosen by SetRecorverInfo for the leftover file. It is null while there is
	 * nothing to restore, and onPreferenceClick ignores restore clicks in that state.
	 */
	private String mRestoreExt = null;
	/**
	 * Starts at -1; each S.SetOrientation call receives the last value and its return is stored
	 * back here.
	 */
	private int mOrientation = -1;

	/**
	 * Keys whose only handling is the change listener registered in onCreate. Every key here must
	 * exist in the XML when the loop runs, or findPreference returns null.
	 */
	final String[] CheckBoxPrefName = { // Checkbox
			"PREF_BUFFER_OVERFLOW",
			"PREF_USE_SHAKE",
			"PREF_SHAKE_STOP",
			"PREF_SHAKE_VIBRATION",
			"PREF_EXTENDED_BUFF3",
			"PREF_KEEP_SCREEN",
			"PREF_EXTERNAL_PLAYER",
			"PREF_PLAY_SPEED",
			"PREF_USE_STATUSBARICON",
			"PREF_AUTO_SAVE",
			"PREF_START_VIBRATION",
			"PREF_STOP_VIBRATION",
			"PREF_USE_TOAST",
			"PREF_USE_DECIBEL",
			"PREF_LONG_CLICK",
			"PREF_SHOW_MENU",
			"PREF_AUTO_START",
			"PREF_USE_CALLRECORD",
			"PREF_CR_SHAKE_VIBRATION",
			"PREF_FAST_MONITORING",
	};

	/**
	 * Keys that SetPreferenceItem wires up: each gets the change listener and a summary from its
	 * stored value.
	 */
	final String[] ListPrefName = { // ListPreference
			"PREF_LANGUAGE",
			"PREF_BACKGROUND_IMG",
			"PREF_SCREEN_ORIENTATION",
			"PREF_DEFAULT_FILENAME_TYPE",
			"PREF_CALL_ACTION",
			"PREF_CALL_ACTION_P",
			"PREF_AUDIO_SOURCE",
			"PREF_MOVE_SPEED1",
			"PREF_MOVE_SPEED2",
			"PREF_WIDGET_SHAPE",
			"PREF_WIDGET_COLOR",
			"PREF_UPDATE_INTERVAL",
			"PREF_FILTER_TYPE",
			"PREF_AGC_VOLUME",
			"PREF_AGC_AMP",
			"PREF_AGC_SPEED",
			"PREF_CR_AUDIO_SOURCE",
	};

	/**
	 * When call recording is on, the call-action list is locked and its summary shows the entry at
	 * index 2, whatever value is stored. Otherwise it is editable and shows its own value.
	 * onCreate runs this after the list loop, so it overrides that summary, and the
	 * PREF_USE_CALLRECORD handler runs it again.
	 */
	private void SetCallActionPreference() {
		ListPreference preference = (ListPreference) findPreference("PREF_CALL_ACTION");
		preference.setEnabled(!S.gUseCallrecord);
		if (S.gUseCallrecord)
			SetSummary(preference, 2);
		else
			SetSummary(preference, preference.getValue());
	}

	/**
	 * Assumes key names a ListPreference; any other type throws ClassCastException here.
	 */
	private void SetPreferenceItem(String key) {
		ListPreference preference = (ListPreference) findPreference(key);
		preference.setOnPreferenceChangeListener(this);
		SetSummary(preference, preference.getValue());
	}

	/**
	 * Reads one byte to pick mRestoreExt: 'R' gives wav, 'O' gives ogg, 255 gives mp3, and
	 * anything else gives 3gp. It returns a "Find: ext, size, date" line, with the size in whole
	 * KiB, so a 5000-byte file reports 4. Any exception, such as an empty file failing readByte,
	 * returns null.
	 */
	private String SetRecorverInfo(File file) {
		String result = null;

		try {
			// The finally block closes the file before the byte is used, even when the read
			// throws.
			RandomAccessFile input = new RandomAccessFile(file, "r");
			int firstByte;
			try {
				firstByte = input.readByte() & 0xFF;
			} finally {
				input.close();
			}
			if (firstByte == 'R')
				mRestoreExt = "wav";
			else if (firstByte == 'O')
				mRestoreExt = "ogg";
			else if (firstByte == 255)
				mRestoreExt = "mp3";
			else
				mRestoreExt = "3gp";

			Date lastModDate = new Date(file.lastModified());

			result = "Find: " + mRestoreExt + ", "
					+ S.KiloToString( (int)(file.length()/1024)) + ", "
					+ lastModDate.toLocaleString();
		} catch( Exception e ) { }

		return result;
	}

	/**
	 * Uses i directly as an entry index. If i is outside the entries, the summary is left
	 * unchanged, and i is returned either way.
	 */
	private int SetSummary(ListPreference preference, int i) {
		CharSequence[] entries = preference.getEntries();

		if (i >= 0 && i < entries.length)
			preference.setSummary(mCurrentString + entries[i]);
		return i;
	}

	/**
	 * Finds the position of value among the entry values and shows the entry at the same position.
	 * With duplicate values the last match wins. If nothing matches it returns -1 and leaves the
	 * summary as it was. value must not be null, since equals is called on it.
	 */
	private int SetSummary(ListPreference preference, String value) {
		int i = -1;
		CharSequence[] entries = preference.getEntries();
		CharSequence[] values = preference.getEntryValues();

		for (int idx = 0; idx < values.length; idx++) {
			if (value.equals(values[idx]))
				i = idx;
		}
		if (i >= 0 && i < entries.length)
			preference.setSummary(mCurrentString + entries[i]);
		return i;
	}

	/**
	 * Sends an explicit UPDATE broadcast to each of the two widget providers.
	 */
	private void UpdateWidget() {
		sendBroadcast(new Intent("UPDATE", null, this, AtrWidget1.class));
		sendBroadcast(new Intent("UPDATE", null, this, AtrWidget2.class));
	}

	/**
	 * Below API 23 it returns without showing the shake caution. On API 23 and up, an app already
	 * exempt from battery optimization sees the caution at once. Otherwise the system exemption
	 * request starts, and its result is handled in onActivityResult.
	 */
	protected void CheckWhiteList() {
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M )
			return;
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

		if (powerManager.isIgnoringBatteryOptimizations(getPackageName())==true)
			ShowShakeMessage();
		else {
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
			intent.setData(Uri.parse("package:" + getPackageName()));
			try {
				// A failed launch is swallowed, so neither the caution nor the reset in
				// onActivityResult happens.
				startActivityForResult(intent, 73);
			} catch( Exception e ) { }
		}
	}

	protected void ShowShakeMessage() {
		Resources res = getResources();
		String title = res.getString(R.string.pref_use_shake_title);
		String message = res.getString(R.string.pref_use_shake_caution);

		new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
				.setIcon(android.R.drawable.ic_dialog_info).setTitle(title)
				.setMessage(Html.fromHtml(message))
				.setPositiveButton(android.R.string.ok, null).show();

	}

	/**
	 * Only handles results for request 73 from CheckWhiteList. If the exemption is refused or the
	 * screen is backed out of, shake is turned off both in S and on the checkbox.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if( requestCode!=73 )
			return;
		if ( resultCode == RESULT_OK) 		
			ShowShakeMessage();
		else {
			S.gUseShake = false;
			((CheckBoxPreference) findPreference("PREF_USE_SHAKE"))
					.setChecked(S.gUseShake);
		}
		
	}

	/**
	 * The locale is applied before super so views inflated for the new content use the chosen
	 * language.
	 */
	@Override
	public void onContentChanged() {
		S.SetLocale(getResources());
		super.onContentChanged();
	}

	/**
	 * Order matters here. Stored settings are loaded first so summaries read current S values. The
	 * locale is set before the XML is inflated so titles come out translated. mCurrentString is
	 * built before any summary is written.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		S.GetPreference(this);
		mOrientation = S.SetOrientation(this, mOrientation);
		S.SetLocale(getResources());
		addPreferencesFromResource(R.xml.userpreferences);
		mCurrentString = getResources().getString(R.string.msg_current) + " : ";

		Preference preference = findPreference("PREF_WORKING_PATH");
		preference.setOnPreferenceChangeListener(this);
		preference.setSummary(S.gOrgPath);
		
		preference = findPreference("PREF_FILE_RESTORE");
		preference.setOnPreferenceClickListener(this);
		// The restore entry stays disabled during recording or conversion. It also stays disabled
		// when neither candidate file exists or its info cannot be read.
		String restoreInfo = null;
		if (S.gIsConverting || S.gIsRecording)
			restoreInfo = null;
		else {
			// The first candidate file name is tried before the second; onPreferenceClick checks
			// them in the same order.
			File fileRecover = new File(S.gOrgPath + "/atr.$$$");
			if (fileRecover.isFile() == false)
				fileRecover = new File(S.gOrgPath + "/atr.$$2");
			if (fileRecover.isFile()) {
				restoreInfo = SetRecorverInfo(fileRecover);
				if (restoreInfo != null)
					preference.setSummary(restoreInfo);
			}
		}
		preference.setEnabled(restoreInfo != null);

		preference = findPreference("PREF_FILENAME_PREFIX");
		preference.setOnPreferenceChangeListener(this);
		preference.setSummary(mCurrentString
				+ ((EditTextPreference) preference).getText());

		preference = findPreference("PREF_FILENAME_SUFFIX");
		preference.setOnPreferenceChangeListener(this);
		preference.setSummary(mCurrentString
				+ ((EditTextPreference) preference).getText());

		preference = findPreference("PREF_SHAKE_SENSITIVITY");
		preference.setOnPreferenceChangeListener(this);
		preference.setSummary(mCurrentString + String.valueOf(S.gShakeSensitivity));

		preference = findPreference("PREF_WIDGET_TRANS");
		preference.setOnPreferenceChangeListener(this);
		preference.setSummary(mCurrentString + ((SeekBarPreference) preference).toString(S.gWidgetTrans));

		preference = findPreference("I_PREF_FILTER_W");
		preference.setOnPreferenceChangeListener(this);
		preference.setSummary(mCurrentString + String.valueOf(S.gFilterW));

		preference = findPreference("PREF_AUTO_START");
		// The auto-start checkbox gets its summary from S.CheckAutoStartAlarm rather than the
		// "current" prefix. Its change listener is set by the loop below.
		preference.setSummary(S.CheckAutoStartAlarm(this));
		
		// Listen for changes
		for(String k : CheckBoxPrefName )
			findPreference(k).setOnPreferenceChangeListener(this);
		// These loops run before the version-specific removals below. That way findPreference
		// still finds items such as PREF_USE_STATUSBARICON when the listeners are attached.
		for(String k : ListPrefName )
			SetPreferenceItem(k);
		SetCallActionPreference();

		if( S.LITE )
			findPreference("PREF_AD").setOnPreferenceClickListener(this);

		// From API 26 the status-bar icon option is removed from recordingScreen. From API 28 the
		// whole callCategory is removed from labsScreen.
		if( Build.VERSION.SDK_INT>=Build.VERSION_CODES.O ) {
			PreferenceScreen screen=(PreferenceScreen)findPreference(
				"recordingScreen");
			screen.removePreference(
				findPreference("PREF_USE_STATUSBARICON") );
		}
		if( Build.VERSION.SDK_INT>=Build.VERSION_CODES.P ) {
			PreferenceScreen screen=(PreferenceScreen)findPreference(
				"labsScreen");
			screen.removePreference(
				findPreference( "callCategory") );
		}
	}

	/**
	 * Method : onPreferenceChange
	 * 
	 * Stores the chosen value in the matching field of S.
	 * Returning true lets the preference keep the new value.
	 */

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();

		// Reads the path already stored in SharedPreferences rather than newValue and applies it
		// through S.ApplySdPath. Result 0 brings up the default-path notice and result 2 the error
		// notice.
		if (key.equals("PREF_WORKING_PATH")) {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(this);
			String save = S.GetStringPreference(sp, "PREF_WORKING_PATH", "");
			int result = S.ApplySdPath(this, save);
			S.gWorkPath = S.gOrgPath;
			S.MediaStorePathMake(this);
			preference.setSummary(S.gOrgPath);
			if (result == 0)
				S.AlearMessage(this, R.string.pref_working_path_title,
						R.string.msg_sdpath_default);
			else if (result == 2)
				S.AlearMessage(this, R.string.dialog_error, R.string.msg_sdpath_error);
			// Returning false stops the preference from saving newValue itself; the summary shows
			// S.gOrgPath after the apply.
			return false;
		}

		else if (key.equals("PREF_BACKGROUND_IMG")) {
			String str = (String) newValue;
			S.gBackground = S.StringToInt(str, 0);
			SetSummary((ListPreference) preference, str);
			return true;
		}
		
		else if (key.equals("PREF_SCREEN_ORIENTATION")) {
			String str = (String) newValue;
			S.gOrientation = S.StringToInt(str, 0);
			SetSummary((ListPreference) preference, str);
			mOrientation = S.SetOrientation(this, mOrientation);
			return true;
		}

		else if (key.equals("PREF_DEFAULT_FILENAME_TYPE")) {
			String str = (String) newValue;
			S.gDefaultFilenameType = S.StringToInt(str, 0);
			SetSummary((ListPreference) preference, str);
			return true;
		}

		// for Check Genuine
		else if (key.equals("PREF_FILENAME_PREFIX")) {
			String buffer = (String) newValue;

			// Text that passes S.CheckGenuine is stored as PREF_GENUINE_CODE instead. Returning
			// false keeps it out of the prefix setting; other text becomes the prefix.
			if (S.CheckGenuine(buffer)) {
				SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(this);
				S.SetStringPreference(sp, "PREF_GENUINE_CODE", buffer);
				S.AlearMessage(this, "Check Genuine", "Complete activation.",
						android.R.drawable.ic_dialog_info);
				return false;
			} else {
				S.gFilenamePrefix = buffer;
				preference.setSummary(mCurrentString
						+ S.gFilenamePrefix);
				return true;
			}
		}

		else if (key.equals("PREF_FILENAME_SUFFIX")) {
			String buffer = (String) newValue;

			// Same check as the prefix handler: a code that passes is stored and rejected as a
			// suffix.
			if (S.CheckGenuine(buffer)) {
				SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(this);
				S.SetStringPreference(sp, "PREF_GENUINE_CODE", buffer);
				S.AlearMessage(this, "Check Genuine", "Complete activation.",
						android.R.drawable.ic_dialog_info);
				return false;
			}

			S.gFilenameSuffix = (String) newValue;
			preference.setSummary(mCurrentString
					+ S.gFilenameSuffix);
			return true;
		}

		else if (key.equals("PREF_CALL_ACTION")) {
			String str = (String) newValue;
			S.gCallActionR = S.StringToInt(str, 0);
			SetSummary((ListPreference) preference, str);
			return true;
		}

		else if (key.equals("PREF_CALL_ACTION_P")) {
			String str = (String) newValue;
			S.gCallActionP = S.StringToInt(str, 0);
			SetSummary((ListPreference) preference, str);
			return true;
		}

		else if (key.equals("PREF_LANGUAGE")) {
			// Finishes and restarts with the same intent so onCreate and onContentChanged apply
			// the new language. Returning true lets the value be saved for the restarted screen to
			// read.
			S.gLanguage = (String) newValue;
			Intent intent = getIntent();
			finish();
			startActivity(intent);
			return true;
		}

		else if (key.equals("PREF_AUDIO_SOURCE")) {
			String str = (String) newValue;
			S.gAudioSource = S.StringToInt(str, 0);
			SetSummary((ListPreference) preference, str);
			return true;
		}

		else if (key.equals("PREF_BUFFER_OVERFLOW")) {
			S.gBufferOverflow = (Boolean) newValue;
			return true;
		}

		else if (key.equals("PREF_EXTENDED_BUFF3")) {
			S.gExtendBuff = (Boolean) newValue;
			return true;
		} 

		else if (key.equals("PREF_USE_SHAKE")) {
			S.gUseShake = (Boolean) newValue;
			// Turning shake on starts AudioService and then goes through the battery-optimization
			// flow. Turning it off only clears the flag.
			if( S.gUseShake ) {
				startService(new Intent(this, AudioService.class));
				CheckWhiteList();
			}
			return true;
		}

		else if (key.equals("PREF_SHAKE_STOP")) {
			S.gShakeStop = (Boolean) newValue;
			return true;
		}

		else if (key.equals("PREF_SHAKE_SENSITIVITY")) {
			S.gShakeSensitivity = (Integer) newValue;
			preference.setSummary(mCurrentString
					+ ((SeekBarPreference) preference).toString(S.gShakeSensitivity));
			return true;
		}

		else if (key.equals("PREF_SHAKE_VIBRATION")) {
			S.gShakeVibration = (Boolean) newValue;
			return true;
		} 

		else if (key.equals("PREF_MOVE_SPEED1")) {
			String str = (String) newValue;
			S.gShortMove = S.StringToInt(str, 10);
			SetSummary((ListPreference) preference, str);
			return true;
		}

		else if (key.equals("PREF_MOVE_SPEED2")) {
			String str = (String) newValue;
			S.gLongMove = S.StringToInt(str, 60);
			SetSummary((ListPreference) preference, str);
			return true;
		}

		else if (key.equals("PREF_WIDGET_SHAPE")) {
			String str = (String) newValue;
			S.gWidgetShape = S.StringToInt(str, 1);
			SetSummary((ListPreference) preference, str);
			// The widget background id is reset to -1 before the widgets are refreshed. The shape,
			// color and transparency handlers all do this.
			S.mWidgetBackBitmapId = -1;
			UpdateWidget();
			return true;
		}

		else if (key.equals("PREF_WIDGET_COLOR")) {
			String str = (String) newValue;
			S.gWidgetColor = S.StringToInt(str, 3);
			SetSummary((ListPreference) preference, str);
			S.mWidgetBackBitmapId = -1;
			UpdateWidget();
			return true;
		}

		else if (key.equals("PREF_WIDGET_TRANS")) {
			S.gWidgetTrans = (Integer) newValue;
			preference.setSummary(mCurrentString
					+ ((SeekBarPreference) preference).toString(S.gWidgetTrans));
			S.mWidgetBackBitmapId = -1;
			UpdateWidget();
			return true;
		}

		else if (key.equals("PREF_UPDATE_INTERVAL")) {
			String str = (String) newValue;
			S.gUpdateInterval = S.StringToInt(str, 60);
			SetSummary((ListPreference) preference, str);
			return true;
		}

		else if (key.equals("PREF_KEEP_SCREEN")) {
			S.gKeepsSreen = (Boolean) newValue;
			return true;
		} 

		else if (key.equals("PREF_EXTERNAL_PLAYER")) {
			S.gExternalPlayer = (Boolean) newValue;
			return true;
		} 

		else if (key.equals("PREF_PLAY_SPEED")) {
			S.gPlaySpeed = (Boolean) newValue;
			return true;
		}

		else if (key.equals("PREF_USE_STATUSBARICON")) {
			S.gUseStatusbaricon = (Boolean) newValue;
			return true;
		}

		else if (key.equals("PREF_AUTO_SAVE")) {
			S.gAutoSave = (Boolean) newValue;
			return true;
		} 

		else if (key.equals("PREF_START_VIBRATION")) {
			S.gStartVibration = (Boolean) newValue;
			return true;
		} 

		else if (key.equals("PREF_STOP_VIBRATION")) {
			S.gStopVibration = (Boolean) newValue;
			return true;
		} 

		else if (key.equals("PREF_USE_TOAST")) {
			S.gUseToast = (Boolean) newValue;
			return true;
		} 

		else if (key.equals("PREF_USE_DECIBEL")) {
			S.gUseDecibel = (Boolean) newValue;
			return true;
		}

		else if (key.equals("PREF_LONG_CLICK")) {
			S.gLongClick = (Boolean) newValue;
			return true;
		} 

		else if (key.equals("PREF_SHOW_MENU")) {
			S.gShowMenu = (Boolean) newValue;
			return true;
		} 

		else if (key.equals("PREF_FILTER_TYPE")) {
			String str = (String) newValue;
			S.gFilterType = S.StringToInt(str,0);
			SetSummary((ListPreference) preference, str);
			return true;
		}
		
		else if (key.equals("I_PREF_FILTER_W")) {
			S.gFilterW = (Integer) newValue;
			preference.setSummary(mCurrentString
					+ ((SeekBarPreference) preference).toString(S.gFilterW));
			return true;
		}

		else if (key.equals("PREF_AGC_VOLUME")) {
			String str = (String) newValue;
			S.gAgcVolume = S.StringToInt(str,0);
			SetSummary((ListPreference) preference, str);
			return true;
		}
		
		else if (key.equals("PREF_AGC_AMP")) {
			String str = (String) newValue;
			S.gAgcAmp = S.StringToInt(str,0);
			SetSummary((ListPreference) preference, str);
			return true;
		}

		else if (key.equals("PREF_AGC_SPEED")) {
			String str = (String) newValue;
			S.gAgcSpeed = S.StringToInt(str,0);
			SetSummary((ListPreference) preference, str);
			return true;
		}

		else if (key.equals("PREF_USE_CALLRECORD")) {
			S.gUseCallrecord = (Boolean) newValue;
			SetCallActionPreference();
			if( S.gUseCallrecord ) {
				startService(new Intent(this, AudioService.class));
				S.AlearMessageHtml(this, R.string.dialog_warning,
						R.string.pref_use_callrecord_caution,
						android.R.drawable.ic_dialog_alert);
			}
			return true;
		}

		else if (key.equals("PREF_CR_AUDIO_SOURCE")) {
			String str = (String) newValue;
			S.gCallrecordAudioSource = S.StringToInt(str,0);
			SetSummary((ListPreference) preference, str);
			return true;
		}

		else if (key.equals("PREF_CR_SHAKE_VIBRATION")) {
			S.gCallrecordVibration = (Boolean) newValue;
			return true;
		}

		else if (key.equals("PREF_FAST_MONITORING")) {
			S.gFastMonitoring = (Boolean) newValue;
			return true;
		}

		else if (key.equals("PREF_AUTO_START")) {
			// Returning true at once stores newValue. The OK and Cancel buttons then overwrite the
			// checkbox: OK saves the time, sets the alarm and checks it, while Cancel kills the
			// alarm and unchecks it. Closing the dialog without a button leaves newValue and any
			// alarm as they were.
			S.gUseAutoStart = (Boolean) newValue;

			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			View dialogLayout = LayoutInflater.from(this).inflate(R.layout.dialog_autostart, null);
			final TimePicker tPicker = (TimePicker)dialogLayout.findViewById(R.id.autostart_timer_picker);

			// The picker is seeded from the saved time; the arguments passed are defaults 12 and 0
			// with ranges 0–23 and 0–59.
			int hour = S.GetIntPreference(prefs, "PREF_AUTO_START_HOUR", 12, 0, 23);
			int minute = S.GetIntPreference(prefs, "PREF_AUTO_START_MINUTE", 0, 0, 59);
			tPicker.setIs24HourView(true);
			tPicker.setCurrentHour(hour);
			tPicker.setCurrentMinute(minute);

			AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
					.setTitle(R.string.pref_auto_start_title)
					.setView(dialogLayout)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialoginterface, int i) {

							// Reads the picker on OK and saves hour and minute before the alarm is
							// set from the same values.
							int hour = tPicker.getCurrentHour();
							int minute = tPicker.getCurrentMinute();
							S.SetIntPreference(prefs, "PREF_AUTO_START_HOUR", hour);
							S.SetIntPreference(prefs, "PREF_AUTO_START_MINUTE", minute);
							S.SetAutoStartAlarm(Preferences.this, hour, minute);
							S.gUseAutoStart = true;
							((CheckBoxPreference) preference).setChecked(S.gUseAutoStart);
							preference.setSummary(S.CheckAutoStartAlarm( Preferences.this ));
							S.AlearMessageHtml(Preferences.this, R.string.dialog_warning,
									R.string.pref_use_autostart_caution,
									android.R.drawable.ic_dialog_alert);
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialoginterface, int i) {
							S.KillAutoStartAlarm(Preferences.this);
							S.gUseAutoStart = false;
							((CheckBoxPreference) preference).setChecked( S.gUseAutoStart );
							preference.setSummary( S.CheckAutoStartAlarm( Preferences.this ));
						}
					});

			builder.show();

			return true;
		}

		// Keys with no branch land here, and returning false rejects the change.
		return false;
	}

	/*
	 * Method : onPreferenceClick
	 * Restores the leftover recording file or opens the market page.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		// A restore click does nothing while mRestoreExt is null, and the click is then reported
		// as unhandled.
		if (key.equals("PREF_FILE_RESTORE") && mRestoreExt!=null ) {
			
			String filename="Restore";
			try {
				File fileRecover = new File(S.gOrgPath + "/atr.$$$");
				if (fileRecover.isFile() == false)
					fileRecover = new File(S.gOrgPath + "/atr.$$2");
				// The file's last-modified time feeds S.MakeDefaultFilename. If this throws, the
				// suggested name stays "Restore".
				Calendar calendar=Calendar.getInstance(TimeZone.getDefault());
				calendar.setTimeInMillis( fileRecover.lastModified() );
				filename = S.MakeDefaultFilename(calendar);
			}
			catch( Exception e ) {
			}
			// Once the file has been handled, the callback clears mRestoreExt and resets the
			// summary. It also disables the entry, so later clicks are ignored.
			S.FilenameFile(this, R.string.dialog_filename, 0,
					android.R.string.cancel, filename, mRestoreExt,
					new S.OnUpdate() {
						public void onUpdate() {
							mRestoreExt = null;
							Preference preference = findPreference("PREF_FILE_RESTORE");
							preference.setSummary(R.string.pref_restore_file_summary);
							preference.setEnabled(false);
						}
					});
			return true;
		} else if (key.equals("PREF_AD")) {
			// Opens a market search through S.IntentActionView; the listener is only attached when
			// S.LITE is set.
			S.IntentActionView(this, "market://search?q=pub:ExampleDev");
			return true;
		}
		return false;
	}
}
/* EOF */
