package com.pelmera.tools;

import android.view.MotionEvent;

/**
 * Handles zoom factors
 */
public class ZoomHandler
{
	/**
	 * First hold distance between two fingers (in terms of screen height percent delta) when pinch-zooming
	 */
	private float	m_ZoomFirstDistance			= -1.f;
	/**
	 * Zoom at the start of the current pinch, negative while not pinching
	 */
	private float	m_ZoomActive				= -1.f;
	/**
	 * Current zoom
	 */
	private float	m_Zoom						= 1.f;

	/**
	 * Screen height in pixels
	 */
	private float	m_ScreenHeightPixels		= 300.f;
	/**
	 * Minimum zoom
	 */
	private float	m_MinZoom					= 0.05f;
	/**
	 * Maximum zoom
	 */
	private float	m_MaxZoom					= 10.f;
	/**
	 * Zoom speed factor
	 */
	private float	m_ZoomSpeedFactor			= 1.5f;
	/**
	 * Is zoom via pinching inverted (pulling apart zooms out, pinching in is normal)
	 */
	private boolean m_ZoomInverted				= false;

	/**
	 * Initialise handler
	 * @param initial_zoom Initial zoom factor
	 * @param screen_height_pixels Screen height in pixels
	 * @param min_zoom Minimum zoom factor
	 * @param max_zoom Maximum zoom factor
	 * @param zoom_speed_factor Zoom speed factor
	 * @param use_inverted Use inverted zoom direction
	 */
	public void initialise(float initial_zoom, float screen_height_pixels, float min_zoom, float max_zoom, float zoom_speed_factor, boolean use_inverted)
	{
		m_Zoom = initial_zoom;
		m_ScreenHeightPixels = screen_height_pixels;
		m_MinZoom = min_zoom;
		m_MaxZoom = max_zoom;
		m_ZoomSpeedFactor = zoom_speed_factor;
		m_ZoomInverted = use_inverted;
	}
	
	/**
	 * Set current zoom value without checking range
	 * @param zoom New zoom value
	 */
	public void setZoom(float zoom)
	{
		// This value becomes the start zoom of the next pinch.
		m_Zoom = zoom;
	}
	
	/**
	 * Handle zoom operations from touch screen events.<p>
	 * Return zoom value, a value < -1.0f means no zoom action was recognised and the return value is zoom state.<br>
	 * Handing over your zoom (scale) variable to another functionality thus won't have any effect.
	 * 
	 * @param event Touch event to evaluate
	 * @return New zoom, or a negative state code
	 */
	public float handleZoom_onTouchEvent(MotionEvent event)
	{
		/*
		 * Pinch-Start (two fingers on screen, we get the first event)
		 */
		if((event.getAction() == (MotionEvent.ACTION_POINTER_2_DOWN | 1)))
		{
			// Later moves scale this start value, so a pinch never compounds earlier moves. If
			// zoom is zero or negative here, the move branch treats the pinch as inactive.
			m_ZoomActive = m_Zoom;
			
			// Store that we just started pinching so we can save the first distance movement
			return -4.1f;
		}
		/*
		 * Stop pinching (a finger left the screen, or the gesture was cancelled)
		 */
		else if( (event.getAction() == MotionEvent.ACTION_POINTER_2_UP) || (event.getAction() == MotionEvent.ACTION_POINTER_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL) )
		{
			// Clearing both values makes the next pinch take a fresh baseline instead of jumping
			// to the old ratio.
			m_ZoomActive = -1.f;
			m_ZoomFirstDistance = -1.f;
			
			return -3.1f;
		}
		/*
		 * Pinching movement
		 */
		else if(event.getAction() == MotionEvent.ACTION_MOVE)
		{
			// Only true between a pinch start and a finger lift, so single-finger drags return
			// -2.1 and leave zoom unchanged.
			if(m_ZoomActive > 0)
			{
				// Compute distance between two fingers
				float x_dist = event.getX(0) - event.getX(1);
				float y_dist = event.getY(0) - event.getY(1);
				// Speed factor and screen height cancel in the ratio below, as long as they stay
				// the same during a pinch.
				float currentdistance = m_ZoomSpeedFactor * (float) Math.sqrt((x_dist * x_dist) + (y_dist * y_dist)) / m_ScreenHeightPixels;
				
				// First distance measurement ?
				if(m_ZoomFirstDistance < 0)
				{
					// The first move of a pinch sets the baseline, so that move gives a ratio of 1
					// and zoom does not jump.
					m_ZoomFirstDistance = currentdistance;
				}
				
				// Compute new scale factor
				if( m_ZoomInverted )
				{
					// The same 150 to 300 pixel spread halves the start zoom instead.
					m_Zoom = m_ZoomActive * ( 1.f / ( currentdistance / m_ZoomFirstDistance ));
				}
				else
				{
					// Fingers going from 150 to 300 pixels apart give a ratio of 2, so the start
					// zoom doubles.
					m_Zoom = m_ZoomActive * ( currentdistance / m_ZoomFirstDistance );
				}
		
				// Check bounds
				if( m_Zoom < m_MinZoom )
				{
					m_Zoom = m_MinZoom;
				}
				else if( m_Zoom > m_MaxZoom )
				{
					m_Zoom = m_MaxZoom;
				}
		
				return m_Zoom;
			}
			else
			{
				return -2.1f;
			}
		}
		else
		{
			return -1.1f;
		}
	}
	
    /**
     * Change zoom by the given percentage, though the percentage range will be mapped to the MinZoom-MaxZoom range.
     * For example, if Min is 0.0 and Max is 2.0 (so our Delta is 2), a percentage_increment of 0.1f will add 0.1*2 = 0.2f to
     * see what zoom to set.
     * 
     * @param percentage_increment Percentage amount of zoom change (0.1f=10%)
     * @return Changed zoom
     */
    public float changeZoom(float percentage_increment)
    {
        m_Zoom += ((m_MaxZoom-m_MinZoom) * percentage_increment);
        
        // Check bounds
        if( m_Zoom < m_MinZoom )
        {
            m_Zoom = m_MinZoom;
        }
        else if( m_Zoom > m_MaxZoom )
        {
            m_Zoom = m_MaxZoom;
        }
    
        return m_Zoom;
    }
}
