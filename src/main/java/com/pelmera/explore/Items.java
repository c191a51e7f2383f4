/*
 * Keeps a static item catalog, read from the explore_items.txt asset and grouped by type in file
 * order, and runs the treasure-chest reels built from it. loadItemList must run first, because
 * getRandomMushroom and getRandomItemStackFromTreasureChestSlot look up catalog entries by type
 * and position. prepareNewTreasureSlot adds a reel of shuffled item copies. Each frame,
 * updateTreasureSlots advances every reel and drawTreasureSlots renders a seven-item window of
 * each reel into one GuiMesh. Once all reels have stopped, each updateTreasureSlots call returns
 * one item and removes reels front to back.
 */
package com.pelmera.explore;

import android.content.Context;
import android.content.res.AssetManager;

import com.pelmera.tools.ErrorOutput;
import com.pelmera.tools.GuiMesh;
import com.pelmera.tools.StopWatch;
import com.pelmera.tools.Tools;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

@SuppressWarnings("unused")
public class Items extends MapReader
{
	/**
	 * Maps an item type to its entries in file order, so get(n) is the n-th line of that type.
	 * Loading again appends to these lists rather than replacing them.
	 */
	public static HashMap<String, ArrayList<Item>> AllItems = new HashMap<String, ArrayList<Item>>();
	public static ArrayList<TreasureSlot> TreasureSlots = new ArrayList<TreasureSlot>();

	/**
	 * Each new reel starts 2 units per second faster than the one before it (6, then 8, then 10),
	 * so later reels spin longer before they stop.
	 */
	public static void prepareNewTreasureSlot()
	{
		TreasureSlot slot = new TreasureSlot();
		slot.item_list = getRandomItemStackFromTreasureChestSlot();
		slot.current_speed += TreasureSlots.size() * 2;
		TreasureSlots.add(slot);
	}
	
	/**
	 * Returns null until the list is non-empty and every reel reports finished in the same call;
	 * every reel is advanced even after one returns false. Then the first reel's item at the
	 * truncated index is returned and that reel is removed. A stopped reel stays finished because
	 * its index and speed no longer change, so the following calls return the remaining reels'
	 * items, one per call.
	 */
	public static Item updateTreasureSlots(float frame_duration_seconds)
	{
		Item result = null;
		boolean finished = true;
		if (TreasureSlots.size() > 0)
		{
			finished = true;
		}
		else
		{
			finished = false;
		}

		for (TreasureSlot s : TreasureSlots)
		{
			if (s.advance_index(frame_duration_seconds) == false) finished = false;
		}
		
		if (finished)
		{
			TreasureSlot s = TreasureSlots.get(0);
			result = s.item_list.get((int) s.current_index);
			TreasureSlots.remove(s);
		}
		
		return result;
	}

	/**
	 * Throws NullPointerException if no mushroom type was loaded, since HashMap.get then returns
	 * null.
	 */
	public static Item getRandomMushroom()
	{
		return AllItems.get("mushroom").get(Tools.randomInt(0, AllItems.get("mushroom").size()-1));
	}
	
	/**
	 * The first line must be the header explore,itemversion,1. After it, only lines whose first
	 * field is item are parsed; all others are counted as empty or unknown. readParts returns null
	 * at the end of the stream. Any exception, including a bad header or number, stops reading and
	 * is reported with the reader's current line number and text, and items added before it stay
	 * in AllItems. The stream is closed in every case.
	 */
	public static void loadItemList(Context context)
	{
		InputStream is = null;
		try
		{
			StopWatch stopwatch = new StopWatch();
			is = context.getAssets().open("explore_items.txt", AssetManager.ACCESS_STREAMING);
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String[] parts = readParts(br);
			if(parts[0].equals("explore") && parts[1].equals("itemversion") && parts[2].equals("1")){} else
				throw new Exception("Error: Trying to read 'explore,itemversion,1' from first line.");
			int items = 0, empty_unknown = 0;
			while(true)
			{
				parts = readParts(br);
				if(parts == null) break;
				
				if(parts[0].equals("item"))
				{
					items++;
					Item new_item = new Item(parts);
					if (!AllItems.containsKey(new_item.type)) AllItems.put(new_item.type, new ArrayList<Item>());
					AllItems.get(new_item.type).add(new_item);
				}
				else
				{
					empty_unknown++;
				}
			}
			GameMainView.DebugLogOutput.log(1, "performance: loadItemList() took " + stopwatch.getElapsedMilliSeconds() + " parsing " + items + " items. " + empty_unknown + " empty/unknown lines.");
		}
		catch (Exception e)
		{
			new ErrorOutput("Items::loadItemList()", "Error reading file: explore_items.txt. Line #" + file_line_counter + ": '" + file_line + "'. Exception", e);
		}
		finally
		{
			try { if (is != null) is.close(); } catch (Exception e) {}
		}
	}
	

	
	/**
	 * Builds an 88-entry reel: 40 copies of the first none entry, then 16 food, 12 common, 10
	 * mushroom and 10 armor copies. Each is inserted at an index from Tools.randomInt(0, current
	 * size), so they scatter among the fillers. The catalog needs at least one none, six food,
	 * three common, five mushroom and six armor entries, or a lookup throws. Every entry is a new
	 * Item, so reels never share Item objects.
	 */
	public static ArrayList<Item> getRandomItemStackFromTreasureChestSlot()
	{
		ArrayList<Item> item_list = new ArrayList<Item>();
		for (int n = 0; n < 40; n++) item_list.add(new Item(AllItems.get("none").get(0)));
		for (int n = 0; n < 3; n++) item_list.add(Tools.randomInt(0, item_list.size()), new Item(AllItems.get("food").get(0)));
		for (int n = 0; n < 3; n++) item_list.add(Tools.randomInt(0, item_list.size()), new Item(AllItems.get("food").get(1)));
		for (int n = 0; n < 3; n++) item_list.add(Tools.randomInt(0, item_list.size()), new Item(AllItems.get("food").get(1)));
		for (int n = 0; n < 2; n++) item_list.add(Tools.randomInt(0, item_list.size()), new Item(AllItems.get("food").get(2)));
		for (int n = 0; n < 2; n++) item_list.add(Tools.randomInt(0, item_list.size()), new Item(AllItems.get("food").get(3)));
		for (int n = 0; n < 2; n++) item_list.add(Tools.randomInt(0, item_list.size()), new Item(AllItems.get("food").get(4)));
		item_list.add(Tools.randomInt(0, item_list.size()), new Item(AllItems.get("food").get(5)));
		for (int n = 0; n < 6; n++) item_list.add(Tools.randomInt(0, item_list.size()), new Item(AllItems.get("common").get(0)));
		for (int n = 0; n < 4; n++) item_list.add(Tools.randomInt(0, item_list.size()), new Item(AllItems.get("common").get(1)));
		for (int n = 0; n < 2; n++) item_list.add(Tools.randomInt(0, item_list.size()), new Item(AllItems.get("common").get(2)));
		for (int n = 0; n < 2; n++) item_list.add(Tools.randomInt(0, item_list.size()), new Item(AllItems.get("mushroom").get(0)));
		for (int n = 0; n < 2; n++) item_list.add(Tools.randomInt(0, item_list.size()), new Item(AllItems.get("mushroom").get(1)));
		for (int n = 0; n < 2; n++) item_list.add(Tools.randomInt(0, item_list.size()), new Item(AllItems.get("mushroom").get(2)));
		for (int n = 0; n < 2; n++) item_list.add(Tools.randomInt(0, item_list.size()), new Item(AllItems.get("mushroom").get(3)));
		for (int n = 0; n < 2; n++) item_list.add(Tools.randomInt(0, item_list.size()), new Item(AllItems.get("mushroom").get(4)));
		for (int n = 0; n < 2; n++) item_list.add(Tools.randomInt(0, item_list.size()), new Item(AllItems.get("armor").get(0)));
		for (int n = 0; n < 2; n++) item_list.add(Tools.randomInt(0, item_list.size()), new Item(AllItems.get("armor").get(1)));
		for (int n = 0; n < 2; n++) item_list.add(Tools.randomInt(0, item_list.size()), new Item(AllItems.get("armor").get(2)));
		for (int n = 0; n < 2; n++) item_list.add(Tools.randomInt(0, item_list.size()), new Item(AllItems.get("armor").get(3)));
		item_list.add(Tools.randomInt(0, item_list.size()), new Item(AllItems.get("armor").get(4)));
		item_list.add(Tools.randomInt(0, item_list.size()), new Item(AllItems.get("armor").get(5)));
		return item_list;
	}
	
	
	
	
	
	
	/**
	 * Reels are laid out right to left, two icon widths apart, centred on the screen. With
	 * 1400x700 pixels the icon size is 100, so three reels sit at x 900, 700 and 500, with the top
	 * row at y 100. The mesh is reset before any quads are added and converted after all of them,
	 * then drawn once.
	 */
	public static void drawTreasureSlots(GL10 gl, GuiMesh dynamic_mesh, int screen_width_pixels, int screen_height_pixels) throws Exception
	{
		if (TreasureSlots.size() > 0)
		{
			int icon_size = (screen_height_pixels / 7);
			int first_icon_x = (TreasureSlots.size() * icon_size * 2 + screen_width_pixels) / 2 - icon_size;
			int first_icon_y = screen_height_pixels / 2 - (int) (2.5f*icon_size);
			
			dynamic_mesh.resetMesh_ForNextDynamicUpdate();
			for (int s = 0; s < TreasureSlots.size(); s++)
			{
				TreasureSlot slot = TreasureSlots.get(s);
				// Draws up to seven items, three on either side of the current one; the range is
				// clamped to the list bounds rather than wrapping.
				int start = Tools.clamp((int) slot.current_index - 3, 0, slot.item_list.size() - 1);
				int end = Tools.clamp((int) slot.current_index + 3, 0, slot.item_list.size() - 1);
				int icon_y = first_icon_y;
				// Shifts the column up by the fractional part of the index so items scroll
				// smoothly between whole positions; at index 4.3 the column moves up 0.3 icon
				// heights.
				float slot_offset = -1.0f*(slot.current_index - (int) slot.current_index);
				for (int i = start; i <= end; i++)
				{
					Item item = slot.item_list.get(i);
					if (item != null)
					{
						// Current and target are set to the same values, so drawGui2D's easing
						// does not lag behind the reel.
						item.setScreenPosition(first_icon_x, icon_y + icon_size*slot_offset, icon_size);
						item.setTargetPosition(first_icon_x, icon_y + icon_size*slot_offset, icon_size);
						// Only the item at the truncated index is lit; blending is off, so every
						// other item draws with tint 0.
						if (((int) slot.current_index - i) == 0)
							item.drawGui2D(dynamic_mesh, 1.0f, 1.0f, false, 1.0f);
						else
							item.drawGui2D(dynamic_mesh, 0.0f, 1.0f, false, 1.0f);
					}
					icon_y += icon_size;
				}
				first_icon_x -= icon_size * 2;
			}
			dynamic_mesh.convertMesh_AfterDynamicUpdate();
			dynamic_mesh.draw(gl);
		}
	}
	
	
	
	
	
	
	
	
	
	
	
	/**
	 * One spinning reel: current_index is a fractional position in item_list, moved by
	 * current_speed, which falls by 2 per second.
	 */
	public static class TreasureSlot
	{
		float current_index = 0;
		float current_speed = 6.0f;
		ArrayList<Item> item_list = null;
		/**
		 * Returns true once the reel has stopped. The stop test uses the speed from before this
		 * frame, so the frame that turns the speed negative still moves the index. While the speed
		 * is negative the index moves backward, until the speed drops below -1 (half a second
		 * after reaching 0) or the index's fractional part is below 0.05. From the starting speed
		 * of 6, the reel slows to 0 after 3 seconds, having moved about 9 positions.
		 */
		public boolean advance_index(float frame_duration_seconds)
		{
			boolean finished = false;
			// once the speed has run out, stop when far enough past zero or close to a whole index
			if (current_speed < 0)
			{
				if ((current_speed < -1.0f) || (Math.abs(current_index - (int) current_index) < 0.05f))
					finished = true;
			}
			
			if (!finished)
			{
				current_index = Tools.array_modulo_float(current_index + current_speed * frame_duration_seconds, item_list.size());
				current_speed -= 2.0f*frame_duration_seconds;
				finished = false;
			}
			
			return finished;
		}
	}
	
	
	
	
	

}
