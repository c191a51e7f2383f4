/*
 * Keeps the player's carried items as an ordered list and draws them as 2D icons, plus a game-over
 * banner once the player dies. setScreenSize should run before items are added or removed, because
 * the icon size and each item's target slot are computed from the stored screen dimensions.
 * Removing an item re-slots every remaining item by its new index, so the slots stay packed. draw
 * builds the shared dynamic mesh for all icons, then resets and reuses it for the banner in a
 * second draw call.
 */
package com.pelmera.explore;

import android.content.Context;

import com.pelmera.tools.DrawStatistics;
import com.pelmera.tools.GuiMesh;
import com.pelmera.tools.TextureManager;
import com.pelmera.tools.Tools;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class GuiInventory
{
	
	private GuiMain m_Gui = null;
	
	private int m_ScreenWidthPixels;
	private int m_ScreenHeightPixels;

	
	public Vector<Item> m_Inventory = new Vector<Item>();
	public Item m_PlayerIsDead = null;
	public boolean m_SubmitHighscore = false;
	
	public float ICON_SIZE = 80f;

	
	GuiInventory(GuiMain gui)
	{
		m_Gui = gui;
	}

	
	public void setScreenSize(int width_pixels, int height_pixels)
	{
		m_ScreenWidthPixels = width_pixels;
		m_ScreenHeightPixels = height_pixels;

		// Icons are a ninth of the screen height, e.g. 720 px high gives 80 px icons.
		ICON_SIZE = m_ScreenHeightPixels / 9f;
	}

	
	public boolean doSubmitHighscore()
	{
		// Returns the pending state once and clears it, so the highscore
		// is only submitted ONCE.
		boolean old_state = m_SubmitHighscore;
		m_SubmitHighscore = false;
		return old_state;
	}
	


	public void displayPlayerIsDead(Context context)
	{
		MapSurface scr_map = new MapSurface(0, 0f, 0f, 0.5f, 0.5f);
		m_PlayerIsDead = new Item("dead", "large", scr_map);
		m_PlayerIsDead.setScreenPositionCentered(m_ScreenWidthPixels * 0.5f, m_ScreenHeightPixels * 0.75f, m_ScreenHeightPixels * 1.5f, m_ScreenHeightPixels * 0.3f);
		// The value field serves as a draw counter here, so draw's fade-in starts from zero.
		m_PlayerIsDead.value = 0;
		
		m_Gui.guiMessages.showMessageBox_text(
				context.getString( R.string.message_game_over )
				);
	}
	

	
	public Item getItemFromInventory(String type)
	{
		// Only the first item matching the type is taken out and returned; the result is null when
		// none matches.
		for (int i = 0; i < m_Inventory.size(); ++i)
			if (m_Inventory.elementAt(i).type.equals(type))
				return removeFromInventory(i);
		return null;
	}

	public Item getItemFromInventory(String type, String name)
	{
		for (int i = 0; i < m_Inventory.size(); ++i)
			if (m_Inventory.elementAt(i).type.equals(type) && m_Inventory.elementAt(i).name.equals(name))
				return removeFromInventory(i);
		return null;
	}

	/**
	 * Unlike the getters, this only checks for the item and leaves the list unchanged.
	 */
	public boolean isItemInInventory(String type, String name__null_means_any)
	{
		for (int i = 0; i < m_Inventory.size(); ++i)
			if (m_Inventory.elementAt(i).type.equals(type))
			{
				if (name__null_means_any == null)
					return true;
				else
				if (m_Inventory.elementAt(i).name.equals(name__null_means_any))
					return true;
			}
		return false;
	}

	public Item removeFromInventory(int index)
	{
		Item removed_item = m_Inventory.remove(index);
		for (int i = 0; i < m_Inventory.size(); ++i)
			m_Inventory.get(i).setTargetPosition(i, m_ScreenWidthPixels, m_ScreenHeightPixels, ICON_SIZE);
		return removed_item;
	}

	public void addItemToInventory(Item new_item)
	{
		// An item with no screen size yet gets a default placement just above the screen centre
		// before its slot is assigned.
		if (new_item.screen_size == 0f)
			new_item.setScreenPosition(m_ScreenWidthPixels * 0.5f, m_ScreenHeightPixels * 0.35f, m_ScreenHeightPixels / 5.5f);

		// The slot index is the current size, taken before the add, so the new item goes into the
		// slot after the existing ones.
		new_item.setTargetPosition(m_Inventory.size(), m_ScreenWidthPixels, m_ScreenHeightPixels, ICON_SIZE);

		m_Inventory.add(new_item);
	}

	

	public void draw(GL10 gl, GuiMesh dynamic_mesh, TextureManager textureManager, DrawStatistics drawStatistics, float mushRoomTimer_Icons, float gameTimeSeconds) throws Exception
	{
		dynamic_mesh.resetMesh_ForNextDynamicUpdate();

		float scale = 1.0f;
		for (int i = 0; i < m_Inventory.size(); ++i)
		{
			if (mushRoomTimer_Icons > 0f)
			{
				// The wobble factor -0.2 + 0.7*sin ranges from -0.9 to 0.5, so with a timer of 1
				// or more scale swings between 0.1 and 1.5; the index offsets each icon's phase.
				scale = 1f + (-0.2f + 0.7f*(float)Math.sin(i+1.5f*gameTimeSeconds)) * Tools.clamp(mushRoomTimer_Icons, 0f, 1f);
			}
			
			m_Inventory.elementAt(i).drawGui2D(dynamic_mesh, 1f, 1f, true, scale);
		}

		dynamic_mesh.convertMesh_AfterDynamicUpdate();
		drawStatistics.addDrawCall( dynamic_mesh.draw(gl) );

		
		if (m_PlayerIsDead != null)
		{
			textureManager.useTexture_addOnce(gl, "icons/"+"specials"+".png", true, true, true);
			
			dynamic_mesh.resetMesh_ForNextDynamicUpdate();
			
			m_PlayerIsDead.value += 1; // counting drawings
			// The banner reaches full opacity after 120 draws, e.g. 60 draws gives alpha 0.5.
			float alpha = Tools.clamp( m_PlayerIsDead.value / 120f, 0f, 1f); // fade in
			m_PlayerIsDead.drawGui2D(dynamic_mesh, alpha, alpha, false, 1f);
			
			dynamic_mesh.convertMesh_AfterDynamicUpdate();
			drawStatistics.addDrawCall( dynamic_mesh.draw(gl) );
		}
	}
	
}
