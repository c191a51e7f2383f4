/*
 * Checks the particle manager against recording GL objects. It covers loading and starting effects
 * from a resource, drawing with no particles, batching by blend mode, running without a log, and
 * loading on a device model set through ShadowBuild. The blend-mode tests write the mode table
 * straight into the manager's private buffer through reflection. They then read back the recorded
 * glBlendFunc, glDrawElements and glDepthMask calls.
 */
package com.pelmera.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelmera.explore.GLStandIn;
import com.pelmera.explore.R;

import java.lang.reflect.Field;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class ParticleManagerTest {

	@Test
	public void effectsLoadAndStartInTheEngineAndNothingIsDrawnWhileItHasNoParticles() throws Exception {
		GLStandIn glStandIn = new GLStandIn();
		ParticleManager particles = new ParticleManager(RuntimeEnvironment.getApplication(), Kit.LOG, Kit.abilities(glStandIn.gl));

		// A positive id means the effect file was loaded.
		int effect = particles.LoadEffectFileFromRes(R.drawable.effect_cherry_blossoms);
		assertTrue(effect > 0);
		int emitter = particles.StartLoadedEffectById(effect, 1, 2, 0, 0, 1, 0, 1, 0, 1, 0, 0, 1);
		// Starting by name after starting by id yields the next emitter number.
		assertEquals(emitter + 1, particles.StartLoadedEffectMoving("effect_cherry_blossoms", 1, 2, 0, 0, 1, 0, 1, 0, 1, 0, 0, 1, 5, 5, 0));
		// The update at 40 s returns 0, and the manager's time is then 40.
		assertEquals(0, particles.UpdateEffects_andSetTimeNow(40.0f));
		assertEquals(40.0f, particles.now(), 0);

		DrawStatistics statistics = new DrawStatistics();
		// All four draw paths return 0, make no draw or depth-mask calls, and count no draw calls.
		assertEquals(0, particles.drawNonSizedPointSprites(glStandIn.gl) + particles.drawSizedPointSprites(glStandIn.gl)
				+ particles.drawTriangledQuads(glStandIn.gl) + particles.drawTriangledQuads_blendModeSorted(glStandIn.gl, true, statistics));
		assertEquals(0, glStandIn.count("glDrawArrays") + glStandIn.count("glDrawElements") + glStandIn.count("glDepthMask"));
		assertEquals(0, statistics.drawCalls);
	}

	@Test
	public void blendModeSortedParticlesDrawOneBatchPerModeWithoutDepthWrites() throws Exception {
		Kit.RecordingGL recorder = new Kit.RecordingGL();
		ParticleManager particles = new ParticleManager(RuntimeEnvironment.getApplication(), Kit.LOG, Kit.abilities(recorder.gl));
		// what the engine writes: 3 modes; mode 3 for particles 0-1, mode 6 for none, mode 0 for particle 2
		Field field = ParticleManager.class.getDeclaredField("m_BlendmodeBuffer");
		field.setAccessible(true);
		((ShortBuffer) field.get(particles)).put(new short[] { 0, 3, 0, 3, 2, 0, 6, 0, 0, 0, 1, 2 });

		DrawStatistics statistics = new DrawStatistics();
		particles.drawTriangledQuads_blendModeSorted3D(recorder.gl, true, 0, 0, 1, 0, 1, 0, statistics);

		// Only modes with particles get a glBlendFunc. The first pairs with the first draw (mode
		// 3, ONE and ONE_MINUS_SRC_ALPHA), the second with mode 0 (SRC_ALPHA and ONE).
		assertEquals(2, recorder.calls("glBlendFunc").size());
		assertArrayEquals(new Object[] { GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA }, recorder.calls("glBlendFunc").get(0));
		assertArrayEquals(new Object[] { GL10.GL_SRC_ALPHA, GL10.GL_ONE }, recorder.calls("glBlendFunc").get(1));
		Object[] first = recorder.calls("glDrawElements").get(0);
		Object[] second = recorder.calls("glDrawElements").get(1);
		// Six indices per particle quad: particles 0 and 1 take 12 indices from offset 0, and
		// particle 2 takes 6 from offset 12.
		assertEquals(12, first[1]);
		assertEquals(0, ((ShortBuffer) first[3]).position());
		assertEquals(6, second[1]);
		assertEquals(12, ((ShortBuffer) second[3]).position());
		// Depth writes are turned off before the batches and back on after them.
		assertArrayEquals(new Object[] { false }, recorder.calls("glDepthMask").get(0));
		assertArrayEquals(new Object[] { true }, recorder.calls("glDepthMask").get(1));
		assertEquals(2, statistics.drawCalls);
		// 18 = 12 + 6 indices over the two draws.
		assertEquals(18, statistics.verticesDrawn);
	}

	@Test
	public void aManagerWithoutALogLoadsEffectsAndDrawsDespiteAGlError() throws Exception {
		Kit.RecordingGL recorder = new Kit.RecordingGL();
		// Built with a null log.
		ParticleManager particles = new ParticleManager(RuntimeEnvironment.getApplication(), null, Kit.abilities(recorder.gl));
		assertTrue(particles.LoadEffectFileFromRes(R.drawable.effect_cherry_blossoms) > 0);

		Field field = ParticleManager.class.getDeclaredField("m_BlendmodeBuffer");
		field.setAccessible(true);
		((ShortBuffer) field.get(particles)).put(new short[] { 0, 1, 0, 0, 2, 0 }); // mode 0 for particles 0-1
		recorder.error = GL10.GL_INVALID_OPERATION; // left by an earlier call
		// The pending GL error does not stop drawing: mode 0's particles still draw in one call.
		particles.drawTriangledQuads_blendModeSorted(recorder.gl, false, null);
		assertEquals(1, recorder.calls("glDrawElements").size());
	}

	@Test
	public void phonesThatCannotLoadEffectsFromResourcesLoadNone() throws Exception {
		ShadowBuild.setDevice("GT-I9100"); // on Android 4 and later
		ParticleManager particles = new ParticleManager(RuntimeEnvironment.getApplication(), Kit.LOG, Kit.abilities(new GLStandIn().gl));
		// −1 reports that the load was refused on this device model, unlike the positive id in the
		// first test.
		assertEquals(-1, particles.LoadEffectFileFromRes(R.drawable.effect_cherry_blossoms));
	}
}
