package com.pelmera.tools;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Base class for the Android phone game (derived via gameview,renderer).
 * Basically takes care about loading textures via texturemanager and
 * the LoadingScreen with Particle-Logo and timing.
 */
public class GameView extends GLSurfaceView implements GLSurfaceView.Renderer {
	/** if this is the demoversion of the game */
	public static boolean DEMOVERSION = false;
	public static final float ANIMATIONBLENDFACTOR = 0.2f;
	protected static final int GUI_TRIANGLE_MAX = 500;
	/** fast rotation blending for basic sensor-input smoothing */
	public static final float ROTATIONBLENDFACTOR = 0.3f;
	/** slow rotation blending for basic sensor-input smoothing */
	public static final float ROTATIONBLENDFACTOR_SLOW = 0.1f;
	public static LogOutput DebugLogOutput = null;
	/**
	 * if false, an 8 bit per channel RGBA config with a 16 bit depth buffer is
	 * requested instead of the default one
	 */
	protected boolean EGLCONFIG_RGBA_16bit = true;
	protected Activity m_ParentActivityAndContext = null;
	protected TextureManager m_TextureManager = null;
	protected ParticleManager m_ParticleManager = null;
	protected MediaManager m_pMediaManager;
	protected Sproxel m_LogoSproxel = null;
	protected int m_LogoDrawCount = -1;
	/** flag for starting logo-music sound-effect */
	protected boolean m_LogoSoundStarted = false;
	private FloatBuffer m_ClearVertexBuffer = null;
	/** used as a buffer for glColorPointer, obviously */
	private FloatBuffer m_ClearColorBuffer = null;
	/** basic screen dimensions */
	protected int m_ScreenWidthPixels;
	protected int m_ScreenHeightPixels;
	protected int m_3dEnabled = 0;
	/** rotation by user via orientation-sensor */
	protected float m_xrot, m_yrot, m_zrot;
	/** basic smoothing of sensor values */
	protected float[] m_Sensor_LinearAcceleration = new float[3];
	protected float[] m_Sensor_Gravity = new float[3];
	protected boolean m_resumeNeedsRedraw = false;
	/** current step of the stepwise loading */
	protected int m_CurrentLoadingStep = 0;
	/** have all been loaded? */
	protected boolean m_AllHasBeenLoaded = false;
	protected GuiMesh m_DynamicGuiMesh = null;

	protected float m_GameTimeSeconds = 0;
	/** when was the last loading toast shown to user (every 2 seconds) */
	private long m_LastLoadingToastShownTime = 0;
	public PhoneAbilities m_PhoneAbilities;

	public GameView(Activity activity_context, MediaManager mm,
			LogOutput debug_log_output, boolean is_demo_version) {
		super(activity_context);
		// Static, so the flag of the most recently constructed view applies to all code reading
		// GameView.DEMOVERSION.
		DEMOVERSION = is_demo_version;

		// Any exception in this block is only reported through ErrorOutput, so the view still
		// exists and every field after the failing step stays null.
		try {
			DebugLogOutput = debug_log_output;

			m_ParentActivityAndContext = activity_context;
			m_pMediaManager = mm;
			m_PhoneAbilities = new PhoneAbilities(DebugLogOutput, 2);

			if (EGLCONFIG_RGBA_16bit == false) {
				// set to full 8 bit mode
				setEGLConfigChooser(
						8, 8, 8, 8,// r, g, b, alpha
						16, 0);// depth, stencil
			}

			// setEGLConfigChooser above must stay before setRenderer, because GLSurfaceView throws
			// once a renderer is set.
			setRenderer(this);
			requestFocus();
			setFocusableInTouchMode(true);

			StopWatch stopwatch = new StopWatch();
			m_ParticleManager = new ParticleManager(m_ParentActivityAndContext, DebugLogOutput, m_PhoneAbilities);
			DebugLogOutput.log(1, "performance: loading particlemanager library took " + stopwatch.getElapsedMilliSeconds() + " ms.");
			stopwatch.restart();

			setupClearVertexBuffer(); 
			m_TextureManager = new TextureManager(m_ParentActivityAndContext, DebugLogOutput, m_PhoneAbilities, 2);
		} catch (Exception e) {
			new ErrorOutput("GameView::GameView()", "Exception", e);
		}
	}

	/**
	 * Shows at most one toast per 2000 ms and drops calls in between. Example: step 3 of 12 gives
	 * 25%. With max_steps 0 the float division gives Infinity or NaN, and the int cast turns these
	 * into Integer.MAX_VALUE or 0.
	 */
	protected void showLoadingToast(float step, float max_steps) {
		if ((System.currentTimeMillis() - m_LastLoadingToastShownTime) > 2000) {
			m_LastLoadingToastShownTime = System.currentTimeMillis();
			final int percentage = (int) (100.0f * (step / max_steps));
			// Toasts must be created on the UI thread, so the percentage is captured as a final
			// local and posted there.
			m_ParentActivityAndContext.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(m_ParentActivityAndContext, " L O A D I N G ... " + percentage + "%",
							Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	protected void createLogo(float scale, float screenfieldsheight) {
		m_LogoSproxel = new Sproxel();
		m_LogoSproxel.preLoad_setWorldCoordinates(6.9f * scale, 6.9f * scale,
				6.9f * scale, 0f, 2.2f * screenfieldsheight, 0.0f);
		m_LogoSproxel.loadCubeKingdomFile(m_ParentActivityAndContext,
				"sproxel_pelmera_logo.cko", true, 1.0f);

		// Read only after loadCubeKingdomFile, since the count is filled in by loading.
		m_LogoDrawCount = m_LogoSproxel.m_PointSpriteVertexCount;
	}

	/**
	 * Needs createLogo first. vertexBuffer holds x,y,z triples, Y is negated, and each logo point
	 * spawns four particles: two fire, two rain.
	 */
	protected void convertLogoToParticleEffect() {
		DebugLogOutput.log(2, "creating pfx from logo...");
		int size = m_LogoSproxel.vertexBuffer.capacity() / 3;
		for (int i = 0; i < size; i++) {
			float startPosX = m_LogoSproxel.vertexBuffer.get((i * 3) + 0);
			float startPosY = -m_LogoSproxel.vertexBuffer.get((i * 3) + 1);
			float startPosZ = m_LogoSproxel.vertexBuffer.get((i * 3) + 2);

			m_ParticleManager.CreateParticleFromPosition("logo_effect_fire",
					startPosX, startPosY, startPosZ, m_GameTimeSeconds, 1.0f,
					1.0f, 1.0f, 1.0f, 0.05f, 0.0f);

			// double it some times so there is actually something moving on the
			// screen
			m_ParticleManager.CreateParticleFromPosition("logo_effect_fire",
					startPosX, startPosY, startPosZ, m_GameTimeSeconds, 1.0f,
					1.0f, 1.0f, 1.0f, 0.05f, 0.0f);

			m_ParticleManager.CreateParticleFromPosition("logo_effect_rain",
					startPosX, startPosY, startPosZ, m_GameTimeSeconds, 1.0f,
					1.0f, 1.0f, 1.0f, 0.05f, 0.0f);
			m_ParticleManager.CreateParticleFromPosition("logo_effect_rain",
					startPosX, startPosY, startPosZ, m_GameTimeSeconds, 1.0f,
					1.0f, 1.0f, 1.0f, 0.05f, 0.0f);
		}
	}

	protected void startLogoSoundEffect(int prefs_Music_Volume,
			String logo_music_filename) {
		// Set even when music is off, so the logo sound is only attempted once.
		m_LogoSoundStarted = true;
		// play a streamed sound only if music is enabled...
		if (prefs_Music_Volume > 0) {
			m_pMediaManager.playStreamedMusic(logo_music_filename, false, 1.5f);
		}
	}

	/**
	 * For equal sides either value is returned.
	 */
	protected int getSmallerScreenSidePixels(int screenWidth, int screenHeight) {
		int smallerScreenSideSizePixels = screenHeight;
		if (smallerScreenSideSizePixels > screenWidth) {
			smallerScreenSideSizePixels = screenWidth;
		}
		return smallerScreenSideSizePixels;
	}

	protected int getLargerScreenSidePixels(int screenWidth, int screenHeight) {
		int largerScreenSideSizePixels = screenWidth;
		if (largerScreenSideSizePixels < screenHeight) {
			largerScreenSideSizePixels = screenHeight;
		}
		return largerScreenSideSizePixels;
	}

	/**
	 * allows rotation over 359->0 and 0->359, else a 359,0 blending would cause
	 * the objects rotation to turn the long way around
	 */
	protected float blend_rotation(float start, float end, float percentage) {
		// Assumes angles in 0..360. Example with start 350, end 10, 0.2: end becomes 370 and the
		// result is 354. With start 10, end 350, start becomes 370 and the result is 366 % 360 =
		// 6.
		float result;
		if (Math.abs(start - end) < 180.0f) {
			result = end * percentage + (1.0f - percentage) * start;
		} else {
			if (start > end) {
				end += 360.0f;
			} else {
				start += 360.0f;
			}
			result = (end * percentage + (1.0f - percentage) * start) % 360.0f;
		}
		return result;
	}

	/**
	 * sets up the quad (x from 5 to -5, y from -10 to 10) and the color buffer
	 * used by doClear() for clearing with alpha
	 */
	protected void setupClearVertexBuffer() {
		// a full quad
		float vertices[] = { 5f, -10f, 0f, -5f, -10f, 0f, 5f, 10f, 0f, -5f,
				10f, 0f };
		// byte size = float size * 3 * vertex count!
		ByteBuffer vertexByteBuf = ByteBuffer.allocateDirect(vertices.length
				* 4);
		// Native order is required because GL reads the direct buffer as raw floats.
		vertexByteBuf.order(ByteOrder.nativeOrder());
		m_ClearVertexBuffer = vertexByteBuf.asFloatBuffer();
		m_ClearVertexBuffer.put(vertices);
		// Rewind so glVertexPointer reads from the first vertex; 12 floats * 4 bytes = 48 bytes.
		m_ClearVertexBuffer.position(0);
		// create color buffer for glColorPointer
		vertexByteBuf = ByteBuffer.allocateDirect(4 * 4 * 4); // 4 vertices * 4
																// color floats
																// * 4 bytes
		vertexByteBuf.order(ByteOrder.nativeOrder());
		m_ClearColorBuffer = vertexByteBuf.asFloatBuffer();
	}

	public void clearAndSetupLoadingScreen(GL10 gl) {
		// setup orthogonal
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		CameraOrtho.setupProjectionMatrixViaOrtho(gl,
				-0.8f, 0.8f, 1.0f, 0.0f, 0.0f, 1.0f, false);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
	}

	protected void doClear(GL10 gl) {
		float alpha = 1.0F;
		if (alpha >= 1) {
			// not transparent -> normal clearing
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		} else {
			// partly transparent -> don't use the alpha from glClearColor but
			// draw a blended quad
			gl.glClear(GL10.GL_DEPTH_BUFFER_BIT);
			gl.glDisable(GL10.GL_DEPTH_TEST); // disable depth test so the quad
												// is drawn over everything

			if (alpha < 0.0) {
				alpha = 0.0f;
			}

			float color[] = new float[16];// 4 vertices, 4 floatvalues
			for (int i = 0; i < 4; i++) {
				color[i * 4 + 0] = 0.0f;
				color[i * 4 + 1] = 0.0f;
				color[i * 4 + 2] = 0.0f;
				color[i * 4 + 3] = alpha;
			}
			m_ClearColorBuffer.position(0);
			m_ClearColorBuffer.put(color);
			m_ClearColorBuffer.position(0);

			// use different blend function for the clearing with fake alpha, so
			// that the pure background color does not shine out with alpha
			gl.glEnable(GL10.GL_BLEND);
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glDisable(GL10.GL_TEXTURE_2D);

			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, m_ClearVertexBuffer);
			gl.glColorPointer(4, GL10.GL_FLOAT, 0, m_ClearColorBuffer);

			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

			gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
			gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);

			gl.glDisable(GL10.GL_BLEND);
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glEnable(GL10.GL_DEPTH_TEST);
		}
	}

	/**
	 * True within 0.001 of 0 or of 360, so both ends of the wrap count as no rotation.
	 */
	protected boolean isRotationSmallerEpsilon(float rotation) {
		return ((Math.abs(rotation) <= 0.001f) || (Math.abs(360.0f - rotation) <= 0.001f));
	}

	//just to open a browser with the specified url...
	protected void openBrowserWithURL(String url){
		
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		// startActivity throws ActivityNotFoundException when nothing can handle the URL.
		m_ParentActivityAndContext.startActivity(i);	
	}

	public static void checkForGlErrors(final javax.microedition.khronos.opengles.GL10 gl, String msg) {
		// glGetError returns one recorded error per call, so only the first pending error is
		// reported here.
		final int error_code = gl.glGetError();
		if (error_code != GL10.GL_NO_ERROR)
			throw new RuntimeException("OpenGL Error: " + glErrorToString(error_code) + " at:" + msg);
	}

	private static String glErrorToString(final int error_code) {
		String error_string;
		switch (error_code) {
		case GL10.GL_NO_ERROR:
			error_string = error_code + " GL_NO_ERROR";
			break;
		case GL10.GL_INVALID_ENUM:
			error_string = error_code + " GL_INVALID_ENUM";
			break;
		case GL10.GL_INVALID_VALUE:
			error_string = error_code + " GL_INVALID_VALUE";
			break;
		case GL10.GL_INVALID_OPERATION:
			error_string = error_code + " GL_INVALID_OPERATION";
			break;
		case GL10.GL_STACK_OVERFLOW:
			error_string = error_code + " GL_STACK_OVERFLOW";
			break;
		case GL10.GL_STACK_UNDERFLOW:
			error_string = error_code + " GL_STACK_UNDERFLOW";
			break;
		case GL10.GL_OUT_OF_MEMORY:
			error_string = error_code + " GL_OUT_OF_MEMORY";
			break;
		default:
			error_string = error_code + " UNKNOWN error number!";
			break;
		}
		return error_string;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only sets the flag; whoever draws must check and clear it.
		m_resumeNeedsRedraw = true;
	}

	public void setSensorOrientation(float x, float y, float z) {
		// Only in mode -3. Sensor y drives x rotation, negated z drives y rotation, and x drives z
		// rotation.
		if (m_3dEnabled == -3) {
			m_xrot = blend_rotation(m_xrot, y, ROTATIONBLENDFACTOR);
			m_yrot = blend_rotation(m_yrot, -z, ROTATIONBLENDFACTOR);
			m_zrot = blend_rotation(m_zrot, x, ROTATIONBLENDFACTOR);
		}
	}

	public void setSensorAcceleration(float x, float y, float z) {

		// basic gravity remover

		// low-passfilter for gravity
		float a = 0.85F;
		m_Sensor_Gravity[0] = a * m_Sensor_Gravity[0] + (1 - a) * x;
		m_Sensor_Gravity[1] = a * m_Sensor_Gravity[1] + (1 - a) * y;
		m_Sensor_Gravity[2] = a * m_Sensor_Gravity[2] + (1 - a) * z;

		// get new values with gravity removed
		m_Sensor_LinearAcceleration[0] = (x - m_Sensor_Gravity[0]);
		m_Sensor_LinearAcceleration[1] = (y - m_Sensor_Gravity[1]);
		m_Sensor_LinearAcceleration[2] = (z - m_Sensor_Gravity[2]);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		DebugLogOutput.log(1,"Leaving GameView... (GameView.surfaceDestroyed) ======================================= ");
		super.surfaceDestroyed(holder);
	}

	public void onDestroy() {
	}

	/**
	 * meant to be overridden by the game to handle activity results
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Default only logs; results are otherwise ignored.
		DebugLogOutput.log(1,"GameView.onActivityResult() was called. Did you forget to overwrite it!?");
	}
}
