/*
 * Robolectric tests that walk the player through the dungeon with key presses and check doors:
 * which way a door's mesh faces, a key opening its door and leaving the inventory, a locked door
 * naming the key it wants, and a seal and vines that need a spell and an axe. Each test starts
 * through Dungeon.enter, and the @After step pauses every game started so media and the static
 * treasure reels don't carry into the next test.
 */
package com.pelmera.explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelmera.tools.GuiMesh;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class DoorsTest {

	@After
	public void leave() {
		Dungeon.leave();
	}

	/** The normal drawn at the door's upper corner (x1,1,z1), whose neighbour is (x2,1,z2), in the mesh of the given index. */
	static String doorNormal(GameHost host, int mesh, float x1, float z1, float x2, float z2) {
		// Reads the map's mesh manager by reflection and takes the drawing mesh at the given
		// index; the tests pick mesh 1 for the first door and mesh 2 after walking north to the
		// seal.
		GuiMesh drawn = (GuiMesh) ((List<?>) Dungeon.field(Dungeon.field(host.map(), "m_MeshManager"), "m_DrawingMeshes")).get(mesh);
		float[] v = drawn.getVerticesArray(), n = drawn.getNormalsArray();
		// Looks for two consecutive vertices matching the upper corner and its neighbour; the
		// bound i + 5 keeps v[i + 5] within the vertices counted. The normal of the first match is
		// returned as absolute values, so a door facing either way gives the same string.
		for (int i = 0; i + 5 < drawn.getVerticesCount() * 3; i += 3)
			if (v[i] == x1 && v[i + 1] == 1 && v[i + 2] == z1 && v[i + 3] == x2 && v[i + 4] == 1 && v[i + 5] == z2)
				return Math.abs(n[i]) + "," + Math.abs(n[i + 1]) + "," + Math.abs(n[i + 2]);
		return "not drawn";
	}

	@Test
	public void aDoorFacesAcrossItsPlane() {
		GameHost host = Dungeon.enter();
		// This door's corners differ only in z, so its normal lies along x.
		assertEquals("1.0,0.0,0.0", doorNormal(host, 1, 2, 0.5f, 2, -0.5f)); // the door at (2,0) spans z
		Dungeon.keys(host, "DPAD_UP", "BUTTON_A", "DPAD_UP", "BUTTON_A", "DPAD_UP", "DPAD_UP", "DPAD_UP");
		assertEquals("0.0,0.0,1.0", doorNormal(host, 2, 0.5f, -8, -0.5f, -8)); // the seal at (0,-8) spans x
	}

	@Test
	public void aKeyOpensItsDoorAndIsUsedUp() {
		GameHost host = Dungeon.enter();
		Dungeon.keys(host, "DPAD_RIGHT", "DPAD_UP");
		// Two steps from the start reach the wooden key, which is now the only item carried.
		assertEquals("wooden;", PickupsTest.names(host.gui().guiInventory.m_Inventory));
		Dungeon.keys(host, "BUTTON_A", "DPAD_UP");
		// Each step costs one health point, so 20 at the start becomes 18 after these two steps.
		assertEquals("2,0 facing 1,0 health 18", WalkingTest.place(host.player()));
		assertEquals("", PickupsTest.names(host.gui().guiInventory.m_Inventory));
		// The opened door is taken off its field, so stepping there again finds nothing to open.
		assertNull(host.map().m_MapLogic.getField(2, 0).door);
		assertTrue(Dungeon.message(host).startsWith("Door:"));
		assertTrue(Dungeon.sounds(host).contains("sound/door/door_open_wood.ogg"));
		GameStartTest.assertNoErrorLogged();
	}

	@Test
	public void aDoorWithoutItsKeyStaysShutAndNamesTheKey() {
		GameHost host = Dungeon.enter();
		Dungeon.keys(host, "DPAD_RIGHT", "DPAD_UP", "BUTTON_A", "DPAD_UP", "BUTTON_A");
		for (int x = 3; x <= 10; x++)
			host.key("DPAD_UP");
		// the strange old key of (9,0) went into the door at (10,0); the next door wants another
		host.key("DPAD_UP");
		// The player stays on (10,0), as the door ahead did not open.
		assertEquals("10,0 facing 1,0 health 10", WalkingTest.place(host.player()));
		assertTrue(Dungeon.message(host).contains("You need a strange old key."));
		Dungeon.keys(host, "BUTTON_A", "DPAD_RIGHT", "DPAD_UP", "DPAD_DOWN", "DPAD_LEFT", "DPAD_UP");
		assertEquals("11,0 facing 1,0 health 7", WalkingTest.place(host.player()));
		// The key picked up on the way was spent on the door at (10,0), so none is left to carry.
		assertEquals("", PickupsTest.names(host.gui().guiInventory.m_Inventory));
	}

	@Test
	public void theSealNeedsTheSpellAndTheVinesTheAxe() {
		GameHost host = Dungeon.enter();
		Dungeon.keys(host, "DPAD_UP", "BUTTON_A", "DPAD_UP", "BUTTON_A", "DPAD_UP", "DPAD_UP", "DPAD_UP", "BUTTON_A");
		host.tapGui(26, 1); // leaves the skills screen the rare opened
		Dungeon.keys(host, "DPAD_UP", "BUTTON_A", "BUTTON_A", "DPAD_UP", "BUTTON_A", "DPAD_UP");
		assertEquals("0,-7 facing 0,-1 health 22", WalkingTest.place(host.player()));
		// The first try at the seal fails and names what it needs; the steps below fetch the spell
		// and come back.
		assertTrue(Dungeon.message(host).contains("You need the seal breaker spell."));
		Dungeon.keys(host, "BUTTON_A", "DPAD_RIGHT", "DPAD_UP", "BUTTON_A", "DPAD_DOWN", "DPAD_LEFT", "DPAD_UP");
		assertEquals("0,-8 facing 0,-1 health 19", WalkingTest.place(host.player()));
		assertTrue(Dungeon.message(host).contains("Your spell breaks the seal."));
		Dungeon.keys(host, "BUTTON_A", "DPAD_UP", "BUTTON_A", "DPAD_UP");
		assertEquals("0,-9 facing 0,-1 health 18", WalkingTest.place(host.player()));
		// Past the seal the vines block the way until the axe is fetched from the cell to the
		// left.
		assertTrue(Dungeon.message(host).contains("You need an axe to cut them."));
		Dungeon.keys(host, "BUTTON_A", "DPAD_LEFT", "DPAD_UP", "BUTTON_A", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_UP");
		assertEquals("0,-10 facing 0,-1 health 15", WalkingTest.place(host.player()));
		assertEquals("bread;gems;old map;", PickupsTest.names(host.gui().guiInventory.m_Inventory));
	}
}
