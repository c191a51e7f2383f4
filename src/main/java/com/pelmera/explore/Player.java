/*
 * Keeps the player's state in a grid dungeon game: an integer map position and facing, a smoothed
 * camera position for rendering, health, poison, food, currency counters, mushroom effect timers
 * and a saved list of teleport crystals. move turns and steps the player, using handleDoor to open
 * or block doors, handlePickup to apply whatever lies on the new field, and handleMovement to
 * charge health per step and apply poison and acid. update is called with each frame's duration to
 * run down timers, ease the camera toward the grid position and take in items from treasure slots.
 * Rescue from zero health through food, revive and undead endurance happens in checkForZeroHealth,
 * which runs after each damage source. Teleport crystals are loaded from SharedPreferences in the
 * constructor and saved whenever a new one is reached.
 */
package com.pelmera.explore;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.pelmera.tools.MediaManager;
import com.pelmera.tools.PhoneAbilities;
import com.pelmera.tools.Tools;
import com.pelmera.tools.Vector2D;

import java.util.Vector;

public class Player
{
	private MediaManager m_MediaManager = null;
	private GuiMain m_Gui = null;	
	private GameMap m_GameMap = null;
	private Context m_Context = null;	
	
	/**
	 * handlePickup appends every item it processes, including bought items and ones that never
	 * reach the inventory; a chest too well locked to open is left out.
	 */
	public Vector<Item> m_ItemHistory = new Vector<Item>();

	/**
	 * Float camera position that trails map_pos through the blend in update; the randomized
	 * getters add up to 0.01 of jitter on top.
	 */
	public float visual_pos_x = 0.0f;
	public float visual_pos_z = 0.0f;	
	/**
	 * Starts 0.5 ahead along -z to match the initial facing; update then keeps it exactly one unit
	 * from visual_pos.
	 */
	public float visual_lookat_x = 0.0f;
	public float visual_lookat_z = -0.5f;	
	public Vector2D visual_lookat_dir = new Vector2D();	
		
	/**
	 * Integer grid field; map_direction is set only to one of the four unit vectors along x or z,
	 * starting at (0,-1).
	 */
	public int map_pos_x = 0;
	public int map_pos_z = 0;
	public int map_direction_x = 0;
	public int map_direction_z = -1;
	
	public int visual_range = 6;
	
	/**
	 * Found counters feed the highscore string; Owned counters are spent in shops, and
	 * m_CommonsOwned sums coin values while m_CommonsFound counts pickups.
	 */
	public int m_UncommonsFound = 0;
	public int m_RaresFound = 0;
	public int m_CommonsFound = 0;	
	public int m_RaresOwned = 0;
	public int m_CommonsOwned = 0;
	
	public long m_FieldStepsMade = 0;
	
	/**
	 * Each successful step costs one point, so 20 points last 20 steps without food.
	 */
	public int m_HealthPoints = 20;
	/**
	 * Raised when food or certain mushrooms are picked up, lowered by the food's value when it is
	 * eaten in checkForZeroHealth.
	 */
	public int m_RemainingFoodPoints = 0;	
	
	/**
	 * Remaining poison; while above zero, each step spends one poison point and one extra health
	 * point.
	 */
	public int m_Poison = 0;	
	/**
	 * Effect timers that update lowers without a floor, so they can go below zero;
	 * setMushroomEffectTimers sets new values.
	 */
	public float m_MushRoomTimer_Lights = 0;
	public float m_MushRoomTimer_Icons = 0;
	public float m_MushRoomTimer_Fog = 0;
	public float m_MushRoomTimer_Fov = 0;
	public float m_MushRoomTimer_UvVertices = 0;
	public float m_MushRoomTimer_Numbers = 0;	
	/**
	 * Timers fall by 0.2 per second, so a timer set to 2.625 reaches zero after 13.125 seconds.
	 */
	private static final float MUSHROOM_TIMER_SPEED = 0.2f;	
	//increase the below factor to make mushroom effects last longer
	private static final float MUSHROOM_TIMER_FACTOR = 1.5f;
	
	/**
	 * Index into m_Teleportals stays -1 until a crystal is reached or found again.
	 */
	private Vector<Item> m_Teleportals = new Vector<Item>();    	
    private int m_TeleportalCurrent = -1;
	public boolean m_Teleporting = false;
	/**
	 * Set once undead endurance has granted its extra steps, so that skill rescues the player only
	 * once.
	 */
	private boolean m_Undead = false;
	
	
	/**
	 * m_Context must be assigned before loadTeleportals runs, since it reads SharedPreferences
	 * through it.
	 */
	Player(MediaManager media_manager, GuiMain gui, Context context, GameMap game_map) 
	{
		m_MediaManager = media_manager;
		m_Gui = gui;
		m_Gui.setPlayer(this);		
		m_Context = context;
		m_GameMap = game_map;
		loadTeleportals();
	}	
	
	public float visual_pos_x_randomized()
	{		
		// Adds a random offset in [-0.01, 0.01] to the camera position on each call.
		return Tools.random(-0.01f, 0.01f) + visual_pos_x;
	}
	
	public float visual_pos_z_randomized()
	{		
		return Tools.random(-0.01f, 0.01f) + visual_pos_z;
	}
	
	
	public void update(float frame_duration_seconds) throws Exception
	{		
		// Every timer loses 0.2 units per second of frame time.
		m_MushRoomTimer_Lights -= frame_duration_seconds * MUSHROOM_TIMER_SPEED;
		m_MushRoomTimer_Icons -= frame_duration_seconds * MUSHROOM_TIMER_SPEED;
		m_MushRoomTimer_Fog -= frame_duration_seconds * MUSHROOM_TIMER_SPEED;
		m_MushRoomTimer_Fov -= frame_duration_seconds * MUSHROOM_TIMER_SPEED;		
		m_MushRoomTimer_UvVertices -= frame_duration_seconds * MUSHROOM_TIMER_SPEED;
		m_MushRoomTimer_Numbers -= frame_duration_seconds * MUSHROOM_TIMER_SPEED;		

		// The blend moves 5% of the remaining distance per call, whatever the frame duration: from
		// visual 0 toward map 1 it gives 0.05, then 0.0975.
		float camera_pos_blendfactor = 0.95f;
		float invBl = (1.0f - camera_pos_blendfactor);

		visual_pos_x = visual_pos_x * camera_pos_blendfactor + (float) map_pos_x * (invBl);		
		visual_pos_z = visual_pos_z * camera_pos_blendfactor + (float) map_pos_z * (invBl);
		
		visual_lookat_x = visual_lookat_x * camera_pos_blendfactor + (float)(map_pos_x + map_direction_x) * (invBl);		
		visual_lookat_z = visual_lookat_z * camera_pos_blendfactor + (float)(map_pos_z + map_direction_z) * (invBl);
				
		// Blending both points separately would shorten the look vector; normalizing puts the look
		// target back one unit ahead of the camera.
		visual_lookat_dir.x = visual_lookat_x - visual_pos_x;
		visual_lookat_dir.y = visual_lookat_z - visual_pos_z;
		visual_lookat_dir.normalize();
		visual_lookat_x = visual_pos_x +  visual_lookat_dir.x;
		visual_lookat_z = visual_pos_z +  visual_lookat_dir.y;
		
		Item new_item;  
		// updateTreasureSlots hands out one item per call until it returns null; handlePickup
		// ignores null, so the last call does nothing.
		do
		{
			new_item = Items.updateTreasureSlots(frame_duration_seconds);
			handlePickup(new_item);
		}
		while (new_item != null);
	}
	
	public void move(MapLogic map_logic, boolean turn_left, boolean turn_right, boolean move_forward, boolean move_backward) throws Exception
	{	
		// Left turns cycle (0,-1) to (-1,0) to (0,1) to (1,0) and back; the step sound plays even
		// when no move follows.
		if (turn_left)
		{			
			if (map_direction_x>0)
			{
				map_direction_x = 0;
				map_direction_z = -1;
			}
			else if (map_direction_z>0)
			{
				map_direction_x = 1;
				map_direction_z = 0;	
			}
			else if (map_direction_x<0)
			{
				map_direction_x = 0;
				map_direction_z = 1;	
			}
			else if (map_direction_z<0)
			{
				map_direction_x = -1;
				map_direction_z = 0;
			}				

			map_logic.playStepSound(m_MediaManager, map_pos_x, map_pos_z);
		}

		// Right turns run the cycle in reverse, so a call with both turn flags ends facing as
		// before.
		if (turn_right)
		{			
			if (map_direction_x>0)
			{
				map_direction_x = 0;
				map_direction_z = 1;
			}
			else if (map_direction_z>0)
			{
				map_direction_x = -1;
				map_direction_z = 0;	
			}
			else if (map_direction_x<0)
			{
				map_direction_x = 0;
				map_direction_z = -1;	
			}
			else if (map_direction_z<0)
			{
				map_direction_x = 1;
				map_direction_z = 0;
			}				

			map_logic.playStepSound(m_MediaManager, map_pos_x, map_pos_z);
		}
		
		// Backward is tried before forward; with both flags set the forward step starts from the
		// position after the backward one.
		boolean moved = false;
		
		// Moving needs health above zero, a passable field and, through handleDoor, no door left
		// standing on the target.
		if (move_backward && m_HealthPoints>0 && map_logic.isPassable(map_pos_x - map_direction_x, map_pos_z - map_direction_z))
		{
			if (handleDoor(map_logic, map_pos_x - map_direction_x, map_pos_z - map_direction_z))
			{
				map_pos_x -= map_direction_x;
				map_pos_z -= map_direction_z;
				moved = true;
			}
		}
		if (move_forward && m_HealthPoints>0 && map_logic.isPassable(map_pos_x + map_direction_x, map_pos_z + map_direction_z))
		{
			if (handleDoor(map_logic, map_pos_x + map_direction_x, map_pos_z + map_direction_z))
			{
				map_pos_x += map_direction_x;
				map_pos_z += map_direction_z;
				moved = true;
			}
		}
		
		if (moved)
		{	
			//play map walking sound
			map_logic.playStepSound(m_MediaManager, map_pos_x, map_pos_z);
			
			// Only a chest too well locked to open comes back non-null, and it is placed back on
			// the field so it stays there.
			Item place_back = handlePickup(map_logic.collectPickup(map_pos_x, map_pos_z));
			if (place_back!=null)
			{
				map_logic.placePickup(map_pos_x, map_pos_z, place_back);
			}
			
			// Runs after the pickup, so food found on this field can already rescue the player
			// when the step cost brings health to zero.
			handleMovement(map_logic, map_pos_x, map_pos_z);
		}		
	}
	
	private boolean handleDoor(MapLogic map_logic, int map_x, int map_z)
	{
		// Returns true when the field has no door or the door was just removed; opening a door
		// uses up this move, and the player enters on the next one.
		MapLogic.MapField field = map_logic.getField(map_x, map_z);
		
		if (field.door!=null)
		{			
			if (field.door_is_seal)
			{
				// A sealed door needs a spell item named "seal breaker"; on success the door is
				// removed from the field for good.
				Item seal_breaker = m_Gui.guiInventory.getItemFromInventory("spell", "seal breaker");
				if (seal_breaker!=null)
				{
					m_Gui.guiMessages.show("seal broken", null, m_Context);
					m_MediaManager.playSoundEffect("door/door_open_seal.ogg");
					field.door = null;
				}
				else
				{					
					m_Gui.guiMessages.show("seal breaker needed", null, m_Context);
					m_MediaManager.playSoundEffect("door/door_closed_seal.ogg");					
				}
			}
			else if (field.door_is_foliage)
			{
				// Foliage needs an axe named "vine" and plays no sound either way.
				Item axe = m_Gui.guiInventory.getItemFromInventory("axe", "vine");
				if (axe!=null)
				{
					m_Gui.guiMessages.show("passage cleared", null, m_Context);
					field.door = null;
				}
				else
				{					
					m_Gui.guiMessages.show("axe needed", null, m_Context);					
				}
			}
			else
			{				
				// Door names are matched exactly; once one call opens the door the field's door is
				// null, so the later calls skip it, and a name matching none of them leaves the
				// door shut without a message.
				checkNormalDoor("wood-boards", "wooden", 		field, "door_open_wood",	"door_closed_wood");
				checkNormalDoor("brave", 	   "brass", 		field, "door_open_wood",	"door_closed_wood");
				checkNormalDoor("medieval",	   "metal",  		field, "door_open_wood",	"door_closed_wood");
				checkNormalDoor("gold plated", "golden",  		field, "door_open_metal",	"door_closed_metal");				
				checkNormalDoor("old sturdy",  "strange old",  	field, "door_open_metal",	"door_closed_metal");
				checkNormalDoor("old round",   "strange old", 	field, "door_open_metal",	"door_closed_metal");				
			}
		}
		
		return (field.door==null);
	}	
	
	private void checkNormalDoor(String door_name, String key_name, MapLogic.MapField field, String open_sound, String closed_sound)
	{
		// Opens the door only when a key of the paired key name is in the inventory, otherwise
		// shows which key is needed.
		if (field.door!=null && field.door.name.compareTo(door_name)==0)
		{
			Item key = m_Gui.guiInventory.getItemFromInventory("key", key_name);
			if (key!=null)
			{
				m_Gui.guiMessages.show("door unlocked", null, m_Context);
				m_MediaManager.playSoundEffect("door/" + open_sound + ".ogg");
				field.door = null;
			}
			else
			{					
				m_Gui.guiMessages.show("key needed", key_name, m_Context);				
				m_MediaManager.playSoundEffect("door/" + closed_sound + ".ogg");
			}
		}
	}
	
	private void handleMovement(MapLogic map_logic, int map_x, int map_z) throws Exception
	{
		// Each step counts toward the highscore and costs one health point before poison and acid
		// are applied.
		m_FieldStepsMade++;
		m_HealthPoints--;
		checkForZeroHealth();				
		
		if (m_Poison>0)
		{
			// An antidote lowers poison by its value, floored at zero, so a strong enough antidote
			// stops the poison damage this step.
			Item antidote = m_Gui.guiInventory.getItemFromInventory("antidote");
			if (antidote!=null)
			{
				m_Poison-=antidote.value;
				if (m_Poison<0)
				{
					m_Poison = 0;
				}				
			}
			
			if (m_Poison>0)
			{
				// The sound's second argument grows with the poison: 50 poison points gives 1.5.
				m_MediaManager.playSoundEffect("poison_hurt.ogg", (float) Math.abs(m_Poison)/100f + 1.0f);
				m_Poison--;
				m_HealthPoints--;
			}
		}				
		checkForZeroHealth();
		
		// Acid on the field does 1 damage by default, changed by the "thick skin" skill value v
		// through chance = 1/v.
		if (map_logic.getField(map_x, map_z).acid!=null)
		{
			int acid_damage = 1;
			float chance = m_Gui.guiSkills.getCurrentSkillValue("thick skin");
			// With v = 4, chance is 0.25 and the damage drops to 0 when the random value exceeds
			// it, about 75% of steps; with v = -2 the damage rises to 2 about half the time.
			if (Math.abs(chance)>0.0f)
			{
				chance = 1.0f/chance;
				float value = Tools.random(0, 1.0f);
				if (chance<0.0f)
				{
					if (value>Math.abs(chance)) acid_damage = 2;
				}
				else
				{
					if (value>chance) acid_damage = 0;
				}
			}
			
			if (acid_damage>0)
			{			
				// Armor takes the acid damage in place of health, losing value equal to the
				// damage.
				Item armor = m_Gui.guiInventory.getItemFromInventory("armor");
				if (armor!=null)
				{
					m_MediaManager.playSoundEffect("acid_armor.ogg");				
					m_Gui.guiMessages.show("acid prevented", armor.name, m_Context);				

					// The armor is added back to the inventory only while its value stays above
					// zero.
					armor.value-= acid_damage;
					if (armor.value<=0)
					{					
						//armor break!
					}
					else
					{
						m_Gui.guiInventory.addItemToInventory(armor);
					}
				}
				else
				{								
					m_HealthPoints-= acid_damage;
					m_MediaManager.playSoundEffect("acid_hurt.ogg");
					m_Gui.guiMessages.show("armor needed", null, m_Context);				
				}
			}
		}
		checkForZeroHealth();
		
		//adjust audio to the current location
		map_logic.updateAudio(m_MediaManager, map_pos_x, map_pos_z);
		
		// Game over is declared when health ends the step at 0 or below, after food, revive
		// and undead endurance had their chance.
		if (m_HealthPoints<=0)
		{				
			m_Gui.guiInventory.displayPlayerIsDead(m_Context);
			m_MediaManager.setCurrentStreamedAmbientChannel(MediaManager.MUSIC_CHANNEL);
			m_MediaManager.playStreamedMusic("system/game-over_ksv1.ogg", false, 0.5f);			
		}	
	}
	
	private void checkForZeroHealth() throws Exception
	{
		// Food is used first and adds its value to health; a revive item is looked up only when
		// there is no food, and it sets health to its value.
		if (m_HealthPoints<=0)
		{
			Item food = m_Gui.guiInventory.getItemFromInventory("food");
			if (food!=null)
			{
				int value = food.value;
				m_RemainingFoodPoints -=value;
				m_HealthPoints += value;
			}
			else
			{
				Item revive = m_Gui.guiInventory.getItemFromInventory("revive");
				if (revive!=null)
				{					
					m_HealthPoints = revive.value;
					m_Gui.guiMessages.show("revived", revive.name, m_Context);
				}				
			}
		}
		
		// Undead endurance adds the skill value to health as extra steps, at most once per player.
		if (m_HealthPoints<=0 && !m_Undead)
		{
			int extra_steps = m_Gui.guiSkills.getCurrentSkillValue("undead endurance");
			if (extra_steps>0)
			{
				m_Gui.guiMessages.showMessageBox_text(m_Context.getString(R.string.message_skill_undead_endurance).replace("%field_count%", "" + extra_steps));
				m_HealthPoints += extra_steps;
				m_Undead = true;
			}
		}
	}
	
	private Item handlePickup(Item picked_up) throws Exception
	{		
		// Null and items of type "none" pass through untouched; every path returns null except a
		// chest too well locked to open.
		if (picked_up!=null && picked_up.type.compareTo("none")!=0)
		{
			boolean add_to_inventory = true;
			
			// A save crystal is not kept in the inventory; it registers its position as a
			// teleportal and enables teleporting.
			if (picked_up.type.compareTo("save")==0)
			{
				//open portal
				m_Teleporting = true;
				setCurrentTeleportal(picked_up);
				
				add_to_inventory = false;
			}	
			else if (picked_up.type.compareTo("store")==0)
			{
				m_Gui.guiShop.openShop();				
				add_to_inventory = false;
			}	
			else if (picked_up.type.compareTo("food")==0)
			{
				// The "health per food" skill raises the item's value before it counts toward the
				// remaining food points.
				picked_up.value += m_Gui.guiSkills.getCurrentSkillValue("health per food");				
				m_RemainingFoodPoints += picked_up.value;				
				m_MediaManager.playSoundEffect("heal_zisch.ogg");
			}
			else if (picked_up.type.compareTo("armor")==0)
			{
				m_MediaManager.playSoundEffect("armor/armor_" + picked_up.name.replace(' ', '_') + ".ogg");
			}
			else if (picked_up.type.compareTo("key")==0)
			{
				m_MediaManager.playSoundEffect("pickup_key.ogg");
			}
			else if (picked_up.type.compareTo("uncommon")==0)
			{
				m_UncommonsFound++;				
				m_MediaManager.playSoundEffect("pickup_cross.ogg");
				
				add_to_inventory = false;
				
				// Remaining crosses are the map's uncommon count minus those found so far.
				int remaining = m_GameMap.m_MapLogic.m_UncommonsCount - m_UncommonsFound;
				m_Gui.guiMessages.showMessageBox_text("You found the remains of:\n\n" + picked_up.extra_text + "\n\nStill " + remaining + " crosses remain in this dungeon.");
				m_Gui.guiPlayer.addNewPickupAction(true, false, false);
			}
			else if (picked_up.type.compareTo("rare")==0)
			{
				// Rares go both to the highscore count and to the spendable balance used by
				// reduceRare_ifAvailable.
				m_RaresOwned++;
				m_RaresFound++;
				m_MediaManager.playSoundEffect("pickup_rare.ogg");

				add_to_inventory = false;
				
				m_Gui.guiMessages.prepareToOpenAfterwards(GuiMessages.SHOWAFTERWARDS_SKILLS);
				m_Gui.guiPlayer.addNewPickupAction(false, false, true);
			}
			else if (picked_up.type.compareTo("common")==0)
			{
				// The "bargain" skill adds to each coin's value; coin names other than the three
				// listed throw.
				picked_up.value += m_Gui.guiSkills.getCurrentSkillValue("bargain");
				m_CommonsOwned += picked_up.value;
				m_CommonsFound++;
				if (picked_up.name.compareTo("copper")==0)
				{
					m_MediaManager.playSoundEffect("coins/common_coin_copper.ogg");
				}
				else if (picked_up.name.compareTo("silver")==0)
				{
					m_MediaManager.playSoundEffect("coins/common_coin_silver.ogg");
				}
				else if (picked_up.name.compareTo("cheap gold")==0)
				{
					m_MediaManager.playSoundEffect("coins/common_coin_cheap-gold.ogg");
				}
				else throw new Exception("handlePickup() unknown pickup: " + picked_up.type + ";" + picked_up.name);

				add_to_inventory = false;				
				
				m_Gui.guiPlayer.addNewPickupAction(false, true, false);
			}
			else if (picked_up.type.compareTo("poison")==0)
			{				
				// Poison is replaced, not added to; resistance can make it zero or negative, which
				// handleMovement treats as no poison.
				m_Poison = picked_up.value - m_Gui.guiSkills.getCurrentSkillValue("poison resistance");				
				
				if (picked_up.name.compareTo("moldy")==0)
				{
					m_MediaManager.playSoundEffect("poison/poison_moldy.ogg");					
				}
				else if (picked_up.name.compareTo("odorless")==0)
				{
					m_MediaManager.playSoundEffect("poison/poison_odorless.ogg");										
				}
				else if (picked_up.name.compareTo("sparkling")==0)
				{
					m_MediaManager.playSoundEffect("poison/posion_sparkly.ogg");					
				}
				else throw new Exception("handlePickup() unknown pickup: " + picked_up.type + ";" + picked_up.name);

				add_to_inventory = false;
			}
			else if (picked_up.type.compareTo("mushroom")==0)
			{
				//the mushroom kind is selected by its icon column
				switch (picked_up.icon_x)
				{
					case 0:
						m_MediaManager.playSoundEffect("poison/posion_sparkly.ogg");
						m_Poison = 15 - m_Gui.guiSkills.getCurrentSkillValue("poison resistance");
						setMushroomEffectTimers(1.75f, 0.00f, 0.00f, 0.00f, 0.00f, 0.00f);
						break;
						
					case 1:
						m_MediaManager.playSoundEffect("poison/poison_odorless.ogg");
						m_Poison = 10 - m_Gui.guiSkills.getCurrentSkillValue("poison resistance");
						setMushroomEffectTimers(2.5f, 1.5f, 0.00f, 0.00f, 0.00f, 0.00f);
						break;
						
					case 2:
						m_MediaManager.playSoundEffect("poison/poison_moldy.ogg");
						m_Poison = 5 - m_Gui.guiSkills.getCurrentSkillValue("poison resistance");
						setMushroomEffectTimers(3.0f, 1.4f, 1.5f, 1.6f, 0.00f, 0.00f);
						break;
						
					case 3:
						m_MediaManager.playSoundEffect("poison/poison_moldy.ogg", 1.5f);
						m_MediaManager.playSoundEffect("heal_zisch.ogg", 0.5f);
						setMushroomEffectTimers(2.9f, 2.0f, 2.0f, 3.2f, 2.0f, 3.1f);
						break;						
						
					case 4:
						m_MediaManager.playSoundEffect("heal_zisch.ogg", 1.5f);
						m_MediaManager.playSoundEffect("poison/poison_moldy.ogg", 0.5f);
						setMushroomEffectTimers(3.2f, 3.1f, 3.0f, 2.1f, 2.9f, 2.0f);
						break;						
						
					case 5:
						m_RemainingFoodPoints += 5;
						m_MediaManager.playSoundEffect("heal_zisch.ogg");
						setMushroomEffectTimers(3.0f, 2.1f, 2.0f, 0.0f, 1.5f, 0.00f);
						break;
						
					case 6:
						m_RemainingFoodPoints += 10;
						m_MediaManager.playSoundEffect("heal_zisch.ogg");
						setMushroomEffectTimers(2.5f, 1.5f, 0.00f, 0.00f, 0.00f, 0.00f);
						break;
						
					case 7:
						m_RemainingFoodPoints += 15;
						m_MediaManager.playSoundEffect("heal_zisch.ogg");
						setMushroomEffectTimers(1.75f, 0.00f, 0.00f, 0.00f, 0.00f, 0.00f);
						break;	
				}				

				add_to_inventory = false;
			}
			else if (picked_up.type.compareTo("treasure chest")==0)			
			{
				int picking_level = m_Gui.guiSkills.getCurrentSkillValue("lock picking");
				// A chest whose lock level exceeds the "lock picking" skill is returned before it
				// is recorded or announced, so the caller can put it back.
				if (picked_up.value>picking_level)
				{
					m_Gui.guiMessages.showMessageBox_text(m_Context.getString(R.string.message_treasure_chest_locked).replace("%locklevel%", "" + picked_up.value).replace("%picklevel%", "" + picking_level));					
					return picked_up;
				}
				
				switch (picked_up.value)
				{
					case 1: //tiny chest
						m_MediaManager.playSoundEffect("treasure/treasure_chest_tiny_3sec.ogg");
						break;
						
					case 2: //small chest
						m_MediaManager.playSoundEffect("treasure/treasure_chest_small.ogg");
						break;
						
					case 3: //sound named after the chest
						m_MediaManager.playSoundEffect("treasure/treasure_chest_" + picked_up.name.replace(' ', '_') + ".ogg");
						break;
						
					case 4: //magical chest
						m_MediaManager.playSoundEffect("treasure/treasure_chest_magical.ogg");
						break;
						
					case 5: //large chest
						m_MediaManager.playSoundEffect("treasure/treasure_chest_large.ogg");
						break;						
				}
				
				// The seed depends only on the chest's position, so the same chest always yields
				// the same loot: map_x 5, map_z 7 gives 105*100 + 107 = 10607.
				handleTreasureChest(picked_up.value, (picked_up.map_x + 100)*100 + (picked_up.map_z + 100));
				add_to_inventory = false;
			}
			
			// Reached by every processed pickup except the locked chest, including shop purchases
			// and items that skip the inventory.
			m_ItemHistory.add(picked_up);
			m_Gui.guiMessages.show(picked_up.type, picked_up.name, m_Context);		
			
			if (add_to_inventory)
			{
				m_Gui.guiInventory.addItemToInventory(picked_up);
			}
		}
		
		return null;
	}
	
	public boolean isAnyItemAvailable(String item_type)
	{
		return m_Gui.guiInventory.isItemInInventory(item_type, null);		
	}
	
	public boolean enoughRaresAvailable(int rare_count)
	{
		return (m_RaresOwned>=rare_count);
	}
	
	public boolean enoughMoneyAvailable(int buy_price)
	{
		return (m_CommonsOwned>=buy_price);
	}
	
	/**
	 * The price is taken first, then a copy of the item goes through handlePickup as if it had
	 * been found.
	 */
	public void doBuy_ifPossible(int buy_price, Item item) throws Exception
	{
		if (m_CommonsOwned>=buy_price)
		{
			m_CommonsOwned-= buy_price;
			
			handlePickup(new Item(item));
		}
	}
	
	public void doSell_ifPossible(int sell_value, Item item)
	{
		// The seller is credited only if the inventory lookup by type and name finds the item.
		Item found = m_Gui.guiInventory.getItemFromInventory(item.type, item.name);
		
		if (found!=null)
		{
			m_CommonsOwned+=sell_value;
		}
	}
	
	public boolean reduceRare_ifAvailable(int cost)
	{
		// Spends rares only when the balance covers the whole cost, reporting whether it did.
		if (m_RaresOwned>=cost)
		{
			m_RaresOwned-=cost;
			return true;
		}

		return false;
	}
	
	private void handleTreasureChest(int size, long random_seed)
	{
		// Seeds the random generator, then queues one treasure slot per chest size; update
		// collects them frame by frame.
		Tools.setupRandomSeed(random_seed);
		
		for (int i=0; i<size; i++)
		{			
			Items.prepareNewTreasureSlot();
		}
	}
	
	public String getCompressedHighscoresString(String player_id, String version) throws Exception
	{
		String device_model = Build.MODEL.trim();
		// The device model is cut to at most 20 characters and trimmed again.
		if (device_model.length()>20) device_model = device_model.substring(0, 20).trim();
		
		String android_os_version = PhoneAbilities.determinePhoneOsVersion();
		
		// Layout is exp[version](model{os)player_id} followed by the counts joined by "zz", for
		// example 3zz1zz40zz250 for 3 crosses, 1 rare, 40 coins and 250 steps.
		String result = "exp[" + version + "]" + "(" + device_model + "{" + android_os_version + ")" + player_id + "}";		
		result += m_UncommonsFound + "zz" + m_RaresFound + "zz" + m_CommonsFound + "zz" + m_FieldStepsMade;
		
		return Tools.compressHighscores(result);
	}
	
	private void setMushroomEffectTimers(float lights, float icons, float fog, float fov, float uv_vertices, float numbers) throws Exception
	{	
		// Each point of "mushroom resistance" takes 0.8 off every effect before scaling: lights
		// 1.75 with one point becomes 0.95, then 1.425 after the factor.
		float time_reduction = 0.8f * m_Gui.guiSkills.getCurrentSkillValue("mushroom resistance");
		lights = Tools.clamp(lights - time_reduction, 0.0f, 99.9f);
		icons = Tools.clamp(icons - time_reduction, 0.0f, 99.9f);
		fog = Tools.clamp(fog - time_reduction, 0.0f, 99.9f);
		fov = Tools.clamp(fov - time_reduction, 0.0f, 99.9f);
		uv_vertices = Tools.clamp(uv_vertices - time_reduction, 0.0f, 99.9f);
		numbers = Tools.clamp(numbers - time_reduction, 0.0f, 99.9f);		
				
		m_MushRoomTimer_Lights = lights * MUSHROOM_TIMER_FACTOR;
		m_MushRoomTimer_Icons = icons * MUSHROOM_TIMER_FACTOR;
		m_MushRoomTimer_Fog = fog * MUSHROOM_TIMER_FACTOR; 
		m_MushRoomTimer_Fov = fov * MUSHROOM_TIMER_FACTOR;
		m_MushRoomTimer_UvVertices = uv_vertices * MUSHROOM_TIMER_FACTOR; 
		m_MushRoomTimer_Numbers = numbers * MUSHROOM_TIMER_FACTOR;

		GameMainView.DebugLogOutput.log(2, "setMushroomEffectTimers lights:" + m_MushRoomTimer_Lights
				+", icons:" + m_MushRoomTimer_Icons
				+", fog:" + m_MushRoomTimer_Fog
				+", fov:" + m_MushRoomTimer_Fov
				+", yVertices:" + m_MushRoomTimer_UvVertices
				+", numbers:" + m_MushRoomTimer_Numbers);
	}
	
	////////////////////////////
	//// teleporting stuff /////
	////////////////////////////
	
	private void loadTeleportals()
	{
		// The list is cleared first, so loading again replaces rather than duplicates entries.
		m_Teleportals.clear();

		SharedPreferences prefs;
		prefs = m_Context.getSharedPreferences("com.pelmera.explore", Context.MODE_PRIVATE);		
		
		int count = prefs.getInt("teleportal_count", 0);
		for (int i=0; i<count; i++)
		{
			// The z coordinate is stored under the "teleportal_y_" keys, the same keys
			// saveTeleportals writes.
			Item new_teleportal = new Item ("save", "crystal", null);
			new_teleportal.map_x = prefs.getInt("teleportal_x_"+i, 0);
			new_teleportal.map_z = prefs.getInt("teleportal_y_"+i, 0);
			
			m_Teleportals.add(new_teleportal);
			
			GameMainView.DebugLogOutput.log(1, "loadTeleportal: " + m_Teleportals.size()
					+", x:" + new_teleportal.map_x
					+", y:" + new_teleportal.map_z);					
		}		
	}
	
	private void saveTeleportals()
	{
		SharedPreferences prefs;
		prefs = m_Context.getSharedPreferences("com.pelmera.explore", Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = prefs.edit();
		// The stored count tells loadTeleportals how many indexed x and y pairs to read.
		editor.putInt("teleportal_count", m_Teleportals.size());
		
		for (int i=0; i<m_Teleportals.size(); i++)
		{
			editor.putInt("teleportal_x_"+i, m_Teleportals.elementAt(i).map_x);
			editor.putInt("teleportal_y_"+i, m_Teleportals.elementAt(i).map_z);
			
			GameMainView.DebugLogOutput.log(1, "saveTeleportal: " + m_Teleportals.size()
					+", x:" + m_Teleportals.elementAt(i).map_x
					+", y:" + m_Teleportals.elementAt(i).map_z);			
		}
		
		// commit writes the preferences synchronously before returning.
		editor.commit();		
	}
	
	private void setCurrentTeleportal(Item picked_up)
	{
		// Matches by grid position; if several entries share it the last one wins, and an unknown
		// crystal is appended and saved at once.
		m_TeleportalCurrent = -1;
		for (int i=0; i<m_Teleportals.size(); i++)
		{
			if (m_Teleportals.elementAt(i).map_x == picked_up.map_x && m_Teleportals.elementAt(i).map_z == picked_up.map_z)
			{
				m_TeleportalCurrent = i;
			}
		}		
		
		if (m_TeleportalCurrent<0)
		{
			m_Teleportals.add(picked_up);
			m_TeleportalCurrent = m_Teleportals.size()-1;
			saveTeleportals();
		}
	}
	
	public boolean doTeleport(boolean next)
	{
		// Teleporting needs an enabled crystal and at least one entry; the index moves one step
		// through Tools.array_modulo with the list size.
		if (m_Teleporting && m_Teleportals.size()!=0)
		{			
			if (next) m_TeleportalCurrent = Tools.array_modulo(m_TeleportalCurrent+1, m_Teleportals.size());
			else m_TeleportalCurrent = Tools.array_modulo(m_TeleportalCurrent-1, m_Teleportals.size());

			// The camera and look target are shifted by the same jump as the grid position,
			// keeping their offset: visual 4.9 at map 5 becomes 19.9 at map 20, so no long blend
			// follows.
			visual_pos_x -= (float) map_pos_x;
			visual_pos_z -= (float) map_pos_z;
			visual_lookat_x -= (float) map_pos_x;
			visual_lookat_z -= (float) map_pos_z;
			
			map_pos_x = m_Teleportals.elementAt(m_TeleportalCurrent).map_x;
			map_pos_z = m_Teleportals.elementAt(m_TeleportalCurrent).map_z;			

			visual_pos_x += (float) map_pos_x;
			visual_pos_z += (float) map_pos_z;
			visual_lookat_x += (float) map_pos_x;
			visual_lookat_z += (float) map_pos_z;
		}
		
		return m_Teleporting;
	}
	
}
