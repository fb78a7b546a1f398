package com.cc.gui;

import com.cc.standalone.GraphicsUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * A 2-D canvas part, which is like a Java AWT component. This class
 * is useful for reusable gui parts that need to paint themselves, nested
 * either in a Component or in another CCCanvas.
 * 
 */
public abstract class CCCanvas {
    
    /**
     * The Component or CCCanvas that this canvas is drawn on.
     */
    protected Object parent;
	/**
	 * Position of this canvas in its parent's coordinates; children paint relative to (0,0).
	 */
	protected Rectangle2D.Float bounds = new Rectangle2D.Float( 0, 0, 0, 0);
	protected Color foreground = Color.black;
	protected Color backgroundColor = Color.white;
	
	
	/**
	 * valid is used by the renderer. Whenever 'paint' is called, valid is set to true.
     * 
	 */
	public boolean valid = false;
	/**
	 * Set by callers to ask for a pass that is skipped when nothing changed. It is always reset on
	 * the next paint call, so each request skips at most once.
	 */
	public boolean renderFastThisTime = false;

	/**
	 * @param parent
	 */
	public CCCanvas( Component parent)
	{
        // Colours are taken once from the parent at construction; later changes to the parent are
        // not copied over.
        this.parent = parent;
        backgroundColor = parent.getBackground();
        foreground = parent.getForeground();
	}

	public CCCanvas( CCCanvas parent)
	{
        this.parent = parent;
        backgroundColor = parent.getBackground();
        foreground = parent.getForeground();
	}

	/**
	 * Will run repaint with the bounds.
	 */
	protected void repaint() {
		repaint( 0,0,bounds.width, bounds.height);
	}
	
    /**
     * Used by subcomponents to tell parent they want to be repainted.
     * The area is translated by this canvas' bounds and passed on to the
     * parent.
     * 
     * @param x
     *            X-coordinate of the area that needs to be repainted.
     * @param y
     *            Y-coordinate of the area that needs to be repainted.
     * @param width
     *            Width of the area that needs to be repainted.
     * @param height
     *            Height of the area that needs to be repainted.
     */
	protected void repaint( float x, float y, float width, float height) {
		// Offsets the area by this canvas' position so the request climbs the chain in the
		// parent's coordinates until it reaches a real Component.
		float x1 = bounds.x + x;
		float y1 = bounds.y + y;
	    // Clearing valid makes the next paint draw in full even if renderFastThisTime is set.
	    valid = false;
	    if( parent instanceof Component) {
	    	Component co = (Component)parent;
	    	// Two pixels are added because the float-to-int casts truncate, and the area would
	    	// otherwise miss partly covered edge pixels.
	    	co.repaint( (int)x1, (int)y1, (int)(width + 2), (int)(height + 2)); // repaint the area that needs to be, if possible.
	    }
	    else {
	    	CCCanvas co = (CCCanvas)parent;
	    	co.repaint( x1,y1, width, height);
	    }
	}
	
    /**
     * Call this if you want to paint the object.  This performs checks that
     * are important for speeding up graphics repaint.
     * 
     * @param parentG2d Graphics context to draw on.
     * @param x
     *            local x-coord to paint on.
     * @param y
     *            local y-coord to paint on.
     * @param clipWidth 
     *            Not used.
     * @param clipHeight 
     *            Not used.
     */
	public void paint( Graphics2D parentG2d, float x, float y, float clipWidth, float clipHeight) {
        if( valid && renderFastThisTime) {
            renderFastThisTime = false;
            return; // already rendered; skip this pass.
        }
		// restore the original transform after painting.
    	AffineTransform originalTransform = parentG2d.getTransform();  
    	parentG2d.translate( x, y);
    	paint( parentG2d);
    	parentG2d.setTransform( originalTransform);
    	
	}
	
	/**
	 * This paints the component.
    * 
	 * @param g2d Graphics context to draw on.
	 */
	public void paint( Graphics2D g2d) {
        if( valid && renderFastThisTime) {
            renderFastThisTime = false;
            return; // already rendered; skip this pass.
        }
        // Marking valid before painting lets a repaint requested during painting clear it again.
        valid = true;
        renderFastThisTime = false;
        GraphicsUtils.configureForGridRendering(g2d);
        paintComponent( g2d);
	}

	/**
	 * You should override this, and not paint. This will be called by paint
     * anyway.
	 * 
	 * @param g2d Graphics2d context to draw on. All drawing should be relative to (0,0).
	 */
	protected abstract void paintComponent( Graphics2D g2d);

    /**
     * Gets the background color of this component.
     * @return this component's background color
     * @see #setBackground
     */
    public Color getBackground() {
        return backgroundColor;
    }

    /**
     * Sets the background color of this component.
     * @param c The color to become this component's color
     * @see #getBackground
     */
    public void setBackground(Color c) {
    	// Repaints only when the colour really changes, avoiding a repaint loop when set to the
    	// same value.
    	if( ! safeEquals( backgroundColor, c)) {
	        backgroundColor = c;
	        repaint();
    	}
    }

	public Rectangle2D.Float	getBounds()
	{
		// Returns the live rectangle, so changes by callers move the canvas without a repaint.
		return	bounds;
	}
	
	public Rectangle	getIntBounds()
	{
		// Truncates toward zero, so fractional bounds can lose up to a pixel on each side.
		return new Rectangle( (int)bounds.x, (int)bounds.y, (int)bounds.width, (int)bounds.height);
	}
	
	public	final void	setBounds(float x, float y, float width, float height)
	{
        bounds.setRect(x, y, width, height);
	}

    public void setBounds(Rectangle2D.Float bounds) {
        setBounds( bounds.x, bounds.y, bounds.width, bounds.height);
    }

    /**
     * Gets the foreground color of this component.
     * @return this component's foreground color
     * @see #setForeground
     */
    public Color getForeground() {
        return foreground;
    }

    /**
     * Sets the foreground color of this component.
     * @param c The color to become this component's foreground color
     * @see #getForeground
     */
    public void setForeground(Color c) {
    	if( !safeEquals( foreground, c)) {
	        foreground = c;
	        repaint();
    	}
    }
    
    /** safe means no exceptions thrown when we have null pointers. */
    private static boolean safeEquals( Object o1, Object o2) {
        if( o1 == null)
        	 return o2 == null;
        else
        	return o1.equals( o2);
    }

	public Point2D.Float	toLocalCoordinates(Point2D.Float pointInParentCoordinates) {
		return new Point2D.Float( pointInParentCoordinates.x - bounds.x, pointInParentCoordinates.y - bounds.y);
	}

	public Point2D.Float	toParentCoordinates(Point2D.Float pointInLocalCoordinates) {
		return new Point2D.Float( pointInLocalCoordinates.x + bounds.x, pointInLocalCoordinates.y + bounds.y);
	}
    
}
