package com.pelmera.tools;

import javax.microedition.khronos.opengles.GL10;

public class FontTexture
{
	private int textureHandle = -1;//OpenGL texture resource
	private GL10 m_gl=null;//OpenGL ES handle class
	//bitmap font texture will be width x height size
	private int height=-1;
	private int width=-1;

    /**
     * Width and height are stored as given and never read back from OpenGL.
     */
    public FontTexture(GL10 gl, int ExternalTextureHandle, int ExternalWidht, int ExternalHeight)
    {
			m_gl=gl;
        	textureHandle=ExternalTextureHandle;
        	width=ExternalWidht;
    		height=ExternalHeight;
    }

	/**
	 * After a resume the old GL context and its textures are gone, so both the new GL and a new
	 * handle must be supplied.
	 */
	public void setGLandHandleonResume(GL10 gl, int ExternalTextureHandle)
	{
		m_gl=gl;
		textureHandle=ExternalTextureHandle;
	}
	
	
    public void bind()
    {
        // 2D texturing should be enabled at the time of binding.
        m_gl.glBindTexture(GL10.GL_TEXTURE_2D, textureHandle);
    }
    
	public void dispose()
	{
		int[] textures = new int[1];
		textures[0] = textureHandle;
		m_gl.glDeleteTextures(1,textures,0);
		// After deletion the handle is 0 and bind() would bind no texture; width and height stay
		// unchanged.
		textureHandle=0;
	}
	
	public int getHeight()
	{
		return height;
	}
	public int getWidth()
	{
		return width;
	}
}
