/*
 * Measures elapsed time in two ways: a millisecond wall clock for plain interval reads, and a
 * nanosecond clock whose intervals are summed per title. Each addStoppedTime books the time since
 * the last nano restart under its title and then restarts that clock, so consecutive calls time
 * back-to-back sections. logStoppedTimes_resetStorage logs each title's average, longest total
 * first, and zeroes the counters.
 */
package com.pelmera.tools;

import java.util.HashMap;
import java.util.Map;

public class StopWatch
{
	private long start = 0;
	private long start_nano = 0;
	private HashMap<String, StoppedTime> m_StoppedTimes = new HashMap<String, StopWatch.StoppedTime>();

	public StopWatch()
	{
		restart();
		restartStoppedTime_Nano();
	}

	public void restart()
	{
		start = System.currentTimeMillis();
	}

	public long getElapsedMilliSeconds()
	{
		return System.currentTimeMillis() - start;
	}

	public long getElapsedMilliSeconds_AND_reset()
	{
		long retval = System.currentTimeMillis() - start;
		restart();
		return retval;
	}

	public double getElapsedMilliSecondsFromNano_AND_reset()
	{
		double retval = (System.nanoTime() - start_nano) / 1000000.0;
		restartStoppedTime_Nano();
		return retval;
	}

	public void restartStoppedTime_Nano()
	{
		start_nano = System.nanoTime();
	}

	/**
	 * The interval runs from the last nano restart, which an add for any title also performs, so
	 * call restartStoppedTime_Nano before the first timed section.
	 */
	public void addStoppedTime(String title, int manual_count)
	{
		StoppedTime time = null;
		if (m_StoppedTimes.containsKey(title))
		{
			time = m_StoppedTimes.get(title);
		}
		else
		{
			time = new StoppedTime();
			m_StoppedTimes.put(title, time);
		}
		time.count++;
		time.manual_count_total += manual_count;
		time.total += getElapsedMilliSecondsFromNano_AND_reset();
	}

	public void logStoppedTimes_resetStorage(LogOutput DebugLogOutput, String task_name)
	{
		double total_average = 0;
		Object[] entries = m_StoppedTimes.entrySet().toArray();
		// log entries sorted by total time, longest first
		for (int i = 0; i < entries.length; i++)
		{
			double longest_ms = -1;
			int longest_i = -1;
			// This selection pass picks the largest remaining total, taking the earliest index on
			// a tie, so the outer loop walks the titles from longest to shortest.
			for (int ii = 0; ii < entries.length; ii++)
			{
				if (entries[ii] != null)
				{
					@SuppressWarnings("unchecked")
					double current_value = ((Map.Entry<String, StoppedTime>)entries[ii]).getValue().total;
					
					if (current_value > longest_ms)
					{
						longest_i = ii;
						longest_ms = current_value;
					}
				}
			}
			@SuppressWarnings("unchecked")
			StoppedTime time = ((Map.Entry<String, StoppedTime>)entries[longest_i]).getValue();
			// Integer division, so the per-call count is truncated. A title not timed since the
			// last log has a count of 0 and averages 0.
			time.manual_count_total /= Math.max(time.count, 1);
			// Totals are already in milliseconds, and the average is cut to tenths: 25.0 ms over 4
			// calls gives 6.25, then 6.2.
			time.average = format_NanoToMsTenths(time.total / Math.max(time.count, 1));
			// The logged TOTAL is the sum of these per-call averages, not of the raw totals.
			total_average += time.average;
			if (time.average >= 0.5)
				DebugLogOutput.log(1, "StopWatch AVG " + time.average + "ms FOR " + time.manual_count_total + " " + ((Map.Entry<String, StoppedTime>)entries[longest_i]).getKey() + " AT " + time.count + " times.");
			// reset for next run
			time.count = 0;
			time.total = 0;
			time.manual_count_total = 0;
			// drop time
			entries[longest_i] = null;
		}
		DebugLogOutput.log(1, "StopWatch TOTAL " + format_NanoToMsTenths(total_average) + "ms for " + task_name);
	}

	public double format_NanoToMsTenths(double value)
	{
		// Truncates toward zero rather than rounding: 12.37 becomes 123 tenths, which is 12.3.
		return ((long) (value * 10.0)) / 10.0;
	}

	private class StoppedTime
	{
		long count = 0;
		long manual_count_total = 0;
		double average = 0;
		double total = 0;
	}
}
