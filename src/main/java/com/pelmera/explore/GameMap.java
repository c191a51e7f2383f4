/*
 * Renders, with OpenGL ES 1.x, the part of the cell grid that lies within the player's visual
 * range. draw first eases the fog toward the nearest fog cell and binds up to eight nearby cell
 * lights. It then walks the cells around the player, ray-tests sample points against the player's
 * visual position, and fades each wall, floor, item and door in or out. Visible parts are added as
 * quads to per-texture meshes from MeshManager. After drawAllMeshes, the item, decal and seal
 * meshes are drawn in separate blended passes, and the fog state in fields carries over and is
 * smoothed from one frame to the next.
 */
package com.pelmera.explore;

import android.content.Context;

import com.pelmera.tools.CameraPerspective;
import com.pelmera.tools.DrawStatistics;
import com.pelmera.tools.GuiMesh;
import com.pelmera.tools.LogOutput;
import com.pelmera.tools.MediaManager;
import com.pelmera.tools.PhoneAbilities;
import com.pelmera.tools.TextureManager;
import com.pelmera.tools.Tools;

import javax.microedition.khronos.opengles.GL10;

public class GameMap
{
	/**
	 * Holds the cell grid; m_Map is indexed by (x - m_MapStartX, z - m_MapStartZ), so every loop
	 * here checks the start/end bounds before indexing.
	 */
	public MapLogic m_MapLogic;
	private MeshManager m_MeshManager;
	private TextureManager m_TextureManager;
	
	/**
	 * Fog range used when no fog cell is near; setupFog also scales toward FOG_END, and being
	 * static and non-final, a change affects every instance.
	 */
	public static float FOG_START = 0.0f;
	public static float FOG_END = 4.0f;
	/**
	 * Threshold on the faded per-vertex values (c1..c4); a wall, floor, item or door whose values
	 * are all at or below it is not added to any mesh.
	 */
	private final float WALL_VISIBLE_EPSILON = 0.05f;			
	private float ITEM_SIZE = 0.4f;
	/**
	 * Computed once from ITEM_SIZE at construction (0.2); later changes to ITEM_SIZE do not reach
	 * it.
	 */
	private float ITEM_SIZE_HALF = ITEM_SIZE/2;
	
	private Context m_Context = null;


	GameMap(LogOutput debug_log_output, Context context, PhoneAbilities phoneAbilities, TextureManager textureManager, MediaManager pMediaManager) throws Exception
	{
		m_Context = context;
		
		m_TextureManager = textureManager;
		m_MeshManager = new MeshManager(textureManager, phoneAbilities, debug_log_output);
		
		m_MapLogic = new MapLogic(m_Context);
	}
	
	/**
	 * Zero ambient term given to every light, so the lights add only diffuse and specular colour.
	 */
	private float[] LIGHT_AMBIENT = { 0,0,0,1 };
	/**
	 * Colour the fog eases toward this frame; setupFog resets it to black on each call before
	 * rebuilding it.
	 */
	private float[] m_FogColorTarget = { 0,0,0 };
	/**
	 * Smoothed fog colour and range kept between frames; 3 and 5 are only where the easing starts.
	 */
	private float[] m_FogColor = { 0,0,0,1 };
	private float m_FogStart = 3,m_FogEnd = 5;
	/**
	 * Sets GL state, prepares fog and lights, fills the meshes from the visible cells, then draws
	 * them; on return blending stays on with an additive function, while lighting, face culling
	 * and depth testing are off, and later drawing inherits this.
	 */
	public void draw(GL10 gl,Player pPlayer,DrawStatistics pDrawStats,float pGameTimeInS,CameraPerspective pCamera,float camera_fps_scale_factor) throws Exception 
	{
		
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
		
		gl.glEnable(GL10.GL_FOG);
		gl.glEnable(GL10.GL_LIGHTING);
		gl.glEnable(GL10.GL_COLOR_MATERIAL);
		
		// Fog and lights must be configured before the meshes are drawn at the end, because GL
		// uses the state current at draw time.
		setupFog(gl,pPlayer,pGameTimeInS);
		prepareLights(gl,pPlayer,pDrawStats,pGameTimeInS);
		
		// Example: with camera_fps_scale_factor 1, ITEM_SCALE is 0.2, the shadow half-size is
		// 0.16, and billboards are centred at 0.215, just above the shadow plane at 0.015.
		float ITEM_SCALE = ITEM_SIZE_HALF * camera_fps_scale_factor;
		float SHADOW_SIZE = ITEM_SCALE * 0.8f;
		float ground = ITEM_SCALE + 0.015f;
		
		// Meshes are emptied and then refilled on every frame.
		m_MeshManager.resetMeshes_ForNextDynamicUpdate();
		// The final passes draw mesh 0 with items1.png bound, mesh 1 with decals.png and mesh 2
		// with seals.png, which matches the order of these three calls; reordering them would pair
		// meshes with the wrong texture.
		m_MeshManager.getDrawingMesh(MapLogic.addTexture("icons/items1.png"));
		m_MeshManager.getDrawingMesh(MapLogic.addTexture("icons/decals.png"));
		m_MeshManager.getDrawingMesh(MapLogic.addTexture("icons/seals.png"));
		
		for (int z = pPlayer.map_pos_z - pPlayer.visual_range; z <= pPlayer.map_pos_z + pPlayer.visual_range; z++) for (int x = pPlayer.map_pos_x - pPlayer.visual_range; x <= pPlayer.map_pos_x + pPlayer.visual_range; x++)
		{
			// Only the z offset is tested: |map_pos_z - z| must be below visual_range. With range
			// 3 and player z 10, rows 8..12 are kept and rows 7 and 13 are skipped, while every x
			// column in the square stays.
			int dist = pPlayer.map_pos_z - z; if (Math.sqrt(dist*dist) >= pPlayer.visual_range) continue;
			if (x < m_MapLogic.m_MapStartX || x > m_MapLogic.m_MapEndX || z < m_MapLogic.m_MapStartZ || z > m_MapLogic.m_MapEndZ) continue;
			
			// Base value 4; while the mushroom timer runs, a sine wave in position and time adds 0
			// to 0.7, scaled by the timer clamped to 0..1, so the value stays between 4 and 4.7.
			float fifth_uv_divisor = 4;
			if (pPlayer.m_MushRoomTimer_UvVertices > 0) 
				fifth_uv_divisor += (0.35f + 0.35f * (float)Math.sin(x+z+1.1f*pGameTimeInS)) * Tools.clamp(pPlayer.m_MushRoomTimer_UvVertices,0,1);
			
					
			MapLogic.MapField mapfield = m_MapLogic.m_Map[x-m_MapLogic.m_MapStartX][z-m_MapLogic.m_MapStartZ];
			if (mapfield == null) continue;
			
			float c1,c2,c3,c4;
			// This wall lies on the plane x+0.5 from z-0.5 to z+0.5 and spans heights 0 to 1; its
			// two edge samples are taken just inside this cell (0.49) when it has a floor,
			// otherwise just across in the neighbouring cell (0.51), so the side being looked at
			// is tested.
			if (mapfield.wallx != null)
			{
				if (mapfield.floor != null)
				{
					c1 = m_MapLogic.isRayPossible(x + 0.49f ,z + 0.49f, pPlayer.visual_pos_x ,pPlayer.visual_pos_z) ? 1.0f : 0.0f;
					c2 = m_MapLogic.isRayPossible(x + 0.49f ,z - 0.49f, pPlayer.visual_pos_x ,pPlayer.visual_pos_z) ? 1.0f : 0.0f;
				}
				else
				{
					c1 = m_MapLogic.isRayPossible(x + 0.51f ,z + 0.49f, pPlayer.visual_pos_x ,pPlayer.visual_pos_z) ? 1.0f : 0.0f;
					c2 = m_MapLogic.isRayPossible(x + 0.51f ,z - 0.49f, pPlayer.visual_pos_x ,pPlayer.visual_pos_z) ? 1.0f : 0.0f;
				}
				// Visibility is decided by the faded values stored back in the wall, not by the
				// raw 0/1 ray results, so a wall keeps being drawn while it fades out.
				mapfield.wallx.updateColorFade(c1, c2);
				if (mapfield.wallx.c1 > WALL_VISIBLE_EPSILON || mapfield.wallx.c2 > WALL_VISIBLE_EPSILON)
				{
					GuiMesh mesh = m_MeshManager.getDrawingMesh(mapfield.wallx.texture_atlas_id);
					// Vertex order is top z+0.5, top z-0.5, bottom z+0.5, bottom z-0.5, so colours
					// c1,c2,c2,c1 give each vertical edge the result of its own sample; the normal
					// faces into the cell that has a floor.
					mesh.addQuad_4tris(x+0.5f, 1.0f,z+0.5f, x+0.5f,1.0f,z-0.5f,
									 x+0.5f, 0, z+0.5f, x+0.5f,0f,z-0.5f, 
									 mapfield.wallx.start_u,mapfield.wallx.start_v,
									 mapfield.wallx.end_u,mapfield.wallx.start_v,
									 mapfield.wallx.start_u, mapfield.wallx.end_v,
									 mapfield.wallx.end_u,mapfield.wallx.end_v,
									 mapfield.floor != null ? -1.0f : 1.0f,0,0, 
									 mapfield.wallx.c1,mapfield.wallx.c2, mapfield.wallx.c2,mapfield.wallx.c1, 
									 1,fifth_uv_divisor);
				}
			}
			// Same scheme as the x wall, mirrored onto the plane z+0.5, with its edges at x+0.5
			// and x-0.5.
			if (mapfield.wallz != null)
			{
				if (mapfield.floor != null)
				{
					c1 = m_MapLogic.isRayPossible(x + 0.49f ,z + 0.49f, pPlayer.visual_pos_x ,pPlayer.visual_pos_z) ? 1.0f : 0.0f;
					c2 = m_MapLogic.isRayPossible(x - 0.49f ,z + 0.49f, pPlayer.visual_pos_x ,pPlayer.visual_pos_z) ? 1.0f : 0.0f;
				}
				else
				{
					c1 = m_MapLogic.isRayPossible(x + 0.49f ,z + 0.51f, pPlayer.visual_pos_x ,pPlayer.visual_pos_z) ? 1.0f : 0.0f;
					c2 = m_MapLogic.isRayPossible(x - 0.49f ,z + 0.51f, pPlayer.visual_pos_x ,pPlayer.visual_pos_z) ? 1.0f : 0.0f;
				}
				mapfield.wallz.updateColorFade(c1, c2);
				if (mapfield.wallz.c1 > WALL_VISIBLE_EPSILON || mapfield.wallz.c2 > WALL_VISIBLE_EPSILON)
				{
					GuiMesh mesh = m_MeshManager.getDrawingMesh(mapfield.wallz.texture_atlas_id);
					mesh.addQuad_4tris(x+0.5f, 1.0f,z+0.5f, x-0.5f,1.0f,z+0.5f,
							 		   x+0.5f, 0.0f, z+0.5f, x-0.5f,0.0f,z+0.5f,
									   mapfield.wallz.start_u,mapfield.wallz.start_v,
									   mapfield.wallz.end_u,mapfield.wallz.start_v,
									   mapfield.wallz.start_u, mapfield.wallz.end_v,
									   mapfield.wallz.end_u,mapfield.wallz.end_v,
									   0,0,mapfield.floor != null ? -1.0f : 1.0f,
									   mapfield.wallz.c1,mapfield.wallz.c2, mapfield.wallz.c2,mapfield.wallz.c1, 
									   1,fifth_uv_divisor);
				}
			}
			if (mapfield.floor != null)
			{
				// Corner samples c1..c4 are (-,-), (+,-), (-,+), (+,+) in x and z, the same order
				// as the quad's vertices below, so each corner is shaded by its own ray test.
				c1 = m_MapLogic.isRayPossible(x - 0.49f , z - 0.49f, pPlayer.visual_pos_x ,  pPlayer.visual_pos_z) ? 1.0f : 0.0f;
				c2 = m_MapLogic.isRayPossible(x + 0.49f , z - 0.49f, pPlayer.visual_pos_x , pPlayer.visual_pos_z) ? 1.0f : 0.0f;
				c3 = m_MapLogic.isRayPossible(x - 0.49f , z + 0.49f, pPlayer.visual_pos_x ,  pPlayer.visual_pos_z) ? 1.0f : 0.0f;
				c4 = m_MapLogic.isRayPossible(x + 0.49f ,z + 0.49f, pPlayer.visual_pos_x ,pPlayer.visual_pos_z) ? 1.0f : 0.0f;
				mapfield.floor.updateColorFade(c1, c2,c3,c4);
				if (mapfield.floor.c1 > WALL_VISIBLE_EPSILON || mapfield.floor.c2 > WALL_VISIBLE_EPSILON || mapfield.floor.c3 > WALL_VISIBLE_EPSILON || mapfield.floor.c4 > WALL_VISIBLE_EPSILON)
				{
					GuiMesh mesh = m_MeshManager.getDrawingMesh(mapfield.floor.texture_atlas_id);
					float y = 0;
					mesh.addQuad_4tris(x-0.5f, y, z-0.5f ,  x+0.5f, y, z-0.5f ,  x-0.5f, y, z+0.5f ,  x+0.5f, y, z+0.5f , 
									 mapfield.floor.start_u,mapfield.floor.start_v,
									 mapfield.floor.end_u,mapfield.floor.start_v,
									 mapfield.floor.start_u, mapfield.floor.end_v,
									 mapfield.floor.end_u, mapfield.floor.end_v,
									 0,+1,0, 
									 mapfield.floor.c1,mapfield.floor.c2,mapfield.floor.c3,mapfield.floor.c4, 
									 1,fifth_uv_divisor);
					
				}
			}
			if (mapfield.ceiling != null)
			{
				// The ceiling is never ray-tested and is always drawn at full colour, except with
				// the flying camera, where it is left out.
				if (!GameMainView.FLYING_SPIRIT_CAMERA)
				{
					GuiMesh mesh = m_MeshManager.getDrawingMesh(mapfield.ceiling.texture_atlas_id);
					float y = 1.0f;
					mesh.addQuad_4tris(x-0.5f, y, z-0.5f ,  x+0.5f, y, z-0.5f ,  x-0.5f, y, z+0.5f ,  x+0.5f, y, z+0.5f , 
										 mapfield.ceiling.start_u,mapfield.ceiling.start_v,
										 mapfield.ceiling.end_u,mapfield.ceiling.start_v,
										 mapfield.ceiling.start_u, mapfield.ceiling.end_v,
										 mapfield.ceiling.end_u, mapfield.ceiling.end_v,
										 0,-1,0,
										 1,1,1,1,
										 1,fifth_uv_divisor);
				}
				
			}
			if (mapfield.item != null)
			{
				// An item has one ray test, from the centre of its cell.
				c1 = m_MapLogic.isRayPossible(x ,z, pPlayer.visual_pos_x ,pPlayer.visual_pos_z) ? 1.0f : 0.0f;
				mapfield.item.updateColorFade(c1);
				if (mapfield.item.c1 > WALL_VISIBLE_EPSILON)
				{
					// The shadow and the billboard both go into the mesh of the icon's atlas; the
					// shadow takes atlas region u 0..0.125, v 0.5..0.625 and has black vertex
					// colours.
					GuiMesh mesh = m_MeshManager.getDrawingMesh(mapfield.item.icon.texture_atlas_id);
					
					// shadow below the item
					mesh.addQuad_4tris(x-SHADOW_SIZE, 0.015f, z-SHADOW_SIZE, x+SHADOW_SIZE, 0.015f, z-SHADOW_SIZE, 
									 x-SHADOW_SIZE, 0.015f, z+SHADOW_SIZE, x+SHADOW_SIZE, 0.015f, z+SHADOW_SIZE, 
									 0   ,0.5f,0.125f,0.5f,
									 0   ,0.625f, 0.125f, 0.625f,
									 0,1,0,
									 0,0,0,0, 
									 0.4f,fifth_uv_divisor);
					
					// camera facing item billboard
					mesh.addQuad(
								x-(pCamera.m_CameraCurrentSide.x - pCamera.m_CameraCurrentUp.x)*ITEM_SCALE,
								 ground + (-pCamera.m_CameraCurrentSide.y +pCamera.m_CameraCurrentUp.y)*ITEM_SCALE,  
								 z - (pCamera.m_CameraCurrentSide.z  - pCamera.m_CameraCurrentUp.z)*ITEM_SCALE,
								x-(-pCamera.m_CameraCurrentSide.x - pCamera.m_CameraCurrentUp.x)*ITEM_SCALE,
								 ground + (pCamera.m_CameraCurrentSide.y +pCamera.m_CameraCurrentUp.y)*ITEM_SCALE,  
								 z - (-pCamera.m_CameraCurrentSide.z  - pCamera.m_CameraCurrentUp.z)*ITEM_SCALE,
								x -  (pCamera.m_CameraCurrentSide.x + pCamera.m_CameraCurrentUp.x)*ITEM_SCALE,
								 ground + (-pCamera.m_CameraCurrentSide.y -pCamera.m_CameraCurrentUp.y)*ITEM_SCALE, 
								 z - (pCamera.m_CameraCurrentSide.z + pCamera.m_CameraCurrentUp.z)*ITEM_SCALE,
								x -(-pCamera.m_CameraCurrentSide.x + pCamera.m_CameraCurrentUp.x)*ITEM_SCALE,
								 ground + (pCamera.m_CameraCurrentSide.y -pCamera.m_CameraCurrentUp.y)*ITEM_SCALE, 
								 z + (pCamera.m_CameraCurrentSide.z - pCamera.m_CameraCurrentUp.z)*ITEM_SCALE,
								 mapfield.item.icon.start_u,mapfield.item.icon.start_v,
								 mapfield.item.icon.end_u,mapfield.item.icon.start_v,
								 mapfield.item.icon.start_u, mapfield.item.icon.end_v,
								 mapfield.item.icon.end_u, mapfield.item.icon.end_v
								);
					// Each billboard corner is the centre plus or minus the camera side and up
					// vectors scaled by ITEM_SCALE, so the quad always faces the camera; it gets a
					// fixed upward normal and the item's faded colour.
					mesh.addNormalForLastQuad(0, 1, 0);
					mesh.addColorForLastQuad(mapfield.item.c1); 
				}
			}
			
			// Acid Floor
			if (mapfield.acid != null)
			{
				// Acid has no ray test of its own and reuses the floor's faded values from this
				// same iteration, so it depends on the floor block above having run first.
				if (mapfield.floor.c1 > WALL_VISIBLE_EPSILON || mapfield.floor.c2 > WALL_VISIBLE_EPSILON || mapfield.floor.c3 > WALL_VISIBLE_EPSILON || mapfield.floor.c4 > WALL_VISIBLE_EPSILON)
				{
					GuiMesh mesh = m_MeshManager.getDrawingMesh(mapfield.acid.icon.texture_atlas_id);
					// Raised to 0.03, above the floor at 0 and the item shadows at 0.015.
					float y = 0.03f;
					mesh.addQuad_4tris(x-0.5f, y, z-0.5f ,  x+0.5f, y, z-0.5f ,  x-0.5f, y, z+0.5f ,  x+0.5f, y, z+0.5f , 
							mapfield.acid.icon.start_u,mapfield.acid.icon.start_v,
							mapfield.acid.icon.end_u,mapfield.acid.icon.start_v,
							mapfield.acid.icon.start_u, mapfield.acid.icon.end_v,
							mapfield.acid.icon.end_u, mapfield.acid.icon.end_v,
							 0,+1,0, 
							 mapfield.floor.c1,mapfield.floor.c2,mapfield.floor.c4,mapfield.floor.c3, 
							 1,fifth_uv_divisor);				
				}
			}
						
			// Door
			if (mapfield.door != null)
			{
				// A non-horizontal door is a quad through the cell centre at constant z, spanning
				// x±0.5, with samples at x±0.49; the horizontal case swaps the axes.
				if (!mapfield.door_horizontal)
				{
					c1 = m_MapLogic.isRayPossible(x + 0.49f ,z, pPlayer.visual_pos_x ,pPlayer.visual_pos_z) ? 1.0f : 0.0f;
					c2 = m_MapLogic.isRayPossible(x - 0.49f ,z, pPlayer.visual_pos_x ,pPlayer.visual_pos_z) ? 1.0f : 0.0f;
					mapfield.door.icon.updateColorFade(c1, c2);
					if (mapfield.door.icon.c1 > WALL_VISIBLE_EPSILON || mapfield.door.icon.c2 > WALL_VISIBLE_EPSILON)
					{
						GuiMesh mesh = m_MeshManager.getDrawingMesh(mapfield.door.icon.texture_atlas_id);
						mesh.addQuad_4tris(x+0.5f, 1.0f,z, x-0.5f,1.0f,z, x+0.5f, 0,z, x-0.5f,0f,z, 
								 mapfield.door.icon.start_u,mapfield.door.icon.start_v,
								 mapfield.door.icon.end_u,mapfield.door.icon.start_v,
								 mapfield.door.icon.start_u, mapfield.door.icon.end_v,
								 mapfield.door.icon.end_u, mapfield.door.icon.end_v,
								 0,0,-1, 
								 mapfield.door.icon.c1,mapfield.door.icon.c2, mapfield.door.icon.c2,mapfield.door.icon.c1, 
								 1,fifth_uv_divisor);
					}
				}
				else
				{
					c1 = m_MapLogic.isRayPossible(x ,z + 0.49f, pPlayer.visual_pos_x ,pPlayer.visual_pos_z) ? 1.0f : 0.0f;
					c2 = m_MapLogic.isRayPossible(x ,z - 0.49f, pPlayer.visual_pos_x ,pPlayer.visual_pos_z) ? 1.0f : 0.0f;
					mapfield.door.icon.updateColorFade(c1, c2);
					if (mapfield.door.icon.c1 > WALL_VISIBLE_EPSILON || mapfield.door.icon.c2 > WALL_VISIBLE_EPSILON)
					{
						GuiMesh mesh = m_MeshManager.getDrawingMesh(mapfield.door.icon.texture_atlas_id);
						mesh.addQuad_4tris(x, 1.0f,z+0.5f, x,1.0f,z-0.5f, x, 0,z+0.5f, x,0f,z-0.5f, 
								 mapfield.door.icon.start_u,mapfield.door.icon.start_v,
								 mapfield.door.icon.end_u,mapfield.door.icon.start_v,
								 mapfield.door.icon.start_u, mapfield.door.icon.end_v,
								 mapfield.door.icon.end_u, mapfield.door.icon.end_v,
								 -1,0,0, 
								 mapfield.door.icon.c1,mapfield.door.icon.c2, mapfield.door.icon.c2,mapfield.door.icon.c1, 
								 1,fifth_uv_divisor);
					}
				}
			}

			
			
		}
		
		// Draws the meshes filled above with the state set at the start of draw; the three blended
		// passes follow.
		m_MeshManager.drawAllMeshes(gl,pDrawStats, 3);
		
		// Decals and items use alpha blending; decals are drawn before items.
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		m_TextureManager.useTexture_addOnce(gl,"icons/decals.png", true, true, true);
		pDrawStats.addDrawCall(m_MeshManager.drawMesh(gl,1));
		m_TextureManager.useTexture_addOnce(gl,"icons/items1.png", true, true, true);
		pDrawStats.addDrawCall(m_MeshManager.drawMesh(gl,0));
		// Seals are drawn last, additively, with depth testing, lighting and culling off, so they
		// show over all earlier geometry.
		gl.glDisable(GL10.GL_LIGHTING);
		gl.glDisable(GL10.GL_CULL_FACE);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE);
		m_TextureManager.useTexture_addOnce(gl,"icons/seals.png", true, true, true);
		pDrawStats.addDrawCall(m_MeshManager.drawMesh(gl,2));
	}
	
	/**
	 * Binds at most eight cell lights near the player to GL_LIGHT0..7 and disables the remaining
	 * slots.
	 */
	private void prepareLights(GL10 pGL,Player pPlayer,DrawStatistics pDrawStats,float time_in_seconds) throws Exception 
	{
		float[] light_sum_color = { 1,1,1,1 };
		float[] light_mushroom_color = { 0,0,0 };
		// While the mushroom timer runs, each colour channel follows a sine at 1.7 rad/s with
		// phases 0, 1.1 and 2.2, scaled by the clamped timer.
		float blend = Tools.clamp(pPlayer.m_MushRoomTimer_Lights, 0, 1);
		float blend_n = 1.0f - blend;
		if (pPlayer.m_MushRoomTimer_Lights > 0) 
		{
			light_mushroom_color[0] = blend * (0.5f + 0.5f * (float)Math.sin(0 + 1.7f * time_in_seconds));
			light_mushroom_color[1] = blend * (0.5f + 0.5f * (float)Math.sin(1.1f + 1.7f * time_in_seconds));
			light_mushroom_color[2] = blend * (0.5f + 0.5f * (float)Math.sin(2.2f + 1.7f * time_in_seconds));
		}
		int distance = pPlayer.visual_range;
		// Unlike draw, this scan covers the full square with no row cut-off.
		for (int z = pPlayer.map_pos_z - distance; z <= pPlayer.map_pos_z + distance; z++) for (int x = pPlayer.map_pos_x - distance; x <= pPlayer.map_pos_x + distance; x++)
		{
			if (x < m_MapLogic.m_MapStartX || x > m_MapLogic.m_MapEndX || z < m_MapLogic.m_MapStartZ || z > m_MapLogic.m_MapEndZ) continue;
			MapLogic.MapField field = m_MapLogic.m_Map[x-m_MapLogic.m_MapStartX][z-m_MapLogic.m_MapStartZ];
			if (field == null || field.light == null) continue;
			// Eight is the minimum number of lights OpenGL ES 1.x guarantees; further lights are
			// logged and skipped.
			if (pDrawStats.usedLights < 8)
			{
				int current_light = pDrawStats.addLight();
				pGL.glEnable(GL10.GL_LIGHT0+current_light);
				field.light.update(time_in_seconds);
				
				if (pPlayer.m_MushRoomTimer_Lights > 0) 
				{
					// Example: with the timer at 0.5, a light channel of 1.0 becomes 0.5 plus that
					// channel's mushroom value; alpha stays 1.
					light_sum_color[0] = blend_n * field.light.colors[0] + light_mushroom_color[0];
					light_sum_color[1] = blend_n * field.light.colors[1] + light_mushroom_color[1];
					light_sum_color[2] = blend_n * field.light.colors[2] + light_mushroom_color[2];
					pGL.glLightfv(GL10.GL_LIGHT0+current_light, GL10.GL_DIFFUSE, light_sum_color, 0);
					pGL.glLightfv(GL10.GL_LIGHT0+current_light, GL10.GL_SPECULAR, light_sum_color, 0);
					pGL.glLightfv(GL10.GL_LIGHT0+current_light, GL10.GL_AMBIENT, LIGHT_AMBIENT, 0);
				}
				else
				{
					pGL.glLightfv(GL10.GL_LIGHT0+current_light, GL10.GL_DIFFUSE, field.light.colors, 0);
					pGL.glLightfv(GL10.GL_LIGHT0+current_light, GL10.GL_SPECULAR, field.light.colors, 0);
					pGL.glLightfv(GL10.GL_LIGHT0+current_light, GL10.GL_AMBIENT, LIGHT_AMBIENT, 0);
				}
				// GL transforms the position by the modelview matrix current at this call, so the
				// camera transform must be set before draw runs.
				pGL.glLightfv(GL10.GL_LIGHT0+current_light, GL10.GL_POSITION, field.light.pos, 0);
				// Attenuation 1/(0.5 d/r + 2 d²/r²): with range 2.75, r is 4, and at distance 4
				// the light falls to 1/2.5 = 0.4, while close by it hardly fades.
				float r = field.light.range + 1.25f;
				pGL.glLightf(GL10.GL_LIGHT0+current_light, GL10.GL_CONSTANT_ATTENUATION  , 0.0f );
				pGL.glLightf(GL10.GL_LIGHT0+current_light, GL10.GL_LINEAR_ATTENUATION  , 0.5f / r);
				pGL.glLightf(GL10.GL_LIGHT0+current_light, GL10.GL_QUADRATIC_ATTENUATION  , 2.0f / (r*r));
			}
			else
			{
				GameMainView.DebugLogOutput.log(1,"Warning: GameMap.prepareLights() already have 8 lights, can't add more at map:" + pPlayer.map_pos_x+","+pPlayer.map_pos_z);
			}
		}
		// Turns off the light slots this frame did not use, so lights from earlier frames do not
		// remain on.
		for (int i = pDrawStats.usedLights; i < 8; i++) pGL.glDisable(GL10.GL_LIGHT0+i);
	}
	
	
	/**
	 * Returns the fog cell nearest to the player's visual position within the scanned square, or
	 * null if the square holds no fog cell.
	 */
	private MapLogic.Fog findNearestFogField(Player pPlayer)
	{
		int distance = pPlayer.visual_range;
		float closest_fog_distance = 9999.9f;
		MapLogic.Fog result = null;
		for (int z = pPlayer.map_pos_z - distance; z <= pPlayer.map_pos_z + distance; z++) for (int x = pPlayer.map_pos_x - distance; x <= pPlayer.map_pos_x + distance; x++)
		{
			if (x < m_MapLogic.m_MapStartX || x > m_MapLogic.m_MapEndX || z < m_MapLogic.m_MapStartZ || z > m_MapLogic.m_MapEndZ) continue;
			MapLogic.MapField field = m_MapLogic.m_Map[x-m_MapLogic.m_MapStartX][z-m_MapLogic.m_MapStartZ];
			if  (field == null || field.fog == null) continue;
			float dx = field.fog.map_x - pPlayer.visual_pos_x;
			float dy = field.fog.map_z - pPlayer.visual_pos_z;
			float difference = (float)Math.sqrt(dx * dx + dy * dy);
			// The comparison is strict, so on a tie the first cell found wins.
			if (difference < closest_fog_distance)
			{
				closest_fog_distance = difference;
				result = field.fog;
			}
		}
		return result;
	}

	/**
	 * Works out target fog values for this frame, eases the stored values toward them by 10% per
	 * call, and hands the result to GL; the speed of the easing therefore depends on how often
	 * draw runs.
	 */
	private void setupFog(GL10 pGL,Player pPlayer,float time_in_seconds)
	{
		float target_fog_start = FOG_START;
		float target_fog_end = FOG_END;
		m_FogColorTarget[0] = m_FogColorTarget[1] = m_FogColorTarget[2] = 0;
		MapLogic.Fog fog = findNearestFogField(pPlayer);
		if (fog != null)
		{
			float dx = pPlayer.visual_pos_x - fog.map_x;
			float dy = pPlayer.visual_pos_z - fog.map_z;
			float u = (float)Math.sqrt(dx*dx+dy*dy);
			// Distance is clamped to at least 0.5, and density above 0.5 pulls u lower. Example:
			// at distance 1 with density 1.5, u = 0, so blend is 0.
			if (u < 0.5f) u = 0.5f;
			u -= (fog.density - 0.5f);
			
			// Close to the fog, blend goes to 0: start becomes 0, end 0.55 (1 with the flying
			// camera), and the colour is the fog colour times 0.2. At distance 3 with density 0.5,
			// blend is 0.75 and the end is 3.1375.
			float blend = Tools.clamp(u / FOG_END, 0, 1);
			target_fog_start = FOG_START * blend;
			if (!GameMainView.FLYING_SPIRIT_CAMERA)
				target_fog_end = 0.55f + (FOG_END - 0.55f) * blend;
			else
				target_fog_end = 1.0f + (FOG_END - 1.0f) * blend;
			blend = (1.0f - blend) * 0.2f;
			for (int i = 0; i < 3; i++) m_FogColorTarget[i] = fog.colors[i] * blend;
		}
		
		// The mushroom effect mixes a colour that cycles over time into the target, with weight
		// equal to the clamped timer.
		if (pPlayer.m_MushRoomTimer_Fog > 0)
		{
			float blend = Tools.clamp(pPlayer.m_MushRoomTimer_Fog, 0, 1);
			float blend_n = 1.0f - blend;
			m_FogColorTarget[0] = blend_n * m_FogColorTarget[0] + blend * (0.5f + 0.5f * (float)Math.sin(2.2f + 1.4f * time_in_seconds));
			m_FogColorTarget[1] = blend_n * m_FogColorTarget[1] + blend * (0.5f + 0.5f * (float)Math.sin(1.1f + 1.4f * time_in_seconds));
			m_FogColorTarget[2] = blend_n * m_FogColorTarget[2] + blend * (0.5f + 0.5f * (float)Math.sin(0 + 1.4f * time_in_seconds));
		}
		
		// Example: an end of 5 moving toward 4 becomes 4.9 after one call, 4.81 after the next.
		m_FogStart = m_FogStart * 0.9f + target_fog_start * 0.1f;
		m_FogEnd = m_FogEnd * 0.9f + target_fog_end * 0.1f;
		for (int i = 0; i < 3; i++) m_FogColor[i] = m_FogColor[i] * 0.9f + m_FogColorTarget[i] * 0.1f;
		// The clear colour follows the fog colour, so empty background blends into the fogged
		// geometry.
		pGL.glClearColor(m_FogColor[0], m_FogColor[1], m_FogColor[2], m_FogColor[3]);
		pGL.glFogfv(GL10.GL_FOG_COLOR, m_FogColor, 0);
		pGL.glFogf(GL10.GL_FOG_START, m_FogStart);
		pGL.glFogf(GL10.GL_FOG_END, m_FogEnd);
	}
}
