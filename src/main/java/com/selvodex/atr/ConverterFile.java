/*
 * Checks that a recording in the work folder is mono and measures its length, then lets the user
 * pick output type, bit rate, quality and the filter and AGC presets, and encodes it on a worker
 * thread into a temporary file. ConverterDialog opens the source once to read its header, fills
 * the spinners, and on OK saves the choices and starts threadConvert. The worker copies PCM blocks
 * into an OggFileIO or Mp3FileIO writer while mConvertState stays 1, posting progress to the UI
 * thread. Cancelling sets the state to 2, which ends the loop. The temporary file is deleted
 * unless the run ends in state 4.
 */
package com.selvodex.atr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioFormat;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

/**
 * Shows the convert dialog for one recording and runs the conversion on a worker thread.
 * mConvertState carries the state: 0 idle, negative error codes, 1 running, 2 cancel requested, 3
 * cancelled, 4 finished, 5 write failure.
 */
public class ConverterFile {

	/**
	 * Activity from the latest ConverterDialog call; the worker posts its UI tasks through it.
	 */
	private Activity mContext;
	private SharedPreferences prefs;
	Resources mRes;

	/**
	 * Read by the worker loop and written both by the worker and by dialog callbacks on the UI
	 * thread.
	 */
	public int  mConvertState = 0;
	/**
	 * File name relative to S.gWorkPath, opened once by the dialog and again by the worker.
	 */
	private String mOrgFn;
	private int mSampleRate;
	/**
	 * Recording length in whole seconds, used both for the info text and as the progress maximum.
	 */
	private int mWavTime;
	/**
	 * 0 selects OggFileIO and any other value Mp3FileIO; the quality spinner is enabled only at 1.
	 */
	public int mFtype;
	private int mBrate;
	private int mQuality;

	/**
	 * Returns early with mConvertState at -604 and no dialog shown when the file can't be opened or
	 * fails the channel check, so callers should check it after the call.
	 */
	public void ConverterDialog(Activity context, String fn)
	{
		// Reset on each call so a state left by an earlier conversion does not leak into this one.
		mContext = context;
		mOrgFn = fn;
		mConvertState = 0;

		mRes = mContext.getResources();
		prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

		LayoutInflater inflater = LayoutInflater.from(mContext);
		View layout = inflater.inflate(R.layout.dialog_convert, null);

		TextView filename = (TextView)layout.findViewById(R.id.convert_filename);
		TextView fileinfo = (TextView)layout.findViewById(R.id.convert_fileinfo);
		final Spinner filter_preset = (Spinner)layout.findViewById(R.id.convert_filter_preset);
		final Spinner agc_preset = (Spinner)layout.findViewById(R.id.convert_agc_preset);
		final Spinner ftype = (Spinner)layout.findViewById(R.id.convert_ftype);
		final Spinner brate = (Spinner)layout.findViewById(R.id.convert_brate);
		final Spinner quality = (Spinner)layout.findViewById(R.id.convert_quality);

		mFtype = S.GetIntPreference(prefs, "CONVERT_FTYPE", 1, 0, 1);
		mBrate = S.GetIntPreference(prefs, "CONVERT_BRATE", 1, 0, 4);
		mQuality = S.GetIntPreference(prefs, "CONVERT_QUALITY", 2, 0, 3);

		filename.setText(mOrgFn);

		{
			WavFileIO wfile = new WavFileIO();
			boolean result = wfile.OpenFile(S.gWorkPath + "/" + mOrgFn);
			if (result == true) {
				// The header is read on open, so channel config, rate and data length stay usable
				// after the close.
				wfile.CloseFile();
				// only mono recordings can be converted
				if (wfile.mChannelConfig != AudioFormat.CHANNEL_CONFIGURATION_MONO) {
					result = false;
				}
			}
			if (result == false) {
				mConvertState = -604;
				return;
			}
			mSampleRate = wfile.mSampleRate;
			// Assumes 2 bytes per mono sample: 5,292,000 data bytes at 44100 Hz give 60 seconds,
			// and a partial last second is dropped.
			mWavTime = (int)(wfile.mDataLen / (mSampleRate * 2));
			// For 3725 seconds this shows 01:02:05.
			fileinfo.setText("PCM " + mSampleRate + "Hz " +
					String.format("%02d:%02d:%02d", (mWavTime / 3600),
													(mWavTime / 60) % 60,
													mWavTime % 60));
		}

		filter_preset.setSelection(S.gFilterPreset);
		filter_preset.getBackground().setAlpha(0xc0);
		agc_preset.setSelection(S.gAgcPreset);
		agc_preset.getBackground().setAlpha(0xc0);

		ftype.setSelection(mFtype);
		ftype.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Only tracks the type for the quality spinner's state; the OK handler reads the
				// final value again.
				mFtype = position;
				quality.setEnabled(mFtype == 1);
				quality.getBackground().setAlpha((mFtype == 1) ? 0xff : 0x80);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});

		// Sets the initial quality state directly, so it is right before any selection callback
		// arrives.
		quality.setEnabled(mFtype == 1);
		quality.getBackground().setAlpha((mFtype == 1) ? 0xff : 0x80);

		// highest selectable bit rate index depends on the sample rate
		int maxBrate = 0;
		// Takes the index of the last entry equal to the file's rate, or 0 if none match; a file
		// at index 2 gets bit rates 0 to 2.
		for (int j = 0; j < S.gSampleRate.length; ++j) {
			if (S.gSampleRate[j] == mSampleRate) {
				maxBrate = j;
			}
		}
		if (maxBrate >= 3) {
			maxBrate = S.gBitRate.length - 2;
		}
		{
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			for (int j = 0; j <= maxBrate; ++j) {
				adapter.add(String.format("%dkbps", S.gBitRate[j]));
			}
			brate.setAdapter(adapter);
			// Clamps the saved index so setSelection never points past the shortened list.
			if (maxBrate < mBrate) {
				mBrate = maxBrate;
			}
			brate.setSelection(mBrate);
		}
		{
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			for (int j = 0; j < S.gQualityStrId.length; ++j) {
				adapter.add(mRes.getString(S.gQualityStrId[j]));
			}
			quality.setAdapter(adapter);
			quality.setSelection(mQuality);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext, android.R.style.Theme_Material_Dialog_Alert);
		builder.setTitle(R.string.dialog_convert);
		builder.setView(layout);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Reads every spinner here, so the stored values match what the user sees when
				// pressing OK.
				mFtype = ftype.getSelectedItemPosition();
				mBrate = brate.getSelectedItemPosition();
				mQuality = quality.getSelectedItemPosition();
				S.SetIntPreference(prefs, "CONVERT_FTYPE", mFtype);
				S.SetIntPreference(prefs, "CONVERT_BRATE", mBrate);
				S.SetIntPreference(prefs, "CONVERT_QUALITY", mQuality);

				S.gFilterPreset = filter_preset.getSelectedItemPosition();
				S.SetIntPreference(prefs, "PREF_FILTER_PRESET", S.gFilterPreset);

				S.gAgcPreset = agc_preset.getSelectedItemPosition();
				S.SetIntPreference(prefs, "PREF_AGC_PRESET", S.gAgcPreset);

				// Fields are set before start(), so the new thread sees them by the happens-before
				// rule of Thread.start.
				try {
					// If the thread can't be started, the only effect is mConvertState set to -601.
					new Thread(null, threadConvert, "threadConvert").start();
				} catch (Exception e) {
					mConvertState = -601;
				}
			}});
		// Cancel leaves mConvertState at 0, and no worker is started.
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();

		return;
	}

	/**
	 * mSFile, the progress dialog and mRlen live here and are shared between the worker and the
	 * tasks it posts.
	 */
	private Runnable threadConvert = new Runnable() {
		SoundFileIO mSFile;
		ProgressDialog mConvertProgressDialog;
		// Running count in pcm_size units; divided by the sample rate it gives seconds to match
		// the mWavTime maximum.
		int mRlen;

		@Override
		public void run() {
			WavFileIO wfile = new WavFileIO();
			// Opened again because the dialog closed its own handle after reading the header.
			boolean result = wfile.OpenFile(S.gWorkPath + "/" + mOrgFn);
			if (result == false) {
				mConvertState = -604;
				return;
			}
			mSFile = (mFtype == 0) ? new OggFileIO() : new Mp3FileIO();
			// Bit rate and quality values are looked up from the chosen indices; a failure closes
			// the input and ends with -602.
			result = mSFile.CreateFile(S.gOrgPath + "/atr.$$$",
					mSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
					S.gBitRate[mBrate], S.gQualityIdx[mQuality]);
			if (result != true) {
				wfile.CloseFile();
				mSFile = null;
				mConvertState = -602;
				return;
			}

			S.gIsConverting = true;
			mConvertState = 1;

			// The dialog is built on the UI thread, as Android views must be, while the worker
			// carries on.
			mContext.runOnUiThread(new Runnable() {
				public void run() {
					mConvertProgressDialog = new ProgressDialog(mContext);
					mConvertProgressDialog.setTitle(R.string.dialog_convert);
					mConvertProgressDialog.setIndeterminate(false);
					mConvertProgressDialog.setButton(mRes.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							mConvertState = 2;
						}});
					mConvertProgressDialog.setCanceledOnTouchOutside(false);
					mConvertProgressDialog.setCancelable(true);
					mConvertProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							mConvertState = 2;
						}});
					mConvertProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					mConvertProgressDialog.setMax(mWavTime);
					mConvertProgressDialog.setProgress(0);
					mConvertProgressDialog.show();

					S.KeepScreen(mContext, true);
				}});

			// Any exception here, such as when no service instance exists, is ignored so the
			// conversion still runs.
			try {AudioService.mInst.SetStatusbarIcon(AtrActivity.class, R.drawable.icon_convert, R.string.statusbar_converting);
			} catch (Exception e) {}

			// Starts at 0 so free space is checked before the first block is counted.
			int blocksToSdCheck = 0;
			mRlen = 0;
			while (mConvertState == 1) {
				// A new task is posted per block and reads mRlen when it runs, not when it is
				// posted.
				mContext.runOnUiThread(new Runnable() {
					public void run() {
						try {
							// Updates run in the order posted, between the tasks that make and
							// dismiss the dialog.
							mConvertProgressDialog.setProgress(mRlen / mSampleRate);
						} catch (Exception e) {}
					}});
				// False means no more PCM data, which is treated as a normal finish with state 4.
				if (wfile.ReadData(-1) == false) {
					try {AudioService.mInst.SetStatusbarIcon(AtrActivity.class, R.drawable.icon_done, R.string.statusbar_converting_done);
					} catch (Exception e) {}
					mConvertState = 4;
				} else {
					mRlen += wfile.pcm_size;
					// A negative return from WriteData counts as a write failure.
					result = (mSFile.WriteData(wfile.pcm_l, wfile.pcm_size) >= 0) ? true : false;
					if (result) {
						// recheck free storage space every 100 blocks at most
						if (blocksToSdCheck == 0) {
							// A result of 0 means no space and fails the run; a result of 30 means
							// the next check comes after 30 more blocks, capped at 100.
							blocksToSdCheck = S.GetSdFree();
							if (blocksToSdCheck == 0) {
								result = false;
							} else if (blocksToSdCheck > 100) {
								blocksToSdCheck = 100;
							}
						} else {
							--blocksToSdCheck;
						}
					}
	                // A write failure or full storage ends the loop with state 5 and shows the
	                // error text for -603.
	                if (result == false) {
						try {AudioService.mInst.SetStatusbarIcon(AtrActivity.class, R.drawable.icon_err, S.ErrorCodeToId(-603));
						} catch (Exception e) {}
	                	mConvertState = 5;
	                }
				}
			}

			// A cancel request becomes the final cancelled state only once the loop has stopped.
			if (mConvertState == 2) {
				mConvertState = 3;
			}

			// Both files are closed before any delete of the temporary output.
			wfile.CloseFile();
			mSFile.CloseFile();
			mSFile = null;

			// Posted after the task that makes the dialog, so a short run still dismisses it.
			mContext.runOnUiThread(new Runnable() {
				public void run() {
					try {
						mConvertProgressDialog.dismiss();
					} catch (Exception e) {
					}
					mConvertProgressDialog = null;
				}});

			// Any end other than state 4 removes the partial output.
			if (mConvertState != 4) {
				File fp = new File(S.gOrgPath + "/atr.$$$");
				try {
					fp.delete();
				} catch (Exception e) {}
			}
		}
	};

}
