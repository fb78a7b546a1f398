/*
 * Draws the puzzle's alphabet items in one row in the component's font, greys out each item that a
 * firm answer in a letter cell already holds, and turns a click into text input for the item under
 * the pointer. The create method registers the helper as a grid observer only for coded puzzles,
 * so only those repaint when an answer changes. paint, getPreferredSize and mouseClicked all step
 * through the same item widths plus the fixed spacing, so their layouts must stay in step.
 */
package com.cc.gui;

import com.cc.event.PuzzleObserver;
import com.cc.event.PuzzleSubject;
import com.cc.grid.Grid;
import com.cc.grid.GridEvent;
import com.cc.grid.GridUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * This is used to show the alphabet used by the puzzle, where used characters
 * are displayed in a different color.
 *
 */
public class AlphabetComponentImpl implements MouseListener, PuzzleObserver {
    private static final int ALPHABET_SPACING = 2; // spacing between alphabet letters.
    private Grid grid;
    private PuzzleEventDispatcher eventDispatcher;
    private Component component;
	private AlphabetComponentImpl( Grid grid, Component component, PuzzleEventDispatcher eventDispatcher) {
		this.grid = grid;
		this.component = component;
		this.eventDispatcher = eventDispatcher;
	}
	public static AlphabetComponentImpl create( Grid grid, Component component, PuzzleEventDispatcher eventDispatcher) {
		AlphabetComponentImpl impl = new AlphabetComponentImpl(grid, component, eventDispatcher);
		if( grid.Coded)
			grid.addObserver( impl);
		return impl;
	}
	
	public void paint( Graphics g) {
        g.setFont( component.getFont());
        GridUtils utils = new GridUtils( grid);
        int left = 0;
        String[] alphabet = grid.getAlphabetItems();
        for( int i=0; i<alphabet.length; i++) {
            String item = alphabet[ i];
            // Used items are drawn gray. In an uncoded puzzle isStringUsed reports nothing as
            // used, so every item keeps the foreground colour.
            g.setColor( ! utils.isStringUsed( item)
                            ? component.getForeground() : Color.gray);
            // Drawing at the ascent as the baseline puts the top of the text at y 0.
            g.drawString( item, left, g.getFontMetrics().getAscent());
            
            left += g.getFontMetrics().stringWidth( item) + ALPHABET_SPACING;
        }
	}
	
    public Dimension getPreferredSize() {
        FontMetrics fm = component
                .getFontMetrics( component.getFont());
        int width = 0;
        String[] alphabet = grid.getAlphabetItems();
        for( int i=0; i<alphabet.length; i++) {
        	String item = alphabet[ i];
            width += fm.stringWidth( item);
            // The spacing goes only between items, so two 8-pixel items give 8+2+8=18, with no gap
            // at the end.
            if( i+1 < alphabet.length)
            	width += ALPHABET_SPACING;
        }

        int height = fm.getHeight();
        return new Dimension( width, height);
    }
    
	public void mouseClicked(MouseEvent event) {
        FontMetrics fm = component.getFontMetrics( component.getFont());
        int x = event.getX();
        String[] alphabet = grid.getAlphabetItems();
        if( alphabet.length == 0)
        	return;
        int left = 0;
        for( int i=0; i<alphabet.length; i++) {
            String item = alphabet[ i];
            int width = fm.stringWidth( item);
            // Each item's hit area includes the gap after it. With 8-pixel items, a click at x=9
            // meets left=10 after the first item, so the first item is chosen.
            left += width + ALPHABET_SPACING;
            if( x < (left)) {
                eventDispatcher.inputText( item);
                return;
            }
        }
        // clicks past the end select the last letter.
        eventDispatcher.inputText( alphabet[ alphabet.length - 1]);
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}
	
	public void update( PuzzleSubject subject, Object arg) {
		// The cast relies on every notification argument being a GridEvent.
		GridEvent event = (GridEvent)arg;
		// Only a changed answer triggers a repaint; other grid events leave the alphabet as it is.
		if( event.eventType == GridEvent.ANSWER_CHANGED)
			component.repaint();
	}
}
