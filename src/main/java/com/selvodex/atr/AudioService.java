/*
 * Records audio and plays sound files as an unbound, sticky Android service; screens and widgets
 * read its static fields. onStartCommand turns intents into actions: start, stop or append a
 * recording, play a file, react to an alarm or a phone state, or replay the last file. A 100 ms
 * main-thread tick drives A-B repeat, the 3GP timer and widget refresh. 3GP goes through
 * MediaRecorder. Other formats are read from AudioRecord by a reader thread into a ring buffer,
 * which a writer thread drains in 20 ms blocks through WriteBlock into a SoundFileIO before
 * FinishRecording posts the end back to the main thread. Shake and call listeners start, stop or
 * pause recording and playback, and mStopDirect makes the service finish such recordings itself.
 */
package com.selvodex.atr;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

/**
 * The recorder and player behind every screen, both widgets and the receiver. Screens poll its
 * static state; recording runs on a reader and a writer thread joined by a ring buffer.
 */
public class AudioService extends Service implements SensorEventListener {
	/**
	 * Set in onCreate and cleared in onDestroy; runnables posted by FinishRecording compare it
	 * with their own instance, so work queued by a destroyed service is dropped.
	 */
	static AudioService mInst;
	/** 0 idle, 1 recording 3GP through MediaRecorder, 2 recording PCM (WAV, OGG, MP3). */
	static int mRecordState;
	/** 1 while the recording threads run steadily; 0 while starting, 2 while stopping. */
	static int mThreadState;
	/**
	 * Toggled by RecordPause and set by the timer in WriteBlock; while it is true the reader
	 * thread discards what it reads.
	 */
	static boolean mRecordPause;
	/**
	 * 512 peak slots of a quarter second each (128 s of history), filled by SetMaxPcm on the
	 * writer thread; mMaxPcmIdx is the slot being filled and wraps with & 511.
	 */
	static int[] mMaxPcm = new int[512];
	static int mMaxPcmIdx;
	/**
	 * After a new take, the default name and its EXT extension; after an append mFileName is null
	 * and mRecordName holds the appended file's path.
	 */
	static String mFileName;
	static String mFileExt;
	static String mRecordName;
	/**
	 * A-B repeat from PlaySetRepeat: at 2 the tick jumps back once mRepeatEnd ms is reached, and
	 * any positive value restarts completed files at mRepeatStart; PlayStop and PlayTrim reset it
	 * to 0.
	 */
	static int mRepState;
	static int mRepeatStart;
	static int mRepeatEnd;
	/**
	 * When nonzero, the runnable posted by FinishRecording calls FinishDirect, which reports the
	 * end and saves the take.
	 */
	static int mStopDirect;

	/**
	 * Indexed by the file type 0 to 3, the same order RecordStart uses to choose the writer.
	 */
	static final String[] EXT = { "3gp", "wav", "ogg", "mp3" };
	/** AGC aims the peak at these levels (PREF_AGC_VOLUME) and raises its gain by these steps. */
	static final int[] AGC_TARGET = { 8192, 16384, 23197 };
	/**
	 * Indexed by S.gAgcSpeed and applied once per 20 ms block; at 1.05 the gain goes from 1 to
	 * about 2.08 in 15 blocks, roughly 0.3 s.
	 */
	static final float[] AGC_RISE = { 1.01f, 1.02f, 1.05f, 1.1f };

	private Handler mHandler = new Handler(Looper.getMainLooper());
	private SharedPreferences mPref;

	// recording
	private int mFtype;
	private int mRate;
	private String mAppendPath;
	private String mNewName;
	private int mBaseSec;
	private long mStartTime;
	/**
	 * Cleared by RecordStop, by a ring overflow or by a write error; both threads loop on it.
	 */
	private volatile boolean mRecRun;
	/**
	 * -1 means an ordinary end; an error code replaces it and is handed to FinishRecording.
	 */
	private volatile int mRecErr;
	/**
	 * The code handed once to RecordGetState after a recording ends; 0 means nothing is pending.
	 */
	private volatile int mEndCode;
	/**
	 * Counts only samples actually written, so paused audio and trimmed silence add no time.
	 */
	private volatile long mRecSamples;
	/**
	 * Highest block peak since the last RecordGetMaxAmplitude call, which resets it.
	 */
	private volatile int mPeak;
	private boolean mTimerDone;
	private boolean mCallRecord;
	private MediaRecorder mRecorder;
	private AudioRecord mAudioRecord;
	private AudioTrack mMonitor;
	private SoundFileIO mSf;
	private Thread mReader;
	private Thread mWriter;
	/**
	 * mRingW and mRingR are running totals of samples written and read and are never wrapped; a
	 * slot is count % length and the fill is mRingW - mRingR, always under a lock on mRing.
	 */
	private short[] mRing;
	private long mRingW;
	private long mRingR;
	private int mBlock;
	private float mAgcGain = 1f;
	/**
	 * A key for the filter settings last passed to Filter.SetDigitalFilter; -1 forces setup on the
	 * first block.
	 */
	private int mFilterSet;
	/**
	 * Samples gathered toward the current quarter-second slot of mMaxPcm.
	 */
	private int mMaxPcmLen;
	/**
	 * Counts 100 ms ticks between widget refreshes.
	 */
	private int mWidgetTic;

	// playback
	private SoundPlayer mPlayer;
	private String mPlayFile;
	/**
	 * 0 nothing loaded, 1 prepared or ended, 2 playing, 3 paused; a negative value is the error
	 * from PlayOpen, PlayRun or the error listener.
	 */
	private int mPlayState;

	// background
	private SensorManager mSensorManager;
	private boolean mShakeOn;
	/**
	 * Time of the last accepted shake, which enforces the 1.5 s gap.
	 */
	private long mLastShake;
	private TelephonyManager mTm;
	/**
	 * The last state seen, so OnCallState reacts only to changes.
	 */
	private int mCallState = TelephonyManager.CALL_STATE_IDLE;
	/**
	 * Set only when a call caused the pause, so the end of the call resumes nothing the user
	 * paused.
	 */
	private boolean mPausedByCall;
	private boolean mPlayPausedByCall;

	@Override
	public IBinder onBind(Intent intent) {
		// Nothing binds to the service; it is driven by the intents delivered to onStartCommand.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mInst = this;
		S.GetPreference(this);
		mPref = PreferenceManager.getDefaultSharedPreferences(this);
		// The "atr" channel must exist on Android O and later before SetStatusbarIcon builds a
		// notification on it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel("atr", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		try {
			((AudioManager) getSystemService(AUDIO_SERVICE))
					.registerMediaButtonEventReceiver(new ComponentName(this, BootCompletedIntentReceiver.class));
		} catch (Exception e) {
		}
		mTm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		try {
			mTm.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		} catch (Exception e) {
		}
		// Starts the tick loop, which reposts itself until onDestroy removes all callbacks.
		mHandler.postDelayed(mTick, 100);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Settings are reread on every start, so a changed shake setting takes effect at once.
		S.GetPreference(this);
		UpdateShake();
		// A null intent comes from the system restarting the sticky service; there is nothing to
		// do.
		if (intent == null)
			return START_STICKY;
		Uri data = intent.getData();
		// With a data path, that file is appended to if idle; without one, the intent toggles
		// recording.
		if (intent.getBooleanExtra("Recording", false)) {
			if (data != null) {
				if (!S.gIsRecording) {
					mStopDirect = 1;
					ToastError(RecordAppend(data.getPath()));
				}
			} else if (S.gIsRecording) {
				mStopDirect = 1;
				RecordStop();
			} else {
				mStopDirect = 1;
				ToastError(RecordNew());
			}
		} else if (intent.getIntExtra("validuri", 0) == 73 && data != null) {
			// Only intents carrying validuri 73 and a data path reach this branch.
			String path = data.getPath();
			// the file already loaded goes on; another one is opened
			if ((path.equals(mPlayFile) && mPlayState > 0) || PlayOpen(path))
				PlayRun();
		} else if (intent.getBooleanExtra("AUTOSTART_ALARM", false)) {
			if (!S.gIsRecording) {
				mStopDirect = 1;
				ToastError(RecordNew());
			}
			// Runs whether or not a recording was already in progress.
			S.CheckAutoStartAlarm(this);
		} else if (intent.getBooleanExtra("PhoneState", false)) {
			// The current state comes from TelephonyManager rather than the intent; OnCallState
			// ignores it if unchanged.
			OnCallState(mTm.getCallState());
		} else if (intent.getBooleanExtra("MediaSessionPlay", false)) {
			// PlayOpen stored this path, so this replays the last file that was opened.
			String path = S.GetStringPreference(mPref, "PREF_PLAY_FN", "");
			if (path.length() > 0 && PlayOpen(path))
				PlayRun();
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// mInst is cleared first, so a FinishRecording posted later by the writer thread finds
		// another instance and does nothing.
		mInst = null;
		mHandler.removeCallbacksAndMessages(null);
		if (mShakeOn)
			mSensorManager.unregisterListener(this);
		try {
			mTm.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
			((AudioManager) getSystemService(AUDIO_SERVICE))
					.unregisterMediaButtonEventReceiver(new ComponentName(this, BootCompletedIntentReceiver.class));
		} catch (Exception e) {
		}
		PlayStop();
		if (S.gIsRecording) {
			RecordStop();
			try {
				// Waits up to 3 s for the writer thread to close the file before the name is used.
				if (mWriter != null)
					mWriter.join(3000);
			} catch (Exception e) {
			}
			// Clears the end code so no stale result is reported.
			mEndCode = 0;
			// A WAV or MP3 take is saved and appended to again a moment later.
			if (mFtype == 1 || mFtype == 3) {
				// An appended take keeps its own path; a new one is renamed from the temp file,
				// and a null path skips the restart.
				String path = mFileName == null ? mRecordName
						: S.RenameFileWorkOnly(S.gOrgPath + "/" + S.gTempFn, mFileName, mFileExt);
				if (path != null) {
					S.SetStringPreference(mPref, "PREV_RECORDING_FN", path);
					Intent in = new Intent(this, BootCompletedIntentReceiver.class);
					// Request code 1 with FLAG_UPDATE_CURRENT replaces any earlier pending restart
					// instead of adding a second one.
					in.setAction(BootCompletedIntentReceiver.MSG_RESTART);
					((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP,
							System.currentTimeMillis() + 2000, PendingIntent.getBroadcast(this, 1, in,
									PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
				}
			}
		}
		ClearStatusbarIcon();
		super.onDestroy();
	}

	private final Runnable mTick = new Runnable() {
		public void run() {
			// A-B repeat: past the end returns to the start.
			if (mRepState == 2 && mPlayState == 2 && mRepeatEnd <= PlayGetPosition())
				PlaySetPosition(mRepeatStart);
			if (S.gIsRecording) {
				// Only 3GP is timed here, from wall time; PCM is timed in samples inside
				// WriteBlock. S.gTimerTime is in minutes, so 30 stops at 1800 s.
				if (mRecordState == 1 && S.gTimerUsing > 0 && 0 < S.gTimerTime
						&& S.gTimerTime * 60 <= RecordGetTime())
					RecordStop();
				// S.gUpdateInterval is in seconds: 5 gives 50 ticks of 100 ms.
				if (++mWidgetTic >= S.gUpdateInterval * 10) {
					mWidgetTic = 0;
					UpdateWidget();
				}
			}
			// Polling picks up a changed shake setting within one tick.
			UpdateShake();
			mHandler.postDelayed(this, 100);
		}
	};

	private void ToastError(int code) {
		// Only negative codes are errors; 0 is success and stays silent.
		if (code < 0)
			Toast.makeText(this, S.ErrorCodeToId(code), Toast.LENGTH_LONG).show();
	}

	private void Vibrate(boolean on) {
		if (on) {
			try {
				((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(200);
			} catch (Exception e) {
			}
		}
	}

	void UpdateWidget() {
		sendBroadcast(new Intent("UPDATE", null, this, AtrWidget1.class));
		sendBroadcast(new Intent("UPDATE", null, this, AtrWidget2.class));
	}

	public void SetStatusbarIcon(Class<?> activity, int iconId, int textId) {
		// With the icon turned off the service never calls startForeground.
		if (!S.gUseStatusbaricon)
			return;
		Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, "atr")
				: new Notification.Builder(this);
		b.setSmallIcon(iconId).setContentTitle(getString(R.string.app_name)).setContentText(getString(textId))
				.setOngoing(true).setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, activity),
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		// Recording and playing share id 1, so each call replaces the icon and text shown before.
		startForeground(1, b.build());
	}

	public void ClearStatusbarIcon() {
		stopForeground(true);
	}

	// ------------------------------------------------------------------ recording

	/** Starts a new recording with the recording screen's stored choices. */
	private int RecordNew() {
		int ftype = S.GetIntPreference(mPref, "PREF_FTYPE", S.LITE ? 1 : 3, 0, 3);
		int preset = S.GetIntPreference(mPref, "PREF_PRESET", 2, 0, S.PresetStrId.length - 1);
		int r, b, q;
		// A preset takes rate, bit rate and quality indices from three consecutive PresetIdx
		// entries; preset 2 reads entries 6, 7 and 8.
		if (preset > 0) {
			r = S.PresetIdx[preset * 3];
			b = S.PresetIdx[preset * 3 + 1];
			q = S.PresetIdx[preset * 3 + 2];
		} else {
			r = S.GetIntPreference(mPref, "PREF_SAMPLERATE", 2, 0, S.gSampleRate.length - 1);
			b = S.GetIntPreference(mPref, "PREF_BITRATE", 1, 0, S.gBitRate.length - 1);
			q = S.GetIntPreference(mPref, "PREF_QUALITY", 2, 0, S.gQualityStrId.length - 1);
		}
		// The same bit rate limit as the recording screen's list.
		int bmax = ftype == 2 ? (r >= 3 ? S.gBitRate.length - 2 : r) : (r >= 2 ? (r == 2 ? 4 : S.gBitRate.length - 1) : 2);
		return RecordStart(null, ftype, S.gSampleRate[r], S.gBitRate[Math.min(b, bmax)], S.gQualityIdx[q]);
	}

	/** Appends to an existing mono WAV or MP3, at the file's own rate (and bit rate). */
	int RecordAppend(String path) {
		// Type 1 for a wav path, 3 for mp3; anything else returns -303.
		int ftype = S.endsWith(path, "wav", true) ? 1 : (S.endsWith(path, "mp3", true) ? 3 : 0);
		if (ftype == 0)
			return -303;
		if (!new File(path).isFile())
			return -308;
		SoundFileIO sf = ftype == 1 ? new WavFileIO() : new Mp3FileIO();
		// Opened only to read rate, channels and bit rate, then closed; RecordStart opens it again
		// to write.
		if (!sf.OpenFile(path))
			return -305;
		sf.CloseFile();
		if (sf.mChannelConfig != AudioFormat.CHANNEL_CONFIGURATION_MONO)
			return -306;
		// An MP3 must report a positive bit rate so new frames can match it.
		int brate = ftype == 3 ? ((Mp3FileIO) sf).mBitRate : 0;
		if (ftype == 3 && brate <= 0)
			return -307;
		S.CheckAudioFormat();
		boolean valid = false;
		// The file's rate must be a listed rate that S.CheckAudioFormat left valid.
		for (int i = 0; i < S.gSampleRate.length; i++)
			valid |= S.gSampleRate[i] == sf.mSampleRate && S.gValidSampleRate[i];
		if (!valid)
			return -304;
		int q = S.GetIntPreference(mPref, "PREF_QUALITY", 2, 0, S.gQualityStrId.length - 1);
		return RecordStart(path, ftype, sf.mSampleRate, brate, S.gQualityIdx[q]);
	}

	public int RecordStart(String fn, int ftype, int sampleRate, int bitrate, int quality) {
		if (S.gIsRecording || S.gIsConverting)
			return -101;
		if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
			return -131;
		int source = mCallRecord ? S.gCallrecordAudioSource : S.gAudioSource;
		String path;
		mBaseSec = 0;
		// A null fn starts a new take in the temp file; otherwise mBaseSec holds the existing
		// length so GetRecordLength counts both parts.
		if (fn == null) {
			// A take left from before is set aside for the restore dialog.
			S.RenameTempFnToTempF2();
			path = S.gOrgPath + "/" + S.gTempFn;
		} else {
			S.PrepareFileWork(fn);
			path = fn;
			mBaseSec = ftype == 1 ? WavFileIO.GetTime(new File(fn)) : Mp3FileIO.GetTime(new File(fn));
		}
		mFtype = ftype;
		mRate = sampleRate;
		mAppendPath = fn;
		mNewName = S.MakeDefaultFilename(Calendar.getInstance());
		mRecSamples = 0;
		mPeak = 0;
		// -1 is the ordinary end code; an error replaces it, and RecordGetState reports -1 once
		// after a normal stop.
		mRecErr = -1;
		mEndCode = 0;
		mTimerDone = false;
		mRecordPause = false;
		mThreadState = 0;

		// MediaRecorder encodes by itself, so 3GP needs no threads and goes straight to running.
		if (ftype == 0) {
			mRecorder = new MediaRecorder();
			try {
				mRecorder.setAudioSource(source);
				mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				mRecorder.setOutputFile(path);
				mRecorder.prepare();
				mRecorder.start();
			} catch (Exception e) {
				mRecorder.release();
				mRecorder = null;
				new File(path).delete();
				return -121;
			}
			mRecordState = 1;
			mThreadState = 1;
		} else {
			// A size of 0 or less means the rate or format is refused; AudioRecord gets four times
			// the minimum to ride out delays between reads.
			int size = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			if (size <= 0)
				return -111;
			mSf = ftype == 1 ? new WavFileIO() : (ftype == 2 ? new OggFileIO() : new Mp3FileIO());
			if (!mSf.CreateFile(path, sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, bitrate, quality))
				return -102;
			try {
				mAudioRecord = new AudioRecord(source, sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT, size * 4);
			} catch (Exception e) {
				// the rate or the source is refused
				CloseFailed(path);
				return -111;
			}
			if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
				mAudioRecord.release();
				CloseFailed(path);
				return -112;
			}
			// A monitor failure only turns monitoring off; fast monitoring uses the minimum buffer
			// for less delay.
			if (S.gMonitorUsing) {
				int ms = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
				try {
					mMonitor = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
							AudioFormat.ENCODING_PCM_16BIT, S.gFastMonitoring ? ms : ms * 4, AudioTrack.MODE_STREAM);
					mMonitor.play();
				} catch (Exception e) {
					mMonitor = null;
				}
			}
			// A 20 ms block; the ring holds 4 s, or 20 s with the extended buffer.
			mBlock = sampleRate / 50;
			// At 44100 Hz a block is 882 samples and the ring holds 176400 shorts, or 882000 when
			// extended.
			mRing = new short[sampleRate * (S.gExtendBuff ? 20 : 4)];
			mRingW = mRingR = 0;
			mAgcGain = 1f;
			mFilterSet = -1;
			mMaxPcmLen = 0;
			mRecRun = true;
			// the screens find the threads running as soon as this returns
			mRecordState = 2;
			mThreadState = 1;
			try {
				mAudioRecord.startRecording();
				mReader = new Thread(null, mReadRun, "threadRecordRead");
				mWriter = new Thread(null, mWriteRun, "threadRecordWrite");
				mReader.start();
				mWriter.start();
			} catch (Exception e) {
				// Any failure here rolls the state back before the file is closed.
				mRecRun = false;
				mRecordState = mThreadState = 0;
				mAudioRecord.release();
				CloseFailed(path);
				return -122;
			}
		}
		// Start of the wall-clock time that RecordGetMsec gives for 3GP.
		mStartTime = SystemClock.elapsedRealtime();
		S.gIsRecording = true;
		Vibrate(S.gStartVibration);
		SetStatusbarIcon(RecordingActivity.class, R.drawable.ib_record3, R.string.recording);
		UpdateWidget();
		return 0;
	}

	private void CloseFailed(String path) {
		mSf.CloseFile();
		// An appended file is kept; only a new take's partial file is deleted.
		if (mAppendPath == null)
			new File(path).delete();
		if (mMonitor != null)
			mMonitor.release();
		mMonitor = null;
	}

	public void RecordStop() {
		if (!S.gIsRecording)
			return;
		// 3GP stops at once on this thread; the code is -1, or -121 if stop throws.
		if (mRecordState == 1) {
			int code = -1;
			try {
				mRecorder.stop();
			} catch (Exception e) {
				code = -121;
			}
			mRecorder.release();
			mRecorder = null;
			FinishRecording(code);
		} else {
			// PCM only raises flags; the writer drains the ring and finishes later, so
			// S.gIsRecording stays true until then.
			mThreadState = 2;
			mRecRun = false;
		}
	}

	public void RecordPause() {
		// Only PCM recordings can pause; calls during 3GP recording are ignored.
		if (mRecordState != 2)
			return;
		mRecordPause = !mRecordPause;
		SetStatusbarIcon(RecordingActivity.class, mRecordPause ? R.drawable.ib_record5 : R.drawable.ib_record3,
				R.string.recording);
		UpdateWidget();
	}

	/** 0 idle, 1 recording, 2 paused; once after an end, -1 or the error code that ended it. */
	public int RecordGetState() {
		// Read-and-clear: the end code goes to whichever caller asks first, a screen or
		// FinishDirect.
		int code = mEndCode;
		if (code != 0) {
			mEndCode = 0;
			return code;
		}
		if (mRecordState == 0)
			return 0;
		return mRecordPause ? 2 : 1;
	}

	public int RecordGetMsec() {
		if (mRecordState == 1)
			return (int) (SystemClock.elapsedRealtime() - mStartTime);
		// Derived from samples written: 441000 at 44100 Hz is 10000 ms.
		if (mRecordState == 2)
			return (int) (mRecSamples * 1000 / mRate);
		return 0;
	}

	public int RecordGetTime() {
		return RecordGetMsec() / 1000;
	}

	public int GetRecordLength() {
		// For an append, the old length plus the time recorded now.
		return mBaseSec + RecordGetTime();
	}

	public int RecordGetMaxAmplitude() {
		if (mRecordState == 1) {
			try {
				return mRecorder.getMaxAmplitude();
			} catch (Exception e) {
				return 0;
			}
		}
		// Read-and-reset, so each call returns the peak since the previous one.
		int p = mPeak;
		mPeak = 0;
		return p;
	}

	public int GetRecordBuffLevel() {
		if (mRecordState != 2)
			return 0;
		// Fill on a 0 to 50 scale: a half-full ring gives 25.
		return (int) ((mRingW - mRingR) * 50 / mRing.length);
	}

	/** The recording screen is going away: the end of this recording is the service's to handle. */
	public void CheckRecordingStopLast() {
		mStopDirect = 1;
	}

	private final Runnable mReadRun = new Runnable() {
		public void run() {
			short[] buf = new short[mBlock];
			while (mRecRun) {
				// Reads one 20 ms block at most; a result of 0 or less sleeps 5 ms and retries
				// while mRecRun holds.
				int n = mAudioRecord.read(buf, 0, mBlock);
				if (n <= 0) {
					try {
						Thread.sleep(5);
					} catch (Exception e) {
					}
					continue;
				}
				// paused audio is not kept
				if (mRecordPause)
					continue;
				synchronized (mRing) {
					int len = mRing.length;
					// Overflow when the fill plus n would pass capacity; without S.gBufferOverflow
					// the recording ends with -201.
					if (len < mRingW - mRingR + n) {
						if (!S.gBufferOverflow) {
							mRecErr = -201;
							mRecRun = false;
							break;
						}
						// the oldest audio is dropped
						mRingR = mRingW + n - len;
					}
					for (int i = 0; i < n; i++)
						mRing[(int) ((mRingW + i) % len)] = buf[i];
					mRingW += n;
				}
			}
		}
	};

	private final Runnable mWriteRun = new Runnable() {
		public void run() {
			short[] blk = new short[mBlock];
			int check = 0;
			while (true) {
				int n;
				synchronized (mRing) {
					// The lock covers only the copy, so encoding never holds up the reader.
					n = (int) Math.min(mRingW - mRingR, mBlock);
					for (int i = 0; i < n; i++)
						blk[i] = mRing[(int) ((mRingR + i) % mRing.length)];
					mRingR += n;
				}
				if (n == 0) {
					// After mRecRun clears, the loop keeps draining until the ring is empty and
					// the reader has exited, so its last samples are still written.
					if (!mRecRun && !mReader.isAlive())
						break;
					try {
						Thread.sleep(5);
					} catch (Exception e) {
					}
					continue;
				}
				int code = WriteBlock(blk, n);
				// Every 100 blocks, about 2 s, checks free storage; none left ends with -203.
				if (code == 0 && ++check >= 100) {
					check = 0;
					if (S.GetSdFree() == 0)
						code = -203;
				}
				if (code != 0) {
					// A timer stop returns -1 and leaves the ordinary end code in place.
					if (code < -1)
						mRecErr = code;
					mRecRun = false;
					break;
				}
			}
			mThreadState = 2;
			try {
				// The reader may still be inside read, so it gets up to 1 s to exit before
				// AudioRecord is released.
				mReader.join(1000);
			} catch (Exception e) {
			}
			mAudioRecord.stop();
			mAudioRecord.release();
			mAudioRecord = null;
			if (mMonitor != null)
				mMonitor.release();
			mMonitor = null;
			int code = mRecErr;
			// A failed close turns an ordinary end into -202; an earlier error is kept.
			if (!mSf.CloseFile() && code == -1)
				code = -202;
			FinishRecording(code);
		}
	};

	/** Filters, scales, meters, monitors and writes one block. 0, -1 for a timer stop, or an error. */
	private int WriteBlock(short[] blk, int n) {
		// The filter is rebuilt only when this key changes, with cutoffs divided by the rate:
		// preset 3 at 8000 Hz gives 300 / 8000 = 0.0375.
		int set = S.gFilterPreset + 4 * S.gFilterType + 16 * S.gFilterW;
		if (set != mFilterSet) {
			mFilterSet = set;
			Filter.SetDigitalFilter(S.gFilterPreset + 4 * S.gFilterType,
					(S.gFilterPreset == 3 ? 300f : 150f) / mRate, (float) S.gFilterW / mRate);
		}
		if (S.gFilterPreset > 0)
			Filter.RunDigitalFilter(blk, n);
		// The returned peak drives AGC, the meters and silence trim.
		int peak = Filter.RecordingVolume(blk, n, S.gRecordingVolume, mAgcGain);
		// AGC: a peak over the target lowers the gain at once, a quieter one raises it step by
		// step, between 1 and the preset's maximum.
		if (S.gAgcPreset > 0) {
			int target = AGC_TARGET[S.gAgcVolume];
			// Target 16384, peak 32767 and gain 2 give 1.0 and so 1; the ceiling is (1 << preset)
			// * (1 << amp), 8 for preset 2 and amp 1.
			if (target < peak)
				mAgcGain = Math.max(1f, mAgcGain * target / peak);
			else
				mAgcGain = Math.min((1 << S.gAgcPreset) * (1 << S.gAgcAmp), mAgcGain * AGC_RISE[S.gAgcSpeed]);
		} else {
			mAgcGain = 1f;
		}
		if (mPeak < peak)
			mPeak = peak;
		SetMaxPcm(peak, n);
		// The monitor hears every block, including ones silence trim then skips.
		if (mMonitor != null)
			mMonitor.write(blk, 0, n);
		// silence trim: quiet blocks are not written
		if (S.gRecSilenceTrim && peak < S.gRecSilenceLevel)
			return 0;
		long r = mSf.WriteData(blk, n);
		if (r < 0)
			return (r == -5 || r == -6) ? -202 : -204;
		mRecSamples += n;
		// In samples: 10 minutes at 16000 Hz is 9600000. mTimerDone makes it fire once; type 1
		// stops, others pause, with the widget updated on the main thread.
		if (!mTimerDone && S.gTimerUsing > 0 && 0 < S.gTimerTime && S.gTimerTime * 60L * mRate <= mRecSamples) {
			mTimerDone = true;
			if (S.gTimerUsing == 1)
				return -1;
			mRecordPause = true;
			mHandler.post(new Runnable() {
				public void run() {
					UpdateWidget();
				}
			});
		}
		return 0;
	}

	/** A quarter second a slot, as SoundPlayer keeps its level history. */
	private void SetMaxPcm(int maxA, int len) {
		// A slot keeps the highest peak; at 16000 Hz it covers 4000 samples, five 320-sample
		// blocks, and the next slot is zeroed before use.
		if (mMaxPcm[mMaxPcmIdx] < maxA)
			mMaxPcm[mMaxPcmIdx] = maxA;
		mMaxPcmLen += len;
		while ((mRate >> 2) <= mMaxPcmLen) {
			mMaxPcmLen -= mRate >> 2;
			mMaxPcmIdx = (mMaxPcmIdx + 1) & 511;
			mMaxPcm[mMaxPcmIdx] = 0;
		}
	}

	private void FinishRecording(int code) {
		Vibrate(S.gStopVibration);
		// A new take gets its name and extension for saving; a null mFileName means the file was
		// written in place.
		if (mAppendPath == null) {
			mFileName = mNewName;
			mFileExt = EXT[mFtype];
		} else {
			mFileName = null;
			mRecordName = mAppendPath;
		}
		mCallRecord = false;
		S.gIsRecording = false;
		mRecordPause = false;
		mRecordState = 0;
		mThreadState = 0;
		mEndCode = code;
		mHandler.post(new Runnable() {
			public void run() {
				if (mInst != AudioService.this)
					return;
				UpdateWidget();
				if (mStopDirect != 0)
					FinishDirect();
			}
		});
	}

	/** Ends a recording that no recording screen is there to handle. */
	private void FinishDirect() {
		// Consumes the end code; 0 means a screen already took it or nothing ended, so nothing is
		// done.
		int code = RecordGetState();
		if (code >= 0)
			return;
		// Errors below -1 always show their text; an ordinary end shows the done text only with
		// toasts on.
		String msg = code < -1 ? getString(S.ErrorCodeToId(code))
				: (S.gUseToast ? getString(R.string.statusbar_recording_done) : null);
		if (mFileName != null) {
			// Without auto save the take stays for S.AutoRestore's dialog.
			if (!S.gAutoSave || S.AutoSave(this, mFileName, mFileExt) != 0)
				msg = null;
			else if (msg != null)
				msg += "\n" + mFileName + "." + mFileExt;
		} else if (msg != null) {
			msg += "\n" + new File(mRecordName).getName();
		}
		if (msg != null)
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		// Playback still running keeps its notification; otherwise the foreground state ends.
		if (mPlayState == 2)
			SetStatusbarIcon(PlayingActivity.class, R.drawable.icon_play_play, R.string.playing);
		else
			ClearStatusbarIcon();
	}

	// ------------------------------------------------------------------ playback

	private boolean PlayOpen(String path) {
		// The old player goes first, so a failed open leaves nothing loaded and a negative
		// mPlayState.
		PlayStop();
		if (!new File(path).isFile()) {
			mPlayState = -505;
			return false;
		}
		SoundPlayer p = new SoundPlayer();
		try {
			p.setDataSource(path);
		} catch (Exception e) {
			mPlayState = -501;
			return false;
		}
		// Both callbacks post to the main handler, so playback state changes only there.
		p.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mHandler.post(mPlayEnd);
			}
		});
		p.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				mHandler.post(new Runnable() {
					public void run() {
						PlayStop();
						mPlayState = -504;
					}
				});
				// Returning true marks the error handled, so MediaPlayer does not also report
				// completion.
				return true;
			}
		});
		try {
			p.prepare();
		} catch (Exception e) {
			try {
				p.release();
			} catch (Exception e2) {
			}
			mPlayState = -502;
			return false;
		}
		mPlayer = p;
		mPlayFile = path;
		mPlayState = 1;
		// Remembered for the MediaSessionPlay intent.
		S.SetStringPreference(mPref, "PREF_PLAY_FN", path);
		return true;
	}

	/** At a file's end: the A-B range, else S.gRepeatType (once, file, folder once, folder, shuffle). */
	private final Runnable mPlayEnd = new Runnable() {
		public void run() {
			// A completion after a stop or pause is ignored; state 1 lets PlayRun start again.
			if (mPlayer == null || mPlayState != 2)
				return;
			mPlayState = 1;
			if (mRepState > 0) {
				PlaySetPosition(mRepeatStart);
				PlayRun();
				return;
			}
			switch (S.gRepeatType) {
				case 1:
					PlaySetPosition(0);
					PlayRun();
					return;
				case 2:
					// Type 2 plays the next file and stops at the last; type 3 wraps to the first;
					// type 4 picks at random.
					if (MoveFileSync(-1) == 0)
						return;
					break;
				case 3:
					if (MoveFileSync(-1) == 0)
						return;
					PlayFolderFile(0);
					return;
				case 4:
					PlayFolderFile(-1);
					return;
			}
			// Type 0, or no next file for type 2, ends playback.
			S.gIsPlaying = false;
			if (!S.gIsRecording)
				ClearStatusbarIcon();
		}
	};

	/** Plays the folder's file at idx, or a random one for -1. */
	private void PlayFolderFile(int idx) {
		List<String> files = FolderFiles();
		if (files.isEmpty())
			return;
		// An empty folder does nothing.
		String path = files.get(idx < 0 ? new Random().nextInt(files.size()) : idx);
		if (PlayOpen(path))
			PlayRun();
	}

	/** The playing file's folder, in the order the list shows it. */
	private List<String> FolderFiles() {
		String dir = mPlayFile.substring(0, mPlayFile.lastIndexOf('/'));
		// Borrows AtrActivity's list and S.gWorkPath to fill and sort this folder, keeping entries
		// of type 0, then restores both.
		List<FileStruct> keep = new ArrayList<FileStruct>(AtrActivity.mFiles);
		String work = S.gWorkPath;
		S.gWorkPath = dir;
		AtrActivity.mFiles.clear();
		AtrActivity.FillFiles();
		AtrActivity.SortFileList(S.GetIntPreference(mPref, "PREF_SORT_OPTION", 0, 0, 255));
		List<String> files = new ArrayList<String>();
		for (FileStruct f : AtrActivity.mFiles)
			if (f.type == 0)
				files.add(dir + "/" + f.name);
		AtrActivity.mFiles.clear();
		AtrActivity.mFiles.addAll(keep);
		S.gWorkPath = work;
		return files;
	}

	/** dir 1 plays the previous file, -1 the next: 0, 1 no previous, 2 no next, 3 nothing loaded. */
	public int MoveFileSync(int dir) {
		if (mPlayFile == null)
			return 3;
		List<String> files = FolderFiles();
		// A file missing from the list gives indexOf -1: next becomes the first file, previous
		// returns 1.
		int i = files.indexOf(mPlayFile) - dir;
		if (i < 0)
			return 1;
		if (files.size() <= i)
			return 2;
		if (PlayOpen(files.get(i)))
			PlayRun();
		return 0;
	}

	public String PlayGetFile() {
		return mPlayFile;
	}

	public int PlayGetState() {
		return mPlayState;
	}

	public boolean PlayRun() {
		// Starts only from prepared or paused; while already playing it returns true, in other
		// states false.
		if (mPlayState != 1 && mPlayState != 3)
			return mPlayState == 2;
		try {
			mPlayer.start();
		} catch (Exception e) {
			PlayStop();
			mPlayState = -503;
			return false;
		}
		mPlayState = 2;
		S.gIsPlaying = true;
		if (!S.gIsRecording)
			SetStatusbarIcon(PlayingActivity.class, R.drawable.icon_play_play, R.string.playing);
		return true;
	}

	public void PlayPause() {
		if (mPlayState != 2)
			return;
		try {
			mPlayer.pause();
		} catch (Exception e) {
		}
		mPlayState = 3;
		S.gIsPlaying = false;
		if (!S.gIsRecording)
			SetStatusbarIcon(PlayingActivity.class, R.drawable.icon_play_pause, R.string.playing);
	}

	public void PlayStop() {
		if (mPlayer != null) {
			try {
				mPlayer.release();
			} catch (Exception e) {
			}
		}
		mPlayer = null;
		mPlayFile = null;
		mPlayState = 0;
		// Stopping also ends A-B repeat.
		mRepState = 0;
		S.gIsPlaying = false;
		if (!S.gIsRecording)
			ClearStatusbarIcon();
	}

	public int PlayGetPosition() {
		try {
			// With no player the exception is caught and 0 returned.
			return mPlayer.getCurrentPosition();
		} catch (Exception e) {
			return 0;
		}
	}

	public int PlayGetDuration() {
		try {
			return mPlayer.getDuration();
		} catch (Exception e) {
			return 0;
		}
	}

	public void PlaySetPosition(int msec) {
		try {
			mPlayer.seekTo(msec);
		} catch (Exception e) {
		}
	}

	public int PlayGetSamplerate() {
		// -1 when nothing is loaded.
		return mPlayer == null ? -1 : mPlayer.getSamplerate();
	}

	public int PlayGetSpeed() {
		return mPlayer == null ? 0 : mPlayer.getSpeed();
	}

	public void PlaySetSpeed(int speed) {
		if (mPlayer != null)
			mPlayer.setSpeed(speed);
	}

	public int PlayGetVolume() {
		return mPlayer == null ? S.gDigitalVolume : mPlayer.getVolume();
	}

	public void PlaySetVolume(SharedPreferences pref, int db) {
		// Clamped to the SoundPlayer range and stored in PREF_PLAY_DIGITALVOLUME.
		S.gDigitalVolume = Math.max(SoundPlayer.VOLUME_MIN, Math.min(SoundPlayer.VOLUME_MAX, db));
		S.SetIntPreference(pref, "PREF_PLAY_DIGITALVOLUME", S.gDigitalVolume);
	}

	public int PlayGetMaxAmplitude() {
		return mPlayer == null ? -1 : mPlayer.GetMaxAmplitude();
	}

	public void PlaySetRepeat(int state, int start, int end) {
		mRepState = state;
		mRepeatStart = start;
		mRepeatEnd = end;
	}

	/** -1 cuts what lies before the position, 1 what lies after: 0 or the trim's error code. */
	public int PlayTrim(int dir) {
		if (mPlayer == null)
			return -2;
		// -2 when nothing is loaded; repeat is cleared because trimming moves positions.
		mRepState = 0;
		return mPlayer.Trim(dir);
	}

	public int PlayGetTrimPercent() {
		return mPlayer == null ? 0 : mPlayer.TrimPercent();
	}

	// ------------------------------------------------------------------ shake and calls

	private void UpdateShake() {
		// Acts only on a change; the sensor manager is fetched on first use.
		if (S.gUseShake == mShakeOn)
			return;
		if (mSensorManager == null)
			mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mShakeOn = S.gUseShake;
		if (mShakeOn)
			mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_UI);
		else
			mSensorManager.unregisterListener(this);
	}

	/** A shake is over 1.5 g at sensitivity 10, up to 3.75 g at 1, at most one a second and a half. */
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0], y = event.values[1], z = event.values[2];
		double g = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
		long now = SystemClock.elapsedRealtime();
		// Sensitivity 6 needs 2.5 g.
		if (g < 1.5 + (10 - S.gShakeSensitivity) * 0.25 || now - mLastShake < 1500)
			return;
		mLastShake = now;
		if (S.gIsRecording) {
			// While recording, a shake stops only with S.gShakeStop; when idle it starts a new
			// take. Vibration follows only an action.
			if (!S.gShakeStop)
				return;
			mStopDirect = 1;
			RecordStop();
		} else {
			mStopDirect = 1;
			ToastError(RecordNew());
		}
		Vibrate(S.gShakeVibration);
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	private final PhoneStateListener mPhoneListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String number) {
			OnCallState(state);
		}
	};

	/** A call pauses or stops a recording and playback as the call settings say; its end resumes them. */
	void OnCallState(int state) {
		int old = mCallState;
		mCallState = state;
		if (state == old)
			return;
		// Only a change from idle to ringing or off-hook pauses or stops.
		if (state != TelephonyManager.CALL_STATE_IDLE && old == TelephonyManager.CALL_STATE_IDLE) {
			// 3GP has no pause, so pausing stops it.
			if (S.gIsRecording && S.gCallActionR != 0) {
				// Action 1 pauses a PCM recording; other nonzero actions, and any 3GP recording,
				// stop it.
				if (S.gCallActionR == 1 && mRecordState == 2) {
					if (!mRecordPause) {
						RecordPause();
						mPausedByCall = true;
					}
				} else {
					mStopDirect = 1;
					RecordStop();
				}
			}
			if (mPlayState == 2) {
				if (S.gCallActionP == 1) {
					PlayPause();
					mPlayPausedByCall = true;
				} else if (S.gCallActionP == 2) {
					PlayStop();
				}
			}
		}
		// Off-hook with call recording on starts a take with the call audio source, chosen in
		// RecordStart from mCallRecord; a failed start clears the flag.
		if (state == TelephonyManager.CALL_STATE_OFFHOOK && S.gUseCallrecord && !S.gIsRecording) {
			mCallRecord = true;
			mStopDirect = 1;
			if (RecordNew() == 0)
				Vibrate(S.gCallrecordVibration);
			else
				mCallRecord = false;
		}
		if (state == TelephonyManager.CALL_STATE_IDLE) {
			// At idle the call recording ends, only what the call paused resumes, and both flags
			// clear.
			if (mCallRecord) {
				mStopDirect = 1;
				RecordStop();
				Vibrate(S.gCallrecordVibration);
			}
			if (mPausedByCall && mRecordPause)
				RecordPause();
			if (mPlayPausedByCall && mPlayState == 3)
				PlayRun();
			mPausedByCall = false;
			mPlayPausedByCall = false;
		}
	}
}
