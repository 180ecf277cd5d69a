package com.selvodex.atr;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Common ground of the tests: a fresh folder of recordings as the working path, the app's statics
 * reset (they outlive a test in the shared sandbox), the permissions granted and AudioService
 * running as Android would run it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	Application app;
	SharedPreferences pref;
	File dir;
	ServiceController<AudioService> service;

	@Before
	public void setUpApp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		dir = tmp.newFolder("rec");
		S.gValidPreference = false;
		S.gWorkPath = "";
		S.gOrgPath = "";
		S.gIsPlaying = S.gIsRecording = S.gIsConverting = false;
		AudioService.mInst = null;
		AudioService.mRecordState = AudioService.mThreadState = AudioService.mStopDirect = 0;
		AudioService.mRepState = 0;
		AudioService.mRecordPause = false;
		AudioService.mFileName = AudioService.mRecordName = null;
		AtrActivity.mFiles.clear();
		AtrActivity.mIsSearch = false;
		AtrActivity.mSearchString = "";
		AtrActivity.mListPosition = 0;
		micHz = 1000;
		micAmp = 8000;
		micSpeedup = 1;
		microphone();
		// a storage of 400 MB, all free
		ShadowStatFs.registerStats(dir, 100000, 100000, 100000);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.READ_PHONE_STATE);
		pref = PreferenceManager.getDefaultSharedPreferences(app);
		pref.edit().putString("PREF_WORKING_PATH", dir.getPath()).putString("PREF_SHOW_ADV", "1.0").commit();
		service = Robolectric.buildService(AudioService.class).create();
	}

	@After
	public void tearDownApp() {
		if (AudioService.mInst != null)
			service.destroy();
	}

	/** Takes the settings stored since S last read them. */
	static void reload() {
		S.gValidPreference = false;
		S.GetPreference(RuntimeEnvironment.getApplication());
	}

	/** Hands the intents that screens and receivers sent with startService to the service. */
	void deliver() {
		Intent in;
		while ((in = shadowOf(app).getNextStartedService()) != null)
			if (AudioService.class.getName().equals(in.getComponent().getClassName()))
				service.get().onStartCommand(in, 0, 1);
	}

	/** Taps v as a finger would: a disabled view does not answer. */
	static void tap(View v) {
		assertTrue("disabled: " + v, v.isEnabled());
		v.performClick();
	}

	/** Lets the main looper's clock run on by ms. */
	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main looper while background threads work until cond holds, at most 20 s. */
	static void waitFor(BooleanSupplier cond) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!cond.getAsBoolean()) {
			if (end < System.currentTimeMillis())
				throw new AssertionError("timed out");
			idle(20);
			Thread.sleep(5);
		}
	}

	/** The microphone: a tone of hz at amplitude amp (0 for silence), delivered speedup times as fast as real time. */
	static volatile int micHz = 1000, micAmp = 8000, micSpeedup = 1;

	static void microphone() {
		ShadowAudioRecord.setSourceProvider(rec -> new ShadowAudioRecord.AudioRecordSource() {
			long n;

			@Override
			public int readInShortArray(short[] a, int off, int size, boolean blocking) {
				int rate = rec.getSampleRate();
				for (int i = 0; i < size; i++, n++)
					a[off + i] = (short) (micAmp * Math.sin(2 * Math.PI * micHz * n / rate));
				java.util.concurrent.locks.LockSupport.parkNanos(size * 1000000000L / rate / micSpeedup);
				return size;
			}
		});
	}

	/** A mono sine tone of hz at amplitude amp. */
	static short[] tone(int rate, int hz, int amp, int samples) {
		short[] s = new short[samples];
		for (int i = 0; i < samples; i++)
			s[i] = (short) (amp * Math.sin(2 * Math.PI * hz * i / rate));
		return s;
	}

	/** A 16-bit PCM WAV file with ch channels, each frame holding the same sample. */
	static File wav(File f, int rate, int ch, short[] pcm) throws IOException {
		byte[] b = new byte[44 + pcm.length * 2 * ch];
		String tags = "RIFF    WAVEfmt " + " ".repeat(20) + "data";
		for (int i = 0; i < tags.length(); i++)
			b[i] = (byte) tags.charAt(i);
		le(b, 4, b.length - 8);
		le(b, 16, 16);
		b[20] = 1;
		b[22] = (byte) ch;
		le(b, 24, rate);
		le(b, 28, rate * 2 * ch);
		b[32] = (byte) (2 * ch);
		b[34] = 16;
		le(b, 40, pcm.length * 2 * ch);
		for (int i = 0, p = 44; i < pcm.length; i++)
			for (int c = 0; c < ch; c++, p += 2) {
				b[p] = (byte) pcm[i];
				b[p + 1] = (byte) (pcm[i] >> 8);
			}
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(b);
		}
		return f;
	}

	private static void le(byte[] b, int at, int v) {
		for (int i = 0; i < 4; i++)
			b[at + i] = (byte) (v >> (8 * i));
	}

	/** Encodes pcm into f through the app's own writer (WavFileIO, OggFileIO or Mp3FileIO). */
	static File encode(SoundFileIO io, File f, int rate, int kbps, short[] pcm) {
		if (!io.CreateFile(f.getPath(), rate, 2, kbps, 5))
			throw new AssertionError("CreateFile " + f);
		for (int i = 0; i < pcm.length; i += 4096)
			io.WriteData(java.util.Arrays.copyOfRange(pcm, i, Math.min(pcm.length, i + 4096)), Math.min(4096, pcm.length - i));
		io.CloseFile();
		return f;
	}

	/** Decodes a whole file through the app's own reader. */
	static short[] decode(SoundFileIO io, File f) {
		if (!io.OpenFile(f.getPath()))
			throw new AssertionError("OpenFile " + f);
		short[] all = new short[0];
		int n = 0;
		if (io.pcm_size > 0) {
			all = java.util.Arrays.copyOf(io.pcm_l, io.pcm_size);
			n = io.pcm_size;
		}
		while (io.ReadData(4096)) {
			if (all.length < n + io.pcm_size)
				all = java.util.Arrays.copyOf(all, (n + io.pcm_size) * 2);
			System.arraycopy(io.pcm_l, 0, all, n, io.pcm_size);
			n += io.pcm_size;
		}
		io.CloseFile();
		return java.util.Arrays.copyOf(all, n);
	}

	/** The tone's frequency, from its zero crossings. */
	static double hz(short[] s, int from, int to, int rate) {
		int z = 0;
		for (int i = from + 1; i < to; i++)
			if ((s[i - 1] < 0) != (s[i] < 0))
				z++;
		return z / 2.0 * rate / (to - from);
	}

	static int peak(short[] s, int from, int to) {
		int p = 0;
		for (int i = from; i < to; i++)
			p = Math.max(p, Math.abs(s[i]));
		return p;
	}
}
