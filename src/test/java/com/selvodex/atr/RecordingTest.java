/*
 * Drives recording under Robolectric from the recording screen, the file list and AudioService
 * directly. screen() stores format and preset preferences and builds a fresh RecordingActivity;
 * record() and stop() then tap the record button and wait on the service until the file appears
 * under the name it chose. Taken files are decoded by extension and measured for length, tone and
 * peak, and the tests also change filter, timer and silence settings through their dialogs. Others
 * call RecordStart, RecordAppend and RecordGetState to check each negative result code and the
 * state sequence 0, 1, 2, then a code read once.
 */
package com.selvodex.atr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.preference.Preference;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;

/** Recording through AudioService, from the recording screen and from the list. */
public class RecordingTest extends AppTest {
	/**
	 * Every take here is recorded at this rate, so a second of audio is 8000 samples.
	 */
	static final int RATE = 8000;

	/**
	 * Read from the static field on each call, so it follows whichever service instance is
	 * current.
	 */
	AudioService as() {
		return AudioService.mInst;
	}

	/** The recording screen with the custom preset at 8000 Hz, 32 kbit/s, and type ftype. */
	RecordingActivity screen(int ftype) {
		// Type 0 records 3gp through MediaRecorder, types 1 to 3 wav, ogg and mp3; reload() comes
		// after the commit so the new values are picked up.
		pref.edit().putInt("PREF_FTYPE", ftype).putInt("PREF_PRESET", 0).putInt("PREF_SAMPLERATE", 0)
				.putInt("PREF_BITRATE", 0).putInt("PREF_QUALITY", 1).commit();
		reload();
		RecordingActivity r = Robolectric.buildActivity(RecordingActivity.class).setup().get();
		idle(300);
		return r;
	}

	/** Records from the screen for about ms of real time; the file it saved (auto save on). */
	File record(RecordingActivity r, long ms) throws Exception {
		// A take is running once the global flag is set and the pause button is enabled.
		tap(r.findViewById(R.id.record_button));
		assertTrue(S.gIsRecording);
		assertTrue(r.findViewById(R.id.record_pause_button).isEnabled());
		waitFor(() -> as().RecordGetMsec() >= ms);
		return stop(r);
	}

	/** Stops from the screen and waits for the take to be saved under its default name. */
	File stop(RecordingActivity r) throws Exception {
		tap(r.findViewById(R.id.record_button));
		// Waits for both the flag and the file, since the file is written after recording stops.
		waitFor(() -> !S.gIsRecording && new File(dir, AudioService.mFileName + "." + AudioService.mFileExt).isFile());
		return new File(dir, AudioService.mFileName + "." + AudioService.mFileExt);
	}

	short[] decoded(File f) {
		String n = f.getName();
		// The decoder is chosen from the file ending alone; any name ending in neither wav nor ogg
		// is read as mp3.
		return decode(n.endsWith("wav") ? new WavFileIO() : n.endsWith("ogg") ? new OggFileIO() : new Mp3FileIO(), f);
	}

	@Test
	public void recordsWavOggAndMp3FromTheScreenAndSavesThem() throws Exception {
		for (int type = 1; type <= 3; type++) {
			RecordingActivity r = screen(type);
			File f = record(r, 1500);
			assertTrue(f.getName(), f.isFile());
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.statusbar_recording_done)));
			short[] pcm = decoded(f);
			// 1.5 s at 8000 Hz is 12000 samples, allowed 3200 either way for start and stop
			// timing.
			assertEquals(RATE * 1.5, pcm.length, RATE * 0.4);
			assertEquals(1000, hz(pcm, RATE / 2, RATE, RATE), 10);
		}
	}

	@Test
	public void metersMoveAndPauseIsLeftOutOfTheFile() throws Exception {
		RecordingActivity r = screen(1);
		tap(r.findViewById(R.id.record_button));
		waitFor(() -> as().RecordGetMsec() >= 1200);
		// Over 1200 ms the time shown must read one whole second.
		assertEquals("00:00:01", ((TextView) r.findViewById(R.id.text_record_time)).getText().toString());
		assertTrue(RecordingActivity.mMaxAmp > 4000);
		assertTrue(RecordingActivity.mMaxBufN >= 0);
		tap(r.findViewById(R.id.record_pause_button));
		assertEquals(2, as().RecordGetState());
		// While paused, the time must not move by more than 50 ms over a second.
		int t = as().RecordGetMsec();
		Thread.sleep(1000);
		assertEquals(t, as().RecordGetMsec(), 50);
		tap(r.findViewById(R.id.record_pause_button));
		waitFor(() -> as().RecordGetMsec() >= t + 500);
		// The pause is left out, so the length follows the recorded time: with t = 1250, 1750 ms
		// gives 14000 samples, within 2400.
		assertEquals((t + 500) * RATE / 1000.0, decoded(stop(r)).length, RATE * 0.3);
	}

	@Test
	public void withoutAutoSaveStopOffersTheNameDialog() throws Exception {
		pref.edit().putBoolean("PREF_AUTO_SAVE", false).commit();
		RecordingActivity r = screen(1);
		tap(r.findViewById(R.id.record_button));
		waitFor(() -> as().RecordGetMsec() >= 500);
		tap(r.findViewById(R.id.record_button));
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(app.getString(R.string.dialog_filename),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// The name typed is saved with the take's extension, here meeting.wav.
		ListScreenTest.answer("meeting");
		assertTrue(new File(dir, "meeting.wav").isFile());
	}

	@Test
	public void threeGpGoesThroughMediaRecorder() throws Exception {
		RecordingActivity r = screen(0);
		tap(r.findViewById(R.id.record_button));
		assertEquals(1, AudioService.mRecordState);
		// mRecorder is private, so it is read by reflection.
		MediaRecorder mr = (MediaRecorder) getField(as(), "mRecorder");
		ShadowMediaRecorder smr = shadowOf(mr);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, smr.getState());
		// A 3gp take is written first to the temporary name gTempFn in dir.
		assertEquals(new File(dir, S.gTempFn).getPath(), smr.getOutputPath());
		assertEquals(MediaRecorder.OutputFormat.THREE_GPP, smr.getOutputFormat());
		tap(r.findViewById(R.id.record_button));
		assertFalse(S.gIsRecording);
		assertEquals("3gp", AudioService.mFileExt);
		assertNotNull(AudioService.mFileName);
	}

	/** Waits for the end of the recording; the code it ended with. */
	int endCode() throws Exception {
		// An array holds the last code, since the lambda cannot assign a local variable.
		int[] code = new int[1];
		// Polls until RecordGetState returns a negative end code and returns that code.
		waitFor(() -> (code[0] = as().RecordGetState()) < 0);
		return code[0];
	}

	static Object getField(Object o, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, not its superclasses, and throws
		// if no such field exists there.
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Sets the filter dialog as asked and records a second of the microphone. */
	short[] filtered(int preset, int agc, int volume, boolean monitor) throws Exception {
		RecordingActivity r = screen(1);
		// view_right opens the filter dialog, whose OK button stores all four choices.
		tap(r.findViewById(R.id.view_right));
		android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) d.findViewById(R.id.filter_preset)).setSelection(preset);
		((Spinner) d.findViewById(R.id.agc_preset)).setSelection(agc);
		((SeekBar) d.findViewById(R.id.volume_seekbar)).setProgress(volume + 12);
		((CheckBox) d.findViewById(R.id.monitor_using)).setChecked(monitor);
		tap(d.getButton(DialogInterface.BUTTON_POSITIVE));
		idle(100);
		// Reset before the take, so written counts only what the monitor played during it.
		PacedAudioTrack.written = 0;
		return decoded(record(r, 1000));
	}

	@Test
	public void filterDialogChangesWhatIsWritten() throws Exception {
		int plain = peak(filtered(0, 0, 0, false), RATE / 2, RATE);
		// Without monitoring, no samples go to the audio track.
		assertEquals(0, PacedAudioTrack.written);
		// +6 dB should about double the peak, 2.0 within 0.15, and monitoring must write over RATE
		// / 2 = 4000 samples.
		assertEquals(2.0, peak(filtered(0, 0, 6, true), RATE / 2, RATE) / (double) plain, 0.15);
		assertEquals(6, pref.getInt("PREF_RECORDING_VOLUME", 0));
		assertTrue(PacedAudioTrack.written > RATE / 2);
		// a 3 kHz tone through the high cut at 200 Hz
		micHz = 3000;
		// Filter preset 2 with a width of 200 must cut a 3000 Hz tone below a fifth of the plain
		// peak.
		pref.edit().putInt("I_PREF_FILTER_W", 200).commit();
		S.gFilterW = 200;
		assertTrue(peak(filtered(2, 0, 0, false), RATE / 2, RATE) < plain / 5);
		// a quiet tone raised by the AGC towards -12 dB
		micHz = 1000;
		micAmp = 1000;
		// With a quiet input of 1000, AGC preset 3 at speed 3 must lift the peak past 4000.
		pref.edit().putString("PREF_AGC_SPEED", "3").commit();
		reload();
		assertTrue(peak(filtered(0, 3, 0, false), RATE / 2, RATE) > 4000);
		assertEquals(3, pref.getInt("PREF_AGC_PRESET", 0));
	}

	@Test
	public void silenceTrimLeavesQuietBlocksOut() throws Exception {
		RecordingActivity r = screen(1);
		// The filter dialog's silence box opens the silence level dialog, whose OK turns trim on.
		tap(r.findViewById(R.id.view_right));
		android.app.AlertDialog filter = ShadowAlertDialog.getLatestAlertDialog();
		CheckBox trim = filter.findViewById(R.id.silence_trim);
		// A touch-up event on the box is what opens the silence level dialog.
		trim.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals(app.getString(R.string.silence_trim),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		ok();
		assertTrue(trim.isChecked());
		tap(filter.getButton(DialogInterface.BUTTON_POSITIVE));
		idle(100);
		assertTrue(pref.getBoolean("PREF_SILENCE_TRIM", false));
		tap(r.findViewById(R.id.record_button));
		waitFor(() -> as().RecordGetMsec() >= 500);
		// With the input silent, time stops growing, so after a second it is still under 800 ms,
		// since only about 500 ms had been recorded.
		micAmp = 0;
		Thread.sleep(1000);
		int t = as().RecordGetMsec();
		assertTrue(t < 800);
		micAmp = 8000;
		waitFor(() -> as().RecordGetMsec() >= t + 500);
		// Only the sounding parts are kept: for t = 700, 1200 ms gives 9600 samples within 1600.
		assertEquals((t + 500) * RATE / 1000.0, decoded(stop(r)).length, RATE * 0.2);
	}

	@Test
	public void timerStopsOrPausesAfterItsTime() throws Exception {
		// micSpeedup is raised first, so a one-minute timer is reached without a minute of test
		// time.
		micSpeedup = 30;
		RecordingActivity r = screen(1);
		timer(r, 1);
		tap(r.findViewById(R.id.record_button));
		waitFor(() -> !S.gIsRecording && new File(dir, AudioService.mFileName + ".wav").isFile());
		// With stop after one minute, the file holds 60 * 8000 = 480000 samples, within 800.
		assertEquals(60 * RATE, decoded(new File(dir, AudioService.mFileName + ".wav")).length, RATE / 10);

		timer(r, 2);
		tap(r.findViewById(R.id.record_button));
		// With pause after one minute, the take pauses at 60 seconds, and the last tap ends it.
		waitFor(() -> AudioService.mRecordPause);
		assertEquals(60, as().RecordGetTime());
		tap(r.findViewById(R.id.record_button));
	}

	/** Sets the timer dialog to one minute, stop (1) or pause (2) after it. */
	static void timer(RecordingActivity r, int using) {
		tap(r.findViewById(R.id.view_left));
		android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		android.widget.TimePicker t = d.findViewById(R.id.timer_picker);
		// Zero hours and one minute give a timer time of 1.
		t.setCurrentHour(0);
		t.setCurrentMinute(1);
		((Spinner) d.findViewById(R.id.timer_using)).setSelection(using);
		ok();
		assertEquals(using, S.gTimerUsing);
		assertEquals(1, S.gTimerTime);
	}

	static void ok() {
		tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		idle(100);
	}

	@Test
	public void listRecordButtonStartsAndStopsWithoutTheScreen() throws Exception {
		// Preset 4 is committed and reloaded before the list screen is built.
		pref.edit().putInt("PREF_FTYPE", 1).putInt("PREF_PRESET", 4).commit();
		reload();
		AtrActivity a = Robolectric.buildActivity(AtrActivity.class).setup().get();
		idle(300);
		tap(a.findViewById(R.id.recording_button_rec));
		deliver();
		// Started from the list, the service reports record state 2.
		assertEquals(2, AudioService.mRecordState);
		waitFor(() -> as().RecordGetMsec() >= 1000);
		tap(a.findViewById(R.id.recording_button_rec));
		deliver();
		// The new take appears as the only list entry, with a .wav name also shown in the toast.
		waitFor(() -> AtrActivity.mFiles.size() == 1);
		assertTrue(AtrActivity.mFiles.get(0).name.endsWith(".wav"));
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(AtrActivity.mFiles.get(0).name));
	}

	@Test
	public void listRecordEntryAppendsToWavAndMp3() throws Exception {
		File w = wav(new File(dir, "a.wav"), RATE, 1, tone(RATE, 1000, 8000, RATE * 2));
		File m = encode(new Mp3FileIO(), new File(dir, "b.mp3"), RATE, 32, tone(RATE, 1000, 8000, RATE * 2));
		AtrActivity a = Robolectric.buildActivity(AtrActivity.class).setup().get();
		idle(300);
		ListView list = (ListView) a.findViewById(R.id.filelist);
		for (int i = 0; i < 2; i++) {
			File f = i == 0 ? w : m;
			long before = f.length();
			// Item 6 of the long-press menu starts a recording appended to that row's file; i = 0
			// is the wav, i = 1 the mp3.
			list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6);
			deliver();
			assertEquals(2, AudioService.mRecordState);
			waitFor(() -> as().RecordGetMsec() >= 1000);
			// Record length 3 is the file's 2 seconds plus the new take.
			assertEquals(3, as().GetRecordLength());
			tap(a.findViewById(R.id.recording_button_rec));
			deliver();
			// The toast names the file once the append is done; it is then reset so the next pass
			// waits for its own.
			waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().endsWith(f.getName()));
			ShadowToast.reset();
			assertTrue(f.length() > before);
			assertEquals(f.getName(), 3, i == 0 ? WavFileIO.GetTime(f) : Mp3FileIO.GetTime(f), 1);
		}
		// The appended mp3 decodes to about 3 seconds, 24000 samples within 4000.
		assertEquals(RATE * 3, decoded(m).length, RATE / 2);
	}

	@Test
	public void refusalsShowTheirMessages() throws Exception {
		RecordingActivity r = screen(1);
		// While a conversion is running, the screen shows msg_convert_now and RecordStart returns
		// -101.
		S.gIsConverting = true;
		tap(r.findViewById(R.id.record_button));
		assertEquals(app.getString(R.string.msg_convert_now),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(-101, as().RecordStart(null, 1, RATE, 32, 5));
		S.gIsConverting = false;
		// A rate of 1000 is refused with -111.
		assertEquals(-111, as().RecordStart(null, 1, 1000, 32, 5));
		File file = new File(dir, "file");
		file.createNewFile();
		// With gOrgPath pointing at a plain file, the start is refused with the ec102 message and
		// nothing records.
		S.gOrgPath = file.getPath();
		tap(r.findViewById(R.id.record_button));
		assertEquals(app.getString(R.string.ec102),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(S.gIsRecording);
	}

	@Test
	public void stateCodesEndOnceWithTheirCode() throws Exception {
		assertEquals(0, as().RecordGetState());
		assertEquals(0, as().RecordStart(null, 1, RATE, 32, 5));
		// Start returns 0 at once; state 1 is read only after the worker thread reports itself
		// running.
		waitFor(() -> AudioService.mThreadState == 1);
		assertEquals(1, as().RecordGetState());
		as().RecordPause();
		assertEquals(2, as().RecordGetState());
		as().RecordStop();
		// After a stop, the first read gives -1 and the next read 0.
		assertEquals(-1, endCode());
		assertEquals(0, as().RecordGetState());
	}

	@Test
	public void aFullBufferDropsTheOldestOrEndsTheRecording() throws Exception {
		micSpeedup = 1000;
		// Dropping the oldest data is allowed here, so the 48000 Hz take keeps running.
		pref.edit().putBoolean("PREF_BUFFER_OVERFLOW", true).putBoolean("PREF_EXTENDED_BUFF3", false).commit();
		reload();
		S.gRecordingVolume = 25;
		// After 1.5 s the state must still be 1, running.
		assertEquals(0, as().RecordStart(null, 3, 48000, 320, 2));
		Thread.sleep(1500);
		assertEquals(1, as().RecordGetState());
		as().RecordStop();
		assertEquals(-1, endCode());
		// With the overflow option off, the same start ends by itself with -201.
		S.gBufferOverflow = false;
		assertEquals(0, as().RecordStart(null, 3, 48000, 320, 2));
		assertEquals(-201, endCode());
	}

	@Test
	public void appendChecksTheFile() throws Exception {
		// -303 for an ogg, -308 for a missing file, -305 for an empty wav, -306 for stereo and
		// -304 for 16000 Hz; none of these starts a recording.
		assertEquals(-303, as().RecordAppend(new File(dir, "a.ogg").getPath()));
		assertEquals(-308, as().RecordAppend(new File(dir, "none.wav").getPath()));
		File junk = new File(dir, "junk.wav");
		junk.createNewFile();
		assertEquals(-305, as().RecordAppend(junk.getPath()));
		assertEquals(-306, as().RecordAppend(wav(new File(dir, "st.wav"), RATE, 2, new short[100]).getPath()));
		assertEquals(-304, as().RecordAppend(wav(new File(dir, "r.wav"), 16000, 1, new short[100]).getPath()));
		assertFalse(S.gIsRecording);
	}

	@Test
	public void anInterruptedRecordingIsOfferedForRestore() throws Exception {
		// A wav left under gTempFn stands for an interrupted take.
		File temp = wav(new File(dir, S.gTempFn), RATE, 1, tone(RATE, 1000, 8000, RATE));
		Preferences p = Robolectric.buildActivity(Preferences.class).setup().get();
		Preference restore = p.findPreference("PREF_FILE_RESTORE");
		assertTrue(restore.isEnabled());
		assertTrue(restore.getSummary().toString().startsWith("Find: wav"));
		// performClick(PreferenceScreen) is not public, so it is called by reflection.
		Method click = Preference.class.getDeclaredMethod("performClick", android.preference.PreferenceScreen.class);
		click.setAccessible(true);
		click.invoke(restore, p.getPreferenceScreen());
		ListScreenTest.answer("restored");
		// Saving under "restored" writes restored.wav and removes the temporary file.
		assertTrue(new File(dir, "restored.wav").isFile());
		assertFalse(temp.exists());

		// With a new temporary file, opening the recording screen offers the restore dialog by
		// itself.
		wav(temp, RATE, 1, tone(RATE, 1000, 8000, RATE));
		screen(1);
		assertEquals(app.getString(R.string.pref_restore_file_summary),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ListScreenTest.answer("again");
		assertTrue(new File(dir, "again.wav").isFile());
		// The restored file must hold data, not just exist.
		assertNotEquals(0, new File(dir, "again.wav").length());
	}
}
