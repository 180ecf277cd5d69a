/*
 * Declares static methods whose bodies are native and come from the "filter" library, which the
 * static initializer loads on first use of the class; if that load fails, the error propagates and
 * the class stays unusable.
 */
package com.selvodex.atr;

public class Filter {

	static {
		System.loadLibrary("filter");
	}
	
	public static native void SoundPlayerFilter(int[] filter, short[] inbuf, short[] outdata, float gain);
	public static native void FftInit(int kernel);
	public static native void FftSet(float[] gain, int kernel);
	public static native void FftCalc(short[] indata, int pos);
	public static native void SetDigitalFilter(int filter_idx, float fa, float fb);
	public static native void RunDigitalFilter(short[] data, int dlen);
	public static native int RecordingVolume(short[] data, int dlen, int volume, float gain);

}
