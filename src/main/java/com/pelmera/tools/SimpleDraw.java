/*
 * Draws a line segment as a row of small dots on a GuiMesh that is rebuilt on every drawLine call.
 */
package com.pelmera.tools;

import javax.microedition.khronos.opengles.GL10;

public class SimpleDraw
{
    private LogOutput DebugLogOutput = null;
    private GuiMesh m_DynamicGuiMesh = null;

    public SimpleDraw( LogOutput pDebugLogOutput, PhoneAbilities phoneAbilities )
    {
        DebugLogOutput = pDebugLogOutput;

        // draw lines by making dots
        m_DynamicGuiMesh = new GuiMesh( DebugLogOutput, phoneAbilities );
        m_DynamicGuiMesh.setupArraysQuadFaces( 500 );
    }

    public void drawLine( GL10 gl, Vector3D start, Vector3D end ) throws Exception
    {
        // Dot size is a tenth of the segment length, matching the 0.1 steps, e.g. a length of 5
        // gives 0.5.
        float dist_step = start.getDistance(end) / 10.0f;

        // as gui mesh
        m_DynamicGuiMesh.resetMesh_ForNextDynamicUpdate();
        Vector3D pos = new Vector3D();
        for( float f= 0.0f; f < 1.0f; f+= 0.1f )
        {
            // pos is reset to start on each pass so interpolation begins from the start point, not
            // from the previous dot.
            pos.x = start.x;
            pos.y = start.y;
            pos.z = start.z;
            pos.interpolate_linear( end, f );

            m_DynamicGuiMesh.addSmallDot( pos, dist_step );
            DebugLogOutput.log( 1, "dot " + pos + " radius" + dist_step );
        }
        m_DynamicGuiMesh.convertMesh_AfterDynamicUpdate();
        m_DynamicGuiMesh.draw( gl );
    }
}
