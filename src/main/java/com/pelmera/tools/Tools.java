package com.pelmera.tools;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Debug;
import android.util.Log;

import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.Deflater;

import net.iharder.Base64;

/**
 * Static helpers shared by the game code. All random helpers draw from one shared generator, so a
 * fixed seed replays the same sequence.
 */
public class Tools {
	
	/**
	 * Seeded with a constant, so every run gives the same sequence until setupRandomSeed is
	 * called.
	 */
	public static Random m_RandomGenerator = new Random( 1980 );
	
	public static void setupRandomSeed( long seed ) { m_RandomGenerator.setSeed( seed ); }
	
	/**
	 * Only logs the elapsed time and mean for five generators, 500000 draws each. It also consumes
	 * values from the shared generator, which shifts every later result.
	 */
	public static void testRandom() {
		final long tests = 500000;
		StopWatch watch = new StopWatch(); 
		
//			Math.random TEST 
		long sum = 0;		
		for ( long i = 0; i < tests; i++ )
			sum += Math.random()*20.0f;
		Log.d( "com.pelmera.misc", "1mio math.random took" + watch.getElapsedMilliSeconds() + "ms. average sum=" + sum/(float)tests  );
		watch.restart();
		
//			Random.nextDouble TEST 
		sum = 0;		
		for ( long i = 0; i < tests; i++ )
			sum += m_RandomGenerator.nextDouble()*20.0f;
		Log.d( "com.pelmera.misc", "1mio Random.nextDouble took" + watch.getElapsedMilliSeconds() + "ms. average sum=" + sum/(float)tests  );
		watch.restart();
		
//			Random.nextFloat TEST 
		sum = 0;		
		for ( long i = 0; i < tests; i++ )
			sum += m_RandomGenerator.nextFloat()*20.0f;
		Log.d( "com.pelmera.misc", "1mio Random.nextFloat took" + watch.getElapsedMilliSeconds() + "ms. average sum=" + sum/(float)tests  );
		watch.restart();
		
//			randomInt TEST 
		sum = 0;		
		for ( long i = 0; i < tests; i++ )
			sum += randomInt(5,15);
		Log.d( "com.pelmera.misc", "1mio randomInt(min,max) took" + watch.getElapsedMilliSeconds() + "ms. average sum=" + sum/(float)tests  );
		watch.restart();

//			Random.nextInt TEST 
		sum = 0;		
		for ( long i = 0; i < tests; i++ )
			sum += m_RandomGenerator.nextInt() % 20;
		Log.d( "com.pelmera.misc", "1mio Random.nextInt took" + watch.getElapsedMilliSeconds() + "ms. average sum=" + sum/(float)tests  );
	}
	
	//returns an integer between min and max inclusively, so: 0.....9 <- randomInt(0,9)
	public static int randomInt(int min, int max)
	{
		 // Reversed bounds return max instead of throwing; nextInt throws for a bound of zero or
		 // less.
		 if(max < min) 
			 return max; 
		 // The bound is the count of values. For example, (5,15) calls nextInt(11), which gives
		 // 0..10, shifted to 5..15.
		 int r = m_RandomGenerator.nextInt(max + 1 - min);
		 r += min;
		 return r; 
	}
	
	//returns true or false
	public static boolean randomBoolean()
	{	
		return m_RandomGenerator.nextBoolean();
	}
	
	//return a random letter or digit
	public static char randomLetterOrNumber()
	{
		// 62 equally likely slots: 0-9 are digits, 10-35 are upper case and 36-61 are lower case.
		int number = randomInt(0,26+26+10-1);
		char returnThis;
		if(number < 10)
			returnThis = (char) ( number + 48 ); //in UNICODE table: 48 ="0".  so: 0,1,2,3.... --> "012345..."
		else
		{
			number -= 10;
			if(number < 26)
				returnThis = (char) ( number + 65 ); //in UNICODE table: 65 ="A".  so: 0,1,2,3.... --> "ABCD..."
			else
			{
				number -= 26;
				returnThis =  (char) ( number + 97 ); //in UNICODE table: 97 ="a".  so: 0,1,2,3.... --> "abcd..."
			}
		}
		return returnThis;
	}
	
	//returns a float between min (inclusive) and max (exclusive)
	public static float random	(float min, float max)
	{
		// If max is below min, the result lies in (max, min] instead.
		return m_RandomGenerator.nextFloat()*(max-min)+min;
	}
	
	//returns a float between 0 (inclusive) and 1 (exclusive)
	public static float random	()
	{
		return m_RandomGenerator.nextFloat();
	}
	
	//returns a float between min and max, tends to return values closer to "min"
	//bound_percentage = ]0;1]. lower values will produce more randomized near lower bound (min)
	public static float randomizeNearLowerBound	(float min, float max, float bound_percentage)
	{
		// bound_percentage shrinks the span. For example, min 0, max 10 and 0.3 give values in
		// [0,3).
		return m_RandomGenerator.nextFloat()*(max-min)*bound_percentage+min;
	}
   
    public static float clamp(float value, float minimum, float maximum)
    {
    	if(value < minimum)
    		return minimum;
    	if(value > maximum)
    		return maximum;
    	return value;
    }
    public static int clamp(int value, int minimum, int maximum)
    {
    	if(value < minimum)
    		return minimum;
    	if(value > maximum)
    		return maximum;
    	return value;
    }
    
    //ensures that value always stays within min/max by wrapping
    public static float clamp_modulo(float value, float min, float max)
    {
    	// Shifts by whole ranges, so 370 in 0..360 gives 10. A value equal to max stays max. max
    	// must exceed min, and values many ranges away take many passes.
    	float range_dif = (max-min);
    	while(value > max)
    		value-= range_dif;
    	while(value < min)
    		value+= range_dif;
    	return value;
    }
    
    //ensures that value is always positive and loops around if underflow or manages overflowing divisor stuff
    public static int array_modulo(int value, int divisor)
    {
	    // Negatives are raised by whole divisors so % sees a non-negative value, so (-3,5) gives
	    // 2. divisor must be positive.
	    while ( value < 0 )
	    	value += divisor;
	    return value % divisor;
    }
	    
    //returns the correct result of the modulo operator. Java Behaves strange if number_to_divide is negative.
    public static int positive_modulo(int number_to_divide, int divide_by)
    {
        // Java's % keeps the sign of the dividend, and adding divide_by moves it into range. For
        // example, (-3,5): -3 + 5 = 2, and 2 % 5 = 2.
        return ((number_to_divide % divide_by) + divide_by) % divide_by;
    }

    public static float array_modulo_float(float value, float divisor)
    {
	    while ( value < 0 )
	    	value += divisor;
	    return value % divisor;
    }
    
    
    //converts the angle value in radians into degrees
    public static final float PI = 3.1415927f;
    public static float radToDeg (float radians_angle)
    {
    	return (radians_angle / PI) * 180.0f;
    }
    
    //converts the angle value in degrees into radians
    public static float degToRad (float degree_angle)
    {
    	return (degree_angle / 180.0f) * PI;
    }

    //advances value by time_step, returning -1 once 1 has been reached
    public static float animateBlink_useReturnValueAbsolute(float value, float time_step) {
    	// -1 tells the caller that the step reached or passed 1. For example, 0.9 plus 0.2 returns
    	// -1, not 1.1.
    	if(value + time_step >= 1.0f)
    		return -1.0f;
    	return value + time_step;
    }
    
	/**
	 * Breaks at the last space once max_characters_per_line is passed, and always at '~' or '\n'.
	 * Lines are joined with '\n'.
	 */
	public static String splitStringIntoLines (String infoText, int max_characters_per_line)
	{
		String returnLines = "";
		// Text longer than one line starts the count at -1. Text that fits is reset to 0 just
		// below.
		int currentLineLength = (-1), lastwordStart = 0;
		
		//if only one line of text, make sure it appears correctly since we need the loop to trigger the text dump
		if(infoText.length() <= max_characters_per_line)
			currentLineLength = 0;
		
		int c = 0;
		for(; c<infoText.length(); c++)
		{
			currentLineLength++;
			
			boolean manualWrapNSTYLE = infoText.charAt(c) == '\n';
			boolean manualWrap = infoText.charAt(c) == '~' || manualWrapNSTYLE;
			
			if((currentLineLength > max_characters_per_line)||manualWrap) //written too much or manual ~ terminater
			{		
				//dump new line text to buffer
				if(manualWrap) //manual wrapping
					lastwordStart = c;
	
				// On the first line lineStart can be negative, and the branch below then takes the
				// text from index 0.
				int lineStart = c - currentLineLength;
				if(lineStart > 0) //this is done to ignore first space
					lineStart++;
				int length = lastwordStart - lineStart;
				// If substring throws, for example on consecutive breaks, that line is skipped and
				// the loop goes on.
				try { //only way to handle multiple newlines in a row
					if(lineStart < 0)
						returnLines += infoText.substring( 0, lineStart + length ) + "\n";
					else
						returnLines += infoText.substring( lineStart, lineStart + length ) + "\n";
				}catch (Exception e){ }
				//set pointer to new lines start
				currentLineLength = c - lastwordStart;
			}
			
			if(infoText.charAt(c) == ' ') //remember for wrapping if hit for manual overwriting
				lastwordStart = c;
		}
		// The text after the last break is appended without a trailing newline.
		int lineStart = c - currentLineLength;
		int length = infoText.length() - lineStart;
		returnLines += infoText.substring( lineStart, lineStart + length );
		
		return returnLines;
	}
    
	//cuts value down to sub_digits decimal places
	public static float shortenFloatDigits_SLOW (float value, int sub_digits)
	{
		float push_dat_strong_decimal_pawa_in_da_fuckin_number = (float) Math.pow(10.0, sub_digits);

		// The int cast truncates toward zero. With 1 digit, 3.987 becomes 39 / 10 = 3.9 and -3.987
		// becomes -3.9.
		return (((int)(value*push_dat_strong_decimal_pawa_in_da_fuckin_number))/push_dat_strong_decimal_pawa_in_da_fuckin_number);
	}

	public static String getMemoryStats()
	{
		// Byte counts times this give MB, so 3145728 bytes is 3.0 MB.
		float byte_to_mb = 1.0f / (1024.0f * 1024.0f);
		int digits_round_to_after_point = 1;
		//Native
		float NatHeapUsed = Tools.shortenFloatDigits_SLOW( (Debug.getNativeHeapAllocatedSize() ) * byte_to_mb, digits_round_to_after_point);
		float NatHeapSize = Tools.shortenFloatDigits_SLOW( (Debug.getNativeHeapSize() ) * byte_to_mb, digits_round_to_after_point);
		float NatHeapFree =  Tools.shortenFloatDigits_SLOW( (Debug.getNativeHeapFreeSize() ) * byte_to_mb, digits_round_to_after_point);

		//Java
		float RunTotalMem =  Tools.shortenFloatDigits_SLOW( (Runtime.getRuntime().totalMemory() ) * byte_to_mb, digits_round_to_after_point);
		float RunMaxMem =  Tools.shortenFloatDigits_SLOW( (Runtime.getRuntime().maxMemory() ) * byte_to_mb, digits_round_to_after_point);
		float RunFreeMem =  Tools.shortenFloatDigits_SLOW( (Runtime.getRuntime().freeMemory() ) * byte_to_mb, digits_round_to_after_point);

		return " MemUsed: " + ( RunTotalMem ) +  " MB total / " + ( RunMaxMem ) +  " MB max " +
				"( " + ( RunFreeMem ) +  "MB free)," +
				" Native: " + ( NatHeapUsed ) +  " MB alloc / " + ( NatHeapSize ) + " MB size " +
				"(" + ( NatHeapFree ) +  " MB free)";
	}
	
	public static boolean areN4neighbours(int x1, int y1, int x2, int y2) {
		// True only when the cells share an edge; diagonal or identical cells give false.
		if(Math.abs(x1 - x2) + Math.abs(y1 - y2) == 1)
			return true;
		return false;
	}
	
	public static Vector2Dint random2DdirectionN4() {
		Vector2Dint dir = new Vector2Dint(0,0);
		
		switch( Tools.randomInt(0, 3 ) ) {
		case 0:
			dir.x = 1; 		dir.y =	0; break;
		case 1:
			dir.x = 0; 		dir.y =	1; break;
		case 2:
			dir.x = -1; 	dir.y =	0; break;
		default:
			dir.x = 0; 		dir.y =	-1; break;
		}
		return dir;
	}
	
	
	public static float blendDegreeRotations(float current_rotation, float target_rotation, float blend)
	{
		// When the gap exceeds half a turn, shifting current by 360 makes the blend take the short
		// way. For example, 350 to 10 gives dif = -340, current becomes -10, and blend 0.5 gives
		// 0. The result can fall outside 0..360.
		float dif = target_rotation-current_rotation;
		if(dif > 180.0f)
			current_rotation += 360.0f;
		if(dif < -180.0f)
			current_rotation -= 360.0f;
		return current_rotation*(1.0f-blend) + target_rotation*(blend);
	}
	
	/*
	 * 		BLEND MATRIX fast8_mat_blend */		
	public static void blendMatriX(float[] source_matrix_to_be_modified, float[] dest_matrix, float blend)
	{
		// Blends all 16 entries in place; blend 0 keeps the source and 1 copies dest. Both arrays
		// need at least 16 entries.
		float inv_blend = 1.0f - blend;
		for(int i=0; i<16; i++)
		{
			float blended = source_matrix_to_be_modified[i]*inv_blend + dest_matrix[i]*blend;
			source_matrix_to_be_modified[i] = blended;
		}
	}
	
	public static float dist(float x1, float y1, float x2, float y2)
	{
		float xdiff = x2-x1;
		float ydiff = y2-y1;
		return (float)Math.sqrt(xdiff*xdiff + ydiff*ydiff);
	}
	
	public static float calculateDistance2D(float x1, float y1, float x2, float y2) {
	    float dist_x = x1-x2;
	    float dist_y = y1-y2;
	    return (float)Math.sqrt(dist_x*dist_x + dist_y*dist_y);
	}
	
	
	public static boolean doesRayHitAABB(float ray_origin_x, float ray_origin_y, float ray_origin_z, float ray_dir_x, float ray_dir_y, float ray_dir_z, float box_center_x, float box_center_y, float box_center_z, float box_extents_x, float box_extents_y, float box_extents_z)
	{
	    //separating axis test of the ray against the axis aligned box

	    float  fADdU[] = new float[3] ;
	    float  fAWxDx, fAWxDy, fAWxDz ;

	    float kDiff_x = ray_origin_x - box_center_x;
	    float kDiff_y = ray_origin_y - box_center_y;
	    float kDiff_z = ray_origin_z - box_center_z;

	    // If the origin is outside this axis slab and the direction points away or runs parallel
	    // (product >= 0), the ray can never enter.
	    if ( Math.abs(kDiff_x) > box_extents_x && kDiff_x * ray_dir_x >= 0.0f )
	        return false;

	    if ( Math.abs(kDiff_y) > box_extents_y && kDiff_y * ray_dir_y >= 0.0f )
	        return false;

	    if ( Math.abs(kDiff_z) > box_extents_z && kDiff_z * ray_dir_z >= 0.0f )
	        return false;

	    fADdU[0] = Math.abs(ray_dir_x);
	    fADdU[1] = Math.abs(ray_dir_y);
	    fADdU[2] = Math.abs(ray_dir_z);
	    // The last three tests use the cross products of the direction with each box axis. The ray
	    // misses when the projected offset exceeds the box's projected radius.
	    fAWxDx = Math.abs(ray_dir_y*kDiff_z - ray_dir_z*kDiff_y);
	    if ( fAWxDx > box_extents_y*fADdU[2] + box_extents_z*fADdU[1] )
	        return false;

	    fAWxDy = Math.abs(ray_dir_z*kDiff_x - ray_dir_x*kDiff_z);
	    if ( fAWxDy > box_extents_x*fADdU[2] + box_extents_z*fADdU[0] )
	        return false;

	    fAWxDz = Math.abs(ray_dir_x*kDiff_y - ray_dir_y*kDiff_x);
	    if ( fAWxDz > box_extents_x*fADdU[1] + box_extents_y*fADdU[0] )
	    {
	        return false;
	    }

	    return true;
	}

	/**
	 * Prepends c until goal_length is reached; a string already that long comes back unchanged.
	 */
	public static String addLeadingSigns(String str_to_fill, char c, int goal_length) {
		int my_length = str_to_fill.length();
		int needed_length = (goal_length-my_length);
		
		for(int i=0; i<needed_length; i++) {
			str_to_fill = c + str_to_fill;
		}
		return str_to_fill;
	}


	
	/**
	 * For example, 3725 gives "1:02:05", 65 gives "1:05", and 5 gives "5", or "0:05" with
	 * minute_dots.
	 */
	public static String secondsToTimeString(int total_seconds, boolean minute_dots) {
		int counter = total_seconds;
		String output = new String("");
		boolean to_minute_added = false;
		boolean to_hour_added = false;
		if(total_seconds >= 3600) {	//make enough dots
			int hours = ((counter)/(3600));
			counter = counter - hours*3600;
			output += hours + ":";
			to_hour_added = true;
		}
		if(total_seconds >= 60 || minute_dots) {
			int minutes = ((counter)/(60));
			counter = counter - minutes*60;
			if(to_hour_added && minutes < 10)
				output += "0";						// provide leading zero like "01"
    		output += minutes + ":";
			to_minute_added = true;
		}
		if(to_minute_added) {
			if(counter < 10)
				output += "0";						// provide leading zero like "01"
		}
		
		output += counter;							// place whatever number is left in this position
		
		return output;
	}
	
	
	public static String byteArrayToNumberString(byte[] bytes) {
		// Overwrites the caller's array in place. Values 0-9 become the characters '0'-'9'.
		for(int i=0; i<bytes.length; i++)
			bytes[i] = (byte) (bytes[i] + 48);
		return new String(bytes);
	}
	
	public static void sendEmailViaIntent(Context context, String intent_chooser_title, String to_adress, String subject, String mail_body_content) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        
        emailIntent.setType("plain/text");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ to_adress });
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mail_body_content);
        context.startActivity(Intent.createChooser(emailIntent, intent_chooser_title));
	}
	
	public static String prepareAchievmentStats(SharedPreferences prefs, String achievment_string_has_to_contain) {
	    String achievments = "";
	    // Lists every stored preference whose key contains the text, one "key=value" per line,
	    // each preceded by a newline. The order follows the map's key set.
	    Map<String, ?> km = prefs.getAll();
	
	    Set<String> keys = km.keySet();
	
	    for (String key : keys) {
	        if(key.contains(achievment_string_has_to_contain))
	        	achievments += "\n" + (key + "=" + km.get(key));
	    }
	    
		return achievments;
	}
	
	public static boolean stringArrayContains(String[] arrayboy, String stringToCompare) {
	    for(int i=0; i<arrayboy.length; i++) {
	        // True when any element is a substring of stringToCompare, not only when one is equal
	        // to it.
	        if(stringToCompare.contains(arrayboy[i]))
	        	return true;
	    }
	    return false;
	}
	
	public static String stringArrayConcatenated(String[] arrayboy, String split) {
	    String out = new String("");
	    for(int i=0; i<arrayboy.length; i++) {
	    	out += arrayboy[i] + split;
	    }
	    // With an empty array and a non-empty split, the end index goes negative and substring
	    // throws.
	    return out.substring(0, out.length()-split.length()); //kill the last split character, because we dont have a next for-loop anymoar -.-
	}


	//deflates and base64 encodes the highscores, warns if the result gets too long to be used inside a url
	public static String compressHighscores (String inputString) throws Exception {
		// Compressor with highest level of compression
	    Deflater compressor = new Deflater(Deflater.BEST_COMPRESSION, false);

	    // Give the compressor the data to compress
	    compressor.setInput(inputString.getBytes());
	    // finish() must come first so that the single deflate call writes the whole stream,
	    // including its end.
	    compressor.finish();

	    // Compress the data
	    byte[] deflate_compressed_bytes = new byte[inputString.getBytes().length*2 + 16];
	    // The buffer holds twice the byte count plus room for the header and checksum. If the
	    // stream does not fit, finished() stays false and the method throws instead of returning
	    // a partial result.
	    int size_after = compressor.deflate(deflate_compressed_bytes);
	    
	    if( !compressor.finished())
	    	throw new Exception("compressHighscores() failed to do it in one go, most likely because byte array was not large enough!");
	    

	    // Base64 encode for text transmission (option 16: url safe alphabet)
	    String base64_encoded = Base64.encodeBytes( deflate_compressed_bytes, 0, size_after, Base64.URL_SAFE );
	    // The result is sent without its '=' padding.
	    while( base64_encoded.endsWith("=") )
	    	base64_encoded = base64_encoded.substring(0, base64_encoded.length()-1);
	    
	    // This only logs; the long string is still returned.
	    if( base64_encoded.length() > 1900 )
	    	Log.d("com.pelmera.misc","compressHighscores() WARNING: resulting url is longer than 1900 characters!");
	    
	    return base64_encoded;
	} 
	
	/**
	 * Changes pos in place: it rotates first, then mirrors. Two steps is done as a mirror on both
	 * axes, so the flags passed in have no effect there. Other step values leave pos unrotated.
	 */
	public static Vector2Dint getRotatedCoordinatesForSquareSizedArray(Vector2Dint pos, int clockwise_rotate_steps, boolean x_mirror, boolean y_mirror, int array_width, int array_height) {
		int old_x = pos.x;
		int old_y = pos.y;
		
		switch( clockwise_rotate_steps ) {
		case(1):
			// With width 4, one step moves (0,0) to (3,0).
			pos.x = array_width - old_y-1;
			pos.y = old_x; 
			break;
		case(2):
			x_mirror = true;
			y_mirror = true;
			break;
		case(3):
			pos.x = old_y;
			pos.y = array_height - old_x-1; 
			break;
		}
		
		if( x_mirror )
			pos.x = (array_width-1) - pos.x;
		if( y_mirror )
			pos.y = (array_height-1) - pos.y;
		
		return pos;
	}
	
	public static String toString_fixedDigits(float value, int digits) {
		String return_val = "" + value;
		// digits counts the point itself, so 3.14159 with 2 gives "3.1". A shorter text, such as
		// "3.0" with 3, throws.
		return return_val.substring(0,return_val.indexOf('.')+digits);
	}
	
}
