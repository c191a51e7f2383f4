package com.pelmera.tools;

import android.app.Activity;
import android.content.Intent;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * Subclasses must set m_ViewRenderer and DebugLogOutput. onPause, onDestroy and onActivityResult
 * use them without a null check.
 */
public class RunActivity extends Activity implements SensorListener 
{
	
	// Application specific stuff
	protected GameView m_ViewRenderer = null;
	protected MediaManager m_MediaManager = null;
	
	// Sensors
	protected SensorManager m_SensorManager = null;
	
	// Handling debug mode
	protected LogOutput DebugLogOutput = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// Exceptions are reported through ErrorOutput instead of ending the activity.
		try
		{
			super.onCreate(savedInstanceState);

			setVolumeControlStream(AudioManager.STREAM_MUSIC); // Tell android that the SOUND CONTROLS should be for MEDIA			
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				
			// initialize the sensors
			// Retrieve an instance of the SensorManager
	        m_SensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		
	        m_MediaManager = new MediaManager(this);
	        
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		catch (Exception e)
        {
			new ErrorOutput("RunActivity::onCreate()", "Exception", e);
        }
	}
	
	@Override
	protected void onResume() 
	{
		try
		{
			super.onResume();
			
			/*
			 * Request the orientation and accelerometer sensors to input data
			 * to our sensor listener, at the fastest rate.
			 */
			if (m_SensorManager != null)
				m_SensorManager.registerListener(this, 
						SensorManager.SENSOR_ORIENTATION | SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_DELAY_FASTEST);
			    
			if(m_ViewRenderer != null)
				m_ViewRenderer.onResume();

			// onPause released the music; this plays the current song again.
			m_MediaManager.setLogOutput(DebugLogOutput);
			m_MediaManager.onResume();
		}
		catch (Exception e)
        {
			new ErrorOutput("RunActivity::onResume()", "Exception", e);
        }
	}

	@Override
	protected void onPause()
	{
		try
		{
			super.onPause();

			// Throws if DebugLogOutput is unset, and the catch then skips the unregistering and
			// releasing below.
			DebugLogOutput.log(2, "RunActivity::onPause() was called.");
			
			/*
			 *  Unregister the sensor listener so the program can idle during activity pause  
			 */
			if (m_SensorManager != null)
				m_SensorManager.unregisterListener(this);

			if(m_ViewRenderer != null)
				m_ViewRenderer.onPause();
			
			m_MediaManager.release();
		}
		catch (Exception e)
	    {
			new ErrorOutput("RunActivity::onPause()", "Exception", e);
	    }
	}
	
	@Override 
	protected void onStop()
	{
		super.onStop();
	}

	@Override 
	protected void onDestroy()
	{
		// Not wrapped in try, so a null m_ViewRenderer throws here before super.onDestroy().
		m_ViewRenderer.onDestroy();
		super.onDestroy();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		DebugLogOutput.log(1, "RunActivity.onActivityResult() was called...");
		m_ViewRenderer.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	// SensorListener methods
	public void onSensorChanged(int sensor, float[] values) 
	{
		// Sensor values are passed to the renderer while holding the activity's lock.
		synchronized (this) 
		{
			if (sensor == SensorManager.SENSOR_ORIENTATION && m_ViewRenderer != null)
				m_ViewRenderer.setSensorOrientation(values[0], values[1], values[2]);
			if (sensor == SensorManager.SENSOR_ACCELEROMETER && m_ViewRenderer != null)
				m_ViewRenderer.setSensorAcceleration(values[0], values[1], values[2]);
		}
	}
	
	public void onAccuracyChanged(int sensor, int accuracy) 
	{
		// Nothing to do.
	}
}
