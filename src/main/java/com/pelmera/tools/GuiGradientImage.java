/*
 * Builds one GUI mesh of repeat_x quads that split the given width evenly, each showing the same
 * texture rectangle, and converts the arrays to buffers for drawing.
 */
package com.pelmera.tools;

/**
 * Like GuiImage, with the texture rectangle repeated repeat_x times side by side across the
 * width.
 */
public class GuiGradientImage extends GuiMesh {

	public GuiGradientImage(LogOutput DEBUGLOG_to_use, PhoneAbilities phoneAbilities, float texture_square_size_pixels,
			float left, float top, float width, float height, float z,
			float pixel_u_start, float pixel_v_start, float pixel_u_width, float pixel_v_height,
			ColorFloats color, int repeat_x) {
		super(DEBUGLOG_to_use, phoneAbilities);
		try {
			setupArraysQuadFaces(repeat_x);
			// Each quad gets an equal share of the width; for example width 12 with repeat_x 3
			// gives parts of 4 at left, left + 4 and left + 8.
			float part_width = width / repeat_x;
			for (int i = 0; i < repeat_x; i++)
				GuiImage.addImageQuad(this, texture_square_size_pixels, left + i * part_width, top,
						left + (i + 1) * part_width, top + height, z,
						pixel_u_start, pixel_v_start, pixel_u_width, pixel_v_height, color);
			convertArraysToBuffer();
		} catch (Exception e) {
			new ErrorOutput("GuiGradientImage::GuiGradientImage()", "Exception", e);
		}
	}
}
