package com.pelmera.explore;

import com.pelmera.tools.DrawStatistics;
import com.pelmera.tools.GuiMesh;
import com.pelmera.tools.LogOutput;
import com.pelmera.tools.PhoneAbilities;
import com.pelmera.tools.TextureManager;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

/**
 * A pool of dynamic meshes, one per texture atlas id for each update. Meshes are reused across
 * updates and never freed.
 */
public class MeshManager {
  private int                    m_DrawingMeshesUsed      = 0;
  private Vector<Integer>        m_DrawingMeshesAtlasIds  = new Vector<Integer>();
  private Vector<GuiMesh>        m_DrawingMeshes          = new Vector<GuiMesh>();
  private TextureManager         m_TextureManager         = null;
  private PhoneAbilities         m_PhoneAbilities         = null;
  private LogOutput              DebugLogOutput           = null;

  public MeshManager(TextureManager textureManager, PhoneAbilities phoneAbilities, LogOutput debugLogOutput) {
    m_TextureManager = textureManager;
    m_PhoneAbilities = phoneAbilities;
    DebugLogOutput   = debugLogOutput;
  }

  public void resetMeshes_ForNextDynamicUpdate() {
    // reset all meshes used so far and mark them all as unused
    for ( int x=0; x<m_DrawingMeshesUsed; x++ )
      m_DrawingMeshes.elementAt(x).resetMesh_ForNextDynamicUpdate();
    // Meshes beyond the used count were already reset when they were last released, so only used
    // ones need resetting.
    m_DrawingMeshesUsed = 0;
  }

  public GuiMesh getDrawingMesh(int texture_atlas_id) {
    // search for used mesh with this texture id
    int mesh_id = -1;
    for ( int x=0; x<m_DrawingMeshesUsed; x++ )
      if ( m_DrawingMeshesAtlasIds.elementAt(x) == texture_atlas_id )
        mesh_id = x;
    // if it does not exist yet, search for the first non used one and setup the key values
    if ( mesh_id == -1 ) {
      // we need to create a new one!
      if ( m_DrawingMeshes.size() <= m_DrawingMeshesUsed ) {
        GuiMesh new_mesh = new GuiMesh(DebugLogOutput,m_PhoneAbilities);
        // Each new mesh is set up for 1000 quad faces.
        new_mesh.setupArraysQuadFaces(1000);
        m_DrawingMeshes.add(new_mesh);
        m_DrawingMeshesAtlasIds.add(texture_atlas_id);
      } else {
        // An existing pooled mesh is reused by reassigning its atlas id.
        m_DrawingMeshesAtlasIds.set(m_DrawingMeshesUsed, texture_atlas_id);
      }
      mesh_id = m_DrawingMeshesUsed;
      m_DrawingMeshesUsed++;
    }      
    // return the corresponding mesh
    return m_DrawingMeshes.elementAt(mesh_id);
  }

  /** draws all selected dynamic meshes and adds them to the drawing statistics */
  public void drawAllMeshes(GL10 gl, DrawStatistics drawStatistics, int startIndex) throws Exception {
    // Meshes are stored in the order of their first request, so startIndex lets a caller draw the
    // earlier ones separately.
    for ( int x=startIndex; x<m_DrawingMeshesUsed; x++ ) {
      m_TextureManager.useTexture_addOnce(gl,MapLogic.getTextureFromId(m_DrawingMeshesAtlasIds.elementAt(x)),true,false,true);
      drawStatistics.addDrawCall(drawMesh(gl, x));
    }
  }
  
  /** converts and draws a mesh and returns the result of the draw call for the statistics */
  public int drawMesh(GL10 gl,int index) throws Exception {
    // Converted before every draw so that this update's dynamic changes are shown.
    m_DrawingMeshes.elementAt(index).convertMesh_AfterDynamicUpdate();
    return m_DrawingMeshes.elementAt(index).draw(gl);
  }
}
