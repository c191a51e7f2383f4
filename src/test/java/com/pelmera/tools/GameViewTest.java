/*
 * Runs GameView inside a minimal RunActivity subclass under Robolectric. Sensor events sent
 * through the shadow sensor manager must reach the view's rotation and gravity fields. The logo is
 * built from voxels and handed over to the particle manager. Toasts, browser intents, GL error
 * checks and streamed music must work across the activity's pause, resume and destroy steps. The
 * second test checks the GL error message, rotation blending across 0/360, and that a second
 * loading toast right after the first is not shown.
 */
package com.pelmera.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;

import com.pelmera.explore.GLStandIn;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameViewTest {

	/** A game's activity: sets the view and the log, as RunActivity asks of its subclasses. */
	public static class GameActivity extends RunActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The log is set before the view is built, as the view's constructor takes it.
			DebugLogOutput = Kit.LOG;
			m_ViewRenderer = new GameView(this, m_MediaManager, DebugLogOutput, false);
			m_ViewRenderer.m_3dEnabled = -3; // the mode that follows the orientation sensor
			setContentView(m_ViewRenderer);
		}
	}

	@Test
	public void aGamesActivityFeedsSensorsToItsViewWhoseLogoBecomesParticles() throws Exception {
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).create();
		SensorManager sensorManager = (SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager sensors = shadowOf(sensorManager);
		// Sensors are added after create but before start and resume, and events are then sent to
		// whatever listeners are registered.
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		controller.start().resume();
		GameView view = controller.get().m_ViewRenderer;
		// Resuming flags that the view needs a redraw.
		assertTrue(view.m_resumeNeedsRedraw);

		sensors.sendSensorEventToListeners(SensorEventBuilder
				.newBuilder(sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), new float[] { 30, 10, 0 }).build());
		assertEquals(3.0f, view.m_xrot, 1e-4f); // 30% of the way from 0 to the sensor's y
		sensors.sendSensorEventToListeners(SensorEventBuilder
				.newBuilder(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] { 0, 0, 10 }).build());
		assertEquals(-1.5f, view.m_Sensor_Gravity[2], 1e-4f); // the legacy listener reports -z

		view.createLogo(1.0f, 14.2f);
		// The logo is drawn as 13 voxels.
		assertEquals(13, view.m_LogoDrawCount);
		// Creating one particle before and one after the conversion shows how many ids it used: 52
		// ids, 4 for each of the 13 voxels.
		int firstId = view.m_ParticleManager.CreateParticleFromPosition("logo_effect_fire", 0, 0, 0, 0, 1, 1, 1, 1, 0, 0);
		view.convertLogoToParticleEffect();
		int nextId = view.m_ParticleManager.CreateParticleFromPosition("logo_effect_fire", 0, 0, 0, 0, 1, 1, 1, 1, 0, 0);
		assertEquals(4 * 13, nextId - firstId - 1); // two fire and two rain particles per logo voxel

		// 3 of 12 is shown as 25%.
		view.showLoadingToast(3, 12);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(" L O A D I N G ... 25%", ShadowToast.getTextOfLatestToast());
		view.openBrowserWithURL("http://www.example.com/games");
		Intent browser = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.example.com/games", browser.getDataString());
		GameView.checkForGlErrors(new GLStandIn().gl, "logo drawn");

		MediaManager media = controller.get().m_MediaManager;
		// Gives every media source a 2000 ms duration in the shadow player, so streamed music can
		// be prepared.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		media.playStreamedMusic("system/logo-intro_ouseau-me-frappe.ogg", true, 0);
		controller.pause().resume(); // the pause released the music, the resume plays it again
		assertTrue(MediaManagerTest.layer(media, MediaManager.MUSIC_CHANNEL).isPlaying());

		controller.pause().stop().destroy();
		// Destroying the activity leaves no sensor listener registered.
		assertTrue(sensors.getListeners().isEmpty());
		Kit.assertNoErrorLogged();
	}

	@Test
	public void glErrorsAreNamedRotationsBlendTheShortWayAndToastsComeTwoSecondsApart() {
		GameView view = Robolectric.buildActivity(GameActivity.class).setup().get().m_ViewRenderer;
		Kit.RecordingGL recorder = new Kit.RecordingGL();
		recorder.error = GL10.GL_INVALID_VALUE;
		try {
			GameView.checkForGlErrors(recorder.gl, "logo drawn");
			fail("no error reported");
		} catch (RuntimeException e) {
			// 1281 is the value of GL_INVALID_VALUE, and the message names both the code and the
			// place passed in.
			assertEquals("OpenGL Error: 1281 GL_INVALID_VALUE at:logo drawn", e.getMessage());
		}
		// From 350 to 10 the short way is +20 through 360, and 20% of it gives 354; from 10 to 350
		// it is -20, giving 6.
		assertEquals(354, view.blend_rotation(350, 10, 0.2f), 1e-3f);
		assertEquals(6, view.blend_rotation(10, 350, 0.2f), 1e-3f);

		view.showLoadingToast(1, 4);
		view.showLoadingToast(2, 4);
		shadowOf(Looper.getMainLooper()).idle();
		// The second toast, coming straight after the first, is dropped, so the shown text is 1 of
		// 4, 25%.
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(" L O A D I N G ... 25%", ShadowToast.getTextOfLatestToast());
	}
}
