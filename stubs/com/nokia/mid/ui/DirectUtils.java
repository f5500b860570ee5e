/*
 * Stand-in for Nokia's com.nokia.mid.ui.DirectUtils, which no registry serves: it wraps a MIDP 2.0
 * Graphics so that DirectGraphics draws through Graphics.drawRegion and a Sprite transform.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {
	private DirectUtils() {
	}

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				int transform;
				switch (manipulation) {
				case FLIP_HORIZONTAL:
					transform = Sprite.TRANS_MIRROR;
					break;
				case FLIP_VERTICAL:
					transform = Sprite.TRANS_MIRROR_ROT180;
					break;
				// MIDP turns clockwise, the device counter-clockwise
				case ROTATE_90:
					transform = Sprite.TRANS_ROT270;
					break;
				case ROTATE_180:
					transform = Sprite.TRANS_ROT180;
					break;
				case ROTATE_270:
					transform = Sprite.TRANS_ROT90;
					break;
				// Combined flags draw untransformed here; Nokia's DirectGraphics applies them
				// together.
				default:
					transform = Sprite.TRANS_NONE;
					break;
				}
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
						anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
			}
		};
	}
}
