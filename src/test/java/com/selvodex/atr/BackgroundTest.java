/*
 * Drives AudioService from outside any screen: widget taps, the auto-start alarm, shake events,
 * phone call states and media-button broadcasts. Intents these send with startService wait in the
 * shadow queue until deliver() hands them to the service built in AppTest, so a test idles the
 * looper, delivers, then checks the statics in S and AudioService or the service's getters.
 * Recording runs on a background thread fed by AppTest's sine microphone, so tests wait on the
 * recorded milliseconds with waitFor before acting on it. Tests that destroy the service build a
 * new one into the same field, which tearDownApp then destroys.
 */
package com.selvodex.atr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.Preference;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Calendar;

/** What starts recordings and playback without a screen: widgets, alarms, shake, calls, media keys. */
public class BackgroundTest extends AppTest {
	static final int RATE = 8000;

	/**
	 * Read afresh on each use rather than cached, since some tests destroy and rebuild the service
	 * partway through.
	 */
	AudioService as() {
		return AudioService.mInst;
	}

	/**
	 * The resource id the ImageView's drawable was created from, which lets the tests tell the
	 * record, recording and pause icons apart.
	 */
	static int image(View v, int id) {
		return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void widgetsShowTheRecordingAndTheirTapsReachTheService() throws Exception {
		AppWidgetManager m = AppWidgetManager.getInstance(app);
		// as a launcher does, a new layout is inflated anew
		shadowOf(m).setAlwaysRecreateViewsDuringUpdate(true);
		int w1 = shadowOf(m).createWidget(AtrWidget1.class, R.layout.widget12);
		int w2 = shadowOf(m).createWidget(AtrWidget2.class, R.layout.widget22);
		assertEquals(R.drawable.ib_record1, image(shadowOf(m).getViewFor(w1), R.id.widget_rec1));
		// The tap's intent reaches the service only after the looper runs and deliver() passes the
		// queued start intents on.
		tap(shadowOf(m).getViewFor(w1).findViewById(R.id.widget_rec1));
		idle(50);
		deliver();
		assertTrue(S.gIsRecording);
		// Waiting for 1100 recorded ms, then a further second of looper time, gives the widget a
		// redraw after the first full second, which shows as 00:01.
		waitFor(() -> as().RecordGetMsec() >= 1100);
		idle(1000);
		View v1 = shadowOf(m).getViewFor(w1);
		assertEquals(R.drawable.ib_record3, image(v1, R.id.widget_rec1));
		assertEquals("00:01", ((TextView) v1.findViewById(R.id.widget_open1)).getText().toString());
		// The 2x2 widget's run button pauses with no deliver() step, unlike the record buttons.
		tap(shadowOf(m).getViewFor(w2).findViewById(R.id.widget_run2));
		idle(200);
		assertTrue(AudioService.mRecordPause);
		assertEquals(R.drawable.ib_pause4, image(shadowOf(m).getViewFor(w2), R.id.widget_run2));
		tap(shadowOf(m).getViewFor(w2).findViewById(R.id.widget_rec2));
		idle(50);
		deliver();
		// Stopping ends on another thread, so the test waits until recording is off and the
		// folder, empty at the start, holds an mp3.
		waitFor(() -> !S.gIsRecording && dir.list()[0].endsWith(".mp3"));
		idle(200);
		assertEquals(R.drawable.ib_record1, image(shadowOf(m).getViewFor(w1), R.id.widget_rec1));

		// The widget settings redraw both widgets: shape 0 is the button alone.
		// The stand-in host's RemoteViews make the app's back bitmap immutable (a device shares a
		// copy), so the next redraw gets a fresh one.
		S.mWidgetBackBitmap = android.graphics.Bitmap.createBitmap(100, 100, android.graphics.Bitmap.Config.ARGB_8888);
		// Calling the listener the settings screen installed redraws both widgets; with shape 0
		// the 1x2 widget's time text is gone.
		Preferences p = Robolectric.buildActivity(Preferences.class).setup().get();
		ListPreference shape = (ListPreference) p.findPreference("PREF_WIDGET_SHAPE");
		shape.getOnPreferenceChangeListener().onPreferenceChange(shape, "0");
		idle(100);
		assertEquals(View.GONE, shadowOf(m).getViewFor(w1).findViewById(R.id.widget_open1).getVisibility());
	}

	@Test
	public void autoStartAlarmRecordsAndSetsTheNextDay() throws Exception {
		// The shadow alarm manager must allow exact alarms before the settings screen tries to set
		// one.
		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		Preferences p = Robolectric.buildActivity(Preferences.class).setup().get();
		Preference auto = p.findPreference("PREF_AUTO_START");
		// Preference.onClick is not public, so reflection opens the time dialog as a tap on the
		// row would.
		Method click = Preference.class.getDeclaredMethod("onClick");
		click.setAccessible(true);
		click.invoke(auto);
		TimePicker t = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.autostart_timer_picker);
		t.setCurrentHour(7);
		t.setCurrentMinute(30);
		tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		idle(100);
		// The trigger time, read back in local time, must be 07:30.
		ShadowAlarmManager.ScheduledAlarm a = alarms.peekNextScheduledAlarm();
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(a.getTriggerAtMs());
		assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, at.get(Calendar.MINUTE));

		// Firing the alarm sends a start intent; once delivered a recording runs and exactly one
		// alarm is scheduled again.
		alarms.fireAlarm(a);
		idle(50);
		deliver();
		assertTrue(S.gIsRecording);
		assertEquals(1, alarms.getScheduledAlarms().size());
		as().RecordStop();

		// Reopening the dialog and pressing the negative button leaves no alarm scheduled.
		click.invoke(auto);
		tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
		idle(100);
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void aServiceDestroyedWhileRecordingSavesAndAppendsAgain() throws Exception {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		assertEquals(0, as().RecordStart(null, 1, RATE, 32, 5));
		waitFor(() -> as().RecordGetMsec() >= 1000);
		// Destroying the service mid-recording must still leave a one-second WAV whose path is
		// stored under PREV_RECORDING_FN.
		service.destroy();
		String path = pref.getString("PREV_RECORDING_FN", "");
		File f = new File(path);
		assertTrue(f.isFile());
		assertEquals(1, WavFileIO.GetTime(f));

		// A fresh service, woken by the alarm the earlier session left scheduled, reaches record
		// state 2 and reports a length of 2 s, covering both sessions.
		service = Robolectric.buildService(AudioService.class).create();
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		idle(50);
		deliver();
		assertEquals(2, AudioService.mRecordState);
		waitFor(() -> as().RecordGetMsec() >= 1000);
		assertEquals(2, as().GetRecordLength());
		// With mStopDirect set to 1 before RecordStop, the recording name stays the earlier path
		// and that file grows to two seconds.
		AudioService.mStopDirect = 1;
		as().RecordStop();
		waitFor(() -> !S.gIsRecording);
		assertEquals(path, AudioService.mRecordName);
		assertEquals(2, WavFileIO.GetTime(f));
	}

	void shake(SensorManager sm) {
		// Each shake comes 1.6 s of looper time after the previous event and sends 30 on the x
		// axis on top of the 9.8 of gravity on z.
		idle(1600);
		shadowOf(sm).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
						.setValues(new float[] { 30, 0, 9.8f }).build());
	}

	@Test
	public void shakeStartsAndStopsARecording() throws Exception {
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		pref.edit().putBoolean("PREF_USE_SHAKE", true).putBoolean("PREF_SHAKE_STOP", true).commit();
		reload();
		idle(200);
		// A resting reading with gravity alone must not start a recording.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { 0, 0, 9.8f }).build());
		assertFalse(S.gIsRecording);
		shake(sm);
		assertTrue(S.gIsRecording);
		// With PREF_SHAKE_STOP on, a second shake stops the recording; after gShakeStop is
		// cleared, two shakes leave it running.
		shake(sm);
		waitFor(() -> !S.gIsRecording);
		S.gShakeStop = false;
		shake(sm);
		shake(sm);
		assertTrue(S.gIsRecording);
	}

	@Test
	public void aCallPausesRecordingAndPlaybackAndItsEndResumesThem() throws Exception {
		// Twenty seconds of tone, so playback is still running through every change of call state.
		File a = wav(new File(dir, "a.wav"), RATE, 1, tone(RATE, 1000, 8000, RATE * 20));
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		assertEquals(0, as().RecordStart(null, 1, RATE, 32, 5));
		as().onStartCommand(new Intent().setData(Uri.fromFile(a)).putExtra("validuri", 73), 0, 1);
		// The listener reacts as soon as the shadow call state is set, so the states are checked
		// with no idling.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertEquals(2, as().RecordGetState());
		assertEquals(3, as().PlayGetState());
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(1, as().RecordGetState());
		assertEquals(2, as().PlayGetState());
		// With both call actions at 2, an off-hook call stops playback at once and the recording
		// ends on its own thread.
		S.gCallActionR = 2;
		S.gCallActionP = 2;
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertEquals(0, as().PlayGetState());
		waitFor(() -> !S.gIsRecording);
		// Call recording is off from Android 9 on.
		pref.edit().putBoolean("PREF_USE_CALLRECORD", true).commit();
		reload();
		assertFalse(S.gUseCallrecord);
	}

	/**
	 * Sends a media-button key-down to the receiver, as the system would, then runs the looper so
	 * the receiver and service act on it.
	 */
	void key(int code) {
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(app, BootCompletedIntentReceiver.class)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, code)));
		idle(50);
	}

	@Test
	public void mediaKeysActOnPlayback() throws Exception {
		File a = wav(new File(dir, "a.wav"), RATE, 1, tone(RATE, 1000, 8000, RATE * 20));
		wav(new File(dir, "b.wav"), RATE, 1, tone(RATE, 1000, 8000, RATE * 20));
		as().onStartCommand(new Intent().setData(Uri.fromFile(a)).putExtra("validuri", 73), 0, 1);
		// Play-pause moves playback to state 3 and play returns it to 2; next and previous step
		// between a.wav and b.wav.
		key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertEquals(3, as().PlayGetState());
		key(KeyEvent.KEYCODE_MEDIA_PLAY);
		assertEquals(2, as().PlayGetState());
		key(KeyEvent.KEYCODE_MEDIA_NEXT);
		assertEquals("b.wav", new File(as().PlayGetFile()).getName());
		key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		assertEquals("a.wav", new File(as().PlayGetFile()).getName());
		key(KeyEvent.KEYCODE_MEDIA_STOP);
		assertEquals(0, as().PlayGetState());

		// With no service, play starts it on the last file played.
		service.destroy();
		key(KeyEvent.KEYCODE_MEDIA_PLAY);
		// The key's start intent waits in the queue until a new service exists to receive it.
		service = Robolectric.buildService(AudioService.class).create();
		deliver();
		assertEquals(2, as().PlayGetState());
		assertEquals(a.getPath(), as().PlayGetFile());
	}
}
