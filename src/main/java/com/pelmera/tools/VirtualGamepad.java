package com.pelmera.tools;

import javax.microedition.khronos.opengles.GL10;

// This class holds class to show and play with the touchscreen
// as a game pad when it is select as virtual control.
public class VirtualGamepad
{

	/**
	 * Indices into m_Button and GamepadConf.conf. The GamepadConf constructor takes its buttons in
	 * this same order.
	 */
	public final static int BUTTON_LEFT		= 0;
	public final static int BUTTON_RIGHT	= 1;
	public final static int BUTTON_UP		= 2;
	public final static int BUTTON_DOWN		= 3;

	private final float BUTTON_Z			= 0.5f;

	/**
	 * Button sizes as fractions of the screen scale. Large is 1.375 times small in both
	 * directions: 0.11 / 0.08 and 0.198 / 0.144.
	 */
	private final float WIDs = 0.08f;
	private final float WIDl = 0.11f;

	private final float HEIs = 0.144f;
	private final float HEIl = 0.198f;

	public
	class GamepadConf
	{
		public ButConf[] conf = new ButConf[4];	
		public String    name;
		
		public GamepadConf(ButConf l, ButConf r, ButConf u, ButConf d, String config_title)
		{
			conf[BUTTON_LEFT ] = l;
			conf[BUTTON_RIGHT] = r;
			conf[BUTTON_UP   ] = u;
			conf[BUTTON_DOWN ] = d;
			name = config_title;
		}
	};
		
	
	
	public
	class ButConf
	{
		public float left;
		public float top;
		public float width;
		public float height;
		
		public ButConf(float l, float t, float w, float h)
		{
			left = l;
			top = t;
			width = w;
			height = h;
		}
	};
	
	
	
	/**
	 * Index 0 must stay null. draw() skips it through m_CurrentConfiguration > 0, and
	 * changeButtonConfiguration() shows it as "Gamepad Only". That method also tests index 3 for
	 * the outer edge entry, so reordering needs both places updated. In the large pad, left and
	 * right sit at 0.1485 = 0.75 * HEIl and up at 9 * HEIl / 6 = 0.297. The outer edge areas reach
	 * past 0..1: left spans -0.20..0.20 and up spans 0.64..1.36, so part of each lies off screen.
	 */
	private
	GamepadConf[] Configurations = 
	{
			// Actual size crosspad
			null,   // Dummy "off" configuration at index 0
			
			new GamepadConf(new ButConf(0, 	0.1485f, WIDl, HEIl),			// left, 0.11 x 0.198
					new ButConf(WIDl*1.5f, 	0.1485f, WIDl, HEIl),			// right
					new ButConf(WIDl*0.75f, 9*HEIl/6, WIDl, HEIl),			// up
					new ButConf(WIDl*0.75f, 		0, WIDl, HEIl),			// down
					"Virtual Gamepad Large"),
			
			new GamepadConf(new ButConf(0, 		0.108f, WIDs, HEIs), 	// left, 0.08 x 0.144
					new ButConf(WIDs*1.5f, 		0.108f, WIDs, HEIs), 	// right
					new ButConf(0.75f*WIDs, HEIs*1.5f, WIDs, HEIs), 	// up
					new ButConf(0.75f*WIDs,      	  0, WIDs, HEIs), 	// down
					"Virtual Gamepad Small"),
			
			// Full outer edge control areas
			new GamepadConf(new ButConf(-0.20f,  0.0f, 0.40f, 1.00f),	// left
					new ButConf( 0.80f,  0.0f, 0.40f, 1.00f),	// right
					new ButConf( 0.10f,  0.64f,  0.8f,  0.72f),	// up
					new ButConf( 0.10f, -0.36f,  0.8f,  0.72f),	// down
					"Touch Outer Edges")
	};
	
	
	
	
	
	
	
	
	
	// Attributes
	private VirtualButton[] m_Button 		= new VirtualButton[4];
	
	
	private int	m_CurrentConfiguration		= 1;					// Which one to draw
	private float   m_ScreenScaleWidth   	= 10.0f;
	private float   m_ScreenScaleHeight  	= 5.0f;
	
	private LogOutput DebugLogOutput		= null;

	
	
	

	
	
	// Constructor
	public
	VirtualGamepad(LogOutput debugLogOutput,
			float screen_scale_width, float screen_scale_height,
			boolean draw_inverted_y
			)
	{
		DebugLogOutput = debugLogOutput;
		
		m_ScreenScaleWidth      = screen_scale_width;
		m_ScreenScaleHeight     = screen_scale_height;
		
		// Buttons
		// ps: maintain UV orientation
		float u0_arrow = (108.0f / 1024);
		// All four buttons sample the same 64 x 64 texel cell of a 1024 texture. u runs from
		// 108/1024 to 172/1024, and v from 1 - 64/1024 up to exactly 1.0.
		float v0_arrow = (1.0f - (64.0f / 1024));

		// A placeholder 10 x 10 rect at the origin. draw() blends it toward the configured rect
		// over the first frames.
		m_Button[0] = new VirtualButton(
				0, 0,                 //  Display location in screen dimensions... not yet calculated here
				10.0f, 10.0f,
				BUTTON_Z,
				u0_arrow, v0_arrow, u0_arrow + (64.0f / 1024), v0_arrow + (64.0f / 1024)); //  Holding uv within the texture

		m_Button[1] = new VirtualButton(
				0, 0,                 //  Display location in screen dimensions... not yet calculated here
				10.0f, 10.0f,
				BUTTON_Z,
				u0_arrow, v0_arrow, u0_arrow + (64.0f / 1024), v0_arrow + (64.0f / 1024)); //  Holding uv within the texture

		m_Button[2] = new VirtualButton(
				0, 0,                 //  Display location in screen dimensions... not yet calculated here
				10.0f, 10.0f,
				BUTTON_Z,
				u0_arrow, v0_arrow, u0_arrow + (64.0f / 1024), v0_arrow + (64.0f / 1024)); //  Holding uv within the texture

		m_Button[3] = new VirtualButton(
				0, 0,                 //  Display location in screen dimensions... not yet calculated here
				10.0f, 10.0f,
				BUTTON_Z,
				u0_arrow, v0_arrow, u0_arrow + (64.0f / 1024), v0_arrow + (64.0f / 1024)); //  Holding uv within the texture
	}
	
 	
	
	// Switches to the gamepad-only configuration (index 0, no virtual buttons drawn)
	public void
	resetButtonConfig_RealGamepadFound()
	{
		// With four entries this sets 3, and the increment in changeButtonConfiguration() wraps it
		// to 0.
		m_CurrentConfiguration = Configurations.length - 1;
		changeButtonConfiguration();
	}
	
	
	
	
 	// Change from none -> large -> small -> outer edges, and return a human
 	// readable string describing what was switched to.
	public String
	changeButtonConfiguration()
	{
		// Cycles 0, 1, 2, 3 and back to 0.
		m_CurrentConfiguration = (m_CurrentConfiguration + 1) % Configurations.length;
		
		// Outer edge areas fade out fully after the highlight, while the other layouts stay at 0.4
		// alpha.
		if( m_CurrentConfiguration == 3 ) {
			for( int i = 0; i < m_Button.length; i++ ) {
				m_Button[i].setHighlightMinimum( 0.0f );    // Can disappear
				m_Button[i].doHighlight();    // Make it appear
			}
		}
		else {
			for( int i = 0; i < m_Button.length; i++ ) {
				m_Button[i].setHighlightMinimum( 0.4f );   // always be barely visible
				m_Button[i].doHighlight();    // Make it appear
			}
		}
		
		return ((Configurations[m_CurrentConfiguration] == null)?"Gamepad Only":Configurations[m_CurrentConfiguration].name);
	}
	
	
	
	
	
	
	
	
	
	// Draw gamepad on screen
	public int
	draw(	GuiMesh dynamic_gui_mesh,
			GL10 gl,
			float frame_duration_seconds )
	throws Exception
	{
		// Index 0 has no configuration entry, so nothing may be read or drawn for it.
		if( m_CurrentConfiguration > 0 )
		{
			// Geometry gets updated for immediate mode.
			// reset it's state for later fixing this.
			dynamic_gui_mesh.resetMesh_ForNextDynamicUpdate();
			
			// Fill with directional buttons and possibly other controls
			for( int i = 0; i < m_Button.length; i++ )
			{
				// Updated interpolated button geometry:
				// this reacts smoothly to configuration changes
				ButConf conf = Configurations[m_CurrentConfiguration].conf[i]; 
				
				// Config fractions are scaled to logical units: left 0.11 on a width scale of 10
				// gives 1.1. Each frame keeps 90% of the old edge, so a layout change settles over
				// several frames.
				m_Button[i].interpolatePosition( conf.left * m_ScreenScaleWidth,
						conf.top * m_ScreenScaleHeight,                 //  Display location in screen dimensions
						conf.width * m_ScreenScaleWidth,
						conf.height * m_ScreenScaleHeight,
						0.90f   ); //  Blend factor: share of the current position kept per frame
				
				
				// Add to dynamic list for rendering
				m_Button[i].draw( dynamic_gui_mesh,
								  frame_duration_seconds ); 
			}
			
			
			// Convert geometry into Opengl acceptable static vertex buffer
			// for this update.
			dynamic_gui_mesh.convertMesh_AfterDynamicUpdate();
			
			
			// Final draw
			return dynamic_gui_mesh.draw( gl );
		}
		
		// Nothing is drawn in gamepad-only mode.
		return 0;
	}
	
	

	
	
  	
	
	// Called on touch events with percentage position 0.0f - 1.0f of screen
public boolean
onTouchEvent(	float x_percentage, float y_percentage,              // position in screen coords 0.0 - 1.0
				boolean event_is_down__else_up )                     // Get events here if touching down or releasing
{
	// Gamepad-only mode draws no buttons, so none of them takes a touch.
	if( m_CurrentConfiguration == 0 )
		return false;
	
	boolean any_touched = false;
	// The button call must stay to the left of the ||, so that every button sees each event even
	// after an earlier hit. Swapped operands would skip the remaining buttons once any_touched is
	// true.
	for( int i = 0; i < m_Button.length; i++ )
	{
		
		// Touch event returns true if this one button is currently pressed down.
		// Every button gets the event; once any_touched is true
		// it stays true.
		if( m_Button[i].onTouchEvent( DebugLogOutput,
									  m_ScreenScaleWidth  * x_percentage,
									  m_ScreenScaleHeight * y_percentage,
									  event_is_down__else_up ) == true
			||
			any_touched == true )
		{
			any_touched = true;
		}
	}
	
	
	return any_touched;
}






public boolean
isButtonReleased(int button_id)
{
	// button_id must be 0..3, one of the BUTTON_ constants. Reading clears that button's release
	// flag.
	return m_Button[button_id].hasBeenReleased();
}






}; // class VirtualGamepad
