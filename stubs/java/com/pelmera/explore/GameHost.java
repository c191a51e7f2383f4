package com.pelmera.explore;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.pelmera.tools.GuiButton;
import com.pelmera.tools.GuiGroup;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

/**
 * The host's part that Robolectric does not play: starts the activity Run, then makes the GL
 * thread's calls on the game view with the GL stand-in, and hands it keys and touches.
 */
public class GameHost {

	public static final int WIDTH = 1280;
	public static final int HEIGHT = 720;

	public final GLStandIn glStandIn = new GLStandIn();
	public ActivityController<Run> controller;
	public Run activity;
	public GameMainView view;

	/** Starts Run and makes the GL thread's first calls: surface created and changed, one frame. */
	public GameHost start() {
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new MediaInfo(2000, 0));
		controller = Robolectric.buildActivity(Run.class).setup();
		activity = controller.get();
		view = (GameMainView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		view.onSurfaceCreated(glStandIn.gl, null);
		view.onSurfaceChanged(glStandIn.gl, WIDTH, HEIGHT);
		frames(1);
		return this;
	}

	/** The activity comes back: it is resumed, and the GL thread hands the view a new surface. */
	public GameHost resume() {
		controller.resume();
		view.onSurfaceCreated(glStandIn.gl, null);
		view.onSurfaceChanged(glStandIn.gl, WIDTH, HEIGHT);
		return this;
	}

	/** Runs what is due on the main thread, then draws the given number of frames. */
	public GameHost frames(int count) {
		for (int i = 0; i < count; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			view.onDrawFrame(glStandIn.gl);
		}
		return this;
	}

	/** A key by Android's name without KEYCODE_, such as DPAD_UP or BUTTON_A. */
	public boolean key(String name) {
		int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
		if (code == KeyEvent.KEYCODE_UNKNOWN)
			throw new IllegalArgumentException("unknown key: " + name);
		boolean handled = view.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		frames(1);
		return handled;
	}

	/** A touch at a point in the game's GUI units (32 x 18, measured from the bottom left). */
	public void tapGui(float x, float y) {
		tap(x / GameMainView.GUI_WIDTH * WIDTH, (1.0f - y / GameMainView.GUI_HEIGHT) * HEIGHT);
	}

	/** A touch down and up at a point in pixels of the surface, measured from the top left. */
	public void tap(float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
		view.onTouchEvent(down);
		down.recycle();
		MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
		view.onTouchEvent(up);
		up.recycle();
		frames(1);
	}

	public Player player() {
		return (Player) field(view, "m_Player");
	}

	public GuiMain gui() {
		return (GuiMain) field(view, "m_Gui");
	}

	public GameMap map() {
		return (GameMap) field(view, "m_GameMap");
	}

	/** One line on what the screen would show: the player, the open message or menu, and the music. */
	public String status() {
		Player p = player();
		GuiMain g = gui();
		String shown = g.guiMessages.isMessageBoxVisible() ? "message \"" + text(field(g.guiMessages, "m_MessageBox")) + "\""
				: g.isMainMenuVisible() ? menu(g) : g.guiShop.isShopMenuVisible() ? "shop"
				: g.guiSkills.isSkillsMenuVisible() ? "skills" : g.guiSkills.isClassesMenuVisible() ? "classes" : "dungeon";
		MediaPlayer music = (MediaPlayer) field(field(activity, "m_MediaManager"), "m_MediaPlayer");
		return "player at " + p.map_pos_x + "," + p.map_pos_z + " facing " + p.map_direction_x + ","
				+ p.map_direction_z + ", health " + p.m_HealthPoints + ", coins " + p.m_CommonsOwned + ", rares "
				+ p.m_RaresOwned + ", poison " + p.m_Poison + ", inventory " + g.guiInventory.m_Inventory.size()
				+ " items; music " + (music == null || !music.isPlaying() ? "none" : music.isLooping() ? "looping" : "playing once")
				+ "; showing: " + shown + (activity.isFinishing() ? "; the game has quit" : "");
	}

	/** The labels of the visible buttons of the main menu or of the More menu, whichever is open. */
	private static String menu(GuiMain g) {
		GuiGroup main = (GuiGroup) field(g, "m_GuiGroupMainMenu");
		GuiGroup menu = main.isVisibleAndUseable() ? main : (GuiGroup) field(g, "m_GuiGroupMoreMenu");
		StringBuilder labels = new StringBuilder(menu == main ? "main menu" : "More menu");
		for (Object child : (Iterable<?>) field(menu, "m_Children"))
			if (child instanceof GuiButton && ((GuiButton) child).isVisibleAndUseable())
				labels.append(" [").append(text(child)).append("]");
		return labels.toString();
	}

	/** The text a button or message box shows, its line breaks as spaces. */
	private static String text(Object button) {
		return ((String) field(field(button, "m_Text"), "text")).trim().replaceAll("\\s*\n\\s*", " ");
	}

	/** A field of the owner's class or of a class it extends. */
	static Object field(Object owner, String name) {
		for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass())
			try {
				java.lang.reflect.Field f = type.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			} catch (NoSuchFieldException e) {
				// declared further up
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		throw new IllegalArgumentException(name);
	}
}
