/*
 * Eases a 2D scroll offset toward a target that user drags move, and applies it as a GL
 * translation. doScroll shifts the target, updateScrolling, called each frame, moves the current
 * offset part way and pulls the target back inside the limits, and doScrollTranslate applies the
 * current offset. The limit fields are static, so each constructor call resets them for all
 * instances.
 */
package com.pelmera.tools;

import javax.microedition.khronos.opengles.GL10;

public class Scrollable 
{
	/*
	 * Values for scrolling of the 3D scene content.
	 */
	protected static float m_MapScrollMinX = -4.5f;
	protected static float m_MapScrollMaxX = 4.5f;
	protected static float m_MapScrollMinY = -4.5f;
	protected static float m_MapScrollMaxY = 4.5f;
	
	protected float m_MapScrollTargetX = m_MapScrollMaxX;
	protected float m_MapScrollCurrentX = m_MapScrollTargetX - 2.0f;
	private float m_TargetSpeed = 5.5f;
	private float m_InterpolationSpeed = 0.85f;
	public boolean m_reDrawNeeded = true;
	
	protected float m_MapScrollTargetY = m_MapScrollMaxY;
	protected float m_MapScrollCurrentY = m_MapScrollTargetY - 2.0f;
	private boolean m_ManualScrollingY = true;

	public Scrollable(LogOutput debugLogOutput, float min_x, float max_x, float target_x, float current_x, float target_speed, float interpolation_speed, float min_y, float max_y, float target_y, float current_y, boolean can_y_be_scrolled_by_user_manually)
	{	
		m_MapScrollMinX = min_x;
		m_MapScrollMaxX = max_x;
		m_MapScrollTargetX = target_x;
		m_MapScrollCurrentX = current_x;
		m_TargetSpeed = target_speed;
		m_InterpolationSpeed = interpolation_speed;
		
		m_MapScrollMinY = min_y;
		m_MapScrollMaxY = max_y;
		m_MapScrollTargetY = target_y;
		m_MapScrollCurrentY = current_y;
		m_ManualScrollingY = can_y_be_scrolled_by_user_manually;
	}
	
	public void doScroll(float screen_dx, float screen_dy)
	{
		// Speed scales drag distance: 5.5 with dx 0.2 moves the target by 1.1.
		m_MapScrollTargetX += m_TargetSpeed * screen_dx;
		
		if (m_ManualScrollingY)
			m_MapScrollTargetY += m_TargetSpeed * screen_dy;

		m_reDrawNeeded = true;
	}
	
	public void doScrollTranslate(GL10 gl)
	{
		gl.glTranslatef(m_MapScrollCurrentX, m_MapScrollCurrentY, 0);		
	}
	
	protected void updateScrolling()
	{
		if (Math.abs(m_MapScrollCurrentX - m_MapScrollTargetX) > 0.01f || 
				Math.abs(m_MapScrollCurrentY - m_MapScrollTargetY) > 0.01f) 
		{
			// Keeps m_InterpolationSpeed of the old value: at 0.85, current 2.5 toward target 4.5
			// becomes 2.8.
			m_MapScrollCurrentX = m_MapScrollCurrentX*m_InterpolationSpeed + (1-m_InterpolationSpeed)*m_MapScrollTargetX;
			m_MapScrollCurrentY = m_MapScrollCurrentY*m_InterpolationSpeed + (1-m_InterpolationSpeed)*m_MapScrollTargetY;

			m_reDrawNeeded = true;
        }

		// check for the locking into a scroll range
		if (m_MapScrollCurrentX < m_MapScrollMinX)
			m_MapScrollTargetX = m_MapScrollMinX;
		else if (m_MapScrollCurrentX > m_MapScrollMaxX)
			m_MapScrollTargetX = m_MapScrollMaxX;
		
		// As with X, only the target is clamped, so an offset past a limit glides back over later
		// frames rather than snapping.
		if (m_MapScrollCurrentY < m_MapScrollMinY)
			m_MapScrollTargetY = m_MapScrollMinY;
		else if (m_MapScrollCurrentY > m_MapScrollMaxY)
			m_MapScrollTargetY = m_MapScrollMaxY;
	}

	protected boolean hasScrollingArrivedY()
	{
		// Uses a looser 0.05 tolerance than the 0.01 that stops easing.
		return (Math.abs(m_MapScrollCurrentY - m_MapScrollTargetY) < 0.05);
	}
}
