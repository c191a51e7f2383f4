package com.pelmera.explore;

import android.content.Context;
import android.content.res.AssetManager;

import com.pelmera.tools.ErrorOutput;
import com.pelmera.tools.MediaManager;
import com.pelmera.tools.StopWatch;
import com.pelmera.tools.Tools;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

/** Class reading the explore_map.txt file and containing the map data like walls/floors, items, lights, fog and audio sources */
public class MapLogic extends MapReader {

  /** List of all textures used ingame, their indices are stored inside the map data and key to find the right texture for each block */
  private static Vector<String> m_TextureList = new Vector<String>();
  
  /** Returns the texture id for a given texture filename, adding it to the list if it is not known yet */
  public static int addTexture(String texture_file_name) {
    // Texture ids are positions in this static list, so an id stays valid only because entries are
    // never removed. The list is shared by all MapLogic instances. The lookup is linear, with one
    // exact string comparison per known texture.
    for ( int i = 0; i < m_TextureList.size(); i++ )
      if ( m_TextureList.elementAt(i).compareTo(texture_file_name) == 0 )
        return i;
    // An unknown name is appended, so its id is the new last index. Adding the same name again
    // returns that id instead of adding a duplicate.
    m_TextureList.add(texture_file_name);
    return m_TextureList.size()-1;
  }

  /** Returns the texture filename for a given texture id */
  public static String getTextureFromId(int id) { return m_TextureList.elementAt(id); }

  /** one map field, every game block has such a map field */
  public class MapField {
    int map_x  = 0;
    int map_z  = 0;
    Item item  = null; /** null if no item is on this field */
    Item acid  = null; /** null if no acid field */
    Item door  = null; /** null if no door/seal/foliage */
    boolean door_horizontal  = false; /** true if the field left of the door exists and has a floor */
    boolean door_is_seal     = false; /** boolean defining if the door is normal or seal */
    boolean door_is_foliage  = false; /** boolean defining if the door is normal or foliage */
    Light light = null; /** null if no light is on this field, otherwise it stores the light information */
    Fog fog     = null; /** null if no fog settings is on this field, otherwise it stores the fog information */
    MapAudio audio = null; /** null if no audio is on this field, otherwise it stores the audio information */
    public MapSurface floor   = null; /** null if this field has a hole in the floor */
    public MapSurface ceiling = null; /** map ceiling information */
    public MapSurface wallx   = null; /** map wall information on the x side */
    public MapSurface wallz   = null; /** map wall information on the z side */
    
    /** class constructor parsing the map information from an array of Strings, looking for the ids floor/ceiling/wallx/wally to load the wall/floor information */
    public MapField(String[] parts) throws Exception {
      if ( !parts[0].equals("mapfield") )
        throw new Exception("MapField does not start with mapfield");
      map_x = Integer.parseInt(parts[1]);
      map_z = Integer.parseInt(parts[2]);
      floor   = readSurfaceInfo(parts,"floor");
      ceiling = readSurfaceInfo(parts,"ceiling");
      wallx   = readSurfaceInfo(parts,"wallx");
      // The map file key "wally" is stored in wallz.
      wallz   = readSurfaceInfo(parts,"wally");
    }
    
    /** looks through the String array for the given id and then loads the following parts into a new MapSurface, returns null if not found */
    private MapSurface readSurfaceInfo(String[] parts, String key) {
      // The first occurrence of the key that has a non-empty value is used. An occurrence with an
      // empty value is skipped and the search continues.
      for (int i=0; i<parts.length; i++)
        if ( parts[i].equals(key) )
          if ( i<parts.length-1 && parts[i+1].length()>0) {
            // Takes the five values after the key: texture name, start u, start v, end u, end v.
            // copyOfRange pads with null if the line ends sooner.
            String[] sub_parts = Arrays.copyOfRange(parts, i+1, i+1+5);            
            return new MapSurface(sub_parts);
          }
      return null;
    }
  }
  
  /** class reading light parameters */
  public class Light {
    public int map_x, map_z; /** light map position in full blocks */
    public String type;      /** type of light */
    public int range;        /** range of the light as read from the map */
    public int color_r, color_g, color_b; /** color given on a scale of 0 to 255 */
    public float brightness; /** brightness read in percent, stored divided by 100 */
    public float[] colors;   /** arrays for the color/pos values derived from the brightness/color values */
    public float[] pos;
    /**
     * Values are read from fixed positions: coordinates at 1 and 2, type at 4, range at 6, RGB at
     * 8 to 10 and brightness at 12.
     */
    public Light(String[] parts) {
      map_x = Integer.parseInt(parts[1]);
      map_z = Integer.parseInt(parts[2]);
      type = parts[4];
      range = Integer.parseInt(parts[6]);
      color_r = Integer.parseInt(parts[8]);
      color_g = Integer.parseInt(parts[9]);
      color_b = Integer.parseInt(parts[10]);
      // A brightness of 80 in the file becomes 0.8.
      brightness = (float)Integer.parseInt(parts[12])/100.0f;
      colors = new float[4];
      pos = new float[4];
      // The fourth components are fixed at 1 and never changed by update().
      colors[3] = 1.0f;
      pos[3] = 1.0f;
      // Fills colors and pos so they hold valid values before the first update() call.
      update(0.0f);
    }
    /** lets the light flicker and slightly move around its map position */
    public void update(float gameTimeSeconds) {
      // The brightness factor oscillates around 0.75 by up to 0.25*brightness, with a period of
      // 4*pi, about 12.6 seconds. With brightness 1 it swings from 0.5 to 1.0. With brightness 0
      // it stays constant at 0.75.
      float current_brightness = 0.75f + 0.25f*brightness*(float)Math.sin(gameTimeSeconds*0.5f);
      colors[0]    = (float)color_r/255.0f * current_brightness;
      colors[1]    = (float)color_g/255.0f * current_brightness;
      colors[2]    = (float)color_b/255.0f * current_brightness;
      // The position wanders up to 0.4 blocks from the field on each axis. Using different
      // frequencies (0.7 and 0.6) keeps the x and z motion out of step.
      pos[0]       = (float)map_x+(float)Math.sin(gameTimeSeconds*0.7f)*0.4f;
      pos[1]       = 0.5f;
      pos[2]       = (float)map_z+(float)Math.sin(gameTimeSeconds*0.6f)*0.4f;
    }
  }

  /** class reading fog parameters */
  public class Fog {
    public int map_x, map_z;  /** fog map position in full blocks */
    public float[] colors;    /** color given in a scale of 0 (black) to 1 (white) */
    public float density;     /** fog density, read in percent and stored divided by 100 */
    public Fog(String[] parts) {
      map_x = Integer.parseInt(parts[1]);
      map_z = Integer.parseInt(parts[2]);
      colors = new float[4];
      // A file value of 255 gives 1.0, and 128 gives about 0.502.
      colors[0] = (float)Integer.parseInt(parts[4]) / 255.0f;
      colors[1] = (float)Integer.parseInt(parts[5]) / 255.0f;
      colors[2] = (float)Integer.parseInt(parts[6]) / 255.0f;
      colors[3] = 1.0f;
      // A file value of 5 gives a density of 0.05.
      density = (float)Integer.parseInt(parts[8]) / 100.0f;
    }
  }

  /**
   * This counter indexes crosses_extra_text. The array must hold at least as many entries as there
   * are uncommon items, otherwise the index goes out of range and map loading aborts in the catch.
   */
  public int m_UncommonsCount = 0; // count of uncommon items given a cross name so far

  
  /**
   * Indexed as [x - m_MapStartX][z - m_MapStartZ]. A cell with no mapfield line stays null.
   */
  public MapField m_Map[][] = null;
  public int m_MapStartX = 0;
  public int m_MapStartZ = 0;
  public int m_MapEndX = 0;
  public int m_MapEndZ = 0;
  /**
   * The extents are inclusive, so start 0 and end 9 give a width of 10.
   */
  public int m_MapWidth = 0;
  public int m_MapHeight = 0;

  public ArrayList<MapAudio> m_Audios = new ArrayList<MapAudio>();
	
  /** constructor reading the explore_map.txt file from the assets and filling the map data */
  MapLogic(Context context) {
    InputStream instream = null;
    try {
    	String cross_names[] = context.getResources().getStringArray(R.array.crosses_extra_text);
    	StopWatch stopwatch = new StopWatch();
	    AssetManager asset_map = context.getAssets();
      instream = asset_map.open("explore_map.txt",AssetManager.ACCESS_BUFFER);
      BufferedReader input  = new BufferedReader(new InputStreamReader(instream));
      String[] parts = readParts(input);
      // The first line must be exactly explore, mapversion, 1.
      if ( !parts[0].equals("explore") || !parts[1].equals("mapversion") || !parts[2].equals("1") )
        throw new Exception("Error: Trying to read 'explore,mapversion,1' from first line.");
      parts = readParts(input);
      if ( !parts[0].equals("extents") )
        throw new Exception("Error: Trying to read 'extents' from second line.");
  	  m_MapStartX = Integer.parseInt(parts[1]);
  	  m_MapStartZ = Integer.parseInt(parts[2]);
  	  m_MapEndX   = Integer.parseInt(parts[3]);
  	  m_MapEndZ   = Integer.parseInt(parts[4]);
      m_MapWidth  = m_MapEndX - m_MapStartX + 1;
      m_MapHeight = m_MapEndZ - m_MapStartZ + 1;
      m_Map = new MapField[m_MapWidth][m_MapHeight];
      int statistics_fields = 0;
      int statistics_items = 0;
      int statistics_acid = 0;
      int statistics_doors = 0;
      int statistics_seals = 0;
      int statistics_fog = 0;
      int statistics_lights = 0;
      int statistics_empty_unknown = 0;
      // Items, lights and fog attach to an existing MapField. Their mapfield line must therefore
      // come earlier in the file, otherwise the item is logged and dropped, and a light or fog is
      // dropped silently.
      while ( (parts = readParts(input)) != null) {
      	if ( parts[0].equals("mapfield") ) {
          MapField newfield = new MapField(parts);
          // Coordinates outside the extents throw and abort the whole load. A repeated mapfield
          // replaces the earlier one together with anything already attached to it.
          m_Map[newfield.map_x-m_MapStartX][newfield.map_z-m_MapStartZ] = newfield;
          statistics_fields++;
      	} else if ( parts[0].equals("item") ) {
          Item newitem = new Item(parts);
          if ( newitem.type.compareTo("mushroom") == 0 )
        	  newitem = new Item(newitem.map_x,newitem.map_z,Items.getRandomMushroom());
          MapField mapfield = m_Map[newitem.map_x-m_MapStartX][newitem.map_z-m_MapStartZ];
          if ( mapfield != null ) {
            // Door, seal and foliage share the door slot. The seal and foliage flags are only ever
            // set here, never cleared.
            if ( newitem.type.compareTo("acid") == 0 ) {
              mapfield.acid = newitem;
              statistics_acid++;
            } else if ( newitem.type.compareTo("door") == 0 ) {
              mapfield.door = newitem;
              statistics_doors++;
            } else if ( newitem.type.compareTo("seal") == 0 ) {
              mapfield.door = newitem;
              mapfield.door_is_seal = true;
              statistics_seals++;
            } else if ( newitem.type.compareTo("foliage") == 0 ) {
              mapfield.door = newitem;
              // Foliage is not counted in the statistics.
              mapfield.door_is_foliage = true;
            } else {
	            mapfield.item = newitem;
	            statistics_items++;
            }
          } else {
            GameMainView.DebugLogOutput.log(1,"Error parsing map, item has incorrect map coordinates: "+newitem);
          }
          // This runs even when the item's field is null, so an uncommon item still uses up a
          // cross name.
          if ( newitem.type.compareTo("uncommon") == 0 ) {
          	newitem.extra_text = cross_names[m_UncommonsCount].trim();
          	m_UncommonsCount++;
          }
      	} else if ( parts[0].equals("light") ) {
          Light newlight = new Light(parts);
          MapField mapfield = m_Map[newlight.map_x-m_MapStartX][newlight.map_z-m_MapStartZ];
          if ( mapfield != null )
            mapfield.light = newlight;
          // A light is counted even when no field exists to hold it.
          statistics_lights++;
      	} else if ( parts[0].equals("fog") ) {
          Fog newfog = new Fog(parts);
          MapField mapfield = m_Map[newfog.map_x-m_MapStartX][newfog.map_z-m_MapStartZ];
          if ( mapfield != null )
            mapfield.fog = newfog;
          statistics_fog++;
      	} else if ( parts[0].equals("audio") ) {
      		MapAudio newaudio = new MapAudio(parts);
      		// Audio sources are not tied to a field. They are kept in a list and updated against
      		// the player position.
      		m_Audios.add(newaudio);
      	}
      }
      
      // finally determine the door orientation from the floor of the field left of it
      for ( int y=0; y<m_MapHeight; y++ )
        for ( int x=0; x<m_MapWidth; x++ )
          if ( m_Map[x][y] != null && m_Map[x][y].door != null)
            m_Map[x][y].door_horizontal = m_Map[x-1][y]!=null && m_Map[x-1][y].floor!=null ? true : false;

      GameMainView.DebugLogOutput.log(1,"performance: MapLogic() took "+stopwatch.getElapsedMilliSeconds()+", parsing "+statistics_fields+" fields, "+statistics_items+" items, "+statistics_acid+" acid, "+statistics_doors+" doors, "+statistics_seals+" seals, "+statistics_fog+" fog, "+statistics_lights+" lights, "+m_Audios.size()+" audio, empty/unknown:"+statistics_empty_unknown+". Width:"+m_MapWidth+", Height:"+m_MapHeight);
    } catch ( Exception e ) { new ErrorOutput("MapLogic::MapLogic()","Error reading file: explore_map.txt. Line #"+file_line_counter+": '"+file_line+"'. Exception",e); }
    finally { try { if ( instream != null ) instream.close(); } catch ( Exception e ) {} }
  }

  /**
   * The coordinates must lie within the extents, because they are not bounds-checked. A field is
   * passable when it exists and has a floor; doors are not considered.
   */
  public boolean isPassable(int map_x,int map_z) {
    MapField mapfield = m_Map[map_x-m_MapStartX][map_z-m_MapStartZ];
    return mapfield != null && mapfield.floor != null ? true : false;
  }

  /**
   * Returns null for positions without a mapfield line.
   */
  public MapField getField(int map_x,int map_z) {
    return m_Map[map_x-m_MapStartX][map_z-m_MapStartZ];
  }
  
  public Item collectPickup(int map_x,int map_z) {
    Item ret = null;
    MapField mapfield = m_Map[map_x-m_MapStartX][map_z-m_MapStartZ];
    if ( mapfield != null && mapfield.item != null ) {
      ret = mapfield.item;
      // Save and store items stay on the field, so they can be collected again, and keep their
      // c1; an item that leaves the field takes the light brightness.
      if ( mapfield.item.type.compareTo("save") != 0 &&
           mapfield.item.type.compareTo("store") != 0 ) {
        mapfield.item = null;
        // apply brightness of the nearest light
        ret.c1 = ret.c1 * getBrightnessFromLight(ret.map_x,ret.map_z);
      }
    }
    return ret;
  }

  /**
   * Throws when the field is missing or already holds an item. The floor is not checked.
   */
  public void placePickup(int map_x,int map_z,Item pickup) throws Exception {
    MapField mapfield = m_Map[map_x-m_MapStartX][map_z-m_MapStartZ];
    if ( mapfield == null )
      throw new Exception("MapLogic.placePickup() mapfield is empty at "+map_x+","+map_z);
    if ( mapfield.item != null )
      throw new Exception("MapLogic.placePickup() mapfield.item is not empty at "+map_x+","+map_z);
    mapfield.item = pickup;
  }

  public void playStepSound(MediaManager mediaManager, int player_x,int player_z) {
    // Only the lower bounds are checked here. Positions past the end extents would still index
    // outside the array.
    if ( player_x<m_MapStartX || player_z<m_MapStartZ ) return;
    MapField mapfield = m_Map[player_x-m_MapStartX][player_z-m_MapStartZ];
    if ( mapfield != null && mapfield.floor != null ) {
    	// The step sound is chosen by the floor texture's file name.
    	String texture_name = getTextureFromId(mapfield.floor.texture_atlas_id);
    	MapAudio.playStepSound(mediaManager, texture_name);
    }
  }

  public void updateAudio(MediaManager mediaManager, int player_x,int player_z) {
  	for ( MapAudio audio : m_Audios )
  		audio.update(mediaManager, player_x, player_z);
  }
  
  /** searches the nearest light around the given position and returns its brightness reduced by the squared distance */
  public float getBrightnessFromLight(int map_x,int map_z) {
    Light nearest_light = null;
    // Larger than any distance in the scan window, whose maximum is sqrt(72), about 8.49.
    float nearest_light_dist = 9999.9f;
    // The window covers map_x-6 to map_x+5 and the same range for z, which is 12 by 12 fields.
    for ( int x=map_x-6; x<map_x+6; x++ )
      for ( int z=map_z-6; z<map_z+6; z++ )
        if ( x >= m_MapStartX && x <= m_MapEndX &&
             z >= m_MapStartZ && z <= m_MapEndZ ) {
      	  MapField field = m_Map[x-m_MapStartX][z-m_MapStartZ];
          if ( field != null && field.light != null ) {
        	float dist = (float)Math.sqrt((x-map_x)*(x-map_x)+(z-map_z)*(z-map_z));
            // The strict comparison means that on a tie the first light found is kept.
            if ( dist < nearest_light_dist ) {
        	  nearest_light_dist = dist;
        	  nearest_light      = field.light;
            }
          }
          }
    float brightness = 0.0f;
    if ( nearest_light != null ) {
      // The squared distance is clamped to [1, 100]. At a distance of 0 or 1 the full brightness
      // is used. A light with brightness 0.8 at a distance of 3 gives 0.8 / 9, about 0.089.
      float real_dist = Tools.clamp(nearest_light_dist*nearest_light_dist, 1.0f, 100.0f);
      brightness = nearest_light.brightness / real_dist;
    }
    // Returns 0 when no light lies within the window.
    return brightness;
  }

  /** walks from the second to the first position and returns false if a wall is crossed on the way */
  public boolean isRayPossible(float x2, float z2, float x1, float z1) {
    // The walk starts at (x1, z1), the third and fourth arguments, and moves toward (x2, z2). The
    // values are converted to array indices.
    float x1_f = (x1-(float)m_MapStartX);
    float z1_f = (z1-(float)m_MapStartZ);
    float x2_f = (x2-(float)m_MapStartX);
    float z2_f = (z2-(float)m_MapStartZ);
    
    float stepx = x2_f - x1_f;
    float stepz = z2_f - z1_f;
    // This normalises the step so the major axis moves 1 per step and the minor axis a fraction of
    // that. From (0,0) to (4,2) the step is 1 in x and 0.5 in z. When start and end are equal, 0/0
    // gives NaN, max_steps casts to 0, and the method returns true.
    if ( Math.abs(stepx) > Math.abs(stepz) ) {
      stepz /= Math.abs(stepx);
      stepx /= Math.abs(stepx);
    } else {
      stepx /= Math.abs(stepz);
      stepz /= Math.abs(stepz);
    }
    // Both divisions yield the length along the major axis, rounded up to whole steps. A zero minor
    // step gives NaN, which casts to 0, so the maximum of the two is taken.
    int   max_steps = (int)Math.ceil((x2_f-x1_f) / stepx);
    int   max_steps_z = (int)Math.ceil((z2_f-z1_f) / stepz);
    if ( max_steps < max_steps_z )
      max_steps = max_steps_z;
    // walk in half steps so no wall crossing is skipped; they are shortened so the last one ends
    // on the second position
    stepx = (x2_f-x1_f) / (max_steps * 2.0f);
    stepz = (z2_f-z1_f) / (max_steps * 2.0f);
    max_steps = max_steps * 2;
    while ( max_steps-- > 0 ) {
      // Math.round puts block boundaries at .5, so field centres lie on integers.
      int prev_x = Math.round(x1_f);
      int prev_z = Math.round(z1_f);
      x1_f += stepx;
      z1_f += stepz;
      int next_x = Math.round(x1_f);
      int next_z = Math.round(z1_f);

      // The wallx of field i lies between i and i+1. Moving in +x therefore checks the field being
      // left, and moving in -x checks the field being entered. The indices are not bounds-checked,
      // so the ray must stay inside the map.
      if ( next_x != prev_x ) {
        if ( stepx > 0.0f ) {
          if ( m_Map[prev_x][prev_z] != null && m_Map[prev_x][prev_z].wallx != null )
            return false;
        } else {
          if ( m_Map[next_x][next_z] != null && m_Map[next_x][next_z].wallx != null )
            return false;
        }
      }  
      if ( next_z != prev_z ) {
        if ( stepz > 0.0f ) {
          if ( m_Map[prev_x][prev_z] != null && m_Map[prev_x][prev_z].wallz != null )
            return false;
        } else {
          if ( m_Map[next_x][next_z] != null && m_Map[next_x][next_z].wallz != null )
            return false;
        }
      }  
    }
    return true;
  }

}
