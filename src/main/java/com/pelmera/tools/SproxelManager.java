/*
 * Loads sproxel models on demand and caches them by file name, so later requests for the same file
 * reuse the loaded model. Each getter resolves the name through findSproxel and then asks that
 * model for translated vertices or its colour buffer. The scale set beforehand applies only to
 * models loaded after it.
 */
package com.pelmera.tools;

import android.content.Context;

import java.nio.FloatBuffer;
import java.util.Vector;

public class SproxelManager
{
	private Vector<Sproxel> m_Sproxels = new Vector<Sproxel>();
	private LogOutput DebugLogOutput = null;
	private Context m_Context = null;
	private float m_CurrentScale = 1f;

	public SproxelManager(LogOutput debugLogOutput, Context context)
	{
		DebugLogOutput = debugLogOutput;
		m_Context = context;
	}

	public float[] getSproxelVertices_Translated(String sproxelFilename, float translate_x, float translate_y, float translate_z, int rotation, float scale_x, float scale_y, float scale_z)
	{
		Sproxel currentSproxel = findSproxel(sproxelFilename);
		return currentSproxel.getTranslatedVertexBuffer(translate_x, translate_y, translate_z, rotation, scale_x, scale_y, scale_z);
	}

	public float[] getSproxelVertices_TranslatedInterleavedArray(String sproxelFilename, float translate_x, float translate_y, float translate_z, int rotation, float scale_x, float scale_y, float scale_z)
	{
		Sproxel currentSproxel = findSproxel(sproxelFilename);
		return currentSproxel.getTranslatedInterleavedArray(translate_x, translate_y, translate_z, rotation, scale_x, scale_y, scale_z);
	}

	public FloatBuffer getSproxelColors(String sproxelFilename)
	{
		Sproxel currentSproxel = findSproxel(sproxelFilename);
		return currentSproxel.getColorBuffer_PositionAtZero();
	}

	/**
	 * Matches names with a linear scan that ignores case. On a miss it loads the file with the
	 * current scale, appends it to the cache and logs the new cache size.
	 */
	public Sproxel findSproxel(String sproxelFilename)
	{
		Sproxel found = null;
		for (int i = 0; i < m_Sproxels.size(); i++)
		{
			if (sproxelFilename.equalsIgnoreCase(m_Sproxels.get(i).m_SproxelFilename))
			{
				found = m_Sproxels.get(i);
				break;
			}
		}
		if (found == null)
		{
			Sproxel newSproxel = new Sproxel();
			newSproxel.loadCubeKingdomFile(m_Context, sproxelFilename, false, m_CurrentScale);
			m_Sproxels.add(newSproxel);
			found = m_Sproxels.lastElement();
			DebugLogOutput.log(3, "SproxelManager.findSproxel() loaded sproxel #" + m_Sproxels.size() + " from file" + sproxelFilename);
		}
		return found;
	}

	/**
	 * A model already cached keeps the scale it was loaded with, even when it is requested again
	 * after this call.
	 */
	public void setScaleForNewlyLoadedSproxels(float scale)
	{
		m_CurrentScale = scale;
	}
}
