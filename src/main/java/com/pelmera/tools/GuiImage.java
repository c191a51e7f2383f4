package com.pelmera.tools;

/**
 * One quad showing a pixel rectangle of a square texture. The rectangle's upper edge is drawn at
 * the larger y, so the image stands upright in the y-up GUI projection.
 */
public class GuiImage extends GuiMesh {

	public GuiImage(LogOutput DEBUGLOG_to_use, PhoneAbilities phoneAbilities, float texture_square_size_pixels,
			float left, float top, float width, float height, float z,
			float pixel_u_start, float pixel_v_start, float pixel_u_width, float pixel_v_height,
			ColorFloats color) {
		super(DEBUGLOG_to_use, phoneAbilities);
		try {
			setupArraysQuadFaces(1);
			addImageQuad(this, texture_square_size_pixels, left, top, left + width, top + height, z,
					pixel_u_start, pixel_v_start, pixel_u_width, pixel_v_height, color);
			convertArraysToBuffer();
		} catch (Exception e) {
			new ErrorOutput("GuiImage::GuiImage()", "Exception", e);
		}
	}

	/** Adds one coloured quad from left/top to right/bottom showing the given pixel rectangle */
	static void addImageQuad(GuiMesh mesh, float texture_square_size_pixels,
			float left, float top, float right, float bottom, float z,
			float pixel_u_start, float pixel_v_start, float pixel_u_width, float pixel_v_height,
			ColorFloats color) throws Exception {
		float uLeft = pixel_u_start / texture_square_size_pixels;
		float vTop = pixel_v_start / texture_square_size_pixels;
		float uRight = (pixel_u_start + pixel_u_width) / texture_square_size_pixels;
		float vBottom = (pixel_v_start + pixel_v_height) / texture_square_size_pixels;
		mesh.addQuad(left, top, z, right, bottom, uLeft, vBottom, uRight, vTop);
		mesh.addColorForLastQuad(color);
	}
}
