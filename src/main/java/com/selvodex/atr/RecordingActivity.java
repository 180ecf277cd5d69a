/*
 * Runs the recording screen. It loads format settings from shared preferences into five spinners
 * and starts, stops and pauses recording through the AudioService instance. A Handler loop polls
 * that service to redraw the elapsed time, level, buffer and storage graphs. Settings flow from
 * preferences through populateSpinner, resetSpinnerPreset and resetSpinnerSampleRate, and user
 * choices come back through onItemSelected, which writes them to preferences. The poll loop starts
 * in onResume, is removed in onPause and reschedules itself on every run. Static fields of
 * AudioService and S are shared by the loop, the button handlers and the dialogs, which change S
 * fields and save them on OK.
 */
package com.selvodex.atr;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.File;

/**
 * Clicks on the record, pause and side views, and selections on all five spinners, come to the one
 * onClick and onItemSelected. Each handler tells the source apart by comparing it with the stored
 * view fields.
 */
public class RecordingActivity extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    /**
     * Maps a preset spinner position to a preset index, because the list skips presets whose
     * sample rate is not valid. It is sized for every preset, so it also fits when all presets are
     * listed.
     */
    int[] PresetLink = new int[S.PresetStrId.length];
    /**
     * Maps a sample-rate spinner position to an index into S.gSampleRate. Only valid rates are
     * listed, so positions and indices can differ.
     */
    int[] SampleRateLink = new int[S.gSampleRate.length];
    /**
     * Selected file type position, kept between 0 and 3 when read from preferences. The code
     * treats 0 as having no filter or preset choices, above 1 as enabling bitrate and 3 as
     * enabling quality.
     */
    int mFtype = 3;
    /**
     * Preset index, where 0 means manual: only then are sample rate, bitrate and quality saved to
     * preferences.
     */
    int mPreset = 0;
    int mSamplerate = 0;
    int mBitrate = 0;
    int mQuality = 0;
    /**
     * Set again on each successful RecordStart. The settings warning toast then appears at most
     * once per recording, the first time the buffer level is above 10 in state 1.
     */
    boolean mCheckFirst = true;
    GraphView mGraphAmp = null;
    /**
     * Kept across SetView calls, so the next inflated buffer graph can copy this one's contents.
     */
    GraphView mGraphBuf = null;

    /**
     * Passed to S.SetOrientation and replaced by its result each time.
     */
    private int mOrientation = -1;
    View mButtonPause;
    ImageButton mButtonRecord;
    GraphView mGraphSd;
    TextViewTime mTextTime;
    TextView mTextTimer;
    TextView mTextFilter1;
    TextView mTextFilter2;
    TextView mTextFilter3;
    TextView mTextFilter4;
    TextView mTextFilter5;
    TextView mTextLite;
    View mViewLeft;
    View mViewRight;
    Spinner mSpinnerFtype;
    Spinner mSpinnerPreset;
    Spinner mSpinnerHz;
    Spinner mSpinnerBrate;
    Spinner mSpinnerQuality;
    ArrayAdapter<String> mBrateAdapter;
    Drawable mSpinnerFtypeDrawable;
    Drawable mSpinnerPresetDrawable;
    Drawable mSpinnerHzDrawable;
    Drawable mSpinnerBrateDrawable;
    Drawable mSpinnerQualityDrawable;

    SharedPreferences mPref;
    /**
     * Back-key phase that onKeyDown flips and onKeyUp reads.
     */
    int mBK = 0;
    /**
     * Blink phase of the time text; it stays true when not blinking.
     */
    boolean mToggle = true;
    /**
     * Counts polls modulo 8; the storage graph is refreshed only when it equals 1, so once every
     * eight polls.
     */
    int mTic = 0;
    /**
     * -1 makes the next DrawTextTime rewrite the time text even if the value is unchanged. It is
     * reset after view rebuilds, on resume and after a record start.
     */
    int mPrevTime = -1;
    /**
     * Last time value drawn. It is redrawn while the state is 0 and cleared to 0 when the state
     * turns negative.
     */
    int mNowTime = 0;

    /**
     * Peak amplitude, where -1 means the graph was already cleared. The idle branch therefore
     * clears the graphs only once.
     */
    static int mMaxAmp = -1;
    static int mMaxBufN = -1;

    CheckBox mSilenceCheckBox;
    /**
     * Last on or off state of the timer dialog's spinner, so the fade animation runs only when the
     * state really changes.
     */
    boolean mTimerUsing;

    private AudioService mAs;
    /**
     * False after onCreate and true after the first onPause. Only then does the poll loop start
     * the service when no instance exists.
     */
    private boolean gNeedRun;
    /**
     * Created with the no-argument constructor while the activity is built, so it is bound to that
     * thread's looper and gRunnable runs there.
     */
    Handler gHandler = new Handler();
    // Polls the recording service and refreshes the time, level and storage displays
    Runnable gRunnable = new Runnable() {
        public void run() {
            // Read again on every poll, since the service instance can appear or go away between
            // polls.
            mAs = AudioService.mInst;
            if (mAs == null) {
                try {
                    if (gNeedRun) {
                        // Exceptions from startService are swallowed; the loop keeps retrying
                        // every 250 ms until an instance appears.
                        RecordingActivity.this.startService(new Intent(RecordingActivity.this, AudioService.class));
                    }
                } catch (Exception e) {
                }
                gHandler.postDelayed(gRunnable, 250);
                return;
            }
            int time = mAs.RecordGetTime();
            int record_state = mAs.RecordGetState();
            int pcm = mAs.RecordGetMaxAmplitude();
            int buf = mAs.GetRecordBuffLevel();
            mTic = (mTic + 1) % 8;
            if (mTic == 1) {
                int mb = S.GetSdFree();
                String msg;
                // A negative result from S.GetSdFree shows "N/A" and counts as zero for the graph.
                if (0 <= mb) {
                    msg = S.MegaToString(mb);
                } else {
                    mb = 0;
                    msg = "N/A";
                }
                // Plots mSdSize minus the returned value, measured against the maximum mSdSize set
                // in SetView.
                mGraphSd.SetValue(mSdSize - mb, mSdSize - mb, msg, 1);
                if (mCheckFirst && record_state == 1 && 10 < buf) {
                    mCheckFirst = false;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(mContext, R.string.msg_setting_warring, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            // A negative state starts the end-of-recording path: the screen keep-on is released,
            // the graphs are cleared and saving is handled. Values below -1 become error message
            // ids through S.ErrorCodeToId.
            if (record_state < 0) {
                S.KeepScreen(mContext, false);
                DrawTextTime(time, false);
                mNowTime = 0;
                mMaxAmp = -1;
                mGraphAmp.setGraphType(2);
                mGraphAmp.SetValue(-1, -1, "", 0);
                mMaxBufN = -1;
                mGraphBuf.setGraphType(1);
                mGraphBuf.SetValue(-1, -1, "", 0);
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Clears the status bar icon and re-enables the spinners now that
                        // recording is over.
                        mAs.ClearStatusbarIcon();
                        setSpinnerEnable();
                    }
                });

                // A non-null AudioService.mFileName leads to auto save or the file-name dialog.
                // Otherwise a toast shows the last path part of AudioService.mRecordName.
                if (AudioService.mFileName != null) {
                    if (S.gAutoSave) {
                        // A return of 0 from S.AutoSave counts as success; any other value shows
                        // the access error toast.
                        if (S.AutoSave(mContext, AudioService.mFileName, AudioService.mFileExt) == 0) {
                            if (record_state < -1) {
                                ShowNewSaveToast(S.ErrorCodeToId(record_state));
                            } else if (S.gUseToast) {
                                // When S.LITE is set and the file type is 2 or more, a recording
                                // of 5 seconds or longer shows the lite message instead of the
                                // done message.
                                if (S.LITE && 2 <= mFtype && 5 <= time) {
                                    ShowNewSaveToast(R.string.msg_recording_lite);
                                } else {
                                    ShowNewSaveToast(R.string.statusbar_recording_done);
                                }
                            }
                        } else {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(mContext, R.string.msg_access_err, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    } else { //Manual Save
                        // In manual save, the name dialog carries the error message, the lite
                        // message or no message (id 0), checked in that order.
                        if (record_state < -1) {
                            mErrorMsgId = S.ErrorCodeToId(record_state);
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    S.FilenameFile(mContext, R.string.dialog_error, mErrorMsgId,
                                            R.string.button_delete, AudioService.mFileName, AudioService.mFileExt, null);
                                }
                            });
                        } else if (S.LITE && 2 <= mFtype && 5 <= time) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    S.FilenameFile(mContext, R.string.dialog_filename, R.string.msg_recording_lite,
                                            R.string.button_delete, AudioService.mFileName, AudioService.mFileExt, null);
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    S.FilenameFile(mContext, R.string.dialog_filename, 0,
                                            R.string.button_delete, AudioService.mFileName, AudioService.mFileExt, null);
                                }
                            });
                        }
                    }
                } else {
                    if (record_state < -1) {
                        ShowAddSaveToast(S.ErrorCodeToId(record_state));
                    } else if (S.gUseToast) {
                        ShowAddSaveToast(R.string.statusbar_recording_done);
                    }
                }
            } else if (record_state == 0) {
                // State 0: each graph is cleared only if its peak was recorded (0 or more). The
                // last time is redrawn in the disabled colour.
                if (0 <= mMaxAmp) {
                    mMaxAmp = -1;
                    mGraphAmp.setGraphType(2);
                    mGraphAmp.SetValue(-1, -1, "", 0);
                }
                if (0 <= mMaxBufN) {
                    mMaxBufN = -1;
                    mGraphBuf.setGraphType(1);
                    mGraphBuf.SetValue(-1, -1, "", 0);
                }
                DrawTextTime(mNowTime, false);

            } else if (0 < record_state) {
                // Blinking happens while the state is 2, or while AudioService.mRecordState is
                // positive and mThreadState isn't 1.
                boolean blink;
                if (record_state == 2) {
                    blink = true;
                } else if (AudioService.mRecordState > 0 && AudioService.mThreadState != 1) {
                    blink = true;
                } else {
                    blink = false;
                }
                // When blink is false, mToggle is forced true and the time stays in the enabled
                // colour. When blink is true it flips on every poll, so the time blinks while paused
                // (state 2) or while the service's thread state isn't 1.
                mToggle = (!blink || !mToggle);
                DrawTextTime(time, mToggle);

                // The peak grows only in state 1. Raising a negative peak to 0 marks the graphs as
                // used, so the idle branch clears them later.
                if (record_state == 1 && mMaxAmp < pcm) {
                    mMaxAmp = pcm;
                }
                if (mMaxAmp < 0) {
                    mMaxAmp = 0;
                }

                if (!blink) {
                    // The level label turns red when the file type is above 0, silence trim is on
                    // and pcm is under S.gRecSilenceLevel. While blinking, the graph keeps its
                    // last value.
                    if (0 < mFtype && S.gRecSilenceTrim && pcm < S.gRecSilenceLevel) {
                        mGraphAmp.setTextColor(0xFFFF8080);
                    } else {
                        mGraphAmp.setTextColor(0xFFFFFFFF);
                    }
                    if (S.gUseDecibel) {
                        // This is roughly 20·log10 of the level, since 7257 / 364 is about 19.9.
                        // For pcm 32767, log10(32768) is about 4.515, db is 32766 and the label
                        // reads 90dB; pcm 0 reads 0dB.
                        int db = (int) (Math.log10(pcm + 1) * 7257.0);
                        mGraphAmp.SetValue(pcm, -1, " " + db / 364 + "dB", 0);
                    } else {
                        // For pcm 32767 the label reads 100%, since 32767 / 325 is 100 in integer
                        // division.
                        mGraphAmp.SetValue(pcm, -1, " " + pcm / 325 + "%", 0);
                    }
                }
                // The buffer graph is updated only when AudioService.mRecordState is 2. Its value
                // is clamped to 0..50 and shown as a percentage of 50: buf 25 reads 50%.
                if (AudioService.mRecordState == 2) {
                    if (buf < 0) {
                        buf = 0;
                    }
                    if (50 < buf) {
                        buf = 50;
                    }
                    if (mMaxBufN < buf) {
                        mMaxBufN = buf;
                    }
                    mGraphBuf.SetValue(buf, -1, " " + (buf * 100 / 50) + "%", 0);
                }
            }
            // The base delay is 250 ms. When the millisecond part is above 700, 850 - milli is
            // added. For milli 800 the delay is 300, so the next poll falls near 1100, about 100
            // ms past the next second. Any milli from 701 up lands there too.
            int delay = 250;
            int milli = mAs.RecordGetMsec() % 1000;
            if (700 < milli) {
                delay += 850 - milli;
            }
            gHandler.postDelayed(gRunnable, delay);
        }
    };
    /**
     * Kept at 1 or more by SetView, so the storage graph maximum is never zero.
     */
    int mSdSize;
    int mErrorMsgId;
    private Activity mContext;
    private Resources mRes;
    private String mLanguage;
    /**
     * Holds the message built just before the toast runnable that reads it is posted.
     */
    String mToastMsg;
    int ThemaColor_dis;
    int ThemaColor_ena;

    /**
     * Derives the text colours from the background. If the S.RgbToGray value is below 0x80, the
     * enabled colour uses mono + 0xC0 and the disabled one mono + 0x40; otherwise both are
     * subtracted. For mono 0x30 this gives 0xF0 and 0x70.
     */
    private void SetColor() {
        int bg = S.THEMA_COLOR[S.gBackground];
        int mono = S.RgbToGray(bg);
        if (mono < 0x80) {
            ThemaColor_ena = S.GrayToRgb(mono + 0xC0);
            ThemaColor_dis = S.GrayToRgb(mono + 0x40);
        } else {
            ThemaColor_ena = S.GrayToRgb(mono - 0xC0);
            ThemaColor_dis = S.GrayToRgb(mono - 0x40);
        }

        (findViewById(R.id.background)).setBackgroundColor(S.THEMA_COLOR[S.gBackground]);
        // The divider line pairs get the background shifted by -0x20 and +0x20 through S.RgbCalc.
        int c = S.RgbCalc(bg, -0x20, 0xFF);
        (findViewById(R.id.line_0b)).setBackgroundColor(c);
        (findViewById(R.id.line_1b)).setBackgroundColor(c);
        c = S.RgbCalc(bg, 0x20, 0xFF);
        (findViewById(R.id.line_0w)).setBackgroundColor(c);
        (findViewById(R.id.line_1w)).setBackgroundColor(c);
    }


    /**
     * Inflates the layout, binds every view field and listener, sets the graph maxima and ends
     * with populateSpinner. onCreate and onConfigurationChanged both call it, so every view field
     * is replaced on each call.
     */
    private void SetView() {
        setContentView(R.layout.activity_recording);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setTitle(R.string.recording);

        mButtonRecord = (ImageButton) findViewById(R.id.record_button);
        mButtonRecord.setOnClickListener(this);
        mButtonPause = (ImageButton) findViewById(R.id.record_pause_button);
        mButtonPause.setOnClickListener(this);
        // Pause stays disabled until setSpinnerEnable sees AudioService.mRecordState equal to 2.
        mButtonPause.setEnabled(false);
        mTextTime = (TextViewTime) findViewById(R.id.text_record_time);
        mTextTimer = (TextView) findViewById(R.id.text_record_timer);
        mTextFilter1 = (TextView) findViewById(R.id.text_record_filter1);
        mTextFilter2 = (TextView) findViewById(R.id.text_record_filter2);
        mTextFilter3 = (TextView) findViewById(R.id.text_record_filter3);
        mTextFilter4 = (TextView) findViewById(R.id.text_record_filter4);
        mTextFilter5 = (TextView) findViewById(R.id.text_record_filter5);
        mTextLite = (TextView) findViewById(R.id.text_record_lite);
        mViewLeft = findViewById(R.id.view_left);
        mViewLeft.setOnClickListener(this);
        mViewRight = findViewById(R.id.view_right);
        mViewRight.setOnClickListener(this);

        mGraphAmp = (GraphView) findViewById(R.id.graph_amp);
        mGraphAmp.setGraphType(2);
        mGraphAmp.SetMax(4000.0f, 32767);
        // Seeds the level graph from AudioService.mMaxPcm and mMaxPcmIdx, so a rebuilt view shows
        // the service's stored values.
        mGraphAmp.Set(AudioService.mMaxPcm, AudioService.mMaxPcmIdx);

        GraphView graph_buf = (GraphView) findViewById(R.id.graph_buf);
        // mGraphBuf is null only on the first SetView. After that, the old graph's state is copied
        // into the new view before the field is replaced.
        if (mGraphBuf == null) {
            graph_buf.setGraphType(1);
        } else {
            graph_buf.Copy(mGraphBuf);
        }
        mGraphBuf = graph_buf;
        mGraphBuf.SetMax(0.5f, 50);

        mGraphSd = (GraphView) findViewById(R.id.graph_sd);
        mGraphSd.setGraphType(0);
        mSdSize = S.GetSdSize();
        if (mSdSize < 1) {
            mSdSize = 1;
        }
        mGraphSd.SetMax(0.9f, mSdSize);

        mSpinnerFtype = (Spinner) findViewById(R.id.spinner_ftype);
        mSpinnerPreset = (Spinner) findViewById(R.id.spinner_preset);
        mSpinnerHz = (Spinner) findViewById(R.id.spinner_hz);
        mSpinnerBrate = (Spinner) findViewById(R.id.spinner_brate);
        mSpinnerQuality = (Spinner) findViewById(R.id.spinner_quality);
        // The original backgrounds are kept so setSpinnerEnable can dim them with alpha.
        mSpinnerFtypeDrawable = mSpinnerFtype.getBackground();
        mSpinnerPresetDrawable = mSpinnerPreset.getBackground();
        mSpinnerHzDrawable = mSpinnerHz.getBackground();
        mSpinnerBrateDrawable = mSpinnerBrate.getBackground();
        mSpinnerQualityDrawable = mSpinnerQuality.getBackground();
        // Listeners are attached before populateSpinner, so selection changes made while filling
        // the spinners reach onItemSelected.
        mSpinnerFtype.setOnItemSelectedListener(this);
        mSpinnerPreset.setOnItemSelectedListener(this);
        mSpinnerHz.setOnItemSelectedListener(this);
        mSpinnerBrate.setOnItemSelectedListener(this);
        mSpinnerQuality.setOnItemSelectedListener(this);
        populateSpinner();
    }

    /**
     * For s = 40 this returns the silence_trim text followed by " 40dB".
     */
    String GetTrimDbString(int s) {
        return mRes.getString(R.string.silence_trim) + String.format(" %ddB", s);
    }

    /**
     * The text is rewritten only when the value changes, but the colour is applied on every call.
     * For 3725 seconds it shows 01:02:05.
     */
    private void DrawTextTime(int time, boolean enable) {
        if (mPrevTime != time) {
            mNowTime = time;
            mPrevTime = time;
            mTextTime.setText(String.format("%02d:%02d:%02d", time / 3600, (time / 60) % 60, time % 60));
        }
        mTextTime.setTextColor(enable ? ThemaColor_ena : ThemaColor_dis);
        // While AudioService.mRecordState is positive, the lite line shows "RT" with the service's
        // GetRecordLength. Otherwise SetLiteText sets it back.
        if (AudioService.mRecordState > 0) {
            time = mAs.GetRecordLength();
            mTextLite.setText(String.format("RT %02d:%02d:%02d", time / 3600, (time / 60) % 60, time % 60));
            mTextLite.setTextColor(ThemaColor_ena);
            mTextLite.setVisibility(View.VISIBLE);
        } else {
            SetLiteText();
        }
    }

    /**
     * An out-of-range timer option is reset to 0 in memory only. With option 1 and gTimerTime 90,
     * the text adds "(1" plus the hour word, then "30" plus the minute word. The enabled colour is
     * used only when both the option and the time are above 0.
     */
    private void SetTimerText() {
        String options[] = mRes.getStringArray(R.array.recording_timer_options);
        if (S.gTimerUsing < 0 || options.length <= S.gTimerUsing) {
            S.gTimerUsing = 0;
        }
        String msg = options[S.gTimerUsing];

        int color;
        if (0 < S.gTimerUsing && 0 < S.gTimerTime) {
            msg += " (";

            if (60 <= S.gTimerTime) {
                msg += S.gTimerTime / 60 + mRes.getString(R.string.msg_hour) + " ";
            }
            msg += S.gTimerTime % 60 + mRes.getString(R.string.msg_minute) + ")";
            color = ThemaColor_ena;
        } else {
            color = ThemaColor_dis;
        }
        mTextTimer.setText(msg);
        mTextTimer.setTextColor(color);
    }

    /**
     * Clears all five labels for file type 0. Otherwise each of the first four shows only when its
     * setting is active, each ending in ", ". The fifth shows the signed volume, such as +3dB, in
     * the disabled colour when it is 0.
     */
    private void SetFilterText() {
        mTextFilter1.setTextColor(ThemaColor_ena);
        mTextFilter2.setTextColor(ThemaColor_ena);
        mTextFilter3.setTextColor(ThemaColor_ena);
        mTextFilter4.setTextColor(ThemaColor_ena);

        // With file type 0 the fifth label's colour is left unchanged, since its text is empty.
        if (mFtype < 1) {
            mTextFilter1.setText("");
            mTextFilter2.setText("");
            mTextFilter3.setText("");
            mTextFilter4.setText("");
            mTextFilter5.setText("");
        } else {
            String[] preset1 = mRes.getStringArray(R.array.fileter_preset);
            String[] preset2 = mRes.getStringArray(R.array.agc_preset);
            // Index 0 and indices past the end of the string array both leave the label empty.
            if (0 < S.gFilterPreset && S.gFilterPreset < preset1.length) {
                mTextFilter1.setText(preset1[S.gFilterPreset] + ", ");
            } else {
                mTextFilter1.setText("");
            }
            if (0 < S.gAgcPreset && S.gAgcPreset < preset2.length) {
                mTextFilter2.setText(preset2[S.gAgcPreset] + ", ");
            } else {
                mTextFilter2.setText("");
            }
            if (S.gMonitorUsing) {
                mTextFilter3.setText(mRes.getString(R.string.monitor) + ", ");
            } else {
                mTextFilter3.setText("");
            }
            if (S.gRecSilenceTrim) {
                mTextFilter4.setText(mRes.getString(R.string.silence_trim) + String.format(" %ddB, ", S.gRecSilenceDB));
            } else {
                mTextFilter4.setText("");
            }
            mTextFilter5.setText(String.format("%+ddB", S.gRecordingVolume));
            mTextFilter5.setTextColor(S.gRecordingVolume != 0 ? ThemaColor_ena : ThemaColor_dis);
        }
    }

    /**
     * File type 0 shows the 3gp pause message. With S.LITE set and file type 2 or more, the lite
     * message shows. Otherwise the line is hidden but keeps its space.
     */
    private void SetLiteText() {
        if (mFtype == 0) {
            mTextLite.setText(R.string.msg_3gp_pause);
            mTextLite.setTextColor(ThemaColor_ena);
            mTextLite.setVisibility(View.VISIBLE);
        } else {
            if (S.LITE && 2 <= mFtype) {
                mTextLite.setText(R.string.msg_recording_lite);
                mTextLite.setTextColor(ThemaColor_ena);
                mTextLite.setVisibility(View.VISIBLE);
            } else {
                mTextLite.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Fills the spinners in order: file type from preferences, then the filtered preset list, the
     * valid sample rates and all quality names. The bitrate adapter is created here but filled by
     * resetSpinnerSampleRate.
     */
    private void populateSpinner() {
        mBrateAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        mBrateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Defaults to 1 when S.LITE is set and 3 otherwise, and is clamped to 0..3.
        mFtype = S.GetIntPreference(mPref, "PREF_FTYPE", ((S.LITE) ? 1 : 3), 0, 3);

        mSpinnerFtype.setSelection(mFtype);
        SetLiteText();
        SetFilterText();

        int preset_idx = -1;
        int m = 0;
        mPreset = S.GetIntPreference(mPref, "PREF_PRESET", 2, 0, S.PresetStrId.length - 1);
        ArrayAdapter<String> adapter;

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for (int i = 0; i < S.PresetStrId.length; i++) {
            // Preset i is listed when it is 0 or its sample rate index, S.PresetIdx[i*3], is
            // valid. PresetIdx holds a rate, bitrate and quality triple per preset, so preset 2
            // uses entries 6 to 8.
            if (i == 0 || S.gValidSampleRate[S.PresetIdx[i * 3]]) {
                adapter.add(mRes.getString(S.PresetStrId[i]));
                PresetLink[m] = i;
                if (mPreset == i) {
                    preset_idx = m;
                }
                m++;
            }
        }
        // If the saved preset was filtered out, the first listed preset, index 0, is used and
        // saved.
        if (preset_idx == -1) {
            mPreset = PresetLink[0];
            S.SetIntPreference(mPref, "PREF_PRESET", mPreset);
            preset_idx = 0;
        }
        mSpinnerPreset.setAdapter(adapter);
        // If the spinner already shows the target position, setting it again may not produce a
        // selection callback, so the dependent spinners are refreshed directly.
        if (mSpinnerPreset.getSelectedItemPosition() == preset_idx) {
            resetSpinnerPreset();
        } else {
            mSpinnerPreset.setSelection(preset_idx);
        }

        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m = 0;
        // The positions here match SampleRateLink, which onItemSelected uses to turn a position
        // back into a rate index.
        for (int i = 0; i < S.gSampleRate.length; i++) {
            if (S.gValidSampleRate[i]) {
                adapter.add(String.format("%dHz", S.gSampleRate[i]));
                SampleRateLink[m++] = i;
            }
        }
        mSpinnerHz.setAdapter(adapter);

        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        for (int i = 0; i < S.gQualityStrId.length; i++) {
            adapter.add(mRes.getString(S.gQualityStrId[i]));
        }
        // Quality is not filtered, so a spinner position equals the index into S.gQualityIdx.
        mSpinnerQuality.setAdapter(adapter);

    }

    /**
     * With the manual preset, rate, bitrate and quality come from preferences, each clamped to its
     * array. Otherwise they come from the preset's triple. Then the Hz spinner is moved to the
     * matching position, which leads to the bitrate list being rebuilt.
     */
    private void resetSpinnerPreset() {
        if (mPreset <= 0) {
            mSamplerate = S.GetIntPreference(mPref, "PREF_SAMPLERATE", 2, 0, S.gSampleRate.length - 1);
            mBitrate = S.GetIntPreference(mPref, "PREF_BITRATE", 1, 0, S.gBitRate.length - 1);
            mQuality = S.GetIntPreference(mPref, "PREF_QUALITY", 2, 0, S.gQualityStrId.length - 1);
            boolean storedRateValid = false;
            if (S.gValidSampleRate[mSamplerate]) {
                storedRateValid = true;
            }
            // Step down to the nearest valid sample rate, wrapping around to index 3
            for (int i = 0; i < S.gValidSampleRate.length; i++) {
                // If index 2 is invalid and 1 is valid, the result is 1. From an invalid 0 the
                // walk jumps to 3. It takes at most gValidSampleRate.length steps.
                if (S.gValidSampleRate[mSamplerate]) {
                    break;
                } else {
                    if (mSamplerate > 0) {
                        mSamplerate--;
                    } else {
                        mSamplerate = 3;
                    }
                }
            }
            // The preference is written back only when the saved rate was not valid.
            if (!storedRateValid) {
                S.SetIntPreference(mPref, "PREF_SAMPLERATE", mSamplerate);
            }
        } else {
            mSamplerate = S.PresetIdx[(mPreset * 3) + 0];
            mBitrate = S.PresetIdx[(mPreset * 3) + 1];
            mQuality = S.PresetIdx[(mPreset * 3) + 2];
        }

        int m = 0;
        // m counts the valid rates below mSamplerate, which gives its spinner position. With rates
        // 0, 2 and 3 valid and mSamplerate 3, the position is 2.
        for (int i = 0; i < S.gSampleRate.length; i++) {
            if (S.gValidSampleRate[i]) {
                if (mSamplerate == i) {
                    if (mSpinnerHz.getSelectedItemPosition() == m) {
                        resetSpinnerSampleRate();
                    } else {
                        mSpinnerHz.setSelection(m);
                    }
                    break;
                }
                m++;
            }
        }
        mSpinnerQuality.setSelection(mQuality);
    }

    /**
     * bmax is the highest bitrate index allowed. For file type 2 it is length - 2 at rate index 3
     * or more, and otherwise the rate index itself. Other types allow 2 below rate index 2, 4 at
     * index 2, and length - 1 above. For example, file type 3 at rate 2 lists 0..4. A larger
     * mBitrate is clamped and saved only for the manual preset.
     */
    private void resetSpinnerSampleRate() {
        int bmax = 2;
        if (mFtype == 2) {
            bmax = (mSamplerate >= 3) ? (S.gBitRate.length - 2) : mSamplerate;
        } else {
            bmax = (mSamplerate >= 2) ? ((mSamplerate == 2) ? 4 : (S.gBitRate.length - 1)) : 2;
        }
        if (bmax < mBitrate) {
            mBitrate = bmax;
            if (mPreset == 0) {
                S.SetIntPreference(mPref, "PREF_BITRATE", mBitrate);
            }
        }
        mBrateAdapter.clear();
        for (int i = 0; i <= bmax; i++) {
            mBrateAdapter.add(String.format("%dkbps", S.gBitRate[i]));
        }

        // The adapter is attached again after refilling, and the selection is then set by index,
        // since the list starts at bitrate index 0.
        mSpinnerBrate.setAdapter(mBrateAdapter);
        mBrateAdapter.notifyDataSetChanged();
        mSpinnerBrate.setSelection(mBitrate);
    }

    /**
     * Does nothing without a service instance. While AudioService.mRecordState is positive and
     * mThreadState isn't 1, both buttons are disabled and the record button shows ib_record4.
     * Otherwise the images follow recording and pause, and pause is usable only in state 2.
     */
    private void setSpinnerEnable() {
        mAs = AudioService.mInst;
        if (mAs == null) {
            return;
        }

        if (AudioService.mRecordState > 0 && AudioService.mThreadState != 1) {
            mButtonRecord.setEnabled(false);
            mButtonRecord.setImageResource(R.drawable.ib_record4);
            mButtonPause.setEnabled(false);
        } else {
            mButtonRecord.setEnabled(true);
            if (mAs != null && AudioService.mRecordState == 2) {
                mButtonRecord.setImageResource((!AudioService.mRecordPause) ?
                        ((S.gIsRecording) ? R.drawable.ib_record3 : R.drawable.ib_record1) : R.drawable.ib_record5);
            } else {
                mButtonRecord.setImageResource((S.gIsRecording) ? R.drawable.ib_record3 : R.drawable.ib_record1);
            }
            if (mAs != null && AudioService.mRecordState == 2) {
                mButtonPause.setEnabled(true);
                mButtonPause.setSelected(AudioService.mRecordPause);
            } else {
                mButtonPause.setEnabled(false);
                mButtonPause.setSelected(false);
            }
        }
        mGraphBuf.setTextColor(0 < mFtype ? 0xFFFFFFFF : 0xFF808080);
        // Each spinner needs recording to be off. Preset also needs file type above 0, Hz adds the
        // manual preset, bitrate needs file type above 1 and quality above 2. Disabled spinners
        // are drawn at half alpha.
        boolean e = !S.gIsRecording;
        mSpinnerFtype.setEnabled(e);
        mSpinnerFtypeDrawable.setAlpha((e) ? 255 : 128);
        e = (!S.gIsRecording && 0 < mFtype);
        mSpinnerPreset.setEnabled(e);
        mSpinnerPresetDrawable.setAlpha((e) ? 255 : 128);
        e = (!S.gIsRecording && 0 < mFtype && mPreset == 0);
        mSpinnerHz.setEnabled(e);
        mSpinnerHzDrawable.setAlpha((e) ? 255 : 128);
        e = (!S.gIsRecording && 1 < mFtype && mPreset == 0);
        mSpinnerBrate.setEnabled(e);
        mSpinnerBrateDrawable.setAlpha((e) ? 255 : 128);
        e = (!S.gIsRecording && 2 < mFtype && mPreset == 0);
        mSpinnerQuality.setEnabled(e);
        mSpinnerQualityDrawable.setAlpha((e) ? 255 : 128);
    }

    /**
     * The toast shows the message and only the last path part of AudioService.mRecordName.
     */
    void ShowAddSaveToast(int id) {
        final String path = AudioService.mRecordName;
        File f = new File(path);
        mToastMsg = mRes.getString(id) + "\n" + f.getName();
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(mContext, mToastMsg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The file name is built from AudioService.mFileName, a dot and mFileExt.
     */
    void ShowNewSaveToast(int id) {
        String msg = mRes.getString(id);
        String file_name = AudioService.mFileName + "." + AudioService.mFileExt;
        mToastMsg = msg + "\n" + file_name;
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(mContext, mToastMsg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The timer and filter views work without the service. The filter dialog opens only for file
     * type 1 or more. The record and pause buttons need an AudioService instance and do nothing
     * otherwise.
     */
    @Override
    public void onClick(View v) {

        if (mViewLeft == v) {
            TimerDialog();
            return;
        } else if (mViewRight == v) {
            if (1 <= mFtype) {
                FilterDialog();
            }
            return;
        }

        mAs = AudioService.mInst;
        if (mAs == null) {
            return;
        }

        if (mButtonRecord == v) {
            // AudioService.mStopDirect is reset to 0 before every start or stop from this button.
            AudioService.mStopDirect = 0;
            if (S.gIsRecording) {
                mAs.RecordStop();
                setSpinnerEnable();
            } else {
                // A new recording is refused while S.gIsConverting is set.
                if (S.gIsConverting) {
                    S.AlearMessage(this, R.string.dialog_warning, R.string.msg_convert_now);
                    return;
                } else {
                    mCheckFirst = true;
                    // Spinner indices are turned into values through the S tables. A return of 0
                    // means started; any other code is turned into an error message.
                    int e = mAs.RecordStart(null,
                            mFtype, S.gSampleRate[mSamplerate], S.gBitRate[mBitrate], S.gQualityIdx[mQuality]);
                    if (e == 0) {
                        S.KeepScreen(this, true);
                        setSpinnerEnable();
                        // Forces the next poll to redraw the time text.
                        mPrevTime = -1;
                    } else {
                        S.AlearMessage(this, R.string.dialog_error, S.ErrorCodeToId(e));
                    }
                }
            }
        }

        // Pause works only while recording. After the call, the button and record image follow
        // AudioService.mRecordPause.
        if (mButtonPause == v) {
            if (S.gIsRecording) {
                mAs.RecordPause();
                mButtonPause.setSelected(AudioService.mRecordPause);
                mButtonRecord.setImageResource((AudioService.mRecordPause) ? R.drawable.ib_record5 : R.drawable.ib_record3);
            }
        }
    }

    /**
     * Opens AtrActivity and finishes this one, using the right-in and right-out transition.
     */
    private void GoBackList() {
        startActivity(new Intent(RecordingActivity.this, AtrActivity.class));
        finish();
        overridePendingTransition(R.anim.rightin, R.anim.rightout);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Every back key down, repeats aside, flips mBK, and the release navigates only
                // when mBK is 1. A down this activity didn't see leaves the key to the default
                // handling.
                if (event.getRepeatCount() == 0)
                    mBK = 1 - mBK;
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Consumes the release and resets the phase, so the next press starts again from
                // 0.
                if (mBK == 1) {
                    mBK = 0;
                    GoBackList();
                    return true;
                }
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The item ids 1 to 4 added here are the cases handled in onOptionsItemSelected.
        menu.add(0, 1, 0, R.string.menu_timer).setIcon(android.R.drawable.ic_menu_recent_history);
        menu.add(0, 2, 0, R.string.menu_filter).setIcon(android.R.drawable.ic_menu_manage);
        menu.add(0, 3, 0, R.string.menu_option).setIcon(android.R.drawable.ic_menu_preferences);
        menu.add(0, 4, 0, R.string.menu_info).setIcon(android.R.drawable.ic_menu_info_details);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        // Home leaves the screen the same way the back key does. Unknown ids return false.
        switch (item.getItemId()) {
            case android.R.id.home:
                GoBackList();
                return true;
            case 4:
                S.AboutDialog(this);
                return true;
            case 3:
                startActivity(new Intent(this, Preferences.class));
                return true;
            case 2:
                if (mFtype < 1) {
                    Toast.makeText(this, R.string.msg_nofilter_msg, Toast.LENGTH_SHORT).show();
                } else {
                    FilterDialog();
                }
                return true;
            case 1:
                TimerDialog();
                return true;
        }
        return false;
    }

    /**
     * The picker shows gTimerTime as hours and minutes, so 90 appears as 1:30. Nothing is saved
     * unless OK is pressed; cancel keeps the old values.
     */
    private void TimerDialog() {
        View v = LayoutInflater.from(RecordingActivity.this).inflate(R.layout.dialog_timer, null);

        final TimePicker tPicker = (TimePicker) v.findViewById(R.id.timer_picker);
        final Spinner cUsing = (Spinner) v.findViewById(R.id.timer_using);

        tPicker.setIs24HourView(true);
        tPicker.setCurrentHour(S.gTimerTime / 60);
        tPicker.setCurrentMinute(S.gTimerTime % 60);
        tPicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
        // Starts true, so only a selection of option 0 changes the state on the first callback and
        // fades the picker from full to half alpha.
        mTimerUsing = true;

        cUsing.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (mTimerUsing == (position != 0)) {
                    return;
                } else {
                    mTimerUsing = position != 0;
                }
                AlphaAnimation a = new AlphaAnimation((mTimerUsing ? 0.5f : 1), (mTimerUsing ? 1 : 0.5f));
                a.setDuration(500);
                a.setFillAfter(true);
                tPicker.startAnimation(a);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        cUsing.setSelection(S.gTimerUsing);

        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(R.string.menu_timer).setView(v)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int id) {
                        // Hours times 60 plus minutes, so 2:15 gives 135.
                        S.gTimerTime = tPicker.getCurrentHour() * 60 + tPicker.getCurrentMinute();
                        S.SetIntPreference(mPref, "PREF_TIMER_TIME", S.gTimerTime);
                        S.gTimerUsing = cUsing.getSelectedItemPosition();
                        S.SetIntPreference(mPref, "PREF_TIMER_USING", S.gTimerUsing);
                        SetTimerText();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }


    /**
     * Volume and silence trim changes go into S fields right away as the controls move. The
     * backups put them back on the cancel button or when the dialog is cancelled. OK saves every
     * setting and updates the filter labels.
     */
    private void FilterDialog() {
        View v = LayoutInflater.from(RecordingActivity.this).inflate(R.layout.dialog_filter, null);
        final Spinner filterPreset = (Spinner) v.findViewById(R.id.filter_preset);
        final Spinner agcPreset = (Spinner) v.findViewById(R.id.agc_preset);
        final CheckBox cMonitor = (CheckBox) v.findViewById(R.id.monitor_using);
        final TextView volume_text = (TextView) v.findViewById(R.id.volume_text);
        final SeekBar volume_seekbar = (SeekBar) v.findViewById(R.id.volume_seekbar);
        mSilenceCheckBox = (CheckBox) v.findViewById(R.id.silence_trim);
        filterPreset.setSelection(S.gFilterPreset);
        agcPreset.setSelection(S.gAgcPreset);
        cMonitor.setChecked(S.gMonitorUsing);
        cMonitor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Toast.makeText(mContext, S.gFastMonitoring ? R.string.msg_fast_monitor : R.string.msg_monitor, Toast.LENGTH_LONG).show();
                }
            }
        });

        mSilenceCheckBox.setChecked(S.gRecSilenceTrim);
        // On ACTION_UP the touch is consumed and the silence dialog opens instead of the box
        // toggling itself. That dialog then sets the check state.
        mSilenceCheckBox.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    SilenceLevelDialog();
                    return true;
                } else {
                    return false;
                }
            }
        });
        // Captured before any edit, so both cancel paths can restore the values from when the
        // dialog opened.
        final int cBackupRV = S.gRecordingVolume;
        final boolean cBackupST = S.gRecSilenceTrim;
        final int cBackupSD = S.gRecSilenceDB;
        final String volumeFormat = mRes.getString(R.string.msg_record_volume) + " %+ddB";
        // Red when the gain is not zero, gray when it is zero; the seekbar listener uses the same
        // rule.
        int color = (S.gRecordingVolume != 0 ? 0xFFFF0000 : 0xFF888888);

        volume_text.setText(String.format(volumeFormat, S.gRecordingVolume));
        volume_text.setTextColor(color);

        // Progress 10..12 maps to 0 dB; below and above map to negative and positive gain
        volume_seekbar.setMax(37);
        // -3 dB sets progress 7, 0 sets 11 and +5 sets 17. The range 0..37 covers -10 to +25 dB.
        volume_seekbar.setProgress(S.gRecordingVolume < 0 ? S.gRecordingVolume + 10
                : (S.gRecordingVolume > 0 ? S.gRecordingVolume + 12 : 11));
        volume_seekbar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        volume_seekbar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        volume_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Inverse of the mapping above: progress 7 gives -3 and 17 gives +5.
                S.gRecordingVolume = ((progress < 10) ? progress - 10 : ((12 < progress) ? progress - 12 : 0));
                int color = (S.gRecordingVolume != 0 ? 0xFFFF0000 : 0xFF888888);
                volume_seekbar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                volume_seekbar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                volume_text.setText(String.format(volumeFormat, S.gRecordingVolume));
                volume_text.setTextColor(color);
            }

            public void onStartTrackingTouch(SeekBar s) {
            }

            public void onStopTrackingTouch(SeekBar s) {
            }
        });

        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(R.string.fa_preset).setView(v)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int id) {
                        S.gFilterPreset = filterPreset.getSelectedItemPosition();
                        S.SetIntPreference(mPref, "PREF_FILTER_PRESET", S.gFilterPreset);
                        S.gAgcPreset = agcPreset.getSelectedItemPosition();
                        S.SetIntPreference(mPref, "PREF_AGC_PRESET", S.gAgcPreset);
                        S.gMonitorUsing = cMonitor.isChecked();
                        S.SetBooleanPreference(mPref, "PREF_MONITOR_USING", S.gMonitorUsing);
                        // The silence values were already set in S by SilenceLevelDialog, so here
                        // they are only saved.
                        S.SetBooleanPreference(mPref, "PREF_SILENCE_TRIM", S.gRecSilenceTrim);
                        S.SetIntPreference(mPref, "PREF_SILENCE_DB", S.gRecSilenceDB);
                        S.SetIntPreference(mPref, "PREF_RECORDING_VOLUME", S.gRecordingVolume);
                        SetFilterText();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int id) {
                        S.gRecordingVolume = cBackupRV;
                        S.gRecSilenceTrim = cBackupST;
                        S.SetRecSilenceDB(cBackupSD);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface d) {
                        S.gRecordingVolume = cBackupRV;
                        S.gRecSilenceTrim = cBackupST;
                        S.SetRecSilenceDB(cBackupSD);
                    }
                })
                .show();
    }


    /**
     * Turns trim on at once. The seekbar's 0..60 maps to 20..80 dB through
     * S.SetRecSilenceDB(progress + 20), and the label then reads S.gRecSilenceDB. OK keeps trim on
     * and ticks the box. Cancel or dismissal turns it off and unticks it, while the chosen dB
     * stays in S.
     */
    private void SilenceLevelDialog() {
        S.gRecSilenceTrim = true;
        View v = LayoutInflater.from(RecordingActivity.this).inflate(R.layout.dialog_seekbar, null);
        TextView text1 = (TextView) v.findViewById(R.id.seekbar_text1);
        text1.setText(R.string.silence_trim_msg);
        final TextView text2 = (TextView) v.findViewById(R.id.seekbar_text2);
        text2.setText(GetTrimDbString(S.gRecSilenceDB));
        SeekBar seekBar = (SeekBar) v.findViewById(R.id.seekbar_seekbar);
        seekBar.setMax(60);
        // A saved 40 dB puts the bar at progress 20.
        seekBar.setProgress(S.gRecSilenceDB - 20);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                S.SetRecSilenceDB(progress + 20);
                text2.setText(GetTrimDbString(S.gRecSilenceDB));
            }

            public void onStartTrackingTouch(SeekBar s) {
            }

            public void onStopTrackingTouch(SeekBar s) {
            }
        });

        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(R.string.silence_trim).setView(v)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int id) {
                        S.gRecSilenceTrim = true;
                        mSilenceCheckBox.setChecked(true);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int id) {
                        S.gRecSilenceTrim = false;
                        mSilenceCheckBox.setChecked(false);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface d) {
                        S.gRecSilenceTrim = false;
                        mSilenceCheckBox.setChecked(false);
                    }
                })
                .show();
    }

    /**
     * Rebuilds the whole screen: orientation, locale, layout, colours and timer text. onResume
     * also calls it when S.gLanguage differs from the language saved here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        mOrientation = S.SetOrientation(this, mOrientation);
        mLanguage = S.gLanguage;
        // The locale is set before SetView, so the views inflated next use it.
        S.SetLocale(mRes);
        super.onConfigurationChanged(newConfig);
        SetView();
        SetColor();
        SetTimerText();
        // The new time view is empty, so the next poll must write the text.
        mPrevTime = -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // S preferences are loaded before anything here reads S fields.
        S.GetPreference(this);

        mOrientation = S.SetOrientation(this, mOrientation);
        mContext = this;

        mPref = PreferenceManager.getDefaultSharedPreferences(this);

        if (AudioService.mInst == null) {
            startService(new Intent(this, AudioService.class));
        }
        // The poll loop will not start the service until after the first onPause.
        gNeedRun = false;
        // The audio format check runs before SetView, because populateSpinner reads
        // S.gValidSampleRate.
        if (!S.gIsValidSampleRate) {
            S.CheckAudioFormat();
        }
        mLanguage = S.gLanguage;
        mRes = getResources();
        S.SetLocale(mRes);
        SetView();
    }

    /**
     * A file type change is saved, the labels are updated and the lite dialog or 3gp toast is
     * shown. Button states and the bitrate list are always refreshed, because the allowed bitrates
     * depend on the file type.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        if (parent == mSpinnerFtype) {
            if (mFtype != position) {
                mFtype = position;
                S.SetIntPreference(mPref, "PREF_FTYPE", mFtype);
                SetLiteText();
                SetFilterText();
                if (S.LITE && 1 < mFtype) {
                    S.AboutLite(mContext);
                } else if (mFtype == 0) {
                    Toast.makeText(mContext, R.string.msg_3gp_pause, Toast.LENGTH_SHORT).show();
                }
            }
            setSpinnerEnable();
            resetSpinnerSampleRate();
        } else if (parent == mSpinnerPreset) {
            // The position is turned into a preset index through PresetLink. resetSpinnerPreset
            // then works out rate, bitrate and quality again.
            if (mPreset != PresetLink[position]) {
                mPreset = PresetLink[position];

                S.SetIntPreference(mPref, "PREF_PRESET", mPreset);
            }
            setSpinnerEnable();
            resetSpinnerPreset();
        } else if (parent == mSpinnerHz) {
            // The position is turned into a rate index through SampleRateLink, saved only for the
            // manual preset, and the bitrate list is rebuilt for the new rate.
            if (mSamplerate != SampleRateLink[position]) {
                mSamplerate = SampleRateLink[position];
                if (mPreset == 0) {
                    S.SetIntPreference(mPref, "PREF_SAMPLERATE", mSamplerate);
                }
            }
            resetSpinnerSampleRate();
        } else if (parent == mSpinnerBrate) {
            // Bitrate and quality positions equal their indices and are saved only for the manual
            // preset.
            if (mBitrate != position) {
                mBitrate = position;
                if (mPreset == 0) {
                    S.SetIntPreference(mPref, "PREF_BITRATE", mBitrate);
                }
            }
        } else if (parent == mSpinnerQuality) {
            if (mQuality != position) {
                mQuality = position;
                if (mPreset == 0) {
                    S.SetIntPreference(mPref, "PREF_QUALITY", mQuality);
                }
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    protected void onPause() {
        // Allows the poll loop to restart the service once polling resumes.
        gNeedRun = true;
        if (S.gIsRecording) {
            mAs = AudioService.mInst;
            if (mAs != null) {
                // While recording, the service gets CheckRecordingStopLast and the screen keep-on
                // is released.
                mAs.CheckRecordingStopLast();
            }
            S.KeepScreen(this, false);
        }
        // Removes the pending poll, so no poll runs while the activity is paused.
        gHandler.removeCallbacks(gRunnable);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // A language change made elsewhere rebuilds the views before they are refreshed below.
        if (!S.gLanguage.equals(mLanguage)) {
            onConfigurationChanged(mRes.getConfiguration());
        }
        mOrientation = S.SetOrientation(this, mOrientation);
        SetColor();
        populateSpinner();
        mPrevTime = -1;
        if (S.gIsRecording) {
            S.KeepScreen(this, true);
        }
        setSpinnerEnable();
        SetLiteText();
        SetFilterText();
        SetTimerText();
        if (AudioService.mInst != null) {
            // Reads the level once before polling starts and ignores the result.
            AudioService.mInst.RecordGetMaxAmplitude();
        }
        // Starts polling almost at once; each run then schedules the next.
        gHandler.postDelayed(gRunnable, 1);
        S.AutoRestore(this, null);
        super.onResume();
    }

}
