/*
 * Holds one textured quad's atlas texture id, its UV rectangle and four color factors c1 to c4,
 * which start at 1 and can be eased toward targets while the game runs. Surfaces are built from
 * explicit UVs, from an icon grid cell, by copying another surface, or from map file tokens whose
 * texture name is registered through MapLogic.addTexture.
 */
package com.pelmera.explore;

public class MapSurface {
  public int   texture_atlas_id;
  public float start_u;
  public float start_v;
  public float end_u;
  public float end_v;
  // values that can be updated on-runtime
  public float c1 = 1.0f;
  public float c2 = 1.0f;
  public float c3 = 1.0f;
  public float c4 = 1.0f;

  /** default constructor used for moving items and other dynamic meshes */
  public MapSurface(int new_texture_atlas_id,float new_start_u,float new_start_v,float new_end_u,float new_end_v) {
    texture_atlas_id = new_texture_atlas_id;
    start_u          = new_start_u;
    start_v          = new_start_v;
    end_u            = new_end_u;
    end_v            = new_end_v;
  }
  
  /** constructor for items using them as icon tiles in the texture atlas */
  public MapSurface(int new_texture_atlas_id,int icon_x,int icon_y,float ITEM_ICON_SIZE) {
    texture_atlas_id = new_texture_atlas_id;
    // The 0.015 inset keeps 1.5% of a cell off each edge, e.g. icon_x 2 with size 0.25 gives u
    // from 0.50375 to 0.74625.
    start_u          = ((float)(icon_x)       + 0.015f) * ITEM_ICON_SIZE;
    start_v          = ((float)(icon_y)       + 0.015f) * ITEM_ICON_SIZE;
    end_u            = ((float)(icon_x)       + 0.985f) * ITEM_ICON_SIZE;
    end_v            = ((float)(icon_y)       + 0.985f) * ITEM_ICON_SIZE;
  }

  /** copying constructor */
  public MapSurface(MapSurface to_copy) {
    texture_atlas_id = to_copy.texture_atlas_id;
    start_u          = to_copy.start_u;
    start_v          = to_copy.start_v;
    end_u            = to_copy.end_u;
    end_v            = to_copy.end_v;
  }
  
  /** constructor to read in from the explore_map.txt file, with String texture name */
  public MapSurface(String[] sub_parts) {
    // sub_parts needs a name followed by four floats; a name already registered reuses its id, so
    // "stone" always maps to one textures/stone.jpg entry.
    texture_atlas_id = MapLogic.addTexture("textures/"+sub_parts[0]+".jpg");
    start_u          = Float.parseFloat(sub_parts[1]);
    start_v          = Float.parseFloat(sub_parts[2]);
    end_u            = Float.parseFloat(sub_parts[3]);
    end_v            = Float.parseFloat(sub_parts[4]);
  }

  @Override
  public String toString() {
    return "start u,v:"+start_u+","+start_v+" end u,v:"+end_u+","+end_v;
  }
  
  public void updateColorFade(float target_c1,float target_c2) {
    // Each call closes 6% of the remaining gap, so c1 moving from 1 toward 0 is 0.94 after one
    // call and about 0.54 after ten.
    c1 = c1 * 0.94f + target_c1 * 0.06f;
    c2 = c2 * 0.94f + target_c2 * 0.06f;
  }
  public void updateColorFade(float target_c1,float target_c2,float target_c3,float target_c4) {
    c1 = c1 * 0.94f + target_c1 * 0.06f;
    c2 = c2 * 0.94f + target_c2 * 0.06f;
    c3 = c3 * 0.94f + target_c3 * 0.06f;
    c4 = c4 * 0.94f + target_c4 * 0.06f;
  }
}
