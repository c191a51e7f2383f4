/*
 * Draws the in-game HUD: icons for crosses, coins and rares stacked at the left, a text block with
 * health and counts, and a debug line when logging is verbose enough. Each frame,
 * drawPlayerGui_Icons must run before drawPlayerGui_Text, because it computes the draw_* flags
 * that the text pass reads. Both passes reuse one dynamic GuiMesh: they reset it, fill it, convert
 * it and draw it. setupGui needs Items.AllItems to be filled already, and setPlayer must come
 * before any draw.
 */
package com.pelmera.explore;

import com.pelmera.tools.DrawStatistics;
import com.pelmera.tools.Font;
import com.pelmera.tools.GuiMesh;
import com.pelmera.tools.LogOutput;
import com.pelmera.tools.PhoneAbilities;
import com.pelmera.tools.Tools;

import javax.microedition.khronos.opengles.GL10;

public class GuiPlayer {

	private LogOutput DebugLogOutput = null;
		
	private GuiMain m_Gui = null;
	private DrawStatistics m_DrawStatistics = null;
	
	private Player m_Player = null;	
	private Font.Text m_GuiText = null;
	
	private Item m_GuiItemCross = null;
	private Item m_GuiItemRare = null;
	private Item m_GuiItemCoin = null;
	
	/**
	 * Computed by drawPlayerGui_Icons each frame; draw_all is true only when no classes, skills,
	 * shop, main menu or message box is visible.
	 */
	private boolean draw_all = false;
	private boolean draw_rares = false;
	private boolean draw_coins = false;
	private boolean draw_crosses = false;
	
	public GuiPlayer(GuiMain Gui, DrawStatistics DrawStatistics)
	{		
		m_Gui = Gui;
		m_DrawStatistics = DrawStatistics;
	}
	
	public void setPlayer(Player Player)
	{
		m_Player = Player;
	}
		
	/**
	 * Defaults until setupGui stores the real screen size.
	 */
	private int m_ScreenWidthPixels = 800;
	private int m_ScreenHeightPixels = 480;
	
	/**
	 * Pixel values that setupGui recomputes from the screen size.
	 */
	private float ICON_SIZE = 50.0f;
	private float ICON_TOP = 400.0f;
	private float ICON_LEFT = 100.0f;
	
	public void setupGui(Font GuiFont,
						 LogOutput Output,
						 PhoneAbilities PhoneAbilities,
						 int screen_width_pixels,
						 int screen_height_pixels)
	{
		DebugLogOutput = Output;
		m_ScreenWidthPixels = screen_width_pixels;
		m_ScreenHeightPixels = screen_height_pixels;
				
		{
			// The first item of each rarity list serves as the icon for that rarity; each of these
			// three instances is used both by addNewPickupAction and by the HUD.
			m_GuiItemCross = new Item(Items.AllItems.get("uncommon").get(0));
			m_GuiItemCoin = new Item(Items.AllItems.get("common").get(0));
			m_GuiItemRare = new Item(Items.AllItems.get("rare").get(0));
		}
				
		
		m_GuiText = GuiFont.newText(DebugLogOutput, null, PhoneAbilities);
		m_GuiText.setScale(1.0f);
		m_GuiText.setTextArea(200,30);
		m_GuiText.setHorizontalAlign(Font.HorizontalAlign.Left);
		
		// Example at 800x480: ICON_SIZE = 53.33, ICON_TOP = 451.2 and ICON_LEFT = 40 + 26.67 =
		// 66.67.
		ICON_SIZE = m_ScreenHeightPixels/9.0f;
		ICON_TOP = m_ScreenHeightPixels*0.94f;
		ICON_LEFT = m_ScreenWidthPixels*0.05f+0.5f*ICON_SIZE;
		
	}
	
	/**
	 * Moves the icon of each flagged rarity to half the screen width and 35% of its height; the
	 * next drawPlayerGui_Icons sets its target back to its HUD slot.
	 */
	public void addNewPickupAction(boolean Uncommon,
								   boolean Common,
								   boolean Rare)
	{
		if(Uncommon)
		{
			m_GuiItemCross.setScreenPosition(m_ScreenWidthPixels*0.5f, m_ScreenHeightPixels*0.35f, ICON_SIZE);
		}
		if(Common)
		{
			m_GuiItemCoin.setScreenPosition(m_ScreenWidthPixels*0.5f, m_ScreenHeightPixels*0.35f, ICON_SIZE);
		}
		if(Rare)
		{
			m_GuiItemRare.setScreenPosition(m_ScreenWidthPixels*0.5f, m_ScreenHeightPixels*0.35f, ICON_SIZE);
		}		
	}
	public void drawPlayerGui_Icons(GL10 gl, GuiMesh m_DynamicGuiMesh)
		throws Exception
	{
		draw_all = m_Gui.guiSkills.isClassesMenuVisible() == false && m_Gui.guiSkills.isSkillsMenuVisible() == false && m_Gui.guiShop.isShopMenuVisible() == false && m_Gui.isMainMenuVisible() == false && m_Gui.guiMessages.isMessageBoxVisible() == false;
		
		// Rares also show in the skills menu and coins in the shop, but crosses only during plain
		// play; each also needs a count above zero. The coin test uses m_CommonsFound, while the
		// text shows m_CommonsOwned.
		draw_rares = (m_Gui.guiSkills.isSkillsMenuVisible() || draw_all) && m_Player.m_RaresOwned > 0;
		draw_coins = (m_Gui.guiShop.isShopMenuVisible() || draw_all) && m_Player.m_CommonsFound > 0;
		draw_crosses = draw_all && m_Player.m_UncommonsFound > 0;
		
		if(draw_all || draw_rares || draw_coins || draw_crosses)
			m_DynamicGuiMesh.resetMesh_ForNextDynamicUpdate();
		
		// Counts the icons drawn so far, so each icon sits 1.11 icon sizes below the one before;
		// at 480 pixels high, the slots fall at 392.0, 332.8 and 273.6.
		int y_pos = 0;
		
		if(draw_crosses)
		{
			y_pos++;
			m_GuiItemCross.setTargetPosition(ICON_LEFT, ICON_TOP-y_pos*1.11f*ICON_SIZE, ICON_SIZE);
			m_GuiItemCross.drawGui2D(m_DynamicGuiMesh, 0.5f, 1.0f
					, false
					, 1.0f);
		}
		
		if(draw_coins)
		{
			y_pos++;
			m_GuiItemCoin.setTargetPosition(ICON_LEFT, ICON_TOP-y_pos*1.11f*ICON_SIZE, ICON_SIZE);
			m_GuiItemCoin.drawGui2D(m_DynamicGuiMesh, 0.5f, 1.0f
					, false
					, 1.0f);
		}
		
		if(draw_rares)
		{
			y_pos++;
			m_GuiItemRare.setTargetPosition(ICON_LEFT, ICON_TOP-y_pos*1.11f*ICON_SIZE, ICON_SIZE);
			m_GuiItemRare.drawGui2D(m_DynamicGuiMesh, 0.5f, 1.0f
					, false
					, 1.0f);
		}
		
		// Uses the same condition as the reset above, so the mesh is converted and drawn only
		// after it was reset.
		if(draw_all || draw_rares || draw_coins || draw_crosses)
		{
			m_DynamicGuiMesh.convertMesh_AfterDynamicUpdate();
			m_DrawStatistics.addDrawCall(m_DynamicGuiMesh.draw(gl));
		}
	}	
	
	public void drawPlayerGui_Text(GL10 gl, GuiMesh m_DynamicGuiMesh,
			float g_TimeSeconds,
			float averaged_fps,
			int total_uncommons)
			throws Exception
	{
		// Uses the flags from the icon pass, so the health line also appears when the skills or
		// shop menu shows rares or coins.
		if(draw_all || draw_rares || draw_coins || draw_crosses)
		{
			m_DynamicGuiMesh.resetMesh_ForNextDynamicUpdate();
		
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();
			// Pixel coordinates with the origin at the bottom left and y pointing up, so 0.95 of
			// the height lies near the top.
			gl.glOrthof(0,m_ScreenWidthPixels,0,m_ScreenHeightPixels,0,1);
			
			// The displayed health is health points plus remaining food points.
			int health = (m_Player.m_HealthPoints+m_Player.m_RemainingFoodPoints);
			int crosses = m_Player.m_UncommonsFound;
			int totalcrosses = total_uncommons;
			int rares = m_Player.m_RaresOwned;
			int coins = m_Player.m_CommonsOwned;
			
			// while the mushroom effect lasts, the displayed numbers wobble
			if(m_Player.m_MushRoomTimer_Numbers > 0)
			{
				// Each number is offset by value * sin(phase + 1.1t) * clamp(timer, 0, 1), with
				// phases 0 to 4. Example: health 100, timer 0.5 and a sine of 1 give +50, so 150
				// is shown; the int cast cuts toward zero.
				health += (int)((float)health*(float)java.lang.Math.sin(0*1+g_TimeSeconds*1.1f)*Tools.clamp(m_Player.m_MushRoomTimer_Numbers,0.0f,1.0f));
				crosses += (int)((float)crosses*(float)java.lang.Math.sin(1*1+g_TimeSeconds*1.1f)*Tools.clamp(m_Player.m_MushRoomTimer_Numbers,0.0f,1.0f));
				totalcrosses += (int)((float)totalcrosses*(float)java.lang.Math.sin(2*1+g_TimeSeconds*1.1f)*Tools.clamp(m_Player.m_MushRoomTimer_Numbers,0.0f,1.0f));
				rares += (int)((float)rares*(float)java.lang.Math.sin(3*1+g_TimeSeconds*1.1f)*Tools.clamp(m_Player.m_MushRoomTimer_Numbers,0.0f,1.0f));
				coins += (int)((float)coins*(float)java.lang.Math.sin(4*1+g_TimeSeconds*1.1f)*Tools.clamp(m_Player.m_MushRoomTimer_Numbers,0.0f,1.0f));
			}
			
			// The poison part is added only while poison is positive.
			String output_string = "Health "+health+((m_Player.m_Poison > 0) ? " Poison: -" + m_Player.m_Poison : "");
			
			if(draw_crosses)
			{
				output_string += "\n\nCrosses " + crosses + "/" + totalcrosses;
			}
			if(draw_coins)
			{
				output_string += "\n\nCoins " + coins;
			}
			if(draw_rares)
			{
				output_string += "\n\nRares " + rares; 
			}
			
			m_GuiText.setPosition(m_ScreenWidthPixels*0.05f, m_ScreenHeightPixels*0.95f, 0.0f);
			m_GuiText.setVerticalAlign(Font.VerticalAlign.Top);
			m_GuiText.setScale(1.0f);
			m_GuiText.setText_rebuildingDynamicMesh(output_string, m_DynamicGuiMesh, 0, 9999);
			
			
			
			// At log level 1 or higher, adds a half-size line at the bottom left with the
			// position, vertex and draw-call counts, lights, fps and the latest log line.
			if(DebugLogOutput.isCurrentLogLevelAtleast(1))
			{
				output_string = "pos:" + Tools.shortenFloatDigits_SLOW(m_Player.visual_pos_x,2) + "," + Tools.shortenFloatDigits_SLOW(m_Player.visual_pos_z,2)+" verts:" + m_DrawStatistics.verticesDrawn + " calls:"+ m_DrawStatistics.realDraws +"/"+ m_DrawStatistics.drawCalls + " lights:" + m_DrawStatistics.usedLights + " fps:"+ (int)averaged_fps;
				output_string += " " + DebugLogOutput.getLatestLogLine();

				m_GuiText.setPosition(0.0f, 0.0f, 0.0f);
				m_GuiText.setVerticalAlign(Font.VerticalAlign.Bottom);
				m_GuiText.setScale(0.5f);
				m_GuiText.setText_rebuildingDynamicMesh(output_string, m_DynamicGuiMesh, 0, 9999);
			}
			
			
			// One draw call renders the HUD text and the debug line together.
			m_DynamicGuiMesh.convertMesh_AfterDynamicUpdate();	
			m_DrawStatistics.addDrawCall(m_DynamicGuiMesh.draw(gl));
		}
	}
}
