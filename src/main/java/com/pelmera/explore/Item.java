/*
 * Holds one collectible item: its catalog data (type, name, value, icon cell), an optional map
 * position, and a 2D screen placement that eases toward a target. Items are built from a parsed
 * text line or copied from a catalog entry. Callers set a current and a target screen position,
 * and each drawGui2D call moves the current values toward the target before it adds a tinted quad
 * to a GuiMesh. The tint c1 is shared by drawGui2D and updateColorFade, and both ease it toward a
 * requested brightness.
 */
package com.pelmera.explore;

import com.pelmera.tools.GuiMesh;

@SuppressWarnings("unused")
public class Item
{
	public int map_x = 0, map_z = 0;
	public String type = "", name = "";
	public int value = 0;
	public int icon_x = 0, icon_y = 0;
	/**
	 * Icon sheets whose name contains "item" use this cell size when the MapSurface is built; all
	 * other sheets use QUAD_SIZE.
	 */
	public final float ITEM_ICON_SIZE = 0.125f;
	public final float QUAD_SIZE = 0.25f;
	public MapSurface icon = null;
	public String extra_text = null;
	public float screen_pos_x = 0, screen_pos_y = 0, screen_size = 0;
	public float target_screen_pos_x = 0, target_screen_pos_y = 0, target_screen_size = 50;
	public float c1 = 1.0f;
	
	
	/**
	 * Copies the catalog fields from to_copy and places the copy at the given map cell. The icon
	 * is a new MapSurface built from the source's icon, so the copy does not share that object.
	 * Screen placement, tint and extra_text start at their field defaults.
	 */
	public Item(int map_pos_x, int map_pos_z, Item to_copy)
	{
		map_x = map_pos_x;
		map_z = map_pos_z;
		type = ""+to_copy.type;
		name = ""+to_copy.name;
		value = to_copy.value;
		icon_x = to_copy.icon_x;
		icon_y = to_copy.icon_y;
		icon = new MapSurface(to_copy.icon);
	}
	/**
	 * Same copy without a map position, so map_x and map_z stay 0.
	 */
	public Item(Item to_copy)
	{
		type = ""+to_copy.type;
		name = ""+to_copy.name;
		value = to_copy.value;
		icon_x = to_copy.icon_x;
		icon_y = to_copy.icon_y;
		icon = new MapSurface(to_copy.icon);
	}
	public Item(String _type, String _name, MapSurface icon_surface)
	{
		type = _type;
		name = _name;
		icon = icon_surface;
	}

	/**
	 * Parses a split line in one of two layouts. Lines with more than seven fields carry map
	 * coordinates in parts[1] and parts[2] and name the icon sheet in parts[11], so they need at
	 * least 12 fields. Shorter lines have no position and name the sheet in parts[4]. A
	 * non-numeric number field throws NumberFormatException.
	 */
	public Item(String[] parts)
	{
		if (parts.length > 7)
		{
			map_x = Integer.parseInt(parts[1]);
			map_z = Integer.parseInt(parts[2]);
			type = parts[4];
			name = parts[5];
			value = Integer.parseInt(parts[7]);
			icon_x = Integer.parseInt(parts[9]);
			icon_y = Integer.parseInt(parts[10]);
			icon = new MapSurface(MapLogic.addTexture("icons/" + parts[11] + ".png"), icon_x, icon_y, (parts[11].contains("item")) ? ITEM_ICON_SIZE : QUAD_SIZE);
		}
		else
		{
			type = parts[1];
			name = parts[2];
			value = Integer.parseInt(parts[3]);
			icon_x = Integer.parseInt(parts[5]);
			icon_y = Integer.parseInt(parts[6]);
			icon = new MapSurface(MapLogic.addTexture("icons/" + parts[4] + ".png"), icon_x, icon_y, (parts[4].contains("item")) ? ITEM_ICON_SIZE : QUAD_SIZE);
		}
	}

	@Override
	public String toString()
	{
		return "item:" + type + "," + name + ",map:" + map_x + "," + map_z;
	}







	
	public void setScreenPosition(float screen_x,  float screen_y,  float size)
	{
		screen_pos_x = screen_x;
		screen_pos_y = screen_y;
		screen_size = size;
	}
	public void setScreenPositionCentered(float screen_center_x, float screen_center_y, float size, float target_size)
	{
		screen_pos_x = screen_center_x;
		screen_pos_y = screen_center_y;
		screen_size = size;
		target_screen_pos_x = screen_center_x;
		target_screen_pos_y = screen_center_y;
		target_screen_size = target_size;
	}
	/**
	 * Lays inventory slots out in columns that fill from the right edge. Each column holds as many
	 * icons as fit in 90% of the screen height, filled top to bottom. Example: height 1000 and
	 * ICON_SIZE 100 give 9 per column, so slot 11 is column 1, row 2, and targets x = 0.95*width -
	 * 150 and y = 45 + 250 = 295. ICON_SIZE must not exceed 0.9 * height, or height_count is 0 and
	 * the integer division throws ArithmeticException.
	 */
	public void setTargetPosition(int inventory_slot_id, float screen_width_pixels, float screen_height_pixels, float ICON_SIZE)
	{
		float usable_height = 0.90f * screen_height_pixels;
		int height_count = (int) (usable_height / ICON_SIZE);
		int x = inventory_slot_id;
		x /= height_count;
		int y = inventory_slot_id;
		y %= height_count;
		setTargetPosition(0.95f*screen_width_pixels - ( x + 0.5f ) * ICON_SIZE,	0.05f*usable_height + ( y + 0.5f ) * ICON_SIZE,	ICON_SIZE);
	}
	public void setTargetPosition(float screen_x,  float screen_y,  float size)
	{
		target_screen_pos_x = screen_x;
		target_screen_pos_y = screen_y;
		target_screen_size = size;
	}
	
	
	

	
	
	/**
	 * Each call moves position and size 5% of the remaining way to the target, so the icon glides
	 * over many frames: going from 0 toward 100 it reads 5, then 9.75. The quad is centred on the
	 * position, with half-width 0.5 * screen_size * external_scale.
	 */
	public void drawGui2D(GuiMesh dynamic_mesh, float brightness, float alpha, boolean blend_brightness, float external_scale) throws Exception
	{
		screen_pos_x = 0.95f*screen_pos_x + 0.05f*target_screen_pos_x;
		screen_pos_y = 0.95f*screen_pos_y + 0.05f*target_screen_pos_y;
		screen_size = 0.95f*screen_size + 0.05f*target_screen_size;
		
		float icon_size_modified = 0.5f*screen_size*external_scale;
		dynamic_mesh.addQuad(screen_pos_x - icon_size_modified, screen_pos_y - icon_size_modified, 0,
				screen_pos_x + icon_size_modified, screen_pos_y + icon_size_modified, icon.start_u, icon.end_v, icon.end_u, icon.start_v);
		// With blending, the tint moves 2% per call toward brightness; without it, the tint jumps
		// straight to brightness.
		if(blend_brightness)
			c1 = 0.98f*c1 + 0.02f*brightness;
		else
			c1 = brightness;
		dynamic_mesh.addColorForLastQuad(c1, alpha);
	}
	
	/**
	 * Eases the tint 6% toward target_c1 without drawing; a later drawGui2D with blend_brightness
	 * continues from this value.
	 */
	public void updateColorFade(float target_c1)
	{
		c1 = 0.94f*c1 + 0.06f*target_c1;
	}
	

}
