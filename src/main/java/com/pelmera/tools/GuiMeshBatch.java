package com.pelmera.tools;

import javax.microedition.khronos.opengles.GL10;

/**
 * Collects GuiMeshes into one batch mesh so they can be drawn with a single draw call.
 */
public class GuiMeshBatch
{
  private LogOutput DebugLogOutput = null;
  private PhoneAbilities m_PhoneAbilities = null;

  private GuiMesh m_BatchMesh = null; // the batch mesh holding all added GuiMeshes
  
  /**
   * Only a reference to the old batch mesh. It is read once while building the new batch.
   */
  private GuiMesh m_BatchMesh_LastBuffer = null; // previous batch mesh, copied into the new one on each addition
  
  // our current statistics on drawing calls:
  private int  m_Statistics_TotalMeshCount = 0;
  /**
   * Stays -1 until the first draw() with meshes present.
   */
  private int  m_Statistics_TotalVertices = -1;
  
  /**
   * Cstor, which just stores the debug output and phone abilities.
   */
  public GuiMeshBatch (LogOutput DEBUGLOG_to_use, PhoneAbilities phoneAbilities)
  {
    DebugLogOutput = DEBUGLOG_to_use;
    m_PhoneAbilities = phoneAbilities;
  } // end Cstor
  
  
  /**
   * Unloads the batch mesh's VBOs and resets it, so the batch counts as empty.
   * The batch mesh object itself is kept.
   */
  public void unloadVBOs_ResetMesh (GL10 gl)
  {
    DebugLogOutput.log (1, "GuiMeshBatch.reset called");
  
    if (null != m_BatchMesh)
    {
      // The count is reset only if a batch mesh exists. Afterwards, the next addGuiMesh() skips
      // copying the reset mesh.
      m_Statistics_TotalMeshCount = 0;
      m_BatchMesh.unloadVBOs (gl);
      m_BatchMesh.reset (false); // we already deleted the VBOs (see above)
    }
  }
  
  
  /**
   * Adds a GuiMesh to our batch. If vertex_translation is not null the added mesh's
   * vertex positions are moved by that vector. A new batch mesh is built from the
   * previous one plus the new mesh and converted to buffers.
   */
  public void addGuiMesh (GuiMesh newToAddMesh, Vector3D vertex_translation) throws Exception 
  {
    DebugLogOutput.log (1, "GuiMeshBatch.addGuiMesh called for mesh #:" + 
        m_Statistics_TotalMeshCount);
        
    // Every addition rebuilds the whole batch. Example: 9 quads already batched plus a 9-quad
    // frame gives a new 18-quad mesh.
    if (null != m_BatchMesh)
    {
      m_BatchMesh_LastBuffer = m_BatchMesh;
      m_BatchMesh = new GuiMesh (DebugLogOutput,m_PhoneAbilities);
      m_BatchMesh.setDebugLogOutputLevel (1);
      m_BatchMesh.setupArraysQuadFaces 
        (m_BatchMesh_LastBuffer.getQuadCount() +
            newToAddMesh.getQuadCount()
            );

      // A count of 0 here means the batch was reset, so its old contents are dropped.
      if (0 < m_Statistics_TotalMeshCount)
        m_BatchMesh.addBasicMesh (m_BatchMesh_LastBuffer, null);
      
      m_BatchMesh.addBasicMesh (newToAddMesh, vertex_translation);
      m_Statistics_TotalMeshCount += 1;
    }
    else
    {
      m_Statistics_TotalMeshCount = 0;
      m_Statistics_TotalMeshCount += 1;
      // On the first mesh only, this overwrites the caller's translation z with 1.
      if (null != vertex_translation)
        vertex_translation.z = m_Statistics_TotalMeshCount; 
      m_BatchMesh = new GuiMesh (DebugLogOutput,m_PhoneAbilities);
      m_BatchMesh.setDebugLogOutputLevel (1);
      m_BatchMesh.setupArraysQuadFaces (newToAddMesh.getQuadCount());
      m_BatchMesh.addBasicMesh (newToAddMesh, vertex_translation);
    }
    
    // Runs after every addition, so buffers always match the latest contents.
    m_BatchMesh.convertArraysToBuffer ();
  } // end addGuiMesh

  
  /**
   * Draws the batch mesh if it holds any meshes.
   *
   * Returns the total count of drawn vertices (as of the last draw).
   */
  public int draw (GL10 gl) throws Exception
  {
    // With no meshes, nothing is drawn and the last stored vertex count is returned (-1 before any
    // draw).
    if (0 < m_Statistics_TotalMeshCount)
      m_Statistics_TotalVertices = m_BatchMesh.draw (gl);
     
    return m_Statistics_TotalVertices;
  } // end draw
  
  
  /**
   * Re-creates the batch mesh's GPU resources.
   */
  public void onResume () 
  {
    if (null != m_BatchMesh)
      m_BatchMesh.onResume ();
  }
  
  
  public String getStatistics ()
  {
    return "GuiMeshBatch holds " +  m_Statistics_TotalMeshCount + " meshes with a total of " + 
        m_Statistics_TotalVertices + " drawn vertices.";
  }
  
} // end class GuiMeshBatch
