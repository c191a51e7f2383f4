/*
 * Parses a line-based shape asset in two phases and forwards each shape to overridable callbacks.
 * The header phase collects key/value lines (version, parts_count, per-part counts, outline_count,
 * scale) until the first '# part' marker, then validates them. prepareMeshes is called once with
 * the totals before any add callback, so subclasses can size their storage. The content phase
 * reads triangle, circle and line blocks, whose numeric operands follow on separate lines, and
 * checks that each part reaches its declared count. Any exception, including a parse error, goes
 * to ErrorOutput and the method returns normally.
 */
package com.pelmera.tools;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/** Reads shape files (Sha file version 2 or higher) from the assets:
 - first the header with all required values
 - then the list of triangles and other shape primitives
The content is handed to the overridable callbacks, so inheriting classes decide what to do with it.
*/
public class ShapeFileReader
{
    /**
     * external_scale_factor multiplies the header scale, and that product multiplies every x, y
     * and circle radius; z values are not scaled.
     */
    protected void readShapeFile( Context context, String shapeFilename, float external_scale_factor )
    {
        //-- Setup small buffer --- IO part --
        try( InputStream is = context.getAssets().open( shapeFilename, AssetManager.ACCESS_STREAMING );
             BufferedReader br = new BufferedReader( new InputStreamReader(is), 16384 ) )
        {
            String line;
            //-- IO part end --------------------

            //-- Get Header Data --
            boolean version_okay = false;
            // Stays 0 when no parts_count line appears, and then both per-part loops below run
            // zero times.
            int count_of_parts = 0;
            int[] part_counts = null;
            int outline_count = 0;
            // Sentinel meaning the key was not read; a file whose scale is exactly -1.111 is
            // reported as missing too.
            float scale = -1.111f;
            int current_part = -1; // = we're in header
            while(( line = br.readLine()) != null )
            {
                // The header loop stops at the first marker, so this marker is consumed here and
                // content reading begins inside part 0.
                if(line.startsWith("# part"))
                {
                    // header finished, content coming up
                    current_part = 0;
                    break;
                }

                if( line.startsWith("Sha file") )
                {
                    // The version is parsed from index 10 onward, past the tag and its separator;
                    // a version below 2.0 aborts the read.
                    float version = Float.parseFloat( line.substring(10) );
                    if( version < 2.0f ) throw new Exception( "Expecting Sha file version 2.0 or higher, found: " + version );
                    version_okay = true;
                }
                if( line.startsWith("parts_count") )
                {
                    // The key is 11 characters, so index 12 skips it and one separator; the 1 to 9
                    // range fits the single-digit part index parsed below.
                    count_of_parts = Integer.parseInt( line.substring(12), 10 );
                    if( (count_of_parts <= 0) || (count_of_parts >= 10) )
                        throw new Exception( "Given parts_count not in range (1 to 9) with: " + count_of_parts );
                    // Every entry starts at -1 so the later check can tell which partN_count lines
                    // were absent.
                    part_counts = new int[count_of_parts];
                    for( int i=0; i<count_of_parts; i++ )
                        part_counts[i] = -1;
                }
                // Matches 'partN_count=' with one digit N at index 4; the 's' test keeps
                // parts_count lines out, and the value starts at index 12, e.g. 'part1_count=7'
                // stores 7 in part_counts[1].
                if( line.startsWith("part") && !line.startsWith("s", 4) &&
                    line.startsWith("_count=", 5) )
                {
                    // get part i=0,1,2
                    int part_num = Integer.parseInt( line.substring( 4, 5), 10 );
                    part_counts[part_num] = Integer.parseInt( line.substring( 12 ), 10 );
                }
                if( line.startsWith("outline_count") )
                {
                    // Used only to size the outline storage in prepareMeshes; line primitives read
                    // later are not counted against it.
                    outline_count = Integer.parseInt( line.substring( 14 ), 10 );
                }
                if( line.startsWith("scale") )
                {
                    // Index 6 skips the five-letter key and one separator.
                    scale = Float.parseFloat( line.substring(6) );
                }
            }

            // check if shape header had all required values
            if( !version_okay ) throw new Exception( "Trying to read 'Sha file' version tag from header, but wasn't found in header!" );

            // A negative entry means its partN_count line was absent or held a negative value.
            for( int i=0; i < count_of_parts; i++ )
                if( part_counts[i] < 0 ) throw new Exception( "Trying to read 'part" + i + "_count', but was <0 or wasn't found in header!" );

            if( scale == -1.111f ) throw new Exception( "Trying to read 'scale', but wasn't found in header!" );

            // Also fails when the stream ended without any '# part' marker.
            if( current_part < 0 ) throw new Exception( "Trying to read '# part', but wasn't found at end of header!" );

            //-- Get Content --
            int total_counts = 0;
            // Sum of declared primitives over all parts, e.g. part counts {2, 3} give 5; it bounds
            // current_count in the content loop.
            for( int i=0; i < count_of_parts; i++ ) total_counts += part_counts[i]; // total
            // Called before any add callback and before the external factor is folded into scale.
            prepareMeshes( total_counts, part_counts, count_of_parts, outline_count );

            scale = scale * external_scale_factor;
            // These three Coords are reused for every primitive; all their fields are overwritten
            // before each callback, so a callback may change them but must copy them to keep them.
            Coords pos1 = new Coords();
            Coords pos2 = new Coords();
            Coords pos3 = new Coords();
            float z_depth = 0.0f;
            // Circle centres sit one unit behind the z of triangles and lines.
            float eye_z_depth = z_depth - 1.0f;
            int current_count = 0;
            int current_part_count = 0;
            int current_part_start = 0;

            while(( line = br.readLine()) != null )
            {
                // The check runs at the top of each pass, so it trips only when another line
                // follows a primitive that pushed the count past the total.
                if( current_count > total_counts )
                    throw new Exception( "File does not end when expected after reading number of parts: " + total_counts + ". last line read is: " + line );

                if(( line.startsWith("# part") ))
                {
                    // starting new part -- check if older part fulfilled its quota
                    current_part_count = current_count - current_part_start; // before part ending
                    // The count is measured from the marker that opened the current part; fewer
                    // primitives than declared aborts, more are accepted, e.g. two triangles
                    // against a count of 2 passes.
                    if( current_part_count < part_counts[current_part] )
                        throw new Exception( "Current part has only " + current_part_count + " parts, but not expectedd " + part_counts[current_part] );

                    current_part_start = current_count;
                    current_part++;
                }
                else if( line.startsWith("triangle") )
                {
                    // Six following lines give the x and y of the three corners, each scaled; a
                    // missing or non-numeric line makes parseFloat throw and aborts the read.
                    pos1.x = Float.parseFloat( br.readLine() ) * scale;
                    pos1.y = Float.parseFloat( br.readLine() ) * scale;
                    pos1.z = z_depth;
                    pos2.x = Float.parseFloat( br.readLine() ) * scale;
                    pos2.y = Float.parseFloat( br.readLine() ) * scale;
                    pos2.z = z_depth;
                    pos3.x = Float.parseFloat( br.readLine() ) * scale;
                    pos3.y = Float.parseFloat( br.readLine() ) * scale;
                    pos3.z = z_depth;
                    addTriangle( pos1, pos2, pos3, current_part );
                    current_count++;
                }
                else if( line.startsWith("circle") )
                {
                    // A circle block is six lines: triangle count, radius, centre x and y, start
                    // and end angle in degrees; the radius is scaled at the call, the angles are
                    // not.
                    int circle_count_of_triangles = Integer.parseInt( br.readLine(), 10 );
                    float radius = Float.parseFloat( br.readLine() );
                    pos1.x = Float.parseFloat( br.readLine() ) * scale;
                    pos1.y = Float.parseFloat( br.readLine() ) * scale;
                    pos1.z = eye_z_depth; // circle center is further away
                    float starting_angle_degree = Float.parseFloat( br.readLine() );
                    float ending_angle_degree = Float.parseFloat( br.readLine() );
                    addCircle( circle_count_of_triangles, pos1, scale*radius, starting_angle_degree, ending_angle_degree, current_part );
                    // The declared triangle count is charged to the current part, e.g. a circle of
                    // 8 adds 8.
                    current_count += circle_count_of_triangles;
                }
                else if( line.startsWith("line") )
                {
                    // Lines are forwarded without a part index and do not add to current_count.
                    pos1.x = Float.parseFloat( br.readLine() ) * scale;
                    pos1.y = Float.parseFloat( br.readLine() ) * scale;
                    pos1.z = z_depth;
                    pos2.x = Float.parseFloat( br.readLine() ) * scale;
                    pos2.y = Float.parseFloat( br.readLine() ) * scale;
                    pos2.z = z_depth;
                    addLine( pos1, pos2 );
                }
                else
                {
                    // Any other line, including an empty one, aborts the read.
                    throw new Exception( "Unknown line in file: " + line );
                }
            }
            // the last part has to fulfil its quota too
            current_part_count = current_count - current_part_start;
            // The index check keeps the lookup inside part_counts when the last marker moved
            // current_part to count_of_parts.
            if( current_part < count_of_parts && current_part_count < part_counts[current_part] )
                throw new Exception( "Current part has only " + current_part_count + " parts, but not expectedd " + part_counts[current_part] );
        }
        catch( Exception e )
        {
            // Reporting here swallows the exception, so callers get no failure signal and the
            // callbacks may have received only part of the data.
            new ErrorOutput( "ShapeFileReader::readShapeFile()", "Error reading shape file at: " + shapeFilename + ". Exception", e );
        }
    }

    //----- Event Handling -----

    protected void prepareMeshes( int total_triangles, int[] part_triangle_counts, int count_of_parts, int outline_count ) throws Exception
    {
        // virtual - just be empty
    }

    /**
     * Receives the reused corner objects and the part index counted from the markers, starting at
     * 0.
     */
    protected void addTriangle( Coords pos1, Coords pos2, Coords pos3, int current_part ) throws Exception
    {
        // virtual - just be empty
    }

    /**
     * Receives the centre at the circle depth and the already scaled radius; the angles pass
     * through unchanged.
     */
    protected void addCircle( int circle_count_of_triangles, Coords pos1, float radius, float starting_angle_degree,
                              float ending_angle_degree, int current_part ) throws Exception
    {
        // virtual - just be empty
    }

    /**
     * Receives scaled end points; lines carry no part index.
     */
    protected void addLine( Coords pos1, Coords pos2 ) throws Exception
    {
        // virtual - just be empty
    }
}
