/*
 * Plays a file through one MediaPlayer-like interface with two paths. setDataSource picks a plain
 * MediaPlayer or, for wav, ogg and mp3 files when S.gPlaySpeed is set, a decoder object that feeds
 * a streaming AudioTrack. On the second path, prepare starts two threads that share mState.
 * threadDecoder reads samples, runs them through Filter for speed, volume and equalizer, and hands
 * blocks over in the two mPcm buffers; threadPlayback writes those blocks to the track. Calls must
 * run setDataSource, prepare, then start, pause and seekTo, and finally release.
 */
package com.selvodex.atr;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;

import java.io.IOException;
import java.util.Arrays;

/**
 * Plays a file either through MediaPlayer or, when S.gPlaySpeed is set and the file opens as wav,
 * ogg or mp3, through its own decoder and AudioTrack pipeline with speed, volume and equalizer.
 * Every public method branches on mUseMediaPlayer.
 */
public class SoundPlayer
{
    private AudioTrack audioTrack = null;
    /**
     * Minimum buffer size found in setDataSource; it is the track's buffer size and also scales
     * how many samples each decoder read asks for.
     */
    private int mArSize;
    private SoundFileIO mSf;

    /**
     * Sample counts of the two mPcm buffers: zero marks a buffer as free for the decoder, and a
     * positive value marks it as waiting for threadPlayback.
     */
    private int[] mPcmLen = {0, 0};
    /**
     * Pending seek target in milliseconds, or -1 when there is none; the decoder applies it and
     * clears it.
     */
    private int mNewMsec;
    /**
     * Playback speed in percent: 100 after prepare, and held to 50..500 by setSpeed.
     */
    private int mSpeed;
    /**
     * Set to 1 while threadPlayback runs; the thread clears it on exit, so release can wait for
     * it.
     */
    private int mStatePB;
    private MediaPlayer.OnCompletionListener mCL;
    private MediaPlayer.OnErrorListener mEL;

    private MediaPlayer mMediaPlayer;


    /**
     * Peak amplitude since the last GetMaxAmplitude call, or -1 once that call has taken it.
     */
    private int mMaxPcmAmplitude = 0;
    private int mMaxPrvAmplitude = 0;
    /**
     * Samples gathered toward the current mMaxPcm slot.
     */
    private int mMaxPcmLen = 0;
    /**
     * Samples that fill one mMaxPcm slot; prepare sets it to sampleRate >> 2, a quarter second, so
     * 44100 Hz gives 11025.
     */
    private int mMaxPcmPacketSize = 1024;

    /**
     * FFT size, hop exponent and overlap length; prepare resets all three from the sample rate
     * before the decoder thread reads them.
     */
    private int FFTNUM = 2048;
    private int FFT2N = 8;
    private int FFTDUPLEN = (1 << FFT2N);
    public static int VOLUME_MAX = 20;
    public static int VOLUME_MIN = -20;
    private final int MAXPCMNUM = 65520;
    /**
     * Two hand-off buffers between the decoder thread and the playback thread, used in turn.
     */
    private short[][] mPcm = new short[2][MAXPCMNUM];
    /**
     * Corner frequencies in Hz; equalizer item m sets the gain at gEqualizerMap[m].
     */
    public static int[] gEqualizerMap = {150, 300, 600, 1000, 3000, 6000, 12000};

    /**
     * Ring of 512 per-packet peak amplitudes, kept static; mMaxPcmIdx is the slot being filled.
     */
    public static int[] mMaxPcm = new int[512];
    public static int mMaxPcmIdx = 0;

    /**
     * Each step has its own catch, so one failing call does not skip the steps after it.
     */
    private void ReleaseAudioTrack()
    {
        if (audioTrack != null) {
            try {audioTrack.pause();} catch (Exception ie) {}
            try {audioTrack.flush();} catch (Exception ie) {}
            try {audioTrack.stop();} catch (Exception ie) {}
            try {audioTrack.release();} catch (Exception ie) {}
            audioTrack = null;
        }
    }

    /**
     * Builds one gain per FFT bin for Filter by interpolating linearly between the two
     * gEqualizerMap points around the bin's frequency; items are percentages, so 90 becomes 0.9.
     */
    private void SetEqualizerItems(int[] equalizerItems)
    {
        float[] nvFft = new float[FFTNUM];
        float gain;
        float binFreq;
        int l;
        int m;
        int fftn = (FFTNUM / 2);
        for (l = 0; l <= fftn; l++) {
            // Bin l lies at (sampleRate/2)·(l+1)/(fftn+1): with 8000 Hz and fftn 1024, bin 0 sits
            // near 3.9 Hz and takes item 0.
            binFreq = (float)((mSf.mSampleRate >> 1) * (l + 1)) / (fftn + 1);
            // Frequencies above the last map point keep the last item's gain.
            gain = equalizerItems[gEqualizerMap.length - 1];
            for (m = 0; m < gEqualizerMap.length; m++) {
                if (binFreq <= gEqualizerMap[m]) {
                    if (m == 0) {
                        gain = equalizerItems[0];
                    } else {
                        // Example: 450 Hz lies between 300 and 600, so the gain is (item1·150 +
                        // item2·150)/300, the mean of the two items.
                        gain = ( equalizerItems[m - 1] * (gEqualizerMap[m] - binFreq)
                                + equalizerItems[m] * (binFreq - gEqualizerMap[m - 1]) )
                                / (gEqualizerMap[m] - gEqualizerMap[m - 1]);
                    }
                    break;
                }
            }
            nvFft[l] = 0.01f * gain;
        }
        // Mirrors bins 1..fftn-1 into the upper half, so the curve is symmetric the way a real
        // signal's spectrum is.
        for (l = 1; l < fftn; l++) {
            nvFft[FFTNUM - l] = nvFft[l];
        }
        Filter.FftSet(nvFft, FFTNUM);
    }


    /**
     * Records the block peak in the running maximum and in the current ring slot. Once the
     * gathered count reaches a packet, it moves on one slot, gives any wholly covered slots the
     * same peak, and zeroes the new current slot.
     */
    private void SetMaxPcm(int maxA, int pcmLen)
    {
        if (mMaxPcmAmplitude < maxA)
            mMaxPcmAmplitude = maxA;
        if (mMaxPcm[mMaxPcmIdx] < maxA)
            mMaxPcm[mMaxPcmIdx] = maxA;

        // Example: packet 2000, 1500 gathered and pcmLen 4800 make 6300; advancing leaves 4300,
        // then two filled slots bring it to 300.
        if (mMaxPcmPacketSize <= (mMaxPcmLen += pcmLen)) {
            // The & 511 keeps the index inside the 512-entry ring.
            mMaxPcmIdx = (mMaxPcmIdx + 1) & 511;
            mMaxPcmLen -= mMaxPcmPacketSize;

            while (mMaxPcmPacketSize <= mMaxPcmLen) {
                mMaxPcm[mMaxPcmIdx] = maxA;
                mMaxPcmIdx = (mMaxPcmIdx + 1) & 511;
                mMaxPcmLen -= mMaxPcmPacketSize;
            }
            mMaxPcm[mMaxPcmIdx] = 0;
        }
    }

    private boolean mUseMediaPlayer = true;// true is MediaPlayer, false is AudioTrack playback
    /**
     * Shared by both threads, which keep running only for states 2..4; pause uses
     * PLAYBACK_COMPLETED rather than PAUSED.
     */
    private int mState = 0;
    /**
     * Internal states
     */
    protected static final int
            IDLE = 0,
            INITIALIZED = 1,
            PLAYBACK_COMPLETED = 2,
            STARTED = 3,
            PAUSED = 4,
            SUSPEND = 5;

    /**
     * Writes decoder blocks to the AudioTrack, taking the buffers in the same alternating order
     * the decoder fills them. It fades in on each return to STARTED and fades out on each leave,
     * which avoids clicks at those edges.
     */
    private Runnable threadPlayback = new Runnable() {
        @Override
        public void run() {
            int l = 0;
            int n, len;
            short[] xpcm, dpcm = new short[256];
            boolean boutfade = true;
            short endpcm = 0;
            for (; ; ) {
                if (mState == STARTED) {
                    // The length is read once: a seek while paused may clear it meanwhile.
                    if (0 < (len = mPcmLen[l])) {
                        xpcm = mPcm[l];
                        // For the first block after a start, samples 0..255 are scaled by n/256,
                        // but only when the block is longer than 255 samples.
                        if (boutfade) {
                            if (255 < mPcmLen[l])
                                for (n = 0; n < 256; n++)
                                    xpcm[n] = (short)((xpcm[n] * n) >> 8);
                            try {Thread.sleep(10);} catch (Exception e) { }
                            boutfade = false;
                        }
                        try {
                            if (null != audioTrack) {
                                audioTrack.write(xpcm, 0, len);
                            }
                            // The last sample written is the level the fade-out starts from.
                            endpcm = xpcm[len - 1];
                        } catch (Exception ie) {
                            // A failed write reports extra 100 through the error listener and ends
                            // the thread.
                            if (mEL != null) {
                                mEL.onError(null, 0, 100);
                            }
                            break;
                        }
                        // Frees the buffer for the decoder before moving to the other one.
                        mPcmLen[l] = 0;
                        l = 1 - l;
                    } else {
                        try {Thread.sleep(1);} catch(Exception e){}
                    }
                } else {
                    // On leaving STARTED, writes once 256 samples that ramp from the last sample
                    // down to zero.
                    if (!boutfade) {
                        for (n = 0; n < 256; n++)
                            dpcm[n] = (short)(( endpcm * (255 - n) ) >> 8);
                        try {
                            if (null != audioTrack) {
                                audioTrack.write(dpcm, 0, 256);
                            }
                        } catch (Exception ie) {}
                        boutfade = true;
                    }
                    try {
                        if (mState == PLAYBACK_COMPLETED) {
                            Thread.sleep(10);
                        } else {
                            Thread.sleep(1);
                        }
                    } catch(Exception e) { }
                    // Ends the thread for IDLE, INITIALIZED or SUSPEND; release sets SUSPEND.
                    if (mState < PLAYBACK_COMPLETED || PAUSED < mState) {
                        break;
                    }
                }
            }
            // Tells release that this thread has finished.
            mStatePB = 0;
        }
    };

    /**
     * Reads samples from the file object, applies pending seeks, and runs each block through
     * Filter for speed, volume and equalizer. It then fills whichever hand-off buffer comes next
     * once that buffer is free, and sets IDLE when it ends.
     */
    private Runnable threadDecoder = new Runnable() {
        @Override
        public void run() {
            int n, m;
            int l = 0;
            int pcmlen;
            int initial = 0;
            int dpos = 0;
            int eqInit = 1;
            float fgain = 1.0f;
            int iVolume = 0;
            // The work buffer holds the samples carried over plus one filtered block; it is sized
            // from the FFT values that prepare set.
            int bypcm_buffer_size = FFTNUM + MAXPCMNUM + FFTDUPLEN;
            boolean boutfade = false;
            short lst = 0;
            short[] bypcm, bypcm_b = new short[bypcm_buffer_size];

            int equalizerTypeOld = S.gEqualizerType;
            int[] sPcm = new int[6];

            Filter.FftInit(FFTNUM);
            if (equalizerTypeOld > 0) {
                SetEqType(equalizerTypeOld);
            }

            while (PLAYBACK_COMPLETED <= mState && mState <= PAUSED) {
                // While output is stopped, the fade state is reset so the next block starts fresh.
                if (mState != STARTED) {
                    try {Thread.sleep(10);} catch(Exception e) { }
                    initial = 0;
                    boutfade = true;
                    lst = 0;
                    continue;
                }
                n = mNewMsec;
                // A target above 100 ms is sought 100 ms early and the first block read after it
                // is dropped (initial 2, then 1), so 5000 seeks to 4900; smaller targets go to the
                // start.
                if (0 <= n) {
                    if (100 < n) {
                        n -= 100;
                        mSf.Seek(n);
                        initial = 2;
                    } else {
                        mSf.Seek(0);
                    }
                    mNewMsec = -1;
                    dpos = 0;
                }

                // Speed as a fraction of 1024: 150% gives 1536.
                int nSpeed = (mSpeed * 1024) / 100;

                if (mSf.pcm_size <= 0) {
                    // Faster speeds read more per block: mArSize 4096 at 1536 reads 6144 samples.
                    pcmlen = (mArSize * nSpeed) >> 10;
                    // At end of data, completion is reported only once both buffers have been
                    // played out; the loop keeps running in PLAYBACK_COMPLETED, so a later seek or
                    // start can resume.
                    if (mSf.ReadData(pcmlen) == false) {
                        try{Thread.sleep(1);}catch(Exception e){}
                        if (mPcmLen[0] <= 0 && mPcmLen[1] <= 0) {
                            mState = PLAYBACK_COMPLETED;
                            if (null != mCL) {
                                mCL.onCompletion(null);
                            }
                        }
                        continue;
                    }
                }

                if (initial == 2 && 0 < mSf.pcm_size) {
                    mSf.pcm_size = 0;
                    initial = 1;
                }

                if (mSf.pcm_size <= 0) {
                    continue;
                }

                bypcm = mSf.pcm_l;

                // Caps the input block at the hand-off buffer size.
                if (MAXPCMNUM < mSf.pcm_size) {
                    mSf.pcm_size = MAXPCMNUM;
                }

                if (iVolume != S.gDigitalVolume) {
                    iVolume = S.gDigitalVolume;
                    if (iVolume == 0) {
                        fgain = 1.0f;
                    } else {
                        // Volume is in decibels, giving a gain of 10^(v/20): 6 gives about 2.0 and
                        // -20 gives 0.1.
                        fgain = (float)Math.pow(10.0, iVolume * 0.05);
                    }
                }

                // Picks up equalizer changes made while playing; switching the equalizer off sets
                // eqInit again for the next Filter call.
                if (equalizerTypeOld != S.gEqualizerType) {
                    equalizerTypeOld = S.gEqualizerType;
                    if (equalizerTypeOld > 0) {
                        SetEqType(equalizerTypeOld);
                    } else {
                        eqInit = 1;
                    }
                }

                // Filter receives the carry-over count, input size, speed, equalizer type, FFT
                // exponent and init flag; it returns the new carry-over, output length and block
                // peak in slots 0, 1 and 2.
                sPcm[0] = dpos;
                sPcm[1] = mSf.pcm_size;
                sPcm[2] = nSpeed;
                sPcm[3] = equalizerTypeOld;
                sPcm[4] = FFT2N;
                sPcm[5] = eqInit;

                Filter.SoundPlayerFilter(sPcm, bypcm, bypcm_b, fgain);
                mSf.pcm_size = 0;

                dpos = sPcm[0];
                pcmlen = sPcm[1];
                SetMaxPcm(sPcm[2], pcmlen);

                // If this block gives no output, eqInit is cleared and the loop reads more.
                if (pcmlen == 0) {
                    eqInit = 0;
                    continue;
                }

                // fade in after a seek
                if (initial == 1 && !boutfade) {
                    // Crossfades the first 256 samples from lst, the last sample before the seek;
                    // this is skipped right after a start, because threadPlayback fades in then.
                    if (255 < pcmlen) {
                        for (m = 0; m < 256; m++)
                            bypcm_b[m] = (short)((((bypcm_b[m] - lst) * m) >> 8) + lst);
                    }
                }

                // Waits until threadPlayback has freed buffer l, and gives up if release or a
                // state change stops playback.
                while (0 < mPcmLen[l]) {
                    try{Thread.sleep(1);}catch(Exception e){}
                    if (mState < PLAYBACK_COMPLETED || PAUSED < mState) {
                        break;
                    }
                }
                if (mState < PLAYBACK_COMPLETED || PAUSED < mState) {
                    break;
                }

                //silence trim
                if (!(S.gPlaySilenceTrim && S.gPlaySilenceLevel >= sPcm[2])) {
                    if (MAXPCMNUM < pcmlen) {
                        n = MAXPCMNUM;
                    } else {
                        n = pcmlen;
                    }
                    // A positive length hands the block to threadPlayback; a block trimmed as
                    // silence leaves buffer l free.
                    System.arraycopy(bypcm_b, 0, mPcm[l], 0, n);
                    mPcmLen[l] = n;
                    l = 1 - l;
                }

                // Remembered as the starting level for the next post-seek crossfade.
                lst = bypcm_b[pcmlen - 1];

                // Samples past pcmlen stay for the next Filter call: with dpos 5000 and pcmlen
                // 3000, the 2000 samples from index 3000 move to the front.
                if (pcmlen < dpos) {
                    dpos -= pcmlen;
                    System.arraycopy(bypcm_b, pcmlen, bypcm_b, 0, dpos);
                } else {
                    dpos = 0;
                }
                boutfade = false;
                initial = 0;
                eqInit = 0;
            }
            // Lets release see that the thread has stopped.
            mState = IDLE;
        }
    };

    public int getCurrentPosition() {
        if (mUseMediaPlayer)
            return mMediaPlayer.getCurrentPosition();

        if (mState < PLAYBACK_COMPLETED)
            return -1;
        // While a seek is pending it reports the target, so the position does not jump back before
        // the decoder applies the seek.
        if (0 <= mNewMsec)
            return mNewMsec;
        return mSf.getCurrentPosition();
    }

    public int getDuration() {
        if (mUseMediaPlayer)
            return mMediaPlayer.getDuration();

        if (mState < PLAYBACK_COMPLETED)
            return -1;
        return mSf.getDuration();
    }

    public int getSamplerate() {
        if (mUseMediaPlayer)
            return -1;
        if (mState < PLAYBACK_COMPLETED)
            return -1;
        return mSf.mSampleRate;
    }

    /**
     * Output stops by a return to PLAYBACK_COMPLETED; both threads stay alive, and playback fades
     * out.
     */
    public void pause() throws IllegalStateException {
        if (mUseMediaPlayer) {
            mMediaPlayer.pause();
        } else {
            if (mState < PLAYBACK_COMPLETED) {
                throw new IllegalStateException("EC:state3");
            }
            mState = PLAYBACK_COMPLETED;
        }
    }

    public void prepare() throws IllegalStateException, IOException {
        // Clears the peak ring for the new file in both modes.
        Arrays.fill(mMaxPcm, 0);
        mMaxPcmLen = 0;
        mMaxPcmIdx = 0;

        if (mUseMediaPlayer) {
            mMediaPlayer.prepare();
        } else {
            if (mState != INITIALIZED) {
                throw new IllegalStateException("EC:state1");
            }
            mSpeed = 100;
            mMaxPrvAmplitude = 0;
            mMaxPcmAmplitude = 0;

            mPcmLen[0] = mPcmLen[1] = 0;
            mNewMsec = -1;
            mMaxPcmPacketSize = mSf.mSampleRate >> 2;

            // Low rates get a smaller FFT: below 1500 Hz FFTNUM is 512, below 3000 Hz it is 1024,
            // and otherwise 2048, with an overlap of FFTNUM/8.
            if (mSf.mSampleRate < 1500) {
                FFT2N = 6;
            } else if (mSf.mSampleRate < 3000) {
                FFT2N = 7;
            } else {
                FFT2N = 8;
            }
            FFTNUM = 1 << (FFT2N + 3);
            FFTDUPLEN = 1 << FFT2N;

            // Must be set before the decoder starts, since its loop runs only for states 2..4.
            mState = PLAYBACK_COMPLETED;
            try {
                new Thread(null, threadDecoder, "threadDecoder").start();
            } catch (Exception e) {
                mState = IDLE;
                release();
                throw new IOException("EC:threadDecoder");
            }
            // Set before the thread starts, so a quick release still waits for it.
            mStatePB = 1;
            try {
                new Thread(null, threadPlayback, "threadPlayback").start();
            } catch (Exception e) {
                mStatePB = 0;
                release();
                throw new IOException("EC:threadPlayback");
            }
        }
    }

    /**
     * On the AudioTrack path it sets SUSPEND so both threads leave their loops, waits up to about
     * 300 ms for each to signal, then forces the flags and frees the track and the file. The
     * object always ends in MediaPlayer mode.
     */
    public void release() {
        Arrays.fill(mMaxPcm, 0);
        mMaxPcmLen = 0;
        mMaxPcmIdx = 0;

        if (mUseMediaPlayer) {
            mMediaPlayer.release();
            mMediaPlayer = null;
            return;
        }

        if (PLAYBACK_COMPLETED <= mState) {
            mState = SUSPEND;
            for (int n = 0; n < 30; n++) {
                try {Thread.sleep(10);} catch(Exception e) { }
                if (mState == IDLE) break;
            }
            mState = IDLE;
        }
        if (1 == mStatePB) {
            for (int n = 0; n < 30; n++) {
                try {Thread.sleep(10);} catch(Exception e) { }
                if (mStatePB == 0) break;
            }
            mStatePB = 0;
        }

        mUseMediaPlayer = true;
        ReleaseAudioTrack();
        mSf.CloseFile();
    }

    /**
     * On the AudioTrack path it only records the target, and the decoder performs the seek; when
     * not playing, both buffers are dropped so no stale audio plays on start.
     */
    public void seekTo(int msec) throws IllegalStateException {
        if (mUseMediaPlayer) {
            mMediaPlayer.seekTo(msec);
        } else {
            if (mState < PLAYBACK_COMPLETED) {
                throw new IllegalStateException("EC:state23");
            }
            mNewMsec = msec;

            if (mState != STARTED)
                mPcmLen[1] = mPcmLen[0] = 0;
        }
    }

    /**
     * Allowed only from IDLE, and it clears the listeners, so set them after this call. A matching
     * file that opens gets a decoder and a mono 16-bit stream track already in play; any failure
     * falls back to a MediaPlayer that prepare must still prepare.
     */
    public void setDataSource(String path) throws IllegalArgumentException,
            IllegalStateException, IOException {
        if (mState != IDLE)
            throw new IllegalStateException("EC:state0");

        mCL = null;
        mEL = null;
        ReleaseAudioTrack();

        if (S.gPlaySpeed) {
            if (S.endsWith(path, "wav", true)) {
                mSf = new WavFileIO();
            } else if (S.endsWith(path, "ogg",true)) {
                mSf = new OggFileIO();
            } else if (S.endsWith(path, "mp3", true)) {
                mSf = new Mp3FileIO();
            } else {
                mSf = null;
            }
            if (mSf != null && mSf.OpenFile(path)) {
                // AudioRecord's minimum buffer size for this rate is reused as the track's buffer
                // size.
                mArSize = AudioRecord.getMinBufferSize(mSf.mSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                if (mArSize != AudioRecord.ERROR_BAD_VALUE) {
                    try {
                        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mSf.mSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, mArSize, AudioTrack.MODE_STREAM);
                        if (null != audioTrack) {
                            audioTrack.play();
                            mUseMediaPlayer = false;
                            mState = INITIALIZED;
                            return;
                        }
                    } catch (Exception ie) {

                    }
                    ReleaseAudioTrack();
                }
                mSf.CloseFile();
            }
        }
        mSf = null;
        mUseMediaPlayer = true;
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setDataSource(path);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setLooping(false);
    }

    /**
     * The listener goes to MediaPlayer or is kept for the threads, depending on the mode
     * setDataSource chose.
     */
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        if (mUseMediaPlayer) {
            mMediaPlayer.setOnCompletionListener(listener);
        } else {
            mCL = listener;
        }
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        if (mUseMediaPlayer) {
            mMediaPlayer.setOnErrorListener(listener);
        } else {
            mEL = listener;
        }
    }

    /**
     * Returns 0 in MediaPlayer mode.
     */
    public int getVolume() {
        if (mUseMediaPlayer) {
            return 0;
        }
        return S.gDigitalVolume;
    }

    public int getSpeed() {
        if (mUseMediaPlayer) {
            return 0;
        }
        return mSpeed;
    }

    /**
     * Held to 50..500 percent and ignored in MediaPlayer mode; the decoder reads it for each
     * block.
     */
    public void setSpeed(int iSpeed) {
        if (!mUseMediaPlayer) {
            if (500 < iSpeed) {iSpeed = 500;}
            if (iSpeed < 50) {iSpeed = 50;}
            mSpeed = iSpeed;
        }
    }

    /**
     * Type 1 favours lows (90% up to 300 Hz, 10% from 3000 Hz) and type 2 does the reverse; any
     * other value uses the items in S.gEqualizer.
     */
    public void SetEqType(int t) {
        if (t == 1) {
            int[] eq = {90, 90, 80, 20, 10, 10, 10};
            SetEqualizerItems(eq);
        } else if (t == 2) {
            int[] eq = {10, 10, 20, 80, 90, 90, 90};
            SetEqualizerItems(eq);
        } else {
            SetEqualizerItems(S.gEqualizer);
        }
    }

    public void start() throws IllegalStateException {
        if (mUseMediaPlayer) {
            mMediaPlayer.start();
        } else {
            if (mState < PLAYBACK_COMPLETED) {
                throw new IllegalStateException("EC:state2");
            }
            // At or past the end, it rewinds to the start first.
            if (getDuration() <= getCurrentPosition()) {
                seekTo(0);
            }
            mState = STARTED;
        }
    }

    /**
     * Returns the peak since the previous call; -1 marks it as taken, so calls with no new audio
     * repeat the last value until SetMaxPcm overwrites the -1.
     */
    public int GetMaxAmplitude() {
        if (mUseMediaPlayer) {return -1;}

        if (mMaxPcmAmplitude == -1) {
            return mMaxPrvAmplitude;
        } else {
            mMaxPrvAmplitude = mMaxPcmAmplitude;
            mMaxPcmAmplitude = -1;
        }
        return mMaxPrvAmplitude;
    }

    public int Trim(int mode) {
        // Returns -2 in MediaPlayer mode; otherwise it returns the file object's Trim result.
        if (mUseMediaPlayer) {return -2;} // internal error

        // Applies a pending seek first so the trim works from the requested position; the seek
        // is used up, so playback goes on from where the trim leaves the file.
        if (0 <= mNewMsec) {
            mSf.Seek(mNewMsec);
            mNewMsec = -1;
        }

        return mSf.Trim(mode);
    }

    public int TrimPercent() {
        if (mUseMediaPlayer) {return 0;}
        return mSf.mTrimPercent;
    }

    public void UpdateLength(long start) {
        // Acts only on the AudioTrack path, once prepare has run.
        if (! mUseMediaPlayer && PLAYBACK_COMPLETED <= mState) {
            mSf.UpdateLength(start);
        }
    }

    @Override
    public void finalize() {
        // Frees the track in case release was never called.
        ReleaseAudioTrack();
    }
}
