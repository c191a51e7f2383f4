/*
 * Builds and drives the game's overlay menus: a root GuiBase holds a main-menu group and a "more"
 * group, and the inventory, message, shop, skills and player panels are created in the constructor
 * and wired to that root during setupGui. Callers must construct, then call setPlayer, then
 * setupGui, because setupGui ends in openMainMenu, which reads the player's step count. navigate
 * offers input to skills first, then the shop, then whichever menu group is visible, and reports
 * whether anything used it. Each menu entry is an anonymous MenueButton whose touch handler
 * switches groups, opens a panel or starts an external intent.
 */
package com.pelmera.explore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pelmera.tools.ColorFloats;
import com.pelmera.tools.DrawStatistics;
import com.pelmera.tools.ErrorOutput;
import com.pelmera.tools.Font;
import com.pelmera.tools.GuiBase;
import com.pelmera.tools.GuiButton;
import com.pelmera.tools.GuiGroup;
import com.pelmera.tools.GuiImage;
import com.pelmera.tools.LogOutput;
import com.pelmera.tools.PhoneAbilities;
import com.pelmera.tools.TextureManager;
import com.pelmera.tools.Tools;
import com.pelmera.tools.UvSet;

public class GuiMain
{
	public static final float MENUALPHA = 0.5f;
	public static final float MENU_Z = 0.5f;
	
	//*********************************************************************
	// main menu overlay system:
	public GuiBase				m_GuiBaseRoot = null;
	/**
	 * Sub-panels are built once in the constructor and never reassigned here; setupGui later
	 * attaches messages, shop and skills to m_GuiBaseRoot.
	 */
	public GuiInventory			guiInventory = null;
	public GuiMessages			guiMessages = null;
	public GuiShop				guiShop = null;
	public GuiSkills			guiSkills = null;
	public GuiPlayer			guiPlayer = null;
	
	/**
	 * Both groups cover the full GUI area and start hidden; they differ only in the final
	 * constructor flag.
	 */
	private GuiGroup				m_GuiGroupMainMenu = null;
	private GuiGroup				m_GuiGroupMoreMenu = null;
	/**
	 * Kept as fields so openMainMenu can relabel and show or hide them each time the menu opens.
	 */
	private GuiButton				m_ButtonPlay = null;	// continue/start/restart game
	private GuiButton				m_ButtonTopAction = null;	// choose class/submit highscore
	
	private LogOutput				DebugLogOutput = null;
	
	/**
	 * Null until setPlayer; openMainMenu and both top buttons dereference it.
	 */
	private Player					m_Player = null;
	private PhoneAbilities			m_PhoneAbilities = null;
	/**
	 * These fields are read by every MenueButton constructor, so setupGui assigns them before
	 * setupMenues builds any button.
	 */
	private float					m_TextureIdGui_SquareSizePixels = GameMainView.TEXTUREIDGUI_PIXEL_SQUARE_SIZE;
	private Font					m_GuiFont = null;
	private Activity				m_ParentActivityAndContext = null;
	private GameMainView			m_GameMainView = null;
	private boolean					m_IsOuya = false;
	
	// constructor:
	GuiMain(Activity activity_and_context, DrawStatistics drawStatistics, GameMainView gameMainView, boolean is_ouya)
	{
		m_ParentActivityAndContext = activity_and_context;
		
		// The sub-panels get this instance before any of its GUI fields exist; their own GUI setup
		// happens later in setupGui.
		guiInventory = new GuiInventory(this);
		guiMessages = new GuiMessages(this);
		guiShop = new GuiShop(this,activity_and_context);
		guiSkills = new GuiSkills(this,activity_and_context);
		guiPlayer = new GuiPlayer(this,drawStatistics);
		
		m_GameMainView = gameMainView;
		m_IsOuya = is_ouya;
	}
	
	// must set player variable manually; used inside
	public void setPlayer(Player player)
	{
		// Only shop, skills and player panels receive the player; inventory and messages do not.
		m_Player = player;
		guiShop.setPlayer(m_Player);
		guiSkills.setPlayer(m_Player);
		guiPlayer.setPlayer(m_Player);
	}
	
	// looks up a string resource by its name
	public static String getResourceString(String name, Context con)
	{
		// getIdentifier returns 0 when no string of that name exists in the app package, so a bad
		// name throws instead of returning a value; e.g. "game_help_1" resolves to
		// R.string.game_help_1.
		int nameResourceID = con.getResources().getIdentifier(name, "string",con.getApplicationInfo().packageName);
		if (nameResourceID == 0)
		{
			throw new IllegalArgumentException("No resource string found with name " + name);
		}
		else
		{
			return con.getString(nameResourceID);
		}
	}

	public void setupGui
	(
		LogOutput debugLogOutput, PhoneAbilities phoneAbilities, TextureManager texture_manager,
		float TEXTUREIDGUI_PIXEL_SQUARE_SIZE, Font gui_font,
		int screenWidthPixels, int screenHeightPixels // absolute screen pixel coordinates
	)
	{
		// Any exception, including a null player hit inside openMainMenu, goes to ErrorOutput, and
		// all later steps are skipped, leaving the GUI partly built.
		try
		{
			
			DebugLogOutput = debugLogOutput;
			m_PhoneAbilities = phoneAbilities;
			m_TextureIdGui_SquareSizePixels = TEXTUREIDGUI_PIXEL_SQUARE_SIZE;
			m_GuiFont = gui_font;
			
			// The player panel is set up first and, unlike the others, is not given m_GuiBaseRoot.
			guiPlayer.setupGui(gui_font,debugLogOutput,phoneAbilities,screenWidthPixels,screenHeightPixels);
			
			
			m_GuiBaseRoot = new GuiBase();
			m_GuiBaseRoot.setAlwaysVisible(true);
			m_GuiBaseRoot.setVisibleAndUseable(true);
			// Text is scaled by 1/FONT_SIZE so fonts map into GUI units.
			m_GuiBaseRoot.setBasisTextScale(1.0f/GameMainView.FONT_SIZE);
			
			// --------------------------------------------------------------
			// main menu
			m_GuiGroupMainMenu = new GuiGroup(debugLogOutput, phoneAbilities, TEXTUREIDGUI_PIXEL_SQUARE_SIZE, null, m_GuiBaseRoot, 0.0f,0.0f, GameMainView.GUI_WIDTH,GameMainView.GUI_HEIGHT, 0.5f,0.5f, true);
			m_GuiGroupMainMenu.setAlwaysVisible(true);
			// Starts hidden so the openMainMenu toggle at the end of setup turns it on.
			m_GuiGroupMainMenu.setVisibleAndUseable(false);
			m_GuiBaseRoot.addChild(m_GuiGroupMainMenu);
			m_GuiGroupMainMenu.setupBackgroundImage
			(
				new GuiImage ( debugLogOutput, phoneAbilities, TEXTUREIDGUI_PIXEL_SQUARE_SIZE, 8.0f-2.0f,12.5f,16.0f+4.0f,3.0f, 0.0f,0.0f,806.0f,1008, 152.0f, new ColorFloats(1.0f,1.0f,1.0f,1.0f))
			);
			
			// --------------------------------------------------------------
			// more menu
			m_GuiGroupMoreMenu = new GuiGroup(debugLogOutput, phoneAbilities, TEXTUREIDGUI_PIXEL_SQUARE_SIZE, null, m_GuiBaseRoot, 0.0f,0.0f, GameMainView.GUI_WIDTH,GameMainView.GUI_HEIGHT, 0.5f,0.5f, false);
			m_GuiGroupMoreMenu.setAlwaysVisible(true);
			m_GuiGroupMoreMenu.setVisibleAndUseable(false);
			m_GuiBaseRoot.addChild(m_GuiGroupMoreMenu);
			
			// --------------------------------------------------------------
			// inventory
			guiInventory.setScreenSize(screenWidthPixels, screenHeightPixels);
			
			// --------------------------------------------------------------
			// setup shop items
			guiShop.resetItems();
			guiShop.addShopItem(Items.AllItems.get("armor").get(3), 7, 6);
			// The mushroom index comes from Tools.randomInt(0, 7), so the stocked mushroom can
			// differ on each setup.
			guiShop.addShopItem(Items.AllItems.get("mushroom").get(Tools.randomInt(0, 7)), 10, 0); // random mushroom
			guiShop.addShopItem(Items.AllItems.get("food").get(0), 25, 0 );
			guiShop.addShopItem(Items.AllItems.get("antidote").get(0), 25, 10 );
			guiShop.addShopItem(Items.AllItems.get("antidote").get(1), 30, 15 );
			guiShop.addShopItem(Items.AllItems.get("food").get(2), 30, 0);
			guiShop.addShopItem(Items.AllItems.get("axe").get(0), 40, 10 );
			guiShop.addShopItem(Items.AllItems.get("revive").get(0), 50, 20 );
			guiShop.addShopItem(Items.AllItems.get("rare").get(0), 60, 0 );
			guiShop.addShopItem(Items.AllItems.get("uncommon").get(0), 100, 0 );

			// --------------------------------------------------------------
			// setup skills
			guiSkills.resetSkillsAndClasses();
			// Icon UV offsets step by 0.2, giving a 5-column grid: the sixth skill, "mushroom
			// resistance", wraps to row two at (0.0, 0.2).
			guiSkills.addSkill("starting food", new UvSet(0.0f,0.0f,0.2f,0.2f), 2, new int[]{15,18,20,22,24,26});
			guiSkills.addSkill("health per food", new UvSet(0.2f,0.0f,0.2f,0.2f), 1, new int[]{-1,0,1,2,3} );
			guiSkills.addSkill("bargain", new UvSet(0.4f,0.0f,0.2f,0.2f), 1, new int[]{-1,0,1,2} );
			guiSkills.addSkill("thick skin", new UvSet(0.6f,0.0f,0.2f,0.2f), 1, new int[]{-2,0,2,4} );
			guiSkills.addSkill("poison resistance", new UvSet(0.8f,0.0f,0.2f,0.2f), 1, new int[]{-1,0,2,3} );
			guiSkills.addSkill("mushroom resistance", new UvSet(0.0f,0.2f,0.2f,0.2f), 1, new int[]{-1,0,1,2,3} );
			guiSkills.addSkill("undead endurance", new UvSet(0.2f,0.2f,0.2f,0.2f), 0, new int[]{0,4,7,9} );
			guiSkills.addSkill("lock picking", new UvSet(0.4f,0.2f,0.2f,0.2f), 0, new int[]{1,2,3,4,5} );
			guiSkills.addSkill("flying spirit", new UvSet(0.6f,0.2f,0.2f,0.2f), 0, new int[]{0,1} );
			// setup classes
			guiSkills.addClass("Knight", new UvSet(0.0f,0.999f/3.0f,1.0f/4.0f,0.999f/3.0f), new int[]{4,1,1,1,2,0,0,0,0} );
			guiSkills.addClass("Thief", new UvSet(3.0f/4.0f,0.999f/3.0f,1.0f/4.0f,0.999f/3.0f), new int[]{2,1,2,1,0,0,0,3,0} );
			guiSkills.addClass("Monk", new UvSet(3.0f/4.0f,0.0f,1.0f/4.0f,0.999f/3.0f), new int[]{0,2,1,2,2,2,0,1,0} );
			guiSkills.addClass("Shaman", new UvSet(2.0f/4.0f,0.0f,1.0f/4.0f,0.999f/3.0f), new int[]{1,1,1,2,1,1,1,1,1} );
			
			// --------------------------------------------------------------
			// setup messages
			guiMessages.setupGui(m_GuiBaseRoot, debugLogOutput, phoneAbilities, TEXTUREIDGUI_PIXEL_SQUARE_SIZE, gui_font);
			guiShop.setupGui(m_GuiBaseRoot, debugLogOutput, phoneAbilities, texture_manager, TEXTUREIDGUI_PIXEL_SQUARE_SIZE, gui_font);
			guiSkills.setupGui(m_GuiBaseRoot, debugLogOutput, phoneAbilities, texture_manager, TEXTUREIDGUI_PIXEL_SQUARE_SIZE, gui_font);
			
			// populate menu's
			setupMenues();
			// Argument order matches navigate's (up, down, action), so this makes one downward
			// move in the main menu before it is shown.
			m_GuiGroupMainMenu.navigateSwitchingBlinkStates(false,true,false);
			
			// show first menu
			openMainMenu();
		}
		catch (Exception ex)
		{
			new ErrorOutput("setupGui()","",ex);
		}
	}
	
	// --------------------------------------------------------
	public boolean isAnyMenuVisible()
	{
		// True if any of the five overlays is showing, so the caller can tell whether input
		// belongs to the GUI.
		return (isMainMenuVisible()||guiShop.isShopMenuVisible()||guiSkills.isSkillsMenuVisible()||guiSkills.isClassesMenuVisible()||guiMessages.isMessageBoxVisible());
	}
	public boolean isMainMenuVisible()
	{
		return (m_GuiGroupMainMenu.isVisibleAndUseable()||m_GuiGroupMoreMenu.isVisibleAndUseable());
	}
	public void openMainMenu()
	{
		// Labels follow game state: zero steps means a new game, a non-null m_PlayerIsDead means
		// game over, anything else means a game in progress.
		if ( m_Player.m_FieldStepsMade == 0 )
		{
			// start playing if 0 steps made:
			m_ButtonPlay.changeText("Start Playing");
			// choose class:
			m_ButtonTopAction.changeText("Choose Class");
			m_ButtonTopAction.setVisibleAndUseable(true);
		}
		else if ( guiInventory.m_PlayerIsDead!=null ) // if dead, restart button
		{
			m_ButtonPlay.changeText("Restart Game");
			// submit score
			m_ButtonTopAction.changeText("Submit Highscore");
			m_ButtonTopAction.setVisibleAndUseable(true);
		}
		else
		{
			// if not dead:
			m_ButtonPlay.changeText("Continue Playing");
			m_ButtonTopAction.setVisibleAndUseable(false);
		} 
		
		// This toggles rather than opens, so a second call hides the menu again; the labels above
		// are still refreshed either way.
		m_GuiGroupMainMenu.setVisibleAndUseable(!m_GuiGroupMainMenu.isVisibleAndUseable()); // toggle 
		
		// Visibility changes only take effect once the root recomputes over the whole GUI area.
		m_GuiBaseRoot.updateVisiblity(0.0f,0.0f, GameMainView.GUI_WIDTH,GameMainView.GUI_HEIGHT);
	}
	public void openMoreMenu()
	{
		// Always switches on and does not hide the main group; the "More Games & Credits" button
		// hides that group itself first.
		m_GuiGroupMoreMenu.setVisibleAndUseable(true); // switch on
		m_GuiBaseRoot.updateVisiblity(0.0f,0.0f, GameMainView.GUI_WIDTH,GameMainView.GUI_HEIGHT);
	}
	
	// -----------------------------------------------
	public boolean navigate(boolean left,boolean right,boolean up, boolean down,boolean action,boolean exit) throws Exception
	{
		// Skills and shop get first claim and short-circuit the rest; the main menu is checked
		// before the more menu, and false means no overlay used the input.
		boolean returnValue = false;
		
		if ( guiSkills.navigateSkills(left,right,up,down,action,exit) == true )
		{
			// navigate skills
			returnValue = true;
		}
		else if ( guiShop.navigateShop(left,right,up,down,action,exit) == true )
		{
			// navigate shop
			returnValue = true;
		}
		else if ( m_GuiGroupMainMenu != null && m_GuiGroupMoreMenu != null )
		{
			// The null check guards calls made before setupGui has built the groups.
			if ( m_GuiGroupMainMenu.isVisibleAndUseable() )
			{
				m_GuiGroupMainMenu.navigateSwitchingBlinkStates(up,down,action);
				returnValue = true; // navigation has been done
			}
			else if ( m_GuiGroupMoreMenu.isVisibleAndUseable() )
			{
				m_GuiGroupMoreMenu.navigateSwitchingBlinkStates(up,down,action);
				returnValue = true; // navigation has been done
			}
		}
		return returnValue;
	}
	
	// -----------------------------------------------
	public void setupMenues() throws Exception
	{
		// Slot numbers count from the bottom: MenueButton places slot 5 at y = 1 + 5*2 = 11 and
		// slot 0 at y = 1.
		m_ButtonTopAction = new MenueButton(m_GuiGroupMainMenu, 5, "Choose Class")
		{
			@Override
			public void handleTouchUp() throws Exception
			{
				// Checks run in the same order as openMainMenu, so the action matches the current
				// label.
				if ( m_Player.m_FieldStepsMade == 0 )
				{
					guiSkills.openSkills();
					m_GuiGroupMainMenu.setVisibleAndUseable(false);
				}
				else if ( guiInventory.m_PlayerIsDead!=null ) // if dead, submit score
				{
					m_GameMainView.submitHighscore();
				}
			}
		};
		m_GuiGroupMainMenu.addChild(m_ButtonTopAction);
		
		m_ButtonPlay = new MenueButton(m_GuiGroupMainMenu, 4, "Start Playing")
		{
			@Override
			public void handleTouchUp() throws Exception
			{
				// "Start" and "Continue" just hide the menu; after death the same button restarts
				// the game.
				if ( guiInventory.m_PlayerIsDead==null )
				{
					m_GuiGroupMainMenu.setVisibleAndUseable(false);
				}
				else
				{
					m_GameMainView.RestartGame();
				}
			}
		};
		m_GuiGroupMainMenu.addChild(m_ButtonPlay);
		
		m_GuiGroupMainMenu.addChild(new MenueButton(m_GuiGroupMainMenu, 3, "How To Play")
		{
			@Override
			public void handleTouchUp() throws Exception
			{
				// Marks the message box to return to the main menu when it is closed.
				guiMessages.prepareToOpenAfterwards(GuiMessages.SHOWAFTERWARDS_MAINMENU);
				guiMessages.showMessageBox_text( m_ParentActivityAndContext.getString(R.string.game_help_1) );
				m_GuiGroupMainMenu.setVisibleAndUseable(false);
			}
		});
		m_GuiGroupMainMenu.addChild(new MenueButton(m_GuiGroupMainMenu, 2, "More Games & Credits" )
		{
			@Override
			public void handleTouchUp() throws Exception
			{
				m_GuiGroupMainMenu.setVisibleAndUseable(false);
				openMoreMenu();
			}
		});
		m_GuiGroupMainMenu.addChild( new MenueButton(m_GuiGroupMainMenu, 1, "Change Controls")
		{
			@Override
			public void handleTouchUp() throws Exception
			{
				// The label becomes the description returned by the gamepad, and the menu stays
				// open.
				changeText("Controls: " + m_GameMainView.m_GamePad.changeButtonConfiguration());
			}
		});
		m_GuiGroupMainMenu.addChild(new MenueButton(m_GuiGroupMainMenu, 0, "Quit Game" )
		{
			@Override
			public void handleTouchUp() throws Exception
			{
				m_ParentActivityAndContext.finish();
	    	}
		});
		
		// guiGroupMoreMenu
		int button_spot = 5;
		// button_spot counts down: without m_IsOuya six buttons fill slots 5 to 0; with it the two
		// skipped buttons are left out and the remaining four fill slots 3 to 0.
		if(m_IsOuya==false)
		{
			m_GuiGroupMoreMenu.addChild(new MenueButton(m_GuiGroupMoreMenu, button_spot--, "Play More Of My Games" )
			{
				@Override
				public void handleTouchUp() throws Exception
				{
					// A store search URI; it goes through openBrowserWithURL like the web links.
					openBrowserWithURL("market://search?q=pub:\"Example%20Games\"");
		    	}
			});
		}
		else
		{
			// fewer buttons: start lower
			button_spot = 3;
		}
		// facebook
		m_GuiGroupMoreMenu.addChild(new MenueButton(m_GuiGroupMoreMenu, button_spot--, "Like On Facebook" )
		{
			@Override
			public void handleTouchUp() throws Exception
			{
				openBrowserWithURL("http://www.facebook.com/pages/ExampleGames/000000000000000");
	    	}
		});
		// twitter
		m_GuiGroupMoreMenu.addChild(new MenueButton(m_GuiGroupMoreMenu, button_spot--, "Tweet Your Friends" )
		{
			@Override
			public void handleTouchUp() throws Exception
			{
				openBrowserWithURL("https://twitter.com/intent/tweet?url=https://play.google.com/store/apps/details?id=com.example.explore&text=addicted%20to%20this%20simple%20game%20%22amber%20dungeons%22%20&hashtags=androidgame%20rt");
	    	}
		});
		if(m_IsOuya==false)
		{
			m_GuiGroupMoreMenu.addChild(new MenueButton(m_GuiGroupMoreMenu, button_spot--, "Mail Your Friends" )
			{
				@Override
				public void handleTouchUp() throws Exception
				{
					final String email_body = "Hi,\n\nI'm currently playing this nice Android game called 'Amber Dungeons'. It's quite addicting :-)\n\nTry it:\n http://play.google.com/store/apps/details?id=com.example.explore\n\n";
					// The recipient is left empty so the user picks the address in the mail app.
					Tools.sendEmailViaIntent(m_ParentActivityAndContext,"Send email about Amber Dungeons to friends", "", "try out amber dungeons for android", email_body);
		    	}
			});
		}
		m_GuiGroupMoreMenu.addChild(new MenueButton(m_GuiGroupMoreMenu, button_spot--, "Visit My Website" )
		{
			@Override
			public void handleTouchUp() throws Exception
			{
				openBrowserWithURL("http://www.examplegames.example/");
	    	}
		});
		m_GuiGroupMoreMenu.addChild(new MenueButton(m_GuiGroupMoreMenu, button_spot--, "Credits")
		{
			@Override
			public void handleTouchUp() throws Exception
			{
				guiMessages.prepareToOpenAfterwards(GuiMessages.SHOWAFTERWARDS_MAINMENU);
				
				// extract resources from string array:
				guiMessages.showMessageBox_text( m_ParentActivityAndContext.getResources().getStringArray(R.array.credits) );
				
				// Hidden here; the message box brings back the main menu when closed, as set
				// above.
				m_GuiGroupMoreMenu.setVisibleAndUseable(false);
	    	}
		});
	}
	/**
	 * A non-static inner class, so its constructor can read the outer instance's logger,
	 * abilities, square size and font.
	 */
	public class MenueButton extends GuiButton
	{
		int m_SlotPosition = 0;
		
		MenueButton(GuiGroup parent, int slot_pos, String title) throws Exception
		{
			// Every button is 12 by 1.8 at x = 10, and slots are 2 apart, leaving a 0.2 gap: slot
			// 4 spans about y = 9, slot 3 about y = 7.
			super(GuiMain.this.DebugLogOutput, m_PhoneAbilities, m_TextureIdGui_SquareSizePixels, m_GuiFont, true, null, parent, 10.0f, 1.0f+((float)slot_pos)*2.0f, 12.0f,1.8f, 0.5f,0.5f, true );
			m_SlotPosition = slot_pos;
			// A line length of 60 leaves room for long labels such as the "Controls: " text.
			setLineLength(60);
			changeText(title);
			setAlwaysVisible(true);
			setVisibleAndUseable(true);
		}
	}  

	public void openBrowserWithURL(String url)
	{
		// If no installed app can handle the URI, startActivity throws, and the exception reaches
		// the calling handleTouchUp.
		Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( url ) );
		m_ParentActivityAndContext.startActivity(browse);
	}

}
