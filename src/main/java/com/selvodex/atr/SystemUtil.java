/*
 * Estimates CPU load as a percentage scaled by clock speed. GetCpu takes the busy fraction of CPU
 * time from /proc/stat, then multiplies it by the time-weighted average frequency relative to the
 * highest frequency seen, read from each core's cpufreq time_in_state file. Both readings are
 * deltas against counters kept in static fields, so each call measures the interval since the
 * previous call, and the first call covers time since boot.
 */
package com.selvodex.atr;

import java.io.RandomAccessFile;

public class SystemUtil {
	private static final int MAXHZNO = 32;
	private static long cpuTime = 0;
	private static long idleTime = 0;
	/**
	 * Frequencies in order of first appearance; mHzNTime holds each one's latest summed time and
	 * mHzOTime the sum at the previous GetHzTime call.
	 */
	private static long[] mHz = new long[MAXHZNO];
	private static long[] mHzOTime = new long[MAXHZNO];
	private static long[] mHzNTime = new long[MAXHZNO];
	private static int mHzNo = 0;
	private static long mMaxHz = 0;

	// Busy fraction of the CPU since the previous call, read from /proc/stat; -1 if unreadable
	private static float GetStat() {
		float rv = -1;
		RandomAccessFile fp;
		try {
			fp = new RandomAccessFile("/proc/stat", "r");
		} catch (Exception e) {
			return rv;
		}
		try {
			String str;
			while ((str = fp.readLine()) != null) {
				String token[] = str.split(" +");
				if (token[0].equalsIgnoreCase("cpu") && 5 <= token.length) {
					long cputime = Long.parseLong(token[1])
							+ Long.parseLong(token[2]) + Long.parseLong(token[3]);
					long idletime = Long.parseLong(token[4]);
					long dcpu = cputime - cpuTime;
					long didle = idletime - idleTime;
					if (0 < dcpu + didle) {
						rv = ((float) dcpu) / (dcpu + didle);
					} else {
						rv = 0;
					}
					cpuTime = cputime;
					idleTime = idletime;
					break;
				}
			}
		} catch (Exception e) {

		}
		try {
			fp.close();
		} catch (Exception e) {

		}
		return rv;
	}

	/**
	 * Times from every core add into one slot per frequency; a new frequency takes a slot until 32
	 * are used, after which its time is dropped and false is returned.
	 */
	private static boolean SetHzTimeData(long hz, long hztime) {
		boolean rv = true;
		for (int i = 0; i < mHzNo; i++) {
			if (mHz[i] == hz) {
				mHzNTime[i] += hztime;
				return rv;
			}
		}
		if (mHzNo < MAXHZNO) {
			if (mMaxHz < hz) {
				mMaxHz = hz;
			}
			mHz[mHzNo] = hz;
			mHzNTime[mHzNo] = hztime;
			mHzOTime[mHzNo] = 0;
			mHzNo++;
		} else {
			rv = false;
		}
		return rv;
	}

	private static boolean GetHzTimeNo(int no) {
		boolean rv = true;
		RandomAccessFile fp;
		try {
			fp = new RandomAccessFile("/sys/devices/system/cpu/cpu" + no + "/cpufreq/stats/time_in_state", "r");
		} catch (Exception e) {
			return false;
		}
		try {
			String str;
			while ((str = fp.readLine()) != null) {
				String token[] = str.split(" +");
				if (token.length < 2) {
					break;
				}
				SetHzTimeData(Long.parseLong(token[0]), Long.parseLong(token[1]));
			}
		} catch (Exception e) {

		}
		try {
			fp.close();
		} catch (Exception e) {

		}
		return rv;
	}

	// Average frequency since the previous call, weighted by time in state, relative to the highest frequency seen
	private static float GetHzTime() {
		for (int i = 0; i < mHzNo; i++) {
			mHzNTime[i] = 0;
		}
		// Reads cpu0, cpu1 and onward until a core's file fails to open.
		for (int i = 0; ; i++) {
			if (!GetHzTimeNo(i)) {
				break;
			}
		}
		float rv;
		long cputime = 0, totaltime = 0;
		float time;
		if (mHzNo == 0 || mMaxHz == 0) {
			rv = 1;
		} else {
			for (int i = 0; i < mHzNo; i++) {
				time = mHzNTime[i] - mHzOTime[i];
				// For example, 2 ticks at half the highest frequency count as 1 tick at full
				// speed.
				cputime += (mHz[i] * time / mMaxHz);
				totaltime += time;
				mHzOTime[i] = mHzNTime[i];
			}
			if (0 == totaltime) {
				rv = 1;
			} else {
				rv = (float) cputime / totaltime;
				if (1 < rv) {
					rv = 1;
				}
			}
		}
		return  rv;
	}

	public static int GetCpu() {
		float cpu = GetStat();
		int rv;
		if (cpu < 0) {
			rv = -1;
		} else {
			float rate = GetHzTime();
			// A busy fraction of 0.5 and a rate of 0.8 give 40.
			rv = (int)(cpu * rate * 100 + 0.5f);
		}
		return rv;
	}

	public static int GetHz() {
		// time_in_state lists frequencies in kHz, so this is the highest frequency in MHz; it is 0
		// until a GetCpu call has read the files.
		return (int)(mMaxHz / 1000);
	}
}
