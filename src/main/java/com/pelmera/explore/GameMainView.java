package com.pelmera.explore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.pelmera.tools.CameraPerspective;
import com.pelmera.tools.DrawStatistics;
import com.pelmera.tools.ErrorOutput;
import com.pelmera.tools.Font;
import com.pelmera.tools.FpsMeasure;
import com.pelmera.tools.GuiMesh;
import com.pelmera.tools.LogOutput;
import com.pelmera.tools.MediaManager;
import com.pelmera.tools.PhoneAbilities;
import com.pelmera.tools.StopWatch;
import com.pelmera.tools.TextureManager;
import com.pelmera.tools.Tools;
import com.pelmera.tools.VirtualGamepad;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameMainView extends GLSurfaceView implements GLSurfaceView.Renderer {
	public boolean PLAY_MUSIC = false;
	
	// debugging
    public static boolean FLYING_SPIRIT_CAMERA = false; // higher camera above the maze
    /**
     * This is set in the constructor, and every other part of the class logs through it.
     */
    public static LogOutput DebugLogOutput = null;
    
    // main objects
	private Activity m_ParentActivityAndContext = null;
	private PhoneAbilities m_PhoneAbilities = null;
	private TextureManager m_TextureManager = null;
	private MediaManager m_pMediaManager; // passed in from outside
    private float[] m_GameDeviceAxis = new float[100]; // allow up to 100axis handlings
    
    // GL data
    private int m_ScreenWidthPixels;
    private int m_ScreenHeightPixels;
	private float[] m_ClearColor = new float[4];
    private FloatBuffer m_FogColorBuffer; // fogging color buffer
    
    private Font m_Font = null;
  
    // our GUI
    public static final float GUI_WIDTH = 32.0f;  // gui coordinates (they are static)
    public static final float GUI_HEIGHT = 18.0f;
    private static final int TEXTUREIDGUI = R.drawable.texture_gui;  // the id of the texture in the resources (see R.java)
    public static final int TEXTUREIDGUI_PIXEL_SQUARE_SIZE = 1024; // says by how many pixels the gui texture is divided in side length (to access sub parts pixel correct)
    private GuiMesh m_DynamicGuiMesh = null; // dynamic mesh for the gui
    public static int FONT_SIZE = 60;
    
    private CameraPerspective m_Camera = new CameraPerspective(); // we need to reach the projection matrix
    
    private GameMap m_GameMap = null; // must be instance, so we can destroy/recreate
    private Player m_Player = null; // so we can destory/recreate object
    private GuiMain m_Gui = null;
    
    public VirtualGamepad m_GamePad = null; 
    
	private boolean m_resumeNeedsRedraw = false;
    private FpsMeasure m_FpsMeasure = new FpsMeasure(30);
    private DrawStatistics m_DrawStatistics = new DrawStatistics(); // draw calls etc. statistics per frame
    private StopWatch m_LoadingTimeStopWatch = new StopWatch(); // to measure time from start until first frame drawn
    private boolean m_Restarting = false; // a flag to let one really know between these and next frame draws, that player has been reset.

    private boolean IS_OUYA = false; // very simple check
    int output_statistics = 0; // frame counter for periodic statistics output
      
	public GameMainView(Activity activity_context, MediaManager mm)
	{
		super(activity_context);
        
        // init and tune debugging
		GameMainView.DebugLogOutput = new LogOutput("com.pelmera.explore");
        GameMainView.DebugLogOutput.setCurrentLogLevel(0); 
        ErrorOutput.setLogOutput(GameMainView.DebugLogOutput);
        
        // keep ptrs
        m_ParentActivityAndContext = activity_context;
        m_pMediaManager = mm;
        
        // start intro sound
        m_pMediaManager.setLogOutput(GameMainView.DebugLogOutput);
        m_pMediaManager.setEffectsVolume(1.0f);
        m_pMediaManager.playStreamedMusic("system/logo-intro_ouseau-me-frappe.ogg", false, 0.00f);
        
		// first step: analyze for abilities of this very device
        m_PhoneAbilities = new PhoneAbilities(GameMainView.DebugLogOutput, 2);
        
        try {
	        setRenderer(this);
	        
	        // we need focus
	        this.requestFocus();
	        this.setFocusableInTouchMode(true);
	        	
	        // load game stuff
	        m_TextureManager = new TextureManager(m_ParentActivityAndContext, GameMainView.DebugLogOutput, m_PhoneAbilities, 2);
	        		
	        String infos = m_PhoneAbilities.getAbilityStrings(-1, false);
	        // A plain substring match on the lowercased ability strings. When it matches, setupGui
	        // switches the virtual gamepad to the real-gamepad button config.
	        IS_OUYA = infos.toLowerCase().contains("ouya"); // quite simple, by hope this shows in chip configuration strings

	        // preload the item list
	        Items.loadItemList(m_ParentActivityAndContext);
	        
	        StartGame();
        } catch (Exception e) {
    		new ErrorOutput("GameView::GameView()", "Exception", e);
    	}
	}

	/**
	 * Creates new map, GUI and player objects. It is used by both the constructor and RestartGame,
	 * so a restart starts from fresh objects.
	 */
	private void StartGame() throws Exception {
        m_GameMap = new GameMap(GameMainView.DebugLogOutput, m_ParentActivityAndContext, m_PhoneAbilities, m_TextureManager, m_pMediaManager);
        // The Gui must exist before Player, because the Player constructor takes m_Gui.
        m_Gui = new GuiMain(m_ParentActivityAndContext, m_DrawStatistics, this, IS_OUYA); // the player object needs the gui already
        m_Player = new Player(m_pMediaManager, m_Gui, m_ParentActivityAndContext, m_GameMap);
	}
	
	/**
	 * Needs m_Font, which onSurfaceCreated creates before calling this. The virtual gamepad only
	 * exists after this has run.
	 */
	private void setupGui() {
		// setup the GUI 
        m_Gui.setupGui(GameMainView.DebugLogOutput, m_PhoneAbilities, m_TextureManager, TEXTUREIDGUI_PIXEL_SQUARE_SIZE, m_Font, getWidth(), getHeight());
        
        // init virtual gamepad
        m_GamePad = new VirtualGamepad(GameMainView.DebugLogOutput, GUI_WIDTH, GUI_HEIGHT, true);
        if (IS_OUYA) {
        	m_GamePad.resetButtonConfig_RealGamepadFound(); // the Ouya has a real gamepad!
        }
	}
	
	public void RestartGame() throws Exception {
		// While this is true, onDrawFrame skips the player update and all drawing. Only the frame
		// timing and the statistics reset still run.
		m_Restarting = true;
		
		// first, recreate anything we need
		StartGame();
		
		// second, recreate the GUI as well
		setupGui();
		m_Restarting = false;
	}

	@Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		try {
	        // now when we know the OpenGL context is real, we can do OpenGL stuff with it
	        m_PhoneAbilities.determineGLabilities(gl, getWidth(), getHeight(), "");
	        
	        // allow textures in general. some specific ones you might disable later on
	        gl.glEnable(GL10.GL_TEXTURE_2D);
	        
	        // load texture data
	        loadTextures(gl);
	        	        
	        // measure how long the remaining setup takes
 	        StopWatch stopwatch = new StopWatch();
	        
	        // disable alpha test and dithering
	        gl.glDisable(GL10.GL_ALPHA_TEST);
	        gl.glDisable(GL10.GL_DITHER);

	        // setup shading/intepolation modes and hints
	        gl.glShadeModel(GL10.GL_SMOOTH);
	        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
	        gl.glHint(GL10.GL_FOG_HINT, GL10.GL_NICEST);
	        
	        gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f); // use white vertex color, if the command is there, but no colors set	        
	        
	        // setup background and clear color
        	m_ClearColor[0] = 0.0f; // RED
        	m_ClearColor[1] = 0.0f; // GREEN
        	m_ClearColor[2] = 0.0f; // BLUE
    		m_ClearColor[3] = 1.0f; // ALPHA
    		
    		// FOG setup
    		 // the fog color
            
            // this allocates a number buffer like FloatBuffer, IntBuffer, etc. (types that can be passed to GL methods)
            ByteBuffer byteBuf = ByteBuffer.allocateDirect(m_ClearColor.length * 4); // 4 bytes per float
            byteBuf.order(ByteOrder.nativeOrder());
            m_FogColorBuffer = byteBuf.asFloatBuffer(); // cast byte buff to float buffer
            m_FogColorBuffer.put(m_ClearColor);
            // put() left the position at 4, so it is rewound for GL to read from the start.
            m_FogColorBuffer.position(0);
            
    		//fogging
            gl.glFogfv(GL10.GL_FOG_COLOR, m_FogColorBuffer);	// sendfog color to opengl
            gl.glFogf(GL10.GL_FOG_MODE, GL10.GL_LINEAR); // linear fog
            gl.glEnable(GL10.GL_FOG); // activate fog
            // This sets GameMap.FOG_START/FOG_END, so it must run before the two glFogf calls that
            // read them. It also needs m_Player, which the constructor already created.
            updateFogSettings();
            gl.glFogf(GL10.GL_FOG_START, GameMap.FOG_START);
            gl.glFogf(GL10.GL_FOG_END, GameMap.FOG_END);
            
            gl.glClearColor(m_ClearColor[0], m_ClearColor[1], m_ClearColor[2], m_ClearColor[3]); 
            
            gl.glEnable(GL10.GL_DEPTH_TEST);
            gl.glClearDepthf(1.0f);
            gl.glDepthFunc(GL10.GL_LESS);
            gl.glDepthMask(true); // we do write the Z-buffer...
                                                                   
            GameMainView.FONT_SIZE = 60;
            // FONT_SIZE is reset to 60 just above so that a repeated onSurfaceCreated does not
            // scale an already scaled value. A 1280 px wide surface gives 60 * 1280 / 1920 = 40;
            // 1920 px gives 60.
            GameMainView.FONT_SIZE = (int) ((float) GameMainView.FONT_SIZE * getWidth() / 1920.0f); // scale by width
            int extra_bold_strokes = 0;
            int outline_width = 0;
            int extra_spacing = 0;
          	String font_file_name = "black_knight.ttf";            
            // create new font
            m_Font = new Font(m_PhoneAbilities, m_TextureManager, TEXTUREIDGUI_PIXEL_SQUARE_SIZE, gl, m_ParentActivityAndContext.getAssets(), font_file_name, GameMainView.FONT_SIZE, GameMainView.FONT_SIZE, Font.FontStyle.Plain, m_TextureManager.getTextureHandle(TEXTUREIDGUI), extra_bold_strokes, outline_width, extra_spacing);
            
            m_DynamicGuiMesh = new GuiMesh(GameMainView.DebugLogOutput, m_PhoneAbilities);
        	int vboGuiMaxShapeBufferSizeButOnlyCapacity = 5000;
        	// Sets a fixed capacity of 5000 for the shared dynamic GUI mesh, reused for all GUI
        	// drawing each frame.
        	m_DynamicGuiMesh.setupArraysTriangleFaces(vboGuiMaxShapeBufferSizeButOnlyCapacity);
            
        	setupGui();
        	
            GameMainView.DebugLogOutput.log(1, "performance: onSurfaceCreated() took " + stopwatch.getElapsedMilliSeconds());

            preCreateFontGlyphs(gl);
              
            // flag textures for reloading if we come back from a resume
            onResumeAfterOnSurfaceCreated(gl);	
			
			Thread.sleep(100);
		}
		catch (Exception e)
		{
			new ErrorOutput("GameView::onSurfaceCreated()", "Exception", e);
		}
	}
    
	private void loadTextures(GL10 gl) throws Exception 
	{
 	    StopWatch stopwatch = new StopWatch();
 	       	    
 	    m_TextureManager.addTexture(gl,"icons/items1.png", true, true, true, 1);
 	    m_TextureManager.addTexture(gl,"icons/skill_icons.png", true, true, true, 1);
 	    m_TextureManager.addTexture(gl,"icons/class_shields.png", true, true, true, 1);
 	    m_TextureManager.addTexture(gl,TEXTUREIDGUI, true, true, true, 1); 	    
	   	    
	    GameMainView.DebugLogOutput.log(1, "performance: loading textures took " + stopwatch.getElapsedMilliSeconds());
	}

	private void preCreateFontGlyphs(GL10 gl)
    {
 	    StopWatch stopwatch = new StopWatch();
	    // precreate all glyphs we could possibly need to avoid memory alloc + slow down during game
	    // also add alphabet and punctuation
		m_Font.preCreateGlyphsFromString(gl,
        		"abcdefghijklmnopqrstuvwxyz "+
        		"ABCDEFGHIJKLMNOPQRSTUVWXYZ "+
        		"0123456789" +
        		"'" +
        		"+-~*,;.:°!§$%&/()=?`´" +
        		"^@²³" +
        		"{[]}\\~" + // more special chars
        		"<>|" + // even more special chars
        		""); // not a string that needs translation
	    GameMainView.DebugLogOutput.log(1, "performance: precreate font glyphs took " + stopwatch.getElapsedMilliSeconds());
	}
	
	@Override
	public void onResume() {
		// NOTE only cheap stuff here

		// first, let parent resume
		super.onResume();
		m_resumeNeedsRedraw = true;
	}
	
	private void onResumeAfterOnSurfaceCreated(GL10 gl) throws Exception {
		// Restarts the 900-frame statistics cycle on every surface creation.
		output_statistics = 0;
		
	    // This is only true after onResume. Textures added through useTexture_addOnce are then
	    // flagged to be reloaded on their next use.
	    if(m_resumeNeedsRedraw) // called from onResume)
	    {
	         m_TextureManager.onResume_flagAll_UseAddOnce_ToBeReloaded();
	         
	         GameMainView.DebugLogOutput.log(2, "onResume_flagAll_UseAddOnce_ToBeReloaded");
	    }
	}
	
	public void updateFogSettings() {
		if (!FLYING_SPIRIT_CAMERA)
		{
            GameMap.FOG_START = 1.5f; // reset from last setting
            GameMap.FOG_END = 4.0f; // relative to camera
            m_Player.visual_range = 6;
		}
		else
		{
            GameMap.FOG_START = 2.5f; // reset from last setting
            GameMap.FOG_END = 5.0f; // relative to camera, since now camera is higher in the air...
            m_Player.visual_range = 6;
		}
	}
	
    @Override
	public void onDrawFrame(GL10 gl)
    {
    	try
    	{
    		// start by calculating the frametime as is passed since last frame's update
    		float frame_duration_seconds = m_FpsMeasure.update_BeginOfFrame(GameMainView.DebugLogOutput);
    		float gameTimeSeconds = m_FpsMeasure.getGameTimeSeconds();
    		
    		m_DrawStatistics.resetForNewFrame();
    		
    		// only draw if we are not restarting the game
    		if (!m_Restarting) {
	    		// must come first, so player has new location
	      		m_Player.update(frame_duration_seconds);
	      		// FLYING_SPIRIT_CAMERA is public static and may change at runtime. Calling this
	      		// every frame keeps the GameMap fog distances and the player visual range in step
	      		// with it.
	      		updateFogSettings();
	      		
	    		// now we know where the player is
	  			float camera_fps_scale_factor = 1.0f;
	  			if (!FLYING_SPIRIT_CAMERA)
	    		{
	  				// we crawl...
	  				camera_fps_scale_factor = 0.80f;
	    			// Crawling camera at height 0.5, looking level. The flying camera below sits
	    			// at 1.8 but still looks at height 0.5, so it looks down onto the maze.
	    			m_Camera.setCamera(m_Player.visual_pos_x, 0.5f, m_Player.visual_pos_z, m_Player.visual_lookat_x, 0.5f, m_Player.visual_lookat_z);
	    		}
	    		else
	    		{
	    			// floating/spirit view from higher up
	    			m_Camera.setCamera(m_Player.visual_pos_x, 1.8f, m_Player.visual_pos_z, m_Player.visual_lookat_x, 0.5f, m_Player.visual_lookat_z);
	    			
	    		}
	    		   		      		
	            gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
	            	
	            // adapt FOV while the mushroom effect is active
	            if (m_Player.m_MushRoomTimer_Fov <= 0.0f) {
	    			// this is without the mushroom
					m_Camera.setFov(90.0f);	    				
	            } else {
					// The mushroom timer, clamped to 0..1, blends in a swing of 10 + 40*sin. At
					// full strength the FOV moves between 60 and 140 degrees, one cycle about
					// every 4.8 s (2π / 1.3).
					m_Camera.setFov(90.0f + (10.0f + 40.0f*(float)Math.sin(1.3f * gameTimeSeconds)) * Tools.clamp(m_Player.m_MushRoomTimer_Fov, 0.0f, 1.0f));
	            }
				m_Camera.setupProjectionMatrix_ViaPerspectiveCamera(gl);
				m_GameMap.draw(gl, m_Player, m_DrawStatistics, gameTimeSeconds, m_Camera, camera_fps_scale_factor);
	    		
	    		// now overlay GUI
	        	// use the GUI viewport
	        	gl.glMatrixMode(GL10.GL_PROJECTION);
	        	gl.glLoadIdentity();
	        	gl.glMatrixMode(GL10.GL_MODELVIEW);
	        	gl.glLoadIdentity();
	        	// The projection is identity, so this ortho on the modelview maps pixels straight
	        	// to the screen, with (0,0) at the bottom left.
	        	gl.glOrthof(0.0f, m_ScreenWidthPixels, 0.0f, m_ScreenHeightPixels, 0.0f, 1.0f); // view in pixels
	        			    
	        	gl.glDisable(GL10.GL_LIGHTING);
	        	gl.glDisable(GL10.GL_FOG); // disable fog for GUI
	        	gl.glDisable(GL10.GL_CULL_FACE);
	    		// With no depth test, later GUI draws cover earlier ones, so the draw order below
	    		// sets what is on top.
	    		gl.glDisable(GL10.GL_DEPTH_TEST);  // use painters algorithm here: skip depth test
	    		
	            gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
	            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY); // needed for textured font
	            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
	            gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
	            
	        	// switch on blending to colors and inventory icons and stuff
	        	gl.glEnable(GL10.GL_BLEND);
	        	gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
	
	    		// INVENTORY: draw the icon slots
	        	m_TextureManager.useTexture_addOnce(gl, "icons/items1.png", true, true, true);
	    		Items.drawTreasureSlots(gl, m_DynamicGuiMesh, m_ScreenWidthPixels, m_ScreenHeightPixels);
	    		
	    		// the inventory bar of items
	    		m_Gui.guiInventory.draw(gl, m_DynamicGuiMesh, m_TextureManager, m_DrawStatistics, m_Player.m_MushRoomTimer_Icons, gameTimeSeconds);
	    	
	    		m_Gui.guiPlayer.drawPlayerGui_Icons(gl, m_DynamicGuiMesh);
	    		    
	    		// now switch to gui coordinates
	    		gl.glMatrixMode(GL10.GL_MODELVIEW);
	    		gl.glLoadIdentity();
	    		// From here on, GUI elements use the fixed 32 x 18 GUI units instead of pixels.
	    		gl.glOrthof(0, GameMainView.GUI_WIDTH, 0, GameMainView.GUI_HEIGHT, -1.0f, 1.0f);
	    		
	    		// bind the right texture file...
	    		m_TextureManager.useTexture(gl, TEXTUREIDGUI);
	    		
	    		// draw all gui elements
	    		m_Gui.m_GuiBaseRoot.draw(gl);
	    		
	    		// only show the virtual gamepad thing if no menu shown
	    		if (!m_Gui.isAnyMenuVisible()) {
	    			// The gamepad returns its draw call count, which is added to this frame's
	    			// statistics.
	    			m_DrawStatistics.addDrawCall( m_GamePad.draw(m_DynamicGuiMesh, gl, frame_duration_seconds) );
	    		}
	    		
	    		m_Gui.guiPlayer.drawPlayerGui_Text(gl, m_DynamicGuiMesh, gameTimeSeconds, m_FpsMeasure.getAveragedFps(), m_GameMap.m_MapLogic.m_UncommonsCount);
	    		  
	    		output_statistics++;
	    		// Logs once every 900 drawn frames; frames skipped while restarting do not count.
	    		if ((output_statistics % 900) == 0)
	    		{
	    			// print draw statistics every 900 frames
	    			GameMainView.DebugLogOutput.log(2, "DrawStats: verts:" + m_DrawStatistics.verticesDrawn + " calls:" + m_DrawStatistics.realDraws + "/" + m_DrawStatistics.drawCalls + " fps:" + 
	    					((int)(m_FpsMeasure.getAveragedFps() * 10.0f) / 10.0f) // one decimal
	    					+ ""); // OUTPUT STATISTICS
	    		}  			
    		} // end restarting flag
    		  			
   			// use the LoadingTimeStopWatch, so that it does it only once per start
  			if (m_LoadingTimeStopWatch != null)
   			{
   				// The stopwatch starts when the field is initialized during construction. Nulling
   				// it makes this log happen only for the first frame.
   				GameMainView.DebugLogOutput.log(1,  "performance: loading and drawing first frame took: " + m_LoadingTimeStopWatch.getElapsedMilliSeconds_AND_reset());
   				m_LoadingTimeStopWatch = null;
   			}
    	} catch (Exception e) {
    		new ErrorOutput("GameView::onDrawFrame()", "Exception", e);
    	}
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    	try {
            // A zero height would make the viewport aspect divide by zero.
            if (height == 0) { //Prevent A Divide By Zero By
                    height = 1; //Making Height Equal One
            }
            m_ScreenWidthPixels = width;
            m_ScreenHeightPixels = height;
            
			gl.glViewport(0, 0, m_ScreenWidthPixels, m_ScreenHeightPixels); // where to draw on screen...
			
			// setup the camera matrice, according to the screen W H
			m_Camera.setupViewPort(m_ScreenWidthPixels, m_ScreenHeightPixels);
			// Everything closer than 0.01 or farther than 50 units from the camera is clipped.
			m_Camera.setNearFar(0.01f, 50.0f);
    	}
		catch (Exception e)
		{
			new ErrorOutput("GameView.onSurfaceChanged()", " catched Exception:", e);
		}
    }
    
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		boolean eventHasBeenHandled = false;
		try {
			switch (keyCode) {
			 	// CONTROLLER ones first
				case KeyEvent.KEYCODE_BUTTON_A:  
					// The navigate flags are (left, right, up, down, A, B), matching the DPAD
					// cases below. A false return means the GUI did not use the input, so A and B
					// then close the message box.
					if (!m_Gui.navigate(false, false, false, false, true, false)) {
						m_Gui.guiMessages.hideMessageBox();
					}
					eventHasBeenHandled = true;
					break;
				case KeyEvent.KEYCODE_BUTTON_B:  
					if (!m_Gui.navigate(false, false, false, false, false, true)) {
						m_Gui.guiMessages.hideMessageBox();
					}
					eventHasBeenHandled = true;
					break;
				case KeyEvent.KEYCODE_BUTTON_C:  
					GameMainView.DebugLogOutput.log(0, "onKeyDown received KEYCODE_BUTTON_C:" + keyCode);
					eventHasBeenHandled = true;
					break;
				case KeyEvent.KEYCODE_BUTTON_X:  
					GameMainView.DebugLogOutput.log(0, "onKeyDown received KEYCODE_BUTTON_X:" + keyCode);
					eventHasBeenHandled = true;
					break;
				case KeyEvent.KEYCODE_BUTTON_Y:  
					GameMainView.DebugLogOutput.log(0, "onKeyDown received KEYCODE_BUTTON_Y:" + keyCode);
					eventHasBeenHandled = true;
					break;
				case KeyEvent.KEYCODE_BUTTON_Z:  
					GameMainView.DebugLogOutput.log(0, "onKeyDown received KEYCODE_BUTTON_Z:" + keyCode);
					eventHasBeenHandled = true;
					break;
				case KeyEvent.KEYCODE_BUTTON_L1:  
					GameMainView.DebugLogOutput.log(0, "onKeyDown received KEYCODE_BUTTON_L1:" + keyCode);
					eventHasBeenHandled = true;
					break;
				case KeyEvent.KEYCODE_BUTTON_R1:  
					GameMainView.DebugLogOutput.log(0, "onKeyDown received KEYCODE_BUTTON_R1:" + keyCode);
					eventHasBeenHandled = true;
					break;
				case KeyEvent.KEYCODE_BUTTON_L2:  
					GameMainView.DebugLogOutput.log(0, "onKeyDown received KEYCODE_BUTTON_L2:" + keyCode);
					eventHasBeenHandled = true;
					break;
				case KeyEvent.KEYCODE_BUTTON_R2:  
					GameMainView.DebugLogOutput.log(0, "onKeyDown received KEYCODE_BUTTON_R2:" + keyCode);
					eventHasBeenHandled = true;
					break;
				case KeyEvent.KEYCODE_BUTTON_THUMBL:  
					GameMainView.DebugLogOutput.log(0, "onKeyDown received KEYCODE_BUTTON_THUMBL:" + keyCode);
					eventHasBeenHandled = true;
					break;
				case KeyEvent.KEYCODE_BUTTON_THUMBR:  
					GameMainView.DebugLogOutput.log(0, "onKeyDown received KEYCODE_BUTTON_THUMBR:" + keyCode);
					eventHasBeenHandled = true;
					break;
				case KeyEvent.KEYCODE_BUTTON_START:  
					GameMainView.DebugLogOutput.log(0, "onKeyDown received KEYCODE_BUTTON_START:" + keyCode);
					eventHasBeenHandled = true;
					break;
				case KeyEvent.KEYCODE_BUTTON_SELECT:  
					GameMainView.DebugLogOutput.log(0, "onKeyDown received KEYCODE_BUTTON_SELECT:" + keyCode);
					eventHasBeenHandled = true;
					break;
				case KeyEvent.KEYCODE_BUTTON_MODE:  
					GameMainView.DebugLogOutput.log(0, "onKeyDown received KEYCODE_BUTTON_MODE:" + keyCode);
					eventHasBeenHandled = true;
					break;
					
				case KeyEvent.KEYCODE_BUTTON_1: // yes, they are also there
				case KeyEvent.KEYCODE_BUTTON_2:
				case KeyEvent.KEYCODE_BUTTON_3:
				case KeyEvent.KEYCODE_BUTTON_4:
				case KeyEvent.KEYCODE_BUTTON_5:
				case KeyEvent.KEYCODE_BUTTON_6:
				case KeyEvent.KEYCODE_BUTTON_7:
				case KeyEvent.KEYCODE_BUTTON_8:
				case KeyEvent.KEYCODE_BUTTON_9:
				case KeyEvent.KEYCODE_BUTTON_10:
				case KeyEvent.KEYCODE_BUTTON_11:
				case KeyEvent.KEYCODE_BUTTON_12:
				case KeyEvent.KEYCODE_BUTTON_13:
				case KeyEvent.KEYCODE_BUTTON_14:
				case KeyEvent.KEYCODE_BUTTON_15:
				case KeyEvent.KEYCODE_BUTTON_16:
					// KEYCODE_BUTTON_1..16 are consecutive codes, so BUTTON_1 logs as #1 and
					// BUTTON_16 as #16.
					GameMainView.DebugLogOutput.log(0, "onKeyDown received GenericGamePadButton #" + (keyCode - KeyEvent.KEYCODE_BUTTON_1 + 1) + " with code:" + keyCode);
					eventHasBeenHandled = true;
					break;
					
				// BACK + MENU + SEARCH open the main menu
				case KeyEvent.KEYCODE_BACK:
				case KeyEvent.KEYCODE_MENU:
				case KeyEvent.KEYCODE_SEARCH:
					// go to menu if no menu opened yet
					if (!m_Gui.isAnyMenuVisible())
					{
						// Back, menu and search only open the main menu when no menu is showing,
						// but they are always consumed.
						m_Gui.openMainMenu();
					}
					eventHasBeenHandled = true;
					break;
					
				// MOVEMENT ones
				case KeyEvent.KEYCODE_DPAD_UP:
					if (!m_Gui.navigate(false, false, true, false, false, false)) {
						issueControlCommand_doUp();
					}
					eventHasBeenHandled = true;
					break;
	
				case KeyEvent.KEYCODE_DPAD_DOWN:
					if (!m_Gui.navigate(false, false, false, true, false, false)) {
						issueControlCommand_doDown();
					}
					eventHasBeenHandled = true;
					break;
	
				case KeyEvent.KEYCODE_DPAD_LEFT:
					if (!m_Gui.navigate(true, false, false, false, false, false)) {
						issueControlCommand_doLeft();
					}
					eventHasBeenHandled = true;
					break;
	
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					if (!m_Gui.navigate(false, true, false, false, false, false)) {
						issueControlCommand_doRight();
					}
					eventHasBeenHandled = true;
					break;
	
				// GUI CONFIRMATION ones
				case KeyEvent.KEYCODE_DPAD_CENTER:
					GameMainView.DebugLogOutput.log(0, "onKeyDown received KEYCODE_DPAD_CENTER:" + keyCode); // allowed debug output
					eventHasBeenHandled = true;
					break;
					
				case KeyEvent.KEYCODE_VOLUME_UP:
				// Not marked as handled, so the system still changes the volume.
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					// still OS control, we dont do anything and pass through...
					break;
	
			    default:
			    	GameMainView.DebugLogOutput.log(0, "onKeyDown received unknown key code:" + keyCode + " (blocking event, not passing through to the OS!)"); // allowed debug output
			        // Returning true keeps unknown keys away from the system. Only the volume keys
			        // above return false and reach it.
			        eventHasBeenHandled = true;  // all other keys are treated as handled
			        break;
			}
	    } catch (Exception e) {
			new ErrorOutput("GameView::onKeyUp()", "Exception", e);
		}
		return eventHasBeenHandled;
	}
	
	
	@Override public boolean onTouchEvent(MotionEvent event)
	{
		try {
			float x_percentage = event.getX() / m_ScreenWidthPixels;
			float y_percentage = event.getY() / m_ScreenHeightPixels;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (m_Gui != null) {
					// Touch y grows downward, while the GUI works from the bottom left, so y is
					// flipped. x and y are fractions of the size stored in onSurfaceChanged.
					m_Gui.m_GuiBaseRoot.checkAndHandleTouchDown(x_percentage, 1.0f - y_percentage); // reverse y_percentage so gui can operate from bottom left corner on
				}
				m_GamePad.onTouchEvent(x_percentage, 1.0f - y_percentage, true);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				if (m_Gui != null) {
					boolean touchUp = m_Gui.m_GuiBaseRoot.checkAndHandleTouchUp(x_percentage, 1.0f - y_percentage); // reverse y_percentage so gui can operate from bottom left corner on
					// only if the gui did not handle the touch and no menu is opened, pass it to the virtual gamepad
					if (!touchUp && !m_Gui.isAnyMenuVisible()) {
						// The gamepad only sees the release when the GUI ignored it and no menu is
						// open. The press above always reaches it.
						m_GamePad.onTouchEvent(x_percentage, 1.0f - y_percentage, false);
						// Only the first released button in the order 0..3 issues a command: 0
						// left, 1 right, 2 up, 3 down.
						if (m_GamePad.isButtonReleased(VirtualGamepad.BUTTON_LEFT)) {
							issueControlCommand_doLeft();
						} else if (m_GamePad.isButtonReleased(VirtualGamepad.BUTTON_RIGHT)) {
							issueControlCommand_doRight();
						} else if (m_GamePad.isButtonReleased(VirtualGamepad.BUTTON_UP)) {
							issueControlCommand_doUp();
						} else if (m_GamePad.isButtonReleased(VirtualGamepad.BUTTON_DOWN)) {
							issueControlCommand_doDown();
						}
					}
				}
			}
		} catch (Exception e) {
			new ErrorOutput("GameView::onTouchEvent()", "Exception", e);
		}
		// Every touch is reported as consumed, including moves and events that changed nothing.
		return true; // touch always consumed...
	}
	
    
    private void issueControlCommand_doUp() throws Exception {
  		// BEWARE also reset the teleport, when forcefully moving... 
  		m_Player.m_Teleporting = false;
  		m_Player.move(m_GameMap.m_MapLogic, /*not real left right*/false, false, true, false);
    }
    
    private void issueControlCommand_doDown() throws Exception {
  		// BEWARE also reset the teleport, when forcefully moving... 
  		m_Player.m_Teleporting = false;
  		m_Player.move(m_GameMap.m_MapLogic, /*not real left right*/false, false, false, true);    	
    }
    
    private void issueControlCommand_doLeft() throws Exception {
		boolean teleported = m_Player.doTeleport(false);
		if (!teleported) { // left
			m_Player.move(m_GameMap.m_MapLogic, true, false, false, false);
		}
    }
    
    private void issueControlCommand_doRight() throws Exception {
		boolean teleported = m_Player.doTeleport(true);
		if (!teleported) { // right
			m_Player.move(m_GameMap.m_MapLogic, false, true, false, false);
		}
    }
    
    //Motion event handler: 
    @Override public boolean onGenericMotionEvent(MotionEvent event) { 
        //Check if the device send the event
        if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK)!=0) { 
            //Process only if the action is ACTION_MOVE
            if (event.getAction() == MotionEvent.ACTION_MOVE) { 
                //Get joystick id
                InputDevice dev = event.getDevice(); 

                //Process all existing ranges (ABS_X, ABS_Y, etc)
                for(InputDevice.MotionRange range : dev.getMotionRanges()) 
                { 
                   // store the value using the axis id as index
                   int axis_id = range.getAxis();
                   // The axis id is used directly as the index into the 100-slot array. Values
                   // stay there until the next move event for that axis.
                   m_GameDeviceAxis[axis_id] = event.getAxisValue(axis_id);
                } 
               return true; 
            } 
        } 
        // Pass all other events up the chain
        return super.onGenericMotionEvent(event); 
    } 
    
    
    /**
     * Does nothing unless guiInventory exists, doSubmitHighscore() agrees and a player exists. It
     * then opens the submission in the browser with the PID and the compressed scores.
     */
    public void submitHighscore() throws Exception {
    	if (m_Gui.guiInventory != null)
    	{
    		if (m_Gui.guiInventory.doSubmitHighscore()) {
    			if (m_Player != null)
    	    	{
	    			// read PID from storage or write a new one once
	    			SharedPreferences settings = m_ParentActivityAndContext.getSharedPreferences("com.pelmera.explore", Context.MODE_PRIVATE);
	    			String intPersNumberToCheckForBadStorage = settings.getString("PID", "-");
	    			// The default "-" has length 1, so a missing key lands here too. Any stored
	    			// PID shorter than 2 chars is replaced by a new one; otherwise the stored PID
	    			// is reused unchanged.
	    			if (intPersNumberToCheckForBadStorage.length() < 2)
	    			{
	    				// build a new id from device id and current time, padded to 24 chars
	    				intPersNumberToCheckForBadStorage = "" + Math.abs(PhoneAbilities.getHopefullyNeverChangingNonUniqueButDeviceSpecificId()) + System.currentTimeMillis();
	    				// Doubling repeats the digits until there are at least 24, then the cut
	    				// below trims to exactly 24. For example, 5 id digits plus 13 time digits
	    				// make 18 chars, doubled to 36, then cut to 24. The string always holds
	    				// the time digits, so it is never empty and the loop ends.
	    				while (intPersNumberToCheckForBadStorage.length() < 24) {
	    					intPersNumberToCheckForBadStorage += intPersNumberToCheckForBadStorage;
	    				}
	    				if (intPersNumberToCheckForBadStorage.length() > 24)
	    				{
	    					intPersNumberToCheckForBadStorage = intPersNumberToCheckForBadStorage.substring(0, 24);
	    				}
	    				
	    				// write to storage
	    				SharedPreferences.Editor editor = settings.edit();
	    				editor.putString("PID", intPersNumberToCheckForBadStorage);

	    				// Commit the edits!
	    				editor.commit();
	    			}
	    			// The app versionCode goes into the compressed highscore string along with the
	    			// PID.
	    			String version_code = "" + m_ParentActivityAndContext.getPackageManager().getPackageInfo(m_ParentActivityAndContext.getPackageName(), 0).versionCode;
	    			String highscore_string = m_Player.getCompressedHighscoresString(intPersNumberToCheckForBadStorage, version_code);
	    			
	    			// open the submission page in the browser
	    			String URL = "http://www.scores.example/scores/submit.php?g=exp&p=" + intPersNumberToCheckForBadStorage
	    							+ "&h=" + highscore_string
	    					;
	    			Intent i = new Intent(Intent.ACTION_VIEW);
	    			i.setData(Uri.parse(URL));
	    			m_ParentActivityAndContext.startActivity(i);
    			}
    		}
    	}
    }
    
}
