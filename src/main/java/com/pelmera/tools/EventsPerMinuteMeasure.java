/*
 * Turns event timestamps from doCountEvent into a slowly smoothed events-per-minute rate and a
 * 0..1 activity level. Each update call measures from the second-latest event to now, and
 * getActivityPercentage returns the last result.
 */
package com.pelmera.tools;

public class EventsPerMinuteMeasure
{
	float eventCountPerMinute_instant=5;
	float eventCountPerMinute_averaged=eventCountPerMinute_instant;
	long eventCount=0;
	float eventPreviousTime=0;
	float eventLatestTime=0.5f;

	float expectedEventsMAX=40;
	float expectedEventsMIN=10;
	
	float activityPercentage=0.5f;
	
	LogOutput DebugLogOutput=null;
	
	public EventsPerMinuteMeasure(LogOutput debugLogOutput, float gameTime_seconds,float inital_average_count,float MAX_expected_events, float MIN_expected_events)
	{
		DebugLogOutput=debugLogOutput;
		setGameTimeSeconds(gameTime_seconds);
		eventCountPerMinute_averaged=inital_average_count;
		expectedEventsMAX=MAX_expected_events;
		expectedEventsMIN=MIN_expected_events;
	}

	public void setGameTimeSeconds(float gameTime_seconds)
	{
		// Starting half a second back keeps the first rate finite: 60/0.5 = 120, which the cap
		// then limits.
		eventPreviousTime=gameTime_seconds-0.5f;//approx half second ago
		eventLatestTime=gameTime_seconds;
	}

	public void setupMaxExpectedEvents(float MAX_expected_events)
	{
		expectedEventsMAX=MAX_expected_events;
	}
	
	public void doCountEvent(float gameTime_seconds)
	{
		eventCount++;
		eventPreviousTime=eventLatestTime;
		eventLatestTime=gameTime_seconds;
	}
	
	//returns activity percentage (0..1)
	public float updateAveragedEvents_returnActivityPercentage(float gameTime_seconds)
	{
		// Example: previous event at 10 s and now 13 s give 60/3 = 20 per minute; a zero gap gives
		// float infinity, which the cap below limits.
		eventCountPerMinute_instant=60.0f/(gameTime_seconds-eventPreviousTime);
		
		//limit both rates to slightly above the expected maximum
		if(eventCountPerMinute_instant>expectedEventsMAX*1.1f)eventCountPerMinute_instant=expectedEventsMAX*1.1f;
		if(eventCountPerMinute_averaged>expectedEventsMAX*1.1f)eventCountPerMinute_averaged=expectedEventsMAX*1.1f;
		
		eventCountPerMinute_averaged=0.999f*eventCountPerMinute_averaged+0.001f*eventCountPerMinute_instant;
		
		// Maps the average linearly between MIN and MAX: with MIN 10, MAX 40 and an average of 25
		// the result is 0.5.
		activityPercentage=Tools.clamp((eventCountPerMinute_averaged-expectedEventsMIN)/(expectedEventsMAX-expectedEventsMIN), 0, 1);
		
		return activityPercentage;
	}
	
	public float getActivityPercentage()
	{
		return activityPercentage;
	}
}
