package com.selvodex.atr;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Test host: an AudioTrack that takes as long to play 16-bit samples as a device would, so that
 * playback lasts its real time under Robolectric. It counts the samples played and their peak.
 */
@Implements(AudioTrack.class)
public class PacedAudioTrack extends ShadowAudioTrack {
	static volatile long written;
	static volatile int peak;
	@RealObject
	AudioTrack track;

	@Implementation
	protected int native_write_short(short[] data, int off, int size, int format, boolean blocking) {
		written += size;
		peak = Math.max(peak, AppTest.peak(data, off, off + size));
		try {
			Thread.sleep(size * 1000L / track.getSampleRate());
		} catch (InterruptedException e) {
		}
		return size;
	}
}
