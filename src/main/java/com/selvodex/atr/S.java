/*
 * Holds the recorder's settings and helpers as static, process-wide state. GetPreference loads the
 * settings once from the default SharedPreferences into the g* fields, clamping each to its range
 * and rewriting unreadable entries with their defaults; later code reads those fields directly.
 * The root and working folders set by ApplySdPath decide where error and log files, the temporary
 * recording and renamed files live, so they must be set before the file helpers run. A leftover
 * temporary recording becomes a named file through RenameFileWork, which also updates the media
 * store, either directly or after a naming dialog.
 */
package com.selvodex.atr;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Every member is static, so the fields act as shared global state for the whole process, with no
 * locking except in MakeWidgetBack.
 */
public class S {
	/**
	 * Cleared only by a successful CheckGenuine; AboutDialog adds a buy button while it is set.
	 */
	static boolean LITE;
	/**
	 * Text after the '+' of an accepted code; AboutDialog shows it under the version when it is
	 * not empty.
	 */
	static String gGenuineName = "";
	static String gShortName = "Диктофон";

	/**
	 * Runs its body once per process: gValidPreference is set only on the last line, so an early
	 * return leaves it false and the next call tries again. The working path is applied near the
	 * start so that gOrgPath, which the crash handler below writes error.txt into, has already
	 * been chosen.
	 */
	public static void GetPreference(Context ctx) {
		if (gValidPreference)
			return;
		SharedPreferences pref;
		// Any failure to get the preferences returns with every field at its previous value and
		// the load still pending.
		try {
			pref = PreferenceManager.getDefaultSharedPreferences(ctx);
			if (pref == null)
				return;
		} catch (Exception e) {
			return;
		}
		// A missing code reads as the empty string, which fails the length test in CheckGenuine at
		// once and leaves LITE as it was.
		CheckGenuine(GetStringPreference(pref, "PREF_GENUINE_CODE", ""));
		ApplySdPath(ctx, GetStringPreference(pref, "PREF_WORKING_PATH", ""));
		// Prefix that MediaScanAdd and MediaScanDel put in place of gOrgPath; it stays empty until
		// MediaStorePathFind stores one.
		gMediaStorePath = GetStringPreference(pref, "PREF_MEDIASTORE_PATH", "");

		// The previous handler is kept so a crash is still passed on after being logged to
		// error.txt. With no previous handler the process exits with status 2. A handler set by
		// an earlier load is not kept, so a crash is never passed back to it.
		if (java.lang.Thread.getDefaultUncaughtExceptionHandler() != newHandler)
			oldHandler = java.lang.Thread.getDefaultUncaughtExceptionHandler();
		// Each crash appends a stamp line, the stack trace and a blank line to error.txt in
		// gOrgPath. A failure while writing is swallowed so the handler chain still runs.
		Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable ex) {
				try {
					PrintWriter pw = new PrintWriter(
							new BufferedWriter(new FileWriter(gOrgPath + "/error.txt", true)), true);

					java.util.Calendar cal = java.util.Calendar.getInstance();
					// Locale.ENGLISH keeps the digits ASCII whatever the user's locale, and MONTH
					// is zero-based, hence the +1. The stamp is 15 characters, date and time
					// joined by an underscore.
					pw.println(String.format(Locale.ENGLISH, "%04d%02d%02d_%02d%02d%02d",
							cal.get(java.util.Calendar.YEAR), cal.get(java.util.Calendar.MONTH) + 1,
							cal.get(java.util.Calendar.DAY_OF_MONTH), cal.get(java.util.Calendar.HOUR_OF_DAY),
							cal.get(java.util.Calendar.MINUTE), cal.get(java.util.Calendar.SECOND)));
					ex.printStackTrace(pw);
					pw.println();
					pw.close();
				} catch (Exception e) {
				}
				if (oldHandler != null)
					oldHandler.uncaughtException(thread, ex); // 기존 핸들러 실행
				else
					System.exit(2);
			}
		};
		Thread.setDefaultUncaughtExceptionHandler(newHandler = handler);

		gLanguage = GetStringPreference(pref, "PREF_LANGUAGE", "");

		// List preferences are stored as strings, so they go through GetStringToIntPreference. A
		// stored "9" for the background reads as 6, and a stored "abc" is replaced in storage by
		// "0".
		gBackground = GetStringToIntPreference(pref, "PREF_BACKGROUND_IMG", "0", 0, 6);
		gOrientation = GetStringToIntPreference(pref, "PREF_SCREEN_ORIENTATION", "3", 0, 3);

		gAudioSource = GetStringToIntPreference(pref, "PREF_AUDIO_SOURCE", "0", 0, 7);

		gCallActionR = GetStringToIntPreference(pref, "PREF_CALL_ACTION", "1", 0, 2);
		gCallActionP = GetStringToIntPreference(pref, "PREF_CALL_ACTION_P", "1", 0, 2);

		gDefaultFilenameType = GetStringToIntPreference(pref, "PREF_DEFAULT_FILENAME_TYPE", "0", 0, 4);
		gFilenamePrefix = GetStringPreference(pref, "PREF_FILENAME_PREFIX", "");
		gFilenameSuffix = GetStringPreference(pref, "PREF_FILENAME_SUFFIX", "");

		gUseShake = GetBooleanPreference(pref, "PREF_USE_SHAKE", false);
		gShakeStop = GetBooleanPreference(pref, "PREF_SHAKE_STOP", false);
		gShakeSensitivity = GetIntPreference(pref, "PREF_SHAKE_SENSITIVITY", 5, 1, 10);
		gShakeVibration = GetBooleanPreference(pref, "PREF_SHAKE_VIBRATION", true);

		gAutoSave = GetBooleanPreference(pref, "PREF_AUTO_SAVE", true);
		gBufferOverflow = GetBooleanPreference(pref, "PREF_BUFFER_OVERFLOW", false);
		gKeepsSreen = GetBooleanPreference(pref, "PREF_KEEP_SCREEN", true);
		gExternalPlayer = GetBooleanPreference(pref, "PREF_EXTERNAL_PLAYER", false);
		gPlaySpeed = GetBooleanPreference(pref, "PREF_PLAY_SPEED", true);
		gUseStatusbaricon = GetBooleanPreference(pref, "PREF_USE_STATUSBARICON", true);
		// On Oreo and later a stored false is overwritten with true, so the preference screen also
		// shows the icon as on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (!gUseStatusbaricon) // 오레오 이상은 상태바 아이콘 사용 필수!
			{
				gUseStatusbaricon = true;
				SetBooleanPreference(pref, "PREF_USE_STATUSBARICON", gUseStatusbaricon);
			}
		}
		gStartVibration = GetBooleanPreference(pref, "PREF_START_VIBRATION", false);
		gStopVibration = GetBooleanPreference(pref, "PREF_STOP_VIBRATION", true);
		gUseToast = GetBooleanPreference(pref, "PREF_USE_TOAST", true);
		gUseDecibel = GetBooleanPreference(pref, "PREF_USE_DECIBEL", true);
		gLongClick = GetBooleanPreference(pref, "PREF_LONG_CLICK", true);
		gShowMenu = GetBooleanPreference(pref, "PREF_SHOW_MENU", false);
		gExtendBuff = GetBooleanPreference(pref, "PREF_EXTENDED_BUFF3", true);
		// Clamped to the SoundPlayer volume bounds, so a value saved under other bounds is pulled
		// into the current range.
		gDigitalVolume = GetIntPreference(pref, "PREF_PLAY_DIGITALVOLUME", 0, SoundPlayer.VOLUME_MIN,
				SoundPlayer.VOLUME_MAX);
		// The short step accepts 1..60. The long step is read as 0..600, but 0 is replaced with 60
		// and written back, so it ends up in 1..600.
		gShortMove = GetStringToIntPreference(pref, "PREF_MOVE_SPEED1", "10", 1, 60);
		gLongMove = GetStringToIntPreference(pref, "PREF_MOVE_SPEED2", "60", 0, 600);
		if (gLongMove == 0) {
			gLongMove = 60;
			SetStringPreference(pref, "PREF_MOVE_SPEED2", Integer.toString(gLongMove));
		}

		gWidgetShape = GetStringToIntPreference(pref, "PREF_WIDGET_SHAPE", "2", 0, 3);
		gWidgetColor = GetStringToIntPreference(pref, "PREF_WIDGET_COLOR", "3", 0, 3);
		gWidgetTrans = GetIntPreference(pref, "PREF_WIDGET_TRANS", 0, 0, 100);
		gUpdateInterval = GetStringToIntPreference(pref, "PREF_UPDATE_INTERVAL", "1", 1, 60);

		gFilterPreset = GetIntPreference(pref, "PREF_FILTER_PRESET", 0, 0, 3);
		gFilterType = GetStringToIntPreference(pref, "PREF_FILTER_TYPE", "0", 0, 1);
		// Stored as a real int under an I_ key, unlike most numeric settings here, so it uses
		// GetIntPreference. It is kept within 200..10000 and defaults to 4000.
		S.gFilterW = GetIntPreference(pref, "I_PREF_FILTER_W", 4000, 200, 10000);

		gAgcPreset = GetIntPreference(pref, "PREF_AGC_PRESET", 0, 0, 3);
		gAgcVolume = GetStringToIntPreference(pref, "PREF_AGC_VOLUME", "0", 0, 2);
		gAgcAmp = GetStringToIntPreference(pref, "PREF_AGC_AMP", "0", 0, 2);
		gAgcSpeed = GetStringToIntPreference(pref, "PREF_AGC_SPEED", "0", 0, 3);

		gUseCallrecord = GetBooleanPreference(pref, "PREF_USE_CALLRECORD", false);
		// From Android 9 a stored true is switched off and written back, so call recording stays
		// off on those versions however the setting was saved.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			if (gUseCallrecord) // 안드로이드9 이상 통화녹음 금지!
			{
				gUseCallrecord = false;
				SetBooleanPreference(pref, "PREF_USE_CALLRECORD", gUseCallrecord);
			}
		}
		gCallrecordAudioSource = GetStringToIntPreference(pref, "PREF_CR_AUDIO_SOURCE", "4", 0, 7);
		gCallrecordVibration = GetBooleanPreference(pref, "PREF_CR_SHAKE_VIBRATION", true);

		gFastMonitoring = GetBooleanPreference(pref, "PREF_FAST_MONITORING", false);
		gUseAutoStart = GetBooleanPreference(pref, "PREF_AUTO_START", false);
		gMonitorUsing = GetBooleanPreference(pref, "PREF_MONITOR_USING", false);
		gRecSilenceTrim = GetBooleanPreference(pref, "PREF_SILENCE_TRIM", false);
		// Goes through the setter so that gRecSilenceLevel is derived together with the dB value.
		SetRecSilenceDB(GetIntPreference(pref, "PREF_SILENCE_DB", 50, 20, 80));

		gRecordingVolume = GetIntPreference(pref, "PREF_RECORDING_VOLUME", 0, -10, 25);

		gTimerTime = GetIntPreference(pref, "PREF_TIMER_TIME", 0, 0, 1439);
		gTimerUsing = GetIntPreference(pref, "PREF_TIMER_USING", 0, 0, 2);
		gRepeatType = GetIntPreference(pref, "PREF_REPEAT_TYPE", 0, 0, 4);

		gEqualizerType = GetIntPreference(pref, "PREF_EQUALIZER_TYPE", 0, 0, 3);
		// Loads one value per equalizer band after the type, using keys PREF_EQUALIZER_0, _1 and
		// so on.
		EqualizerLoad(pref);
		gPlaySilenceTrim = GetBooleanPreference(pref, "PREF_PLAY_SILENCE_TRIM", false);
		SetPlaySilenceDB(GetIntPreference(pref, "PREF_PLAY_SILENCE_DB", 30, 0, 60));

		// Reached only after every field above is assigned; from here on GetPreference returns at
		// once.
		gValidPreference = true;
	}

	/**
	 * True when the path is already a directory or mkdirs creates it together with any missing
	 * parents. A path that exists as a plain file fails mkdirs and gives false, and so does any
	 * exception.
	 */
	private static boolean CheckPath(String path) {
		try {
			File fd = new File(path);
			if (fd.isDirectory())
				return true;
			return fd.mkdirs();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Appends /Download to a storage root, so /sdcard becomes /sdcard/Download. When that folder
	 * exists or can be made, it becomes both the root and the working folder; on failure both
	 * fields are left as they were.
	 */
	private static boolean SetSDPath(String path) {
		path += "/Download";
		if (CheckPath(path)) {
			gWorkPath = path;
			gOrgPath = path;
			return true;
		}
		return false;
	}

	/**
	 * Returns 1 when the stored path is usable, and 0 when none was stored and a default root was
	 * found and saved. Otherwise it returns 2, and both fields are still set to the given path,
	 * which may be unusable or empty.
	 */
	public static int ApplySdPath(Context ctx, String path) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		if (path.length() > 0) {
			if (CheckPath(path)) {
				gOrgPath = path;
				// The working folder is kept only while its string starts with the new root. With
				// root /a, working folder /a/b stays, while /c is reset to /a.
				if (!gWorkPath.startsWith(gOrgPath)) {
					gWorkPath = gOrgPath;
				}
				return 1;
			}
		} else {
			if (GetDefaultPath()) {
				SetStringPreference(pref, "PREF_WORKING_PATH", gOrgPath);
				return 0;
			}
		}
		gOrgPath = path;
		gWorkPath = path;
		return 2;
	}

	/**
	 * Tries the platform's external storage root first, then a fixed list of mount points in
	 * order, taking the first whose Download folder exists or can be created.
	 */
	private static boolean GetDefaultPath() {
		String path = "";
		try {
			// If this throws, path stays empty and the first SetSDPath call tries /Download at the
			// filesystem root.
			path = Environment.getExternalStorageDirectory().getAbsolutePath();
		} catch (Exception e) {
		}
		if (SetSDPath(path))
			return true;

		if (SetSDPath("/sdcard"))
			return true;
		if (SetSDPath("/mnt/sdcard"))
			return true;
		if (SetSDPath("/sd"))
			return true;
		if (SetSDPath("/mnt/sd"))
			return true;
		if (SetSDPath("/usb"))
			return true;
		if (SetSDPath("/mnt/usb"))
			return true;
		if (SetSDPath("/emmc"))
			return true;
		if (SetSDPath("/mnt/emmc"))
			return true;
		if (SetSDPath("/bootsdcard"))
			return true;
		if (SetSDPath("/mnt/bootsdcard"))
			return true;
		// The empty root makes SetSDPath try /Download directly under the filesystem root as the
		// last candidate.
		if (SetSDPath(""))
			return true;
		// With no usable candidate both fields are cleared, which GetSdSize and GetSdFree report
		// as -1.
		gWorkPath = "";
		gOrgPath = "";
		return false;
	}

	/**
	 * Total size in MiB of the filesystem that holds gOrgPath, or -1 when no root is set or StatFs
	 * fails. The product is taken in long so that large volumes do not overflow int: 4096-byte
	 * blocks times 7,864,320 blocks is 32,212,254,720 bytes, which gives 30720.
	 */
	public static int GetSdSize() {
		if (gOrgPath.length() == 0)
			return -1;
		StatFs fs;
		try {
			fs = new StatFs(gOrgPath);
		} catch (Exception e) {
			return -1;
		}
		long size = (long) fs.getBlockSize() * fs.getBlockCount();
		return (int) (size / (1024 * 1024));
	}

	/**
	 * Like GetSdSize, but counts only the blocks available to the app, so the result is at most
	 * the total size.
	 */
	public static int GetSdFree() {
		if (gOrgPath.length() == 0)
			return -1;
		StatFs fs;
		try {
			fs = new StatFs(gOrgPath);
		} catch (Exception e) {
			return -1;
		}
		long size = (long) fs.getBlockSize() * fs.getAvailableBlocks();
		return (int) (size / (1024 * 1024));
	}

	/**
	 * Returns false at the first failed test, and only a full pass clears LITE and stores the
	 * name. The code must be 16 hex digits, then '+', then a name; the digits form a 64-bit value
	 * that must pass a word-sum test, a hash of the name and a flag-bit test.
	 */
	public static boolean CheckGenuine(String code) {
		int i, s;

		int len = code.length();
		// Sixteen digits plus the '+' need 17 characters, so shorter codes are rejected. A code of
		// exactly 17 characters has an empty name, and len - 16 used below is at least 1.
		if (len < 16 + 1)
			return false;

		long k = 0;
		for (i = 0; i < 16; i++) // { 1234 5678 90AB CDEF }
		{
			s = code.charAt(i);
			// Each digit shifts the value up by four bits, so the 16 digits fill all 64 bits with
			// the first digit highest. Upper and lower case letters give the same digit value.
			k <<= 4;
			if ((s >= (int) 0x30) && (s <= (int) 0x39)) // 0 ~ 9
				s -= 0x30;
			else if ((s >= (int) 0x41) && (s <= (int) 0x46)) // A ~ F
				s -= 0x41 - 10;
			else if ((s >= (int) 0x61) && (s <= (int) 0x66)) // a ~ f
				s -= 0x61 - 10;
			else
				return false;
			k += s;
		}
		if (code.charAt(16) != '+') // '+'
			return false;

		long hok = k ^ 0x549832156475_1956L;

		// After the mask, the low 16 bits are the check word and the next 32 bits are compared
		// with the name hash. The three lower 16-bit words, summed as shorts and wrapping on
		// overflow, must equal the top 16 bits.
		int chk = (int) (hok & 0xFFFF); // key 16bit
		hok >>= 16;
		long name = hok; // name hash 32bit

		short t = (short) chk;
		t += (short) (hok & 0xFFFF); // { 1122 3344 5566 7788 }
		hok >>= 16;

		t += (short) hok;
		hok >>= 16;

		if (t != (short) hok)
			return false;

		int hash = 0; // hash 32bit
		for (i = 17; i < len; i++) // name hash compare
		{
			// Rotates the 32-bit hash left by 9 bits before mixing in each name character. The
			// mask drops the sign bits that the arithmetic right shift would bring in.
			hash = (hash << 9) | ((hash >> (32 - 9)) & 0b111111111);
			hash ^= code.charAt(i);
		}

		// The cast keeps only the low 32 bits of name, so the top word already checked takes no
		// part here.
		if ((int) name != hash)
			return false;

		// The check word is divided by the count of characters after the 16 digits, with integer
		// division truncating, and bit 7 of the quotient must be set.
		s = chk;
		s /= (len - 16);
		if ((s & 0x80) != 0x80)
			return false;

		LITE = false; // 정품
		gGenuineName = code.substring(17);
		return true;
	}

	/**
	 * Appends a stamped line to log_atr.txt in gOrgPath. writeChars stores each char as two bytes,
	 * high byte first, so this file does not use the single-byte text of error.txt. Every failure
	 * is dropped silently.
	 */
	static void SaveLog(String msg) {
		try {
			RandomAccessFile rac = new RandomAccessFile(gOrgPath + "/log_atr.txt", "rw");
			rac.seek(rac.length());
			Calendar now = Calendar.getInstance();
			now.setTimeInMillis(System.currentTimeMillis());
			rac.writeChars(String.format("%04d/%02d/%02d %02d:%02d:%02d : %s\r\n", now.get(java.util.Calendar.YEAR),
					now.get(java.util.Calendar.MONTH) + 1, now.get(java.util.Calendar.DAY_OF_MONTH),
					now.get(java.util.Calendar.HOUR_OF_DAY), now.get(java.util.Calendar.MINUTE),
					now.get(java.util.Calendar.SECOND), msg));
			rac.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Appends one line to error.txt in gOrgPath: the same stamp as the crash handler, a space,
	 * then msg. Failures, for example when no root folder is set, are ignored.
	 */
	public static void ErrorLog(String msg) {
		try {
			PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(gOrgPath + "/error.txt", true)), true);
			Calendar now = Calendar.getInstance();
			pw.print(String.format(Locale.ENGLISH, "%04d%02d%02d_%02d%02d%02d ", now.get(java.util.Calendar.YEAR),
					now.get(java.util.Calendar.MONTH) + 1, now.get(java.util.Calendar.DAY_OF_MONTH),
					now.get(java.util.Calendar.HOUR_OF_DAY), now.get(java.util.Calendar.MINUTE),
					now.get(java.util.Calendar.SECOND)));
			pw.println(msg);
			pw.close();
		} catch (Exception e) {
		}
	}

	/**
	 * OK only dismisses the dialog; the buy button opens the store page through IntentActionView.
	 */
	public static void AboutLite(final Context ctx) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx, android.R.style.Theme_Material_Dialog_Alert);

		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.dialog_warning);
		builder.setMessage(R.string.msg_recording_lite);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.setNegativeButton(R.string.button_buy, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				IntentActionView(ctx, "market://details?id=com.selvodex.atr");
			}
		});

		builder.show();
	}

	/**
	 * Builds the message from four string resources and the version name, with the genuine name in
	 * a tinted font when one is stored, and renders the result as HTML. If the package lookup
	 * fails, the version part is just empty.
	 */
	public static void AboutDialog(final Context ctx) {
		Resources res = ctx.getResources();
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx, android.R.style.Theme_Material_Dialog_Alert);

		String ver = "";
		try {
			ver = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		if (gGenuineName.length() > 0)
			ver = ver + "<br><font color=#E0E0A0>" + gGenuineName + "</font>";

		builder.setIcon(R.drawable.icon);
		builder.setTitle(res.getString(R.string.app_name));
		String str = res.getString(R.string.dialog_about_msg);
		str = str + res.getString(R.string.dialog_about_qna);
		str = str + res.getString(R.string.dialog_about_got);
		str = str + res.getString(R.string.dialog_about_civ);
		builder.setMessage(Html.fromHtml(str + " " + ver));
		builder.setPositiveButton(android.R.string.ok, null);

		if (LITE)
			builder.setNegativeButton(LITE ? R.string.button_buy : R.string.button_market,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							IntentActionView(ctx, "market://details?id=com.selvodex.atr");
						}
					});

		// Links become clickable only after show, when the message view exists. The lookup and
		// cast sit in the try, so a dialog without the standard message view still shows, just
		// without clickable links.
		try {
			AlertDialog dlg = builder.show();
			((TextView) dlg.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
		} catch (Exception e) {
		} // 링크 클릭가능
	}

	/**
	 * Tries a direct ACTION_VIEW first. If that start throws, for instance because no app handles
	 * a market: link, a chooser is tried instead, and its failure is ignored too.
	 */
	public static void IntentActionView(final Context ctx, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try {
			ctx.startActivity(intent);
		} catch (Exception e) {
			try {
				ctx.startActivity(
						Intent.createChooser(intent, ctx.getResources().getString(R.string.dialog_activity_chooser)));
			} catch (Exception e2) {
			}
		}
	}

	/**
	 * Epoch milliseconds. The time zone passed does not change this value; MediaStorePathMake uses
	 * it to name a probe file.
	 */
	public static long GetTime() {
		return java.util.Calendar.getInstance(TimeZone.getDefault()).getTimeInMillis();
	}

	/**
	 * Names of the temporary recording and its set-aside copy, both kept directly in gOrgPath.
	 * MediaScanAdd and MediaScanDel skip any file ending in either of the first two names.
	 */
	static final String gTempFn = "atr.$$$";
	static final String gTempF2 = "atr.$$2";
	static final String gTempF3 = "atr.$$3";
	static String gOrgPath = ""; // 루트경로
	static String gWorkPath = ""; // 작업경로
	static String gMediaStorePath = "";
	/**
	 * The default handler found before GetPreference installed its own, and the one it installed;
	 * GetPreference compares the current default with newHandler.
	 */
	static Thread.UncaughtExceptionHandler oldHandler;
	static Thread.UncaughtExceptionHandler newHandler;

	static boolean gKeepsSreen;
	static String gLanguage;
	static int gBackground;
	static int gOrientation;

	static int gAudioSource;
	static int gCallActionR;
	static int gCallActionP;

	static int gDefaultFilenameType;
	static String gFilenamePrefix;
	static String gFilenameSuffix;

	static boolean gUseShake;
	static boolean gShakeStop;
	static int gShakeSensitivity;
	static boolean gShakeVibration;

	static boolean gAutoSave;
	static boolean gBufferOverflow;
	static boolean gExternalPlayer;
	static boolean gPlaySpeed;
	static boolean gUseStatusbaricon;
	static boolean gStartVibration;
	static boolean gStopVibration;
	static boolean gUseToast;
	static boolean gUseDecibel;
	static boolean gLongClick;
	static boolean gShowMenu;
	static boolean gExtendBuff;
	static int gDigitalVolume;
	static int gShortMove;
	static int gLongMove;

	static int gWidgetShape;
	static int gWidgetColor;
	static int gWidgetTrans;
	static int gUpdateInterval;

	static int gFilterPreset;
	static int gFilterType;
	static int gFilterW;

	static int gAgcPreset;
	static int gAgcVolume;
	static int gAgcAmp;
	static int gAgcSpeed;

	static boolean gUseCallrecord;
	static int gCallrecordAudioSource;
	static boolean gCallrecordVibration;
	static boolean gFastMonitoring;
	static boolean gUseAutoStart;
	static boolean gMonitorUsing;

	static boolean gRecSilenceTrim;
	/**
	 * Threshold in dB and the linear amplitude that SetRecSilenceDB derives from it; the two are
	 * always set together.
	 */
	static int gRecSilenceDB;
	static int gRecSilenceLevel;
	/**
	 * The level is 10 raised to db times the factor, truncated to int. The default 50 dB gives an
	 * exponent of about 2.5086 and a level of 322; 20 dB gives 10 and 80 dB gives 10321.
	 */
	public static void SetRecSilenceDB(int db) {
		gRecSilenceDB = db;
		gRecSilenceLevel = (int) Math.pow(10.0, db * 0.050171665943997);
	}

	static int gRecordingVolume;

	static int gTimerTime;
	static int gTimerUsing;
	static int gRepeatType;

	static int gEqualizerType;
	/**
	 * One band value per entry of SoundPlayer.gEqualizerMap, each kept within 0..100 when loaded.
	 */
	static int[] gEqualizer = new int[SoundPlayer.gEqualizerMap.length];

	/**
	 * Reads each band from PREF_EQUALIZER_i, defaulting to 80. A band saved with the wrong type is
	 * rewritten as 80.
	 */
	public static void EqualizerLoad(SharedPreferences pref) {
		for (int i = 0; i < SoundPlayer.gEqualizerMap.length; i++)
			gEqualizer[i] = GetIntPreference(pref, String.format("PREF_EQUALIZER_%d", i), 80, 0, 100);
	}

	/**
	 * Writes each band back under the same keys EqualizerLoad reads, one commit per band.
	 */
	public static void EqualizerSave(SharedPreferences pref) {
		for (int i = 0; i < SoundPlayer.gEqualizerMap.length; i++)
			SetIntPreference(pref, String.format("PREF_EQUALIZER_%d", i), gEqualizer[i]);
	}

	static boolean gPlaySilenceTrim;
	static int gPlaySilenceDB;
	static int gPlaySilenceLevel;
	/**
	 * Same mapping as SetRecSilenceDB: 0 dB gives a level of 1, and each further dB multiplies it
	 * by about 1.12.
	 */
	public static void SetPlaySilenceDB(int db) {
		gPlaySilenceDB = db;
		gPlaySilenceLevel = (int) Math.pow(10.0, db * 0.050171665943997);
	}

	/**
	 * Seven opaque ARGB colours; gBackground is clamped to 0..6, the same count of indices.
	 */
	static final int[] THEMA_COLOR = { 0xFF101010, 0xFF404040, 0xFFB2A595, 0xFFB29595, 0xFFA5B3A5, 0xFFC0C0C0,
			0xFFF0F0F0, };

	/**
	 * Clamps gray to 0..255 and copies it into red, green and blue with full alpha. 0x80 gives
	 * 0xFF808080, and 300 gives 0xFFFFFFFF.
	 */
	public static int GrayToRgb(int gray) {
		if (0xFF < gray)
			gray = 0xFF;
		if (gray < 0)
			gray = 0;
		return 0xFF000000 | gray << 16 | gray << 8 | gray;
	}

	/**
	 * Weights red, green and blue 3:6:1 out of 10 and ignores alpha. 0xFF808080 gives (384 + 768 +
	 * 128) / 10 = 128.
	 */
	public static int RgbToGray(int color) {
		int g = ((color >> 16) & 0xFF) * 3 + ((color >> 8) & 0xFF) * 6 + (color & 0xFF);
		return g / 10;
	}

	/**
	 * Adds d to each channel, clamping each to 0..255, and replaces the alpha with a. For example,
	 * 0x102030 with d = 0x20 and a = 0xFF gives 0xFF304050, and d = -0x20 gives 0xFF001010.
	 */
	public static int RgbCalc(int color, int d, int a) {
		int g = (color >> 8) & 0xFF;
		int b = color & 0xFF;
		int r = ((color >> 16) & 0xFF) + d;
		if (0xFF < r)
			r = 0xFF;
		if (r < 0)
			r = 0;
		g += d;
		if (0xFF < g)
			g = 0xFF;
		if (g < 0)
			g = 0;
		b += d;
		if (0xFF < b)
			b = 0xFF;
		if (b < 0)
			b = 0;

		return a << 24 | r << 16 | g << 8 | b;
	}

	/**
	 * getBoolean throws ClassCastException when the key holds another type. The default is then
	 * written over the entry and returned.
	 */
	public static boolean GetBooleanPreference(SharedPreferences pref, String key, boolean idef) {
		try {
			return pref.getBoolean(key, idef);
		} catch (Exception e) {
			return SetBooleanPreference(pref, key, idef);
		}
	}

	/**
	 * commit writes synchronously and its result is ignored. Returning val lets the getters write
	 * and return a default in one step.
	 */
	public static boolean SetBooleanPreference(SharedPreferences pref, String key, boolean val) {
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putBoolean(key, val);
		prefEdit.commit();
		return val;
	}

	/**
	 * Returns idef on a wrong-type entry but, unlike the ranged form, leaves the stored entry as
	 * it is.
	 */
	public static int GetIntPreference(SharedPreferences pref, String key, int idef) {
		try {
			return pref.getInt(key, idef);
		} catch (Exception e) {
			return idef;
		}
	}

	/**
	 * Clamps a readable value into imin..imax without writing it back, so a stored 15 for shake
	 * sensitivity reads as 10. A wrong-type entry is replaced in storage by idef, which is
	 * returned without clamping.
	 */
	public static int GetIntPreference(SharedPreferences pref, String key, int idef, int imin, int imax) {
		int val;
		try {
			val = pref.getInt(key, idef);
			if (val < imin)
				val = imin;
			if (imax < val)
				val = imax;
			return val;
		} catch (Exception e) {
			return SetIntPreference(pref, key, idef);
		}
	}

	public static int SetIntPreference(SharedPreferences pref, String key, int val) {
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putInt(key, val);
		prefEdit.commit();
		return val;
	}

	public static String GetStringPreference(SharedPreferences pref, String key, String def) {
		try {
			return pref.getString(key, def);
		} catch (Exception e) {
			return SetStringPreference(pref, key, def);
		}
	}

	public static String SetStringPreference(SharedPreferences pref, String key, String val) {
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putString(key, val);
		prefEdit.commit();
		return val;
	}

	/**
	 * Removes the key with a synchronous commit, so the next read returns the caller's default.
	 */
	public static void RemovePreference(SharedPreferences pref, String key) {
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.remove(key);
		prefEdit.commit();
	}

	/**
	 * A missing entry parses def. If reading or parsing fails, for example on a stored "abc", def
	 * is written back and returned parsed without clamping, so def must be a decimal integer.
	 * Otherwise the value is clamped, so a stored "0" for PREF_MOVE_SPEED1 reads as 1.
	 */
	public static int GetStringToIntPreference(SharedPreferences pref, String key, String def, int start, int end) {
		int val;
		try {
			val = Integer.parseInt(pref.getString(key, def));
		} catch (Exception e) {
			SharedPreferences.Editor prefEdit = pref.edit();
			prefEdit.putString(key, def);
			prefEdit.commit();
			return Integer.parseInt(def);
		}
		if (val < start)
			val = start;
		if (end < val)
			val = end;
		return val;
	}

	/**
	 * Returns def for null or non-numeric text, so "12" gives 12 and "1x" gives def.
	 */
	public static int StringToInt(String str, int def) {
		int val;
		try {
			val = Integer.parseInt(str);
		} catch (Exception e) {
			val = def;
		}
		return val;
	}

	/**
	 * Acts only while gKeepsSreen is set; with the setting off, the flag is neither added nor
	 * cleared.
	 */
	public static void KeepScreen(Activity activity, boolean keep) {
		if (gKeepsSreen) {
			Window window = activity.getWindow(); // Keep screen ON
			if (window != null) {
				if (keep)
					window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				else
					window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	}

	/**
	 * A two-letter setting is a language only. Longer ones are read as ll_CC, taking characters
	 * 0-1 and everything from index 3, so pt_BR gives language pt and country BR. A shorter
	 * setting falls back to the device default. The Configuration object is changed in place and
	 * then applied.
	 */
	public static void SetLocale(Resources res) {
		if (res == null)
			return;
		Locale locale;
		if (gLanguage.length() == 2)
			locale = new Locale(gLanguage);
		else if (2 < gLanguage.length()) // "ll_CC"
			locale = new Locale(gLanguage.substring(0, 2), gLanguage.substring(3));
		else
			locale = Locale.getDefault();
		Configuration config = res.getConfiguration();
		config.locale = locale;
		res.updateConfiguration(config, res.getDisplayMetrics());
	}

	/**
	 * Maps 0, 1 and 2 to sensor, portrait and landscape, and any other value to the user's choice.
	 * From Gingerbread on, the sensor variants allow both directions of each orientation.
	 */
	public static int SetOrientation(Activity activity, int cur) {
		int orientation;
		if (Build.VERSION_CODES.GINGERBREAD <= Build.VERSION.SDK_INT) {
			if (gOrientation == 0)
				orientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
			else if (gOrientation == 1)
				orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
			else if (gOrientation == 2)
				orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
			else
				orientation = ActivityInfo.SCREEN_ORIENTATION_USER;
		} else {
			if (gOrientation == 0)
				orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
			else if (gOrientation == 1)
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			else if (gOrientation == 2)
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			else
				orientation = ActivityInfo.SCREEN_ORIENTATION_USER;
		}
		// The request is made only when it differs from cur, and the chosen constant is returned
		// so it can be passed back as cur next time.
		if (orientation != cur)
			activity.setRequestedOrientation(orientation);
		return orientation;
	}

	/**
	 * Two nulls count as a match and a single null as no match. Otherwise the tail of str is
	 * compared with regionMatches, so "A.MP3" ends with ".mp3" only when ignoreCase is true.
	 */
	public static boolean endsWith(String str, String suffix, boolean ignoreCase) {
		if ((str == null) || (suffix == null))
			return (str == null) && (suffix == null);
		if (suffix.length() > str.length())
			return false;
		int strOffset = str.length() - suffix.length();
		return str.regionMatches(ignoreCase, strOffset, suffix, 0, suffix.length());
	}

	/**
	 * Full-width, multi-line field pre-filled with def, with a Done action and sentence
	 * capitalisation; each naming dialog below builds its own.
	 */
	private static EditText MakeFileNameEditText(Context ctx, String def) {
		EditText te = new EditText(ctx);
		te.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		te.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
		te.setInputType(android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		te.setSingleLine(false);
		te.setVerticalScrollBarEnabled(true);
		te.setText(def);
		return te;
	}

	/**
	 * OK passes the entered text to cb without any check; Cancel calls nothing.
	 */
	public static void SearchFile(Context ctx, String def, final OnUpdateName cb) {
		final EditText te = MakeFileNameEditText(ctx, def);

		LinearLayout dlg = new LinearLayout(ctx);
		dlg.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		dlg.setPadding(20, 10, 20, 10);
		dlg.addView(te);

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx, android.R.style.Theme_Material_Dialog_Alert);
		builder.setTitle(android.R.string.search_go);
		builder.setView(dlg);

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (cb != null)
					cb.onUpdate(te.getText().toString());
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}

	/**
	 * Creates the folder and any missing parents under gWorkPath. When mkdirs fails, for example
	 * because the name already exists, the dialog is reopened with the typed name and an error
	 * alert is shown after it.
	 */
	public static void NewFolder(Context ctx, String def, final OnUpdate cb) {
		final EditText te = MakeFileNameEditText(ctx, def);

		LinearLayout dlg = new LinearLayout(ctx);
		dlg.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		dlg.setPadding(20, 10, 20, 10);
		dlg.addView(te);

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx, android.R.style.Theme_Material_Dialog_Alert);
		builder.setTitle(R.string.menu_newfold);
		builder.setView(dlg);
		final Context context = ctx;
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String name = te.getText().toString();
				File file = new File(gWorkPath + "/" + name);
				try {
					if (file.mkdirs()) {
						if (cb != null)
							cb.onUpdate();
					} else {
						NewFolder(context, name, cb);
						S.AlearMessage(context, R.string.dialog_error, R.string.msg_mkdir_err);
					}
				} catch (Exception e) {
					S.AlearMessage(context, R.string.dialog_error, R.string.msg_access_err);
				}
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}

	/**
	 * Receives the text the user entered in SearchFile.
	 */
	interface OnUpdateName {
		void onUpdate(String name);
	}

	/**
	 * Run after an operation succeeds, or when the user confirms in DeleteFiles.
	 */
	interface OnUpdate {
		void onUpdate();
	}

	/**
	 * Stops playback when the running service's current file equals fn as a string; call this
	 * before deleting or moving that file. Without a running service it does nothing.
	 */
	public static void PrepareFileWork(String fn) {
		if (AudioService.mInst != null) {
			if (fn.equals(AudioService.mInst.PlayGetFile())) {
				AudioService.mInst.PlayStop();
			}
		}
	}

	/**
	 * Splits at the last dot. The name part prefills the field when defaultname is null, and the
	 * extension is kept and cannot be edited. A filename without a dot opens no dialog. memo.mp3
	 * renamed to talk becomes talk.mp3 in gWorkPath, or talk(1).mp3 if that exists.
	 */
	public static void RenameFile(final Context ctx, String filename, String defaultname, final OnUpdate cb) {
		final Context context = ctx;

		int i = filename.lastIndexOf(".");
		if (i < 0)
			return;
		if (defaultname == null)
			defaultname = filename.substring(0, i);
		String extname = filename.substring(i + 1);

		final EditText te = MakeFileNameEditText(ctx, defaultname);

		LinearLayout dlg = new LinearLayout(ctx);
		dlg.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		dlg.setPadding(20, 10, 20, 10);
		dlg.addView(te);

		final String fn = filename;
		final String ext = extname;
		AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert);
		builder.setTitle(R.string.dialog_rename);
		builder.setView(dlg);

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String newname = te.getText().toString();
				String newfull = newname + "." + ext;

				// Same name and extension: nothing to do, and cb is not called.
				if (fn.compareTo(newfull) == 0) {
					return;
				}

				// Result 1 reopens the dialog with the typed name before showing the error; result
				// 2 only shows an access error.
				int re = RenameFileWork(context, gWorkPath + "/" + fn, newname, ext);
				if (re == 0) {
					if (cb != null)
						cb.onUpdate();
				} else if (re == 1) {
					RenameFile(context, fn, newname, cb);
					AlearMessage(context, R.string.dialog_error, R.string.msg_filename_err);
				} else {
					AlearMessage(context, R.string.dialog_error, R.string.msg_access_err);
				}
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}

	/**
	 * No extension handling: the whole typed text becomes the new folder name under gWorkPath, and
	 * a result of 1 reopens the dialog with it.
	 */
	public static void RenameFolder(final Context ctx, String foldname, String defaultname, final OnUpdate cb) {
		final Context context = ctx;
		final EditText te = MakeFileNameEditText(ctx, defaultname);

		LinearLayout dlg = new LinearLayout(ctx);
		dlg.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		dlg.setPadding(20, 10, 20, 10);
		dlg.addView(te);

		final String fn = foldname;
		AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert);
		builder.setTitle(R.string.dialog_rename);
		builder.setView(dlg);

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String newname = te.getText().toString();

				if (fn.compareTo(newname) == 0) {
					return;
				}

				int re = RenameFoldWork(context, gWorkPath + "/" + fn, gWorkPath + "/" + newname);
				if (re == 0) {
					if (cb != null)
						cb.onUpdate();
				} else if (re == 1) {
					RenameFolder(context, fn, newname, cb);
					AlearMessage(context, R.string.dialog_error, R.string.msg_filename_err);
				} else {
					AlearMessage(context, R.string.dialog_error, R.string.msg_access_err);
				}
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}

	/**
	 * Linear search of a fixed table of negative codes. Any other code, positive ones included,
	 * gives ecDef, so -203 gives R.string.ec203 while -103 gives ecDef.
	 */
	public static int ErrorCodeToId(int code) {
		int[][] e = {
				{ -101, R.string.ec101 },
				{ -102, R.string.ec102 },
				{ -111, R.string.ec111 },
				{ -112, R.string.ec112 },
				{ -121, R.string.ec121 },
				{ -122, R.string.ec122 },
				{ -131, R.string.ec131 },

				{ -201, R.string.ec201 },
				{ -202, R.string.ec202 },
				{ -203, R.string.ec203 },
				{ -204, R.string.ec204 },

				{ -301, R.string.ec301 },
				{ -302, R.string.ec302 },
				{ -303, R.string.ec303 },
				{ -304, R.string.ec304 },
				{ -305, R.string.ec305 },
				{ -306, R.string.ec306 },
				{ -307, R.string.ec307 },
				{ -308, R.string.ec308 },
				{ -309, R.string.ec309 },

				{ -501, R.string.ec501 },
				{ -502, R.string.ec502 },
				{ -503, R.string.ec503 },
				{ -504, R.string.ec504 },
				{ -505, R.string.ec505 },

				{ -601, R.string.ec601 },
				{ -602, R.string.ec602 },
				{ -603, R.string.ec603 },
				{ -604, R.string.ec604 },
		};

		int i;
		for (i = 0; i < e.length; i++)
			if (e[i][0] == code)
				return e[i][1];

		return R.string.ecDef; // 기본 에러
	}

	/**
	 * Acts only when the temp file exists: any older set-aside copy is deleted, then the temp file
	 * is renamed. Both steps ignore failure, so a failed rename leaves the temp file in place and
	 * the old copy gone.
	 */
	public static void RenameTempFnToTempF2() {
		if ((new File(gOrgPath + "/" + gTempFn)).isFile()) {
			File fd = new File(gOrgPath + "/" + gTempF2);
			try {
				fd.delete();
			} catch (Exception e) {
			}
			try {
				(new File(gOrgPath + "/" + gTempFn)).renameTo(fd);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Prefers the live temp file and falls back to the set-aside one; the result codes are those
	 * of RenameFileWork.
	 */
	public static int AutoSave(final Context ctx, String filename, String ext) {
		String src = gOrgPath + "/" + gTempFn;
		File fd = new File(src);
		if (!fd.isFile())
			src = gOrgPath + "/" + gTempF2;
		return RenameFileWork(ctx, src, filename, ext);
	}

	/**
	 * src is a full path; the target goes in gWorkPath. Returns 0 when moved, 1 when renameTo
	 * refuses or every counter is taken, 2 on an exception. The media store is updated only on
	 * success.
	 */
	public static int RenameFileWork(final Context ctx, String src, String newname, String ext) {
		int dup = 0;
		String strNew = gWorkPath + "/" + newname + "." + ext;
		File file;
		File newfile;
		boolean renamed;
		try {
			file = new File(src);
			newfile = new File(strNew);

			// Existing names get a counter: with memo.mp3 and memo(1).mp3 present the target is
			// memo(2).mp3. Counters run to 99; with all of them taken renameTo is not tried.
			while (newfile.isFile()) {
				dup++;
				strNew = gWorkPath + "/" + newname + "(" + dup + ")." + ext;
				if (100 <= dup)
					return 1;
				newfile = new File(strNew);
			}

			renamed = file.renameTo(newfile);
		} catch (Exception e) {
			return 2;
		}
		if (renamed) {
			MediaScanDel(ctx, file);
			MediaScanAdd(ctx, newfile);
		}
		return renamed ? 0 : 1;
	}

	/**
	 * Same naming as RenameFileWork but with no media store update. Returns the new full path, or
	 * null when all counters are taken, renameTo refuses or an exception occurs.
	 */
	public static String RenameFileWorkOnly(String src, String newname, String ext) {
		int dup = 0;
		String strNew = gWorkPath + "/" + newname + "." + ext;
		try {
			File file = new File(src);
			File newfile = new File(strNew);

			while (newfile.isFile()) {
				dup++;
				strNew = gWorkPath + "/" + newname + "(" + dup + ")." + ext;
				if (100 <= dup)
					return null;
				newfile = new File(strNew);
			}

			if (file.renameTo(newfile))
				return strNew;
		} catch (Exception e) {
		}

		return null;
	}

	/**
	 * Both arguments are full paths. Returns 0 on success, 1 when renameTo refuses and 2 on an
	 * exception; the media store is told about both folder paths only on success.
	 */
	public static int RenameFoldWork(final Context ctx, String foldname, String newname) {
		try {
			File oldfile = new File(foldname);
			File newfile = new File(newname);
			boolean renamed = oldfile.renameTo(newfile);
			if (renamed) {
				MediaScanDel(ctx, oldfile);
				MediaScanAdd(ctx, newfile);
			}
			return renamed ? 0 : 1;
		} catch (Exception e) {
		}
		return 2;
	}

	/**
	 * 100x100 ARGB bitmap redrawn by MakeWidgetBack. mWidgetBackBitmapId holds the gWidgetColor it
	 * was last drawn for, and -1 before the first draw.
	 */
	static Bitmap mWidgetBackBitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
	public static int mWidgetBackBitmapId = -1;

	/**
	 * synchronized so that two threads never draw into the shared bitmap at once. The cache key is
	 * only the colour, so a change of gWidgetTrans alone does not trigger a redraw.
	 */
	public static synchronized void MakeWidgetBack() {
		if ((mWidgetBackBitmapId == gWidgetColor))
			return;

		int c1 = 0xFF404040;
		int c2 = 0xFF808080;
		// Colour 3 runs from white to light grey and 1 from mid to dark grey. Colour 2 runs from
		// light grey to the initial mid grey, and any other value from dark grey to black.
		if (gWidgetColor == 3) {
			c1 = 0xFFFFFFFF;
			c2 = 0xFFC0C0C0;
		} else if (gWidgetColor == 2) {
			c1 = 0xFFC0C0C0;
		} else if (gWidgetColor == 1) {
			c1 = 0xFF808080;
			c2 = 0xFF404040;
		} else {
			c1 = 0xFF404040;
			c2 = 0xFF000000;
		}

		Canvas canvas = new Canvas(mWidgetBackBitmap);
		Paint pnt = new Paint(Paint.ANTI_ALIAS_FLAG);
		pnt.setAntiAlias(true);
		pnt.setColor(0xFF000000);

		// Clears to fully transparent, because the layers below only paint over the frame's area.
		mWidgetBackBitmap.eraseColor(0);

		// An OUTER blur paints only the soft edge outside the rectangle, giving a shadow that sits
		// a little lower than the face drawn next.
		pnt.setMaskFilter(new BlurMaskFilter(8, BlurMaskFilter.Blur.OUTER));
		canvas.drawRect(18, 20, 82, 88, pnt);

		pnt.setMaskFilter(null);

		// Colour stops at 45% and 55% give a quick change between two flat tones across the
		// diagonal for the rim. The inset rectangle drawn next, 1 px smaller, has a smooth
		// gradient.
		pnt.setShader(new LinearGradient(10, 10, 90, 90, new int[] { c1, c1, c2, c2 },
				new float[] { 0.0f, 0.45f, 0.55f, 1.0f }, Shader.TileMode.CLAMP));
		canvas.drawRoundRect(new RectF(10f, 10f, 90f, 90f), 10f, 10f, pnt);

		pnt.setShader(new LinearGradient(10, 10, 90, 90, new int[] { c1, c2 }, null, Shader.TileMode.CLAMP));
		canvas.drawRoundRect(new RectF(11f, 11f, 89f, 89f), 9f, 9f, pnt);

		pnt.setShader(null);

		// DST_IN with an alpha-only colour scales every pixel's alpha. Transparency 0 keeps 255,
		// and 40 gives 60 * 255 / 100 = 153.
		canvas.drawColor(((100 - gWidgetTrans) * 255 / 100) << 24, PorterDuff.Mode.DST_IN);

		// Stored last, so the next call with the same colour returns at once.
		mWidgetBackBitmapId = gWidgetColor;
	}

	/**
	 * Cancels both forms SetAutoStartAlarm may have used, a broadcast to the receiver and a direct
	 * service start, whatever the SDK level. Cancelling the PendingIntent itself as well means a
	 * later lookup builds a fresh one.
	 */
	public static void KillAutoStartAlarm(Context ctx) {
		AlarmManager alarmMgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

		try {
			Intent in = new Intent(ctx, BootCompletedIntentReceiver.class);
			in.setAction("AUTOSTART_ALARM");
			PendingIntent alarmIntent = PendingIntent.getBroadcast(ctx, 0, in, PendingIntent.FLAG_UPDATE_CURRENT);
			if (alarmIntent != null) {
				if (alarmMgr != null)
					alarmMgr.cancel(alarmIntent);
				alarmIntent.cancel();
			}
		} catch (Exception e) {
		}
		// PendingIntent matching ignores extras, so this finds any service PendingIntent for
		// AudioService with request code 0, whatever extras it carried.
		try {
			Intent in = new Intent(ctx, AudioService.class);
			in.putExtra("AUTOSTART_ALARM", true);
			PendingIntent alarmIntent = PendingIntent.getService(ctx, 0, in, PendingIntent.FLAG_UPDATE_CURRENT);
			if (alarmIntent != null) {
				if (alarmMgr != null)
					alarmMgr.cancel(alarmIntent);
				alarmIntent.cancel();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Schedules the next local hour:minute. A time equal to or before now moves a calendar day
	 * ahead, e.g. 09:00 asked at 14:30 fires tomorrow at 09:00.
	 */
	public static void SetAutoStartAlarm(Context ctx, int hour, int minute) {
		PendingIntent alarmIntent = null;
		// From Oreo the alarm goes to the receiver with the AUTOSTART_ALARM action, and earlier it
		// starts the service with that extra. The fixed request code and FLAG_UPDATE_CURRENT make
		// a repeated call replace the previous alarm.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Intent in = new Intent(ctx, BootCompletedIntentReceiver.class);
			in.setAction("AUTOSTART_ALARM");
			alarmIntent = PendingIntent.getBroadcast(ctx, 0, in, PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			Intent in = new Intent(ctx, AudioService.class);
			in.putExtra("AUTOSTART_ALARM", true);
			alarmIntent = PendingIntent.getService(ctx, 0, in, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		if (alarmIntent == null)
			return;

		AlarmManager alarmMgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		java.util.Calendar cal = java.util.Calendar.getInstance(java.util.TimeZone.getDefault());
		if ((alarmMgr == null) || (cal == null))
			return;

		long timeNow = System.currentTimeMillis();
		cal.setTimeInMillis(timeNow);
		cal.set(java.util.Calendar.HOUR_OF_DAY, hour);
		cal.set(java.util.Calendar.MINUTE, minute);
		cal.set(java.util.Calendar.SECOND, 0);
		cal.set(java.util.Calendar.MILLISECOND, 0);
		long timeMi = cal.getTimeInMillis();
		if (timeMi <= timeNow) {
			cal.add(java.util.Calendar.DAY_OF_MONTH, 1);
			timeMi = cal.getTimeInMillis();
		}

		// From Marshmallow setExactAndAllowWhileIdle lets the alarm fire during Doze. If that call
		// throws, setExact is tried as on older levels.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) // 6.0
		{
			try {
				alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeMi, alarmIntent);
				return;
			} catch (Exception e) {
			}
		}
		try {
			alarmMgr.setExact(AlarmManager.RTC_WAKEUP, timeMi, alarmIntent);
		} catch (Exception e) {
		}
	}

	/**
	 * Full path and "/name" of the probe file written by MediaStorePathMake and looked up by
	 * MediaStorePathFind once the scan finishes.
	 */
	private static String gMSpath;
	private static String gMSfn;

	/**
	 * Swaps the gOrgPath prefix for gMediaStorePath before asking the scanner. With root
	 * /a/Download and prefix /b/Download, /a/Download/x.mp3 is sent as /b/Download/x.mp3. fd's
	 * path must start with gOrgPath, because only that many characters are cut off.
	 */
	public static void MediaScanAdd(final Context ctx, File fd) {
		String path;
		String name = fd.getName();
		if (name.endsWith(gTempFn) || name.endsWith(gTempF2))
			return;

		path = fd.getPath();
		fd = new File(gMediaStorePath + path.substring(gOrgPath.length()));
		ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(fd)));
	}

	/**
	 * Deletes audio rows whose DATA equals the mapped path, quoting it with single quotes, or with
	 * double quotes if it contains a single quote. A path containing both kinds is skipped, since
	 * neither quote can wrap it.
	 */
	public static void MediaScanDel(final Context ctx, File fd) {
		String name = fd.getName();
		if (name.endsWith(gTempFn) || name.endsWith(gTempF2))
			return;

		String path = fd.getPath();
		path = gMediaStorePath + path.substring(gOrgPath.length());

		String s;
		if (!path.contains("'"))
			s = MediaStore.Audio.Media.DATA + "='" + path + "'";
		else if (!path.contains("\""))
			s = MediaStore.Audio.Media.DATA + "=\"" + path + "\"";
		else
			return;

		try {
			ctx.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, s, null);
		} catch (Exception e) {
		}
	}

	/**
	 * Runs from the scan callback. It deletes the probe file, then walks the external audio rows
	 * for a DATA value ending in gMSfn. The text before that suffix is the prefix the media store
	 * uses for gOrgPath; it is saved to preferences and the probe's row is deleted. If no row
	 * matches, gMediaStorePath is unchanged.
	 */
	private static void MediaStorePathFind(final Context ctx) {
		try {
			(new File(gMSpath)).delete();
		} catch (Exception e) {
		}

		String[] projection = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, };
		ContentResolver cr = ctx.getContentResolver();
		Cursor cursor;
		try {
			cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
			if (cursor == null)
				return;
		} catch (Exception e) {
			return;
		}
		if (cursor.moveToFirst()) {
			int idIdx = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
			int pathIdx = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);

			do {
				String path = cursor.getString(pathIdx);
				if (path.endsWith(gMSfn)) {
					gMediaStorePath = path.substring(0, path.length() - gMSfn.length());
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
					SetStringPreference(pref, "PREF_MEDIASTORE_PATH", gMediaStorePath);

					Uri deleteUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
							cursor.getLong(idIdx));
					try {
						cr.delete(deleteUri, null, null);
					} catch (Exception e) {
					}
					break;
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
	}

	/**
	 * Writes a probe file, named from the current milliseconds, into gOrgPath through WavFileIO
	 * and asks MediaScannerConnection to scan it. Discovery finishes later in MediaStorePathFind,
	 * so gMediaStorePath is not yet updated when this returns. It returns at once when no root is
	 * set or the file cannot be written.
	 */
	public static void MediaStorePathMake(final Context ctx) {
		WavFileIO wavIO;
		if (gOrgPath.length() < 1)
			return;
		gMSfn = String.format("/%d.aac", GetTime());
		gMSpath = gOrgPath + gMSfn;

		try {
			wavIO = new WavFileIO();
			wavIO.CreateFile(gMSpath, 32000, AudioFormat.CHANNEL_CONFIGURATION_MONO, 0, 0);
			wavIO.CloseFile();
		} catch (Exception e) {
			return;
		}
		MediaScannerConnection.scanFile(ctx, new String[] { gMSpath }, null,
				new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(String path, Uri uri) {
						MediaStorePathFind(ctx);
					}
				});
	}

	/**
	 * Saves a leftover temp recording without asking. Its first byte picks the extension (0xFF
	 * mp3, 0x4F ogg, 0x52 wav, any other 3gp), and its last-modified time, formatted by
	 * MakeDefaultFilename, gives the name.
	 */
	static public void RestoreTempFn(final Context ctx) {
		String src = gOrgPath + "/" + gTempFn;
		File fd = new File(src);
		if (!fd.isFile())
			return;

		int type = 0; // 기본 확장자
		String atrBackupFn = "Restore"; // 기본 파일명
		Calendar now = Calendar.getInstance();
		try {
			RandomAccessFile raf = new RandomAccessFile(fd, "r");
			try {
				type = raf.readByte() & 0xFF;
			} finally {
				raf.close();
			}
			// A read failure, such as on an empty file, returns before any rename. A failure while
			// building the name only leaves it as Restore.
			if (type == 0xFF)
				type = 1;
			else if (type == 0x4F)
				type = 2;
			else if (type == 0x52)
				type = 3;
			else
				type = 0;
		} catch (Exception e) {
			return;
		}

		try {
			now = java.util.Calendar.getInstance(TimeZone.getDefault());
			now.setTimeInMillis(fd.lastModified());
			atrBackupFn = MakeDefaultFilename(now);
		} catch (Exception e) {
		}

		// Unknown types fall through to case 0, so the file is saved as 3gp.
		switch (type) {
			default:
			case 0:
				RenameFileWork(ctx, src, atrBackupFn, "3gp");
				break;
			case 1:
				RenameFileWork(ctx, src, atrBackupFn, "mp3");
				break;
			case 2:
				RenameFileWork(ctx, src, atrBackupFn, "ogg");
				break;
			case 3:
				RenameFileWork(ctx, src, atrBackupFn, "wav");
				break;
		}
		return;
	}

	/**
	 * Does nothing while gIsConverting or gIsRecording is set. It moves the temp file to the
	 * set-aside name first, picks the extension from its first byte as RestoreTempFn does, and
	 * opens the save dialog with a delete-labelled negative button.
	 */
	public static void AutoRestore(final Context ctx, final OnUpdate cb) {
		if (gIsConverting || gIsRecording)
			return;
		File file = new File(gOrgPath + "/" + gTempFn);
		if (!file.isFile())
			return;
		RenameTempFnToTempF2();
		file = new File(gOrgPath + "/" + gTempF2);

		Calendar now;
		String ext;
		String def;
		try {
			RandomAccessFile raf = new RandomAccessFile(file, "r");
			int v;
			try {
				v = raf.readByte() & 0xFF;
			} finally {
				raf.close();
			}
			if (v == 0xFF)
				ext = "mp3";
			else if (v == 0x4F)
				ext = "ogg";
			else if (v == 0x52)
				ext = "wav";
			else
				ext = "3gp";
			def = "Restore";
			try {
				now = Calendar.getInstance(TimeZone.getDefault());
				now.setTimeInMillis(file.lastModified());
				def = MakeDefaultFilename(now);
			} catch (Exception e1) {
			}
		} catch (Exception e) {
			return;
		}

		S.FilenameFile(ctx, R.string.dialog_filename, R.string.pref_restore_file_summary, R.string.button_delete, def,
				ext, cb);
	}

	/**
	 * Only asks for confirmation; cb does the actual work when OK is pressed.
	 */
	public static void DeleteFiles(final Context ctx, final OnUpdate cb) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx, android.R.style.Theme_Material_Dialog_Alert);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(R.string.dialog_delete);
		builder.setMessage(R.string.msg_delete_files);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (cb != null)
					cb.onUpdate();
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}

	/**
	 * A str containing '/' is treated as a full path, and only its last part is shown; otherwise
	 * it is a name inside gWorkPath. Playback of the file is stopped first, and on success cb runs
	 * before the media-store row is removed.
	 */
	public static void DeleteFile(final Context ctx, final String str, final OnUpdate cb) {
		if (str == null)
			return;
		final int idx = str.lastIndexOf("/");

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx, android.R.style.Theme_Material_Dialog_Alert);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(R.string.dialog_delete);
		builder.setMessage(idx >= 0 ? str.substring(idx + 1) : str);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String fn = idx >= 0 ? str : gWorkPath + "/" + str;
				PrepareFileWork(fn);
				File file = new File(fn);
				try {
					if (file.delete()) {
						if (cb != null)
							cb.onUpdate();
						MediaScanDel(ctx, file);
					} else {
						AlearMessage(ctx, R.string.dialog_error, R.string.msg_delete_err);
					}
				} catch (Exception e) {
					AlearMessage(ctx, R.string.dialog_error, R.string.msg_access_err);
				}
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}

	/**
	 * Every overload ends in the four-argument form; the resource-based ones use the standard
	 * alert icon.
	 */
	public static void AlearMessage(Context ctx, int sid, int mid) {
		Resources res = ctx.getResources();
		AlearMessage(ctx, res.getString(sid), res.getString(mid), android.R.drawable.ic_dialog_alert);
	}

	public static void AlearMessage(Context ctx, int sid, String s) {
		AlearMessage(ctx, ctx.getResources().getString(sid), s, android.R.drawable.ic_dialog_alert);
	}

	public static void AlearMessage(Context ctx, String title, String msg, int id_icon) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx, android.R.style.Theme_Material_Dialog_Alert);
		builder.setIcon(id_icon);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.show();
	}

	/**
	 * Same as AlearMessage, but the message resource is rendered as HTML and the icon is chosen by
	 * the caller.
	 */
	public static void AlearMessageHtml(Context ctx, int name_id, int mes_id, int icon) {
		Resources res = ctx.getResources();
		String name = res.getString(name_id);
		String msg = res.getString(mes_id);
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx, android.R.style.Theme_Material_Dialog_Alert);
		builder.setIcon(icon);
		builder.setTitle(name);
		builder.setMessage(Html.fromHtml(msg));
		builder.setPositiveButton(android.R.string.ok, null);
		builder.show();
	}

	/**
	 * Type 0 gives YYYY-MM-DD_hh_mm_ss, 1 YYYY_MMDD_hhmm_ss, 2 YYYYMMDD_hhmmss, 3 MMDDYYYY_hhmmss
	 * and 4 DDMMYYYY_hhmmss. Any other value gives epoch milliseconds. The prefix and suffix
	 * settings wrap the result.
	 */
	public static String MakeDefaultFilename(Calendar now) {
		String def;
		switch (gDefaultFilenameType) {
			case 0:
				def = String.format("%04d-%02d-%02d_%02d_%02d_%02d", now.get(java.util.Calendar.YEAR),
						now.get(java.util.Calendar.MONTH) + 1, now.get(java.util.Calendar.DAY_OF_MONTH),
						now.get(java.util.Calendar.HOUR_OF_DAY), now.get(java.util.Calendar.MINUTE),
						now.get(java.util.Calendar.SECOND));
				break;
			case 1:
				def = String.format("%04d_%02d%02d_%02d%02d_%02d", now.get(java.util.Calendar.YEAR),
						now.get(java.util.Calendar.MONTH) + 1, now.get(java.util.Calendar.DAY_OF_MONTH),
						now.get(java.util.Calendar.HOUR_OF_DAY), now.get(java.util.Calendar.MINUTE),
						now.get(java.util.Calendar.SECOND));
				break;
			case 2:
				def = String.format("%04d%02d%02d_%02d%02d%02d", now.get(java.util.Calendar.YEAR),
						now.get(java.util.Calendar.MONTH) + 1, now.get(java.util.Calendar.DAY_OF_MONTH),
						now.get(java.util.Calendar.HOUR_OF_DAY), now.get(java.util.Calendar.MINUTE),
						now.get(java.util.Calendar.SECOND));
				break;
			case 3:
				def = String.format("%02d%02d%04d_%02d%02d%02d", now.get(java.util.Calendar.MONTH) + 1,
						now.get(java.util.Calendar.DAY_OF_MONTH), now.get(java.util.Calendar.YEAR),
						now.get(java.util.Calendar.HOUR_OF_DAY), now.get(java.util.Calendar.MINUTE),
						now.get(java.util.Calendar.SECOND));
				break;
			case 4:
				def = String.format("%02d%02d%04d_%02d%02d%02d", now.get(java.util.Calendar.DAY_OF_MONTH),
						now.get(java.util.Calendar.MONTH) + 1, now.get(java.util.Calendar.YEAR),
						now.get(java.util.Calendar.HOUR_OF_DAY), now.get(java.util.Calendar.MINUTE),
						now.get(java.util.Calendar.SECOND));
				break;
			default:
				def = String.format("%d", now.getTimeInMillis());
				break;
		}
		return gFilenamePrefix + def + gFilenameSuffix;
	}

	/**
	 * The dialog cannot be cancelled, so it closes only through Save or the negative button. Save
	 * renames the live temp file, or the set-aside one, into gWorkPath with ext. Result 1 reopens
	 * the dialog with the typed name; result 2 moves the temp file aside and shows an access
	 * error.
	 */
	public static void FilenameFile(final Context ctx, final int caption, final int summary, final int negativeTextId,
			final String def, final String ext, final OnUpdate cb) {
		final EditText te = MakeFileNameEditText(ctx, def);

		LinearLayout dlg = new LinearLayout(ctx);
		dlg.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		dlg.setPadding(20, 10, 20, 10);
		dlg.addView(te);

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx, android.R.style.Theme_Material_Dialog_Alert);
		builder.setTitle(caption);
		if (summary != 0)
			builder.setMessage(summary);

		builder.setView(dlg);
		builder.setCancelable(false);

		builder.setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String name = te.getText().toString();
				String src = gOrgPath + "/" + gTempFn;
				File fd = new File(src);
				if (!fd.isFile())
					src = gOrgPath + "/" + gTempF2;

				int re = RenameFileWork(ctx, src, name, ext);
				if (re == 0) {
					if (cb != null)
						cb.onUpdate();
				} else if (re == 1) {
					FilenameFile(ctx, caption, summary, negativeTextId, name, ext, cb);
					AlearMessage(ctx, R.string.dialog_error, R.string.msg_filename_err);
				} else {
					RenameTempFnToTempF2();
					AlearMessage(ctx, R.string.dialog_error, R.string.msg_access_err);
				}
			}
		});
		// The negative button only moves the temp file to the set-aside name; it deletes nothing
		// here.
		builder.setNegativeButton(negativeTextId, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				RenameTempFnToTempF2();
			}
		});
		builder.show();
	}

	/**
	 * gValidSampleRate[i] tells whether gSampleRate[i] opened a mono 16-bit AudioRecord, and
	 * gIsValidSampleRate becomes true once any rate has worked.
	 */
	static final int[] gSampleRate = { 8000, 11025, 22050, 44100, 48000 };
	static boolean gIsValidSampleRate = false;
	static boolean[] gValidSampleRate = new boolean[gSampleRate.length];

	/**
	 * Probes each rate by creating and releasing a microphone AudioRecord. After one success later
	 * calls return at once; while none succeeds, every call probes all rates again.
	 */
	public static void CheckAudioFormat() {
		if (gIsValidSampleRate)
			return;
		int i;
		for (i = 0; i < gSampleRate.length; i++) {
			gValidSampleRate[i] = false;
			try {
				int bufferSize = AudioRecord.getMinBufferSize(gSampleRate[i], AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
				if (bufferSize == AudioRecord.ERROR_BAD_VALUE)
					continue;
				AudioRecord audioRec = new AudioRecord(MediaRecorder.AudioSource.MIC, gSampleRate[i],
						AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
				if (audioRec.getState() == AudioRecord.STATE_INITIALIZED) {
					gValidSampleRate[i] = true;
					gIsValidSampleRate = true;
				}
				audioRec.release();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Always cancels the previous alarm first, then reschedules it from PREF_AUTO_START_HOUR and
	 * PREF_AUTO_START_MINUTE (default 12:00) when auto-start is on. The minute is not zero-padded,
	 * so hour 9 and minute 5 give "9:5".
	 */
	public static String CheckAutoStartAlarm(Context ctx) {
		String msg = ctx.getResources().getString(R.string.menu_timer);
		KillAutoStartAlarm(ctx);
		if (!gUseAutoStart) {
			msg += " -";
		} else {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
			int hour = GetIntPreference(pref, "PREF_AUTO_START_HOUR", 12, 0, 23);
			int min = GetIntPreference(pref, "PREF_AUTO_START_MINUTE", 0, 0, 59);

			SetAutoStartAlarm(ctx, hour, min);
			msg = msg + " " + hour + ":" + min; // Start Alarm
		}

		return msg;
	}

	static final int[] gBitRate = { 32, 48, 64, 96, 128, 192, 320 }; // 7건
	static final int[] gQualityStrId = { R.string.quality_1, R.string.quality_2, R.string.quality_3, };
	static final int[] gQualityIdx = { 2, 5, 7 };

	static final int[] PresetStrId = { R.string.preset_1, R.string.preset_2, R.string.preset_3, R.string.preset_4,
			R.string.preset_5, };
	/**
	 * Each of its 15 values lies in 0..4, the index range of PresetStrId.
	 */
	static final int[] PresetIdx = { // 15건
			0, 0, 0,
			3, 4, 1, 2, 2, 2, 1, 1, 2, 0, 0, 2, };

	/**
	 * Below 1000 KB the value is shown as KB. Up to 10239 KB it shows MB with one decimal,
	 * truncated, so 1536 becomes 15 and then "1.5MB", and 1000 to 1023 give "0.9MB". Larger values
	 * show whole MB below 1000, GB with one decimal below 10240 MB, whole GB below 1000 and
	 * otherwise "N/A".
	 */
	public static String KiloToString(int kb) {
		String str;
		if (kb < 1000) {
			str = String.format("%dKB", kb);
		} else if (kb < 1024 * 10) { // x.x MB
			kb = kb * 10 / 1024;
			str = String.format("%d.%dMB", kb / 10, kb % 10);
		} else { // xxx MB
			kb = kb / 1024;
			if (kb < 1000)
				str = String.format("%dMB", kb);
			else if (kb < 1024 * 10) { // x.x GB
				kb = kb * 10 / 1024;
				str = String.format("%d.%dGB", kb / 10, kb % 10);
			} else {
				kb = kb / 1024;
				if (kb < 1000)
					str = String.format("%dGB", kb);
				else
					str = "N/A";
			}
		}
		return str;
	}

	/**
	 * Builds the text from the lowest three digits up, zero-padding every group except the leading
	 * one. 1234567 gives ",567", then ",234", then "1", so "1,234,567". Zero gives "0", and
	 * negative values are printed without grouping.
	 */
	public static String LongToCommaString(long kb) {
		String str = "";
		do {
			if (999 < kb)
				str = String.format(",%03d", kb % 1000) + str;
			else
				str = String.format("%d", kb) + str;
			kb /= 1000;
		} while (0 < kb);

		return str;
	}

	/**
	 * Same steps as KiloToString one unit higher: 1536 gives "1.5G", and 1,024,000 or more gives
	 * "N/A".
	 */
	public static String MegaToString(int mb) {
		String str;
		if (mb < 1000) {
			str = String.format("%dM", mb);
		} else if (mb < 1024 * 10) { // x.x G
			mb = mb * 10 / 1024;
			str = String.format("%d.%dG", mb / 10, mb % 10);
		} else { // xxx G
			mb = mb / 1024;
			if (mb < 1000)
				str = String.format("%dG", mb);
			else
				str = "N/A";
		}
		return str;
	}

	/**
	 * gIsRecording and gIsConverting block AutoRestore while either is set.
	 */
	static boolean gIsPlaying = false;
	static boolean gIsRecording = false;
	static boolean gIsConverting = false;

	/**
	 * While true, GetPreference returns at once, so a setting changed in storage later must also
	 * be copied into its g* field, or this flag cleared, to take effect.
	 */
	static boolean gValidPreference = false;
}
