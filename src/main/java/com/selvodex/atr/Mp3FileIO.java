/*
 * Reads and writes MPEG audio files through the Lame class, filling the pcm_l, pcm_r, pcm_size,
 * mSampleRate, mChannelConfig and mTrimPercent fields inherited from SoundFileIO. GetBitRate
 * decodes a 4-byte frame header and leaves sample rate and bit rate in the shared statics
 * gSampleRate and gBitRate, which GetInfo, OpenFile, Seek and Trim read right after calling it.
 * OpenFile skips ID3 tags, finds the first frame and decodes until header info arrives; ReadData,
 * Seek and getCurrentPosition then work on that open handle. CreateFile configures encoding so
 * WriteData can append, and CloseFile either flushes the encoder or ends decoding depending on
 * mRWtype.
 */
package com.selvodex.atr;

import android.media.AudioFormat;

import java.io.File;
import java.io.RandomAccessFile;

public class Mp3FileIO extends SoundFileIO {
	/**
	 * Null whenever no file is open; the public methods test it before touching the file.
	 */
	RandomAccessFile mFp = null;
	byte[]   buff_encoded;
	int      mp3Size;
	File     mFile;
	/**
	 * 0 after CreateFile and 1 after OpenFile; CloseFile uses it to choose between flushing the
	 * encoder and calling DecodeExit.
	 */
	int      mRWtype;
	/**
	 * Byte offset where audio frames start: past any ID3 tags when reading, fixed at 4 when
	 * writing; positions and durations are measured from here.
	 */
	long     mFileHead;
	long     mFileLen;
	/**
	 * Computed as bytes * 8 / mBitRate, so with mBitRate in kbps, as OpenFile sets it, the unit is
	 * milliseconds (16000 bytes at 128 gives 1000).
	 */
	int      mDuration;
	/**
	 * Filled by Lame.DecodeBuffer; OpenFile treats head[0] == 1 as header info being ready and
	 * head[1] == 1 as mono.
	 */
	int      []head;
	int      mBitRate;
	/**
	 * Overwritten by every successful GetBitRate call and shared by all instances, so callers read
	 * them immediately after that call.
	 */
	static int gSampleRate, gBitRate;
	
	/**
	 * Returns the frame's bit rate in bits per second, or 0 if the sync bits or any of the
	 * version, layer, bit-rate or sample-rate fields hold a reserved value.
	 */
	private static int GetBitRate(int header) {
		// first chack if header is valid
		if ((header & 0xffe00000) != 0xffe00000) {
			return 0;
		}
		// Version 3 is MPEG-1, 2 is MPEG-2, 0 is MPEG-2.5; 1 is reserved.
		int version = (header >> 19) & 3;
		if (version == 1) {
			return 0;
		}
		// Layer 3 is Layer I, 2 is Layer II, 1 is Layer III; 0 is reserved.
		int layer = (header >> 17) & 3;
		if (layer == 0) {
			return 0;
		}
		int bitRateIndex = (header >> 12) & 15;
		if (bitRateIndex == 0 || bitRateIndex == 15) {
			return 0;
		}
		int sampleRateIndex = (header >> 10) & 3;
		if (sampleRateIndex == 3) {
			return 0;
		}
		// check bitRate
		final int [][]bpsTables = {
			{32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
			{32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
			{32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
			{32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
			{8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}
		};
		// sample rates by version and code
		final int []sampleRates = {
			11025, 12000, 8000, 0,
			0, 0, 0, 0,
			22050, 24000, 16000, 0,
			44100, 48000, 32000, 0
		};
		int table = 3;
		if (version == 3) {
			table = layer == 3 ? 0 : layer == 2 ? 1 : 2;
		}
		else if (layer != 3) {
			table = 4;
		}
		gBitRate = bpsTables[table][bitRateIndex - 1] * 1000;
		// Row 1 of sampleRates is all zero but unreachable, since version 1 was rejected above.
		gSampleRate = sampleRates[version * 4 + sampleRateIndex];
		return gBitRate;
	}
	/**
	 * Treats the first four bytes as a frame header without skipping tags and returns seconds
	 * times sample rate, e.g. 1,280,000 bytes at 128000 bps and 44100 Hz give 3,528,000; returns 0
	 * if the file can't be read or the header is invalid.
	 */
	public static long GetInfo(File file) {
		int bitRate = 0;
		long len = 0;
		// get the file size
		try {
			if (file.isFile()) {
				len = file.length();
				RandomAccessFile fp = new RandomAccessFile(file, "r");
				try {
					bitRate = GetBitRate(fp.readInt());
				} finally {
					fp.close();
				}
			}
		}
		catch (Exception e) {}
        if (0 < len && 0 < bitRate) {
			return (len * 8 * gSampleRate / bitRate);
		}
		return (0);
	}
	/**
	 * Returns playing time in whole seconds from the first valid header, scanning at most 256
	 * blocks of 4 KiB after an optional ID3v2 tag.
	 */
	public static int GetTime(File file) {
		int      bps = 0;
		long     len = 0;
		int      count = 0;
		byte [] buf = new byte[0x1000];
		int      []header = {0};
		// get the file size
		try {
			if (file.isFile()) {
				len = file.length();
				RandomAccessFile fp = new RandomAccessFile(file, "r");
				count = fp.read(buf, 0, 10);
				// チェックとか
			    if (10 <= count && buf[0] == 'I' && buf[1] == 'D' && buf[2] == '3' && buf[3] != 0xff && buf[4] != 0xff && 0 <= buf[6] && 0 <= buf[7] && 0 <= buf[8] && 0 <= buf[9]) {
					// ID3v2 sizes use 7 bits per byte plus the 10-byte tag header; bytes 0,0,2,1
					// give 257 + 10 = 267.
					long skip = 10 + ((buf[6] << 21) | (buf[7] << 14) | (buf[8] << 7) | buf[9]);
					if (skip < len) {
						len -= skip;
						fp.seek(skip);
						count = fp.read(buf, 0, 10);
					}
				}
				int mp3Head = 4;
				try {
					// The +4 followed by one decrement per scanned byte leaves len as the byte
					// count from the header's first byte to the end of the file.
					len += mp3Head;
					int blockCount = 0;
					header[0] = 0;
					while (blockCount < 256 && 0 < count) {
						for (int i = 0; i < count; i++) {
							len--;
							header[0] = (header[0] << 8) | (buf[i] & 0xff);
							if ((header[0] & 0xffe00000) != 0xffe00000) {
								continue;
							}
							bps = GetBitRate(header[0]);
							if (0 < bps) {
								break;
							}
						}
						if (0 < bps) {
							break;
						}
						blockCount++;
						count = fp.read(buf, 0, buf.length);
					}
				}
				catch (Exception e0) {
				}
				try {
					fp.close();
				}
				catch (Exception e2) {}
			}
		}
		catch (Exception e) {}
        if (0 < len && 0 < bps) {
			// Example: 4,000,000 bytes at 128000 bps give 250 seconds.
			return ((int)(len * 8 / bps));
		}
		return (0);
	}
	public boolean OpenFile(String fileName) {
		boolean ret = false;
		mRWtype = 1;
		mFileHead = 0;
		pcm_size = 0;
		mFile = new File(fileName);
		// ファイルの存在をチェック
		try {
			if (mFile.isFile() == false) {
				return (false);
			}
			// ファイルオープン
			mFp = new RandomAccessFile(mFile, "rw");
			mFileLen = mFile.length();
		}
		catch (Exception e) {
			mFp = null;
			return (false);
		}
		// ヘッダーをスキップ
		Lame.DecodeInit();
		mp3Size = 1024;
		buff_encoded = new byte[mp3Size];
		head = new int[4];
		pcm_l = new short[65536];
		pcm_r = new short[65536];
		try {
			int count, sync = 0;
			while (0 < (count = mFp.read(buff_encoded, 0, mp3Size))) {
				// A tag at the start of a chunk is skipped by seeking past it; sync is cleared so
				// tag bytes can't join a later header.
				if (10 < count && buff_encoded[0] == 'I' && buff_encoded[1] == 'D' && buff_encoded[2] == '3' && buff_encoded[3] < 0xff && buff_encoded[4] < 0xff && 0 <= buff_encoded[6] && 0 <= buff_encoded[7] && 0 <= buff_encoded[8] && 0 <= buff_encoded[9]) {
					int skip = 10 + ((buff_encoded[6] << 21) | (buff_encoded[7] << 14) | (buff_encoded[8] << 7) | buff_encoded[9]);
					mFileHead += skip;
					mFp.seek(mFileHead);
					sync = 0;
					continue;
				}
				// データの存在チェック
				int i;
				for (i = 0; i < count; i++) {
					// sync keeps its bytes between chunks, so a header split across two reads is
					// still found.
					sync = (sync << 8) | (buff_encoded[i] & 0xff);
					if ((sync & 0xffe00000) != 0xffe00000) {
						continue;
					}
					int bps = GetBitRate(sync);
					if (bps <= 0) {
						continue;
					}
					mSampleRate = gSampleRate;
					mBitRate = bps / 1000;
					break;
				}
				if (i < count) {
					//デコードの準備
					mFileHead += (i - 3);
					mFp.seek(mFileHead);
					// ヘッダース中にデコードされるので(mChannelConfig, mDurationはここで取得)
					while (0 < (count = mFp.read(buff_encoded, 0, mp3Size))) {
						// Feeds data from the first frame until the decoder reports header info; a
						// negative result gives up and returns false.
						if (0 > (pcm_size = Lame.DecodeBuffer(buff_encoded, count, head, pcm_l, pcm_r))) {
							break;
						}
						if (head[0] == 1) {
							mChannelConfig = head[1] == 1 ? AudioFormat.CHANNEL_CONFIGURATION_MONO : AudioFormat.CHANNEL_CONFIGURATION_STEREO;
							mDuration = (int)((mFileLen - mFileHead) * 8 / mBitRate);
							// 読み出し用バッファを確保する
							mp3Size = (mBitRate * 100) / 8;
							int fs = (mBitRate * 144 * 1000 + mSampleRate - 1) / mSampleRate;
							if (mp3Size < fs) {
								mp3Size = fs;
							}
							buff_encoded = new byte[mp3Size];
							ret = true;
							break;
						}
					}
					// The outer loop ends once a frame start is found, whether or not decoding
					// reached header info.
					break;
				}
				mFileHead += count;
			}
		}
		catch (Exception e) {
		}
		if (false == ret) {
			CloseFile();
		}
		return (ret);
	}
	/**
	 * Returns false when no file is open or a write or close fails; mFp is cleared in every case
	 * once a file was open.
	 */
	public boolean CloseFile() {
		if (null == mFp) {
			return (false);
		}
		boolean ret = true;
		if (mRWtype == 0) {
			int count = Lame.EncodeFlush(buff_encoded, mp3Size);
			Lame.LameClose();
			try {
				mFp.write(buff_encoded, 0, count);
			}
			catch (Exception e) {
				ret = false;
			}
		}
		else {
			// ファイルオープンの時はここで処理
			Lame.DecodeExit();
		}
		try {
			mFp.close();
		}
		catch (Exception e) {
			ret = false;
		}
		mFp = null;
		
		return (ret);
	}
	/**
	 * Appends to an existing file or creates a new one, then configures Lame; on failure it closes
	 * the handle and deletes the file only if this call created it.
	 */
	public boolean CreateFile(String fileName, int sampleRate, int channelConfig, int bps, int quality) {
		mRWtype = 0;
		mDuration = 0;
		mSampleRate = sampleRate;
		mBitRate = bps;
		mChannelConfig = channelConfig;
		mFileLen = 0;
		mFileHead = 4;
		boolean exist = false;
		mFile = new File(fileName);
		// ファイルが存在しているかチェック
		if (mFile.isFile()) {
			exist = true;
		}
		try {
			mFp = new RandomAccessFile(mFile, "rw");
		}
		catch (Exception e) {
			mFp = null;
			return (false);
		}
		// 必要ならseek
		if (exist) {
			try {
				if (0 < (mFileLen = mFp.length())) {
					mFp.seek(mFileLen);
				}
			}
			catch (Exception e) {
				try {
					mFp.close();
				}
				catch (Exception e2) {
				}
				mFp = null;
				return (false);
			}
		}
		boolean error = false;
		// lameの開始
		if (0 == Lame.LameInit()) {
			error = true;
		}
		else if (0 > Lame.SetInSampleRate(sampleRate)) {
			error = true;
		}
		else if (0 > Lame.SetNumChannels(mChannelConfig == AudioFormat.CHANNEL_CONFIGURATION_MONO ? 1 : 2)) {
			error = true;
		}
		else if (0 > Lame.SetOutSampleRate(sampleRate)) {
			error = true;
		}
		else if (0 > Lame.SetQyality(quality)) {
			error = true;
		}
		else if (0 > Lame.SetBrate(bps)) {
			error = true;
		}
		if (error) {
			Lame.LameClose();
			try {
				mFp.close();
			}
			catch (Exception e2) {
			}
			// 新規作成の場合は、ファイルを削除
			if (exist == false) {
				if (mFile.isFile()) {
					mFile.delete();
				}
			}
			mFp = null;
			return (false);
		}
		// lame の初期化
		if (0 > Lame.InitParams()) {
			Lame.LameClose();
			try {
				mFp.close();
			}
			catch (Exception e2) {}
			// *** 新規作成の場合は、ファイルを削除
			if (false == exist) {
				if (mFile.isFile()) {
					mFile.delete();
				}
			}
			mFp = null;
			return (false);
		}
		// Output buffer for the encoder, used by WriteData and CloseFile.
		mp3Size = 32768;
		buff_encoded = new byte[mp3Size];
		return (true);
	}
	public void UpdateLength(long len) {
		mFileLen = len;
		// 秒に変換
		mDuration = (int)((mFileLen - mFileHead) * 8 / mBitRate);
	}
	/**
	 * Encodes size mono samples and appends them; returns the new total length, -5 if no file is
	 * open, -6 if the write fails, or the encoder's negative code.
	 */
	public long WriteData(short []pcm, int size) {
		if (null == mFp) {
			return (-5);
		}
		int count = Lame.EncodeBufferMono(pcm, size, buff_encoded, mp3Size);
		if (0 > count) {
			return (count);
		}
		try {
			mFp.write(buff_encoded, 0, count);
			mFileLen += count;
		}
		catch (Exception e) {
			return (-6);
		}
		return (mFileLen);
	}
	/**
	 * Decodes one buffer of mp3Size bytes into pcm_l and pcm_r; false at end of file, on a read
	 * error or when decoding returns a negative value.
	 */
	public boolean ReadData(int block) {
		if (null == mFp) {
			return (false);
		}
		int count;
		try {
			if (0 >= (count = mFp.read(buff_encoded, 0, mp3Size))) {
				return (false);
			}
			pcm_size = Lame.DecodeBuffer(buff_encoded, count, head, pcm_l, pcm_r);
		}
		catch (Exception e) {
			return (false);
		}
		return (0 <= pcm_size);
	}
	/**
	 * Decodes from the current position up to the next matching frame header, then jumps to the
	 * byte offset proportional to cp / mDuration and moves to the first frame header there; cp
	 * uses mDuration's unit.
	 */
	public boolean Seek(int cp) {
		pcm_size = 0;
		if (null == mFp) {
			return (false);
		}
		int count = 0, sync = 0;
		int i;
		// 同期を取る
		while (true) {
			// 残したバイトの後ろに読み込む
			i = count;
			count = -1;
			try {
				// New bytes go after those carried over; at end of file read returns -1, so count
				// drops below 4 and the loop stops.
				count = mFp.read(buff_encoded, i, mp3Size - i) + i;
			}
			catch (Exception e) {}
			if (count < 4) {
				break;
			}
			for (; i < count; i++) {
				sync = (sync << 8) | (buff_encoded[i] & 0xff);
				if ((sync & 0xffe00000) != 0xffe00000) {
					continue;
				}
				// ここでValid check
				int bps = GetBitRate(sync);
				if (bps <= 0) {
					continue;
				}
				// サンプルレートをチェック
				if (gSampleRate != mSampleRate) {
					continue;
				}
				break;
			}
			if (i < count) {
				if (0 < (i - 3)) {
					// i-3の分をデコード
					Lame.DecodeBuffer(buff_encoded, i - 3, head, pcm_l, pcm_r);
				}
				break;
			}
			// 末尾3バイトを除いた分をデコード
			Lame.DecodeBuffer(buff_encoded, count - 3, head, pcm_l, pcm_r);
			// 末尾3バイトを先頭に残す
			buff_encoded[0] = buff_encoded[count - 3];
			buff_encoded[1] = buff_encoded[count - 2];
			buff_encoded[2] = buff_encoded[count - 1];
			count = 3;
		}
		// ヘッダー分＋目的分のみskip
		long point = mFileHead + ((mFileLen - mFileHead) * cp) / mDuration;
		try {
			mFp.seek(point);
			// 同期を取る
			sync = 0;
			count = 0;
			while (0 < (count = mFp.read(buff_encoded, 0, mp3Size))) {
				for (i = 0; i < count; i++) {
					sync = (sync << 8) | (buff_encoded[i] & 0xff);
					if ((sync & 0xffe00000) != 0xffe00000) {
						continue;
					}
					// ここでValid check
					int bps = GetBitRate(sync);
					if (bps <= 0) {
						continue;
					}
					// サンプルレートをチェック
					if (gSampleRate != mSampleRate) {
						continue;
					}
					break;
				}
				if (i >= count) {
					if (0 >= count) {
						break;
					}
					// point follows the file offset of the buffer's first byte, so point + i - 3
					// below is the header's absolute offset.
					point += count;
					continue;
				}
				point += (i - 3);
				mFp.seek(point);
				break;
			}
		}
		catch (Exception e) {
			return (false);
		}
		// True only when a header was found after the target; count is 0 or -1 at end of file.
		return (0 < count);
	}
	/**
	 * Maps the file pointer onto mDuration linearly; returns -1 with no open file or on an I/O
	 * error.
	 */
	public int getCurrentPosition() {
		if (null == mFp) {
			return (-1);
		}
		long len = 0;
		try {
			long pos = mFp.getFilePointer(); 
			len = (mDuration * (pos - mFileHead)) / (mFileLen - mFileHead);
		}
		catch (Exception e) {
			return (-1);
		}
		return ((int)len);
	}
	public int getDuration() {
	    return (null != mFp ? mDuration : -1);
	}
	/**
	 * Finds the first valid frame header within the 2 KiB before the file pointer, without going
	 * below mFileHead, and cuts or keeps the file at that frame; returns 0 or an error code from
	 * -21 to -32, with mTrimPercent as progress.
	 */
	public int Trim(int mode) {
		int count = 0, sync = 0;
		byte [] buff = new byte[0x800];
		mTrimPercent = 0;
		// fileの終点を取得
		long pos;
		try {
			pos = mFp.getFilePointer();
		}
		catch (Exception e) {
			return (-21);
		}
		// 数バイトスキップ
		long scan = mFileHead;
		// Example: pointer 100000 and mFileHead 4 give scan 97952.
		if ((scan + buff.length) < pos) {
			scan = pos - buff.length;
		}
		try {
			mFp.seek(scan);
		}
		catch (Exception e) {
			return (-22);
		}
		// 有効領域まで読み込む
		try {
			count = mFp.read(buff, 0, buff.length);
		}
		catch (Exception e) {
		}
		if (0 >= count) {
			return (-23);
		}
		int i;
		for (i = 0; i < count; i++) {
			sync = (sync << 8) | (buff[i] & 0xff);
			if ((sync & 0xffe00000) != 0xffe00000) {
				continue;
			}
			// ここでValid check
			int bps = GetBitRate(sync);
			if (bps <= 0) {
				continue;
			}
			// サンプルレートをチェック
			if (gSampleRate != mSampleRate) {
				continue;
			}
			break;
		}
		if (i == count) {
			return (-24);
		}
		// フレームの先頭
		scan += (i - 3);
		// A negative mode keeps the bytes before mFileHead plus everything from scan onward,
		// through a temporary file beside mFile that replaces it. A positive mode cuts the file
		// at scan. Zero changes nothing.
		if (0 > mode) {
			// 終点から先頭へ移動
			int size = 0x40000;
			buff = new byte[size];
			// The temporary file has a fixed name in the same directory and is cleared before use.
			File ftmp = new File(mFile.getParent() + "/atr.$$3");
			try {
				ftmp.delete();
			}
			catch (Exception e) {}
			RandomAccessFile ptmp;
			try {
				ptmp = new RandomAccessFile(ftmp, "rw");
			}
			catch (Exception e2) {
				return (-25);
			}
			// 移動
			long total = mFileHead + (mFileLen - scan);
			mTrimPercent = 1;
			try {
				mFp.seek(0);
			}
			catch (Exception e) {
				try {
					ptmp.close();
				}
				catch (Exception e2) {}
				try {
					ftmp.delete();
				}
				catch (Exception e3) {}
				return (-26);
			}
			long offset = 0;
			while (offset < mFileHead) {
				// Progress is 98 * offset / total + 1, clamped to 1..99, so halfway through gives
				// 50.
				int trim = (int)(((98 * offset) / total) + 1);
				if (1 > trim) {
					trim = 1;
				}
				if (99 < trim) {
					trim = 99;
				}
				mTrimPercent = trim;
				count = 0;
				i = (buff.length < mFileHead - offset) ? buff.length : (int)(mFileHead - offset);
				try {
					count = mFp.read(buff, 0, i);
				}
				catch (Exception e2) {
				}
				if (0 >= count) {
					try {
						ptmp.close();
					}
					catch (Exception e2) {}
					try {
						ftmp.delete();
					}
					catch (Exception e3) {}
					return (-27);
				}
				try {
					ptmp.write(buff, 0, count);
					offset += count;
				}
				catch (Exception e2) {
					try {
						ptmp.close();
					}
					catch (Exception e3) {}
					try {
						ftmp.delete();
					}
					catch (Exception e4) {}
					return (-28);
				}
			}
			// 有効領域の先頭へseek
			try {
				mFp.seek(scan);
			}
			catch (Exception e) {
				try {
					ptmp.close();
				}
				catch (Exception e2) {}
				try {
					ftmp.delete();
				}
				catch (Exception e3) {}
				return (-29);
			}
			// 残り
			while (true) {
				int trim = (int)(((98 * offset) / total) + 1);
				if (1 > trim) {
					trim = 1;
				}
				if (99 < trim) {
					trim = 99;
				}
				mTrimPercent = trim;
				try {
					if (0 >= (count = mFp.read(buff, 0, buff.length))) {
						break;
					}
				}
				catch (Exception e2) {
					break;
				}
				try {
					ptmp.write(buff, 0, count);
				}
				catch (Exception e2) {
					try {
						ptmp.close();
					}
					catch (Exception e3) {}
					try {
						ftmp.delete();
					}
					catch (Exception e3) {}
					return (-30);
				}
				offset += count;
				// A short read marks the end of the data.
				if (count != buff.length) {
					break;
				}
			}
			mTrimPercent = 100;
			try {
				ptmp.close();
			}
			catch (Exception e) {}
			try {
				mFp.close();
			}
			catch (Exception e) {}
			try {
				// The original is deleted and replaced by the temporary file, then reopened and
				// positioned at mFileHead.
				mFile.delete();
			}
			catch (Exception e2) {}
			try {
				ftmp.renameTo(mFile);
			}
			catch (Exception e2) {}
			// 前に戻す
			try {
				mFp = new RandomAccessFile(mFile, "rw");
			}
			catch (Exception e) {
				return (-31);
			}
			try {
				mFp.seek(mFileHead);
			}
			catch (Exception e) {
			}
			// FileLengthの更新
			UpdateLength(offset);
		}
		else if (0 < mode) {
			// 終点を移動
			try {
				// Truncating here drops the frame at scan and everything after it.
				mFp.setLength(scan);
			}
			catch (Exception e) {
				return (-32);
			}
			// 前に戻す
			try {
				mFp.seek(scan);
			}
			catch (Exception e) {
			}
			// FileLengthの更新
			UpdateLength(scan);
		}
		mTrimPercent = 100;
		return (0);
	}
}
