package com.pelmera.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelmera.explore.R;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextureManagerTest {

	@Test
	public void texturesLoadFromAssetsAndResourcesAndReloadAfterResume() throws Exception {
		Kit.RecordingGL recorder = new Kit.RecordingGL();
		TextureManager textures = new TextureManager(RuntimeEnvironment.getApplication(), Kit.LOG, Kit.abilities(recorder.standIn.gl), 2);

		// addTexture returns the texture's side length in pixels.
		assertEquals(1024, textures.addTexture(recorder.gl, R.drawable.texture_gui, true, true, true, 1));
		// mipmaps built by hand, 16 bit with alpha: 1024, 512, ... 1 pixels
		List<Object[]> levels = recorder.calls("glTexImage2D");
		// Halving from 1024 down to 1 gives log2(1024) + 1 = 11 levels.
		assertEquals(11, levels.size());
		assertArrayEquals(new Object[] { GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, 1024, 1024, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_SHORT_4_4_4_4 },
				Arrays.copyOf(levels.get(0), 8));
		// With 4-4-4-4 packing each pixel takes 2 bytes, so the top level's buffer is 1024 × 1024
		// × 2 bytes.
		assertEquals(1024 * 1024 * 2, ((Buffer) levels.get(0)[8]).capacity());
		// Level 10 is the last one, at 1 × 1.
		assertArrayEquals(new Object[] { 10, GL10.GL_RGBA, 1, 1 }, Arrays.copyOfRange(levels.get(10), 1, 5));
		// The handle is kept so it can be compared with the handle passed to glBindTexture later.
		int gui = textures.getTextureHandle(R.drawable.texture_gui);

		assertEquals(256, textures.addTexture(recorder.gl, "icons/items1.png", false, false, false, 1));
		assertTrue(textures.useTexture_addOnce(recorder.gl, "icons/decals.png", true, true, true));
		// The first call loads the texture and returns true. The second call finds it already
		// loaded and returns false.
		assertFalse(textures.useTexture_addOnce(recorder.gl, "icons/decals.png", true, true, true));
		// gui, items1 and decals are each generated once, which shows that the repeated addOnce
		// created nothing new.
		assertEquals(3, recorder.count("glGenTextures"));
		assertEquals(2, textures.useTextureIfNecessary(recorder.gl, R.drawable.texture_gui)); // decals' slot was in use
		// Element 1 of the glBindTexture arguments is the handle, and the last bind must be gui's.
		assertEquals(gui, recorder.calls("glBindTexture").get(recorder.calls("glBindTexture").size() - 1)[1]);

		// The flag marks every addOnce texture as lost, so the next addOnce loads it again.
		textures.onResume_flagAll_UseAddOnce_ToBeReloaded();
		assertTrue(textures.useTexture_addOnce(recorder.gl, "icons/decals.png", true, true, true));
		// The reload generates a fourth texture name.
		assertEquals(4, recorder.count("glGenTextures"));
		assertFalse(textures.useTexture_addOnce(recorder.gl, "icons/decals.png", true, true, true));
		Kit.assertNoErrorLogged();
	}

	@Test
	public void anOpaqueTextureWithHandBuiltMipmapsIsUploadedAsItsPixelsAre() throws Exception {
		for (String device : new String[] { "", "aloha" }) { // aloha: no 16-bit textures
			Kit.RecordingGL recorder = new Kit.RecordingGL();
			PhoneAbilities abilities = new PhoneAbilities(Kit.LOG, 2);
			abilities.determineGLabilities(recorder.standIn.gl, 1280, 720, device);
			TextureManager textures = new TextureManager(RuntimeEnvironment.getApplication(), Kit.LOG, abilities, 2);
			textures.addTexture(recorder.gl, "textures/wall_brick.jpg", true, false, !device.isEmpty(), 1);
			List<Object[]> levels = recorder.calls("glTexImage2D");
			// More than one upload means mipmap levels were built by hand.
			assertTrue(levels.size() > 1);
			for (Object[] level : levels) {
				// Arguments 6 and 7 are the format and the type. An opaque JPEG stays 8-bit RGBA
				// on both devices.
				assertArrayEquals(new Object[] { GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE }, Arrays.copyOfRange(level, 6, 8));
				ByteBuffer pixels = (ByteBuffer) level[8];
				// The last byte of each level is an alpha of 0xff, so the opaque pixels are copied
				// through at every level.
				assertEquals((byte) 0xff, pixels.get(pixels.capacity() - 1)); // the last pixel's alpha
			}
		}
	}

	@Test
	public void afterAnUnloadTheNextUseOfATextureBindsIt() throws Exception {
		Kit.RecordingGL recorder = new Kit.RecordingGL();
		TextureManager textures = new TextureManager(RuntimeEnvironment.getApplication(), Kit.LOG, Kit.abilities(recorder.standIn.gl), 2);
		// The three textures take slots 0, 1 and 2 in the order they are added.
		for (String name : new String[] { "icons/items1.png", "icons/decals.png", "icons/seals.png" })
			textures.addTexture(recorder.gl, name, false, false, false, 1);
		textures.useTexture(recorder.gl, "icons/decals.png"); // slot 1
		textures.unloadTexture(recorder.gl, "icons/items1.png"); // seals moves down into slot 1
		int binds = recorder.count("glBindTexture");
		textures.useTextureIfNecessary(recorder.gl, "icons/seals.png");
		// Exactly one more bind is expected. After the unload moved seals into slot 1, which
		// decals had been using, the "if necessary" check must still bind seals.
		assertEquals(binds + 1, recorder.count("glBindTexture"));
	}

	@Test
	public void aTextureTooLargeForThePhoneIsLoadedAtHalfSizeAndANonSquareOneIsRefused() throws Exception {
		Kit.RecordingGL recorder = new Kit.RecordingGL();
		// The recorder reports a GL maximum texture size of 512, half the 1024 of texture_gui.
		recorder.maxTextureSize = 512;
		TextureManager textures = new TextureManager(Kit.withTestAssets("wide.png"), Kit.LOG, Kit.abilities(recorder.gl), 2);
		// The high-resolution call returns the reduced side of 512 instead of refusing the 1024
		// texture.
		assertEquals(512, textures.addTextureHighresAutoReduce(recorder.gl, R.drawable.texture_gui, false, true, true));
		try {
			// wide.png is 4 × 2 pixels.
			textures.addTexture(recorder.gl, "wide.png", false, true, true, 1);
			fail("a 4 x 2 texture was taken");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("non square texture given"));
		}
	}
}
