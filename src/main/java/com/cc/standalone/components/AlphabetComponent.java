/*
 * A Swing panel that hands its painting, preferred size and mouse input to an
 * AlphabetComponentImpl built from the grid, this panel and the parent frame's event dispatcher.
 */
package com.cc.standalone.components;

import com.cc.grid.Grid;
import com.cc.gui.AlphabetComponentImpl;
import com.cc.standalone.PuzzleFrame;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

public class AlphabetComponent extends JPanel {
	private static final long serialVersionUID = 1L;
	
	private transient AlphabetComponentImpl impl;
	
	private AlphabetComponent() {}
	
	public static AlphabetComponent create(Grid grid,
			PuzzleFrame parentPuzzleFrame) {
		final AlphabetComponent component = new AlphabetComponent();
		final AlphabetComponentImpl implementation = 
				AlphabetComponentImpl.create(grid, component, parentPuzzleFrame.getDispatcher());
		// The impl must be set before the panel is shown, because paint and getPreferredSize call
		// it with no null check; the private constructor forces creation through this method.
		component.impl = implementation;
		component.addMouseListener(implementation);
		
		return component;
	}
	
	@Override
	public void paint(Graphics g) {
		super.paint(g);
		impl.paint(g);
	}
	
	@Override
	public Dimension getPreferredSize() {
		return impl.getPreferredSize();
	}
}
