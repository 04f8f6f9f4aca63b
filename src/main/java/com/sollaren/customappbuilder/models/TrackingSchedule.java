package com.sollaren.customappbuilder.models;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.LocalTime;

public class TrackingSchedule extends BaseModel
{
	/**
	 * Not final. A change affects only schedules created afterwards, since interval copies the
	 * value at construction.
	 */
	public static int DEFAULT_TRACKING_INTERVAL = 60;

	/**
	 * If all-day is true, the schedule is active during all times of the listed days.
	 */
	@SerializedName(value = "AllDay")
	private boolean allDay;

	/**
	 * The list of days of the week where the schedule is active.
	 */
	@SerializedName(value = "DaysOfWeek")
	private String[] daysOfWeek = {};

	/**
	 * The end time when the schedule is active on the days specified.
	 */
	@SerializedName(value = "EndTime")
	private LocalTime endTime;

	/**
	 * The tracking interval.
	 */
	@SerializedName(value = "Interval")
	private int interval = DEFAULT_TRACKING_INTERVAL;

	/**
	 * The mode specifying when the schedule is active.
	 */
	@SerializedName(value = "ScheduleMode")
	private TrackingScheduleMode scheduleMode = TrackingScheduleMode.Always;

	/**
	 * The start time when the schedule is active on the days specified.
	 */
	@SerializedName(value = "StartTime")
	private LocalTime startTime;
	
	/**
	 * Exact, case-sensitive match against strings such as "Mon" from isoDowToStr. An empty array
	 * gives false, and a null element throws NullPointerException.
	 */
	public boolean daysOfWeekContains(String dayOfWeek)
	{
		for (String day : daysOfWeek)
		{
			if (day.equals(dayOfWeek))
			{
				return true;
			}
		}
		
		return false;
	}
	
	public String[] getDaysOfWeek()
	{
		return daysOfWeek;
	}
	
	public LocalTime getEndTime()
	{
		return endTime;
	}
	
	public int getInterval()
    {
    	return interval;
    }
	
	public TrackingScheduleMode getScheduleMode()
    {
    	return scheduleMode;
    }

	public LocalTime getStartTime()
	{
		return startTime;
	}

	public boolean isAllDay()
	{
		return allDay;
	}

	/**
	 * Always is always active. DaysOfWeek checks the day and, unless allDay is set, the time
	 * window. Any other mode is never active. The window includes the start and excludes the end.
	 * A missing start or end time makes a timed schedule inactive.
	 */
	public boolean isTrackingScheduleActive(DateTime dateTime)
	{
		if (scheduleMode == TrackingScheduleMode.Always)
		{
			return true;
		}
		else if (scheduleMode == TrackingScheduleMode.DaysOfWeek)
		{
			if (daysOfWeek != null)
			{
				// Joda's getDayOfWeek returns ISO values, 1 for Monday through 7 for Sunday.
				int isoDow = dateTime.getDayOfWeek();
				String day = isoDowToStr(isoDow);

				if (allDay)
				{
					//	If the schedule is all day, just check the days of the week.
					if (daysOfWeekContains(day))
					{
						return true;
					}
				}
				else
				{
					//	The schedule has boundary-times.
					if (startTime != null && endTime != null)
					{
						// The time of day in the DateTime's own zone.
						LocalTime lt = dateTime.toLocalTime();

						//	Check the boundaries of the time. If the start and end time are equal,
						//	the schedule is treated as inactive.
						if (startTime.isBefore(endTime))
						{
							//	This schedule falls entirely within the same day, so just check the
							//	days of the weeks after checking to ensure the time falls in the
							//	boundaries (start inclusive).
							if ((lt.isEqual(startTime) || lt.isAfter(startTime)) && lt.isBefore(endTime))
							{
								if (daysOfWeekContains(day))
								{
									return true;
								}
							}
						}
						else if (startTime.isAfter(endTime))
						{
							//	The schedule spans midnight, so a time before the start time
							//	belongs to an activation on the previous day.
							if (lt.isEqual(startTime) || lt.isAfter(startTime))
							{
								//	The time is after or equal to the start time, so check if the
								//	schedule is active on the current day.
								if (daysOfWeekContains(day))
								{
									return true;
								}
							}
							else
							{
								// Example: with start 22:00 and end 06:00, Tuesday 03:00 is before
								// the start, so it is active only if "Mon" is listed. Tuesday
								// 06:00 is inactive.
								String yesterdayDow = isoDowToStr(this.getPrevIsoDow(isoDow));

								//	The time is before the start time, so check if it is before the
								//	end time and the schedule was active on the day before.
								if (lt.isBefore(endTime))
								{
									if (daysOfWeekContains(yesterdayDow))
									{
										return true;
									}
								}
							}
						}
					}
				}
			}
		}

		return false;
	}

	public void setAllDay(boolean value)
	{
		allDay = value;
	}

	public void setDaysOfWeek(String[] value)
	{
		daysOfWeek = value;
	}

	public void setEndTime(LocalTime value)
	{
		endTime = value;
	}
	
	public void setInterval(int value)
    {
    	interval = value;
    }

	public void setScheduleMode(TrackingScheduleMode value)
    {
    	scheduleMode = value;
    }

	public void setStartTime(LocalTime value)
	{
		startTime = value;
	}

	/**
	 * Converts an ISO day of the week into a three-character string representation,
	 * such as 1 to Mon, 2 to Tue, etc.
	 * 
	 * @param isoDow The day of the week to convert (1-7).
	 * 
	 * @return The three-character string representation, or an empty string if out of range.
	 */
	public String isoDowToStr(int isoDow)
	{
		switch (isoDow)
		{
			case DateTimeConstants.MONDAY:
				return "Mon";
			case DateTimeConstants.TUESDAY:
				return "Tue";
			case DateTimeConstants.WEDNESDAY:
				return "Wed";
			case DateTimeConstants.THURSDAY:
				return "Thu";
			case DateTimeConstants.FRIDAY:
				return "Fri";
			case DateTimeConstants.SATURDAY:
				return "Sat";
			case DateTimeConstants.SUNDAY:
				return "Sun";
		}

		return "";
	}
	
	/**
	 * Converts an ISO day of the week into the previous ISO day of the week, such as 2 to 1,
	 * 4 to 3, 1 to 7, 5 to 4, etc.
	 * 
	 * @param isoDow The day of the week to convert (1-7).
	 * 
	 * @return The previous day of the week (1-7).
	 */
	public int getPrevIsoDow(int isoDow)
	{
		int result = isoDow - 1;
		
		if (result < DateTimeConstants.MONDAY)
		{
			// Wraps Monday (1) round to Sunday (7).
			result = DateTimeConstants.SUNDAY;
		}

		return result;
	}
	
	/**
	 * Converts an ISO day of the week into the next ISO day of the week, such as 1 to 2,
	 * 3 to 4, 7 to 1, 5 to 6, etc.
	 * 
	 * @param isoDow The day of the week to convert (1-7).
	 * 
	 * @return The next day of the week (1-7).
	 */
	public int getNextIsoDow(int isoDow)
	{
		int result = isoDow + 1;
		
		if (result > DateTimeConstants.SUNDAY)
		{
			result = DateTimeConstants.MONDAY;
		}

		return result;
	}
}
