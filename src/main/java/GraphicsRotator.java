import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws images rotated or flipped through Nokia's {@link DirectGraphics}.
 */
public final class GraphicsRotator {
	/**
	 * Default constructor. Converts the supplied {@link Graphics} instance to a
	 * {@link DirectGraphics} instance.
	 * @param g The rendering target
	 */
	public GraphicsRotator(final Graphics g) {
		// The result lands in a static field, so every GraphicsRotator shares it and
		// drawImageRotated always draws to the Graphics passed to the most recent constructor.
		directGraphics = DirectUtils.getDirectGraphics(g);
	}
	/**
	 * The direct graphics instance obtained from the Graphics instance passed to
	 * the constructor.
	 */
	public static DirectGraphics directGraphics;

	/**
	 * Draws the image with the given rotation angle or flip code; any other value
	 * draws it unchanged.
	 */
	public static void drawImageRotated(final Image image, final int tX,  final int y, final int angle) {
		// Zero means no transform, which is what any angle not listed below gets.
		int dgAngle=0;
		switch(angle){
		case 90:
			dgAngle=DirectGraphics.ROTATE_90;
			break;
		case 180:
			dgAngle=DirectGraphics.ROTATE_180;
			break;
		case 270:
			dgAngle=DirectGraphics.ROTATE_270;
			break;
		// The flip codes drawTile passes are kept separate from the degree values.
		case DirectGraphics.FLIP_HORIZONTAL:
			dgAngle=DirectGraphics.FLIP_HORIZONTAL;
			break;
		case DirectGraphics.FLIP_VERTICAL:
			dgAngle=DirectGraphics.FLIP_VERTICAL;
			break;
		}
		directGraphics.drawImage(image, tX,  y, 0, dgAngle);
	}
}
