/*
 * Builds and drives a shop screen. Items registered with addShopItem before setupGui become a
 * five-column grid of icon buttons. That grid sits in one group with an info box and Buy, Sell and
 * Exit buttons, and the group stays hidden until openShop. The current entry lives in the static
 * m_Selection, which touch handlers and navigateShop both change through
 * selectionChanged_updateText. navigateShop treats whichever control is blinking as holding the
 * focus: directions move it, touch confirms and back steps out. Call setPlayer and addShopItem
 * before setupGui, and setupGui before the other public methods, because they use the group and
 * buttons it creates.
 */
package com.pelmera.explore;

import android.content.Context;

import com.pelmera.tools.ColorFloats;
import com.pelmera.tools.Font;
import com.pelmera.tools.GuiBase;
import com.pelmera.tools.GuiButton;
import com.pelmera.tools.GuiGroup;
import com.pelmera.tools.GuiImage;
import com.pelmera.tools.LogOutput;
import com.pelmera.tools.PhoneAbilities;
import com.pelmera.tools.TextureManager;
import com.pelmera.tools.Tools;

import java.util.Vector;

/*
//
// GuiShop
//
*/

public class GuiShop
{
	//
	// data structures
	//
	private class ShopEntry
	{
		Item item;
		int  buy_price;
		int  sell_value;
		/**
		 * Equals the entry's position in m_ShopItems, which navigateShop uses to find neighbouring
		 * grid cells by arithmetic.
		 */
		int  index;
		/**
		 * Assigned only in setupGui, so it stays null until then; selecting an entry dereferences
		 * it.
		 */
		GuiButton  button;
	}
	
	//
	// constants
	//
	private static final int ITEMS_PER_ROW = 5;
	
	//
	// data
	//
	private static ShopEntry m_Selection = null;
	
	//
	// other data
	//
	private Context m_Context = null;
	
	//
	// GUI items
	//
	public GuiBase   m_GuiBaseRoot    = null;
	private GuiGroup  m_GuiGroupShop   = null;
	private GuiButton m_InfoBox        = null;
	private GuiButton m_BuyButton      = null;
	private GuiButton m_SellButton     = null;
	private GuiButton m_ExitButton     = null;
	
	/**
	 * Insertion order fixes each entry's grid cell and index; only entries present when setupGui
	 * runs get buttons.
	 */
	private Vector<ShopEntry>  m_ShopItems = new Vector<ShopEntry>();
	private Player  m_Player = null;

    //
    // constructor
    //
    GuiShop(GuiMain parent_gui,Context context)
    {
		// The context is kept for looking up item description strings when the selection changes.
		m_Context = context;
    }
    
    public void setPlayer(Player player)
    {
        m_Player = player;
    }
    
    public void resetItems()
    {
    	// After clearing, the next addShopItem starts indices at 0 again.
    	m_ShopItems.clear();
    }
    
    public void addShopItem(Item item,int buy_price,int sell_value)
    {
    	ShopEntry the_item = new ShopEntry();
    	the_item.item       = item;
    	the_item.buy_price  = buy_price;
    	the_item.sell_value = sell_value;
    	// The index is the size before the add, so the third item added gets index 2.
    	the_item.index      = m_ShopItems.size();
    	
    	m_ShopItems.add(the_item);
    }

	public boolean isShopMenuVisible()
	{
		// Reads the visibility flag of the group created in setupGui.
		return m_GuiGroupShop.isVisibleAndUseable();
	}
	
	public void openShop()
	{
		m_GuiGroupShop.setVisibleAndUseable(true);
		// Changing the flag alone is not enough; the root recomputes visibility over the whole GUI
		// area.
		m_GuiBaseRoot.updateVisiblity(0.0f,0.0f,GameMainView.GUI_WIDTH,GameMainView.GUI_HEIGHT);
	}
	
	public void closeShop()
	{
		// Clearing the selection makes the next navigateShop call start again at the first item.
		m_Selection = null;
		
		// remember this state as not blinking
		m_ExitButton.setBlinking(false);
		
		m_GuiGroupShop.setVisibleAndUseable(false);
		m_GuiBaseRoot.updateVisiblity(0.0f,0.0f,GameMainView.GUI_WIDTH,GameMainView.GUI_HEIGHT);
	}
    
    public void setupGui(GuiBase guiBaseRoot,LogOutput debugLogOutput,
				         PhoneAbilities phone_abilities,TextureManager texture_manager,
				         float TEXTUREIDGUI_PIXEL_SQUARE_SIZE,Font gui_font) throws Exception
    {
		m_GuiBaseRoot   = guiBaseRoot;
		
		// The group covers the whole GUI area and hangs directly under the root.
		m_GuiGroupShop = new GuiGroup(debugLogOutput,phone_abilities,TEXTUREIDGUI_PIXEL_SQUARE_SIZE,
									   null,m_GuiBaseRoot,
									   0.0f,0.0f,GameMainView.GUI_WIDTH,GameMainView.GUI_HEIGHT,            0.50f,0.50f,true);									   
		// Marked always visible but hidden and unusable until openShop flips the flag.
		m_GuiGroupShop.setAlwaysVisible(true);
		m_GuiGroupShop.setVisibleAndUseable(false);
		
		m_GuiBaseRoot.addChild(m_GuiGroupShop);
	 
		m_GuiGroupShop.setupBackgroundImage(
			           new GuiImage(debugLogOutput,phone_abilities,TEXTUREIDGUI_PIXEL_SQUARE_SIZE,
			           				13.2f,13.75f,5.6f,3.0f,    0.0f,0.0f,650.0f,283.0f,152.0f,new ColorFloats(1.0f,1.0f,1.0f,1.0f)));
		
		// setup shop items
		for(int i=0;i<m_ShopItems.size();i++)
		{
			// Each entry gets its own button, defined as a local class so its handlers can reach
			// this shop's fields.
			ShopEntry the_item = m_ShopItems.elementAt(i);
		
			// shop item button
			class ShopItemButton extends GuiButton
			{
				/**
				 * Links the button back to its entry so a touch can select it.
				 */
				ShopEntry my_item = null;
				
				ShopItemButton(ShopEntry item,int x,int y,LogOutput debugLogOutput,PhoneAbilities phone_abilities,float TEXTUREIDGUI_PIXEL_SQUARE_SIZE,
							   Font gui_font,TextureManager texture_manager) throws Exception
				{
					// Cells are 3.0 wide with a 3.9 step, leaving a 0.9 gap; for x=2, y=1 the
					// button sits at 6.25+7.8=14.05 and 6.075+3.9=9.975.
					super(debugLogOutput,phone_abilities,TEXTUREIDGUI_PIXEL_SQUARE_SIZE,gui_font,true,
						  null,m_GuiGroupShop,
						  6.25f + (float)(x) * 3.0f * 1.3f,6.075f + (float)(y) * 3.0f * 1.3f,3.0f,3.0f,        0.5f,0.5f,true);
		
					my_item = item;
					
					// add our item
					{
						// we need pixels rather than percentages
						int pixel_u_start;
						int pixel_v_start;
						
						int pixel_u_width;
						int pixel_v_height;
						
						// The icon holds texture coordinates as fractions; multiplying by the
						// square size and truncating gives pixels, so start_u 0.25 with size 256
						// becomes 64.
						pixel_u_start  = (int)(item.item.icon.start_u * TEXTUREIDGUI_PIXEL_SQUARE_SIZE);
						pixel_v_start  = (int)(item.item.icon.start_v * TEXTUREIDGUI_PIXEL_SQUARE_SIZE);
						pixel_u_width  = (int)((item.item.icon.end_u-item.item.icon.start_u) * TEXTUREIDGUI_PIXEL_SQUARE_SIZE);
						pixel_v_height = (int)((item.item.icon.end_v-item.item.icon.start_v) * TEXTUREIDGUI_PIXEL_SQUARE_SIZE);
						
						this.setupBackgroundImageExternTexture(texture_manager,
															   "icons/items1.png",pixel_u_start,pixel_v_start,pixel_u_width,pixel_v_height,true,
															   new ColorFloats());
					}
		    	}
				
				@Override
				public void handleTouchUp()
				{
					// Touching an icon selects its entry directly, without going through
					// navigateShop.
					selectionChanged_updateText(my_item);
				}
		    }
			
			// grid layout
			int x = i % ITEMS_PER_ROW;
			// The first five items get y=1 and the next five y=0, so lower indices form the higher
			// row; i=7 gives x=2, y=0, and from the eleventh item on y is negative.
			int y = 1 - i / ITEMS_PER_ROW;
			
			the_item.button = new ShopItemButton(the_item,x,y,
											     debugLogOutput,phone_abilities,TEXTUREIDGUI_PIXEL_SQUARE_SIZE,
			                                     gui_font,texture_manager);
			the_item.button.setAlwaysVisible(true);
			the_item.button.setVisibleAndUseable(true);
	
			m_GuiGroupShop.addChild(the_item.button);
		}
		
		// info box
		class InfoBox extends GuiButton
		{
			InfoBox(LogOutput debugLogOutput,PhoneAbilities phone_abilities,float TEXTUREIDGUI_PIXEL_SQUARE_SIZE,Font gui_font) throws Exception
			{
				super(debugLogOutput,phone_abilities,TEXTUREIDGUI_PIXEL_SQUARE_SIZE,gui_font,true,
					  null,m_GuiGroupShop,
					  1.4f,1.0f,19.0f,4.0f,        0.5f,0.5f,true);
					  							   
				// Sets the wrap width for the description text.
				setLineLength(59);
				changeText(" ... select an item\nfor sale or purchase ... ");
			}
			
			@Override
			public void handleTouchUp()
			{
				// do nothing
			}
		};
		m_InfoBox = new InfoBox(debugLogOutput,phone_abilities,TEXTUREIDGUI_PIXEL_SQUARE_SIZE,gui_font);
	    m_InfoBox.setAlwaysVisible(true);
	    m_InfoBox.setVisibleAndUseable(true);
	
	    m_GuiGroupShop.addChild(m_InfoBox);
	    
	    // buy button
	    class BuyButton extends GuiButton
		{
			BuyButton(LogOutput debugLogOutput,PhoneAbilities phone_abilities,float TEXTUREIDGUI_PIXEL_SQUARE_SIZE,Font gui_font) throws Exception
			{
				super(debugLogOutput,phone_abilities,TEXTUREIDGUI_PIXEL_SQUARE_SIZE,gui_font,true,
					  null,m_GuiGroupShop,
					  20.75f,1.0f,3.0f,4.0f,        0.5f,0.5f,true);
					  							   
				changeText("...");
			}
			
			/**
			 * Buys the selected entry at its buy price, or does nothing with no selection; Player
			 * decides whether the purchase happens.
			 */
			@Override
			public void handleTouchUp() throws Exception
			{
				// take away money
				if(m_Selection != null)
					m_Player.doBuy_ifPossible(m_Selection.buy_price,m_Selection.item);
			}
		};
		m_BuyButton = new BuyButton(debugLogOutput,phone_abilities,TEXTUREIDGUI_PIXEL_SQUARE_SIZE,gui_font);
	    m_BuyButton.setAlwaysVisible(true);
	    m_BuyButton.setVisibleAndUseable(true);
	
	    m_GuiGroupShop.addChild(m_BuyButton);
			    
	    // sell button
	    class SellButton extends GuiButton
		{
			SellButton(LogOutput debugLogOutput,PhoneAbilities phone_abilities,float TEXTUREIDGUI_PIXEL_SQUARE_SIZE,Font gui_font) throws Exception
			{
				super(debugLogOutput,phone_abilities,TEXTUREIDGUI_PIXEL_SQUARE_SIZE,gui_font,true,
					  null,m_GuiGroupShop,
					  24.25f,1.0f,3.0f,4.0f,        0.5f,0.5f,true);
					  							   
				changeText("...");
			}
			
			/**
			 * Sells at the entry's sell value when something is selected; Player checks whether
			 * the item is owned.
			 */
			@Override
			public void handleTouchUp()
			{
				// take away selected item if possible
				if(m_Selection != null)
					m_Player.doSell_ifPossible(m_Selection.sell_value,m_Selection.item);
			}
		};
		m_SellButton = new SellButton(debugLogOutput,phone_abilities,TEXTUREIDGUI_PIXEL_SQUARE_SIZE,gui_font);
	    m_SellButton.setAlwaysVisible(true);
	    m_SellButton.setVisibleAndUseable(true);
	
	    m_GuiGroupShop.addChild(m_SellButton);
	    
	    // exit button
	    class ExitButton extends GuiButton
		{
			ExitButton(LogOutput debugLogOutput,PhoneAbilities phone_abilities,float TEXTUREIDGUI_PIXEL_SQUARE_SIZE,Font gui_font) throws Exception
			{
				super(debugLogOutput,phone_abilities,TEXTUREIDGUI_PIXEL_SQUARE_SIZE,gui_font,true,
					  null,m_GuiGroupShop,
					  27.6f,1.0f,3.0f,4.0f,        0.5f,0.5f,true);
					  							   
				changeText("Exit");
			}
			
			@Override
			public void handleTouchUp()
			{
				// The same path as the keyboard exit, so the selection and blink state reset
				// either way.
				closeShop();
			}
		};
		m_ExitButton = new ExitButton(debugLogOutput,phone_abilities,TEXTUREIDGUI_PIXEL_SQUARE_SIZE,gui_font);
	    m_ExitButton.setAlwaysVisible(true);
	    m_ExitButton.setVisibleAndUseable(true);
	
	    m_GuiGroupShop.addChild(m_ExitButton);
	    
	    // setup
		m_GuiBaseRoot.updateVisiblity(0.0f,0.0f,GameMainView.GUI_WIDTH,GameMainView.GUI_HEIGHT);
	}

	// internal
	private void selectionChanged_updateText(ShopEntry selected_item)
	{
		// Only one grid item blinks at a time, so the previous selection stops before the new one
		// starts, and no action button keeps the focus.
		if(m_Selection != null)
			m_Selection.button.setBlinking(false);
		m_BuyButton.setBlinking(false);
		m_SellButton.setBlinking(false);
		m_ExitButton.setBlinking(false);
		
		m_Selection = selected_item;
		m_Selection.button.setBlinking(true);
		
		// recalculate info text
		String message;
		
		// The resource key comes from the item type with spaces turned into underscores, so type
		// "a b" looks up "message_a_b".
		message = GuiMain.getResourceString("message_" + m_Selection.item.type.replace(" ","_"),m_Context);
		// Double newlines go first; otherwise each would become two spaces.
		message = message.replace("\n\n"," ");
		message = message.replace("\n"," ");
		
		m_InfoBox.changeText(message);
		
		// show price
		if(m_Player.enoughMoneyAvailable(selected_item.buy_price) == true)
			m_BuyButton.setTextColor(1.0f,1.0f,1.0f,1.0f);
		else
			m_BuyButton.setTextColor(1.0f,0.0f,0.0f,1.0f);
	
		// The price goes on three short lines to fit the narrow 3.0-wide button.
		m_BuyButton.changeText("Buy:\n" + selected_item.buy_price + "\ncoins");

		// A sell value of zero or less means the item cannot be sold. The Sell button is hidden
		// and its blink cleared, so focus never rests on a hidden control.
		if(selected_item.sell_value > 0)
		{
			if(m_Player.isAnyItemAvailable(selected_item.item.type) == true)
				m_SellButton.setTextColor(1.0f,1.0f,1.0f,1.0f);
			else
				m_SellButton.setTextColor(1.0f,0.0f,0.0f,1.0f);
		
			m_SellButton.setVisibleAndUseable(true);
			m_SellButton.changeText("Sell:\n" + selected_item.sell_value + "\ncoins");
		}
		else
		{
			m_SellButton.setVisibleAndUseable(false);
			m_SellButton.setBlinking(false);
		}

		// Needed because the Sell button's visibility may have just changed.
		m_GuiBaseRoot.updateVisiblity(0.0f,0.0f,GameMainView.GUI_WIDTH,GameMainView.GUI_HEIGHT);
	}
	
	/**
	 * Returns true only while the shop is visible, telling the caller the input was consumed.
	 * Within one call, movement runs first and touch and back are then checked on the resulting
	 * state.
	 */
	public boolean navigateShop(boolean navigate_left,boolean navigate_right,boolean navigate_up,boolean navigate_down,boolean handle_touch,boolean handle_back) throws Exception
	{
		boolean navigated = false;
		
		// navigate stuff
		if(m_GuiGroupShop != null && m_GuiGroupShop.isVisibleAndUseable())
		{
			navigated = true;
			
			// movement and selection
			if(m_Selection == null)
			{
				// Any input with no selection, including touch or back, first selects item 0; this
				// needs at least one entry.
				selectionChanged_updateText(m_ShopItems.elementAt(0));
			}
			else if(navigate_left || navigate_right || navigate_up || navigate_down)
			{
				// not blinking?, but selected?, so we need to initialize
				if(m_Selection.button.isBlinkingActive() == false)
				{
					// initialize
					if(navigate_up == true)
					{
						// Up moves the focus from an action button back to the grid item.
						m_Selection.button.setBlinking(true);
						m_BuyButton.setBlinking(false);
						m_SellButton.setBlinking(false);
						m_ExitButton.setBlinking(false);
					}
					else if(navigate_right == true)
					{
						// Right moves Buy to Sell, or to Exit when Sell is hidden, then Sell to
						// Exit; at Exit it does nothing.
						if(m_BuyButton.isBlinkingActive() == true)
						{
							m_BuyButton.setBlinking(false);
							
							if(m_SellButton.isVisibleAndUseable() == true)
								m_SellButton.setBlinking(true);
							else
								m_ExitButton.setBlinking(true);
						}
						else if(m_SellButton.isBlinkingActive() == true)
						{
							m_SellButton.setBlinking(false);
							m_ExitButton.setBlinking(true);
						}
					}
					else if(navigate_left == true)
					{
						// Left mirrors right: Exit goes to Sell, or to Buy when Sell is hidden,
						// then Sell goes to Buy.
						if(m_SellButton.isBlinkingActive() == true)
						{
							m_BuyButton.setBlinking(true);
							m_SellButton.setBlinking(false);
						}
						else if(m_ExitButton.isBlinkingActive() == true)
						{
							if(m_SellButton.isVisibleAndUseable() == true)
								m_SellButton.setBlinking(true);
							else
								m_BuyButton.setBlinking(true);
							
							m_ExitButton.setBlinking(false);
						}
					}
				}
				else
				{
					// With the grid focused, left and right step by one index and up and down by a
					// row of five; Tools.array_modulo maps the shifted index against the list
					// size.
					if(navigate_left == true)
						selectionChanged_updateText(m_ShopItems.elementAt(Tools.array_modulo(m_Selection.index - 1,m_ShopItems.size())));
					else if(navigate_right == true)
						selectionChanged_updateText(m_ShopItems.elementAt(Tools.array_modulo(m_Selection.index + 1,m_ShopItems.size())));
					else if(navigate_up == true)
						selectionChanged_updateText(m_ShopItems.elementAt(Tools.array_modulo(m_Selection.index - ITEMS_PER_ROW,m_ShopItems.size())));
					else if(navigate_down == true)
						selectionChanged_updateText(m_ShopItems.elementAt(Tools.array_modulo(m_Selection.index + ITEMS_PER_ROW,m_ShopItems.size())));
				}
			}
			
			// Touch on a focused grid item moves the focus to Buy; a second touch buys. Sell and
			// Exit act at once.
			if(handle_touch == true)
			{
				if(m_Selection.button.isBlinkingActive() == true)
				{
					// Buy selected
					m_Selection.button.setBlinking(false);
					m_BuyButton.setBlinking(true);
				}
				else if(m_BuyButton.isBlinkingActive() == true)
				{
					// buy now
					m_Player.doBuy_ifPossible(m_Selection.buy_price,m_Selection.item); 
				}
				else if(m_SellButton.isBlinkingActive() == true)
				{
					// sell now
					m_Player.doSell_ifPossible(m_Selection.sell_value,m_Selection.item);
				}
				else if(m_ExitButton.isBlinkingActive() == true)
				{
					closeShop();
				}
			}
			
			// Back moves the focus from any action button to the grid item. From the grid it moves
			// to Exit, so back then touch closes the shop.
			if(handle_back == true)
			{
				if(m_SellButton.isBlinkingActive() == true)
				{
					// cancel
					m_SellButton.setBlinking(false);
					m_Selection.button.setBlinking(true);
				}
				else if(m_BuyButton.isBlinkingActive() == true)
				{
					// cancel
					m_BuyButton.setBlinking(false);
					m_Selection.button.setBlinking(true);
				}
				else if(m_ExitButton.isBlinkingActive() == true)
				{
					// cancel
					m_ExitButton.setBlinking(false);
					m_Selection.button.setBlinking(true);
				}
				else if(m_Selection.button.isBlinkingActive() == true)
				{
					// set to exit
					m_Selection.button.setBlinking(false);
					m_ExitButton.setBlinking(true);
				}
			}
		}
		
		return navigated;
	}
}
