/*
 * Runs the playback screen: it starts AudioService, then polls the service's static instance on a
 * Handler loop and mirrors position, state, volume, speed, repeat range and storage use into the
 * views. Clicks, long clicks, the options menu and the volume, repeat, equalizer and trim dialogs
 * call into the service and then refresh the affected views. The mPrev*, vd* and mPlayName fields
 * are change caches, and SetView and onResume reset them so the next tick redraws everything.
 * onResume starts the poll loop and onPause stops it. Trimming before the position runs on a
 * worker thread that reports back through runOnUiThread.
 */
package com.selvodex.atr;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

/**
 * Receives clicks and long clicks from its own views; SetView registers this instance on each
 * button after every layout inflation.
 */
public class PlayingActivity extends Activity implements OnClickListener, OnLongClickListener {
	
	/**
	 * Contrast colours for the time text, set by SetColor from the background's grey level: ena is
	 * far from the background, dis is nearer to it.
	 */
	int ThemaColor_dis;
	int ThemaColor_ena;
	/**
	 * Path of the file whose details are on screen; null makes the next poll tick reload duration,
	 * sample rate, title, speed buttons and trim eligibility.
	 */
	String  mPlayName = null;
	GraphView mGraphAmp = null;
	GraphView mGraphSd = null;
	TextView mTextTime;
	TextView mTextVolume;
	ImageView mTextRepeat;
	View mViewLeft;
	View mViewRight;
	View mButtonMove1;
	View mButtonMove2;
	ImageView mButtonMove2Long;
	View mButtonMove3;
	ImageView mButtonMove3Long;
	View mButtonMove4;
	View mButtonFirst;
	View mButtonPlay;
	View mButtonRepeat;
	ImageView mButtonRepeatLong;
	ImageView mButtonRepeatIcon;
	View mButtonSpeedUp;
	View mButtonSpeedDn;
	TextView mInfo1;
	ImageView mRepeatLeft;
	ImageView mRepeatRight;
	/**
	 * Play bar size at the last marker placement; SetRepeatGuide returns early while both values
	 * match, and SetRepeatScope sets the width to -1 to force a redraw.
	 */
	int mOldRepeatGuideWidth;
	int mOldRepeatHeight;
	/**
	 * Storage size used as the maximum of the storage graph; SetView raises it to at least 1.
	 */
	int mSdSize;
	View mEqualizerTitle;
	/**
	 * Each equalizer seek bar runs from 0 to 10, so a band gain is stored as progress times 10
	 * (0..100).
	 */
	final int EqualizerStep = 10;
	MySpinner mSpinnerEqualizer;
	int mErrorMsgId;
	private Resources mRes;
	private AudioService mAs;
	private AudioManager mAm;
	ActionBar mAb;
	SharedPreferences mPref;
	private Activity mContext;
	private String mLanguage;
	/**
	 * Set before the spinner's initial setSelection in SetView so the first onItemSelected
	 * callback is ignored instead of treated as a user choice.
	 */
	boolean mSpinnerEqualizerFirst;
	int mMusicLength = 0;
	int mMusicSamplerate = 0;
    /**
     * Ten density-independent pixels converted to pixels in onCreate; SetRepeatGuide keeps this
     * margin on each side of the play bar track.
     */
    float  m10dp = 0;
    /**
     * Replaced in onCreate by the music stream's maximum; used as the divisor for the volume
     * percentage and as the first volume seek bar's maximum.
     */
    int mMaxVolume = 100;
    /**
     * True only when the service reports a positive speed and the file ends in wav or mp3; gates
     * the trim menu item and the trim action.
     */
    private boolean mIsTrim = false;
    /**
     * Passed to and returned from S.SetOrientation each time orientation is reapplied.
     */
    private int mOrientation = -1;
	/**
	 * Back-key press phase flipped by onKeyDown and read by onKeyUp.
	 */
	int mBK = 0;
	/**
	 * Last music stream volume and player gain in dB; -1 makes the poll loop treat the next
	 * reading as changed and redraw the texts.
	 */
	int vdVolume1 = -1;
	int vdVolume2 = -1;
	/**
	 * Views of the open volume dialog; non-null only while it is shown, so the poll loop updates
	 * them from outside changes and skips them once the dialog closes.
	 */
	TextView vdText1 = null;
	TextView vdText2 = null;
	SeekBar vdSeekbar1 = null;
	SeekBar vdSeekbar2 = null;
	/**
	 * Repeat type picked in RepeatDialog but not yet applied; it is copied to S.gRepeatType only
	 * when OK is pressed.
	 */
	int mRtSelected = S.gRepeatType;
	/**
	 * True while the worker trim is running; the poll loop then copies the service's trim
	 * percentage into mTrimProgressDialog.
	 */
	boolean mbTrim = false;
	ProgressDialog mTrimProgressDialog = null;
	/***
	 * 음악 구간 자르기 쓰레드
	 */
	private Runnable threadTrim = new Runnable() {
		public void run() {
			mbTrim = true;
			// mbTrim brackets the blocking PlayTrim(-1) call so progress is polled only while it
			// runs; a result of 0 is success and any other code is appended to the error message.
			final int ec = mAs.PlayTrim(-1);
			mbTrim = false;
			// The progress dialog and alert belong to the UI thread, so the outcome is posted
			// there rather than shown from this worker thread.
			mContext.runOnUiThread(new Runnable() {
				@SuppressLint("InlinedApi")
				public void run() {
					// Any exception while closing the dialog or showing the result is swallowed,
					// leaving the rest of this block skipped.
					try {
						mTrimProgressDialog.dismiss();
						mTrimProgressDialog = null;
						S.KeepScreen(mContext, false);
						String ti = mRes.getString(R.string.menu_trim);
						if (ec == 0) {
							String msg = mRes.getString(R.string.trim_finish);
							S.AlearMessage(mContext, ti, msg, 
									android.R.drawable.ic_dialog_info);
						} else {
							String msg = mRes.getString(R.string.trim_error);
							S.AlearMessage(mContext, ti, msg + ec, 
	                    			android.R.drawable.ic_dialog_alert);
						}
						// Clearing these makes the next tick reload the file details and position,
						// since trimming changes the file's length.
						mPrevMsec = -1;
						mPlayName = null;
					} catch (Exception e) {
					}
				}
			});
		}
	};
    
	/**
	 * Whether the transport buttons are enabled; SetPlayButton only touches them when this differs
	 * from the state-derived value.
	 */
	boolean mBtEn = true;
	/**
	 * Position and state drawn by the last tick; -1 forces a redraw on the next tick.
	 */
	int mPrevMsec = -1;
	int mPrevState = -1;
	/**
	 * Colour phase of the time text: on while playing, off when stopped, and flipped on each tick
	 * while paused to blink.
	 */
	boolean mToggle = false;
	/**
	 * Ticks of blinking left after entering state 3; set to 6, so the time text flips six times
	 * and then stays.
	 */
	int mPauseCnt = 0;
	/**
	 * Counter cycling 0..7; the storage graph is refreshed when it reaches 1, i.e. on one tick out
	 * of eight.
	 */
	int mTic = 0;
	/**
	 * The empty dialog currently shown by MakeEmptyWindow, or null.
	 */
	private AlertDialog gAd; 
	/***
	 * Shows an empty dialog for the given time
	 * @param millis
	 */
	private void MakeEmptyWindow(long millis) {
		// The delayed runnable dismisses whatever gAd holds when it fires and then clears it;
		// long-click actions call this before moving or jumping.
		gAd = new AlertDialog.Builder(this).show();
		gHandler.postDelayed(new Runnable() {
			public void run() {
				try {
					gAd.dismiss();
				} catch (Exception e) {}
				gAd = null;
			}
		}, millis);
	}
	
	/***
	 * Moves to the neighbouring file and reports when there is none
	 */
	private void MoveFile(int dir) {
		// Result codes handled here: 1 shows the first-file toast, 2 the last-file toast, 3 the
		// not-supported toast; any other code is silent.
		int nFileMoveResult = mAs.MoveFileSync(dir);
		switch (nFileMoveResult)
		{
		case 1:
			Toast.makeText(this, R.string.msg_first_file, Toast.LENGTH_SHORT).show();
			break;
		case 2:
			Toast.makeText(this, R.string.msg_last_file, Toast.LENGTH_SHORT).show();
			break;
		case 3:
			Toast.makeText(this, R.string.msg_not_support, Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
	}
	
	@SuppressLint("NewApi")
	private void PrintDurationSpeed() {
		// Builds "hh:mm:ss" from mMusicLength, e.g. 3725000 ms gives 3725 s and "01:02:05"; hours
		// wrap at 60. A sample rate of 44100 adds ", 44kHz".
		int duration = mMusicLength / 1000;
		String txt = String.format("%02d:%02d:%02d",
				duration / 3600 % 60,
				duration / 60 % 60,
				duration % 60);
		if (0 < mMusicSamplerate)
			txt += String.format(", %dkHz", mMusicSamplerate / 1000);
		int speed;
		speed = mAs.PlayGetSpeed();
		// A speed of 0 or less omits the speed prefix, e.g. speed 120 gives "120%, 01:02:05,
		// 44kHz"; with silence trim on, the trim label and dB value go in front of that.
		if (0 < speed)	txt = String.format("%d%%, ", speed) + txt;
		if (S.gPlaySilenceTrim) {
			txt = mRes.getString(R.string.silence_trim) + 
			String.format(" %ddB, ", S.gPlaySilenceDB) + txt;
		}
		mInfo1.setText(txt);
	}
	
    /**
     * Created on the UI thread at construction, so gRunnable and the dialog dismissals it posts
     * run on the UI thread.
     */
    Handler gHandler = new Handler();
    
    /**
     * The percentage is integer division of the stream volume by its maximum, e.g. 7 of 15 gives
     * "46%"; the dB gain is appended only when S.gPlaySpeed is set.
     */
    String GetVolumeString()
    {
    	String s = mRes.getString(R.string.msg_play_volume);
	    s += String.format(" %d%%", (vdVolume1 * 100 / mMaxVolume));
	    if (S.gPlaySpeed)
	    	s += String.format(" %+ddB", vdVolume2);
	    return s;
    }
    
    String GetSystemVolumeString()
    {
    	return mRes.getString(R.string.msg_play_volume) +
    	    	    	String.format(" %d%%", (vdVolume1 * 100 / mMaxVolume));
    }
    
    String GetDigitalVolumeString()
    {
    	return mRes.getString(R.string.msg_playing_gain) +
    		String.format(" %+ddB", vdVolume2);
    }
    
    String GetTrimDbString(int db)
    {
    	return mRes.getString(R.string.silence_trim) + String.format(" %ddB", db);
    }
    
    /**
     * When the current file lies under S.gOrgPath, the list's work path is set to the file's
     * directory, everything before the last "/", so the list reopens there; then the list activity
     * starts and this one finishes with a slide-right transition.
     */
    void GoBackList() 
    {
    	if (mPlayName != null && mPlayName.startsWith(S.gOrgPath)) {
        	int pos = mPlayName.lastIndexOf("/");
        	if (pos >= 0) S.gWorkPath = mPlayName.substring(0, pos);
    	}
		startActivity(new Intent(this, AtrActivity.class));
		finish();
	    overridePendingTransition(R.anim.rightin, R.anim.rightout);
    }
    
    /**
     * Poll loop: reads the service every tick, redraws only the parts whose values changed since
     * the last tick, and reposts itself.
     */
    Runnable gRunnable = new Runnable() {
        public void run() {
    		// The service instance is fetched again every tick; while it is null the loop retries
    		// every 250 ms and restarts the service only after onPause has set gNeedRun.
    		mAs = AudioService.mInst;
    		if (mAs == null) {
    			try {
    				if (gNeedRun) startService(new Intent(PlayingActivity.this, AudioService.class));
    			} catch (Exception e) {}
        		gHandler.postDelayed(this, 250);
        		return;
    		}
    		int msec = mAs.PlayGetPosition();
    		int state = mAs.PlayGetState();
    		// The progress dialog exists only after the trim button handler runs, so a failure
    		// before then is ignored.
    		if (mbTrim) {
    			try {
        			mTrimProgressDialog.setProgress(mAs.PlayGetTrimPercent());
    			} catch (Exception e) {
    			}
    		}
    		if (mAm != null) {
		    	int v1 = mAm.getStreamVolume(AudioManager.STREAM_MUSIC);
		    	int v2 = mAs.PlayGetVolume();
		        // Both volumes are compared to the cache so the status text and an open volume
		        // dialog follow changes made from outside, such as hardware volume keys.
		        if (vdVolume1 != v1 || vdVolume2 != v2) {
		        	vdVolume1 = v1;
		        	vdVolume2 = v2;
		        	mTextVolume.setText(GetVolumeString());
		        	if (vdText1 != null) {
				        try {
				        	vdText1.setText(GetSystemVolumeString());
					        vdSeekbar1.setProgress(vdVolume1);
				        	vdText2.setText(GetDigitalVolumeString());
					        // The gain seek bar starts at 0, so the gain is shifted by VOLUME_MIN
					        // to get its progress.
					        vdSeekbar2.setProgress(vdVolume2 - SoundPlayer.VOLUME_MIN);
				        } catch (Exception e) {
				        }
		        	}
		        }
    		}
		    String name = mAs.PlayGetFile();
    		// File details are reloaded only while the state is positive and a name is known, and
    		// only when the name differs from the one on screen.
    		if (0 < state && name != null) {
    			if (mPlayName == null || !mPlayName.equals(name)) {
        			mPrevMsec = -1;
        			mPrevState = -1;
    				// Switching from another file sets graph type 2 on the amplitude graph; on the
    				// first file seen, the player's stored peak data is loaded instead.
    				if (mPlayName != null && !mPlayName.equals(name)) {
    					mGraphAmp.setGraphType(2);
    				} else {
    					mGraphAmp.Set(SoundPlayer.mMaxPcm, SoundPlayer.mMaxPcmIdx);
    				}
    				mPlayName = name;
    				mMusicLength = mAs.PlayGetDuration();
    				mMusicSamplerate = mAs.PlayGetSamplerate();
    				PrintDurationSpeed();
    				mPlayBar.setMax(mMusicLength);
    				SetRepeatScope();
    		    	int speed = mAs.PlayGetSpeed();
    		    	// A positive speed enables the speed buttons, the equalizer spinner and trim
    		    	// eligibility; otherwise all three are off.
    		    	boolean en = speed > 0;
    				mButtonSpeedUp.setEnabled(en);
    				mButtonSpeedDn.setEnabled(en);
    		    	if (en) {
        				// Speed up is highlighted above 100 and speed down below 100, so at
        				// exactly 100 neither is.
        				mButtonSpeedUp.setSelected(100 < speed ? true : false);
        				mButtonSpeedDn.setSelected(speed < 100 ? true : false);
    		    	}
    				mSpinnerEqualizer.setEnabled(en);
					name = mPlayName;
					File f = new File(name);
					mAb.setTitle(f.getName());
					mIsTrim = !en ? false :
						S.endsWith(mPlayName, "wav", true) ||
						S.endsWith(mPlayName, "mp3", true);
    			}
    		}
    		// Unlike PrintDurationSpeed, hours are not wrapped here; 3725000 ms is shown as
    		// "01:02:05" and the play bar moves to the same millisecond.
    		if (msec != mPrevMsec) {
    			mPrevMsec = msec;
    	    	int sec = msec / 1000;
    			mTextTime.setText(String.format("%02d:%02d:%02d", sec / 3600, (sec / 60) % 60, sec % 60));
    			mPlayBar.setProgress(msec);
    		}
    		// States handled here: 1 and 0 stop the time text and allow the screen to sleep, 2
    		// selects the play button and keeps the screen on, 3 starts six blink ticks; any other
    		// value is an error code.
    		if (state != mPrevState) {
        		mPrevState = state;
    			switch (state) {
    			case 1:
	    			mToggle = false;
	    			SetPlayButton(false);
 					S.KeepScreen(mContext, false);
    				break;
    			case 2:
        			SetPlayButton(true);
        			mToggle = true;
					S.KeepScreen(mContext, true);
    				break;
    			case 3:
	    			SetPlayButton(false);
	    			mPauseCnt = 6;
	    			mToggle = false;
    				S.KeepScreen(mContext, false);
	    			break;
    			default:
	    			// Error states show the matching message in the info line and in an alert,
	    			// then fall through to case 0 to reset the play button and screen flag.
	    			mErrorMsgId = S.ErrorCodeToId(state);
	    			mInfo1.setText(mErrorMsgId);
	    			runOnUiThread(new Runnable() {
	    				public void run() {	
	    					S.AlearMessage(mContext, R.string.dialog_error, mErrorMsgId);
	    				}
	    			});
	    			// fall through
    			case 0:
        			mToggle = false;
	    			SetPlayButton(false);
					S.KeepScreen(mContext, false);
    				break;
    			}
    			mTextTime.setTextColor(mToggle ? ThemaColor_ena : ThemaColor_dis);
    		} else {
    			// With the state unchanged and equal to 2, the amplitude meter is updated each
    			// tick; -1 is shown as " N/A".
    			if (state == 2) {
    	    		int amp = mAs.PlayGetMaxAmplitude();
    	    		if (amp == -1)
    	    			mGraphAmp.SetValue(amp, -1, " N/A", 0);
    	    		else {
    	        		if (S.gUseDecibel) {
    	        			// Example: amp 32767 gives log10(32768) of about 4.515, times 7257
    	        			// about 32768, and 32768 / 364 = 90, so " 90dB"; in percent mode 32767
    	        			// / 325 = 100, so " 100%".
    	        			int db = (int) (7257.0 * Math.log10(amp+1));
    	        			mGraphAmp.SetValue(amp, -1, " " + (db / 364) + "dB", 0);
    	        		} else {
    	        			mGraphAmp.SetValue(amp, -1, " " + (amp / 325) + "%", 0);
    	        		}
    	    		}
    			} else if (state == 3) {
    				// While paused, each remaining blink tick flips the time text colour until
    				// mPauseCnt reaches 0.
    				if (mPauseCnt > 0) {
    					mPauseCnt--;
    					mToggle = mToggle ? false : true;
    	    			mTextTime.setTextColor(mToggle ? ThemaColor_ena : ThemaColor_dis);
    				}
    			}
    		}
    		// Called every tick but returns early unless the play bar's size has changed.
    		SetRepeatGuide();
			// Masking with 7 keeps the counter in 0..7, so the storage graph refreshes every
			// eighth tick.
			mTic = (mTic + 1) & 7;
			if (mTic == 1) {
				int freeMeg = S.GetSdFree();
				String sdfree;
				if (freeMeg >= 0) sdfree = S.MegaToString(freeMeg);
				else {
					freeMeg = 0;
					sdfree = "N/A";
				}
				// The graph shows used space, size minus free; an unreadable free value (negative)
				// counts as 0 free and is labelled "N/A".
				freeMeg = mSdSize - freeMeg;
				mGraphSd.SetValue(freeMeg, freeMeg, sdfree, 1);
			}
			int delay = 250;
			if (state == 2) {
				// next tick near the 125/375/625/875 ms point of the play position
				int ms = msec % 1000;
				// Example: at ms 800 the delay is 325 and the next tick lands at 1125, i.e. 125
				// into the next second; for ms 0..999 each branch gives a delay between 125 and
				// 375.
				if (750 < ms) delay = 1125 - ms;
				else if (500 < ms) delay = 875 - ms;
				else if (250 < ms) delay = 625 - ms;
				else delay = 375 - ms;
			}
        	gHandler.postDelayed(this, delay);
        }
    };
    
    @SuppressWarnings("deprecation")
	private void SetColor() {
        // Text colours are placed 192 and 64 grey steps away from the background's grey value,
        // e.g. grey 40 gives 232 and 104, and grey 200 gives 8 and 136.
        int rgb = S.THEMA_COLOR[S.gBackground];
		int c = S.RgbToGray(rgb);
    	if (c < 128) {
    		ThemaColor_ena = S.GrayToRgb(c + 192);
    		ThemaColor_dis = S.GrayToRgb(c + 64);
    	} else {
    		ThemaColor_ena = S.GrayToRgb(c - 192);
    		ThemaColor_dis = S.GrayToRgb(c - 64);
    	}
        findViewById(R.id.background).setBackgroundColor(S.THEMA_COLOR[S.gBackground]);
        mTextVolume.setTextColor(ThemaColor_ena);
        SetRepeatIcon();
        mInfo1.setTextColor(ThemaColor_ena);
        // Both sets of separator lines take colours from S.RgbCalc applied to the background with
        // offsets -32 and +32.
        c = S.RgbCalc(rgb, -32, 255);
    	int idb[] = { R.id.line_0b, R.id.line_1b, R.id.line_2b, R.id.line_3b, R.id.line_4b, R.id.line_5b, R.id.line_6b, R.id.line_7b, R.id.line_8b };
    	for (int i = 0; i < idb.length; i++) findViewById(idb[i]).setBackgroundColor(c);
    	c = S.RgbCalc(rgb, 32, 255);
    	int idw[] = { R.id.line_0w, R.id.line_1w, R.id.line_2w, R.id.line_3w, R.id.line_4w, R.id.line_5w, R.id.line_6w, R.id.line_7w, R.id.line_8w };
    	for (int i = 0; i < idw.length; i++) findViewById(idw[i]).setBackgroundColor(c);
    }
	
    /**
     * False after onCreate starts the service and set in onPause; the poll loop restarts the
     * service only when this is true and no instance exists.
     */
    private boolean gNeedRun;
	AlertDialog mEqualizerDialog = null;
	/**
	 * Builds one labelled seek bar per entry of SoundPlayer.gEqualizerMap, so the map may have at
	 * most seven entries to match the ids here.
	 */
	private void EqualizerDialog() {
		int[] textIds = {
				R.id.eq_text0,
				R.id.eq_text1,
				R.id.eq_text2,
				R.id.eq_text3,
				R.id.eq_text4,
				R.id.eq_text5,
				R.id.eq_text6 };
		int[] seekBarIds = {
				R.id.eq_seekbar0,
				R.id.eq_seekbar1,
				R.id.eq_seekbar2,
				R.id.eq_seekbar3,
				R.id.eq_seekbar4,
				R.id.eq_seekbar5,
				R.id.eq_seekbar6 };
		SeekBar sb[] = new SeekBar[seekBarIds.length];
		LayoutInflater factory = LayoutInflater.from(this);
		final View v = factory.inflate(R.layout.dialog_equalizer, null);
		for (int i = 0; i < SoundPlayer.gEqualizerMap.length; i++) {
			TextView text = (TextView) v.findViewById(textIds[i]);
			// Labels below 1000 Hz stay in Hz, e.g. 250 gives "250Hz"; higher ones are divided
			// with integer division, e.g. 12500 gives "12kHz".
			if (SoundPlayer.gEqualizerMap[i] < 1000)
				text.setText(String.format("%dHz", SoundPlayer.gEqualizerMap[i]));
			else
				text.setText(String.format("%dkHz", SoundPlayer.gEqualizerMap[i] / 1000));
			SeekBar s = (SeekBar) v.findViewById(seekBarIds[i]);
			sb[i] = s;
			s.setMax(10);
			// Each bar starts at the current band gain divided by the step, e.g. a gain of 60 puts
			// the bar at 6.
			s.setProgress(S.gEqualizer[i] / EqualizerStep);
			s.setOnSeekBarChangeListener(new SeekBarChangeListener(i));
		}
        // The positive button saves the bands, or with S.LITE reloads the stored bands and opens a
        // store page; cancel and back both reload the stored bands and raise S.gEqualizerType by
        // one.
        mEqualizerDialog = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
			.setTitle(R.string.equalizer)
			.setView(v)
			.setPositiveButton(S.LITE ? R.string.button_buy : R.string.button_save, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (S.LITE) {
						S.EqualizerLoad(mPref);
						S.gEqualizerType++;
						S.IntentActionView(mContext, "market://details?id=com.selvodex.atr");
					} else {
						S.EqualizerSave(mPref);
					}
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					S.EqualizerLoad(mPref);
					S.gEqualizerType++;
	                mEqualizerDialog = null;
				}
			}).setCancelable(true).setOnCancelListener(new OnCancelListener() {
            	public void onCancel(DialogInterface dialog) {
            		S.EqualizerLoad(mPref);
            		S.gEqualizerType++;
            		mEqualizerDialog = null;
            	}
            })	
			.show();
        // Outside S.LITE the type is set to 3 and Save starts disabled; the first band change then
        // enables it, because SeekBarChangeListener checks for type 3 before raising it.
        if (!S.LITE) {
        	S.gEqualizerType = 3;
        	mEqualizerDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        }
	}
	/**
	 * Five image buttons choose the repeat type, with the current one highlighted; the
	 * silence-trim checkbox and its 0..60 dB bar are also shown. Nothing is applied until OK,
	 * which stores all three values in S and in the preferences.
	 */
	private void RepeatDialog() {
		int[] ids = {
				R.id.repeat_bt0,
				R.id.repeat_bt1,
				R.id.repeat_bt2,
				R.id.repeat_bt3,
				R.id.repeat_bt4 };
		final CheckBox ckb;
		final SeekBar seekbar;
		ImageButton bt[] = new ImageButton[ids.length];
		final int color = 0xFF606060;
		LayoutInflater factory = LayoutInflater.from(this);
		final View view = factory.inflate(R.layout.dialog_repeat, null);
		ckb = (CheckBox) view.findViewById(R.id.play_silence_trim);
		seekbar = (SeekBar) view.findViewById(R.id.volume_seekbar);
		mRtSelected = S.gRepeatType;
		for (int i = 0; i < bt.length; i++) {
			bt[i] = (ImageButton) view.findViewById(ids[i]);
			if (S.gRepeatType == i) bt[i].setBackgroundColor(color);
			bt[i].setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// A click highlights the button whose id matches the clicked view and clears
					// every other one, keeping exactly one highlighted.
					for (int i = 0; i < ids.length; i++) {
						if (ids[i] == v.getId()) {
							mRtSelected = i;
							bt[i].setBackgroundColor(color);
						} else {
							bt[i].setBackgroundColor(Color.TRANSPARENT);
						}
					}
				}
			});
		}
		ckb.setChecked(S.gPlaySilenceTrim);
		ckb.setText(GetTrimDbString(S.gPlaySilenceDB));
		ckb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				seekbar.setEnabled(isChecked);
			}
		});
				
		seekbar.setMax(60);
		seekbar.setProgress(S.gPlaySilenceDB);
		seekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
		public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
			// The checkbox label shows the threshold as the bar moves, but the value is stored
			// only on OK.
			ckb.setText(GetTrimDbString(progress));
		}
		public void onStartTrackingTouch(SeekBar seekBar) {}
		public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
			.setTitle(R.string.msg_play_repeat)
			.setView(view)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// After the new values are applied, the repeat icon and info line are redrawn
					// before the preferences are written.
					S.gRepeatType = mRtSelected;
					S.gPlaySilenceTrim = ckb.isChecked();
					S.SetPlaySilenceDB(seekbar.getProgress());
					SetRepeatIcon();
					PrintDurationSpeed();
					S.SetIntPreference(mPref, "PREF_REPEAT_TYPE", S.gRepeatType);
					S.SetBooleanPreference(mPref, "PREF_PLAY_SILENCE_TRIM", S.gPlaySilenceTrim);
					S.SetIntPreference(mPref, "PREF_PLAY_SILENCE_DB", S.gPlaySilenceDB);
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.setCancelable(true)
			.show();
	}
    /**
     * Offers to trim at the current position: the before choice runs on a worker thread with a
     * progress dialog, the after choice runs PlayTrim(1) synchronously, and cancel does nothing.
     */
    private void Trim() {
		String TAG = "threadTrim";
		if (mAs == null) return;
		int play_pos = mAs.PlayGetPosition();
		// A negative position is shown as 0; the position is then turned into whole seconds for
		// the h:m:s message.
		if (play_pos < 0) play_pos = 0;
		play_pos /= 1000;
		String tim = String.format(mRes.getString(R.string.trim_msg), 
				play_pos / 3600, (play_pos / 60) % 60, play_pos % 60);
		new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.menu_trim)
			.setMessage(tim)
			.setPositiveButton(R.string.trim_before, new DialogInterface.OnClickListener() {
				@SuppressLint("NewApi")
				public void onClick(DialogInterface dialog, int which) {
					// If the worker thread cannot be started, the error is reported with code -99
					// and no progress dialog is created.
					try {
						(new Thread(null, threadTrim, TAG)).start();
					} catch (Exception e) {
						String ti = mRes.getString(R.string.menu_trim);
    		             String msg = mRes.getString(R.string.trim_error) + "-99";
    		             S.AlearMessage(mContext, ti, msg, android.R.drawable.ic_dialog_alert);
    		             return;
					}
					// The progress dialog is created after the thread starts; the poll loop fills
					// its 0..100 progress while mbTrim is true, and threadTrim dismisses it.
					mTrimProgressDialog = new ProgressDialog(mContext);
					mTrimProgressDialog.setTitle(R.string.menu_trim);
					mTrimProgressDialog.setIndeterminate(false);
					mTrimProgressDialog.setCancelable(false);
					mTrimProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					mTrimProgressDialog.setProgress(0);
					mTrimProgressDialog.setMax(100);
					mTrimProgressDialog.show();
					S.KeepScreen(mContext, true);
				}
			})
			.setNeutralButton(R.string.trim_after, new DialogInterface.OnClickListener() {
				@SuppressLint("NewApi")
				public void onClick(DialogInterface dialog, int which) {
					String ti = mRes.getString(R.string.menu_trim);
					// This call runs on the UI thread and blocks it until the service returns the
					// result code.
					int errc = mAs.PlayTrim(1);
                    if (errc == 0) {
            			String msg = mRes.getString(R.string.trim_finish);
            			S.AlearMessage(mContext, ti, msg, android.R.drawable.ic_dialog_info);
                    } else {
           	             String msg = mRes.getString(R.string.trim_error);
           	             S.AlearMessage(mContext, ti, msg + errc, android.R.drawable.ic_dialog_alert);
                    }
					// The file length changes after a trim, so the details are reloaded on the
					// next tick.
					mPrevMsec = -1;
					mPlayName = null;
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.setCancelable(true)
			.show();
	}
    
    SeekBar mPlayBar;
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		// SetView inflates a new layout and resets the caches, and SetColor then colours the new
		// views; onResume also calls this method when the language has changed.
		mOrientation = S.SetOrientation(this, mOrientation);
    	// Reapply orientation and locale, then rebuild the view.
		mLanguage = S.gLanguage;
		S.SetLocale(mRes);
		super.onConfigurationChanged(newConfig);
		SetView();
    	SetColor();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Preferences are loaded into S before orientation, locale and views are set up, since
		// those read S's fields.
		S.GetPreference(this);
		mOrientation = S.SetOrientation(this, mOrientation);
		mContext = this;
		mAs = AudioService.mInst;
		mAm = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (mAm != null) mMaxVolume = mAm.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		mRes = this.getResources();
		mPref = PreferenceManager.getDefaultSharedPreferences(this);
		Intent intent = getIntent();
		Uri u  = intent.getData();
		Intent i = new Intent(this, AudioService.class);
		// A data URI passed to this activity is forwarded to the service, then cleared from the
		// activity's intent so later reads of this intent no longer carry it.
		if (u != null) {
			i.setData(u);
			int mode = intent.getIntExtra("validuri", 0);
			// The "validuri" extra is copied only when its value is 73; any other value is
			// dropped.
			if (mode == 73)  i.putExtra("validuri", 73);
			intent.setData(null);
		}
		startService(i);
		// The service was just started, so the poll loop must not start it again until after
		// onPause.
		gNeedRun = false;
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		d.getMetrics(metrics);
		// The density factor converts 10 dp to pixels for the play bar margin used in
		// SetRepeatGuide.
		m10dp = 10 * metrics.density;
		mLanguage = S.gLanguage;
		S.SetLocale(mRes);
		SetView();
	}

	@Override
	protected void onResume() {
		// A language change made elsewhere, e.g. in Preferences, is picked up here by rebuilding
		// the views before the caches are reset.
		if (!S.gLanguage.equals(mLanguage)) onConfigurationChanged(mRes.getConfiguration());
		mOrientation = S.SetOrientation(this, mOrientation);
		mPlayName = null; // 현재파일 다시 점검하기 위해
		mPrevMsec = -1;
		mPrevState = -1;
		vdVolume1 = -1;
		vdVolume2 = -1;
		SetColor();
		// Starts the poll loop almost at once; onPause removes it, so only one copy runs while
		// resumed.
		gHandler.postDelayed(gRunnable, 1);
		super.onResume();
	}
	@Override
	protected void onPause() {
		// From now on the poll loop may restart the service if its instance disappears.
		gNeedRun = true;
		if (S.gIsPlaying) S.KeepScreen(this, false);
		gHandler.removeCallbacks(gRunnable);
		super.onPause();
	}

	/**
	 * Writes one band's gain into S.gEqualizer on every change and raises S.gEqualizerType by one.
	 */
	class SeekBarChangeListener implements OnSeekBarChangeListener { 
		int band;
		public SeekBarChangeListener(int band) {
			this.band = band;
		}
	    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
	    	S.gEqualizer[band] = progress * EqualizerStep;
			// Enables Save on the first change after EqualizerDialog sets type 3; the increment
			// that follows moves the type past 3, so this runs once per dialog.
			if (!S.LITE && S.gEqualizerType == 3  && mEqualizerDialog != null) mEqualizerDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
			S.gEqualizerType++;
	    }
	    public void onStartTrackingTouch(SeekBar bar) {}
	    public void onStopTrackingTouch(SeekBar bar) {}
	}  
    
	/**
	 * Two sliders: the system music volume (0..mMaxVolume) and the player gain in dB, offset by
	 * VOLUME_MIN. The gain slider is active only when the service exists, S.gPlaySpeed is set and
	 * the speed is positive. The vd* view fields let the poll loop update this dialog from outside
	 * until it closes.
	 */
	private void VolumeDialog() {
		LayoutInflater factory = LayoutInflater.from(this);
        final View v = factory.inflate(R.layout.dialog_volume, null);
        
		vdText1 = (TextView) v.findViewById(R.id.volume1_text);
    	vdText1.setText(GetSystemVolumeString());
        vdSeekbar1 = (SeekBar) v.findViewById(R.id.volume1_seekbar);
        vdSeekbar1.setMax(mMaxVolume);
        vdSeekbar1.setProgress(vdVolume1);
        if (mAm != null) {
	        vdSeekbar1.setOnSeekBarChangeListener(new OnSeekBarChangeListener() { 
		        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
		        	vdVolume1 = progress;
		        	try {
			        	// Each move sets the music stream volume with FLAG_PLAY_SOUND and redraws
			        	// the dialog text and the status line.
			        	mAm.setStreamVolume(AudioManager.STREAM_MUSIC, vdVolume1, AudioManager.FLAG_PLAY_SOUND);
			        	if (vdText1 != null) vdText1.setText(GetSystemVolumeString());
			        	mTextVolume.setText(GetVolumeString());
		        	} catch (Exception e) { }
		        }
		        public void onStartTrackingTouch(SeekBar bar) {}
		        public void onStopTrackingTouch(SeekBar bar) {}
		    }); 
        } else {
        	vdText1.setEnabled(false);
			vdSeekbar1.setEnabled(false);
        }

        // The gain text and slider are tinted grey at exactly 0 dB and red at any other gain.
        int color = vdVolume2 == 0 ? Color.GRAY : Color.RED;
        vdText2 = (TextView) v.findViewById(R.id.volume2_text);
        vdText2.setText(GetDigitalVolumeString());
      	vdText2.setTextColor(color);
        vdSeekbar2 = (SeekBar) v.findViewById(R.id.volume2_seekbar);
        vdSeekbar2.setMax(SoundPlayer.VOLUME_MAX - SoundPlayer.VOLUME_MIN);
        vdSeekbar2.setProgress(vdVolume2 - SoundPlayer.VOLUME_MIN);
        vdSeekbar2.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        vdSeekbar2.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        if (mAs != null && S.gPlaySpeed && 0 < mAs.PlayGetSpeed()) {
	        vdSeekbar2.setOnSeekBarChangeListener(new OnSeekBarChangeListener() { 
		        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
		        	// Progress 0 maps to VOLUME_MIN; the new gain goes to the service together
		        	// with the preferences, then the tint and texts are redrawn.
		        	vdVolume2 = progress + SoundPlayer.VOLUME_MIN;
		        	int color = vdVolume2 == 0 ? Color.GRAY : Color.RED;
		        	try {
			        	if (vdSeekbar2 != null) {
				        	vdSeekbar2.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
				        	vdSeekbar2.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_IN);
			        	}
		        	} catch (Exception e) { }
		        	try {
			        	mAs.PlaySetVolume(mPref, vdVolume2);
			        	if (vdText2 != null) {
				        	vdText2.setText(GetDigitalVolumeString());
				        	vdText2.setTextColor(color);
			        	}
			        	mTextVolume.setText(GetVolumeString());
		        	} catch (Exception e) { }
		        }
		        public void onStartTrackingTouch(SeekBar bar) {}
		        public void onStopTrackingTouch(SeekBar bar) {}
		    }); 
        } else {
        	vdText2.setEnabled(false);
			vdSeekbar2.setEnabled(false);
        }

        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
			.setTitle(R.string.msg_play_volume)
			.setView(v)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Clearing the view fields stops the poll loop from updating a dialog that has
					// closed.
					vdText2 = null;
					vdText1 = null;
					vdSeekbar2 = null;
					vdSeekbar1 = null;
				}
			})
			.setCancelable(true).setOnCancelListener(new OnCancelListener() {
            	public void onCancel(DialogInterface dialog) {
            		vdText2 = null;
					vdText1 = null;
					vdSeekbar2 = null;
					vdSeekbar1 = null;
            	}
            })	
			.show();
	}

    @Override
	public void onClick(View v) {
    	if (mViewLeft == v) {
			if (mAm != null) VolumeDialog();
			return;
		}
    	if (mViewRight == v) {
			RepeatDialog();
			return;
		}
		if (mAs == null) return;
		if (mButtonFirst == v) {
			// Rewinds to 0 and starts playback; the play button shows whatever PlayRun reports.
			mAs.PlaySetPosition(0);
			SetPlayButton(mAs.PlayRun());
			return;
		}
		if (mButtonPlay == v) {
	        // States 1 and 3 start playback, state 2 pauses, and any other state is ignored.
	        switch (mAs.PlayGetState()) {
	        case 1:
	        case 3:
	        	SetPlayButton(mAs.PlayRun());
	        	break;
	        case 2:
	        	mAs.PlayPause();
				SetPlayButton(false);
	        	break;
	        }
			return;
		}
		if (mButtonRepeat == v) {
			// Each press moves the repeat range one step through AudioService.mRepState: 0 sets
			// the start, 1 sets the end, 2 clears the range.
			int msec = mAs.PlayGetPosition();
			if (msec < 0) msec = 0;
			switch (AudioService.mRepState) {
			case 0: // no repeat: select the start
				// The start is placed 100 ms before the position, e.g. 5300 gives 5200 and 80
				// gives 0, with the end at the file length; a position at or past the length shows
				// an error toast.
				if (msec < mMusicLength) {
					if (100 < msec) msec -= 100;
					else msec = 0;
					mAs.PlaySetRepeat(1, msec, mMusicLength);
			        SetRepeatScope();
				}
				else
					Toast.makeText(this, R.string.msg_repeat_scope_error, Toast.LENGTH_SHORT).show();
				break;
			case 1: // start selected: fix the end
				// The end is 100 ms before the position but at least 1000 ms after the start,
				// capped at the length, e.g. start 5200 with position 9000 gives 8900 and with
				// position 5800 gives 6200.
				if (AudioService.mRepeatStart <= msec) {
					if (AudioService.mRepeatStart + (1000 + 100) < msec)
						msec -= 100;
					else
						msec = AudioService.mRepeatStart + 1000;
					if (mMusicLength < msec) msec = mMusicLength;
					mAs.PlaySetRepeat(2, AudioService.mRepeatStart, msec);
			        SetRepeatScope();
				} else
					Toast.makeText(this, R.string.msg_repeat_scope_error, Toast.LENGTH_SHORT).show();
				break;
			case 2: // range fixed: release
				mAs.PlaySetRepeat(0, -1, -1);
		        SetRepeatScope();
				break;
			}
			return;
		}
		if (mButtonSpeedUp == v) {
	    	// Step grows with speed: below 160 by 10, up to 199 by 20, up to 299 by 50, then by
	    	// 100, so 150 goes 160, 180, 200, 250, 300, 400. No upper bound is applied here.
	    	int speed = mAs.PlayGetSpeed();
	    	if (0 < speed) {
				int step = 20;
				if (300 <= speed) step = 100;
				else if (200 <= speed) step = 50;
				else if (speed < 160) step = 10;
				speed += step;
		    	mAs.PlaySetSpeed(speed);
		    	PrintDurationSpeed();
				mButtonSpeedUp.setSelected(100 < speed ? true : false);
				mButtonSpeedDn.setSelected(speed < 100 ? true : false);
	    	}
			return;
		}
		if (mButtonSpeedDn == v) {
	    	int speed = mAs.PlayGetSpeed();
	    	if (0 < speed) {
				// The down steps mirror the up steps, so 400 goes 300, 250, 200, 180, 160, 150; no
				// lower bound is applied here.
				int step = 20;
				if (400 <= speed) step = 100;
				else if (250 <= speed) step = 50;
				else if (speed < 180) step = 10;
				speed -= step;
		    	mAs.PlaySetSpeed(speed);
		    	PrintDurationSpeed();
				mButtonSpeedUp.setSelected(100 < speed ? true : false);
				mButtonSpeedDn.setSelected(speed < 100 ? true : false);
	    	}
			return;
		}
		if (mButtonMove1 == v) {
			// Jumps back S.gLongMove seconds, or to 0 when the position is that close to the
			// start.
			int play_pos = mAs.PlayGetPosition();
			if (S.gLongMove * 1000 < play_pos)
				play_pos -= S.gLongMove * 1000;
			else
				play_pos = 0;
			mAs.PlaySetPosition(play_pos);
			return;
		}
		if (mButtonMove2 == v) {
			int play_pos = mAs.PlayGetPosition();
			if (S.gShortMove * 1000 < play_pos)
				play_pos -= S.gShortMove * 1000;
			else
				play_pos = 0;
			mAs.PlaySetPosition(play_pos);
			return;
		}
		if (mButtonMove3 == v) {
			int play_pos = mAs.PlayGetPosition();
			// Forward jumps stop 500 ms before the end, e.g. length 60000, position 58000 and a 5
			// s step give 59500; files shorter than 500 ms go to 0.
			if (mMusicLength - 500 <= play_pos + S.gShortMove * 1000)
				play_pos = 500 < mMusicLength ? mMusicLength - 500 : 0;
			else
				play_pos += S.gShortMove * 1000;
			mAs.PlaySetPosition(play_pos);
			return;
		}
		if (mButtonMove4 == v) {
			int play_pos = mAs.PlayGetPosition();
			// Same clamp as the short forward jump, using S.gLongMove seconds.
			if (mMusicLength - 500 <= play_pos + S.gLongMove * 1000)
				play_pos = 500 < mMusicLength ? mMusicLength - 500 : 0;
			else
				play_pos += S.gLongMove * 1000;
			mAs.PlaySetPosition(play_pos);
			return;
		}
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	menu.add(0, 1, 0, R.string.msg_play_stop).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
    	menu.add(0, 2, 0, R.string.menu_trim).setIcon(android.R.drawable.ic_menu_save);
    	menu.add(0, 3, 0, R.string.button_delete).setIcon(android.R.drawable.ic_menu_delete);
    	menu.add(0, 4, 0, R.string.msg_play_volume).setIcon(android.R.drawable.ic_lock_silent_mode_off);
    	menu.add(0, 5, 0, R.string.menu_option).setIcon(android.R.drawable.ic_menu_preferences);
    	menu.add(0, 6, 0, R.string.menu_info).setIcon(android.R.drawable.ic_menu_info_details);
    	super.onCreateOptionsMenu(menu);
        return true;
    }
    
    @SuppressLint("NewApi")
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// The ternary binds looser than the ||, so trim is enabled only for states 1, 2 or 3 when
    	// mIsTrim is set, and is disabled with no service.
    	int state = mAs != null ? mAs.PlayGetState() : 0;
    	boolean en = state == 1 ||
    		state == 2 ||
    		state == 3 ? mIsTrim : false;
    	menu.getItem(1).setEnabled(en);
    	return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	super.onOptionsItemSelected(item);
	    switch (item.getItemId()) {
		case 1: // stop
			if (mAs != null) mAs.PlayStop();
			GoBackList();
			break;
		case 2: // trim
			// State 2 first pauses (when trimmable) and falls through, so playing, state 1 and
			// state 3 all reach the trim choice; other states do nothing.
			int state = mAs.PlayGetState();
			switch (state) {
			case 2:
				if (mIsTrim) {
					mAs.PlayPause();
					SetPlayButton(false);
				}
				// fall through
			case 1:
			case 3:
				if (mIsTrim) Trim();
				else S.AlearMessage(this, R.string.menu_trim, R.string.trim_notyet);
				break;
			}
			break;
		case 3: // delete
			// Returns to the list from the update callback that S.DeleteFile is given.
			S.DeleteFile(mContext, mPlayName, new S.OnUpdate() {
				public void onUpdate() {
					GoBackList();
				}
			});
			break;
		case 4:
			if (mAm != null) VolumeDialog();
			break;
		case 5: // setup
			startActivity(new Intent(this, Preferences.class));
			break;
		case 6:
			S.AboutDialog(this);
			break;
		case android.R.id.home:
			GoBackList();
			break;
		default:
			return false;
		}
		return true;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Each Back press, its repeats aside, flips mBK and the release only leaves when it is 1.
		// A release whose press was not seen here falls through to the default.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) mBK = (1 - mBK);
		return super.onKeyDown(keyCode, event);
	}
	
    public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Consuming the release means the default Back handling does not run for it.
		if (keyCode == KeyEvent.KEYCODE_BACK && mBK == 1) {
			mBK = 0;
			GoBackList();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	
    
    /**
     * Enablement follows mPrevState rather than the argument: any state other than 0 enables the
     * transport buttons and play bar, and they are updated only when that changes.
     */
    private void SetPlayButton(boolean enable) {
    	mButtonPlay.setSelected(enable);
    	if (mBtEn != (mPrevState != 0)) {
        	mBtEn = mPrevState != 0;
    		mButtonFirst.setEnabled(mBtEn);
    		mButtonPlay.setEnabled(mBtEn);
    		mButtonRepeat.setEnabled(mBtEn);
        	mButtonMove1.setEnabled(mBtEn);
        	mButtonMove2.setEnabled(mBtEn);
        	mButtonMove3.setEnabled(mBtEn);
        	mButtonMove4.setEnabled(mBtEn);
        	mPlayBar.setEnabled(mBtEn);
    	}
    }   
    
    /***
     * Places the repeat range markers over the play bar
     */
    private void SetRepeatGuide() {
    	int width = mPlayBar.getWidth();
    	int height = mPlayBar.getHeight();
    	if (width == mOldRepeatGuideWidth && height == mOldRepeatHeight) return;
    	mOldRepeatGuideWidth = width;
    	mOldRepeatHeight = height;
    	// Example: width 600, thumb offset 16 (thumb 32) and a 20 px margin give a track of 528; a
    	// start at 30000 of 120000 ms sits at 20 + 132 = 152.
    	int thumb = mPlayBar.getThumbOffset() * 2;
    	int len = width - thumb - (int) (m10dp * 2 + 0.5f);
    	if (mAs != null && AudioService.mRepState != 0 && 1 <= len && 1 <= mMusicLength) {
    		mRepeatLeft.setVisibility(View.VISIBLE);
    		mRepeatRight.setVisibility(View.VISIBLE);
    		// The multiply is done in long because position times track length can exceed the int
    		// range for long files, e.g. 3600000 ms times 1000 px.
    		int left = (int) (m10dp + 0.5f) + (int) ((long) AudioService.mRepeatStart * len / mMusicLength);
    		int right = (int) (m10dp + 0.5f) + (int) ((long) AudioService.mRepeatEnd * len / mMusicLength);
    		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mRepeatLeft.getLayoutParams();
    		// The left marker's right edge meets the start point and the right marker begins one
    		// thumb width past the end; both sit at the bottom of the bar.
    		lp.leftMargin = left - mRepeatLeft.getWidth() + 1;
    		lp.topMargin = height - mRepeatLeft.getHeight();
    		mRepeatLeft.setLayoutParams(lp);
    		lp = (RelativeLayout.LayoutParams) mRepeatRight.getLayoutParams();
    		lp.leftMargin = right + thumb - 1;
    		lp.topMargin = height - mRepeatRight.getHeight();
    		mRepeatRight.setLayoutParams(lp);
    	} else {
    		mRepeatLeft.setVisibility(View.INVISIBLE);
    		mRepeatRight.setVisibility(View.INVISIBLE);
    	}
    }
    
    @SuppressWarnings("deprecation")
    private void SetRepeatIcon() {
    	// Relies on the drawables for each repeat type having consecutive ids after repeat_10 or
    	// repeat_00; backgrounds 0 and 1 use the first set.
    	int id = (S.gBackground < 2 ? R.drawable.repeat_10 : R.drawable.repeat_00) + S.gRepeatType;
    	mTextRepeat.setImageDrawable(mRes.getDrawable(id));
    }
    
    @SuppressWarnings("deprecation")
    private void SetRepeatScope() {
    	// Shows the images for none, start set or range fixed; any other state leaves them
    	// unchanged, then the marker cache is cleared so the guide is redrawn.
    	switch (AudioService.mRepState) {
    	case 0:
    		mButtonRepeatLong.setImageDrawable(mRes.getDrawable(R.drawable.lc_c1));
    		mButtonMove2Long.setImageDrawable(mRes.getDrawable(R.drawable.lc_a1));
    		mButtonMove3Long.setImageDrawable(mRes.getDrawable(R.drawable.lc_b1));
    		mButtonRepeatIcon.setImageDrawable(mRes.getDrawable(R.drawable.ib_repeat1));
    		break;
    	case 1:
    		mButtonRepeatLong.setImageDrawable(mRes.getDrawable(R.drawable.lc_c2));
    		mButtonMove2Long.setImageDrawable(mRes.getDrawable(R.drawable.lc_a2));
    		mButtonMove3Long.setImageDrawable(mRes.getDrawable(R.drawable.lc_b1));
    		mButtonRepeatIcon.setImageDrawable(mRes.getDrawable(R.drawable.ib_repeat2));
    		break;
    	case 2:
    		mButtonRepeatLong.setImageDrawable(mRes.getDrawable(R.drawable.lc_c2));
    		mButtonMove2Long.setImageDrawable(mRes.getDrawable(R.drawable.lc_a2));
    		mButtonMove3Long.setImageDrawable(mRes.getDrawable(R.drawable.lc_b2));
    		mButtonRepeatIcon.setImageDrawable(mRes.getDrawable(R.drawable.ib_repeat3));
    		break;
    	}
    	mOldRepeatGuideWidth = -1;
    	SetRepeatGuide();
    }
    
    @Override
	public boolean onLongClick(View v) {
		// Long presses jump between files, stop and leave, clear the range, or jump to its start
		// or end; every listed view returns true even when nothing happens.
		if (mButtonMove1 == v) {
			MakeEmptyWindow(500);
			MoveFile(1);
			return true;
		} else if (mButtonMove4 == v) {
			MakeEmptyWindow(500);
			MoveFile(-1);
			return true;
		} else if (mButtonFirst == v) {
			if (mAs != null) mAs.PlayStop();
			GoBackList();
			return true;
		} else if (mButtonRepeat == v) {
			if (mAs != null && 0 < AudioService.mRepState) {
				MakeEmptyWindow(200);
				mAs.PlaySetRepeat(0, -1, -1);
		        SetRepeatScope();
			}
			return true;
		} else if (mButtonMove2 == v) {
			if (mAs != null && 0 < AudioService.mRepState) {
				MakeEmptyWindow(200);
				mAs.PlaySetPosition(AudioService.mRepeatStart);
			}
			return true;
		} else if (mButtonMove3 == v) {
			if (mAs != null && 1 < AudioService.mRepState) {
				MakeEmptyWindow(200);
				// The end jump needs a fixed range (state 2) and lands 2 ms past the end.
				mAs.PlaySetPosition(AudioService.mRepeatEnd + 2);
			}
			return true;
		}
		
		return false;
	}
    
	/**
	 * Called from onCreate and onConfigurationChanged; it inflates a new layout, so every view
	 * field and listener is replaced, and the caches are reset so the poll loop redraws all of
	 * them.
	 */
	private void SetView() {
	    	mPlayName = null;
			mPrevMsec = -1;
			mPrevState = -1;
	    	vdVolume1 = -1;
	    	vdVolume2 = -1;
	    	mBtEn = true;
			setContentView(R.layout.activity_playing);
			mAb = this.getActionBar();
			mAb.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
			mAb.setTitle(R.string.playing);
			mGraphAmp = (GraphView)findViewById(R.id.graph_amp);
			mGraphAmp.setGraphType(2);
			mGraphAmp.SetMax(4000.0f, 32767);
			mGraphAmp.Set(SoundPlayer.mMaxPcm, SoundPlayer.mMaxPcmIdx);
			mGraphSd = (GraphView)findViewById(R.id.graph_sd);
			mGraphSd.setGraphType(0);
	    	mSdSize = S.GetSdSize();
			// Kept at 1 or more because it is the storage graph's maximum.
			if (mSdSize < 1) mSdSize = 1;
	    	mGraphSd.SetMax(0.9f, mSdSize);
	    	mTextTime = (TextView) findViewById(R.id.text_play_time);
			mTextVolume = (TextView) findViewById(R.id.text_play_msg);
			mTextRepeat = (ImageView) findViewById(R.id.text_play_repeat);
			mViewLeft = findViewById(R.id.view_left);
			mViewLeft.setOnClickListener(this);
			mViewRight = findViewById(R.id.view_right);
			mViewRight.setOnClickListener(this);
			mButtonFirst = findViewById(R.id.first_button);
			mButtonFirst.setOnClickListener(this);
			mButtonFirst.setOnLongClickListener(this);
			mButtonPlay = findViewById(R.id.play_button);
			mButtonPlay.setOnClickListener(this);
			mButtonRepeat = findViewById(R.id.repeat_button);
			mButtonRepeat.setOnClickListener(this);
			mButtonRepeat.setOnLongClickListener(this);
			mButtonRepeatLong = (ImageView) findViewById(R.id.repeat_button_long);
			mButtonRepeatIcon = (ImageView) findViewById(R.id.repeat_button_icon);
			mButtonSpeedUp = findViewById(R.id.speedup_button);
			mButtonSpeedUp.setOnClickListener(this);
			mButtonSpeedDn = findViewById(R.id.speeddn_button);
			mButtonSpeedDn.setOnClickListener(this);
			mButtonMove1 = findViewById(R.id.move1_button);
			mButtonMove1.setOnClickListener(this);
			mButtonMove1.setOnLongClickListener(this);
			mButtonMove2 = findViewById(R.id.move2_button);
			mButtonMove2.setOnClickListener(this);
			mButtonMove2.setOnLongClickListener(this);
			mButtonMove2Long = (ImageView) findViewById(R.id.move2_button_long);
			mButtonMove3 = findViewById(R.id.move3_button);
			mButtonMove3.setOnClickListener(this);
			mButtonMove3.setOnLongClickListener(this);
			mButtonMove3Long = (ImageView) findViewById(R.id.move3_button_long);
			mButtonMove4 = findViewById(R.id.move4_button);
			mButtonMove4.setOnClickListener(this);
			mButtonMove4.setOnLongClickListener(this);
			mPlayBar = (SeekBar) findViewById(R.id.play_bar);
			mPlayBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() { 
			    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
			    	// Only user drags seek; the poll loop's own setProgress passes fromUser false,
			    	// so it never seeks.
			    	if (mAs != null && fromUser)
			    		mAs.PlaySetPosition(progress);
			    } 
			    public void onStartTrackingTouch(SeekBar bar) {}
			    public void onStopTrackingTouch(SeekBar bar) {}
			}); 
			mRepeatLeft = (ImageView) findViewById(R.id.repeat_left);
			mRepeatRight = (ImageView) findViewById(R.id.repeat_right);
	        mInfo1 = (TextView) findViewById(R.id.play_info1);
	        mEqualizerTitle = findViewById(R.id.equalizer_title);
	        mEqualizerTitle.setOnClickListener(new OnClickListener() {
	        	public void onClick(View v) {
	        		mSpinnerEqualizer.performClick();
	        	}
	        });
	        mSpinnerEqualizer = (MySpinner) findViewById(R.id.spinner_equalizer);
        	mSpinnerEqualizerFirst = true;
	        mSpinnerEqualizer.setOnItemSelectedListener(new OnItemSelectedListener() {
	        	@SuppressLint("NewApi")
				public void onItemSelected(AdapterView<?> parent, View view,
						int pos, long id) {
		    		// Values above 3 are clamped to 3 first; a different choice is stored in the
		    		// preferences, and type 3 opens the band editor.
		    		if (view == null) return;
		    		if (mSpinnerEqualizerFirst) {
		    			mSpinnerEqualizerFirst = false;
		    			return;
		    		}
		    		if (3 < S.gEqualizerType) S.gEqualizerType = 3;
		    		if (S.gEqualizerType != pos) {
		    			S.gEqualizerType = pos;
		    			S.SetIntPreference(mPref, "PREF_EQUALIZER_TYPE", S.gEqualizerType);
		    		}
		    		if (S.gEqualizerType == 3) EqualizerDialog();
	        	}
	        	public void onNothingSelected(AdapterView<?> parent) {
	        	}
	        });
	        // Types above 3 come from the increments in the equalizer code and map back to 3, so
	        // the spinner gets an index in 0..3.
	        if (3 < S.gEqualizerType) S.gEqualizerType = 3;
	        mSpinnerEqualizer.setSelection(S.gEqualizerType);
	}
}
