package com.pelmera.tools;

import android.os.Build;
import android.util.Log;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class PhoneAbilities {
	public static final int ABILITY_CONVERT_TEXTURES_16BIT = 0;
	public static final int ABILITY_MIPMAP_AUTO_GENERATE = 1;
	public static final int ABILITY_GLUTILS_TEXSUBIMAGE2D_NONSQUARE = 2;
	public static final int ABILITY_VBO_GL11 = 3;
	public static final int ABILITY_TEXTURE_POINTSPRITES = 4;
	public static final int ABILITY_FRAMEBUFFER_OES = 5;
	public static final int ABILITY_POINT_SIZE_ARRAY_OES = 6;
	public static final int ABILITY_DRIPFX_LOAD_FROM_RES = 7;

	public static final int MINMAX_ALIASED_POINT_SIZE = 0;
	public static final int MINMAX_TEXTURESIZE = 1;

	static final int ABILITY_COUNT = 8;
	static final int MINMAX_COUNT = 2;

	private int DEBUGLOGOUTPUTLEVEL = 1;

	// OpenGL facts:
	private boolean isGL11_Api = false; // is OpenGL API 1.1 usable?
	private boolean isGL11_ApiAndVersion = false; // is OpenGL API 1.1 and does version string == 1.1?
	private boolean isGL11_Reliable = false; // is OpenGL API 1.1 reliable on this phone
	private int m_BitDepth = 0; // sum of the alpha, red, green and blue bits
	private LogOutput DebugLogOutput = null;
	private int m_ViewWidth = 0;
	private int m_ViewHeight = 0;

	// phone info
	private String m_ProductString = "not yet loaded";
	private String m_DeviceString = "not yet loaded"; // useful to detect phone for special phone fixes
	private int m_OsVersion = -1;

	// phone abilities
	private Vector<String> m_BuildLogOutput = new Vector<String>();
	private Vector<String> m_OpenGLBasicsLogOutput = new Vector<String>();
	private Vector<String> m_OpenGLMaxLogOutput = new Vector<String>();
	private Vector<String> m_OpenGLExtensionsLogOutput = new Vector<String>();

	private boolean[] m_SupportedAbilities = new boolean[ABILITY_COUNT];
	private int[] m_MinMax_MinValue = new int[MINMAX_COUNT];
	private int[] m_MinMax_MaxValue = new int[MINMAX_COUNT];

	// check the phone settings at construction time
	public PhoneAbilities(LogOutput debugLogOutput, int use_output_level) {
		DebugLogOutput = debugLogOutput;
		DEBUGLOGOUTPUTLEVEL = use_output_level;

		// class Build:
		// The name of the underlying board, like "goldfish".
		m_BuildLogOutput.add("BOARD: "+Build.BOARD);

		// The consumer-visible brand with which the product/hardware will be associated, if any.
		m_BuildLogOutput.add("BRAND: "+Build.BRAND);

		// The name of the instruction set (CPU type + ABI convention) of native code.
		m_BuildLogOutput.add("CPU_ABI: "+Build.CPU_ABI);

		// The name of the industrial design.
		m_DeviceString = Build.DEVICE;
		m_BuildLogOutput.add("DEVICE: "+m_DeviceString);

		// A build ID string meant for displaying to the user
		m_BuildLogOutput.add ("DISPLAY: "+Build.DISPLAY);

		// Either a changelist number, or a label like "M4-rc20".
		m_BuildLogOutput.add("ID: "+Build.ID);

		// The manufacturer of the product/hardware.
		m_BuildLogOutput.add("MANUFACTURER: "+Build.MANUFACTURER);

		// The end-user-visible name for the end product.
		m_BuildLogOutput.add("MODEL: "+Build.MODEL);

		// The name of the overall product.
		m_ProductString = Build.PRODUCT;
		m_BuildLogOutput.add("PRODUCT: "+m_ProductString);

		// Comma-separated tags describing the build, like "unsigned,debug".
		m_BuildLogOutput.add("TAGS: "+Build.TAGS);

		// The type of build, like "user" or "eng".
		m_BuildLogOutput.add("TYPE: "+Build.TYPE);

		m_OsVersion = Build.VERSION.SDK_INT;
		m_BuildLogOutput.add("ANDROID VERSION: "+determinePhoneOsVersion());

		// CUSTOM: preset abilities
		m_SupportedAbilities[ABILITY_DRIPFX_LOAD_FROM_RES] = true;
		// Case-insensitive substring match on the device name; only these devices on SDK 14 or
		// later lose ABILITY_DRIPFX_LOAD_FROM_RES. DebugLogOutput must not be null here or in
		// determineGLabilities.
		if ((m_DeviceString.toUpperCase().contains("GT-I9100") || m_DeviceString.toUpperCase().contains("SCH-I889")|| m_DeviceString.toUpperCase().contains("GT-N7000") || m_DeviceString.toUpperCase().contains("I777")) &&
				m_OsVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			m_SupportedAbilities[ABILITY_DRIPFX_LOAD_FROM_RES] = false;
			DebugLogOutput.log( 1,"PhoneAbilities Custom: "+m_DeviceString+" AND OsVersion>=14 (Android 4+ / ICS)" );
		}
	}

	/**
	 * Maps the running SDK_INT to a release name for the log. Unlisted levels fall through to the
	 * default, for example 17 gives "17??".
	 */
	public static String determinePhoneOsVersion() {
		int SDK_INT = Build.VERSION.SDK_INT;

		String result;
		switch (SDK_INT) {
			case 3: result="1.5"; break;
			case 4: result="1.6"; break;
			case 5: result="2.0"; break;
			case 6: result="2.0.1"; break;
			case 7: result="2.1"; break;
			case 8: result="2.2"; break;
			case 9: result="2.3"; break;
			case 10: result="2.3.3"; break; // 2.3.3 and 2.3.4
			case 11: result="3.0"; break;
			case 12: result="3.1"; break;
			case 13: result="3.2"; break;
			case 14: result="4.0"; break; // 4.0 and 4.0.1 and 4.0.2
			case 15: result="4.0.3"; break;
			case 16: result="4.1"; break;
			case 10000: result="udb"; break;
			default: result=SDK_INT+"??"; break; // probably something newly defined
		}

		return result;
	}

	// returns size of smallest view dimension
	public int getViewSmallerSize() {
		int result = m_ViewHeight;
		if (m_ViewWidth < result)
			result = m_ViewWidth;
		return result;
	}

	/**
	 * Valid ids are 0 to ABILITY_COUNT-1. Only ABILITY_DRIPFX_LOAD_FROM_RES is set before
	 * determineGLabilities; every other ability reads false until then.
	 */
	public boolean isSupported(int ABILITY_id) throws Exception{
		if (ABILITY_id <0 || ABILITY_id>=ABILITY_COUNT)
			throw new Exception("PhoneAbilities.isSupported() unknown id given: "+ABILITY_id);
		return m_SupportedAbilities[ABILITY_id];
	}

	/**
	 * Clamps into [min, max] for the id. With a max texture size of 2048, 4096 gives 2048 and 1
	 * gives 2. Before GL is queried, or with a null gl, both bounds are 0, so every value becomes
	 * 0.
	 */
	public int checkMinMaxValue(int value_to_check, int MINMAX_id) throws Exception {
		if (MINMAX_id <0 || MINMAX_id>=MINMAX_COUNT)
			throw new Exception("PhoneAbilities.checkMinMaxValue() unknown id given: "+MINMAX_id);

		if (value_to_check > m_MinMax_MaxValue[MINMAX_id])
			value_to_check = m_MinMax_MaxValue[MINMAX_id];
		else
		if (value_to_check < m_MinMax_MinValue[MINMAX_id])
			value_to_check = m_MinMax_MinValue[MINMAX_id];

		return value_to_check;
	}

	// get all the information in strings, mostly for storing attached to bug reports
	// if page < 0 then print all else only print page no. 1, 2, 3 or 4
	public String getAbilityStrings(int page, boolean new_lined) {
		Vector<String> logoutput = new Vector<String>();
		if (page<0 || page == 1)
			logoutput.addAll(m_BuildLogOutput);
		if (page<0 || page == 2)
			logoutput.addAll(m_OpenGLBasicsLogOutput);
		if (page<0 || page == 3)
			logoutput.addAll(m_OpenGLMaxLogOutput);
		if (page<0 || page == 4)
			logoutput.addAll(m_OpenGLExtensionsLogOutput);

		String retval = new String("");

		for (int i=0;i<logoutput.size();i++) {
			// "GL_OES_point_sprite" becomes "point sprite, ". The result keeps its trailing ", ".
			if (page == 4) // extensions only: compact comma separated list
				retval+=logoutput.elementAt(i).replaceAll("GL_", "").replaceAll("OES_", "").replaceAll("_"," ").toLowerCase()+", ";
			else
			if (new_lined)
				retval+=logoutput.elementAt(i)+"\n";
			else
				retval+=logoutput.elementAt(i)+" ";
		}

		return retval;
	}

	// if this function is called the PhoneAbilities object was probably newly created and we need to know the state of the current phone
	// use the string to override/add custom runtime detected issues
	//		for example: if your display keeps crashing on a certain OpenGL renderer than check for it and give a custom message to reevaluate your abilities
	//					else you can upgrade the abilities you are using here
	public void determineGLabilities(GL10 gl, int view_width, int view_height, String custom_trigger) {
		// create a big log output string for debug purposes
		m_ViewWidth = view_width;
		m_ViewHeight = view_height;
		m_OpenGLBasicsLogOutput.add("View Width: "+m_ViewWidth+" Height: "+m_ViewHeight);

		// Without gl only the view size is logged; abilities keep their presets and the MinMax
		// bounds stay 0.
		if (gl == null)  {
			m_OpenGLBasicsLogOutput.add("OpenGL ES API: not used/present");
		}
		else
		{
			DebugLogOutput_checkForGlErrors( gl, m_OpenGLBasicsLogOutput, "OpenGL ES API","1.0 available" );

			String vendorString = gl.glGetString(GL10.GL_VENDOR);
			String rendererString = gl.glGetString(GL10.GL_RENDERER);
			String versionString =  gl.glGetString(GL10.GL_VERSION);

			// custom_trigger must not be null. It is appended before the renderer and device
			// checks below so those substring tests can be forced to match.
			if (custom_trigger.length()>0) {
				Log.e("com.pelmera.misc","WARNING: PhoneAbilities currently running with manually set custom_trigger:"+custom_trigger);
				m_DeviceString+=" "+custom_trigger;
				rendererString+=" "+custom_trigger;
			}

			// GL11 starts out reliable whenever the context implements GL11; the renderer and
			// device checks below can only turn it off.
			isGL11_Api = (gl instanceof GL11);
			isGL11_ApiAndVersion = isGL11_Api;
			if (isGL11_Api) {
				// Version 1.1 counts only if the version string contains "1.1"; an API-only GL11
				// context keeps this false.
				isGL11_ApiAndVersion = versionString.contains("1.1");
				isGL11_Reliable = true;
			}

			// switch on all abilities and switch off those that are not supported by this phone

			// most phones are ok with this
			m_SupportedAbilities[ABILITY_CONVERT_TEXTURES_16BIT] = true;
			m_SupportedAbilities[ABILITY_GLUTILS_TEXSUBIMAGE2D_NONSQUARE] = true;
			m_SupportedAbilities[ABILITY_TEXTURE_POINTSPRITES] = true;

			if (rendererString.contains("MSM7500")) {
				isGL11_Reliable = false;
				DebugLogOutput.log( 1,"PhoneAbilities Custom: Renderer==MSM7500" );
			}

			if (m_DeviceString.contains("GT-I5700")) {
				isGL11_Reliable = false;
				DebugLogOutput.log( 1,"PhoneAbilities Custom: Device==GT-I5700" );
			}

			// The software renderer loses point sprites as well as GL11. Its point size is also
			// capped further down.
			if (rendererString.contains("PixelFlinger")) { // software renderer
				isGL11_Reliable = false;// do not use this, its just too slow
				DebugLogOutput.log( 1,"PhoneAbilities Custom: Renderer==PixelFlinger (WARNING: very slow!)" );

				m_SupportedAbilities[ABILITY_TEXTURE_POINTSPRITES] = false;
			}

			if (m_DeviceString.contains("SPH M910") || m_DeviceString.contains("SPH-M910")) {
				isGL11_Reliable = false;
				DebugLogOutput.log( 1,"PhoneAbilities Custom: Device==SPH M910" );
			}

			if (m_DeviceString.contains("aloha")) {
				m_SupportedAbilities[ABILITY_CONVERT_TEXTURES_16BIT] = false;
				DebugLogOutput.log( 1,"PhoneAbilities Custom: Device==aloha" );
			}

			// most phones can handle mip mapping
			m_SupportedAbilities[ABILITY_MIPMAP_AUTO_GENERATE] = (isGL11_Reliable&&isGL11_ApiAndVersion);

			// VBOs are only supported by GL11 renderers
			m_SupportedAbilities[ABILITY_VBO_GL11] = (isGL11_Reliable&&isGL11_ApiAndVersion);

			// -------------------------------------------------------------------------------------------------------------------------------------------------------------------
			int[] params = new int[2];

			// OpenGL API
			if (isGL11_Api) {
				if (isGL11_Reliable==false)
					DebugLogOutput_checkForGlErrors(gl, m_OpenGLBasicsLogOutput, "OpenGL ES API","1.1 available, but has been tagged as not reliable on this phone!");
				else
				if (isGL11_ApiAndVersion==false)
					DebugLogOutput_checkForGlErrors(gl, m_OpenGLBasicsLogOutput, "OpenGL ES API","1.1 available, but GL Version is not 1.1!");
				else
					DebugLogOutput_checkForGlErrors( gl, m_OpenGLBasicsLogOutput, "OpenGL ES API","1.1 available" );
			}

			DebugLogOutput_checkForGlErrors( gl, m_OpenGLBasicsLogOutput, "GL Vendor",vendorString );
			DebugLogOutput_checkForGlErrors( gl, m_OpenGLBasicsLogOutput, "GL Renderer",rendererString );
			DebugLogOutput_checkForGlErrors( gl, m_OpenGLBasicsLogOutput, "GL Version",versionString );

			// GL Bits
			gl.glGetIntegerv( GL10.GL_ALPHA_BITS, params, 0 );
			// Only alpha, red, green and blue are summed; depth and stencil are not. A 5-6-5
			// surface with no alpha gives 0+5+6+5 = 16.
			m_BitDepth+=params[0];
			DebugLogOutput_checkForGlErrors( gl, m_OpenGLBasicsLogOutput, "Alpha Bits",params[0] );
			gl.glGetIntegerv( GL10.GL_RED_BITS, params, 0 );
			m_BitDepth+=params[0];
			DebugLogOutput_checkForGlErrors( gl, m_OpenGLBasicsLogOutput, "Red Bits",params[0] );
			gl.glGetIntegerv( GL10.GL_GREEN_BITS, params, 0 );
			m_BitDepth+=params[0];
			DebugLogOutput_checkForGlErrors( gl, m_OpenGLBasicsLogOutput, "Green Bits",params[0] );
			gl.glGetIntegerv( GL10.GL_BLUE_BITS, params, 0 );
			m_BitDepth+=params[0];
			DebugLogOutput_checkForGlErrors( gl, m_OpenGLBasicsLogOutput, "Blue Bits",params[0] );
			gl.glGetIntegerv( GL10.GL_DEPTH_BITS, params, 0 );
			DebugLogOutput_checkForGlErrors( gl, m_OpenGLBasicsLogOutput, "Depth Bits",params[0] );
			gl.glGetIntegerv( GL10.GL_STENCIL_BITS, params, 0 );
			DebugLogOutput_checkForGlErrors( gl, m_OpenGLBasicsLogOutput, "Stencil Bits",params[0] );

			// max line and point sizes
			// are they defined as floatBuffers and not standard ints ?!?!
			gl.glGetIntegerv( GL10.GL_ALIASED_POINT_SIZE_RANGE, params, 0 );
			m_MinMax_MinValue[MINMAX_ALIASED_POINT_SIZE] = params[0];
			m_MinMax_MaxValue[MINMAX_ALIASED_POINT_SIZE] = params[1];
			// The clamp gets the cap of 6, but the log line below still shows the range the driver
			// reported.
			if (rendererString.contains("PixelFlinger")) {
				m_MinMax_MaxValue[MINMAX_ALIASED_POINT_SIZE] = 6; // limit point size on the software renderer
			}
			DebugLogOutput_checkForGlErrors( gl, m_OpenGLMaxLogOutput, "Aliased Point Size Range",""+params[0]+" to "+params[1] );
			gl.glGetIntegerv( GL10.GL_ALIASED_LINE_WIDTH_RANGE, params, 0 );
			DebugLogOutput_checkForGlErrors( gl, m_OpenGLMaxLogOutput, "Aliased Line Width Range",""+params[0]+" to "+params[1] );
			gl.glGetIntegerv( GL10.GL_SMOOTH_POINT_SIZE_RANGE, params, 0 );
			DebugLogOutput_checkForGlErrors( gl, m_OpenGLMaxLogOutput, "Smooth Point Size Range",""+params[0]+" to "+params[1] );
			gl.glGetIntegerv( GL10.GL_SMOOTH_LINE_WIDTH_RANGE, params, 0 );
			DebugLogOutput_checkForGlErrors( gl, m_OpenGLMaxLogOutput, "Smooth Line Width Range",""+params[0]+" to "+params[1] );

			gl.glGetIntegerv( GL10.GL_MAX_LIGHTS, params, 0 );
			DebugLogOutput_checkForGlErrors( gl, m_OpenGLMaxLogOutput, "Max Lights",params[0] );

			gl.glGetIntegerv( GL10.GL_MAX_MODELVIEW_STACK_DEPTH, params, 0 );
			DebugLogOutput_checkForGlErrors( gl, m_OpenGLMaxLogOutput, "Max Modelview Stack Depth",params[0] );
			gl.glGetIntegerv( GL10.GL_MAX_PROJECTION_STACK_DEPTH, params, 0 );
			DebugLogOutput_checkForGlErrors( gl, m_OpenGLMaxLogOutput, "Max Projection Stack Depth",params[0] );
			gl.glGetIntegerv( GL10.GL_MAX_TEXTURE_SIZE, params, 0 );
			// The minimum is fixed at 2. Only the maximum comes from the driver.
			m_MinMax_MinValue[MINMAX_TEXTURESIZE] = 2; // could check for non-power-of-2 textures, but starting with a power of two is ok
			m_MinMax_MaxValue[MINMAX_TEXTURESIZE] = params[0];
			DebugLogOutput_checkForGlErrors( gl, m_OpenGLMaxLogOutput, "Max Texture Size",params[0] );
			gl.glGetIntegerv( GL10.GL_MAX_TEXTURE_STACK_DEPTH, params, 0 );
			DebugLogOutput_checkForGlErrors( gl, m_OpenGLMaxLogOutput, "Max Texture Stack Depth",params[0] );
			gl.glGetIntegerv( GL10.GL_MAX_TEXTURE_UNITS, params, 0 );
			DebugLogOutput_checkForGlErrors( gl, m_OpenGLMaxLogOutput, "Max Texture Units",params[0] );
			// This query fills two values, but only the first is logged.
			gl.glGetIntegerv( GL10.GL_MAX_VIEWPORT_DIMS, params, 0 );
			DebugLogOutput_checkForGlErrors( gl, m_OpenGLMaxLogOutput, "Max Viewport Dimensions",params[0] );

			if (isGL11_Api) {
				gl.glGetIntegerv( GL11.GL_MAX_CLIP_PLANES, params, 0 );
				DebugLogOutput_checkForGlErrors( gl, m_OpenGLMaxLogOutput, "GL11 MAX_CLIP_PLANES",params[0] );
			}

			// extensions (split string and log each one)
			String[] extensions = gl.glGetString(GL10.GL_EXTENSIONS).split(" ");
			for (int i=0; i<extensions.length; i++) {
				DebugLogOutput_checkForGlErrors( gl, m_OpenGLExtensionsLogOutput, null, extensions[i] );
			}
			m_SupportedAbilities[ABILITY_FRAMEBUFFER_OES] = Arrays.asList(extensions).contains("GL_OES_framebuffer_object");
			m_SupportedAbilities[ABILITY_POINT_SIZE_ARRAY_OES] = Arrays.asList(extensions).contains("GL_OES_point_size_array");
		}

		// print string logoutputs
		if (DebugLogOutput.isCurrentLogLevelAtleast(DEBUGLOGOUTPUTLEVEL)) {
			for (int i=0; i<m_BuildLogOutput.size(); i++) {
				DebugLogOutput.log(DEBUGLOGOUTPUTLEVEL, "Phone | "+m_BuildLogOutput.elementAt(i));
			}

			for (int i=0; i<m_OpenGLBasicsLogOutput.size(); i++) {
				DebugLogOutput.log(DEBUGLOGOUTPUTLEVEL, "Phone | "+m_OpenGLBasicsLogOutput.elementAt(i));
			}
			for (int i=0; i<m_OpenGLMaxLogOutput.size(); i++) {
				DebugLogOutput.log(DEBUGLOGOUTPUTLEVEL, "Phone | "+m_OpenGLMaxLogOutput.elementAt(i));
			}
			for (int i=0; i<m_OpenGLExtensionsLogOutput.size(); i++) {
				DebugLogOutput.log(DEBUGLOGOUTPUTLEVEL, "Phone | "+(i+1)+": "+m_OpenGLExtensionsLogOutput.elementAt(i));
			}

			DebugLogOutput.log(DEBUGLOGOUTPUTLEVEL, "Phone | "+"Current "+Tools.getMemoryStats());
		}	
	}

	public void DebugLogOutput_checkForGlErrors(GL10 gl, Vector<String> logoutput, String msg_title, int msg_result) {
		DebugLogOutput_checkForGlErrors(gl, logoutput, msg_title, ""+msg_result);
	}

	public void DebugLogOutput_checkForGlErrors(GL10 gl, Vector<String> logoutput, String msg_title, String msg_result) {
		// glGetError returns and clears one pending error flag. An error left by any earlier GL
		// call is reported under this title, so each check must follow directly after the query it
		// covers. On error the value itself is dropped from the log.
		int __error_id = gl.glGetError();
		if (__error_id==GL10.GL_NO_ERROR) {
			if (msg_title!=null)
				logoutput.add(msg_title+": "+msg_result);
			else
				logoutput.add(msg_result);
		}
		else
		{
			if (msg_title!=null)
				logoutput.add("OpenGL Error while retrieving "+msg_title+": "+glErrorToString(__error_id));
			else
				logoutput.add("OpenGL Error while retrieving "+glErrorToString(__error_id));
		}
	}
	private static String glErrorToString(int error) {
		String result;
		switch(error) {
			case GL10.GL_NO_ERROR: result = error + " GL_NO_ERROR"; break;
			case GL10.GL_INVALID_ENUM: result = error + " GL_INVALID_ENUM"; break;
			case GL10.GL_INVALID_VALUE: result =error + " GL_INVALID_VALUE"; break;
			case GL10.GL_INVALID_OPERATION: result = error +" GL_INVALID_OPERATION"; break;
			case GL10.GL_STACK_OVERFLOW: result =error+ " GL_STACK_OVERFLOW"; break;
			case GL10.GL_STACK_UNDERFLOW: result = error+" GL_STACK_UNDERFLOW"; break;
			case GL10.GL_OUT_OF_MEMORY: result =error+ " GL_OUT_OF_MEMORY"; break;
			default: result = error+" UNKNOWN error number!";
		}
		return result;
	}

	/**
	 * The error flag is cleared even when the error is only written to the Android log.
	 */
	public static void checkForGlErrors(GL10 gl, String msg) {
		int __error_id = gl.glGetError();
		if (__error_id!=GL10.GL_NO_ERROR) // not ok?
			Log.e("com.pelmera.misc","PhoneAbilities OpenGL Error: "+glErrorToString(__error_id)+" at: "+msg);
	}

	/**
	 * Like the overload above, but errors go to debugLogOutput at level 0.
	 */
	public static void checkForGlErrors(GL10 gl, LogOutput debugLogOutput, String calling_function_msg) {
		int __error_id = gl.glGetError();
		if (__error_id!=GL10.GL_NO_ERROR) // not ok?
			debugLogOutput.log(0, "OpenGL Error: "+glErrorToString(__error_id)+" at: "+calling_function_msg);
	}

	/**
	 * Builds both the format and the type. For example, GL_RGB with GL_UNSIGNED_SHORT_5_6_5 gives
	 * "format:GL_RGB, type:GL_UNSIGNED_SHORT_5_6_5"; unlisted values give "unknown".
	 */
	public static String getGLformatAndString(int gl_format, int gl_type) {
		String format_and_type = "format:";
		switch (gl_format) {
			case GL10.GL_ALPHA:
				format_and_type+= "GL_ALPHA";
				break;
			case GL10.GL_LUMINANCE_ALPHA: //2
				format_and_type+= "GL_LUMINANCE_ALPHA";
				break;
			case GL10.GL_LUMINANCE: //1
				format_and_type+= "GL_LUMINANCE";
				break;
			case GL10.GL_RGB: //3 colours without alpha
				format_and_type+= "GL_RGB";
				break;
			case GL10.GL_RGBA://4 colours
				format_and_type+= "GL_RGBA";
				break;
			default:
				format_and_type+= "unknown";
				break;
		}

		format_and_type+= ", type:";
		switch (gl_type)
		{
			case GL10.GL_UNSIGNED_BYTE:
				format_and_type+= "GL_UNSIGNED_BYTE";
				break;
			case GL10.GL_UNSIGNED_SHORT_4_4_4_4:
				format_and_type+= "GL_UNSIGNED_SHORT_4_4_4_4";
				break;
			case GL10.GL_UNSIGNED_SHORT_5_5_5_1:
				format_and_type+= "GL_UNSIGNED_SHORT_5_5_5_1";
				break;
			case GL10.GL_UNSIGNED_SHORT_5_6_5:
				format_and_type+= "GL_UNSIGNED_SHORT_5_6_5";
				break;
			default:
				format_and_type+= "unknown";
				break;
		}		
		return format_and_type;
	}

	public static int getHopefullyNeverChangingNonUniqueButDeviceSpecificId() {
		// String.hashCode is fixed by the Java spec, so the value is stable across runs. Every
		// device reporting the same DEVICE name gets the same id.
		return Build.DEVICE.hashCode();
	}
}
