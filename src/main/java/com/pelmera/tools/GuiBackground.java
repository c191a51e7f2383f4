package com.pelmera.tools;

public class GuiBackground extends GuiMesh {

	/**
	 * Static mesh: arrays are sized inside createPattern, then converted to buffers once all quads
	 * are added.
	 */
	GuiBackground(LogOutput DEBUGLOG_to_use, PhoneAbilities phoneAbilities, float texture_square_size_pixels,
			float startX, float startY, float width, float height, float bgZ,
			int pixelWidth, int pixelHeight,
			GuiBackgroundPattern pattern, GuiBackgroundColors colors) {
		super(DEBUGLOG_to_use, phoneAbilities);

		createPattern(false, this, texture_square_size_pixels, startX, startY, width, height, bgZ, pixelWidth, pixelHeight, pattern,
				colors);

		convertArraysToBuffer();
	}

	/**
	 * When mesh_is_dynamic is true, the caller must already have sized the mesh arrays, because no
	 * setup happens here.
	 */
	public static void createPattern(boolean mesh_is_dynamic, GuiMesh mesh, float texture_square_size_pixels,
			float startX, float startY, float width, float height, float bgZ,
			int pixelWidth, int pixelHeight, GuiBackgroundPattern pattern,
			GuiBackgroundColors colors ) {
		try {
			float patternWidth = pattern.width;
			float patternHeight = pattern.height;
			// Pixel offsets become UV coordinates of a square texture. Example: left 64 on a 256
			// texture gives 0.25.
			float uLeft = ((pattern.left)/texture_square_size_pixels);
			float vTop = ((pattern.top)/texture_square_size_pixels);
			float uWidth = ((patternWidth)/texture_square_size_pixels);
			float vHeight = ((patternHeight)/texture_square_size_pixels);
			float zoomfactor = 1.0f;
			patternWidth *= zoomfactor;
			patternHeight *= zoomfactor;

			// convert pattern width and height from pixels to the coordinates
			// of the area to fill
			patternWidth = (patternWidth / (float) pixelWidth) * width;
			patternHeight = (patternHeight / (float) pixelHeight) * height;

			float endX = startX + width;
			float endY = startY + height;

			// calculate amount of patterns to be able to fill whole area
			int xCount = (int) (width / patternWidth) + 1;
			int yCount = (int) (height / patternHeight) + 1;		
			
			if (!mesh_is_dynamic) {
				mesh.setupArraysQuadFaces(xCount * yCount * 4);
			}

			ColorFloats upperCurCol = new ColorFloats();
			ColorFloats lowerCurCol = new ColorFloats();

			// loop through pattern and draw the single patterns depending on
			// pattern widths/height variables
			for (int y = 0; y < yCount; y++) {
				// y variables
				float gridY = (y * patternHeight);
				// Row y's lower blend equals row y+1's upper blend, so the gradient has no steps
				// between rows.
				float upperBlend = ((float) y) / yCount;
				float lowerBlend = (y + 1.0f) / yCount;
				upperCurCol.blendResult(colors.bottomColor, colors.topColor, upperBlend);
				lowerCurCol.blendResult(colors.bottomColor, colors.topColor, lowerBlend);

				float ybegin = startY + gridY;
				float yend = ybegin + patternHeight;
				float vBottom = vTop + vHeight;
				if (yend > endY) {
					// calculate partial texture V coordinate if at end of Y axis
					float percentage = ((endY - ybegin) / patternHeight);
					vBottom = vTop + (vHeight * percentage);
					// set Y coordinate to maximum Y position to fit into screen
					// image
					yend = endY;
				}
				for (int x = 0; x < xCount; x++) {

					// x variables
					float gridX = (x * patternWidth);
					float xbegin = startX + gridX;
					float xend = xbegin + patternWidth;
					float uRight = uLeft + uWidth;

					if (xend > endX) {
						// calculate partial texture U coordinate
						float percentage = ((endX - xbegin) / patternWidth);
						uRight = uLeft + (uWidth * percentage);
						// set X coordinate to maximum X position to fit into
						// screen image
						xend = endX;
					}

					mesh.addQuad(xbegin, ybegin, bgZ, xend, yend, uLeft, vTop, uRight, vBottom);
					mesh.addColorsForLastQuad(upperCurCol, upperCurCol, lowerCurCol, lowerCurCol);
				}
			}
		} catch (Exception e) {
			new ErrorOutput("GuiBackground::GuiBackground()", "Exception", e);
		}
	}
}
