/*
 * Draws onto a BufferedImage in place: a semi-transparent red frame along its edges, then, if
 * setInfo was called first, a solid red box with the text in white at the top-left. Both steps
 * share one Graphics taken from the image, which is disposed at the end.
 */
package onyx.file;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

public class ImageInfoDrawer {

	private static final int LINE_WIDTH = 5;
	private static final Color BORDER_COLOR = new Color(255, 0, 0, 60);
	private static final Color TEXT_BG_COLOR = new Color(255, 0, 0, 255);
	private static final Color TEXT_COLOR = new Color(255, 255, 255, 255);

	private BufferedImage image;
	private String info;

	public ImageInfoDrawer(BufferedImage image) {
		this.image = image;
	}

	public void drawInfo() {
		Graphics gr = this.image.getGraphics();
		Graphics2D gr2 = gr instanceof Graphics2D ? (Graphics2D) gr : null;

		drawBorder(gr, gr2);
		// The label is drawn after the border so that it covers the frame's top-left corner.
		drawInfo(gr, gr2);
		gr.dispose();
	}

	public ImageInfoDrawer setInfo(String info) {
		this.info = info;
		return this;
	}

	private void drawInfo(Graphics gr, Graphics2D gr2) {
		if (this.info != null) {
			// Get string size in pixels
			Rectangle2D bounds = gr.getFontMetrics().getStringBounds(this.info, gr);
			// Integer division gives 2 pixels of padding around the text.
			int border = LINE_WIDTH / 2;

			// Draw
			gr.setColor(TEXT_BG_COLOR);
			int x = 0, y = 0;

			gr.fillRect(x, y, (int) bounds.getWidth() + 2 * border, (int) bounds.getHeight() + 2 * border);
			gr.setColor(TEXT_COLOR);
			// drawString takes a baseline, so adding the ascent keeps the glyphs inside the padded
			// box.
			gr.drawString(this.info, x + border, y + border + gr.getFontMetrics().getAscent());
		}
	}

	private void drawBorder(Graphics gr, Graphics2D gr2) {
		// The stroke is centred on the path, so insetting by 2 keeps the 5-pixel line inside a
		// 256-pixel image (rectangle from 2 to 254).
		int offset = LINE_WIDTH / 2;

		if (gr2 != null) {
			gr2.setStroke(new BasicStroke(LINE_WIDTH));
		}

		gr.setColor(BORDER_COLOR);
		gr.drawRect(offset, offset, this.image.getWidth() - 2 * offset, this.image.getHeight() - 2 * offset);
	}
}
