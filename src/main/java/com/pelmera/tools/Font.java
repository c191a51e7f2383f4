/*
 * Renders characters of an asset typeface into small ARGB bitmaps, packs them row by row into a
 * square GL font texture, and builds one textured quad per character for strings. getGlyph creates
 * a glyph only on first use: it renders the glyph bitmap, reserves space at the glyphX/glyphY
 * cursor and optionally uploads the bitmap at once. Text objects split their string into lines,
 * measure each line, and emit quads with alignment, scale and color into a GuiMesh. The mesh is
 * then handed to a GuiMeshBatch or drawn progressively by render.
 * onResumeRerenderGlyphsIntoTexture repaints every cached glyph into the texture in creation
 * order, so glyph positions must stay stable across that call.
 */
package com.pelmera.tools;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class Font {
	public enum FontStyle {
		Plain,
		Bold,
		Italic,
		BoldItalic	
	}
	
	public enum HorizontalAlign {
		Left,
		Center,
		Right
	}

	public enum VerticalAlign {
		Top,
		Center,
		Bottom
	}

	/**
	 * Float box; GlyphBitmap keeps the padded pixel size of a rendered character here, and
	 * createGlyph turns that size into quad size and texture span.
	 */
	public class Rectangle {
		public float x;
		public float y;
		public float width;
		public float height;

		public Rectangle() {
			this.x = 0;
			this.y = 0;
			this.width = 0;
			this.height = 0;
		}

		public Rectangle(float x, float y, float width, float height) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * Per-character layout record: advance is the pen step in pixels, width and height are the
	 * quad size in pixels, u and v give the top-left corner in 0..1 texture space with uWidth and
	 * vHeight as its span, and x_pos, y_pos give the same corner in texture pixels for the texture
	 * repaint.
	 */
	private class Glyph {
		public int advance;
		public int width;
		public int height;
		public float u;
		public float v;
		public float uWidth;
		public float vHeight;
		public int x_pos;
		public int y_pos;

		public Glyph(char glyph_char, int advance, int width, int height, float u, float v, float uWidth, float vHeight ,int pixel_x, int pixel_y) {
			this.advance = advance;
			this.width = width;
			this.height = height;
			this.u = u;
			this.v = v;
			this.uWidth = uWidth;
			this.vHeight = vHeight;
			this.x_pos = pixel_x;
			this.y_pos = pixel_y;
		}
	}
	
	/**
	 * Rendered image of one character, drawn with the shared paint; the constructor changes that
	 * paint's color, style and stroke width as a side effect.
	 */
	private class GlyphBitmap {
		Rectangle rect = null;
		Bitmap bitmap = null;
		
		public GlyphBitmap(char character) {
			Rect boundRect = new Rect(); 
			paint.getTextBounds(""+character, 0, 1, boundRect);
	
			rect = new Rectangle();
			// Padding covers the outline, 8 extra pixels and one pixel per fake-bold redraw; for
			// example, outline 2, bounds width 10 and one extra draw give a width of 21.
			rect.width = m_Outline_Width + boundRect.width()+8+m_FakeboldExtraDrawCounts;
			rect.height = m_Outline_Width + getLineMaxHeight(); //full line height, so letters reaching below the baseline fit as well
			
			int glyph_texture_width_ptwo = (int)rect.width;
			if (glyph_texture_width_ptwo == 0) glyph_texture_width_ptwo = 1;
			// Rounds the bitmap width up to the next power of two strictly above it, from 4 to
			// 256, so 21 becomes 32 and exactly 8 becomes 16; widths of 256 or more are kept as
			// they are.
			if(glyph_texture_width_ptwo < 4) {
				glyph_texture_width_ptwo = 4;
			} else if(glyph_texture_width_ptwo < 8) {
				glyph_texture_width_ptwo = 8;
			} else if(glyph_texture_width_ptwo < 16) {
				glyph_texture_width_ptwo = 16;
			} else if(glyph_texture_width_ptwo < 32) {
				glyph_texture_width_ptwo = 32;
			} else if(glyph_texture_width_ptwo < 64) {
				glyph_texture_width_ptwo = 64;
			} else if(glyph_texture_width_ptwo < 128) {
				glyph_texture_width_ptwo = 128;
			} else if(glyph_texture_width_ptwo < 256) {
				glyph_texture_width_ptwo = 256;
			}

			bitmap = Bitmap.createBitmap(glyph_texture_width_ptwo, (int)rect.height, Bitmap.Config.ARGB_8888);
			Canvas g = new Canvas(bitmap);
			paint.setColor(0);			
			paint.setStyle(Paint.Style.FILL);
			//clear the glyph area with a transparent color
			g.drawRect(new Rect(0,0,boundRect.width()+8,(int)rect.height), paint);
			
			//draw character at start of bitmap
			float fontYOffset = -metrics.top + m_Outline_Width;
			// Because metrics.top is negative, fontYOffset puts the baseline |top| + outline
			// pixels below the bitmap top, so the tallest ink starts just under the outline
			// margin.
			if (m_Outline_Width > 0) {
				//black outline must be drawn first, so the inner letter-color is above
				paint.setColor(Color.BLACK);
				paint.setStyle(Paint.Style.STROKE);
				// The stroke is centred on the glyph outline, so doubling the width lets it reach
				// m_Outline_Width pixels outside the letter.
				paint.setStrokeWidth(m_Outline_Width*2);
				g.drawText(""+character, m_Outline_Width, fontYOffset, paint);				
			}
			paint.setColor(Color.WHITE); //always white so alpha channel can be used freely
			paint.setStyle(Paint.Style.FILL);
			g.drawText(""+character, m_Outline_Width, fontYOffset, paint);
			
			// Draw letters multiple times to fake bold
			for (int i=0; i < m_FakeboldExtraDrawCounts; ++i) {
				// Each extra copy is shifted one more pixel to the right; rect.width already
				// includes m_FakeboldExtraDrawCounts, so the shifted copies stay inside the
				// bitmap.
				g.drawText(""+character, m_Outline_Width+i+1, fontYOffset, paint);
			}
		}
	}
	
	/**
	 * Characters in the order their glyphs were created, which onResumeRerenderGlyphsIntoTexture
	 * walks to repaint the texture; custom glyphs are never added here.
	 */
	private final Vector<Character> glyph_order = new Vector<Character>(); 
	/**
	 * Layout for every known character, including custom glyphs from addCustomGlyph.
	 */
	private final HashMap<Character, Glyph> glyphs = new HashMap<Character, Glyph>();
	private final HashMap<Character, GlyphBitmap> glyphBitmaps = new HashMap<Character, GlyphBitmap>(); // caches the rendered bitmap of each glyph
	private Typeface font;
	private Paint paint;
	private Paint.FontMetrics metrics;
	private final FontTexture texture;
	/**
	 * Packing cursor in texture pixels: glyphX moves right by each glyph's width, and glyphY moves
	 * down by a row when the row is full.
	 */
	private int glyphX = 0;
	private int glyphY = 0;
	private int FontGlyphAdvance_ExtraSpacing = 0;
	private int m_FakeboldExtraDrawCounts = 0;
	private int m_Outline_Width = 0;
	private int FONT_TEXTURE_SIZE = 512;
	/**
	 * The constructor sets this to true; render binds the font texture itself only when it is
	 * false.
	 */
	private boolean m_ExternalTexture = false;
	private PhoneAbilities m_PhoneAbilities = null;
	/**
	 * Ratio of the base size to the rasterized size; quads are multiplied by it so text keeps the
	 * base size on screen.
	 */
	private float m_FontScale_BaseSize = 1.0f;
	private float m_FontLineHeightGapFactor = 1.0f;
	private GL10 m_gl = null;
	private TextureManager m_TextureManager = null;
	private int m_CurrentFontSize = 20;
	private boolean m_FontPixelperfectMode = false;
	
	
	/**
	 * The typeface must be loaded before FontConstructorContinued, which puts it on the paint and
	 * reads the metrics from it.
	 */
	public Font(PhoneAbilities phoneAbilities, TextureManager pTextureManager, int texture_square_size_pixels, GL10 gl, AssetManager assets, String file, int size, int scale_base_size, FontStyle style, int ExternalFontHandle, int fakebold_extradraw_counts, int outline_width, int extra_spacing) {
		super();
		this.m_gl = gl;
		this.m_TextureManager = pTextureManager;
		this.m_PhoneAbilities = phoneAbilities;
		this.FONT_TEXTURE_SIZE = texture_square_size_pixels;
		this.m_FakeboldExtraDrawCounts = fakebold_extradraw_counts;
		this.m_Outline_Width = outline_width;
		this.font = Typeface.createFromAsset(assets, file);
		this.m_ExternalTexture = true;
		this.texture = new FontTexture(gl, ExternalFontHandle, FONT_TEXTURE_SIZE, FONT_TEXTURE_SIZE);
		FontConstructorContinued(size, scale_base_size, style);
		this.FontGlyphAdvance_ExtraSpacing = extra_spacing;
	}

	private void FontConstructorContinued(int size, int scale_base_size, FontStyle style) {
		this.m_CurrentFontSize = size;
		// For example, size 40 with base size 20 gives 0.5, so glyphs rendered at 40 px come out
		// at 20 px.
		this.m_FontScale_BaseSize = (float)scale_base_size / (float)size;
		this.paint = new Paint();
		this.paint.setTypeface(font);
		this.paint.setTextSize(size);	
		this.paint.setAntiAlias(true);
		this.paint.setFakeBoldText(false);
		// Metrics are read once here; the line-height helpers and glyph bitmaps all rely on this
		// snapshot.
		this.metrics = paint.getFontMetrics();
	}
	
	public void usePixelperfectMode() {
		this.m_FontPixelperfectMode = true;
	}
	
	/**
	 * Moves the packing cursor down; it only affects glyphs created after this call.
	 */
	public void setGlyphTextureStartY(int start_y)	{
		this.glyphY = start_y;
	}
	
	public int getGlyphAdvance(char character)
	{
		float[] width = new float[1];
		this.paint.getTextWidths("" + character, width);
		// Rounds the measured width up and adds the extra spacing; 7.3 px with spacing 1 gives 9.
		return (int)Math.ceil((double)width[0])+FontGlyphAdvance_ExtraSpacing;
	}
	
	public void setFontLineHeightGapFactor(float factor) { //scales the line gap between lines
		this.m_FontLineHeightGapFactor = factor;
	}
	
	public int getLineGap()	{
		return (int)Math.ceil((double)this.metrics.leading);
	}
	
	public int getLineHeight() {
		// ascent is negative and descent positive, so their absolute values add up to the typical
		// line height.
		return (int)Math.ceil(Math.abs(this.metrics.ascent) + Math.abs(this.metrics.descent));
	}
	
	public int getLineMaxHeight() {
		// Uses the top and bottom extremes of the font, so the result is at least the
		// getLineHeight value; glyph bitmaps and texture rows use this height.
		return (int)Math.ceil(Math.abs(this.metrics.top) + Math.abs(this.metrics.bottom));
	}
	
	public int getStringVisualWidth(String text, int start, int end) { // returns visual width of the text bounds plus FontGlyphAdvance_ExtraSpacing per character
		Rect boundRect = new Rect(); 
		paint.getTextBounds(text, start, end, boundRect);
		// Ink bounds of the range plus spacing per character; a 5-character range with bounds 40
		// and spacing 2 gives 50.
		return boundRect.width() +  (int)(((float)FontGlyphAdvance_ExtraSpacing * (end - start)));		
	}
	
	public Text newText(LogOutput DEBUGLOG_to_use, GuiMeshBatch guiMeshBatch, PhoneAbilities phoneAbilities) {
		// Passes the font's base-size ratio, which every quad of the new Text is scaled by.
		return new Text(DEBUGLOG_to_use, guiMeshBatch, phoneAbilities, this.m_FontScale_BaseSize);
	}
	
	/**
	 * Inner class, so it shares the enclosing Font's paint, metrics, glyph cache and texture.
	 */
	public class Text {
		Text(LogOutput DEBUGLOG_to_use, GuiMeshBatch guiMeshBatch, PhoneAbilities phoneAbilities, float fontScale_BaseSize) {
			this.DebugLogOutput = DEBUGLOG_to_use;
			m_FontMesh = new GuiMesh(DebugLogOutput, phoneAbilities);
			this.m_GuiMeshBatch = guiMeshBatch;
			this.m_FontScale_BaseSize = fontScale_BaseSize;
		}
		
		private GuiMeshBatch m_GuiMeshBatch = null;
		private GuiMesh m_FontMesh = null;	
		/**
		 * line_start and line_end hold character offsets of each line within text, with the end
		 * exclusive; line_start has one spare slot for the write made after the last line.
		 */
		private int[] line_start = null;
		private int[] line_end = null;
		private int lines_count = 0;
		private String text = "";
		private float width, height;
		private float m_ScaleFactorX = 1.0f;
		private float m_ScaleFactorY = 1.0f;
		private float m_FontScale_BaseSize;
		private boolean m_FlippedTextY = false;
		/**
		 * Visual width of each line in unscaled pixels, used for centered alignment.
		 */
		private int[] widths;
		/**
		 * Number of vertices render draws; it grows by one quad per frame until the whole text is
		 * shown.
		 */
		private int m_TextAppearCounter = 0;
		private ColorFloats m_TextColor = new ColorFloats(1.0f, 1.0f, 1.0f, 1.0f);
		/**
		 * Makes the next setText rebuild even for an unchanged string, because the color is baked
		 * into the quads.
		 */
		private boolean m_ForceRebuild = false;
		private float posX, posY, posZ;
		private HorizontalAlign hAlign;
		private VerticalAlign vAlign;
		private LogOutput DebugLogOutput = null;
		
		public float getFontLineHeight() {
			return getLineHeight();
		}
		
		public int getStringCharactersCount() {
			return text.length();
		}
		
		public BoundingBox getBoundingBox() {
			return m_FontMesh.getBoundingBox();
		}

		public void setTextArea(float width, float height) {
			this.width = width;
			this.height = height;
		}
		
		public void setHorizontalAlign(HorizontalAlign hAlign) {
			this.hAlign = hAlign;
		}
		
		public void setVerticalAlign(VerticalAlign vAlign) {
			this.vAlign = vAlign;
		}
			
		public void	setScale(float sizeFactor) {
			m_ScaleFactorX = sizeFactor;
			m_ScaleFactorY = sizeFactor;
		}
		
		public void	setScaleXandY(float sizeFactorX, float sizeFactorY) {
			m_ScaleFactorX = sizeFactorX;
			m_ScaleFactorY = sizeFactorY;
		}
		
		public void setPosition(float x, float y, float z) {
			this.posX = x;
			this.posY = y;
			this.posZ = z;
		}

		public void flipTextVerticalyForNextRebuild() {
			m_FlippedTextY = true;
		}
		
		public void setTextColor(float r, float g, float b, float a) {
			// Only an actual change forces a rebuild, so calling this every frame with the same
			// color costs nothing.
			if (m_TextColor.red != r || m_TextColor.green != g || m_TextColor.blue != b || m_TextColor.alpha != a) {
				m_ForceRebuild = true;
			}
			m_TextColor.red = r;
			m_TextColor.green = g;
			m_TextColor.blue = b;
			m_TextColor.alpha = a;
		}
		
		private boolean setText(String text) {
			boolean changed = false;
			// A null argument fails equals, enters this branch and becomes the empty string.
			if(!this.text.equals(text) || m_ForceRebuild) {
				if(text == null) text = "";
				this.text = text;
				lines_count = 1;
				for(int i = 0; i < text.length(); i++) {
					if(text.charAt(i) == '\n')
						lines_count++;
				}

				int lines_to_allocate = lines_count + 1;
				if( line_start == null || line_start.length < lines_to_allocate)
				{
					line_start = new int[lines_to_allocate];
					line_end = new int[lines_to_allocate];
				}

				line_start[0] = 0;

				for(int i = 0; i < lines_count; i++) {
					line_end[i] = text.indexOf('\n', line_start[i]);
					line_start[i+1] = line_end[i] + 1;
				}
				line_end[lines_count - 1] = text.length();

				// The arrays are kept when they are large enough, so shorter texts reuse them and
				// only the first lines_count entries matter.
				if(widths == null || widths.length < lines_count)
					widths = new int[lines_count];

				for(int i = 0; i < lines_count; i++) {
					widths[i] = getStringVisualWidth(text, line_start[i], line_end[i]);
				}
				
				changed = true;
				m_ForceRebuild = false;
			}
			return changed;
		}
		
		public void disableTextAppearEffect() {
			m_TextAppearCounter = 99999;
		}
		
		public void setText_rebuildingMesh(String text) {
			try {
				// The mesh is rebuilt only when the text or color changed; the reset counter makes
				// render reveal the new text quad by quad. Exceptions are logged, not thrown.
				if (setText(text) == true) {
					rebuild();
					m_TextAppearCounter = 0;
				}
			} catch (Exception e) {
				new ErrorOutput("Text::setText_rebuildingMesh()", "Exception", e);
			}	
		}
		
		public float placeText_onGivenMesh(String text, GuiMesh mesh, float x_pos, float y_pos, float z_pos, float text_area_width, float text_area_height, float scale, HorizontalAlign halign, VerticalAlign valign) {			
			// These setters change this Text permanently, so later rebuilds use the same area,
			// scale, position and alignment.
			setTextArea(text_area_width, text_area_height);
			setScale(scale);
			setPosition(x_pos, y_pos, z_pos);
			setHorizontalAlign(halign);
			setVerticalAlign(valign);
			return setText_rebuildingDynamicMesh(text, mesh, 0, 9999); // 9999 = all characters
		}
		
		public float setText_rebuildingDynamicMesh(String text, GuiMesh dynamic_quad_mesh, int start_character, int characters_count) {
			float right_most = 0.0f;
			try
			{				
				// setText's result is ignored here: quads are always appended to the caller's
				// mesh, which the caller must have set up. A null mesh or any exception returns 0.
				setText(text);
				if(dynamic_quad_mesh != null) {
					right_most = rebuildMesh(dynamic_quad_mesh, start_character, characters_count);
				} else {
					throw new Exception("Given Dynamic-Mesh is NULL!");
				}	
			} catch (Exception e) {
				new ErrorOutput("Text::setText_rebuildingDynamicMesh()", "Exception", e);
			}
			return right_most;
		}

		private float rebuildMesh(GuiMesh font_mesh, int start_character, int max_characters_count) throws Exception {
			GL10 gl = m_gl;
			float bottom = 0, left = 0, right = 0, right_most = 0;
			// The Text scale is multiplied by the font's base-size ratio; for example, scale 2
			// with ratio 0.5 draws at 1:1.
			float scale_x = m_ScaleFactorX * m_FontScale_BaseSize;
			float scale_y = m_ScaleFactorY * m_FontScale_BaseSize;
			float u, v, quad_left, quad_top, quad_bottom, uv_left, uv_right, uv_top, uv_bottom;
			float lineHeight = getLineHeight();

			for(int cur_line = 0; cur_line < lines_count; cur_line++) {
				int line_length = line_end[cur_line] - line_start[cur_line];
				int characters_count = max_characters_count;
				// With a limit longer than the rest of the line from start_character, the count
				// becomes line_length - start_character. Otherwise the limit is used as given. For
				// example, 9999 on a 5 character line from start 0 gives 5, and 4 from start 2 gives 3.
				if(characters_count > line_length - start_character)
					characters_count = line_length - start_character;
				
				//YAlign
				float y = 0;
				// For 3 lines, line height 20, gap 4 and scale 1: Center starts at (60 + 8) / 2 =
				// 34, Bottom at 3 * 24 = 72. With no vertical align set, y stays 0, as with Top.
				if(vAlign == VerticalAlign.Top)
					y = 0;
				if(vAlign == VerticalAlign.Center)
					y = (((lines_count * lineHeight) + ((lines_count - 1) * getLineGap())) * scale_y) / 2.0f;
				if(vAlign == VerticalAlign.Bottom)
					y = (lines_count * (getLineGap() + lineHeight)) * scale_y;

				// Each line moves one scaled line height plus the scaled gap away, downward
				// normally and upward when flipped.
				if(m_FlippedTextY)
					y += (float)cur_line * ((m_FontLineHeightGapFactor*getLineGap()) + lineHeight) * scale_y;
				else
					y -= (float)cur_line * ((m_FontLineHeightGapFactor*getLineGap()) + lineHeight) * scale_y;
				
				// The quad bottom spans one scaled line height below the line's y.
				bottom = y - lineHeight * scale_y;

				//XAlign
				float x = 0, x_offset = 0, x_advance = 1.0f;
				int cur_char = start_character;
				// Center shifts the line left by half its scaled measured width; with no
				// horizontal align set, the offset stays 0, as with Left.
				if(hAlign == HorizontalAlign.Left)
					x_offset = 0.0f;
				if(hAlign == HorizontalAlign.Center)
					x_offset = -scale_x * widths[cur_line] / 2.0f;
				if(hAlign == HorizontalAlign.Right)
				{
					x_offset = 0.0f;
					x_advance = -1.0f;
					// Right alignment walks the line backwards from its last character, so the
					// text ends at posX.
					cur_char = start_character + (characters_count - 1);
				}

				for(int amount = 0; amount < characters_count; amount++)
				{
					Glyph glyph = getGlyph(gl, text.charAt(line_start[cur_line] + cur_char), true);
					// When walking backwards, x moves left before the quad is placed, so each
					// glyph ends where the previous one started.
					if(x_advance == -1.0f)
						x -= glyph.advance;

					//half-texel quad offset
					float texture_size = FONT_TEXTURE_SIZE;
					// Half-texel shift: for a 512 texture, u moves by -1/1024 and v by +1/1024.
					// Devices whose smaller view side is below 480 get another -1/512 and +1/512.
					float offset_u = (float)-0.5 / texture_size;
					float offset_v = 0.5f / texture_size;
					if (m_PhoneAbilities.getViewSmallerSize() < 480) { //small-resolution devices get an additional offset
						offset_u += (float)-0.5 / (texture_size/2.0f);
						offset_v += 0.5f / (texture_size/2.0f);
					}
					
					// Pixel-perfect mode uses the glyph's own bitmap height instead of the line
					// height for the quad.
					if (m_FontPixelperfectMode) { //disables quad offset
						offset_u = 0;
						offset_v = 0;
								
						//bottom based on the glyph's own height
						bottom = y - glyph.height * scale_y;
					}
					
					left = 0;
					u = glyph.u;
					v = glyph.v;

					// Unscaled glyph width and pen position are scaled together; right_most keeps
					// the largest right edge, starting from 0.
					right = posX + x_offset + (glyph.width + x) * scale_x;
					if(right > right_most)
						right_most = right;

					quad_left = posX + x_offset + left + scale_x * x;
					quad_top = posY + y;
					quad_bottom = posY + bottom;

					uv_left = u + offset_u;
					uv_right = u + offset_u + glyph.uWidth;
					uv_top = v + offset_v;
					uv_bottom = v + offset_v + glyph.vHeight;
					
					if (m_FontPixelperfectMode) {
						//world coordinates pixel-perfect cast (no linear)
						right = (float)(int)right;
						quad_left = (float)(int)quad_left;
						quad_top = (float)(int)quad_top;
						quad_bottom = (float)(int)quad_bottom;
						
						//uv pixel-perfect cast (no linear)
						uv_left = (float)(int)(FONT_TEXTURE_SIZE*uv_left);
						uv_right = (float)(int)(FONT_TEXTURE_SIZE*uv_right);
						uv_top = (float)(int)(FONT_TEXTURE_SIZE*uv_top);
						uv_bottom = (float)(int)(FONT_TEXTURE_SIZE*uv_bottom);
						uv_left /= FONT_TEXTURE_SIZE;
						uv_right /= FONT_TEXTURE_SIZE;
						uv_top /= FONT_TEXTURE_SIZE;
						uv_bottom /= FONT_TEXTURE_SIZE;
					}
					
					if(m_FlippedTextY) {
						// Swaps the top and bottom texture coordinates, using v as a temporary, so
						// a flipped layout shows glyphs upright.
						v = uv_top;
						uv_top = uv_bottom;
						uv_bottom = v;
					}
					
					// The quad color comes from m_TextColor, which is why a color change needs a
					// rebuild.
					font_mesh.addQuad(quad_left, quad_top, posZ, right, quad_bottom, uv_left, uv_top, uv_right, uv_bottom);
					font_mesh.addColorForLastQuad(m_TextColor.red, m_TextColor.green, m_TextColor.blue, m_TextColor.alpha);

					// The float step is cast back to int by the compound assignment, so it adds 1
					// or subtracts 1. The pen moves forward only after a left-to-right quad.
					cur_char += x_advance;
					if(x_advance == 1.0f)
						x += glyph.advance;
				}
			}
			return right_most;
		}
		
		private void rebuild() throws Exception {
			// Quad capacity is the full text length; newlines take capacity but produce no quad.
			int char_count = text.length();
			
			// A mesh handed to the batch by an earlier rebuild is gone, so a changed text gets a new one.
			if (m_FontMesh == null)
				m_FontMesh = new GuiMesh(DebugLogOutput, m_PhoneAbilities);
			
			//fill faces with triangles to send to GL
			m_FontMesh.setupArraysQuadFaces(char_count);

			rebuildMesh(m_FontMesh, 0, 9999); //9999 includes all characters
			
			//arrays converted to buffer
			m_FontMesh.convertArraysToBuffer();
			
			//hand the mesh over to the GuiMeshBatch, which draws it from now on
			if (this.m_GuiMeshBatch != null) {
				// After handing over, m_FontMesh is null, so render draws nothing and the face
				// count reads 0 until the next rebuild.
				this.m_GuiMeshBatch.addGuiMesh(m_FontMesh, null);
				this.m_FontMesh = null; //mesh is owned by GuiMeshBatch now
			}
		}
		
		
		public int getFontMeshFacesCount() {
			// Counts only a mesh this Text still holds, which is the case when no batch was given.
			return (m_FontMesh != null) ? m_FontMesh.getFacesCount() : 0;
		}
		
		public boolean render(GL10 gl) throws Exception {
			boolean redrawNeeded = false; //true while the text-appear effect still needs further redraws
			
			// Draws only a mesh that still belongs to this Text and whose vertex buffer exists.
			if (this.m_FontMesh != null && this.m_FontMesh.m_vertexBuffer != null) {
				if (m_ExternalTexture == false) {
					Font.this.texture.bind();  //bind only if not using external texture
				}
				
				//text-appear
				int textVerticesCount = this.text.length()*2*3;
				// Six vertices per character; for "Hi" the counter goes 0 → 6 → 12 with true
				// returned twice, then stays at 12 and returns false. disableTextAppearEffect's
				// 99999 is clamped to the full count.
				if (m_TextAppearCounter < textVerticesCount) {
					m_TextAppearCounter += 6; //6 vertices = one more quad per frame
					redrawNeeded = true;
				} else {
					//full text drawn
					m_TextAppearCounter = textVerticesCount;
				}
				
				if (m_TextAppearCounter > textVerticesCount) {
					m_TextAppearCounter = textVerticesCount; //draw full count
				}
				gl.glDepthMask(false); //no depth writes while drawing text
				m_FontMesh.draw(gl, m_TextAppearCounter); 
				gl.glDepthMask(true);
			}
			return redrawNeeded;
		}
	}

	protected FontTexture getTexture() {
		return this.texture;
	}
	
	/**
	 * Creates glyphs and reserves texture positions without uploading each one, then paints them
	 * all into the texture in one pass.
	 */
	public void preCreateGlyphsFromString(GL10 gl, String text) {	
		if (text.isEmpty() == false) {
			//only create Glyphs/Bitmaps here, the texture is filled afterwards
			final char[] charsArray = new char[1];
			for (int i = 0; i < text.length(); i++) {
				text.getChars(i, i + 1, charsArray, 0);
				getGlyph(gl, charsArray[0], false);
			}
		}
		
		// -1 keeps the current texture handle.
		onResumeRerenderGlyphsIntoTexture(gl, -1);
	}

	public void onResumeRerenderGlyphsIntoTexture(GL10 gl, int ExternalTextureHandle) {
		this.m_gl = gl;
		//if ExternalTextureHandle == -1 then use current supplied texture

		if (ExternalTextureHandle != -1 ) {
			// A new handle replaces the texture's GL context and handle, and is bound before the
			// repaint.
			texture.setGLandHandleonResume(gl, ExternalTextureHandle);
			
			texture.bind();
		}
		
		// Before any glyph exists there is nothing to paint.
		if (this.glyph_order.isEmpty())
			return;
		
		// Bounding box of all glyph bitmaps in texture pixels; the upload then covers only this
		// area.
		int x_MIN = 9999; 
		int y_MIN = 9999;
		int x_MAX = 0;
		int y_MAX = 0;
		
		
		//calculate rectangle of all glyphs
		int i;
		for (i = 0; i < this.glyph_order.size(); i++) {
			char character_key = this.glyph_order.elementAt(i);
			
			Glyph current = glyphs.get(character_key);
			GlyphBitmap glyphBitmap = getGlyphBitmap(character_key); //should only be in cache

			// Uses the padded bitmap size, which can be wider than the glyph's reserved rect
			// width.
			int x_end = current.x_pos+glyphBitmap.bitmap.getWidth();
			int y_end = current.y_pos+glyphBitmap.bitmap.getHeight();
			
			if (x_end > x_MAX) { 
				x_MAX = x_end;
			}
			if (y_end > y_MAX) {
				y_MAX = y_end;
			}

			if (current.x_pos < x_MIN) { 
				x_MIN = current.x_pos;
			}
			if (current.y_pos < y_MIN) {
				y_MIN = current.y_pos;
			}
			
		}
		

		//draw only the area covered by glyphs instead of the whole texture
		int bitmap_width = x_MAX - x_MIN;
		// Only the width is rounded up to a power of two, up to 2048; the height stays exact. For
		// example, glyphs spanning x 0 to 96 give a width of 128.
		int bitmap_height = y_MAX - y_MIN;
		
		if (bitmap_width < 4)	{
			bitmap_width = 4;
		} else if (bitmap_width < 8)	{
			bitmap_width = 8;
		} else if (bitmap_width < 16)	{
			bitmap_width = 16;
		} else if (bitmap_width < 32)	{
			bitmap_width = 32;
		} else if (bitmap_width < 64)	{
			bitmap_width = 64;
		} else if (bitmap_width < 128)	{
			bitmap_width = 128;
		} else if (bitmap_width < 256)	{
			bitmap_width = 256;
		} else if (bitmap_width < 512)	{
			bitmap_width = 512;
		} else if (bitmap_width < 1024)	{
			bitmap_width = 1024;
		} else if (bitmap_width < 2048)	{
			bitmap_width = 2048;
		}
		
		// The canvas is cleared to transparent so areas between glyphs are uploaded as empty.
		Bitmap large_bitmap = Bitmap.createBitmap(bitmap_width, bitmap_height, Bitmap.Config.ARGB_8888);
		Canvas g = new Canvas(large_bitmap);
		paint.setColor(0);
		paint.setStyle(Paint.Style.FILL);
		g.drawRect(new Rect(0,0,bitmap_width,bitmap_height), paint);
	
		//paint all glyphs into this bitmap
		for (i = 0; i < this.glyph_order.size(); i++) {
			char character_key = this.glyph_order.elementAt(i);
			
			Glyph current = glyphs.get(character_key);
			GlyphBitmap glyphBitmap = getGlyphBitmap(character_key);
			Rect dest_rect = new Rect();
			// Positions are relative to the box corner, because the whole bitmap is uploaded at
			// x_MIN, y_MIN.
			dest_rect.left = current.x_pos - x_MIN;
			dest_rect.right = dest_rect.left+glyphBitmap.bitmap.getWidth();
			dest_rect.top = current.y_pos - y_MIN;
			dest_rect.bottom = dest_rect.top+glyphBitmap.bitmap.getHeight();
			
			g.drawBitmap(glyphBitmap.bitmap, null, dest_rect, null);
		}
		
		// Upload goes to the box origin in the texture; the temporary bitmap is freed straight
		// after.
		m_TextureManager.drawOnMipMaps(gl, this.m_PhoneAbilities, large_bitmap, x_MIN, y_MIN);
		large_bitmap.recycle();
	}
	
	protected Glyph getGlyph(GL10 gl, char character, boolean drawOnMipMaps_else_only_create_bitmap) {
		// First use creates the glyph and appends it to glyph_order. The flag decides whether its
		// bitmap is uploaded now (rebuildMesh) or only placed for a later repaint
		// (preCreateGlyphsFromString).
		Glyph glyph = glyphs.get(character);
		if(glyph == null) {
			glyph = createGlyph(gl, character, drawOnMipMaps_else_only_create_bitmap);
			glyphs.put(character, glyph);
			glyph_order.add(character);
		}
		return glyph;
	}
	
	
	/** Adds a custom Glyph that refers to an existing area of the font texture.
	 * original_font_size = font size the texture area was made for, the glyph gets scaled to the current font size
	 * u_start, v_start, u_width, v_height = texture coordinates (0.0 - 1.0) of the glyph area
	 */
	public void addCustomGlyph(char character, int original_font_size, float u_start, float v_start, float u_width, float v_height) throws Exception {
		Glyph glyph = glyphs.get(character);
		if (glyph == null) { 	

			// Example: texture 512, u_width 0.0625 is 32 px; drawn for size 20 and used at size
			// 40, the scale is 2. That gives a width of 64 and an advance of 64 + 4 = 68.
			float scale_factor = (float)m_CurrentFontSize / (float)original_font_size;
			
			
			float pixel_width = FONT_TEXTURE_SIZE * u_width;
			pixel_width = pixel_width * scale_factor;
			float pixel_advance = pixel_width + 2 * scale_factor;
			
			int pixel_height = (int)(FONT_TEXTURE_SIZE * v_height * scale_factor);
			// Texture coordinates are kept as given; only the pixel size, advance and pixel
			// position are scaled. The glyph is not added to glyph_order, so the texture repaint
			// skips it.
			Glyph customGlyph = new Glyph(character, (int)pixel_advance, (int)pixel_width, pixel_height, u_start, v_start, u_width, v_height, (int)(FONT_TEXTURE_SIZE * u_start * scale_factor), (int)(FONT_TEXTURE_SIZE * v_start * scale_factor));
			
			glyphs.put(character, customGlyph);	
		} else {
			// A character can have only one glyph, so a second custom glyph or one for an already
			// created character is rejected.
			throw new Exception("Font: addCustomGlpyh() can't add glyph for character: '"+character+"' already exists!");
		}
	}
	
	private Glyph createGlyph(GL10 gl, char character, boolean drawOnMipMaps_else_only_create_bitmap) {
		GlyphBitmap glyphBitmap = getGlyphBitmap(character);
		// Wraps to a new row when either the padded rect width or the power-of-two bitmap width
		// would reach the texture edge. The row step is the line gap plus the maximum line height.
		if(glyphX + glyphBitmap.rect.width >= FONT_TEXTURE_SIZE || glyphX + glyphBitmap.bitmap.getWidth() >= FONT_TEXTURE_SIZE) {
			//continue in the next glyph row
			glyphX = 0;
			glyphY += getLineGap() + getLineMaxHeight();
		}
		if (drawOnMipMaps_else_only_create_bitmap) {
			this.texture.bind();
			// The texture must be bound before this glyph's bitmap is drawn at the cursor.
			m_TextureManager.drawOnMipMaps(gl, this.m_PhoneAbilities, glyphBitmap.bitmap, glyphX, glyphY);
		}
		
		// Texture coordinates come from the cursor and rect size divided by the texture size; for
		// example, cursor 64 on 512 gives u = 0.125.
		Glyph glyph = new Glyph(character, getGlyphAdvance(character), (int)glyphBitmap.rect.width,(int)glyphBitmap.rect.height,
				(float)glyphX / (float)FONT_TEXTURE_SIZE,
				(float)glyphY / (float)FONT_TEXTURE_SIZE,
				(float)glyphBitmap.rect.width / (float)FONT_TEXTURE_SIZE,
				(float)glyphBitmap.rect.height / (float)FONT_TEXTURE_SIZE, 
				glyphX, glyphY
			);
		
		// The cursor advances by the rect width, not the padded bitmap width.
		glyphX += glyphBitmap.rect.width;
		
		return glyph;
	}
	
	public GlyphBitmap getGlyphBitmap(char character) {
		// Bitmaps are cached per character, so the texture repaint reuses them instead of
		// rendering again.
		GlyphBitmap glyphBitmap = glyphBitmaps.get(character);
		if(glyphBitmap == null) {
			glyphBitmap = new GlyphBitmap(character);
			glyphBitmaps.put(character, glyphBitmap);
		}
		return glyphBitmap;
	}
	
	public void dispose() {
		// Releases the font texture; glyph caches are left untouched.
		texture.dispose();
	}
}
