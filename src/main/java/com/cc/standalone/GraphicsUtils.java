package com.cc.standalone;

import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

/**
 * Drawing with float coordinates, and the line width that keeps grid lines sharp on the
 * display's scale factor.
 */
public class GraphicsUtils {

	/** Width of a grid line in user space; lines of this width cover whole device pixels. */
	public static float scale = 1f;

	public static void setScale(float newScale) {
		scale = newScale;
	}

	/**
	 * @return the factor by which the default screen scales user space, 1 without a screen
	 */
	public static double getDisplayScaleFactor() {
		// A headless environment has no screen device, and asking for one there throws
		// HeadlessException.
		if (GraphicsEnvironment.isHeadless())
			return 1;
		// Only the horizontal factor is read, so both axes are taken to scale alike.
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration()
				.getDefaultTransform().getScaleX();
	}

	/**
	 * A line width in user space that covers a whole number of device pixels, at least one: at a
	 * factor of 1.5 a line is 2 device pixels, so 1.33 in user space.
	 */
	public static float calculateOptimalScale() {
		double factor = getDisplayScaleFactor();
		// At 1.25 a line rounds to 1 device pixel, which is 0.8 in user space. At 2 it is 2 device
		// pixels, 1 in user space. Below 0.5 it stays at 1 device pixel.
		return (float) (Math.max(1, Math.round(factor)) / factor);
	}

	/**
	 * Rounds a cell size so that a cell covers a whole number of device pixels.
	 */
	public static float adjustCellSizeForIntegerPixels(float cellSize) {
		double factor = getDisplayScaleFactor();
		// A size of 21 at factor 1.5 gives 31.5 device pixels, rounded to 32, so about 21.33. A
		// size of 20 gives 30 and stays 20.
		return (float) (Math.max(1, Math.round(cellSize * factor)) / factor);
	}

	/** Straight edges without blending, so lines and fills meet without seams; smooth text. */
	public static void configureForGridRendering(Graphics2D g) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		// Pure stroke control leaves line geometry at its float positions, so lines meet fills
		// drawn at the same coordinates.
		g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
	}

	/** Blended edges for circles and arcs. */
	public static void configureForCurves(Graphics2D g) {
		// Only antialiasing changes, and it stays on for this Graphics until it is set again.
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	}

	/** Exact glyph positions and the best quality, since a printer has no pixels to snap to. */
	public static void configureForPrinting(Graphics2D g) {
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
	}

	public static void drawLine(Graphics2D g, float x1, float y1, float x2, float y2) {
		g.draw(new Line2D.Float(x1, y1, x2, y2));
	}

	public static void drawArc(Graphics2D g, float x, float y, float width, float height, int startAngle,
			int arcAngle) {
		g.draw(new Arc2D.Float(x, y, width, height, startAngle, arcAngle, Arc2D.OPEN));
	}

	public static void fillRect(Graphics2D g, float x, float y, float width, float height) {
		g.fill(new Rectangle2D.Float(x, y, width, height));
	}

	public static void drawString(Graphics2D g, String s, float x, float y) {
		g.drawString(s, x, y);
	}
}
