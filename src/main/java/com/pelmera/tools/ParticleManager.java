package com.pelmera.tools;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class ParticleManager  {
	
	public final static float USE_FROM_PFX = -999.9f;
	
	private Context m_Context = null;
	private FloatBuffer m_InterleavedBuffer = null;
	/**
	 * Caps every vertex, index and point buffer allocated in the constructor.
	 */
	final public int MAXPARTICLESRENDERABLE = 1500;
	private FloatBuffer	m_QuadsInterleavedBuffer = null;			
	private ShortBuffer m_QuadsIndexBuffer = null;
	private ShortBuffer m_BlendmodeBuffer = null;
	
	private LogOutput DebugLogOutput = null;
	
	private float m_TimeNow = 0.0f;
	
	
	private PhoneAbilities m_PhoneAbilities = null; 

	public ParticleManager(Context context, LogOutput DebugLogOutput_to_use, PhoneAbilities phoneAbilities) throws Exception
	{				
		m_Context = context;				
		m_PhoneAbilities = phoneAbilities;
		
		ByteBuffer b;
		
		// Up to 8 floats per point (x,y,z,r,g,b,a and the size of sized point sprites) at 4 bytes
		// each: 1500*8*4 = 48000 bytes.
		b = ByteBuffer.allocateDirect(MAXPARTICLESRENDERABLE*8 * 4);
		// Native byte order is needed because GL reads these direct buffers as raw memory.
		b.order(ByteOrder.nativeOrder());
		m_InterleavedBuffer = b.asFloatBuffer();	 
		
		// This version includes texture coord, colour, and positions, but it uses
        // an index list stored in a shortbuffer to draw, thus we don't make any new points they are reused   
		b = ByteBuffer.allocateDirect(MAXPARTICLESRENDERABLE*4*9 * 4);				
		// 4 vertices per quad times 9 floats (x,y,z,r,g,b,a,t1,t2) at 4 bytes each: 1500*4*9*4 =
		// 216000 bytes.
		b.order(ByteOrder.nativeOrder());
		m_QuadsInterleavedBuffer = b.asFloatBuffer();		
		
		// 6 indices per quad at 2 bytes each: 1500*6*2 = 18000 bytes. 1500 quads use 6000
		// vertices, which fits the unsigned short range used when drawing.
		b = ByteBuffer.allocateDirect(MAXPARTICLESRENDERABLE*6 * 2);
		b.order(ByteOrder.nativeOrder());
		m_QuadsIndexBuffer = b.asShortBuffer();
		
	     //blend modes sorted list, amount of different blend modes with offsets and counts for each
	    b = ByteBuffer.allocateDirect(80);
		// 80 bytes hold 40 shorts. Short 1 holds the number of blend modes present, and each mode
		// then takes 3 shorts from short 3 on.
		b.order(ByteOrder.nativeOrder());
		m_BlendmodeBuffer = b.asShortBuffer();		
			
		
		if(DebugLogOutput_to_use!=null)
		{
			DebugLogOutput=DebugLogOutput_to_use;
		}
		
		
	}		
	
	/**
	 * Loads a single particle effect file from the app's raw resources into memory.
	 * Only reads up to a little more than 5000 characters of the file.
	 * 
	 * @param file_resource_id
	 * @return effect id or -1 if nothing was loaded
	 * @throws Exception
	 */
	public int LoadEffectFileFromRes(int file_resource_id) throws Exception
	{
			int loadedEffectId = -1;
			
			// If this ability is not supported, nothing is read and -1 is returned.
			if(m_PhoneAbilities.isSupported(PhoneAbilities.ABILITY_DRIPFX_LOAD_FROM_RES))
			{
				String filename = m_Context.getResources().getString(file_resource_id) ;
		    	if(DebugLogOutput!=null)
		    		DebugLogOutput.log(2,"ParticleManager.LoadEffectFileFromRes() atempting to load file: "+filename);
		    	
		    	// Open the file and read the data from the raw resource
		    	InputStream is = m_Context.getResources().openRawResource(file_resource_id);
		    	StringBuilder sb = new StringBuilder();
		    	// The resource is decoded as UTF-8 with a 4096 character read buffer.
		    	BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 4096);
		        String line;		        
		        while ((line = reader.readLine()) != null) 
		        {
		            // readLine() strips line ends, so every line is rejoined with "\n" whatever
		            // the file used.
		            sb.append(line).append("\n");
		            // The limit is checked after appending, so the line that crosses 5000
		            // characters is kept whole. The text passed on can exceed 5000 by that line's
		            // length, and the rest of the file is dropped.
		            if(sb.length()>5000)
		            	break;
		   	 
		        }
		        is.close();		       
 
		        String fileString = sb.toString();
		        if(DebugLogOutput!=null)
		        	DebugLogOutput.log(4,"ParticleManager.LoadEffectFileFromRes() loading file content:\n"+fileString);
		        loadedEffectId = this.LoadEffectFile(fileString,filename);
		        if(DebugLogOutput!=null)
		        	DebugLogOutput.log(2,"ParticleManager.LoadEffectFileFromRes() effect load result in id: "+loadedEffectId);		        
			}
			return loadedEffectId;						
	}	
	
	/**
	 * This function is a wrapper for UpdateEffects() and sets the internal m_TimeNow in the same go
	 * 
	 * @param timeElapsedMs
	 * @return result of UpdateEffects()
	 */
	public int UpdateEffects_andSetTimeNow(float timeElapsedMs)
	{		
		// Stored before the update runs, so now() already returns the new time during and after
		// it.
		m_TimeNow = timeElapsedMs;		
		return UpdateEffects(timeElapsedMs);
	}
	
	/**
	 * returns the last time value passed to UpdateEffects_andSetTimeNow(). 
	 * 
	 * @return last m_TimeNow value assigned, 0.0f by default
	 */
	public float now()
	{
		return m_TimeNow;
	}
	


	/**
	 * This method may be used as a performance test to get the particle data from jni,
	 * but not any draws on GL
	 * 
	 * (synchronized reentrant lock)
	 */
	public synchronized int drawTest()
	{
		// Fills the point buffer through the native call but issues no GL calls.
		int renderableParticlesCount = this.GetRenderableParticlesAsNonSizedPointSprites(m_InterleavedBuffer);		
		return renderableParticlesCount;
			
	}
	
	
	/**
	 * Sizes all particles pixels the same. Returns number of drawn particles.
	 * 
	 * (synchronized reentrant lock)
	 */
	public synchronized int drawNonSizedPointSprites(GL10 gl_not_10) 
	{										
		int renderableParticlesCount = this.GetRenderableParticlesAsNonSizedPointSprites(m_InterleavedBuffer);
		
		if(renderableParticlesCount>0)
		{
			final int BYTES_PER_FLOAT = 4;
			// 7 floats = 28 bytes per point.
			int stride_bytes = BYTES_PER_FLOAT * 7;
		
			// vertices are the first 3 float elements in the interleaved array;
            // pass in the start and the sep
            m_InterleavedBuffer.position(0);
            // GL reads from the buffer's current position, so position() selects which float the
            // pointer starts at.
            gl_not_10.glVertexPointer(3, GL10.GL_FLOAT, stride_bytes, m_InterleavedBuffer);
		
            // colors are the 4 float elements after the first three;
            // note we use the same interleaved array and just pass
            // different start and separation to it.
            m_InterleavedBuffer.position(3);
            gl_not_10.glColorPointer(4, GL10.GL_FLOAT, stride_bytes, m_InterleavedBuffer);		            
            gl_not_10.glDrawArrays(GL10.GL_POINTS, 0, renderableParticlesCount);
			PhoneAbilities.checkForGlErrors(gl_not_10,"ParticleManager.drawNonSizedPointSprites() gl.glDrawArrays. renderableParticlesCount: "+renderableParticlesCount);
		}
		return renderableParticlesCount;
	}
	
	/**
	 * Sizes Particles according to values specified in each particles data. Returns number of drawn particles.
	 * 
	 * (synchronized reentrant lock)
	 */
	public synchronized int drawSizedPointSprites(GL10 gl_not_10) 
	{											
		int renderableParticlesCount = this.GetRenderableParticlesAsSizedPointSprites(m_InterleavedBuffer);
		
		if(renderableParticlesCount>0)
		{	
			final int BYTES_PER_FLOAT = 4;
			// 8 floats = 32 bytes per point. Only the first 7 (position and colour) are bound
			// here.
			int stride_bytes = BYTES_PER_FLOAT * 8;
		
			// vertices are the first 3 float elements in the interleaved array;
            // pass in the start and the sep
            m_InterleavedBuffer.position(0);
            gl_not_10.glVertexPointer(3, GL10.GL_FLOAT, stride_bytes, m_InterleavedBuffer);
		
            // colors are the 4 float elements after the first three;
            // note we use the same interleaved array and just pass
            // different start and separation to it.
            m_InterleavedBuffer.position(3);
            gl_not_10.glColorPointer(4, GL10.GL_FLOAT, stride_bytes, m_InterleavedBuffer);		            
            gl_not_10.glDrawArrays(GL10.GL_POINTS, 0, renderableParticlesCount);
			if(DebugLogOutput!=null)
				PhoneAbilities.checkForGlErrors(gl_not_10,DebugLogOutput,"ParticleManager.drawSizedPointSprites() gl.glDrawArrays");
		}		
		return renderableParticlesCount;
	}
	
	/**
	 * Draws the visible particles as textured quads made of two triangles each, using an index buffer. <br>
	 * Ignores the particles blend modes. <br>
	 * Returns number of drawn particles. <br> 
	 * 
	 * (synchronized reentrant lock)
	 */
	public synchronized int drawTriangledQuads(GL10 gl_not_10)
	{
		// Uses the native default orientation and ignores the blend mode buffer.
		int renderableParticlesCount = this.GetVisibleParticlesAsTriangledQuadZ(m_QuadsInterleavedBuffer,m_QuadsIndexBuffer);
		
		if(renderableParticlesCount>0)
		{
			// 9 floats per particle point: x,y,z,r,g,b,a,t1,t2
			final int BYTES_PER_FLOAT = 4;
			// 36 bytes per vertex.
			int stride_bytes = BYTES_PER_FLOAT * 9;
		
			// vertices are the first 3 float elements in the interleaved array;
            // pass in the start and the sep
            m_QuadsInterleavedBuffer.position(0);
            gl_not_10.glVertexPointer(3, GL10.GL_FLOAT, stride_bytes, m_QuadsInterleavedBuffer);
		
            // colors are the 4 float elements after the first three;
            // note we use the same interleaved array but just pass
            // different start and separation to it.
            m_QuadsInterleavedBuffer.position(3);
            gl_not_10.glColorPointer(4, GL10.GL_FLOAT, stride_bytes, m_QuadsInterleavedBuffer);
            
            // texture coordinates are the 2 float elements after the colors            
            m_QuadsInterleavedBuffer.position(7);            
            gl_not_10.glTexCoordPointer(2, GL10.GL_FLOAT, stride_bytes, m_QuadsInterleavedBuffer);                      
		   
            // 6 indices per quad
            m_QuadsIndexBuffer.position(0);
            // Each quad is two triangles sharing 2 of its 4 vertices, so it takes 6 indices for 4
            // vertices.
            gl_not_10.glDrawElements(GL10.GL_TRIANGLES, renderableParticlesCount*6, GL10.GL_UNSIGNED_SHORT, m_QuadsIndexBuffer);	
            
            if(DebugLogOutput!=null)
            	PhoneAbilities.checkForGlErrors(gl_not_10,DebugLogOutput,"ParticleManager.drawTriangledQuads() gl.glDrawElements");
        }
        return renderableParticlesCount;
	}
	
	/**
	 * Calls drawTriangledQuads_blendModeSorted3D() with the right vector (1,0,0) and the up vector (0,1,0).
	 * 
	 * (synchronized reentrant lock)
	 * @param gl_not_10
	 * @param disable_and_re_enable_z_writes - calls glDepthMask(false) before and glDepthMask(true) after drawing if this flag is set
	 * @return returns the value given by GetVisibleParticlesAsTriangledQuadsBlendModeSorted3D()
	 */
	public synchronized int drawTriangledQuads_blendModeSorted(GL10 gl_not_10, boolean disable_and_re_enable_z_writes, DrawStatistics pDrawStatistics)
	{
		// Right (1,0,0) and up (0,1,0) lay the quads out in the x/y plane.
		return drawTriangledQuads_blendModeSorted3D(gl_not_10, disable_and_re_enable_z_writes, 1.0f,0.0f,0.0f,0.0f, 1.0f, 0.0f, pDrawStatistics);
	}
	
    /**
     * Orders Particles according to blend modes and draws them in 1 draw call per blend mode. <br> 
	 * See blend modes:<br> 
	 *  case 0, 1: 770, 1 <br>
	 *  case 3: 1, 771 <br>
	 *  case 4: 775, 771 <br>
	 *  case 5: 0, 769 <br> 
	 *  case 6: 0, 771 <br>
	 *  case 7: 770, 769 <br>
	 *  other: 770, 771 <br>
     *
     * @param disable_and_re_enable_z_writes - will call glDepthMask() if and only if this flag is set
     * @param vec_right_x - x of the right vector used to orient the quads
     * @param vec_right_y - y of the right vector
     * @param vec_right_z - z of the right vector
     * @param pDrawStatistics - receives one draw call per drawn blend mode, may be null
     *                                             
     * @return returns the value given by GetVisibleParticlesAsTriangledQuadsBlendModeSorted3D()
     */
    public synchronized int drawTriangledQuads_blendModeSorted3D(GL10 gl_not_10, boolean disable_and_re_enable_z_writes,
            float vec_right_x, float vec_right_y, float vec_right_z , float vec_up_x, float vec_up_y , float vec_up_z , DrawStatistics pDrawStatistics)
    {
        int renderableParticlesCount = GetVisibleParticlesAsTriangledQuadsBlendModeSorted3D(m_QuadsInterleavedBuffer,m_QuadsIndexBuffer,m_BlendmodeBuffer,vec_right_x ,vec_right_y ,vec_right_z , vec_up_x, vec_up_y, vec_up_z);
               
		// The batch count is read from short 1 of the blend mode buffer after the native fill. The
		// return value of the fill call does not decide whether anything is drawn. Absolute get()
		// leaves the buffer position unchanged.
		int blendmodespresent = m_BlendmodeBuffer.get(1);
	  		
		// When no blend modes are present, no GL state is touched, including the depth mask.
		if(blendmodespresent>0)
		{ 
			if(disable_and_re_enable_z_writes)
			{
				// Depth writes are switched off once before the first batch and back on only after
				// the last one, so every batch is drawn without them.
				gl_not_10.glDepthMask(false);
			}
			
			// 9 floats per particle point: x,y,z,r,g,b,a,t1,t2
			final int BYTES_PER_FLOAT = 4;
			int stride_bytes = BYTES_PER_FLOAT * 9;
		
			// do some setup that won't change 
			
			// vertices are the first 3 float elements in the interleaved array;
            // pass in the start and the sep
            m_QuadsInterleavedBuffer.position(0);
            // The pointers are set once for all batches; only the index buffer position changes
            // per batch.
            gl_not_10.glVertexPointer(3, GL10.GL_FLOAT, stride_bytes, m_QuadsInterleavedBuffer);
		
            // colors are the 4 float elements after the first three;
            // note we use the same interleaved array but just pass
            // different start and separation to it.
            m_QuadsInterleavedBuffer.position(3);
            gl_not_10.glColorPointer(4, GL10.GL_FLOAT, stride_bytes, m_QuadsInterleavedBuffer);
            
            // texture coordinates are the 2 float elements after the colors            
            m_QuadsInterleavedBuffer.position(7);            
            gl_not_10.glTexCoordPointer(2, GL10.GL_FLOAT, stride_bytes, m_QuadsInterleavedBuffer);  
            
            
            int blend_mode;
            int blend_mode_count;
            int blend_mode_start_particle;
            // each blend mode entry holds 3 shorts: mode, particle count, first particle
            for(int i=1; i<=blendmodespresent; i++)
            {					
            	// Entry i sits at shorts i*3, i*3+1 and i*3+2, so the first entry starts at short
            	// 3 and the second at 6, 7, 8. With 40 shorts the highest entry that fits is i =
            	// 12.
            	blend_mode = m_BlendmodeBuffer.get((i*3)+0);
            	blend_mode_count = m_BlendmodeBuffer.get((i*3)+1);
            	// Entries with a count of zero change no blend state, issue no draw and add
            	// nothing to the statistics.
            	if(blend_mode_count>0)
            	{
	            	blend_mode_start_particle = m_BlendmodeBuffer.get((i*3)+2);
	            
	            	// Modes 0 and 1 share the same function. Mode 2 and any unknown value fall
	            	// through to the default alpha blend.
	            	switch(blend_mode)
	            	{		            		
	            		case 0:
	            		case 1:
	            			// 770, 1
	            			gl_not_10.glBlendFunc(GL10.GL_SRC_ALPHA,GL10.GL_ONE);
	            			break;
	            			
	            		case 3:
	            			// 1, 771	(multiply dark)
	            			gl_not_10.glBlendFunc(GL10.GL_ONE,GL10.GL_ONE_MINUS_SRC_ALPHA);
	            			break;
	            			                                 	
	            		case 4:
	            			// 775, 771	(multiply light)
	            			gl_not_10.glBlendFunc(GL10.GL_ONE_MINUS_DST_COLOR,GL10.GL_ONE_MINUS_SRC_ALPHA);
	            			break;
	            			
	            		case 5:
	            			// 0, 769
	            			gl_not_10.glBlendFunc(GL10.GL_ZERO,GL10.GL_ONE_MINUS_SRC_COLOR);
	            			break;
	                                		
	            		case 6:
	            			// 0, 771	(black background)
	            			gl_not_10.glBlendFunc(GL10.GL_ZERO,GL10.GL_ONE_MINUS_SRC_ALPHA);
	            			break;
	            		
	            		case 7:
	            			// 770, 769
	            			gl_not_10.glBlendFunc(GL10.GL_SRC_ALPHA,GL10.GL_ONE_MINUS_SRC_COLOR);
	            			break;
	            	
	            		default:	
	            			// 770, 771	(alpha)
	            			gl_not_10.glBlendFunc(GL10.GL_SRC_ALPHA,GL10.GL_ONE_MINUS_SRC_ALPHA);
	            			break;
	            	}		            	
	            		            	
	            	
	            	// ShortBuffer positions count shorts, not bytes, so the first particle is
	            	// multiplied by 6 indices per quad; a batch starting at particle 10 begins at
	            	// index 60.
	            	m_QuadsIndexBuffer.position(blend_mode_start_particle*6);
	                gl_not_10.glDrawElements(GL10.GL_TRIANGLES, blend_mode_count*6, GL10.GL_UNSIGNED_SHORT, m_QuadsIndexBuffer);	  
	                	                
	                if(DebugLogOutput!=null)
	                	PhoneAbilities.checkForGlErrors(gl_not_10,DebugLogOutput,"ParticleManager.drawTriangledQuads_blendModeSorted3D() gl.glDrawElements");
	                
	                // Records the number of indices drawn, not the number of particles.
	                if(pDrawStatistics!=null)
	                	pDrawStatistics.addDrawCall(blend_mode_count*6);
            	}
            }
            
			if(disable_and_re_enable_z_writes)
			{
				// This always sets true rather than restoring the mask that was set before the
				// call.
				gl_not_10.glDepthMask(true);
			}
					
          
        } 
		return renderableParticlesCount;		
	}

	/**
	 * Private, so effect files reach native code only through LoadEffectFileFromRes.
	 */
	private synchronized native int LoadEffectFile(String filecontent, String filename); // loads an effect file content into memory

    /**
     * All native and draw methods synchronize on this instance. A fill and the GL calls reading
     * its buffers therefore cannot interleave with other calls on the same manager.
     */
    public synchronized native int UpdateEffects(float timeNowMs);
    
    public synchronized native int StartLoadedEffect(String name, float x, float y, float z, float dirX,
								   float dirY, float dirZ, float velocity,
								   float startAngle, float sizeStart, float sizeVariance,
								   float flapsPerSecond, float endAlpha);
    public synchronized native int StartLoadedEffectById(int id, float x, float y, float z, float dirX,
									   float dirY, float dirZ, float velocity,
									   float startAngle, float sizeStart, float sizeVariance,
									   float flapsPerSecond, float endAlpha);
    
    public synchronized native int StartLoadedEffectMoving(String name, float x, float y, float z, float dirX,
									 float dirY, float dirZ, float velocity,
									 float startAngle, float sizeStart, float sizeVariance,
									 float flapsPerSecond, float endAlpha,
									 float moveTargetX, float moveTargetY, float moveTargetZ);
    
    public synchronized native int StartLoadedEffectMovingById(int id, float x, float y, float z, float dirX,
									     float dirY, float dirZ, float velocity,
									     float startAngle, float sizeStart, float sizeVariance,
									     float flapsPerSecond, float endAlpha,
									     float moveTargetX, float moveTargetY, float moveTargetZ);
    public synchronized native int SetEffectPosition(int effectId,float startX, float startY, float startZ);
    
	public synchronized native int StopLoadedEffect(int id);
	
	public synchronized native int StopAllRunningEmitters();
		
	public synchronized native int CreateParticleFromPosition(String filename, float x, float y, float z,float dirX,float dirY,float dirZ,float velocityScale,float sizeScale,float alphaCutoff,float alphaOutputscale);// starts an effect from an effect name
    
    public synchronized native int CreateParticleFromPositionById(int id, float x, float y, float z, float dirX, float dirY, float dirZ, float velocityScale,float sizeScale, float alphaCutoff,float alphaOutputscale);
    public synchronized native int SetEffectEmitZone(int effectId, float startX, float startY, float startZ, float xRange, float yRange, float zRange);
	
	public synchronized native int GetVisibleParticlesAsTriangledQuadZ(FloatBuffer buffer,ShortBuffer index_buffer);
	
    public synchronized native int GetVisibleParticlesAsTriangledQuadsBlendModeSorted(FloatBuffer buffer,ShortBuffer index_buffer,ShortBuffer blendmode_buffer);
	public synchronized native int GetVisibleParticlesAsTriangledQuadZ3D(FloatBuffer buffer,ShortBuffer index_buffer,
			float vec_right_x,float vec_right_y,float vec_right_z, 
			float vec_up_x, float vec_up_y , float vec_up_z);
    public synchronized native int GetVisibleParticlesAsTriangledQuadsBlendModeSorted3D(FloatBuffer buffer,ShortBuffer index_buffer,ShortBuffer blendmode_buffer,
			float vec_right_x,float vec_right_y,float vec_right_z, 
			float vec_up_x, float vec_up_y , float vec_up_z);
    
	
	public synchronized native int GetRenderableParticlesAsNonSizedPointSprites(FloatBuffer buffer);
	public synchronized native int GetRenderableParticlesAsSizedPointSprites(FloatBuffer buffer);
	public synchronized native void GetStatusInfoCounts(IntBuffer buffer);	
	
	
	
	public synchronized native int CreateParticleAttractor(); 
	public synchronized native void MoveParticleAttractor(int attractor_id, float x, float y, float z);
	public synchronized native void ModifyParticleAttractor(int attractor_id, float x, float y, float z, float strength, float minRadius, float maxRadius);
	public synchronized native void RemoveParticleAttractor(int attractor_id);
	public synchronized native void SetParticleAttractorForEmitter(int effect_id, int attractor_id); 
	public synchronized native void SetNextParticleAttractor(int emitter_id, int attractor_id);
	
	private synchronized native void SetEmitQualityFactor(float emitQualityFactor);
		

    static{
        try {
            // Runs once when the class is initialised, before any native method on it can be
            // called.
            System.loadLibrary("dripFXjni");
        }
        catch (Exception | UnsatisfiedLinkError e) {
        	new ErrorOutput("ParticleManager", "Exception loading Library 'dripFXjni': "+e);
        }
    }	


}
