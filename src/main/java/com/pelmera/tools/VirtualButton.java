package com.pelmera.tools;

// This class holds the class to represent the touchscreen
// as a game pad when it is select as virtual control.
public class VirtualButton
{
	// Rectangle that defines the button's screen position.
	// Uses measurements according to the rendering.
	private Rectangle m_ScreenRect			= new Rectangle();			// Button position in gl units, as used in drawing or rect
	
	private UvCoords  m_UvStart				= new UvCoords();			// Corner coordinates in the texturing
	private UvCoords  m_UvEnd				= new UvCoords();			//   uv will be between bottom left (0,0), top/right (1,1)
	
	private float	  m_ButtonZ				= 0.0f;						// Depth at which the button is drawn
	
	
	private boolean   m_IsPressedDown		= false;					// Is last event a touch, i.e. engine finger or virtual is touching
	/**
	 * Set only by an up event inside the rect that follows a down seen by this button. Cleared
	 * when read through hasBeenReleased() or by the next event inside the rect.
	 */
	private boolean	  m_HasBeenReleased		= false;					// Last event has touch but not anymore, can be queued
	
	
	// Highlighting	
	private float     m_DrawAlpha			= 0.4f;						// Alpha of button, fades out over time
	private float	  m_DrawAlphaMinimum	= 0.4f;						// Default is when button is just drawn but not used, engine might want it invisible
	
	
	
	
	
	// Constructor
	public
	VirtualButton(	float x, float y,			// Display location in logical unit screen dimensions.
					float width, float height, // Size of button in logical units.
					float z_depth,
					float uv_start_u, float uv_start_v, // Uv texturing coordinate,
					float uv_end_u, float uv_end_v) // where 0.0 is left/bottom and 1.0 is right/top
	{
		// Create screen rect
		// - as rectangle in square base screen coordinates as used for drawing in logical units,
		//   i.e. for a 10 x 10 screen that has dimensions (0.0f, 0.0f, 10.0f, 10.0f)
		m_ScreenRect.x1		= x;
		m_ScreenRect.y1		= y;
		// The far corner is start plus size: x 2 with width 3 gives x2 = 5.
		m_ScreenRect.x2		= x + width;
		m_ScreenRect.y2		= y + height;
		
		// Calculate uv sampling coordinated
		m_ButtonZ			= z_depth;
		
		m_UvStart.u			= uv_start_u;
		m_UvStart.v			= uv_start_v;
		
		m_UvEnd.u			= uv_end_u;
		m_UvEnd.v			= uv_end_v;
	}
	
	
	
	// By default, drawn buttons highlight when used, but also afterwards.
	// If you want to inverse or set when they're not even drawn, this is
	// the place to change:
	public void
	setHighlightMinimum( float min )
	{
		m_DrawAlphaMinimum = min;
	}
	
	
	
	
	

	
	// Inter- or Extrapolate button from its current location up to the new values
	public void
	interpolatePosition(float x, float y,			//  Display location in screen dimensions
						float width, float height,
						float blend )
	{
		// Blend is the share of the current edge kept. 1.0 keeps it, 0.0 jumps to the target, and
		// values outside 0..1 overshoot. With x1 at 0, target 10 and blend 0.9, x1 becomes 1.0.
		float inv_blend = 1.0f - blend;
	
		m_ScreenRect.x1 = (m_ScreenRect.x1 * blend) + (x * inv_blend);
		m_ScreenRect.y1 = (m_ScreenRect.y1 * blend) + (y * inv_blend);
	
		// The far edges aim at start plus size, so size and position settle together.
		m_ScreenRect.x2 = (m_ScreenRect.x2 * blend) + ((x + width ) * inv_blend);
		m_ScreenRect.y2 = (m_ScreenRect.y2 * blend) + ((y + height) * inv_blend);
	}

	
	
	
	
	
	
	// Draw button at last calculated
	public void
	draw(	GuiMesh dynamic_gui_mesh,			//  Data structure holding all batchable (same texture) quads in the scene
			float frame_duration_seconds
	) throws Exception
	{
		// Anything to draw?
		if( m_DrawAlpha > 0.0f ) {
			
			// Set alpha so that next time it's dimmer again than the bottom line.
			// The alpha fades by 1.5 per second down to the minimum.
			m_DrawAlpha = Tools.clamp( m_DrawAlpha - (1.5f * frame_duration_seconds), m_DrawAlphaMinimum, 1.0f );
			
			// Draw
			dynamic_gui_mesh.addQuad(	m_ScreenRect.x1, m_ScreenRect.y1, m_ButtonZ,	// Rect, in logical screen units
										m_ScreenRect.x2, m_ScreenRect.y2,
										m_UvStart.u,     m_UvStart.v,	// Uv begin and end, bottom/left 0.0 - top/right 1.0
										m_UvEnd.u,       m_UvEnd.v );
			
			// Colors the quad added just above, so it must follow addQuad. The alpha is already
			// faded for this frame: from 1.0 down to a 0.4 minimum takes 0.4 seconds. With a
			// minimum of 0 the alpha reaches 0, and the button is skipped until highlighted again.
			dynamic_gui_mesh.addColorForLastQuad( 1.0f, m_DrawAlpha );			
		}
	}
	
	
	
	// Force Highlight:
	// This can make the button be directly highlighted, e.g. to temporarily show what a button does
	public void
	doHighlight()
	{
		m_DrawAlpha = 1.0f;
	}
	
	
	
	
	
	
	
	// Query if given screen coordinates are inside the button.
	// If given coordinates are inside the button, returns true and
	// remembers that this button is currently in a touch down.
	public boolean
	onTouchEvent(	LogOutput debugLogOutput,
					float x, float y,
					boolean event_is_down__else_up
	)
	{
		// Mouse events come in absolute screen units.
		// Compare them to button edges
		if( m_ScreenRect.isPointInside_ensureTopLeftRightBottom(x, y) )
		{
			// Any event inside the rect, down or up, restarts the highlight at full alpha.
			m_DrawAlpha = 1.0f;
			
			// An up only counts as a release after a down on this button. A repeated down clears a
			// release that has not been read.
			m_HasBeenReleased = false;
			if( false == event_is_down__else_up && m_IsPressedDown ) {
				m_HasBeenReleased = true;
			}
			
			m_IsPressedDown = event_is_down__else_up;
		}

		// Events outside the rect change nothing, so the previous pressed state is returned.
		return m_IsPressedDown;
	}
	
	
	
	
	
	public boolean
	isPressedDown()
	{
		return m_IsPressedDown;
	}
	
	
	
	
	public boolean
	hasBeenReleased()
	{
		// Reading consumes the flag, so a second call returns false until the next release.
		boolean temp = m_HasBeenReleased;
		m_HasBeenReleased = false;
		return temp;
	}
	
	
	
	
	
	
	
}; // class VirtualButton
