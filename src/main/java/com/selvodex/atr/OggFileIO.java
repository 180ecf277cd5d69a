/*
 * Reads and writes Ogg Vorbis sound files behind the SoundFileIO interface, with the static Vorbis
 * methods doing the encoding and decoding. CreateFile sets up write mode. WriteData then encodes
 * mono sample blocks and appends the bytes, and CloseFile flushes the encoder. OpenFile sets up
 * read mode, estimates the duration from the file length and a header bit rate, and decodes until
 * the stream header appears. ReadData then decodes one chunk per call into the shared PCM buffers.
 * Seek and getCurrentPosition convert between milliseconds and byte offsets in proportion to the
 * file length.
 */
package com.selvodex.atr;

import android.media.AudioFormat;

import java.io.File;
import java.io.RandomAccessFile;

public class OggFileIO extends SoundFileIO
{
    File mFile = null;
    RandomAccessFile mFp= null;
    /**
     * 0 after CreateFile (encoding), 1 after OpenFile (decoding); CloseFile uses it to choose
     * between flushing the encoder and shutting down the decoder.
     */
    int mRWtype;
    /**
     * Byte capacity of buff_encoded: 32768 when writing and 1024 when reading, so each decode call
     * receives at most 1024 bytes.
     */
    int oggSize;
    byte[] buff_encoded;
    /**
     * File length in bytes at open time, used as the denominator when mapping between byte offsets
     * and time.
     */
    long mFileLen;
    /**
     * Set once a stream header has been decoded; ReadData clears it on end of file or a decode
     * error.
     */
    boolean mPlayState;
    /**
     * Filled by DecodeBuffer: head[0] is 1 for a chunk carrying the stream header, and then
     * head[1] holds the channel count and head[2] the sample rate.
     */
    int[] head;
    /**
     * Length in milliseconds, estimated in OpenFile from size and bit rate; left at 0 while
     * writing.
     */
    int mDuration;

    /**
     * Returns the header bit rate, or 0 when the file is shorter than expected, lacks the OggS
     * capture pattern at byte 0, or a read fails. The file position is left after byte 47.
     */
    private static int GetBitRate(RandomAccessFile fp)
    {
        int				n_in;
        byte[]  	    buff_d = new byte[4];

        try
        {
            // read Header
            n_in = fp.read(buff_d);
            if (n_in != 0x00000004)
                return 0;

            // Header check
            if ((buff_d[0] != 'O') ||
                    (buff_d[1] != 'g') ||
                    (buff_d[2] != 'g') ||
                    (buff_d[3] != 'S'))
                return 0;

            // The first read below consumes bytes 40 to 43 and is discarded; the second read takes
            // the value from bytes 44 to 47.
            fp.seek(40);

            n_in = fp.read(buff_d);
            if (n_in != 0x00000004)
                return 0;

            n_in = fp.read(buff_d);
            if (n_in != 0x00000004)
                return 0;

            // little-endian bit rate
            n_in = (buff_d[0]&0xff) + ((buff_d[1] & 0xff)<<8) + ((buff_d[2] & 0xff)<<16) + ((buff_d[3] & 0xff)<<24);
            return n_in;
        }
        catch(Exception e)
        {
            return 0;
        }
    }

    /**
     * Estimated length in whole seconds: a 480000-byte file with bit rate 64000 gives
     * 480000*8/64000 = 60. Returns 0 for a missing file, an unusable header or any I/O error.
     */
    public static int GetTime(File file)
    {
        try
        {
            if (file.isFile() == false)
                return 0;

            long size = file.length();
            RandomAccessFile fp = new RandomAccessFile(file, "r");
            int ret = GetBitRate(fp);
            fp.close();
            if (ret <= 0)
                return 0;
            return ((int)(size * 8 / ret));
        }
        catch(Exception e)
        {

        }
        return 0;
    }

    public boolean CreateFile(String filename, int samplerate, int ch, int bitrate, int quality)
    {
        mRWtype = 0;
        mDuration = 0;

        mSampleRate = samplerate;
        mChannelConfig = ch;

        mFile = new File(filename);
        try
        {
            // Any existing file is removed first, so the new stream starts at byte 0 with no
            // leftover tail.
            if (mFile.isFile())
                mFile.delete();
            mFp = new RandomAccessFile(mFile, "rw");
        }
        catch(Exception e)
        {
            mFp = null;
            return false;
        }

        // The encoder is always set up for one channel, whatever ch is, which matches
        // EncodeBufferMono in WriteData.
        if (Vorbis.VorbisInit(samplerate, 1, bitrate * 1000) != 0)
        {
            // If the encoder cannot start, the empty file is closed and deleted so no partial
            // output remains.
            try	{mFp.close();	}	catch(Exception e) {}
            try	{mFile.delete(); }	catch(Exception e) {}
            mFp = null;
            return false;
        }

        oggSize = 0x08000;
        buff_encoded = new byte[oggSize];
        return true;
    }

    /**
     * Returns false if the file is missing, its header bit rate is 0, or no stream header decodes;
     * in the last two cases the file is closed first.
     */
    public boolean OpenFile(String filename)
    {
        mRWtype = 1;
        mPlayState = false;
        pcm_size = 0;
        mFile = new File(filename);
        try
        {
            if (mFile.isFile() == false)
                return false;

            mFp = new RandomAccessFile(mFile, "r");

            int br = GetBitRate(mFp);
            if (br == 0)
            {
                mFp.close();
                mFp = null;
                return false;
            }

            mFileLen = mFile.length();
            // Duration in milliseconds: 480000 bytes at 64000 gives 480000*8*1000/64000 = 60000.
            // The long arithmetic keeps the product from overflowing int before the division.
            mDuration = ((int)(mFileLen * 8 * 1000 / br));

            // GetBitRate left the position at byte 48, so rewind so that ReadHead decodes from the
            // first page.
            mFp.seek(0);
        }
        catch(Exception e)
        {
            mFp = null;
            return false;
        }

        Vorbis.DecodeInit();

        oggSize = 0x0400;
        buff_encoded = new byte[oggSize];

        head = new int[4];
        // Decoded left and right samples go into the superclass buffers pcm_l and pcm_r, 65536
        // shorts each, and the sample count goes into pcm_size.
        pcm_l = new short[65536];
        pcm_r = new short[65536];

        if (ReadHead() == true)
            return true;

        CloseFile();
        return false;
    }

    /**
     * Returns 0 on success, -5 when no file is open, the encoder's own negative code, or -6 when
     * the write fails.
     */
    public long WriteData(short[] buffer, int size)
    {
        int	n_size;

        if (mFp == null)
            return -5;

        n_size = Vorbis.EncodeBufferMono(buffer, size, buff_encoded, oggSize);
        if (n_size < 0)
            return n_size;
        try
        {
            mFp.write(buff_encoded, 0, n_size);
        }
        catch(Exception e)
        {
            return -6;
        }
        return 0;
    }

    /**
     * Feeds successive chunks to the decoder until one reports the stream header, then sets the
     * channel config and sample rate from it. Returns false if end of file or a decode error comes
     * first.
     */
    private boolean ReadHead()
    {
        int		nread;

        try
        {
            while(true)
            {
                nread = mFp.read(buff_encoded, 0, oggSize);
                if (nread <= 0)
                {
                    return false;
                }

                pcm_size = Vorbis.DecodeBuffer(buff_encoded, nread, head, pcm_l, pcm_r);
                if (pcm_size < 0)
                {
                    break;
                }
                // Chunks decoded without the header flag are passed over, so leading data is
                // consumed until the header appears.
                if (head[0] != 1)
                    continue;

                if (head[1] == 1)	// mono
                    mChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
                else	// stereo or other
                    mChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
                mSampleRate = head[2];
                mPlayState = true;
                return true;
            }
        }
        catch(Exception e)
        {

        }
        return false;
    }

    public int getDuration()
    {
        if (mFp == null)
            return -1;
        return mDuration;
    }

    public int getCurrentPosition()
    {
        if (mFp == null)
            return -1;
        try
        {
            // Byte position scaled to time: at byte 240000 of 480000 with a 60000 ms duration this
            // gives 30000. getFilePointer returns a long, so the product does not overflow int.
            return (int)(mDuration * mFp.getFilePointer() / mFileLen);
        }
        catch(Exception e)
        {
            return -1;
        }
    }

    /**
     * Returns false at end of file, on a decode error or on an I/O error; only the first two clear
     * mPlayState.
     */
    public boolean ReadData(int len)
    {
        int 	nread;
        long	curpos;

        if (mFp == null)
            return false;

        try
        {
            // The flag is false only after an earlier end of file or decode error. While the read
            // position is before the end (after a seek), the decoder is rebuilt from the header and
            // the read position is restored before the chunk there is read.
            if (mPlayState == false && mFp.getFilePointer() < mFileLen)
            {
                // restart the decoder and re-read the header from the file start
                Vorbis.DecodeExit();
                Vorbis.DecodeInit();
                curpos = mFp.getFilePointer();
                if (0 < curpos)
                    mFp.seek(0);

                if (ReadHead() == false)
                    return false;

                // The saved position is restored after the header read, so decoding resumes where
                // Seek put it rather than at the start.
                if (0 < curpos)
                    mFp.seek(curpos);
            }

            nread = mFp.read(buff_encoded, 0, oggSize);
            if (nread <= 0)
            {
                mPlayState = false;
                return false;
            }

            pcm_size = Vorbis.DecodeBuffer(buff_encoded, nread, head, pcm_l, pcm_r);
            if (pcm_size < 0)
            {
                mPlayState = false;
                return false;
            }
            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }

    public boolean Seek(int msec)
    {
        if (mFp == null)
            return false;

        try
        {
            // Maps time to a byte offset in the same proportion: 30000 ms of 60000 in a
            // 480000-byte file gives byte 240000. The next ReadData decodes from that raw offset.
            mFp.seek(mFileLen * msec / mDuration);
            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }

    /**
     * Ends either mode and releases the file; returns false when nothing is open or when a final
     * write or close fails.
     */
    public boolean CloseFile()
    {
        int		n_size;

        if (mFp == null)
            return false;

        boolean ret = true;
        if (mRWtype == 0)
        {
            // In write mode the encoder's remaining output is flushed into the buffer and then
            // written, so the file ends with the last encoded data.
            n_size = Vorbis.EncodeFlush(buff_encoded, oggSize);
            Vorbis.VorbisClose();
            try	{mFp.write(buff_encoded, 0, n_size);		}		catch(Exception e)	{ret = false;	}
        }
        else
        {
            Vorbis.DecodeExit();
        }

        try	{mFp.close();	}	catch(Exception e)	{ret = false;	};

        // With mFp cleared, later calls report that no file is open.
        mFp = null;
        return ret;
    }

    /**
     * Does nothing for this format.
     */
    @Override
    public void UpdateLength(long curlen)
    {
        return;
    }

    /**
     * Trimming is not supported; this always returns -41.
     */
    @Override
    public int Trim(int mode)
    {
        return -41;
    }
}
