/*
 * A GuiButton-based message box that shows and hides itself, replaces its text, and can draw an
 * animated Sproxel icon loaded from a file. show() and hide() flip visibility and ask for a redraw
 * only when the state really changes. setIconSproxel must run before drawSproxelIcon, which
 * dereferences m_IconSproxel and loads through the Context kept by the constructor. The two
 * rotation angles persist across draw calls and each frame eases them toward randomly chosen
 * targets.
 */
package com.pelmera.tools;

import android.content.Context;

import javax.microedition.khronos.opengles.GL10;

public class GuiMessageBox extends GuiButton
{
	/**
	 * Fraction of the remaining gap to a target angle closed per draw. For example, with 0.2, a
	 * current angle of -90 and a target of -70 becomes -86 after one frame. The constructor
	 * overwrites this default.
	 */
	protected float ANIMATIONBLENDFACTOR = 0.2f;
	
	protected Context m_Context = null;
	
	protected Sproxel m_IconSproxel = null;
	protected float m_IconScale = 1.0f;
	/**
	 * Current and target angles start equal, so the first draw at once picks fresh random targets.
	 */
	protected float m_IconRotationTop = -90.0f;
	protected float m_IconRotationSide = 120.0f;
	protected float m_IconRotationTargetTop = -90.0f;
	protected float m_IconRotationTargetSide = 120.0f;
	

	
	public GuiMessageBox(
		Context context,
		LogOutput DebugLogOutput, 
		PhoneAbilities phoneAbilities, 
		float texture_square_size_pixels, 
		float animation_blend_factor, 
		Font textboxfont,
		boolean textCentered, 
		GuiMeshBatch guiMeshBatch,
		GuiBase parent, 
		float left, float top, float width, float height, float boxZ, float alpha) throws Exception
	{
		super(DebugLogOutput, phoneAbilities, texture_square_size_pixels, textboxfont, textCentered, guiMeshBatch, parent, left, top, width, height, boxZ, alpha, true);
		
		m_Context = context;
		ANIMATIONBLENDFACTOR = animation_blend_factor;
	}

	
	
	/**
	 * Returns true only when the box was visible and is now hidden.
	 */
	public boolean hide()
	{
		boolean wasHidden = false;
		
		if (m_VisibleAndUseable)
		{
			setVisibleAndUseable(false);
			setRedrawNeeded();
			wasHidden = true;
		}
		
		return wasHidden;
	}
	
	
	/**
	 * Returns true only when the box was hidden before this call.
	 */
	public boolean show()
	{
		boolean wasShown = true;
		
		if (m_VisibleAndUseable == false)
		{
			setVisibleAndUseable(true);
			setRedrawNeeded();
		}
		else
			wasShown = false;
		
		return wasShown;
	}	
	
	
	public void resetToNewText(String text)
	{
		clearTextStack();
		addTextToStack(text);
	}
	/**
	 * Unlike show(), this sets visibility directly without calling setRedrawNeeded.
	 */
	public void resetToNewText_Displaying(String text)
	{
		resetToNewText(text);
		setVisibleAndUseable(true);
	}
	
	
	
	
	
	
	/**
	 * Replaces any earlier icon with a newly loaded one, using the Context stored by the
	 * constructor.
	 */
	public void setIconSproxel(String sproxel_filename, float scale)
	{
		m_IconScale = scale;
		m_IconSproxel = new Sproxel();
		m_IconSproxel.loadCubeKingdomFile(m_Context, sproxel_filename, false, 1.0f);
	}
	
public boolean drawSproxelIcon(GL10 gl, float POINTSPRITESIZE)
{
	boolean redrawNeeded = false;
	
	if (m_VisibleAndUseable)
	{
		gl.glPushMatrix();
		
			// Anchors the icon 75% across the box, centred vertically, and half a unit in front of
			// the box's Z.
			float xTrans = m_Left + (m_Right - m_Left) * 0.75f;
			float yTrans = m_Top + (m_Bottom - m_Top) * 0.5f;
			float zTrans = m_BoxZ + 0.5f;
			// The translation is divided by the scale because scaling is applied first, so the
			// anchor stays at its unscaled position. For example, scale 2 and xTrans 100 translate
			// by 50, which scales back to 100.
			gl.glScalef(m_IconScale, m_IconScale, m_IconScale);
			gl.glTranslatef(
				xTrans / m_IconScale, 
				yTrans / m_IconScale - m_IconSproxel.m_Zmax * 0.5f * m_IconScale, 
				zTrans);
	
			// Once an angle gets within 0.01 of its target, a new random target is chosen, which
			// keeps the icon wobbling.
			if (Math.abs(m_IconRotationTop - m_IconRotationTargetTop) < 0.01f)
				m_IconRotationTargetTop = Tools.random(-90.0f, -65.0f); 
			if (Math.abs(m_IconRotationSide - m_IconRotationTargetSide) < 0.01f)
				m_IconRotationTargetSide = Tools.random(120.0f, 140.0f); 
			m_IconRotationTop = m_IconRotationTop * (1.0f - ANIMATIONBLENDFACTOR) + ANIMATIONBLENDFACTOR * m_IconRotationTargetTop;
			m_IconRotationSide = m_IconRotationSide * (1.0f - ANIMATIONBLENDFACTOR) + ANIMATIONBLENDFACTOR * m_IconRotationTargetSide;
			gl.glRotatef(m_IconRotationTop, 1.0f, 0.0f, 0.0f);				// rotate about the x axis
			gl.glRotatef(m_IconRotationSide, 0.0f, 0.0f, 1.0f);		// rotate about the z axis
			// Point size grows with the icon scale, so a scaled icon stays solid.
			gl.glPointSize(m_IconScale * POINTSPRITESIZE * 0.75f);
			m_IconSproxel.draw(gl, false);
	
		gl.glPopMatrix();
	}

	return redrawNeeded;
}	
}
