/*
 * Reads a CubeKingdom voxel text asset into point-sprite vertex and color arrays and rescales it
 * to a unit footprint. loadCubeKingdomFile checks the header, reads one line per voxel, tracks
 * bounds, then normalizes positions so x and y lie around -0.5 to +0.5 and z starts at 0. It can
 * swap y and z and then applies the world transform set by preLoad_setWorldCoordinates, which
 * therefore has to be called before loading. After convertArrays the two getTranslated methods
 * read vertexBuffer and colorBuffer to build moved, axis-swapped or mirrored copies.
 */
package com.pelmera.tools;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.FloatBuffer;

// Loads and stores CubeKingdom sproxel files as point sprites
public class Sproxel extends PointSpritesMesh
{
    // sproxel file path
	private static final String SPROXELPATH = "sproxel/"; 
	
    public static final int SPROXELS_PER_FIELD = 10;

    public String m_SproxelFilename = null;

    /**
     * Height of the model after normalization, (z_max - z_min) / scaleFactor; stays 1.0 until a
     * load gets that far.
     */
    public float m_Zmax = 1.0f; // maximum z coordinate, normalized

    //--- world coordinates --- whether loaded sproxels get placed into world coordinates
    private boolean m_WorldCoordinatesUsed = false;
    //--- offsets to place loaded sproxels into world
    private float m_WorldOffsetX = 0.0f; private float m_WorldOffsetY = 0.0f; private float m_WorldOffsetZ = 0.0f;
    //--- scaling of loaded sproxels in world
    private float m_WorldScaleX = 1.0f;  private float m_WorldScaleY = 1.0f;  private float m_WorldScaleZ = 1.0f;


    //----- Pre-Load --------------------------------

    // call before loading a sproxel to place it into world coordinates
    public void preLoad_setWorldCoordinates( float scale_x, float scale_y, float scale_z, float offset_x, float offset_y, float offset_z )
    {
        // Only loads done afterwards are affected, and nothing in this class clears the flag, so
        // later loads keep using these values.
        m_WorldCoordinatesUsed = true;
        m_WorldScaleX = scale_x;
        m_WorldScaleY = scale_y;
        m_WorldScaleZ = scale_z;
        m_WorldOffsetX = offset_x;
        m_WorldOffsetY = offset_y;
        m_WorldOffsetZ = offset_z;
    }

    //----- Main -----

	// load given file from asset folder
    public void loadCubeKingdomFile( Context context, String sproxelFilename, boolean swap_y_and_z, float scale_xz ) 
    {
        //-- Setup small buffer ------
        try( InputStream is = context.getAssets().open( SPROXELPATH + sproxelFilename, AssetManager.ACCESS_STREAMING );
             BufferedReader br = new BufferedReader( new InputStreamReader( is ), 4096 ) )
        {

        	String line;
        	String voxelCount;
        	int i,POINTSPRITESCOUNT;
	
        	//-- read file header ----------
	        String fileformat = br.readLine();
	        // matches() needs the whole line to fit, so the first line must be exactly
	        // CubeKingdom; a missing line gives null and the call throws.
	        if( !fileformat.matches( "CubeKingdom") )
	        	throw new Exception( "Error: Trying to read 'CubeKingdom' from first line of file, but got: " + fileformat );
	        
	        line = br.readLine();		      
        	// The first space-separated token must be '1', which the code takes to mean voxel
        	// lines carry colors.
        	String[] tokens = line.split(" ");
        	if( !tokens[0].equals("1") )
        	    throw new Exception( ".cko File must contain colored voxel defintions! Read aborted" );
        	
	        // read sproxel count 
        	voxelCount = br.readLine();
	        // The count sizes the arrays through setupArrays before any voxel is read.
	        int voxels = Integer.parseInt( voxelCount );
	        
	        setupArrays( voxels );
	        
	        float x,y,z;
	        int a,r,g,b;
            // Bounds start at opposite extremes so the first voxel sets all six.
            float x_min = 99999.9f;
            float y_min = 99999.9f;
            float z_min = 99999.9f;
            float x_max = - 99999.9f;
            float y_max = - 99999.9f;
            float z_max = - 99999.9f;

	        // read all voxels the header announced
	        for( i = 0; i < voxels; i++ ) 
	        {
	        	// A short file aborts; lines after the announced count are ignored.
	        	line = br.readLine();
	        	if( line == null ) 
	        	    throw new Exception( ".cko File has less entries (" + i + ") than header claims (" + voxels + ")! Read aborted" );
	        	
	            tokens = line.split(" ");
	                        
	            // file order is x, z, y and color as hex ARGB
	            x = Integer.parseInt( tokens[0] );
	            z = Integer.parseInt( tokens[1] );
	            y = Integer.parseInt( tokens[2] );
	            a = Integer.parseInt( tokens[3].substring(0, 2), 16 );
	            r = Integer.parseInt( tokens[3].substring(2, 4), 16 );
	            g = Integer.parseInt( tokens[3].substring(4, 6), 16 );
	            b = Integer.parseInt( tokens[3].substring(6, 8), 16 );

                // Only x and y are multiplied by scale_xz; z keeps its file value.
                x = x * scale_xz;
                y = y * scale_xz;

	            // get dimensions of import. it has to be fit to (-0.5,-0.5,0.0) -> (+0.5,+0.5,1.0)
	            if( x < x_min ) x_min = x;
	            if( y < y_min ) y_min = y;
                if( z < z_min ) z_min = z;
	            if( x > x_max ) x_max = x;
	            if( y > y_max ) y_max = y;
                if( z > z_max ) z_max = z;

                // Each voxel takes three vertex floats and four color floats, colors mapped from
                // 0-255 to 0-1 in RGBA order.
                m_vertices[i*3+0] = x;
                m_vertices[i*3+1] = y;
                m_vertices[i*3+2] = z;
                m_colors[i*4+0] = r / 255.f;
                m_colors[i*4+1] = g / 255.f;
                m_colors[i*4+2] = b / 255.f;
                m_colors[i*4+3] = a / 255.f;
            }
	        // The loop either finishes or throws, so this always equals voxels.
	        POINTSPRITESCOUNT = i;
            
            // 2. loop -- finalize importing files details
            float x_size = Math.abs(x_max - x_min) + 1;
            float y_size = Math.abs(y_max - y_min) + 1;

            // The larger of the x and y sizes, but at least 10, divides all three axes, so
            // proportions are kept and small models are not enlarged.
            float scaleFactor = x_size;
            if( y_size > scaleFactor ) scaleFactor = y_size;
            if( scaleFactor < 10 ) scaleFactor = 10;
            m_Zmax = (z_max-z_min) / scaleFactor;

            // and then normalize sproxel data
            for( i = 0; i < POINTSPRITESCOUNT; i++ )
            {
                // shift the values
                m_vertices[i*3+0] = ((m_vertices[i*3+0] - x_min + 0.5f)/scaleFactor) - 0.5f;
                // x and y get a half-cell shift and are centred: with min 2 and scaleFactor 10,
                // value 2 maps to -0.45 and 7 to 0.05; z only starts at 0.
                m_vertices[i*3+1] = ((m_vertices[i*3+1] - y_min + 0.5f)/scaleFactor) - 0.5f;
                m_vertices[i*3+2] = ((m_vertices[i*3+2] - z_min)/scaleFactor);

                // swap Y and Z if requested
                if(swap_y_and_z == true)
                {
	                // The swap follows normalization, so the normalized height ends up in y and
	                // the y world scale and offset then apply to it.
	                float temp = m_vertices[i*3+1];
                    m_vertices[i*3+1] = m_vertices[i*3+2];
                    m_vertices[i*3+2] = temp;
                }

                // offset and scale sproxel into world coordinates
                if( m_WorldCoordinatesUsed )
                {
                    // World scale applies to the normalized value before the offset, e.g. scale 2
                    // and offset 3 turn -0.45 into 2.1.
                    m_vertices[i*3+0] = m_WorldOffsetX + ( m_WorldScaleX * m_vertices[i*3+0] );
                    m_vertices[i*3+1] = m_WorldOffsetY + ( m_WorldScaleY * m_vertices[i*3+1] );
                    m_vertices[i*3+2] = m_WorldOffsetZ + ( m_WorldScaleZ * m_vertices[i*3+2] );
                }
	        }

	        // pack arrays into buffers
	        convertArrays();

            // Set only after a complete load, so it stays unchanged when reading fails.
            m_SproxelFilename = sproxelFilename;
	    }
        catch( Exception e )
        {
            // Errors are reported and swallowed; the arrays may already hold part of the load.
            new ErrorOutput( "Sproxel::Sproxel()", "Error reading CubeKingdom file: " + sproxelFilename + ". Exception:", e );
        }
	}

    //----- Utility -----------

    // return current sproxel positions and colors interleaved, positions translated by given offsets and scale variables
    float[] getTranslatedInterleavedArray( float translation_x, float translation_y, float translation_z,
                                  int rotation, float scale_x, float scale_y, float scale_z )
    {
        // Seven floats per sprite, three position values then four color values, sized from the
        // two buffer capacities.
        float[] vertices = new float[vertexBuffer.capacity()+colorBuffer.capacity()];

        // East rotation, or a 50% pick for ROTATE_RANDOM, reads each sprite's y into x and its x
        // into y.
        int x_offset = 0;
        int y_offset = 1;
        if( rotation == SproxelInfo.ROTATE_EAST ||
            (rotation == SproxelInfo.ROTATE_RANDOM && Tools.random() < 0.5f) )
        {
            // rotate sproxels with east
            x_offset = 1;
            y_offset = 0;
        }
        // A scale at or below SCALE_RANDOM becomes +1 or -1 at random, mirroring that axis half
        // the time; each choice is made once per call for all sprites.
        if( scale_x <= SproxelInfo.SCALE_RANDOM )
        {
            scale_x = 1.0f;
            if( Tools.random() < 0.5f ) scale_x = -1.0f;
        }
        if( scale_y <= SproxelInfo.SCALE_RANDOM )
        {
            scale_y = 1.0f;
            if( Tools.random() < 0.5f ) scale_y = -1.0f;
        }

        // Absolute get() reads leave the buffer positions unchanged.
        for( int i = 0; i < m_PointSpriteVertexCount; i++ )
        {
            vertices[i*7+0] = (vertexBuffer.get( i*3+x_offset ) * scale_x) + translation_x;
            vertices[i*7+1] = (vertexBuffer.get( i*3+y_offset ) * scale_y) + translation_y;
            vertices[i*7+2] = (vertexBuffer.get( i*3+2 ) * scale_z) + translation_z;

            vertices[i*7+3] = colorBuffer.get( i*4+0 );
            vertices[i*7+4] = colorBuffer.get( i*4+1 );
            vertices[i*7+5] = colorBuffer.get( i*4+2 );
            vertices[i*7+6] = colorBuffer.get( i*4+3 );
        }

        return vertices;
    }

    // return current sproxel vertex buffer translated by given offsets and scale variables
    float[] getTranslatedVertexBuffer( float translation_x, float translation_y, float translation_z,
                                  int rotation, float scale_x, float scale_y, float scale_z )
    {
        // Same transform as the interleaved version but positions only; the loop walks the flat
        // array three floats at a time.
        float[] vertices = new float[vertexBuffer.capacity()];

        int x_offset = 0;
        int y_offset = 1;
        if( rotation == SproxelInfo.ROTATE_EAST ||
                (rotation == SproxelInfo.ROTATE_RANDOM && Tools.random() < 0.5f) )
        {
            // rotate sproxels with east
            x_offset = 1;
            y_offset = 0;
        }
        if( scale_x <= SproxelInfo.SCALE_RANDOM )
        {
            scale_x = 1.0f;
            if( Tools.random() < 0.5f ) scale_x = -1.0f;
        }
        if( scale_y <= SproxelInfo.SCALE_RANDOM )
        {
            scale_y = 1.0f;
            if( Tools.random() < 0.5f ) scale_y = -1.0f;
        }

        for( int i = 0; i < vertices.length; i+=3 )
        {
            vertices[i+0] = (vertexBuffer.get( i+x_offset ) * scale_x) + translation_x;
            vertices[i+1] = (vertexBuffer.get( i+y_offset ) * scale_y) + translation_y;
            vertices[i+2] = (vertexBuffer.get( i+2 ) * scale_z) + translation_z;
        }

        return vertices;
    }

    /**
     * Rewinds the shared color buffer so a relative read starts at the first color; the buffer
     * itself is returned, not a copy.
     */
    FloatBuffer getColorBuffer_PositionAtZero()
    {
        colorBuffer.position(0);
        return colorBuffer;
    }
}
