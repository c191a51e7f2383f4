/*
 * Measures frame timing from System.nanoTime. update_BeginOfFrame, called once per frame, returns
 * the frame duration, accumulates game time and a smoothed fps, and periodically logs summed
 * statistics; update_EndOfFrame, called after it in the same frame, smooths the rate of that
 * frame's own work time.
 */
package com.pelmera.tools;

public class FpsMeasure 
{
	private float m_GameTimeSeconds=0;
	/**
	 * Set at construction, so the first frame's duration covers the time since the object was
	 * created.
	 */
	private long m_LastMeasureTime=System.nanoTime();
	private float m_LastFrameDurationSeconds=1;
	private float m_AveragedFps=20;
	
	//AveragedFps in 'current' frame, just from beginning to update_EndOfFrame()
	//NOTHING else !
	private float m_InFrameAveragedFps=20; 
	
	private long m_SummedFramesCount=0;
	private double m_SummedFrameTimeSeconds=0;
	private float m_LastOutputGameTimeSeconds=0;
	private float m_OutputFrequency=10;
	private boolean m_OutputStatsToLog=false;
	
	 public FpsMeasure()
     {
     }

     public FpsMeasure(float outputFrequency_seconds)
     {
    	 m_OutputFrequency=outputFrequency_seconds;
     }

     public float getGameTimeSeconds()
     {
    	 return m_GameTimeSeconds;
     }
     public float getLastFrameDurationSeconds()
     {
    	 return m_LastFrameDurationSeconds;
     }
     public float getAveragedFps()
     {
    	 return m_AveragedFps;
     }
     //get from within frame
     public float getAveragedFps_InFrame()
     {
    	 return m_InFrameAveragedFps;
     }
     

     public float update_BeginOfFrame(LogOutput DebugLogOutput_if_output_wanted__else_null)
     {
			long current=System.nanoTime();
			long duration_nano=current-m_LastMeasureTime;
			m_LastMeasureTime=current;
			// Nanoseconds divided by 1e9; e.g. 20,000,000 ns becomes 0.02 s.
			double duration_seconds=((duration_nano/1000.0)/1000.0)/1000.0;//nano 10-9, micro skip, milli skip, seconds 10-0
			m_LastFrameDurationSeconds=(float)duration_seconds;
			m_GameTimeSeconds=m_GameTimeSeconds+m_LastFrameDurationSeconds;

			float current_fps=1/m_LastFrameDurationSeconds;
			// Exponential average: with 0.02 s frames current_fps is 50, so an average of 20 moves
			// to 0.975*20 + 0.025*50 = 20.75.
			m_AveragedFps=0.975f*m_AveragedFps+0.025f*current_fps;

			m_SummedFrameTimeSeconds+=duration_seconds;
			m_SummedFramesCount++;
			
			// Reset every frame so areStatsOutputedToLog is true only for the frame that wrote the
			// log line.
			m_OutputStatsToLog=false;//init to no output
			
			if(DebugLogOutput_if_output_wanted__else_null!=null && m_OutputFrequency>0)
				if(m_GameTimeSeconds-m_LastOutputGameTimeSeconds>m_OutputFrequency)
				{
					m_OutputStatsToLog=true;
					// Fps over the window since the last log line, independent of the smoothed
					// average.
					double averaged_fps=m_SummedFramesCount/m_SummedFrameTimeSeconds;
					DebugLogOutput_if_output_wanted__else_null.log(1,"FpsMeasure "+(int)m_SummedFrameTimeSeconds+" sec / "+m_SummedFramesCount+" frames =fps:"+(int)averaged_fps+", average:"+m_AveragedFps+", latest:"+(int)current_fps);
					
					m_LastOutputGameTimeSeconds=m_GameTimeSeconds;
					m_SummedFrameTimeSeconds=0;
					m_SummedFramesCount=0;
				}
			return m_LastFrameDurationSeconds;
     }
     public boolean areStatsOutputedToLog()
     {
         return m_OutputStatsToLog;
     }
     
     public void update_EndOfFrame()
     {
			// Measured from the begin-of-frame timestamp, so time between this call and the next
			// frame's start is excluded.
			long duration_nano=System.nanoTime()-m_LastMeasureTime;
			double duration_seconds=((duration_nano/1000.0)/1000.0)/1000.0;//nano 10-9, micro skip, milli skip, seconds 10-0
			float current_fps=(float)(1/duration_seconds);
			m_InFrameAveragedFps=0.99f*m_InFrameAveragedFps+0.01f*current_fps;
     }
}
