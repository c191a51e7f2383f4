package com.pelmera.explore;

import android.content.Context;

import com.pelmera.tools.ColorFloats;
import com.pelmera.tools.ErrorOutput;
import com.pelmera.tools.Font;
import com.pelmera.tools.GuiBase;
import com.pelmera.tools.GuiButton;
import com.pelmera.tools.GuiGroup;
import com.pelmera.tools.LogOutput;
import com.pelmera.tools.PhoneAbilities;
import com.pelmera.tools.TextureManager;
import com.pelmera.tools.Tools;
import com.pelmera.tools.UvSet;

import java.util.Vector;

public class GuiSkills
	{
	private final static float ITEM_WIDTH = 2.5714285f; /* size of a skill icon in gui coordinates */
	private final static float ITEM_SPACING = 1.3f;   /* 1.0 means no space between each item on x and y - 1.2f means 20% extra space */
	private final static int ITEMS_PER_ROW = 7; /* slots per row of the skill grid */
	private final static int SKILL_DOTS = 5; /* maximum dots of a skill upgrade */
	
	/**
	 * Static, so it is shared by every GuiSkills instance.
	 */
	private static SkillEntry m_Selection = null;

private Context m_Context = null;
private TextureManager m_TextureManager = null;
public GuiBase m_GuiBaseRoot = null;
private GuiGroup m_GuiGroupSkills = null;
private GuiGroup m_ClassShield = null;   /* image of the selected class */
private GuiButton m_ClassTextButton = null;  /* below shield with text */
private GuiButton m_InfoBox = null;  /* near top, no touch, info text changes for each skill */
private GuiButton m_UpgradeButton = null;  /* near info box on the left side */
private GuiButton m_ExitButton = null;  /* near info box on the right side */

    private Vector<SkillEntry> m_Skills = new Vector<SkillEntry>();
	private Vector<ClassEntry> m_Classes = new Vector<ClassEntry>();
private Player m_Player = null;
	
private int m_SelectedClass = 0;  /* index into m_Classes, changed by pressing on the shield */

private boolean m_ClassesMode = true;	
	
	private class SkillEntry
			{
			/* passed by addSkill() */
			public String title;
			public UvSet uv_coords;
			public int offset;   /* default value (index), is set to current_selection at start */
			public int[] values;  /* the values available */

			/* set within class */
			public boolean available = true;    /* upgrades are only offered for available skills */
			public GuiButton button;  /* level slots are subelements, their default enable/disable state is independent from this state ! */
			public GuiGroup level_group[];  /* level dots of this skill */
			public int current_selection;
			public int index;
			
			/* call after changing current_selection */
			public void updateButtonLevels() throws Exception
				{
				setLevel(current_selection);
				}

			/* shows the dots up to the given level */
			public void setLevel(int level) throws Exception
				{
				// A skill with n values has n-1 dots, and dot i is filled when i < level. Example:
				// 4 values at level 2 fill dots 0 and 1 and clear dot 2.
				for(int i=0; i < values.length -1; i++) /* one dot less than values */
					{
					if (i < level)  /* skill is upgraded to this level */
						{
						level_group[i].setupBackgroundImage(67,984,38,38,true,new ColorFloats(1.0f,1.0f,1.0f,1.0f));
						}
					else  /* not visible because not upgraded so far */
						{
						level_group[i].setupBackgroundImage(null); /* clear background if present */
						}
					}
				}
			}
	
	private class ClassEntry
			{
			/* passed by addClass() */
			public String title;
			public UvSet uv_coords;
			public int[] default_offsets;  /* offsets into skill.values[] for default setting of this class, can be used as base values when new game is started with this class template */
			}
	
	GuiSkills(final GuiMain gui_main, Context context)
		{
		m_Context = context;
		}
	
	public void setPlayer(Player player)
		{
		m_Player = player;
		}

    public void resetSkillsAndClasses()
        {
        m_Classes.clear();
        m_Skills.clear();
        }
	
	public void addClass(String title, UvSet uv_coords, int [] default_offsets)
		{
		ClassEntry class_entry = new ClassEntry();
		class_entry.title = title;
		class_entry.uv_coords = uv_coords;
		class_entry.default_offsets = default_offsets;
		m_Classes.add(class_entry);
		}

	/* call that before using Class Select menu and before returning its values */
	public void addSkill(String title, UvSet uv_coords, int offset, int[] values)
		{
		SkillEntry skill_entry = new SkillEntry();
		skill_entry.title = title;
		skill_entry.uv_coords = uv_coords;
		skill_entry.offset = offset; /* offset into skill.values[] for default setting of this class, can be used as base values when new game is started with this class template */
		/* skill_entry.available is true by default */
		/* skill_entry.button is created in setupGui() */
		skill_entry.current_selection = offset;  /* current setting of the skill index, default from class template */
		skill_entry.values = values;
		// index equals the position in m_Skills and is used for navigation steps.
		skill_entry.index = m_Skills.size(); /* is put at the index of the inserted item */
		m_Skills.add(skill_entry);
		}
	
	public boolean isSkillsMenuVisible()
		{
		// Only valid after setupGui(), because m_GuiGroupSkills is null before that.
		return m_GuiGroupSkills.isVisibleAndUseable() && !m_ClassesMode;
		}

	public boolean isClassesMenuVisible()
		{
		return m_GuiGroupSkills.isVisibleAndUseable() && m_ClassesMode;
		}

	public void openSkills()
		{
		// Once steps have been made, the close above also leaves class mode and clears
		// m_Selection, so the menu reopens in skill mode with no selection.
		if (m_Player.m_FieldStepsMade > 0)  /* ingame mode ? */
			{
			closeSkills();  /* make sure some clean up is made */
			}
		m_GuiGroupSkills.setVisibleAndUseable(true);
		m_GuiBaseRoot.updateVisiblity(0,0, GameMainView.GUI_WIDTH,GameMainView.GUI_HEIGHT);
		}
	
	public void closeSkills()
		{
		m_Selection = null; /* reset selection */
		m_ExitButton.setBlinking(false);  /* we might return to menu here */
		
		// Nothing here sets m_ClassesMode back to true, so only the first close leaves class
		// selection. After it the upgrade button is shown, Exit replaces Play and the class can no
		// longer be changed.
		if (m_ClassesMode)
			{
			m_ClassesMode = false;
			m_UpgradeButton.setVisibleAndUseable(true);
			m_ExitButton.changeText("Exit");
			m_ClassTextButton.setVisibleAndUseable(false); /* class can no longer be changed */
			m_ClassTextButton.setBlinking(false); /* nor by keys, should it hold the focus */
			m_ClassShield.setTouchable(false); /* the shield stays shown, but no longer changes the class */
			// The first skill keeps its class value from now on, because its upgrade button stays
			// hidden.
			m_Skills.elementAt(0).available = false;  /* first skill is not upgradeable */
			
			// The first skill's current value becomes the player's health points. This runs only
			// on the close that leaves class mode, when the class choice becomes final.
			m_Player.m_HealthPoints = m_Skills.elementAt(0).values[ m_Skills.elementAt(0).current_selection ];
			}
		
		/* hide in any case */
		m_GuiGroupSkills.setVisibleAndUseable(false);

		m_GuiBaseRoot.updateVisiblity(0,0, GameMainView.GUI_WIDTH,GameMainView.GUI_HEIGHT); /* make everything invisible again */

		// An unknown title logs an error and gives 0, so the camera flag becomes false.
		GameMainView.FLYING_SPIRIT_CAMERA = getCurrentSkillValue("flying spirit") == 1;
		}
	
	public int getCurrentSkillValue(String skill_title)
		{
		for(int skill_index=0; skill_index < m_Skills.size(); skill_index++)
			{
			// The first skill with an exactly equal title wins.
			if (m_Skills.elementAt(skill_index).title.compareTo(skill_title) == 0)
				{
				return m_Skills.elementAt(skill_index).values[ m_Skills.elementAt(skill_index).current_selection ];
				}
			}

		new ErrorOutput("GuiSkills",".getCurrentSkillValue() unknown skill: "+skill_title);
		
		return 0;
		}
	
	public void setupGui(GuiBase gui_base_root, LogOutput debug_log_output, PhoneAbilities phone_abilities,
			   	 	  TextureManager texture_manager, float GUI_COORDINATE_PIXEL_SQUARE_SIZE, final Font gui_font)  throws Exception
		{
		m_TextureManager = texture_manager;
		m_GuiBaseRoot = gui_base_root; /* base for class object */

		m_GuiGroupSkills = new GuiGroup(debug_log_output, phone_abilities, GUI_COORDINATE_PIXEL_SQUARE_SIZE, null,
				  						m_GuiBaseRoot, 0, 0, GameMainView.GUI_WIDTH, GameMainView.GUI_HEIGHT, 0.5f,0.5f, false); /* covers whole screen, not touchable, default group color */
		m_GuiGroupSkills.setAlwaysVisible(true);
		// Hidden until openSkills().
		m_GuiGroupSkills.setVisibleAndUseable(false);	/* visibility of child elements is by default adjusted by the parent */

		m_GuiBaseRoot.addChild(m_GuiGroupSkills);

		/*** class name below the shield ***/
		class ClassSelectionButton extends GuiButton
			{
			ClassSelectionButton(LogOutput debug_log_output, PhoneAbilities phone_abilities,
								 float GUI_COORDINATE_PIXEL_SQUARE_SIZE, final Font font)  throws Exception
				{
				super(debug_log_output, phone_abilities, GUI_COORDINATE_PIXEL_SQUARE_SIZE, font,
						true, null,  /* default color group */
						m_GuiGroupSkills /* parent object */,
						12.48f,15.3f, 6.4f,1.8000001f,	 /* x,y, width,height in GUI coordinates (with scrolling, position can be overwritten later) */
						0.5f,0.5f,	 /* align object in center of x,y position on object center */
						true /* touchable */);
				}

			@Override
			public void handleTouchUp() throws Exception
				{
				doChangeClass_updateText(+1);
				}
			};

		m_ClassTextButton = new ClassSelectionButton(debug_log_output, phone_abilities, GUI_COORDINATE_PIXEL_SQUARE_SIZE, gui_font);
		m_ClassTextButton.changeText("class");
		m_ClassTextButton.setAlwaysVisible(true);
		m_ClassTextButton.setVisibleAndUseable(true);
		m_GuiGroupSkills.addChild(m_ClassTextButton);
		
		/*** shield image of the selected class ***/
		class ShieldSVGimageButton extends GuiButton
			{
			ShieldSVGimageButton(LogOutput debug_log_output, PhoneAbilities phone_abilities,
             				     float GUI_COORDINATE_PIXEL_SQUARE_SIZE, final Font font)  throws Exception
				{
		/* parent class constructor call */
				super(debug_log_output, phone_abilities, GUI_COORDINATE_PIXEL_SQUARE_SIZE, font,
						   true, null,  /* default color group */
						   m_GuiGroupSkills/* parent object */,
						   13.033736f,8.099999f, 5.4005404f, 7.2000003f,	 /* x,y, width,height in GUI coordinates (with scrolling, position can be overwritten later) */
						   0.5f,0.5f,	 /* align object in center of x,y position on object center */
						   true /* touchable */);
				}
			
			@Override
			public void handleTouchUp() throws Exception
				{
				doChangeClass_updateText(1);
				}
			};

		m_ClassShield = new ShieldSVGimageButton(debug_log_output, phone_abilities, GUI_COORDINATE_PIXEL_SQUARE_SIZE, gui_font);
		m_ClassShield.setAlwaysVisible(true);
		m_ClassShield.setVisibleAndUseable(true);
		m_GuiGroupSkills.addChild(m_ClassShield);

		/* add all skills to class */
		for (int skill_index=0; skill_index < m_Skills.size(); skill_index++)
			{
			SkillEntry skill_entry = m_Skills.elementAt(skill_index);

			/*** create skill to the menu ***/
			class SkillSelectionButton extends GuiButton
				{

				SkillEntry my_skill = null; //skill shown by this button

				SkillSelectionButton(SkillEntry skill_entry,
									 int x, int y /* index of skill in gui slot grid */,
									 LogOutput debug_log_output,
									 PhoneAbilities phone_abilities,
									 float GUI_COORDINATE_PIXEL_SQUARE_SIZE, final Font font, TextureManager texture_manager) throws Exception
					{
					/* parent class constructor call */
					super(debug_log_output, phone_abilities, GUI_COORDINATE_PIXEL_SQUARE_SIZE, font,
							true, null,  /* default color group */
							m_GuiGroupSkills, /* parent object */
							 1.6000004f+x*4.1142855f,5.657143f+ y*ITEM_WIDTH*ITEM_SPACING*0.9f, /* x,y */
							ITEM_WIDTH,ITEM_WIDTH, /* width,height in GUI coordinates (1.0==size of a sheet, 0.5 half size of a sheet) */
							0.5f,0.5f, /* position anchor, means height parameter is measured from bottom and top */
							true /* touchable */);

					my_skill = skill_entry;  /* temporary save to object we are */

					// end.u and end.v are passed as width and height, not as a second corner.
					// Example: start.u 0.125 with a pixel square size of 1024 gives 128.
					int pixel_u_start = (int) (skill_entry.uv_coords.start.u * GUI_COORDINATE_PIXEL_SQUARE_SIZE);
					int pixel_v_start = (int) (skill_entry.uv_coords.start.v * GUI_COORDINATE_PIXEL_SQUARE_SIZE);
					int pixel_u_width = (int) (skill_entry.uv_coords.end.u * GUI_COORDINATE_PIXEL_SQUARE_SIZE);
					int pixel_v_height = (int) (skill_entry.uv_coords.end.v * GUI_COORDINATE_PIXEL_SQUARE_SIZE);

					setupBackgroundImageExternTexture(texture_manager, "icons/skill_icons.png",
							pixel_u_start, pixel_v_start,
							pixel_u_width, pixel_v_height,
							true, new ColorFloats());

					setAlwaysVisible(true);
					setVisibleAndUseable(true);
					}

				@Override
				public void handleTouchUp()
					{
					selectionChanged_updateText(my_skill);
					}
				};

			// Column 3 of every 7-slot row stays empty, leaving 6 skills per row. Skills 0..2 go
			// to slots 0..2, skills 3..8 to 4..9, skills 9..14 to 11..16, so slots 3, 10 and 17
			// are skipped. The +6/-6 steps in navigateSkills() depend on this.
			int item_place = skill_index + (skill_index + 3) / 6; /* 6 skills per row, one grid slot stays empty */
			skill_entry.button = new SkillSelectionButton(skill_entry, item_place % ITEMS_PER_ROW, item_place/ITEMS_PER_ROW,
						    					   		  debug_log_output, phone_abilities, GUI_COORDINATE_PIXEL_SQUARE_SIZE, gui_font,
						    					   		  texture_manager);
			m_GuiGroupSkills.addChild(skill_entry.button);
			
			// values needs at least one entry, or the array size below is negative, which Java
			// rejects with NegativeArraySizeException.
			int level_count = skill_entry.values.length -1 ;

			// With SKILL_DOTS = 5, values can hold at most 6 entries, a base value plus 5
			// upgrades.
			if (level_count > SKILL_DOTS)
				throw new Exception("GuiSkills: more skill.values than SKILL_DOTS for " + skill_entry.title);
			
			skill_entry.level_group = new GuiGroup[level_count]; /* allocate space for level groups pointers */

			/* add levels (= the black dots at the bottom of each upgradeable skill */
			for (int level_index=0; level_index < level_count; level_index++)
				{
				class SkillDot extends GuiGroup
					{
					SkillDot(GuiGroup slot, int level_index, LogOutput log_output, PhoneAbilities phone_abilities, float GUI_COORDINATE_PIXEL_SQUARE_SIZE)
							throws Exception
						{
						/* parent class constructor call */
						super(log_output, phone_abilities, GUI_COORDINATE_PIXEL_SQUARE_SIZE,
								null,
								slot, /* parent object */
								ITEM_WIDTH, 0.0f+0.3f*ITEM_WIDTH*level_index, /* x,y */
								(float)0.3*ITEM_WIDTH,(float)0.3*ITEM_WIDTH, /* width,height in GUI coordinates (1.0==size of a sheet, 0.5 half size of a sheet) */
								0.5f,0.25f, /* object anchor */
								true /* touchable */);

						/* dont need hot area, parent slot is touchable */
						setTouchable(false);
						setAlwaysVisible(true);
						setVisibleAndUseable(true);

						// The dot adds itself to the slot, so the caller only stores it.
						slot.addChild(this);
						}
					}

				skill_entry.level_group[level_index] = new SkillDot(skill_entry.button, level_index, debug_log_output, phone_abilities, GUI_COORDINATE_PIXEL_SQUARE_SIZE);
				}
			
			// This level is only shown until doChangeClass_updateText(0) at the end of setupGui()
			// applies the class defaults.
			skill_entry.setLevel(skill_entry.offset); /* default value (level) for this skill, overwritten by the class selection */
			}

		/*** some non-button text ***/
		class InfoBox extends GuiButton
			{
			InfoBox(LogOutput debug_log_output, PhoneAbilities phone_abilities,
								float GUI_COORDINATE_PIXEL_SQUARE_SIZE, final Font font)  throws Exception
				{
				/* parent class constructor call */
				super(debug_log_output, phone_abilities, GUI_COORDINATE_PIXEL_SQUARE_SIZE, font,
						true, null,  /* default color group */
						m_GuiGroupSkills, /* parent object */
						1.4f, 1.0f, 19.0f, 4.0f,	 /* x,y, width,height in GUI coordinates (with scrolling, position can be overwritten later) */
						0.5f, 0.5f,	 /* align object in center of x,y position on object center */
						true /* touchable */);
				
				setLineLength(59);
				setTouchable(false);
				
				changeText("...choose your class...");
				}
			
			@Override
			public void handleTouchUp()  /* override for GuiButton that is not touchable */
				{
				}
			};

		m_InfoBox = new InfoBox(debug_log_output, phone_abilities, GUI_COORDINATE_PIXEL_SQUARE_SIZE, gui_font);
		m_InfoBox.setAlwaysVisible(true);
		m_InfoBox.setVisibleAndUseable(true);
		m_GuiGroupSkills.addChild(m_InfoBox);

		/* button for upgrading skill that will be shown if possible */
		class UpgradeButton extends GuiButton
			{
			UpgradeButton(LogOutput debug_log_output, PhoneAbilities phone_abilities,
								 float GUI_COORDINATE_PIXEL_SQUARE_SIZE, final Font font)  throws Exception
				{
				/* parent class constructor call */
				super(debug_log_output, phone_abilities, GUI_COORDINATE_PIXEL_SQUARE_SIZE, font,
						true, null,  /* default color group */
						m_GuiGroupSkills, /* parent object */
						21.0f, 1.0f, 4.5f, 4.0f,	 /* x,y, width,height in GUI coordinates (with scrolling, position can be overwritten later) */
						0.5f, 0.5f,	 /* align object in center of x,y position on object center */
						true /* touchable */);
				
				changeText("");
				}

			@Override
			public void handleTouchUp() throws Exception
				{
				if (m_Selection != null)
					doUpgrade_ifPossible(1, m_Selection); //here cost is hardcoded
				}
			};
		
		m_UpgradeButton = new UpgradeButton(debug_log_output, phone_abilities, GUI_COORDINATE_PIXEL_SQUARE_SIZE, gui_font);
		m_UpgradeButton.setAlwaysVisible(true);
		m_UpgradeButton.setVisibleAndUseable(false); 
		m_GuiGroupSkills.addChild(m_UpgradeButton);
		
		/* button for leaving menu */
		class ExitButton extends GuiButton
			{
			ExitButton(LogOutput debug_log_output, PhoneAbilities phone_abilities,
					 	float GUI_COORDINATE_PIXEL_SQUARE_SIZE, final Font font)  throws Exception
				{
				/* parent class constructor call */
				super(debug_log_output, phone_abilities, GUI_COORDINATE_PIXEL_SQUARE_SIZE, font,
						true, null,  /* default color group */
						m_GuiGroupSkills, /* parent object */
						26.0f, 1.0f, 4.5f, 4.0f,	 /* x,y, width,height in GUI coordinates (with scrolling, position can be overwritten later) */
						0.5f, 0.5f,	 /* align object in center of x,y position on object center */
						true /* touchable */);
				
				changeText("Play"); //changed to "Exit" when the class selection is left
				}

			@Override
			public void handleTouchUp() throws Exception
				{
				closeSkills();
				}
			};
		
		m_ExitButton = new ExitButton(debug_log_output, phone_abilities, GUI_COORDINATE_PIXEL_SQUARE_SIZE, gui_font);
		m_ExitButton.setAlwaysVisible(true);
		m_ExitButton.setVisibleAndUseable(true);
		m_GuiGroupSkills.addChild(m_ExitButton);
		
		/* show the currently selected class and apply its default skill values */
		doChangeClass_updateText(0);

		}
	
	/* called when the class button or shield is clicked or navigated, and once at the end of setupGui() */
	private void doChangeClass_updateText(int change_direction) throws Exception
		{
		// Direction 0 re-applies the current class, as at the end of setupGui(). m_Classes must
		// not be empty, or elementAt() below throws.
		m_SelectedClass = Tools.array_modulo(m_SelectedClass + change_direction, m_Classes.size());

		/* change icon to newly selected class */
		ClassEntry clas_entry = m_Classes.elementAt(m_SelectedClass);

		m_ClassShield.setupBackgroundImageExternTexture(m_TextureManager, "icons/class_shields.png",
														clas_entry.uv_coords.start.u * GameMainView.TEXTUREIDGUI_PIXEL_SQUARE_SIZE,
														clas_entry.uv_coords.start.v * GameMainView.TEXTUREIDGUI_PIXEL_SQUARE_SIZE,
														clas_entry.uv_coords.end.u * GameMainView.TEXTUREIDGUI_PIXEL_SQUARE_SIZE,
														clas_entry.uv_coords.end.v * GameMainView.TEXTUREIDGUI_PIXEL_SQUARE_SIZE,
														true, new ColorFloats(1.0f, 1.0f, 1.0f, 1.0f)); //just like color white

		m_ClassTextButton.changeText(clas_entry.title);

		/* set to class default values, to show up per gui slot value plus slots and items unlocked */
		for (int s=0; s < clas_entry.default_offsets.length; s++)
			{
			SkillEntry skill = m_Skills.elementAt(s);
			skill.current_selection = clas_entry.default_offsets[s];
			skill.setLevel(skill.current_selection);  /* value is set above */
			}
		}

	/* call when another skill is selected so that text is updated */
	private void selectionChanged_updateText(SkillEntry selected_skill)
		{
		if (m_Selection != null)
			{ /* if a button is marked by selection (see blinking), dont mark it any more */
			m_Selection.button.setBlinking(false);
			}
		m_Selection = selected_skill;
		m_Selection.button.setBlinking(true);
		
		// Resource key example: "flying spirit" becomes "skill_flying_spirit".
		String text = GuiMain.getResourceString("skill_"+m_Selection.title.replace(" ", "_"), m_Context);

		if (!m_ClassesMode && m_Selection.title.compareTo("starting food") == 0)
			{
			text += " (not upgradeable, defined by class)";
			}
		else
			{
			// An upgrade is possible while a next entry exists in values.
			if (selected_skill.current_selection+1 < selected_skill.values.length)  /* there is upgrade possible */
				text += " (current: "+ m_Selection.values[m_Selection.current_selection] + " next: " + m_Selection.values[m_Selection.current_selection+1] + ")";
			else  /* this is max upgrade */
				text += " (current: "+ m_Selection.values[m_Selection.current_selection] + " = Maximum reached)";
			}
			
		m_InfoBox.changeText(text);
		
		// Only the text colour shows whether one rare is available. The button stays usable, and
		// reduceRare_ifAvailable() decides in doUpgrade_ifPossible().
		if (m_Player.enoughRaresAvailable(1))
			m_UpgradeButton.setTextColor(1.0f, 1.0f, 1.0f, 1.0f); /* white if possible, red if not (no need to disable button on top) */
		else
			m_UpgradeButton.setTextColor(1.0f, 0.0f, 0.0f, 1.0f);
		
		m_UpgradeButton.changeText("Upgrade:\n1\nRare");
		
		/* hidden during class selection, for unavailable skills and at maximum level */
		m_UpgradeButton.setVisibleAndUseable(m_ClassesMode || !selected_skill.available || selected_skill.current_selection+1 >= selected_skill.values.length ? false : true);
	
		m_GuiBaseRoot.updateVisiblity(0,0, GameMainView.GUI_WIDTH,GameMainView.GUI_HEIGHT);
		}
	
	/* return value can be used to deside if (canceling) input was handled or if global handler gets called now */
	public boolean navigateSkills(boolean left, boolean right, boolean up, boolean down,
		 						  boolean action, boolean exit)  throws Exception
		{
		boolean ret = false;
		
		if (m_GuiGroupSkills != null && m_GuiGroupSkills.isVisibleAndUseable())
			{
			if (m_Selection == null)
				{
				// The first input only sets the initial focus. In class mode the class name takes
				// it instead of the first skill.
				selectionChanged_updateText(m_Skills.elementAt(0)); // will also show info text and blink the first gui button
				
				if (m_ClassesMode)
					{
					m_ClassTextButton.setBlinking(true);
					m_Selection.button.setBlinking(false); //easier read by that, select the class first
					}
				}
			else if (left || right || up || down)
				{
				if (m_ClassTextButton.isBlinkingActive())
					{
					if (down)
						{
						m_ClassTextButton.setBlinking(false);

						// Down from the class name jumps to the last skill.
						selectionChanged_updateText(m_Skills.elementAt(m_Skills.size()-1)); // will also show info text and blink the last gui skill now
						}
					else if (right)
						doChangeClass_updateText(+1);
					else if (left)
						doChangeClass_updateText(-1);
					}
				else if (!m_Selection.button.isBlinkingActive()) /* in the Exit/Upgrade Button ? */
					{
					if (up)
						{
						m_Selection.button.setBlinking(true);
						m_UpgradeButton.setBlinking(false);
						m_ExitButton.setBlinking(false);
						}
					else if (right)
						{
						if (m_UpgradeButton.isBlinkingActive())
							{
							m_UpgradeButton.setBlinking(false);
							m_ExitButton.setBlinking(true);							
							}
						}
					else if (left)
						{
						if (m_ExitButton.isBlinkingActive())
							{
							m_UpgradeButton.setBlinking(true);
							m_ExitButton.setBlinking(false);							
							}
						}
					}
				else /* a skill gets selected */
					{
					/* 6 skills per row */
					if (left)
						selectionChanged_updateText(m_Skills.elementAt(Tools.array_modulo(m_Selection.index -1, m_Skills.size())));
					else if (right)
						selectionChanged_updateText(m_Skills.elementAt(Tools.array_modulo(m_Selection.index +1, m_Skills.size())));
					else if (down)
						selectionChanged_updateText(m_Skills.elementAt(Tools.array_modulo(m_Selection.index -6, m_Skills.size())));
					else if (up)
						{
						// Up from the second row or lower goes to the class name while it is
						// shown. From the first row, or after class selection, it wraps by +6.
						if (m_Selection.index >= 6 && m_ClassTextButton.isVisibleAndUseable())
							{ //we are at least in the second line
							m_Selection.button.setBlinking(false);
							m_ClassTextButton.setBlinking(true);
							}
						else //wrap around
							selectionChanged_updateText(m_Skills.elementAt(Tools.array_modulo(m_Selection.index +6, m_Skills.size())));
						}
					}
				}

			// Focus is kept only in the blinking state of the skill button, the class text,
			// Upgrade and Exit. These checks run even in the call that set the first selection
			// above.
			if (action)
				{
				if (m_ClassTextButton.isBlinkingActive())
					{
					// Action on the class name is handled like exit, so the block below moves the
					// focus to the Exit (Play) button.
					exit = true;
					}
				else if (m_Selection.button.isBlinkingActive())
					{
					m_Selection.button.setBlinking(false);
					if (m_UpgradeButton.isVisibleAndUseable())
						m_UpgradeButton.setBlinking(true);
					else if (m_ClassesMode)
					    m_ExitButton.setBlinking(true);
					}
				else if (m_UpgradeButton.isBlinkingActive())
					{
					doUpgrade_ifPossible(1, m_Selection); //here cost is hardcoded
					m_UpgradeButton.setBlinking(false);
					}
				else if (m_ExitButton.isBlinkingActive())
					{
					closeSkills();
					}
				}

			if (exit)
				{
				if (m_UpgradeButton.isBlinkingActive())
					{
					m_UpgradeButton.setBlinking(false);
					m_Selection.button.setBlinking(true);
					}
				else if (m_ExitButton.isBlinkingActive())
					{
					m_ExitButton.setBlinking(false);
					if (!m_ClassesMode)
						m_Selection.button.setBlinking(true);
					else
						m_ClassTextButton.setBlinking(true);
					}
				else if (m_Selection.button.isBlinkingActive() || m_ClassTextButton.isBlinkingActive())
					{
					m_Selection.button.setBlinking(false);
					m_ClassTextButton.setBlinking(false);
					m_ExitButton.setBlinking(true);
					}
			}

			// Returns true whenever the menu is visible, even if no input matched, so the global
			// handler is not called.
			ret = true;
			}

		return ret;
		}
	
	public void doUpgrade_ifPossible(int skill_cost, final SkillEntry skill)  throws Exception
		{
		if (m_Player.reduceRare_ifAvailable(skill_cost))
			{
			// There is no upper bound on this increment. It relies on the upgrade button being
			// hidden at the maximum level, see selectionChanged_updateText(). The callers shown
			// pass m_Selection, so the dots and text refreshed below belong to the upgraded skill.
			skill.current_selection++;
            m_Selection.updateButtonLevels();

			/* the following in line update also shows up the text information about the increase on the info box, if there is no further possible, it is hidden */
			selectionChanged_updateText(m_Skills.elementAt(m_Selection.index));  /* needs to be hidden if no further upgrades are possible */
			}
		}
	}
