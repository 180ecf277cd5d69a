/*
 * Declares JNI entry points into the native "vorbis" library, which the static block loads on
 * first use of the class. They cover setting up constant-rate or quality-based encoding, mono or
 * stereo encoding into byte buffers with a flush, and decoding into left and right sample arrays.
 */
package com.selvodex.atr;

public class Vorbis {
	// JNI Interface
	public static native int VorbisInit(int sampleRate_, int channels_, int bitRate_);
	public static native int VorbisInitVbr(int varQuality_, int channels_, float baseQuality_);
	public static native void DecodeInit();
	public static native int EncodeBufferMono(short[] inJNI_l, int numSamples_, byte[] outJNI, int avail_bytes_);
	public static native int EncodeBuffer(short[] inJNI_l, short[] inJNI_r, int numSamples_, byte[] outJNI, int avail_bytes_);
	public static native int EncodeFlush(byte[] outJNI, int avail_bytes_);
	public static native int DecodeBuffer(byte[] inJNI, int inSize, int[] head, short[] outJNI_l, short[] outJNI_r);
	public static native void DecodeExit();
	public static native void VorbisClose();

	static {
		System.loadLibrary("vorbis");
	}
}
