/*
 * Stand-in for Nokia's com.nokia.mid.ui.DirectGraphics, which no registry serves: only the
 * members that GraphicsRotator uses. The rotations turn counter-clockwise, as on the device.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
	int FLIP_HORIZONTAL = 0x2000;
	int FLIP_VERTICAL = 0x4000;
	int ROTATE_90 = 90;
	int ROTATE_180 = 180;
	int ROTATE_270 = 270;

	/** Draws the image flipped or rotated by manipulation, its transformed box placed by anchor. */
	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
