/*
 * Drives playback under Robolectric from the file list, the player screen and AudioService itself.
 * Each test writes test audio at RATE Hz into dir, opens it through PlayingActivity, a list item
 * or onStartCommand, then taps views, dialogs and menu items. It checks the service's state and
 * position, its static repeat fields, the saved preferences and the text and icons on screen. as()
 * reads the static mInst each time, so every check follows whichever service instance the last
 * start left there. Where real playback time matters, tests poll with waitFor and idle rather than
 * asserting at once.
 */
package com.selvodex.atr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Playback through AudioService, from the list screen and the player screen. */
public class PlaybackTest extends AppTest {
	/**
	 * Sample rate of every generated file; 8000 Hz is why the info line reads "8kHz" and why a
	 * second is 8000 samples.
	 */
	static final int RATE = 8000;

	/**
	 * Read afresh on each call rather than cached, since a new start can replace the static
	 * instance.
	 */
	AudioService as() {
		return AudioService.mInst;
	}

	/**
	 * Mono RATE * sec samples in dir under name; for example, 20 seconds is 160000 samples.
	 */
	File wav(String name, int sec) throws Exception {
		return wav(new File(dir, name), RATE, 1, tone(RATE, 1000, 8000, RATE * sec));
	}

	PlayingActivity player(File f) {
		Intent in = new Intent(app, PlayingActivity.class).setData(Uri.parse("file://" + f.getPath()))
				.putExtra("validuri", 73);
		PlayingActivity p = Robolectric.buildActivity(PlayingActivity.class, in).setup().get();
		deliver();
		idle(300);
		return p;
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Presses the given button of the most recent dialog and gives its work 100 ms.
	 */
	static void ok(int button) {
		tap(ShadowAlertDialog.getLatestAlertDialog().getButton(button));
		idle(100);
	}

	/**
	 * The same list row is clicked three times; the service state goes 2, then 3, then 2 again,
	 * and the row icon follows.
	 */
	@Test
	public void tappingAFileIconPlaysPausesAndResumes() throws Exception {
		wav("a.wav", 20);
		AtrActivity a = Robolectric.buildActivity(AtrActivity.class).setup().get();
		idle(300);
		ListView list = (ListView) a.findViewById(R.id.filelist);
		// The view passed in is a fresh adapter view for row 0; position 0 selects a.wav, the only
		// file.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		deliver();
		assertEquals(2, as().PlayGetState());
		// Waits until the list screen has seen the position advance, so the icon is read after an
		// update.
		waitFor(() -> a.mPlayPos > 0);
		ImageView icon = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.fl_icon);
		assertEquals(R.drawable.icon_play_play, shadowOf(icon.getDrawable()).getCreatedFromResId());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals(3, as().PlayGetState());
		// Lets the list refresh before the icon is read again.
		idle(300);
		icon = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.fl_icon);
		assertEquals(R.drawable.icon_play_pause, shadowOf(icon.getDrawable()).getCreatedFromResId());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals(2, as().PlayGetState());
	}

	@Test
	public void playerShowsTheFileAndItsControlsAct() throws Exception {
		PlayingActivity p = player(wav("a.wav", 30));
		assertEquals("a.wav", p.getActionBar().getTitle());
		// Speed, length and sample rate of the 30-second file, before any change.
		assertEquals("100%, 00:00:30, 8kHz", text(p, R.id.play_info1));
		String t0 = text(p, R.id.text_play_time);
		// The time text must change at least once, so playback has moved on before the controls
		// are tried.
		waitFor(() -> !text(p, R.id.text_play_time).equals(t0));

		tap(p.findViewById(R.id.play_button));
		assertEquals(3, as().PlayGetState());
		tap(p.findViewById(R.id.play_button));
		assertEquals(2, as().PlayGetState());
		// Calls the listener directly with fromUser true, as a drag would, seeking to 15000 ms.
		shadowOf((SeekBar) p.findViewById(R.id.play_bar)).getOnSeekBarChangeListener()
				.onProgressChanged((SeekBar) p.findViewById(R.id.play_bar), 15000, true);
		assertEquals(15000, as().PlayGetPosition(), 1000);
		// move3 jumps about 10 s forward, from 15000 to 25000; move2 jumps back again, so each
		// check allows 1500 ms of drift.
		tap(p.findViewById(R.id.move3_button));
		assertEquals(25000, as().PlayGetPosition(), 1500);
		tap(p.findViewById(R.id.move2_button));
		assertEquals(15000, as().PlayGetPosition(), 1500);
		tap(p.findViewById(R.id.first_button));
		assertTrue(as().PlayGetPosition() < 1000);
		// Each speed step is 10 points: one step up gives 110, two steps down from there give 90.
		tap(p.findViewById(R.id.speedup_button));
		assertEquals(110, as().PlayGetSpeed());
		assertTrue(text(p, R.id.play_info1).startsWith("110%"));
		tap(p.findViewById(R.id.speeddn_button));
		tap(p.findViewById(R.id.speeddn_button));
		assertEquals(90, as().PlayGetSpeed());
	}

	@Test
	public void volumeDialogSetsTheDigitalGain() throws Exception {
		PlayingActivity p = player(wav("a.wav", 5));
		tap(p.findViewById(R.id.view_left));
		SeekBar gain = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.volume2_seekbar);
		// The seek bar's progress is offset by VOLUME_MIN, so progress 6 - VOLUME_MIN stands for a
		// gain of +6 dB.
		gain.setProgress(6 - SoundPlayer.VOLUME_MIN);
		assertEquals(6, S.gDigitalVolume);
		assertEquals(6, pref.getInt("PREF_PLAY_DIGITALVOLUME", 0));
		assertTrue(text(p, R.id.text_play_msg).endsWith("+6dB"));
	}

	@Test
	public void equalizerTypesAndTheCustomDialog() throws Exception {
		PlayingActivity p = player(wav("a.wav", 5));
		MySpinner eq = (MySpinner) p.findViewById(R.id.spinner_equalizer);
		// Position 1 is stored as the equalizer type as it is; position 3 opens the custom band
		// dialog instead.
		eq.setSelection(1);
		idle(100);
		assertEquals(1, pref.getInt("PREF_EQUALIZER_TYPE", 0));
		eq.setSelection(3);
		idle(100);
		SeekBar band = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.eq_seekbar0);
		// Band progress 3 is saved as 30 in PREF_EQUALIZER_0.
		band.setProgress(3);
		ok(DialogInterface.BUTTON_POSITIVE);
		assertEquals(30, pref.getInt("PREF_EQUALIZER_0", 0));
		// Choosing custom again opens the dialog again.
		ShadowAlertDialog.reset();
		// Selecting the same custom entry again must still raise the dialog, checked after reset()
		// so an old dialog cannot pass the test.
		eq.setSelection(3);
		idle(100);
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.eq_seekbar0));
	}

	@Test
	public void abRepeatLoopsInsideTheRange() throws Exception {
		// The first repeat tap marks the start (state 1), the second the end (state 2), and a
		// third clears it (state 0).
		PlayingActivity p = player(wav("a.wav", 30));
		// Paused, a position set is where the player stands.
		as().PlayPause();
		as().PlaySetPosition(5000);
		tap(p.findViewById(R.id.repeat_button));
		assertEquals(1, AudioService.mRepState);
		int start = AudioService.mRepeatStart;
		as().PlaySetPosition(start + 2500);
		tap(p.findViewById(R.id.repeat_button));
		assertEquals(2, AudioService.mRepState);
		int end = AudioService.mRepeatEnd;
		// The end is stored 100 ms before the position set, 2500 after the start, so start + 2400.
		assertEquals(start + 2400, end);
		as().PlayRun();
		// For four seconds the position is sampled: it must never pass end + 2500, and at least
		// once it must fall below end - 500, which shows a jump back to the start.
		long t = System.currentTimeMillis() + 4000;
		boolean looped = false;
		while (System.currentTimeMillis() < t) {
			idle(20);
			Thread.sleep(5);
			// the player reads ahead of what it plays, here in blocks of half a second
			int pos = as().PlayGetPosition();
			assertTrue(pos < end + 2500);
			looped |= pos < end - 500;
		}
		assertTrue(looped);
		tap(p.findViewById(R.id.repeat_button));
		assertEquals(0, AudioService.mRepState);
	}

	@Test
	public void repeatRangeBounds() throws Exception {
		// Checks the limits on a repeat range at the file's start and with an end before its
		// start.
		PlayingActivity p = player(wav("a.wav", 30));
		as().PlayPause();
		as().PlaySetPosition(50);
		tap(p.findViewById(R.id.repeat_button));
		// A start taken at 50 ms is stored as 0.
		assertEquals(0, AudioService.mRepeatStart);
		as().PlaySetPosition(300);
		tap(p.findViewById(R.id.repeat_button));
		// An end requested at 300 ms becomes 1000, a one-second range from start 0.
		assertEquals(1000, AudioService.mRepeatEnd);
		// This third tap clears the range so that the next two taps set a new one.
		tap(p.findViewById(R.id.repeat_button));
		as().PlaySetPosition(10000);
		tap(p.findViewById(R.id.repeat_button));
		// An end at 8000 before a start at 10000 is refused: the state stays at 1 and a toast
		// names the error.
		as().PlaySetPosition(8000);
		tap(p.findViewById(R.id.repeat_button));
		assertEquals(1, AudioService.mRepState);
		assertEquals(app.getString(R.string.msg_repeat_scope_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void repeatDialogSetsTheRepeatType() throws Exception {
		PlayingActivity p = player(wav("a.wav", 5));
		tap(p.findViewById(R.id.view_right));
		tap(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.repeat_bt3));
		ok(DialogInterface.BUTTON_POSITIVE);
		// The third repeat button maps to type 3, which is saved and shown with the repeat_13
		// icon.
		assertEquals(3, S.gRepeatType);
		assertEquals(3, pref.getInt("PREF_REPEAT_TYPE", 0));
		ImageView icon = (ImageView) p.findViewById(R.id.text_play_repeat);
		assertEquals(R.drawable.repeat_13, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	/** Plays from, lets it end, and says which file then plays, and in what state. */
	String afterEnd(String from, int type) throws Exception {
		// The type is written straight to S so this run uses it without the dialog.
		S.gRepeatType = type;
		as().onStartCommand(new Intent().setData(Uri.fromFile(new File(dir, from))).putExtra("validuri", 73), 0, 1);
		// Reset after the start so the count covers only this run.
		PacedAudioTrack.written = 0;
		// Stops waiting once another file plays, the state becomes 1, or more than RATE * 3 / 2
		// samples (1.5 s) have been written, which for a 1-second file means it has gone past its
		// end.
		waitFor(() -> !as().PlayGetFile().endsWith(from) || as().PlayGetState() == 1
				|| PacedAudioTrack.written > RATE * 3 / 2);
		return new File(as().PlayGetFile()).getName() + " " + as().PlayGetState();
	}

	@Test
	public void eachRepeatTypeActsAtAFilesEnd() throws Exception {
		// Three 1-second files; S.GetPreference loads the settings before the repeat type is
		// forced per run.
		wav("a.wav", 1);
		wav("b.wav", 1);
		wav("c.wav", 1);
		S.GetPreference(app);
		// Type 0 stays on a.wav in state 1, type 1 replays it in state 2, type 2 goes on to b.wav,
		// but after c.wav ends in state 1; type 3 wraps from c.wav to a.wav; type 4 only needs to
		// keep playing some file.
		assertEquals("a.wav 1", afterEnd("a.wav", 0));
		assertEquals("a.wav 2", afterEnd("a.wav", 1));
		assertEquals("b.wav 2", afterEnd("a.wav", 2));
		assertEquals("c.wav 1", afterEnd("c.wav", 2));
		assertEquals("a.wav 2", afterEnd("c.wav", 3));
		assertTrue(afterEnd("b.wav", 4).endsWith(" 2"));
	}

	@Test
	public void oggPositionStaysAtTheEndWhilePlayingOut() throws Exception {
		File o = encode(new OggFileIO(), new File(dir, "c.ogg"), RATE, 32, tone(RATE, 440, 8000, RATE * 2));
		S.gRepeatType = 0;
		as().onStartCommand(new Intent().setData(Uri.fromFile(o)).putExtra("validuri", 73), 0, 1);
		int[] last = {0};
		// Until the state reaches 1, each position read must be no smaller than the last, so the
		// position never steps back while the end plays out.
		waitFor(() -> {
			int pos = as().PlayGetPosition();
			if (as().PlayGetState() == 1)
				return true;
			assertTrue(pos + " after " + last[0], last[0] <= pos);
			last[0] = pos;
			return false;
		});
		// The last position seen must be past 1500 ms of the 2-second file.
		assertTrue(last[0] > 1500);
	}

	@Test
	public void longPressMovesToNeighboursInListOrder() throws Exception {
		wav("a.wav", 5);
		wav("b.wav", 5);
		// The sort order is read when the list is built, so it is committed before the player
		// opens.
		pref.edit().putInt("PREF_SORT_OPTION", 0x80).commit();
		// Name descending: b.wav, then a.wav.
		PlayingActivity p = player(new File(dir, "b.wav"));
		// A long press on move1 from the first file in this order only shows the msg_first_file
		// toast.
		p.findViewById(R.id.move1_button).performLongClick();
		assertEquals(app.getString(R.string.msg_first_file), ShadowToast.getTextOfLatestToast());
		p.findViewById(R.id.move4_button).performLongClick();
		assertEquals(new File(dir, "a.wav").getPath(), as().PlayGetFile());
		// MoveFileSync(-1) returns 2 while playing and 3 once stopped, the two results this test
		// relies on.
		assertEquals(2, as().MoveFileSync(-1));
		as().PlayStop();
		assertEquals(3, as().MoveFileSync(-1));
	}

	@Test
	public void trimBeforeAndAfterShortensWavAndMp3() throws Exception {
		File w = wav("a.wav", 30);
		PlayingActivity p = player(w);
		as().PlayPause();
		// Positive cuts what lies before 10000 ms of the 30-second wav, leaving 20 seconds; the
		// test waits for the trim flag and progress dialog to clear.
		as().PlaySetPosition(10000);
		shadowOf(p).clickMenuItem(2);
		ok(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> !p.mbTrim && p.mTrimProgressDialog == null);
		assertEquals(20000, as().PlayGetDuration(), 500);
		assertEquals(20, WavFileIO.GetTime(w), 1);
		idle(300);
		assertTrue(text(p, R.id.play_info1).contains("00:00:20"));
		// play goes on from the cut, the trimmed file's start
		assertTrue(as().PlayGetPosition() < 500);
		tap(p.findViewById(R.id.play_button));
		Thread.sleep(800);
		assertTrue(as().PlayGetPosition() < 3000);

		File m = encode(new Mp3FileIO(), new File(dir, "m.mp3"), RATE, 32, tone(RATE, 1000, 8000, RATE * 30));
		PlayingActivity q = player(m);
		as().PlayPause();
		as().PlaySetPosition(5000);
		shadowOf(q).clickMenuItem(2);
		// Neutral keeps only what lies before 5000 ms of the mp3, so its length becomes 5 seconds.
		ok(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(5000, as().PlayGetDuration(), 600);
		assertEquals(5, Mp3FileIO.GetTime(m), 1);
	}

	@Test
	public void trimErrorCodes() throws Exception {
		// Without a usable file loaded, PlayTrim(-1) returns -2.
		assertEquals(-2, as().PlayTrim(-1));
		File o = encode(new OggFileIO(), new File(dir, "o.ogg"), RATE, 32, tone(RATE, 1000, 8000, RATE * 3));
		as().onStartCommand(new Intent().setData(Uri.fromFile(o)).putExtra("validuri", 73), 0, 1);
		// An ogg file cannot be trimmed and returns -41.
		assertEquals(-41, as().PlayTrim(1));
		File g = new File(dir, "g.3gp");
		new java.io.FileOutputStream(g).close();
		// An empty 3gp file is given a 3000 ms length for the media player shadow, so playback
		// goes through MediaPlayer and reports a trim percent of 0.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(g.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
		as().onStartCommand(new Intent().setData(Uri.fromFile(g)).putExtra("validuri", 73), 0, 1);
		assertEquals(g.getPath(), as().PlayGetFile());
		assertEquals(0, as().PlayGetTrimPercent());
		assertEquals(-2, as().PlayTrim(-1));
	}

	@Test
	public void stopAndDeleteReturnToTheListAndTheNotificationFollows() throws Exception {
		File a = wav("a.wav", 5);
		PlayingActivity p = player(a);
		assertNotNull(shadowOf(as()).getLastForegroundNotification());
		assertFalse(shadowOf(as()).isForegroundStopped());
		// Menu item 1 stops playback, ends the foreground notification and opens the list screen.
		shadowOf(p).clickMenuItem(1);
		assertEquals(0, as().PlayGetState());
		assertTrue(shadowOf(as()).isForegroundStopped());
		assertEquals(AtrActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());

		PlayingActivity q = player(a);
		// A long press on the first button also stops playback and closes the player.
		q.findViewById(R.id.first_button).performLongClick();
		assertEquals(0, as().PlayGetState());
		assertTrue(q.isFinishing());

		PlayingActivity r = player(a);
		// Menu item 3 with a positive answer deletes the file and closes the player.
		shadowOf(r).clickMenuItem(3);
		ok(DialogInterface.BUTTON_POSITIVE);
		assertFalse(a.exists());
		assertTrue(r.isFinishing());
	}

	@Test
	public void aFileThatCannotBeOpenedShowsItsError() throws Exception {
		File bad = new File(dir, "bad.wav");
		// An empty file cannot be opened: state -501, with the ec501 text both in the info line
		// and in a dialog.
		new java.io.FileOutputStream(bad).close();
		PlayingActivity p = player(bad);
		assertEquals(-501, as().PlayGetState());
		assertEquals(app.getString(R.string.ec501), text(p, R.id.play_info1));
		assertEquals(app.getString(R.string.ec501),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A file that does not exist gives -505 instead.
		player(new File(dir, "gone.wav"));
		assertEquals(-505, as().PlayGetState());
	}
}
