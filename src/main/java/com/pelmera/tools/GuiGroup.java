package com.pelmera.tools;

import javax.microedition.khronos.opengles.GL10;

/**
 * Container for GUI meshes (border frame, background image or pattern) and
 * its attached child GuiBases. Children can be hidden while the group's own
 * background keeps being drawn.
 * 
 * The background image can come from an external texture held by a
 * TextureManager, identified either by texture id or by texture file name.
 */
public class GuiGroup extends GuiBase
{
  // passing this to setupBackgroundImage() results in a plain white tint:
  public static final ColorFloats BGWHITE = null;

  private LogOutput DebugLogOutput = null;
  private PhoneAbilities m_PhoneAbilities = null;

  private TextureManager m_pTextureManager = null; 
  private int m_BackgroundImageTextureId = -1; // texture id in m_pTextureManager (-1 == unused)
  private String m_BackgroundImageTextureName = null; // texture file name in m_pTextureManager (null == unused)

  // border frame, background image or background pattern:
  GuiMesh m_BaseMesh = null; // null once it has been handed to the batch
  GuiMeshBatch m_GuiMeshBatch = null; // allows batch drawing of meshes
  
  boolean m_FrameVisible = true;
  boolean m_BaseMeshIsPattern = false; 
    // patterns are drawn with blending disabled
  boolean m_BaseMeshPattern_DoDraw = true;
  
  boolean m_ChildrenHidden = false; // do hide children (but not our base mesh)?
  
  int m_BackgroundPattern = -1; // number of the background pattern (-1 == disabled)

  // size of the texture in pixels, used to convert pixel positions to u/v:
  float m_TextureSquareSizePixels = 512.0f;
  
  // scale factor applied to the border frame edges:
  float m_BorderFrameScaleFactor = 1.0f;

  float m_BoxZ; // z for drawing/over-drawing control

  protected float m_BackgroundAlpha; // transparency of our background
  
  /**
   * Creates a group at left/top relative to the parent's top-left with the given
   * width, height and z. The parent must not be null and width/height must be
   * larger than 0.001f. Text scale and color are inherited from the parent.
   * background_alpha is clamped to 0..1; if hasBorder is true a border frame
   * with a white border is created.
   */
  public GuiGroup (LogOutput DEBUGLOG_to_use, PhoneAbilities phoneAbilities, float texture_square_size_pixels, GuiMeshBatch guiMeshBatch, 
      GuiBase parent, float left, float top, float width, float height, float boxZ, 
      float background_alpha, boolean hasBorder) throws Exception
  {
    super();
    // Runs before the parent null check, so a zero-sized group throws this exception even when
    // parent is also null.
    if (0.001f >= width || 0.001f >= height)
      throw new Exception ("GuiGroup::GuiGroup() passed width or height are zero (or really tiny). Chances are this GuiGroup will not be visible!");
    DebugLogOutput = DEBUGLOG_to_use;
    m_PhoneAbilities = phoneAbilities;
    m_TextureSquareSizePixels = texture_square_size_pixels;
    m_GuiMeshBatch = guiMeshBatch;
    
    if (null == parent)
      throw new Exception ("GuiGroup::GuiGroup() passed GuiBase-parent-parameter is NULL!");
    m_Parent = parent;

    // copy base text settings from parent-- so text sizes and color are automatically inherited:
    m_BasisTextScale = parent.m_BasisTextScale; 
    m_BasisTextColor.copyFrom (parent.m_BasisTextColor);

    // left/top are offsets from the parent's top-left; the stored edges are absolute. Example:
    // parent m_Left 100, left 20, width 50 gives m_Left 120, m_Right 170.
    m_Left = m_Parent.m_Left + left;
    m_Top = m_Parent.m_Top + top;
    m_Right = m_Left + width;
    m_Bottom = m_Top + height;
    m_BoxZ = boxZ;

    // Clamped into 0..1, e.g. -0.3 becomes 0.0 and 1.5 becomes 1.0. The clamped value is also what
    // the border frame below receives.
    if (0.0f > background_alpha)
      background_alpha = 0.0f;
    else if (1.0f < background_alpha)
      background_alpha = 1.0f;
    
    m_BackgroundAlpha = background_alpha;
      
    // Border is opaque white, and the background quad is black with the clamped alpha (see
    // reCreateBorderFrame).
    if (hasBorder)
      reCreateBorderFrame (background_alpha, 1.0f, 1.0f, 1.0f);
  } // end main sig 
  
  
  /**
   * Re-creates the border frame with a black background of the given alpha and
   * an opaque border of the given RGB color.
   */
  public void reCreateBorderFrame (float new_background_alpha, float r, float g, float b) throws Exception
  {
    m_BackgroundAlpha = new_background_alpha;

    // The factor feeds edgeSize in setupBorderFrame (0.114 * factor). A group 40 units wide or
    // less gets 0.114-unit edges, and a wider one gets 6.84-unit edges.
    if (m_Right - m_Left <= 40.0f)
      m_BorderFrameScaleFactor = 1.0f;
    else
      m_BorderFrameScaleFactor = 60.0f;
    
    // Calls setupBorderFrame, which replaces m_BaseMesh, or hands the new frame to the batch when
    // one is set.
    this.setupBorderFrame (  
        new ColorFloats (0.0f, 0.0f, 0.0f, m_BackgroundAlpha), 
        new ColorFloats (r, g, b, 1.0f ) );
  }

  
  /**
   * Re-creates the base mesh's GPU resources (if any) and those of the children.
   */
  public void onResume ()
  {
    // m_BaseMesh is null once it was handed to a GuiMeshBatch. In that case the batch's own
    // onResume() restores it, not this group.
    if (null != m_BaseMesh)
    	m_BaseMesh.onResume ();
          
    super.onResume ();
  }
  
  /**
   * Little helper which divides the passed color shade (0..255) by 255.0f.
   */
  public float col (int color_shade_up_to_255)
  {
    // Example: col(255) = 1.0, col(128) ≈ 0.502. Values outside 0..255 are not clamped.
    return ((float)color_shade_up_to_255) / 255.0f;
  }
  
  /**
   * This returns the currently set background pattern no. (or -1 if none)!
   */
  public int getCurrentBackgroundPattern ()
  {
    return m_BackgroundPattern;
  }
  
  /**
   * Sets up a background pattern from the PuzzleMage-textures with given pixelWidth/Height
   * and fixed grey colors (the color parameter is not used). Pattern is taken modulo 6; 0 and
   * negative values use the default pattern, but the getter will return the real value. The
   * opaque-parameter forces opaqueness for the drawn pattern instead of our background alpha.
   */
  public void setupBackgroundPattern_PuzzleMage (int pixelWidth, int pixelHeight, int pattern, int color, 
      boolean opaque) throws Exception
  {
    float alpha = m_BackgroundAlpha;
    if (opaque)
      alpha = 1.0f;
    
    GuiBackgroundPattern currentPattern;
    GuiBackgroundColors currentColors = new GuiBackgroundColors (
        0.85f, 0.85f, 0.85f, // bright parts
        0.15f, 0.15f, 0.15f ); // dark parts
    currentColors.setAlpha (alpha);
      
    // The raw value is stored for the getter before the modulo. Java's % keeps the sign, so -1 % 6
    // = -1 and falls to default, while 7 % 6 = 1 selects case 1.
    m_BackgroundPattern = pattern;
    switch (m_BackgroundPattern % 6)
    {
    case 1:
      currentPattern = new GuiBackgroundPattern (123, 366, 120, 100);
      break; 
    case 2:
      currentPattern = new GuiBackgroundPattern (497, 257, 154, 87);
      break;
    case 3:
      currentPattern = new GuiBackgroundPattern (1, 258, 124, 106);
      break;
    case 4:
      currentPattern = new GuiBackgroundPattern (127, 241, 162, 123);
      break;
    case 5:
      currentPattern = new GuiBackgroundPattern (291, 194, 136, 272);
      break;
    default:
      currentPattern = new GuiBackgroundPattern (1, 366, 120, 100);
      break;
    }
    
    this.setupBackgroundPattern (pixelWidth, pixelHeight, currentPattern, currentColors);
  } // end setupBackgroundPattern_PuzzleMage
  
  
  /**
   * Sets up a background pattern from the PrincessNuriko-textures with given pixelWidth/Height.
   * The color is taken modulo 10; 1 to 9 select a color set, anything else counts as blue. Pattern
   * is taken modulo 6; 0 and negative values use the default pattern, but the getter will return
   * the real value. The opaque-parameter forces opaqueness for the drawn pattern instead of our
   * background alpha.
   */
  public void setupBackgroundPattern_PrincessNuriko (int pixelWidth, int pixelHeight, int pattern, int color, 
      boolean opaque) throws Exception
  {
    float alpha = m_BackgroundAlpha;
    if (opaque)
      alpha = 1.0f;
    
    GuiBackgroundPattern currentPattern;
    GuiBackgroundColors currentColors;

    float brightR = 0.0f;
    float brightG = 0.0f;
    float brightB = 0.0f;
    float darkR = 0.0f;
    float darkG = 0.0f;
    float darkB = 0.0f;
    // Java's % keeps the sign, so negative colors, 0 and multiples of 10 all reach the default
    // set.
    switch (color % 10)
    {
    case 1:
      brightR = 0.5f; brightG = 0.2f; brightB = 0.8f;
      darkR = 0.4f; darkG = 0.25f; darkB = 0.05f;
      currentColors = new GuiBackgroundColors (brightR, brightG, brightB, darkR, darkG, darkB);
      break;               
    case 2:    
      brightR = 0.4f; brightG = 0.7f; brightB = 0.2f;
      darkR = 0.3f; darkG = 0.1f; darkB = 0.4f;
      currentColors = new GuiBackgroundColors (brightR, brightG, brightB, darkR, darkG, darkB);
      break;           
    case 3:     
      brightR = 0.65f; brightG = 0.35f; brightB = 0.55f;
      darkR = 0.2f; darkG = 0.25f; darkB = 0.0f;
      currentColors = new GuiBackgroundColors (brightR, brightG, brightB, darkR, darkG, darkB);
      break;    
    case 4:     
      brightR = 0.1f; brightG = 0.6f; brightB = 0.5f;
      darkR = 0.4f; darkG = 0.15f; darkB = 0.1f;
      currentColors = new GuiBackgroundColors (brightR, brightG, brightB, darkR, darkG, darkB);
      break;        
    case 5:     
      brightR = 0.8f; brightG = 0.5f; brightB = 0.3f;
      darkR = 0.0f; darkG = 0.1f; darkB = 0.3f;
      currentColors = new GuiBackgroundColors (brightR, brightG, brightB, darkR, darkG, darkB);
      break;         
    case 6:     
      brightR = col (190); brightG = col (160); brightB = col (25);
      darkR = 0.0f; darkG = col (80); darkB = col (100);
      currentColors = new GuiBackgroundColors (brightR, brightG, brightB, darkR, darkG, darkB);
      break;             
    case 7:          
      brightR = col (167); brightG = col (205); brightB = col (11);
      darkR = col (43); darkG = col (62); darkB = col (78);
      currentColors = new GuiBackgroundColors (brightR, brightG, brightB, darkR, darkG, darkB);
      break;           
    case 8:          
      brightR = col (190); brightG = col (150); brightB = col (210);
      darkR = col (100); darkG = col (50); darkB = col (25);
      currentColors = new GuiBackgroundColors (brightR, brightG, brightB, darkR, darkG, darkB);
      break;          
    case 9:           
      brightR = col (32); brightG = col (190); brightB = col (170);
      darkR = col (50); darkG = col (30); darkB = col (100);
      currentColors = new GuiBackgroundColors (brightR, brightG, brightB, darkR, darkG, darkB);
      break;           
    default:
      brightR = 0.2f; brightG = 0.6f; brightB = 0.8f;
      darkR = 0.4f; darkG = 0.2f; darkB = 0.0f;
      currentColors = new GuiBackgroundColors (brightR, brightG, brightB, darkR, darkG, darkB);
      break;
    }
    currentColors.setAlpha (alpha);
      
    // Stored unreduced, as in the PuzzleMage variant, so getCurrentBackgroundPattern() returns
    // e.g. 8 even though pattern 2 is drawn.
    m_BackgroundPattern = pattern;
    switch (m_BackgroundPattern % 6)
    {
    case 1:
      currentPattern = new GuiBackgroundPattern (104, 217, 90, 90);
      break;
    case 2:
      currentPattern = new GuiBackgroundPattern (0, 211, 104, 96);
      break; 
    case 3:
      currentPattern = new GuiBackgroundPattern (194, 199, 128, 108);
      break;
    case 4:
      currentPattern = new GuiBackgroundPattern (419, 229, 90, 78);
      break;
    case 5:
      currentPattern = new GuiBackgroundPattern (398, 133, 111, 96);
      break;
    default:
      currentPattern = new GuiBackgroundPattern (322, 229, 97, 82);
      break;
    }
    
    this.setupBackgroundPattern (pixelWidth, pixelHeight, currentPattern, currentColors);
  } // end setupBackgroundPattern_PrincessNuriko

  
  /**
   * Sets up a background pattern mesh covering this group with the given pattern
   * (tiled at pixelWidth/pixelHeight) and colors.
   */
  public void setupBackgroundPattern (int pixelWidth, int pixelHeight, 
      GuiBackgroundPattern pattern, GuiBackgroundColors colors) throws Exception
  {
    // Drawn at m_BoxZ - 0.5, the same offset the image backgrounds use. The border frame uses
    // m_BoxZ - 0.2 for its background and m_BoxZ for its strips.
    m_BaseMesh = new GuiBackground (DebugLogOutput, m_PhoneAbilities, 
        m_TextureSquareSizePixels, m_Left, m_Top, 
        m_Right - m_Left, m_Bottom - m_Top, 
        m_BoxZ - 0.5f, pixelWidth, pixelHeight, 
        pattern, 
        colors
        );
    // draw() checks this flag to disable blending for this mesh. It stays true after the mesh goes
    // to the batch, but draw() then has no m_BaseMesh to apply it to.
    m_BaseMeshIsPattern = true; 
    
    // Once batched, this group neither draws nor counts the mesh. The blend toggle, the external
    // texture binding and setDrawBaseMeshIfPattern() no longer affect it.
    if (null != this.m_GuiMeshBatch)
    {
      this.m_GuiMeshBatch.addGuiMesh (m_BaseMesh, null);
      m_BaseMesh = null; // the batch draws it from now on
    }
  } // end setupBackgroundPattern

  
  /**
   * Stores the texture manager and texture id used when drawing the base mesh and
   * sets up the background image, see
   * setupBackgroundImage(float, float, float, float, boolean, ColorFloats).
   */
  public void setupBackgroundImageExternTexture (TextureManager pTexManager, int textureId, 
      float pixel_u_start, float pixel_v_start, float pixel_u_width, float pixel_v_height,
      boolean opaque, ColorFloats color_ignoring_alpha) throws Exception
  {
    // The texture name field is left as it was. If both an id and a name are set, draw() uses the
    // id.
    m_pTextureManager = pTexManager;
    m_BackgroundImageTextureId = textureId;
    this.setupBackgroundImage (pixel_u_start, pixel_v_start, pixel_u_width, pixel_v_height,
        opaque, color_ignoring_alpha);
  }
  
  
  /**
   * Same as setupBackgroundImageExternTexture(TextureManager, int, ...) but identifies
   * the texture by its file name.
   */
  public void setupBackgroundImageExternTexture (TextureManager pTexManager, String texture_filename, 
      float pixel_u_start, float pixel_v_start, float pixel_u_width, float pixel_v_height,
      boolean opaque, ColorFloats color_ignoring_alpha) throws Exception
  {
    m_pTextureManager = pTexManager;
    // The texture id field is left as it was, so a previously set id still takes precedence over
    // this name in draw().
    m_BackgroundImageTextureName = texture_filename;
    this.setupBackgroundImage (pixel_u_start, pixel_v_start, pixel_u_width, pixel_v_height,
        opaque, color_ignoring_alpha);
  }

  
  /**
   * Uses an own GuiImage as the base mesh of this group.
   */
  public void setupBackgroundImage (GuiImage image_to_use)
  {
    // Not handed to the batch, so this group draws it itself in draw(). m_BaseMeshIsPattern keeps
    // its current value.
    m_BaseMesh = image_to_use;
  }
  
  
  /**
   * Sets up a simple background image covering this group. Provide the upper left
   * position and size of the image on the texture in pixels (not in u/v-coordinates).
   * If opaque is true the image is drawn fully opaque, otherwise with our background alpha.
   * color_ignoring_alpha tints the image; its alpha is overwritten. Pass BGWHITE (null)
   * for no tint.
   */
  public void setupBackgroundImage (float pixel_u_start, float pixel_v_start, float pixel_u_width, float pixel_v_height,
      boolean opaque, ColorFloats color_ignoring_alpha) throws Exception
  {
    // BGWHITE is null, so this is a null check that substitutes opaque white.
    if (BGWHITE == color_ignoring_alpha)
      color_ignoring_alpha = new ColorFloats (1.0f, 1.0f, 1.0f, 1.0f);
    
    // Writes into the caller's ColorFloats object. A color object reused across several calls
    // keeps the alpha from the last one.
    color_ignoring_alpha.alpha = m_BackgroundAlpha;    
    if (opaque)
      color_ignoring_alpha.alpha = 1.0f;

    m_BaseMesh = new GuiImage (DebugLogOutput, m_PhoneAbilities, 
        m_TextureSquareSizePixels, m_Left, m_Top, 
        m_Right - m_Left, m_Bottom - m_Top, m_BoxZ - 0.5f, 
        pixel_u_start, pixel_v_start, pixel_u_width, pixel_v_height, 
        color_ignoring_alpha
        );
    if (null != this.m_GuiMeshBatch)
    {
      this.m_GuiMeshBatch.addGuiMesh (m_BaseMesh, null);
      m_BaseMesh = null; // the batch draws it from now on
    }
  } // end setupBackgroundImage

    
  /**
   * Sets up a gradient background image covering this group. repeat_x will be
   * passed to the GuiGradientImage.
   * Provide the upper left position and size of the image on the texture in pixels
   * (not in u/v-coordinates).
   * If opaque is true the image is drawn fully opaque, otherwise with our background alpha.
   * The color_ignoring_alpha parameter tints the image; its alpha is overwritten.
   * Pass null here if no coloring is desired!
   */
  public void setupBackgroundGradientImage (int pixel_u_start,
      float pixel_v_start, float pixel_u_width,
      float pixel_v_height, boolean opaque, ColorFloats color_ignoring_alpha,
      int repeat_x) throws Exception
  {
    // A new white object is created only here. A non-null argument gets its alpha overwritten in
    // place below.
    if (null == color_ignoring_alpha)
      color_ignoring_alpha = new ColorFloats (
          1.0f, 1.0f, 1.0f, 1.0f);
    
    color_ignoring_alpha.alpha = m_BackgroundAlpha;    
    if (opaque)
      color_ignoring_alpha.alpha = 1.0f;

    m_BaseMesh = new GuiGradientImage (DebugLogOutput, m_PhoneAbilities, 
        m_TextureSquareSizePixels, m_Left, m_Top, 
        m_Right - m_Left, m_Bottom - m_Top, m_BoxZ - 0.5f,
        pixel_u_start, pixel_v_start, pixel_u_width, pixel_v_height, 
        color_ignoring_alpha, repeat_x
        );
    if (null != this.m_GuiMeshBatch)
    {
      this.m_GuiMeshBatch.addGuiMesh (m_BaseMesh, null);
      m_BaseMesh = null; // the batch draws it from now on
    }
  } // end setupBackgroundGradientImage

  
  /**
   * Sets up a background quad plus a border frame of four corners and four edges
   * covering this group.
   * 
   * Params: background and foreground (border) colors, including their alpha.
   */
  public void setupBorderFrame (ColorFloats background_color, ColorFloats foreground_color
      ) throws Exception
  {
    // Add a background behind the border strips:
    m_BaseMesh = new GuiMesh (DebugLogOutput, m_PhoneAbilities);
    // Nine quads: one background, four corners and four edges. This count must match the addQuad
    // calls below.
    m_BaseMesh.setupArraysQuadFaces (9);

    // Example with the default 512-pixel texture: tileSize = 60/512 = 0.1171875 and edgeTileSize =
    // 0.0140625 in u/v.
    float tileSize = 60.0f / this.m_TextureSquareSizePixels;
    float edgeTileSize = tileSize * 0.12f;
    float edgeSize = 0.114f * m_BorderFrameScaleFactor; 

    // The frame tile occupies u 0..tileSize and v (1 - tileSize)..1 on the texture. Every corner
    // and edge below cuts its texels from that square.
    float tileBottom = (1.0f);
    
    // background quad samples a single texel:
    float start_u = 0.9902344f;
    float start_v = 0.9003906f;
    float end_u = start_u;
    float end_v = start_v;
    // Sits 0.2 below the strips' m_BoxZ, so the strips overlap it along the border.
    m_BaseMesh.addQuad (m_Left, m_Top, m_BoxZ - 0.2f,
        m_Right, m_Bottom,
        start_u, start_v,
        end_u, end_v
        );
    m_BaseMesh.addColorForLastQuad (background_color);


    // corners:
    // upper left:
    start_u = 0.0f;
    // Each corner maps an edgeTileSize square of texels onto an edgeSize square on screen.
    start_v = tileBottom - tileSize;
    end_u = start_u + edgeTileSize;
    end_v = tileBottom - tileSize + edgeTileSize;
    m_BaseMesh.addQuad (m_Left, m_Top, m_BoxZ,
        m_Left + edgeSize, m_Top + edgeSize,
        start_u, start_v, end_u, end_v
        );
    m_BaseMesh.addColorForLastQuad (foreground_color);

    // upper right:
    start_u = tileSize - edgeTileSize;
    start_v = tileBottom - tileSize;
    end_u = tileSize;
    end_v = tileBottom - tileSize + edgeTileSize;
    m_BaseMesh.addQuad (m_Right - edgeSize, m_Top, m_BoxZ,
        m_Right, m_Top + edgeSize, 
        start_u, start_v, end_u, end_v
        );
    m_BaseMesh.addColorForLastQuad (foreground_color);

    // lower left:
    start_u = 0.0f;
    start_v = tileBottom - edgeTileSize;
    end_u = start_u + edgeTileSize;
    end_v = tileBottom;
    m_BaseMesh.addQuad (
        m_Left, 
        m_Bottom - edgeSize, 
        m_BoxZ,
        m_Left + edgeSize,
        m_Bottom,
        start_u, start_v, end_u, end_v
        );
    m_BaseMesh.addColorForLastQuad (foreground_color);

    // lower right:
    start_u = tileSize - edgeTileSize;
    start_v = tileBottom - edgeTileSize;
    end_u = tileSize;
    end_v = tileBottom;
    m_BaseMesh.addQuad (
        m_Right - edgeSize,
        m_Bottom - edgeSize,
        m_BoxZ, 
        m_Right, 
        m_Bottom,
        start_u, start_v, end_u, end_v
        );
    m_BaseMesh.addColorForLastQuad (foreground_color);


    // edges:
    // top:
    start_u = 0.0f + edgeTileSize; 
    // Edges take the tile's inner span between the corner texel ranges and stretch it between the
    // screen corners.
    start_v = tileBottom - tileSize;
    end_u = tileSize - edgeTileSize;
    end_v = tileBottom - tileSize + edgeTileSize;
    m_BaseMesh.addQuad (
        m_Left + edgeSize,
        m_Top,
        m_BoxZ,
        m_Right - edgeSize,
        m_Top + edgeSize,
        start_u, start_v, end_u, end_v
        );
    m_BaseMesh.addColorForLastQuad (foreground_color);

    // left:
    start_u = 0.0f;
    start_v = tileBottom - tileSize + edgeTileSize;
    end_u = start_u + edgeTileSize;
    end_v = tileBottom - edgeTileSize;
    m_BaseMesh.addQuad (
        m_Left,
        m_Top + edgeSize,
        m_BoxZ,
        m_Left + edgeSize, 
        m_Bottom - edgeSize,
        start_u, start_v, end_u, end_v
        );
    m_BaseMesh.addColorForLastQuad (foreground_color);

    // right:
    start_u = tileSize - edgeTileSize;
    start_v = tileBottom - tileSize + edgeTileSize;
    end_u = tileSize;
    end_v = tileBottom - edgeTileSize;
    m_BaseMesh.addQuad (
        m_Right - edgeSize,
        m_Top + edgeSize,
        m_BoxZ,
        m_Right,
        m_Bottom - edgeSize,
        start_u, start_v, end_u, end_v
        );
    m_BaseMesh.addColorForLastQuad (foreground_color);

    // bottom:
    start_u = 0.0f + edgeTileSize;
    start_v = tileBottom - edgeTileSize;
    end_u = tileSize - edgeTileSize;
    end_v = tileBottom;
    m_BaseMesh.addQuad (
        m_Left + edgeSize,
        m_Bottom - edgeSize,
        m_BoxZ,
        m_Right - edgeSize,
        m_Bottom,
        start_u, start_v, end_u, end_v
        );
    m_BaseMesh.addColorForLastQuad (foreground_color);

    // Must come after all nine quads are added and before handing the mesh to the batch.
    m_BaseMesh.convertArraysToBuffer ();
    if (null != this.m_GuiMeshBatch)
    {
      this.m_GuiMeshBatch.addGuiMesh (m_BaseMesh, null);
      m_BaseMesh = null; // the batch draws it from now on
    }
  } // end setupBorderFrame
  
    
  /**
   * Enables or disables drawing of the base mesh; only relevant if the base mesh
   * is a background pattern.
   */
  public void setDrawBaseMeshIfPattern (boolean drawing_enabled)
  {
    m_BaseMeshPattern_DoDraw = drawing_enabled;
  }
  
  
  /**
   * Draws our base mesh (binding the external background texture if one is set)
   * and, unless hidden, our children. Returns true if a redraw is needed.
   */
  public boolean draw(GL10 gl) throws Exception
  {
    // Reset before the visibility check, so an invisible group always reports false.
    m_RedrawNeeded = false;
    if (m_VisibleOnOrthoCamera)
    {
      if (null != m_BaseMesh)
      {
        // -1 means there is no previous slot to restore after drawing.
        int old_texture = -1;
        if (
            (null != m_pTextureManager) && 
            (-1 != m_BackgroundImageTextureId || 
             null != m_BackgroundImageTextureName
             )
            )
        {
          // The id is preferred over the file name when both are set.
          if (-1 != m_BackgroundImageTextureId)
            old_texture = m_pTextureManager.useTextureIfNecessary 
              (gl, m_BackgroundImageTextureId);
          else
            old_texture = m_pTextureManager.useTextureIfNecessary 
            	(gl, m_BackgroundImageTextureName);
        }
        
        if (this.m_BaseMeshIsPattern)
        {
          if (this.m_BaseMeshPattern_DoDraw)
          {
            // GL_BLEND is enabled again unconditionally afterwards, whatever its state was before.
            gl.glDisable (GL10.GL_BLEND);
            m_BaseMesh.draw (gl);
            gl.glEnable (GL10.GL_BLEND);
          }
        }
        else
          m_BaseMesh.draw (gl);
        
        // Restores the texture slot that was active before our external texture was bound.
        if (null != m_pTextureManager && -1 != old_texture)
          m_pTextureManager.useTextureSlot (gl, old_texture);
      }
      
      // draw children (blinking buttons...)...!
      if (!m_ChildrenHidden)
        m_RedrawNeeded = super.draw (gl);
    } // end of if visible
      
    return m_RedrawNeeded;
  } // end draw
  
  
  /**
   * Hides or shows the children while our base mesh keeps being drawn. Unlike
   * m_VisibleOnOrthoCamera this does not affect the base mesh.
   */
  public void setChildrenHidden (boolean hidden)
  {
    m_ChildrenHidden = hidden;
  }


  /**
   * returns our upper left corner (in m_BoxZ)
   */
  public Vector3D	getTopLeft ()
  {
  	return new Vector3D (m_Left, m_Top, m_BoxZ);
  }
  
  
  
  /**
   * returns our lower right corner (in m_BoxZ)
   */
  public Vector3D	getBottomRight ()
  {
  	return new Vector3D (m_Right, m_Bottom, m_BoxZ);
  }
  
  
  /**
   * returns the combined drawCalls of any set GuiMeshes and 
   * super.calculateDrawCalls (text, buttons)!
   */
  public int calculateDrawCalls ()
  {
    int drawCalls;
    if (m_VisibleOnOrthoCamera)
    {
      drawCalls = super.calculateDrawCalls ();
      // Counts one call whenever this group still holds its mesh, even if pattern drawing is
      // disabled. A mesh handed to the batch adds nothing here.
      drawCalls += (null != m_BaseMesh ? 1 : 0);
    }
    else
      drawCalls = super.calculateDrawCalls ();
    
    return drawCalls;
  } // end calculateDrawCalls


  /**
   * Keyboard-style navigation through our GuiButton children: the active button is
   * the blinking one (or the first button if none blinks). With decrement or increment
   * the active button stops blinking and the previous/next button (cyclically) starts
   * blinking. With neither, execute_handleTouchup triggers the active button's touch-up.
   */
  public void navigateSwitchingBlinkStates (
      boolean decrement, boolean increment, boolean execute_handleTouchup
      ) throws Exception
  {
    if (0 < m_Children.size ())
    {
      // The first GuiButton is the default. Any later button that is blinking overrides it, so the
      // last blinking one wins. If no child is a GuiButton, active_child stays -1 and there is
      // nothing to navigate.
      int active_child = -1;
      for (int index = 0; index < m_Children.size (); index ++)
      {
        GuiBase kid = m_Children.elementAt (index);
        if (kid instanceof GuiButton)
        {
          if (-1 == active_child)
            active_child = index;
          else
          {
            GuiButton button_kid = ((GuiButton) kid);
            if (button_kid.isBlinkingActive ())
              active_child = index;
          }
        }
      }
      
      if (-1 == active_child)
        return;
      
      // With neither direction given, nothing changes unless execute_handleTouchup is set.
      if (!decrement && !increment)
      { 
        if (execute_handleTouchup)
          ((GuiButton)m_Children.elementAt // execute the active one
              (active_child)).handleTouchUp ();
      }
      else
      {
        ((GuiButton)m_Children.elementAt // make sure previous one deactivates
            (active_child)).setBlinking (false);
        
        // decrement takes precedence if both decrement and increment are set.
        int cycle_step = -1;
        if (!decrement)
          cycle_step = 1;
        
        boolean find_next_button = true;
        // Skips non-button children. With only one button, the search comes back to that same
        // button.
        while (find_next_button)
        {
          active_child = Tools.array_modulo 
            (active_child + cycle_step, m_Children.size ());
          
          find_next_button = !(m_Children.elementAt (active_child) 
              instanceof GuiButton);
        }
        
        ((GuiButton)m_Children.elementAt // make sure newly selected one is active
            (active_child)).setBlinking (true);
      }
    } // end if we have more than zero children...!
  } // end navigateSwitchingBlinkStates
  
} // end class GuiGroup
