package com.selvodex.atr;

/**
 * Common base of the wav, ogg and mp3 readers and writers. mChannelConfig holds
 * AudioFormat.CHANNEL_CONFIGURATION_MONO (2) or _STEREO (3); ReadData leaves pcm_size samples in
 * pcm_l (and pcm_r).
 */
public abstract class SoundFileIO {
	int mSampleRate;
	int mChannelConfig;
	int pcm_size;
	short[] pcm_l;
	short[] pcm_r;
	int mTrimPercent;

	public abstract boolean OpenFile(String file);
	public abstract boolean CreateFile(String file, int sampleRate, int ch, int bitrate, int quality);
	public abstract long WriteData(short[] data, int len);
	public abstract boolean ReadData(int len);
	public abstract boolean CloseFile();
	public abstract int getDuration();
	public abstract int getCurrentPosition();
	public abstract boolean Seek(int msec);
	public abstract int Trim(int mode);
	public abstract void UpdateLength(long len);
}
