package com.pelmera.tools;

import javax.microedition.khronos.opengles.GL10;

/**
 * Orthographic camera that moves between screens of SCREENFIELDSWIDTH by SCREENFIELDSHEIGHT world
 * units, easing toward a target on each update.
 */
public class CameraOrtho
{
    private float SCREENFIELDSWIDTH  = 8.0f;  // number of screen fields visible at a time
    private float SCREENFIELDSHEIGHT = 14.2f;
    
    private Vector3D m_CameraPos = new Vector3D();
    private Vector3D m_CameraPosTarget = new Vector3D();
    public boolean m_CameraNeedsRedraw = true;
    public static final float CAMERABLENDFACTOR = 0.25f;
    private boolean m_ProjectionNeeded = true;
    
    /**
     * Static, so it is shared by all instances and overwritten by every
     * setupProjectionMatrixViaOrtho call.
     */
    public static float[] m_ProjectionMatrix = new float[16];

    
    public void setOrthoCamera_ScreenSize(float screen_num_width, float screen_num_height)
    {
        SCREENFIELDSWIDTH  = screen_num_width;
        SCREENFIELDSHEIGHT = screen_num_height;
    }
    
    
    public void setOrthoCamera_TargetScreen(int new_targ_x, int new_targ_y)
    {
    	// +i because 0 is edge, 1 is 2nd screen.
    	// i is the offset of columns that have been passed and are not included in the width of those
    	// yet we have to jump +1 width over each column to get 'aligned' with a new screen.
    	m_CameraPosTarget.x = SCREENFIELDSWIDTH  * new_targ_x + new_targ_x;
    	// Example with width 8: screen 2 gives x = 8*2+2 = 18, so screens are 9 units apart. With
    	// height 14.2, screen 1 gives y = 15.2.
    	m_CameraPosTarget.y = SCREENFIELDSHEIGHT * new_targ_y + new_targ_y;
    	// Keeps the current z, so only x and y move.
    	m_CameraPosTarget.z = m_CameraPos.z;
    	m_CameraNeedsRedraw = true;
    }
    
    public void setOrthoCamera_TargetScreenFLOAT(float new_targ_x, float new_targ_y)
    {
        // +i because 0 is edge, 1 is 2nd screen.
        // i is the offset of columns that have been passed and are not included in the width of those
        // yet we have to jump +1 width over each column to get 'aligned' with a new screen.
        m_CameraPosTarget.x = SCREENFIELDSWIDTH  * new_targ_x + new_targ_x;
        m_CameraPosTarget.y = SCREENFIELDSHEIGHT * new_targ_y + new_targ_y;
        m_CameraPosTarget.z = m_CameraPos.z;
        m_CameraNeedsRedraw = true;
    }
    
    public boolean isOrthoCamera_OnScreen(int screen_x, int screen_y)
    {
       // Uses the same screen formula as the target setters. The 0.001 tolerance still holds after
       // arrival, because the snap copies the target exactly.
       return
           Math.abs(m_CameraPos.y - ( SCREENFIELDSHEIGHT * screen_y + screen_y )) <= 0.001f &&
           Math.abs(m_CameraPos.x - ( SCREENFIELDSWIDTH  * screen_x + screen_x )) <= 0.001f;
    }

    public Vector3D getCameraPositionTarget()
    {
    	return m_CameraPosTarget;
    }
    
    public void onSurfaceChanged(GL10 gl, int w, int h)
    {
    	// Forces the next update to rebuild the projection even if the camera is standing still.
    	m_ProjectionNeeded = true;
    	setupProjectionMatrix_ViaOrthoCamera_UpdatingCamera(gl);
    }

    /**
     * The threshold is 0.01 world units, and the test is strictly greater.
     */
    private boolean isDistanceLargerEpsilon(float posvalue1, float posvalue2)
	{
		if (Math.abs( posvalue1 - posvalue2 ) > 0.01f)
			return true;
		else
			return false;
	}
    
    /**
     * Sets no redraw flags. The next update call starts easing from pos toward target.
     */
    public void setOrthoCamera_initialPos(float camera_pos_x, float camera_pos_y,
    								float camera_pos_target_x, float camera_pos_target_y)
    {
		m_CameraPos.x = camera_pos_x;
		m_CameraPos.y = camera_pos_y;
		m_CameraPos.z = 0.0f;

		m_CameraPosTarget.x = camera_pos_target_x;
		m_CameraPosTarget.y = camera_pos_target_y;
		m_CameraPosTarget.z = 0.0f;
    }
    
	/**
	 * Column-major layout, so indices 12 to 14 hold the translation. When the flag is true, [10]
	 * is -2/(far-near); false flips the depth direction. Example: left -4 and right 4 give [0] =
	 * 0.25 and [12] = 0.
	 */
	public static void getProjectionMatrixViaOrtho(float[] projectionMatrix, float left, float right, float bottom, float top, float zNear, float zFar, boolean use_negative_z_factor_code)
	{
		// left, right, bottom, top boundaries are specified in the near clipping plane.
		// you pass in zFar as positive value but effectively it will be interpreted as if negative
		// it is the distance of the far clipping plane in negative z
		
		float z_factor_sign = 2.0f;
		if (use_negative_z_factor_code == true)
			z_factor_sign = -2.0f;
		
		projectionMatrix[0] = 2/(right-left);
		projectionMatrix[4] = 0;
		projectionMatrix[8] = 0;
		projectionMatrix[12] = -(right+left)/(right-left);

		projectionMatrix[1] = 0;
		projectionMatrix[5] = 2/(top-bottom);
		projectionMatrix[9] = 0;
		projectionMatrix[13] = -(top+bottom)/(top-bottom);

		projectionMatrix[2] = 0;
		projectionMatrix[6] = 0;
		projectionMatrix[10] = z_factor_sign/(zFar-zNear);
		projectionMatrix[14] = -(zFar+zNear)/(zFar-zNear);

		projectionMatrix[3] = 0;
		projectionMatrix[7] = 0;
		projectionMatrix[11] = 0;
		projectionMatrix[15] = 1;
	}
    
    public static void setupProjectionMatrixViaOrtho(GL10 gl, float left, float right, float bottom, float top, float zNear, float zFar, boolean use_negative_z_factor_code)
    {
        getProjectionMatrixViaOrtho(m_ProjectionMatrix, left, right, bottom, top, zNear, zFar, use_negative_z_factor_code);
    	// Multiplies onto the current matrix, so callers load identity first.
    	gl.glMultMatrixf(m_ProjectionMatrix, 0);
    }

    public class CameraOrthoExtends
    {
    	public float orthoCameraMinX, orthoCameraMaxX;
    	public float orthoCameraMinY, orthoCameraMaxY;
    }
    
    /**
     * m_CameraNeedsRedraw records whether the camera was off target before this step. Each call
     * blends once by CAMERABLENDFACTOR, so extra calls per frame speed up the movement.
     */
    public CameraOrthoExtends setupProjectionMatrix_ViaOrthoCamera_UpdatingCamera(GL10 gl)
    {
        // note: this includes IF CHECK together with update check!! ->don't call multiple times
    	m_CameraNeedsRedraw = (isDistanceLargerEpsilon(m_CameraPos.x, m_CameraPosTarget.x) || isDistanceLargerEpsilon(m_CameraPos.y, m_CameraPosTarget.y));
        
        m_CameraPos.interpolate_linear(m_CameraPosTarget, CAMERABLENDFACTOR);
        // The snap happens only on the arriving step. That call still returns with redraw true, so
        // the final position reaches the projection.
        if (m_CameraNeedsRedraw == true && isDistanceLargerEpsilon(m_CameraPos.x, m_CameraPosTarget.x) == false && isDistanceLargerEpsilon(m_CameraPos.y, m_CameraPosTarget.y) == false)
        {
            // stop updating the camera position when target is reached. snap to target now.
            m_CameraPos.x = m_CameraPosTarget.x;
            m_CameraPos.y = m_CameraPosTarget.y;
        }
        
        // update ortho camera min max bounds
        CameraOrthoExtends cam_extend = new CameraOrthoExtends();
    	// The camera position is the view centre. Example: width 8 at x 18 gives x from 14 to 22.
    	cam_extend.orthoCameraMinX = -SCREENFIELDSWIDTH  / 2 + m_CameraPos.x;
    	cam_extend.orthoCameraMaxX =  SCREENFIELDSWIDTH  / 2 + m_CameraPos.x;
    	cam_extend.orthoCameraMinY = -SCREENFIELDSHEIGHT / 2 + m_CameraPos.y;
    	cam_extend.orthoCameraMaxY =  SCREENFIELDSHEIGHT / 2 + m_CameraPos.y;
		
		// setup ortho projection matrix
		if (m_ProjectionNeeded == true || m_CameraNeedsRedraw == true)
		{
	        gl.glMatrixMode(GL10.GL_PROJECTION);
	        gl.glLoadIdentity();
	        
	        // set a z range twice the z range visible at any given time
	        setupProjectionMatrixViaOrtho(gl, cam_extend.orthoCameraMinX, cam_extend.orthoCameraMaxX, cam_extend.orthoCameraMinY,
	        		cam_extend.orthoCameraMaxY, -2.0f*SCREENFIELDSHEIGHT, 2.0f*SCREENFIELDSHEIGHT, true);
	        
	        gl.glMatrixMode(GL10.GL_MODELVIEW);
	        gl.glLoadIdentity();
	        m_ProjectionNeeded = false;
		}
        
        return cam_extend;
    }
    
    /**
     * Only the x/y extent comes from the arguments. The z range still comes from
     * SCREENFIELDSHEIGHT, and no flag is changed.
     */
    public void reSetupProjectionmatrix_extendedSize(GL10 gl, float screenfieldswidth, float screenfieldsheight)
    {
        // update ortho camera min max bounds
    	CameraOrthoExtends cam_extend = new CameraOrthoExtends();
    	cam_extend.orthoCameraMinX = -screenfieldswidth  / 2 + m_CameraPos.x;
    	cam_extend.orthoCameraMaxX =  screenfieldswidth  / 2 + m_CameraPos.x;
    	cam_extend.orthoCameraMinY = -screenfieldsheight / 2 + m_CameraPos.y;
    	cam_extend.orthoCameraMaxY =  screenfieldsheight / 2 + m_CameraPos.y;
		
		// setup ortho projection matrix
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        
        // set a z range twice the z range visible at any given time
        setupProjectionMatrixViaOrtho(gl, cam_extend.orthoCameraMinX, cam_extend.orthoCameraMaxX, cam_extend.orthoCameraMinY,
        		cam_extend.orthoCameraMaxY, -2.0f*SCREENFIELDSHEIGHT, 2.0f*SCREENFIELDSHEIGHT, true);
        
        // The modelview matrix is not reset to identity here.
        gl.glMatrixMode(GL10.GL_MODELVIEW);
    }
    
	
}
