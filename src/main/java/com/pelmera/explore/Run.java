/*
 * Android activity that runs the game and ties its view and media to the activity lifecycle.
 * onCreate builds a MediaManager, hands it to a new GameMainView and shows that view, then
 * onResume and onPause forward to the view and the media manager. onCreate, onResume and onPause
 * catch any exception and pass it to ErrorOutput, so a failure there does not propagate out of the
 * lifecycle call.
 */
package com.pelmera.explore;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.pelmera.tools.ErrorOutput;
import com.pelmera.tools.MediaManager;

public class Run extends Activity
{
    private GameMainView m_ViewRenderer = null;
    private MediaManager m_MediaManager = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	// Built before the try block, so an exception thrown by this constructor is not caught by
    	// the handler below.
    	new ErrorOutput(this, null, "com.pelmera.explore");
        try
        {
        	super.onCreate(savedInstanceState);
        	Log.d("com.pelmera.explore", "Starting Explore: Amber Dungeons -------------------------------------------------------------------");

        	// Makes the hardware volume keys change the music stream while this activity is in
        	// front.
        	setVolumeControlStream(AudioManager.STREAM_MUSIC);
        	
    		// The media manager has to exist first because the view's constructor receives it.
    		m_MediaManager = new MediaManager(this);
        	m_ViewRenderer = new GameMainView(this, m_MediaManager);
        	setContentView(m_ViewRenderer);
        	
        	// Keeps the display from sleeping while this window is visible.
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        catch (Exception e)
        {
        	new ErrorOutput("Run::onCreate()", "Exception", e);
        }
    }
    
    
    @Override
    protected void onResume()
    {
    	try
    	{
    		super.onResume();
    		
    		// The view is still null when onCreate threw before assigning it.
    		if (m_ViewRenderer != null)
    			m_ViewRenderer.onResume();

    		// onPause released the music; this plays the current song again.
    		m_MediaManager.onResume();
    	}
        catch (Exception e)
        {
        	new ErrorOutput("Run::onResume()", "Exception", e);
        }
    }
 
 
    @Override
    protected void onPause()
    {
    	try
    	{
    		super.onPause();
    		
    		if (m_ViewRenderer != null)
    			m_ViewRenderer.onPause();

    		m_MediaManager.release();
    	}
        catch (Exception e)
        {
        	new ErrorOutput("Run::onPause()", "Exception", e);
        }
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
    }
    
}
