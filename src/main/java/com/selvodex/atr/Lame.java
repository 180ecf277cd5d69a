/*
 * Static native entry points into the "lame" shared library, which is loaded when the class
 * initializes. The class holds no fields, so any encoder or decoder state lives on the native side
 * between calls.
 */
package com.selvodex.atr;

public class Lame {
	public static native String GetVersion();
	/**
	 * Returns an int from native code; nSamples and nMP3Bytes tell the native side how much of
	 * each array to use.
	 */
	public static native int  EncodeBuffer( short[] buffer_l, short[] buffer_r, int nSamples, byte[] mp3buf, int nMP3Bytes); 		
	public static	native	int		EncodeBufferInterleaved(short[] pcm, int	nSamples, byte[]	mp3buf, int	nMP3Bytes);
	public static	native	int		EncodeBufferMono(short[] pcm, int	nSamples, byte[]	mp3buf, int	nMP3Bytes);
	public static	native	int		EncodeFlush(byte[]	mp3buf, int	nMP3Bytes);
	
	public static native int LameInit();
	public static native int SetBrate(int brate);
	public static native int SetInSampleRate(int rate);
	public static native int SetOutSampleRate(int rate);
	public static native int SetNumChannels(int Ch);
	public static native int SetCompressionRatio(float CompRatio);
	public static native int SetMode(int mode);
	public static native int SetQyality(int quality);
	public static native int SetScale(float scale);

	public static native void LameClose();
	
	public static native void DecodeInit();
	public static native int DecodeBuffer(byte[] mp3buf,int len,int[] head, short[] writeL, short[] writeR);
	public static native void DecodeExit();
	public static native int InitParams(); 
	
	static {
        // If the library cannot be found, loading throws UnsatisfiedLinkError on first use of the
        // class, and no method here can be called.
        System.loadLibrary( "lame" );
    }

}
