/*
 * Shows a modal message box: one full-screen group holding a single button that displays the text.
 * Texts that arrive while the box is open wait in a queue, and each touch on the box shows the
 * next one. When the queue is empty, a touch hides the box and opens any screen requested through
 * prepareToOpenAfterwards. show turns a message type into text, mostly from string resources, and
 * shows each looked-up type only once. setupGui must run before any other call, because every
 * other method uses the group and button it creates.
 */
package com.pelmera.explore;

import android.content.Context;

import com.pelmera.tools.Font;
import com.pelmera.tools.GuiBase;
import com.pelmera.tools.GuiButton;
import com.pelmera.tools.GuiGroup;
import com.pelmera.tools.LogOutput;
import com.pelmera.tools.PhoneAbilities;

import java.util.HashMap;
import java.util.Vector;

public class GuiMessages {

	private GuiMain m_Gui = null;
	
	/* MessageBox */
	public GuiBase m_GuiBaseRoot = null;
	private GuiGroup m_GuiGroupMessageBox = null;
	private GuiButton m_MessageBox = null;
	/**
	 * Holds each type that show has looked up in the resources, so those messages appear only
	 * once. The types "store", "save" and "revived" never enter this map.
	 */
	public HashMap<String,Boolean> m_DisplayedTypes = new HashMap<String,Boolean>();
	/**
	 * -1 means no screen is pending; otherwise it holds one of the SHOWAFTERWARDS constants, which
	 * showAfterwards uses and then resets.
	 */
	private int m_ShowAfterwards = -1;
	public final static int SHOWAFTERWARDS_SKILLS = 1;
	public final static int SHOWAFTERWARDS_MAINMENU = 2;
	
	/**
	 * Texts that arrived while the box was already visible, oldest first; hideMessageBox takes the
	 * head instead of hiding.
	 */
	private Vector<String> m_FollowupMessages = new Vector<String>();
	
	GuiMessages(GuiMain Gui)
	{		
		m_Gui = Gui;
	}
	
	public void setupGui(GuiBase guiBaseRoot,
						 LogOutput Output,
						 PhoneAbilities PhoneAbilities,
						 float TextureIdGuiPixelSquareSize,
						 Font GuiFont)
			throws Exception
	{
		m_GuiBaseRoot = guiBaseRoot;
		
		/* Message Box */
		{			
			// Covers the whole GUI area, and the message button inside it is centred.
			m_GuiGroupMessageBox = new GuiGroup(
					Output,
					PhoneAbilities, TextureIdGuiPixelSquareSize, null,
					m_GuiBaseRoot, 
					0.0f, 0.0f, GameMainView.GUI_WIDTH, GameMainView.GUI_HEIGHT,
					0.5f, 0.5f,
					false);
			m_GuiGroupMessageBox.setAlwaysVisible(true);
			m_GuiGroupMessageBox.setVisibleAndUseable(true);
			m_GuiBaseRoot.addChild(m_GuiGroupMessageBox);
		}
		
		// A local class, so that handleTouchUp can reach hideMessageBox on the enclosing instance;
		// any touch-up on the box dismisses or advances it.
		class MessageBox extends GuiButton
		{
			MessageBox(LogOutput Output, PhoneAbilities PhoneAbilities, float TextureIdGuiPixelSquareSize, Font GuiFont) throws Exception
			{
				super(Output, PhoneAbilities, TextureIdGuiPixelSquareSize, GuiFont, true,
						null, 
						m_GuiGroupMessageBox,
						5.0f, 1.75f, 22.0f, 9.25f,
						0.5f, 0.5f, true);
				setLineLength(80);			
				changeText("Empty Message");
			}
			public void handleTouchUp()
			{
				hideMessageBox();				
			}			
		}
		
		m_MessageBox = new MessageBox(Output, PhoneAbilities, TextureIdGuiPixelSquareSize, GuiFont);
		m_MessageBox.setAlwaysVisible(true);
		m_MessageBox.setVisibleAndUseable(true);
		m_GuiGroupMessageBox.addChild(m_MessageBox);
		
		// The box starts hidden; showMessageBox_text makes it visible.
		m_GuiGroupMessageBox.setVisibleAndUseable(false);
		
	}
	

	
	public void hideMessageBox()
	{
		if(m_GuiGroupMessageBox != null)
		{
			// Example: three texts sent in a row show the first and queue two, so the first two
			// touches swap the text and the third one hides the box.
			if(m_FollowupMessages.size() == 0)
			{
				m_GuiGroupMessageBox.setVisibleAndUseable(false);
				m_GuiGroupMessageBox.setupBackgroundImage(null);
				// A dead player is sent to the main menu with the highscore flagged for
				// submission, and any pending screen still opens after that. A pending main menu
				// is left to showAfterwards, because openMainMenu toggles.
				if(m_Gui.guiInventory.m_PlayerIsDead != null)
				{
					m_Gui.guiInventory.m_SubmitHighscore = true;
					
					if(m_ShowAfterwards != SHOWAFTERWARDS_MAINMENU)
						m_Gui.openMainMenu();
				}
				showAfterwards();
			}
			else // set followup message
			{
				m_MessageBox.changeText(m_FollowupMessages.remove(0));
			}
		}
	}
	private void showAfterwards()
	{
		// Resetting to -1 after use opens the pending screen only once.
		if(m_ShowAfterwards >= 0)
		{
			if(m_ShowAfterwards == SHOWAFTERWARDS_SKILLS)
			{
				m_Gui.guiSkills.openSkills();
			}
			else if(m_ShowAfterwards == SHOWAFTERWARDS_MAINMENU)
			{
				m_Gui.openMainMenu();
			}			
			m_ShowAfterwards = -1;
		}
	}
	public void prepareToOpenAfterwards(int ShowAfterwards)
	{
		m_ShowAfterwards = ShowAfterwards;
	}
			
	public boolean isMessageBoxVisible()
	{
		return m_GuiGroupMessageBox.isVisibleAndUseable();
	}
	/**
	 * If the box is hidden, only the first string appears at once; the rest are queued and appear
	 * one per touch.
	 */
	public void showMessageBox_text(String[] aText)
	{
		for(String sText : aText)
		{
			showMessageBox_text(sText);
		}
	}
	public void showMessageBox_text(String sText)
	{
		if(m_GuiGroupMessageBox.isVisibleAndUseable() == false)
		{
				
			m_GuiGroupMessageBox.setVisibleAndUseable(true);			
			
			m_MessageBox.changeText(sText);
			m_GuiBaseRoot.updateVisiblity(0,0,GameMainView.GUI_WIDTH,GameMainView.GUI_HEIGHT); // important: updates the gui before the next mesh-update
		}
		else // insert followup message
		{
			m_FollowupMessages.add(sText);
		}
	}

	
	public void show(String sType, String sName, Context mContext)
	{
		if(sType.compareTo("store") == 0)
		{
			// the store shows no message
		}
		else if(sType.compareTo("save") == 0)
		{			
			showMessageBox_text("Crystal Teleportal:\n\nOnce you find atleast two of these crystals,\nyou can step onto them and teleport freely between any of them.\n\nControls: Left/right to teleport, up/down to walk away.");
		}
		else if(sType.compareTo("revived") == 0)
		{			
			showMessageBox_text(sName+" revive:\n\nYou are one lucky bastard.\nAnother life has been granted to you by the little statue.\n\nThis time i let you off my hook,\nbut next time your soul is mine!");
		}
		else
		{
			if(m_DisplayedTypes.containsKey(sType) == false)
			{
				m_DisplayedTypes.put(sType, true);
				
				// getIdentifier returns 0 when no such resource exists; the type "blue key", for
				// example, is looked up as message_blue_key.
				int nameResourceID = mContext.getResources().getIdentifier("message_"+(sType.replace(" ", "_")), "string", mContext.getApplicationInfo().packageName);

				if(nameResourceID != 0)
				{					
					// When a name is given, it fills every %name% placeholder in the resource
					// text.
					if(sName != null)
						showMessageBox_text(mContext.getString(nameResourceID).replace("%name%", sName));
					else
						showMessageBox_text(mContext.getString(nameResourceID));
				}
				else
				{
					// A type containing "key" that has no resource of its own falls back to the
					// shared key message; any other type shows its name with a placeholder text.
					if(sType.contains("key"))
					{
						showMessageBox_text(mContext.getString(R.string.message_key));
					}
					else
					{
						showMessageBox_text(sType+":\n\n  message missing");
					}
				}
			}
			else
			{
				// An already seen type shows no box, so no dismissal will run showAfterwards; it
				// runs here so the pending screen still opens.
				showAfterwards();
			}
			 
		}		
	}
}
