package com.pelmera.tools;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.util.Log;

import com.pelmera.explore.GLStandIn;
import com.pelmera.explore.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** What the toolkit tests share: a log, phone abilities read from a GL, test assets, a recording GL. */
class Kit {

	static final LogOutput LOG = new LogOutput("com.pelmera.explore");

	/** Abilities as a game determines them once its surface exists (1280 x 720). */
	static PhoneAbilities abilities(GL10 gl) {
		PhoneAbilities abilities = new PhoneAbilities(LOG, 2);
		abilities.determineGLabilities(gl, 1280, 720, "");
		return abilities;
	}

	/** The GUI font as a game makes it: black_knight.ttf at 40 pixels, its glyphs drawn into the GUI texture. */
	static Font font(GL10 gl, PhoneAbilities abilities, TextureManager textures) throws Exception {
		return font(gl, abilities, textures, 0);
	}

	/** The game's font on the GUI texture, with extra_spacing pixels between letters. */
	static Font font(GL10 gl, PhoneAbilities abilities, TextureManager textures, int extra_spacing) throws Exception {
		textures.addTexture(gl, R.drawable.texture_gui, true, true, true, 1);
		return new Font(abilities, textures, 1024, gl, RuntimeEnvironment.getApplication().getAssets(), "black_knight.ttf", 40, 40,
				Font.FontStyle.Plain, textures.getTextureHandle(R.drawable.texture_gui), 0, 0, extra_spacing);
	}

	/** The application with src/test/resources/assets/ (the named files) as its assets. */
	static Context withTestAssets(String... names) throws Exception {
		File apk = File.createTempFile("test-assets", ".zip");
		apk.deleteOnExit();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			for (String name : names) {
				zip.putNextEntry(new ZipEntry("assets/" + name));
				try (InputStream in = Kit.class.getResourceAsStream("/assets/" + name)) {
					in.transferTo(zip);
				}
			}
		}
		AssetManager assets = new AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(apk.getPath())).build();
		return new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public AssetManager getAssets() {
				return assets;
			}
		};
	}

	static void assertNoErrorLogged() {
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			assertTrue("error logged: " + item.msg + " " + item.throwable, item.type < Log.ERROR);
	}

	/** The GL stand-in, keeping each call's arguments; it reports version 1.1 (VBOs usable), a set error and texture size. */
	static class RecordingGL {
		final GLStandIn standIn = new GLStandIn();
		final List<String> names = new ArrayList<String>();
		final List<Object[]> args = new ArrayList<Object[]>();
		int error = GL10.GL_NO_ERROR;
		int maxTextureSize = GLStandIn.MAX_TEXTURE_SIZE;

		final GL11 gl = (GL11) Proxy.newProxyInstance(Kit.class.getClassLoader(), new Class<?>[] { GL10.class, GL11.class },
				(proxy, method, a) -> {
					names.add(method.getName());
					Object[] kept = a == null ? null : a.clone(); // buffers as they stand at the call
					for (int i = 0; kept != null && i < kept.length; i++)
						if (kept[i] instanceof Buffer)
							kept[i] = ((Buffer) kept[i]).duplicate();
					args.add(kept);
					if (method.getName().equals("glGetString") && (Integer) a[0] == GL10.GL_VERSION)
						return "OpenGL ES-CM 1.1";
					if (method.getName().equals("glGetError"))
						return error;
					if (method.getName().equals("glGetIntegerv") && (Integer) a[0] == GL10.GL_MAX_TEXTURE_SIZE) {
						((int[]) a[1])[(Integer) a[2]] = maxTextureSize;
						return null;
					}
					return method.invoke(standIn.gl, a);
				});

		int count(String name) {
			return standIn.count(name);
		}

		/** Arguments of every call of the named method, oldest first. */
		List<Object[]> calls(String name) {
			List<Object[]> found = new ArrayList<Object[]>();
			for (int i = 0; i < names.size(); i++)
				if (names.get(i).equals(name))
					found.add(args.get(i));
			return found;
		}
	}
}
