/*
 * Checks the app's codec and signal classes on synthetic tones at 22050 Hz: the WAV, Ogg and MP3
 * readers and writers, the converter dialog, SoundPlayer's playback with speed, equalizer, volume
 * and silence trim, and the recording filter and gain in Filter. Tones come from AppTest.tone, and
 * files go through encode and decode. Results are judged by length in samples, pitch from zero
 * crossings and peak amplitude, all within tolerances, not by exact samples, since lossy codecs
 * change them. Playback output is read from static counters on PacedAudioTrack, which play clears
 * before each run.
 */
package com.selvodex.atr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/** The native codecs and signal processing, through the app's own classes. */
public class NativeCodecTest extends AppTest {
	static final int RATE = 22050;

	/**
	 * Three seconds of a 1000 Hz tone at 64 kbit/s must decode to within 2205 samples (0.1 s) of
	 * its length. Pitch is measured over the middle second only, where 2000 zero crossings in
	 * 22050 samples give 2000 / 2 = 1000 Hz. Duration and a seek to 1500 ms are then checked on a
	 * fresh open.
	 */
	void roundTrip(SoundFileIO writer, SoundFileIO reader, File f) {
		encode(writer, f, RATE, 64, tone(RATE, 1000, 10000, RATE * 3));
		short[] pcm = decode(reader, f);
		assertEquals(RATE * 3, pcm.length, RATE / 10);
		assertEquals(1000, hz(pcm, RATE, RATE * 2, RATE), 5);
		assertTrue(reader.OpenFile(f.getPath()));
		assertEquals(3000, reader.getDuration(), 600);
		assertTrue(reader.Seek(1500));
		assertEquals(1500, reader.getCurrentPosition(), 300);
		reader.CloseFile();
	}

	@Test
	public void mp3RoundTripKeepsLengthPitchAndSeeks() {
		File f = new File(dir, "t.mp3");
		roundTrip(new Mp3FileIO(), new Mp3FileIO(), f);
		// GetTime gives the length in whole seconds: exactly 3 for MP3, while Ogg's may be off by
		// one.
		assertEquals(3, Mp3FileIO.GetTime(f));
	}

	@Test
	public void oggRoundTripKeepsLengthPitchAndSeeks() {
		File f = new File(dir, "t.ogg");
		roundTrip(new OggFileIO(), new OggFileIO(), f);
		assertEquals(3, OggFileIO.GetTime(f), 1);
		// after the end a seek restarts the decoder, which goes on from the seek position
		assertEquals(samplesFrom1500(f, false), samplesFrom1500(f, true), RATE / 50);
	}

	/** The samples an OggFileIO reads from 1500 ms on, after first reading to the end or not. */
	static int samplesFrom1500(File f, boolean toTheEndFirst) {
		OggFileIO o = new OggFileIO();
		assertTrue(o.OpenFile(f.getPath()));
		// The empty loop reads to the end first; both paths then seek to 1500 ms and must read
		// about 1.5 s, within RATE / 50 = 441 samples (20 ms).
		while (toTheEndFirst && o.ReadData(4096)) {
		}
		o.Seek(1500);
		int n = 0;
		while (o.ReadData(4096))
			n += o.pcm_size;
		o.CloseFile();
		return n;
	}

	@Test
	public void mp3AppendedToStillDecodesWhole() {
		File f = new File(dir, "t.mp3");
		// Encoding twice into the same file must decode to about four seconds, within 4410
		// samples, and its last second, from the second encode, must still be 1000 Hz.
		encode(new Mp3FileIO(), f, RATE, 64, tone(RATE, 1000, 10000, RATE * 2));
		encode(new Mp3FileIO(), f, RATE, 64, tone(RATE, 1000, 10000, RATE * 2));
		short[] pcm = decode(new Mp3FileIO(), f);
		assertEquals(RATE * 4, pcm.length, RATE / 5);
		assertEquals(1000, hz(pcm, RATE * 3, RATE * 4, RATE), 5);
	}

	@Test
	public void badHeaderShortFileAndRefusedSettingsFail() throws Exception {
		// A hundred zero bytes hold no valid header for any of the three readers.
		File junk = new File(dir, "junk.wav");
		try (FileOutputStream out = new FileOutputStream(junk)) {
			out.write(new byte[100]);
		}
		assertFalse(new WavFileIO().OpenFile(junk.getPath()));
		assertFalse(new Mp3FileIO().OpenFile(junk.getPath()));
		assertFalse(new OggFileIO().OpenFile(junk.getPath()));
		// A file of only the four RIFF bytes is too short to open, and GetTime gives 0 for it.
		File shortWav = new File(dir, "short.wav");
		try (FileOutputStream out = new FileOutputStream(shortWav)) {
			out.write("RIFF".getBytes());
		}
		assertFalse(new WavFileIO().OpenFile(shortWav.getPath()));
		assertEquals(0, WavFileIO.GetTime(shortWav));
		// libvorbisenc refuses 320 kbit/s at 8000 Hz: no file is left.
		File ogg = new File(dir, "x.ogg");
		assertFalse(new OggFileIO().CreateFile(ogg.getPath(), 8000, 2, 320, 0));
		assertFalse(ogg.exists());
	}

	/** Converts through the list's file menu and the convert dialog, then saves under a name. */
	String convert(String name, int type) throws Exception {
		// The converter takes its output type from CONVERT_FTYPE: 0 gives .ogg and any other value
		// .mp3, as the returned name shows.
		pref.edit().putInt("CONVERT_FTYPE", type).commit();
		AtrActivity a = Robolectric.buildActivity(AtrActivity.class).setup().get();
		idle(300);
		ListView list = (ListView) a.findViewById(R.id.filelist);
		int i = 0;
		while (!AtrActivity.mFiles.get(i).name.equals(name))
			i++;
		list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
		// Entry 7 of the file menu opens the convert dialog, whose OK starts the conversion.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(7);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		// The converter writes into S.gTempFn in the working folder before the result is named.
		File temp = new File(dir, S.gTempFn);
		// the name dialog comes after the run: the worker makes the temp file before it sets its state
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog && temp.isFile() && !S.gIsConverting
				&& a.mCf.mConvertState == 0);
		// OK on the name dialog keeps the default name, the source name with .wav swapped for the
		// new extension.
		tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		idle(100);
		return name.substring(0, name.length() - 4) + (type == 0 ? ".ogg" : ".mp3");
	}

	@Test
	public void converterMakesOggAndMp3FromAMonoWav() throws Exception {
		wav(new File(dir, "a.wav"), RATE, 1, tone(RATE, 1000, 10000, RATE * 2));
		// Two seconds of tone must come back as 44100 samples, within 2205, after each conversion.
		File ogg = new File(dir, convert("a.wav", 0));
		assertEquals(RATE * 2, decode(new OggFileIO(), ogg).length, RATE / 10);
		File mp3 = new File(dir, convert("a.wav", 1));
		short[] pcm = decode(new Mp3FileIO(), mp3);
		assertEquals(RATE * 2, pcm.length, RATE / 10);
		assertEquals(1000, hz(pcm, RATE / 2, RATE, RATE), 5);
	}

	@Test
	public void converterRefusesAStereoWav() throws Exception {
		wav(new File(dir, "s.wav"), RATE, 2, tone(RATE, 1000, 10000, RATE));
		AtrActivity a = Robolectric.buildActivity(AtrActivity.class).setup().get();
		// ConverterDialog rejects the two-channel file at once, setting mConvertState before any
		// idling; the message dialog appears only after the looper runs.
		a.mCf.ConverterDialog(a, "s.wav");
		assertEquals(-604, a.mCf.mConvertState);
		idle(300);
		assertEquals(app.getString(R.string.ec604),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** Plays f through SoundPlayer's own pipeline to its end; the samples it played. */
	long play(File f, int speed) throws Exception {
		// Loads the settings so the player uses the current statics; written and peak are static
		// and add up over a whole play, so they are cleared first.
		S.GetPreference(app);
		PacedAudioTrack.written = 0;
		PacedAudioTrack.peak = 0;
		final boolean[] done = { false };
		SoundPlayer p = new SoundPlayer();
		p.setDataSource(f.getPath());
		p.setOnCompletionListener(mp -> done[0] = true);
		p.prepare();
		assertEquals(100, p.getSpeed());
		p.setSpeed(speed);
		p.start();
		waitFor(() -> done[0]);
		// At completion the position must be within 200 ms of the duration.
		assertEquals(p.getDuration(), p.getCurrentPosition(), 200);
		p.release();
		return PacedAudioTrack.written;
	}

	@Test
	public void soundPlayerPlaysWavMp3AndOggToTheEnd() throws Exception {
		short[] pcm = tone(RATE, 1000, 10000, RATE);
		// One second, 22050 samples, must reach the track: within 2205 for WAV and within 4410 for
		// the lossy formats.
		assertEquals(RATE, play(wav(new File(dir, "a.wav"), RATE, 1, pcm), 100), RATE / 10);
		assertEquals(RATE, play(encode(new Mp3FileIO(), new File(dir, "a.mp3"), RATE, 64, pcm), 100), RATE / 5);
		assertEquals(RATE, play(encode(new OggFileIO(), new File(dir, "a.ogg"), RATE, 64, pcm), 100), RATE / 5);
	}

	@Test
	public void doubleSpeedPlaysHalfTheSamples() throws Exception {
		File f = wav(new File(dir, "a.wav"), RATE, 1, tone(RATE, 1000, 10000, RATE * 2));
		// At speed 200, two seconds of input play as about one second of samples, 22050.
		assertEquals(RATE, play(f, 200), RATE / 10);
	}

	@Test
	public void equalizerTypesFollowTheirCurves() throws Exception {
		// Half a second each of a 150 Hz and a 6000 Hz tone.
		File low = wav(new File(dir, "low.wav"), RATE, 1, tone(RATE, 150, 10000, RATE / 2));
		File high = wav(new File(dir, "high.wav"), RATE, 1, tone(RATE, 6000, 10000, RATE / 2));
		S.GetPreference(app);
		S.gEqualizerType = 1;
		play(low, 100);
		int lowBass = PacedAudioTrack.peak;
		play(high, 100);
		int highBass = PacedAudioTrack.peak;
		S.gEqualizerType = 2;
		play(low, 100);
		int lowTreble = PacedAudioTrack.peak;
		// Type 1's peak on the 150 Hz tone must exceed five times its peak on 6000 Hz and five
		// times type 2's peak on the same low tone.
		assertTrue(lowBass > 5 * lowTreble);
		assertTrue(lowBass > 5 * highBass);
	}

	@Test
	public void digitalVolumeSixDbDoublesThePeak() throws Exception {
		File f = wav(new File(dir, "a.wav"), RATE, 1, tone(RATE, 1000, 8000, RATE / 2));
		play(f, 100);
		int flat = PacedAudioTrack.peak;
		// 6 dB is a gain of 10^(6/20) ≈ 1.995, so the peak ratio must be 2.0 within 0.1.
		S.gDigitalVolume = 6;
		play(f, 100);
		S.gDigitalVolume = 0;
		assertEquals(2.0, (double) PacedAudioTrack.peak / flat, 0.1);
	}

	@Test
	public void playSilenceTrimSkipsSilentBlocks() throws Exception {
		// 2.5 s of tone with the samples from 0.5 s to 2 s zeroed: 1 s of tone around 1.5 s of
		// silence.
		short[] pcm = tone(RATE, 1000, 10000, RATE * 5 / 2);
		java.util.Arrays.fill(pcm, RATE / 2, RATE * 2, (short) 0);
		File f = wav(new File(dir, "a.wav"), RATE, 1, pcm);
		S.GetPreference(app);
		S.gPlaySilenceTrim = true;
		long trimmed = play(f, 100);
		S.gPlaySilenceTrim = false;
		// a second of tone stays; the player reads half a second a block, so at least one is left out
		assertTrue(RATE <= trimmed && trimmed <= RATE * 2);
	}

	@Test
	public void recordingFilterPresetsDampWhatTheyName() {
		int rate = 16000;
		// preset + 4 * type: low cut (150 Hz), high cut (3000 Hz), voice band; gentle and steep
		assertTrue(filtered(1, rate, 50) < 0.2 && filtered(1, rate, 1000) > 0.9);
		assertTrue(filtered(2, rate, 6000) < 0.2 && filtered(2, rate, 1000) > 0.9);
		assertTrue(filtered(3, rate, 50) < 0.2 && filtered(3, rate, 6000) < 0.2 && filtered(3, rate, 1000) > 0.8);
		// idx 6 = 2 + 4 * 1, the same high cut in the next type, must damp 6000 Hz more than idx
		// 2.
		assertTrue(filtered(6, rate, 6000) < filtered(2, rate, 6000));
		assertEquals(1.0, filtered(0, rate, 50), 0.01);
	}

	static double filtered(int idx, int rate, int hz) {
		// Edges are given as fractions of the rate, 150 / 16000 ≈ 0.0094 and 3000 / 16000 ≈ 0.19;
		// an idx of 3 mod 4 uses a 300 Hz low edge instead. The peak is taken over the second half
		// of the one-second tone, after the filter has settled.
		Filter.SetDigitalFilter(idx, (idx % 4 == 3 ? 300f : 150f) / rate, 3000f / rate);
		short[] s = tone(rate, hz, 10000, rate);
		Filter.RunDigitalFilter(s, s.length);
		return peak(s, rate / 2, rate) / 10000.0;
	}

	@Test
	public void recordingVolumeScalesClipsAndReturnsThePeak() {
		short[] s = tone(8000, 1000, 10000, 800);
		// 6 dB on a 10000 peak gives 10000 * 10^(6/20) ≈ 19953, both returned and written back
		// into s.
		assertEquals(19953, Filter.RecordingVolume(s, s.length, 6, 1f), 100);
		assertEquals(19953, peak(s, 0, s.length), 100);
		s = tone(8000, 1000, 20000, 800);
		// Here 0 and 2f scale the 20000 peak past 32767, so the return is at least 32767 and the
		// samples are held at the short maximum.
		assertTrue(Filter.RecordingVolume(s, s.length, 0, 2f) >= 32767);
		assertEquals(32767, peak(s, 0, s.length), 1);
	}
}
