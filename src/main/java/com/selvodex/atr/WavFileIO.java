/*
 * Reads and writes 16-bit PCM WAV files with a fixed 44-byte header through one RandomAccessFile,
 * as a SoundFileIO. OpenFile parses the header and leaves the pointer at the samples for ReadData,
 * which delivers them as mono in pcm_l. CreateFile writes a zero-length header or appends to an
 * existing file, WriteData streams samples, and CloseFile patches the header with the final data
 * length. mDataLen holds the PCM byte count and drives duration, seeking and Trim, which cuts the
 * file around the current read or write position. Static GetInfo and GetTime inspect a file
 * without an instance.
 */
package com.selvodex.atr;

import android.media.AudioFormat;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class WavFileIO extends SoundFileIO
{
	/**
	 * Written by GetInfo just before it returns a nonzero count, and read by GetTime, so GetTime
	 * must call GetInfo first.
	 */
	static int		gSampleRate;

	/**
	 * Samples per write chunk; rbuff holds that many stereo frames of 4 bytes, 65536 bytes.
	 */
	int				wavSize = (16*1024);

	File			mFile;
	RandomAccessFile mFp 	= null;
	byte[]			rbuff	= new byte[wavSize*4];		// read size = 2*channel *2;
	/**
	 * 0 after CreateFile and 1 after OpenFile; CloseFile rewrites the header only for 0.
	 */
	int				mRWtype;
	/**
	 * Bytes of PCM data after the 44-byte header.
	 */
	long			mDataLen;

	/**
	 * Returns the frame count (bytes after the header divided by 2 per channel), or 0 on a missing
	 * file, short header, channel count outside 1..2 or nonpositive rate. Example: 176444 bytes
	 * stereo gives 176400 / 4 = 44100 frames.
	 */
	public static long GetInfo( File file )
	{
		byte[]	buffer = new byte[44];
		long	flen;
		int		ch, fs;

		try {
			if( !file.isFile() )
			{
				return 0;
			}
			flen = file.length();
			RandomAccessFile fp = new RandomAccessFile(file, "r");
			int read = fp.read(buffer);
			fp.close();
			if( read != 44 )
			{
				return 0;
			}
		}
		catch(Exception e)
		{
			return 0;
		}

		ch = buffer[22];
		if( (1>ch) || (2<ch) )
		{
			return 0;
		}

		fs = (buffer[27]&0xff)<<24 | (buffer[26]&0xff)<<16 | (buffer[25]&0xff)<<8 | (buffer[24]&0xff);
		if( 0 >= fs )
		{
			return 0;
		}
		gSampleRate = fs;
		flen -= 44;
		if( 0 > flen )
		{
			return 0;
		}
		return (flen / (ch * 2));
	}

	/**
	 * Whole seconds, truncated: 44100 frames at 22050 Hz gives 2.
	 */
	public static int GetTime( File file )
	{
		long time = WavFileIO.GetInfo(file);
		if( 0 < time )
		{
			return (int)(time / gSampleRate);
		}
		return 0;
	}

	private byte[] makeWavHeader(long	datasize)
	{
		byte[]	header = new byte[44];
		int		riffSize, ch;

		// A mono mChannelConfig is written as 1 channel and anything else as 2.
		ch = (mChannelConfig == AudioFormat.CHANNEL_CONFIGURATION_MONO) ? 1 : 2;
		// RIFF size counts everything after its own 8 bytes: 36 more header bytes plus the data.
		riffSize = (int)(datasize + 36);
		header[0] = 'R'; header[1] = 'I'; header[2] = 'F'; header[3] = 'F';
		header[4] = (byte)(riffSize&0xff);
		header[5] = (byte)((riffSize>>8)&0xff);
		header[6] = (byte)((riffSize>>16)&0xff);
		header[7] = (byte)((riffSize>>24)&0xff);

		header[8]  = 'W';	header[9]  = 'A';	header[10] = 'V';	header[11] = 'E';
		header[12] = 'f';	header[13] = 'm';	header[14] = 't';	header[15] = ' ';

		header[16] = 16;		header[17] = 0;		header[18] = 0;		header[19] = 0;
		header[20] = 1;		header[21] = 0;
		header[22] = (byte)ch;
		header[23] = 0;

		header[24] = (byte)(mSampleRate&0xff);
		header[25] = (byte)((mSampleRate>>8)&0xff);
		header[26] = (byte)((mSampleRate>>16)&0xff);
		header[27] = (byte)((mSampleRate>>24)&0xff);

		int byte_rate = mSampleRate * ch * (16/8);
		header[28] = (byte)(byte_rate&0xff);
		header[29] = (byte)((byte_rate>>8)&0xff);
		header[30] = (byte)((byte_rate>>16)&0xff);
		header[31] = (byte)((byte_rate>>24)&0xff);

		header[32] = (byte)(ch * (16/8));
		header[33] = 0;
		header[34] = 16;
		header[35] = 0;

		header[36] = 'd';	header[37] = 'a';	header[38] = 't';	header[39] = 'a';
		header[40] = (byte)(datasize&0xff);
		header[41] = (byte)((datasize>>8)&0xff);
		header[42] = (byte)((datasize>>16)&0xff);
		header[43] = (byte)((datasize>>24)&0xff);
		return header;
	}

	/**
	 * Checks the four chunk tags at their fixed canonical offsets only, so a file with extra
	 * chunks before the data is rejected. mFp must already be open, since the data length comes
	 * from its file length.
	 */
	private boolean parseFileHeader( byte[] buff )
	{
		if( (buff[0]   != 'R') || (buff[1]  != 'I') || (buff[2]  != 'F') || (buff[3]  != 'F') ||
			(buff[8]   != 'W') || (buff[9]  != 'A') || (buff[10] != 'V') || (buff[11] != 'E') ||
			(buff[12]  != 'f') || (buff[13] != 'm') || (buff[14] != 't') || (buff[15] != ' ') ||
			(buff[36]  != 'd') || (buff[37] != 'a') || (buff[38] != 't') || (buff[39] != 'a'))
		{
			return false;
		}

		// 2 = mono channel config, 3 = stereo channel config
		if( 1 == buff[22] )
		{
			mChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		}
		else
		if( 2 == buff[22] )
		{
			mChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
		}
		else
		{
			return false;
		}

		mSampleRate = (buff[27]&0xff)<<24 | (buff[26]&0xff)<<16 | (buff[25]&0xff)<<8 | (buff[24]&0xff);

		long filelen;
		try {
			filelen = mFp.length();
		} catch (IOException e) {
			return false;
		}
		if( filelen < 44 )
		{
			return false;
		}
		mDataLen = filelen - 44;
		return true;
	}

	/**
	 * curlen is a whole file length; values under 44 leave mDataLen unchanged.
	 */
	@Override
	public void UpdateLength(long curlen)
	{
		curlen -= 44;
		if( 0 <= curlen )
		{
			mDataLen = curlen;
		}
	}

	@Override
	public boolean OpenFile(String file)
	{
		mRWtype = 1;
		pcm_size = 0;
		mFile = new File(file);
		try {
			if( !mFile.isFile() )
			{
				return false;
			}
			mFp = new RandomAccessFile(mFile, "rw");
		}
		catch(Exception e)
		{
			mFp = null;
			return false;
		}

		// ReadData fills at most 65536 / 2 = 32768 samples, so these buffers never overflow.
		pcm_l = new short[65536];
		pcm_r = new short[65536];
		byte[] buffer = new byte[44];
		int len = 0;
		try {
			len = mFp.read(buffer);
		} catch (Exception e) {
		}
		if( (len == 44) && this.parseFileHeader(buffer) )
		{
			return true;
		}
		// mRWtype is 1 here, so CloseFile only closes and does not rewrite the header.
		CloseFile();
		return false;
	}

	@Override
	public boolean CreateFile(String file, int sample_rate, int ch, int bitrate, int quality)
	{
		boolean append = false;

		mRWtype = 0;
		mDataLen = 0;
		mSampleRate = sample_rate;
		mChannelConfig = ch;

		mFile = new File(file);
		// A file with at least a header is appended to at its data end and keeps its old header
		// until CloseFile patches the length; a shorter one is deleted and started over.
		if( mFile.isFile() )
		{
			long len = mFile.length();
			if( 44 <= len )
			{
				append = true;
				mDataLen = len - 44;
			}
			else
			{
				mFile.delete();
			}
		}

		try {
			mFp = new RandomAccessFile(mFile, "rw");
		} catch (Exception e) {
			mFp = null;
			return false;
		}
		try {
			if( append )
			{
				mFp.seek(44 + mDataLen);
			}
			else
			{
				mFp.write(makeWavHeader(mDataLen));
			}
		} catch (Exception e) {
			try {
				mFp.close();
			} catch (Exception e1) {
			}
			mFp = null;
			// Only a freshly created file is removed on failure; an appended file keeps its
			// earlier contents.
			if( !append )
			{
				if( mFile.isFile() )
				{
					mFile.delete();
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * data holds one sample per frame; in stereo each sample is written to both channels. Works in
	 * chunks of wavSize: 20000 mono samples become 32768 then 7232 bytes. Returns the new file
	 * length, -5 when nothing is open, -6 on a write error.
	 */
	@Override
	public long WriteData(short[] data, int len)
	{
		int idx;

		if( mFp == null )
		{
			return -5;
		}
		idx = 0;
		while( 0 < len )
		{
			int n = wavSize;
			if( n >= len )
			{
				n = len;
			}
			if( mChannelConfig == AudioFormat.CHANNEL_CONFIGURATION_MONO )
			{
				for( int i = 0; i < n; i++ )
				{
					int j = i * 2;
					short s = data[idx + i];
					rbuff[j + 0] = (byte)(s&0xff);
					rbuff[j + 1] = (byte)((s>>8)&0xff);
				}
				len -= n;
				idx += n;
				n = n * 2;
				try {
					mFp.write(rbuff, 0, n);
					mDataLen += n;
				}
				catch(Exception e)
				{
					return -6;
				}
			}
			else
			{
				for( int i = 0; i < n; i++ )
				{
					int j = i * 4;
					short s = data[idx + i];
					rbuff[j + 0] = (byte)(s&0xff);
					rbuff[j + 1] = (byte)((s>>8)&0xff);
					rbuff[j + 2] = (byte)(s&0xff);
					rbuff[j + 3] = (byte)((s>>8)&0xff);
				}
				len -= n;
				idx += n;
				n = n * 4;
				try {
					mFp.write(rbuff, 0, n);
					mDataLen += n;
				}
				catch(Exception e)
				{
					return -6;
				}
			}
		}
		return (mDataLen + 44);
	}

	/**
	 * len is a frame count; a byte count that is nonpositive or above 65536 is clamped to 65536.
	 * Bytes of an incomplete trailing frame are consumed but dropped by the division below.
	 */
	@Override
	public boolean ReadData( int len )
	{
		int		i;

		if( mFp == null )
			return false;
		i = len*(mChannelConfig == AudioFormat.CHANNEL_CONFIGURATION_MONO ? 2 : 4);
		if( (i <= 0) || (wavSize*4 < i) )
		{
			i = wavSize*4;
		}
		try {
			len = mFp.read(rbuff, 0, i);
		} catch (Exception e) {
			return false;
		}
		if( len <= 0 )
		{
			return false;
		}
		if( mChannelConfig == AudioFormat.CHANNEL_CONFIGURATION_MONO )
		{
			len /= 2;
			for( i = 0; i < len; i++ )
			{
				pcm_l[i] = (short)(((rbuff[i*2 + 1]&0xff)<<8) | (rbuff[i*2]&0xff));
			}
			pcm_size = len;
		}
		else
		{
			len /= 4;
			for( i = 0; i < len; i++ )
			{
				short l, r;
				l = (short)((rbuff[i*4 + 0]&0xff) | ((rbuff[i*4 + 1]&0xff)<<8));
				r = (short)((rbuff[i*4 + 2]&0xff) | ((rbuff[i*4 + 3]&0xff)<<8));
				// Halving each channel before adding keeps the sum within short range: 32767 and
				// 32767 give 16383 + 16383 = 32766.
				pcm_l[i] = (short)((l>>1) + (r>>1));
			}
			pcm_size = len;
		}
		return true;
	}

	@Override
	public boolean CloseFile() {
		boolean success = true;
		if( mFp == null )
		{
			return false;
		}
		if( mRWtype == 0 )
		{
			success = false;
			try {							// make header and patch real length
				mFp.seek(0);
				mFp.write(makeWavHeader(mDataLen));
				success = true;
			} catch (Exception e) {
			}
		}
		try {
			mFp.close();
		} catch (Exception e1) {
			success = false;
		}
		mFp = null;
		return success;
	}

	@Override
	public int getDuration()
	{
		int rate;

		if( mFp == null )
			return -1;
		rate = (mChannelConfig == AudioFormat.CHANNEL_CONFIGURATION_MONO) ? 4 : 8;
		// Equals bytes * 1000 / (frameBytes * rate): 176400 stereo bytes at 44100 Hz give
		// 352800000 / 352800 = 1000 ms.
		return (int)((mDataLen * 1000L * 2L)/(rate * mSampleRate));
	}

	@Override
	public boolean Seek(int msec)
	{
		if( mFp == null )
			return false;
		int frameBytes = (mChannelConfig == AudioFormat.CHANNEL_CONFIGURATION_MONO) ? 2 : 4;
		// The frame index is msec * rate / 1000: 1500 ms at 44100 Hz is frame 66150, byte 132300 +
		// 44 in mono.
		long pos = (long)(msec) * mSampleRate * 2 / (1000L * 2L);
		try {
			mFp.seek(pos * frameBytes + 44);
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	@Override
	public int getCurrentPosition()
	{
		if( mFp == null )
			return -1;
		int frameBytes = (mChannelConfig == AudioFormat.CHANNEL_CONFIGURATION_MONO) ? 2 : 4;
		try {
			// The inverse of Seek: frames past the header, in ms.
			return (int)((mFp.getFilePointer() - 44) / frameBytes * 1000L / mSampleRate);
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Cuts at 1024 bytes before the file pointer, or at the header when the pointer is within its
	 * first 1068 bytes. A negative mode keeps the data from the cut on, a positive mode keeps the
	 * data before it, and zero changes nothing. Returns 0 when done or when the cut is outside the
	 * data; negative codes mark the failing step.
	 */
	@Override
	public int Trim( int mode )
	{
		mTrimPercent = 0;
		long start;
		try {
			start = mFp.getFilePointer();
		} catch (Exception e) {
			return -11;
		}
		if( 1024 + 44 < start )
		{
			start -= 1024;
		}
		else
		{
			start = 44;
		}
		if( (start <= 44) || (start >= (mDataLen + 44)) )
		{
			return 0;
		}
		// The data from the cut to the end is copied into a temporary file in the same folder,
		// which replaces the original and is reopened at the data start.
		if( 0 > mode )						// discard former part
		{
			long fpos;
			int i;
			byte[] wrk = new byte[4 * 64 * 1024];
			mTrimPercent = 1;
			File ofile = new File(mFile.getParent() + "/atr.$$3");
			try {
				ofile.delete();
			} catch (Exception e1) {
			}
			RandomAccessFile ofp;
			try {
				ofp = new RandomAccessFile(ofile, "rw");
			} catch (Exception e1) {
				return -12;
			}
			fpos = 0;
			try {
				ofp.write(makeWavHeader(fpos));
			} catch (Exception e1) {
				try {
					ofp.close();
				} catch (Exception e) {
				}
				try {
					ofile.delete();
				} catch (Exception e) {
				}
				return -13;
			}
			try {
				mFp.seek(start);
			} catch (Exception e1) {
				try {
					ofp.close();
				} catch (Exception e) {
				}
				try {
					ofile.delete();
				} catch (Exception e) {
				}
				return -14;
			}
			fpos = 0;
			long total = mDataLen + 44 - start;
			mDataLen = 0;
			while( true )
			{
				// Maps copied bytes onto 1..99, leaving 100 for completion: 500000 of 1000000
				// bytes gives 49 + 1 = 50.
				long progress = fpos * 98L / total + 1L;
				mTrimPercent = (0 >= progress) ? 1 : ((99 > progress) ? (int)progress : 99);
				try {
					i = mFp.read(wrk, 0, wrk.length);
				} catch (Exception e) {
					break;
				}
				if( 0 >= i )
					break;
				try {
					ofp.write(wrk, 0, i);
				} catch (Exception e) {
					try {
						ofp.close();
					} catch (Exception e1) {
					}
					try {
						ofile.delete();
					} catch (Exception e1) {
					}
					return -15;
				}
				fpos += i;
				mDataLen += i;
				// A short read means end of file, so the loop stops without another read.
				if( i != wrk.length )
					break;
			}
			mTrimPercent = 100;
			try {						// make header and patch real length
				ofp.seek(0);
				ofp.write(makeWavHeader(mDataLen));
			} catch (Exception e) {
				try {
					ofp.close();
				} catch (Exception e1) {
				}
				try {
					ofile.delete();
				} catch (Exception e1) {
				}
				return -16;
			}
			try {
				ofp.close();
			} catch (Exception e1) {
			}
			try {
				mFp.close();
			} catch (Exception e1) {
			}
			try {
				mFile.delete();
			} catch (Exception e1) {
			}
			try {
				ofile.renameTo(mFile);
			} catch (Exception e1) {
			}
			try {
				mFp = new RandomAccessFile(mFile, "rw");
			} catch (Exception e1) {
				return -17;
			}
			// The reopened file is positioned at the first sample, the new start of the data.
			try {
				mFp.seek(44);
			} catch (Exception e) {
			}
		}
		else
		if( 0 < mode )					// remain former part
		{
			// start is a file offset, so mDataLen becomes start minus 44.
			UpdateLength(start);
			try {						// make header and patch real length
				mFp.seek(0);
				mFp.write(makeWavHeader(mDataLen));
			} catch (Exception e) {
				return -18;
			}
			try {
				// The header is written before truncating, so the length it records already
				// matches the shortened file.
				mFp.setLength(start);
			} catch (Exception e) {
				return -19;
			}
			try {
				mFp.seek(start);
			} catch (Exception e) {
			}
		}
		mTrimPercent = 100;
		return 0;
	}

}
