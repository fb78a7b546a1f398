package com.cc.standalone.components;

import com.cc.clue.ClueBlock;
import com.cc.domain.AppletSettings;
import com.cc.grid.Cell;
import com.cc.grid.Grid;
import com.cc.gui.CellComponent;
import com.cc.gui.PuzzleGridPanel;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

/**
 * A class extending JPanel to display and maintain a crossword grid. 
 * 
 */
public class GridPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * All grid state and behaviour lives in impl; this panel only forwards calls to it. Transient,
	 * so it is not serialized.
	 */
	public transient PuzzleGridPanel impl; 
	
	private GridPanel() {
    	// Setting a non-null tooltip registers the panel with the tooltip manager, so
    	// getToolTipText(MouseEvent) gets called.
    	setToolTipText("");

	}

	public static GridPanel create(Grid grid, ClueBlock clueBlock, AppletSettings appletSettings, boolean keywordMode) {

		return create(grid, clueBlock, appletSettings, keywordMode, false);
	}

	public static GridPanel create(Grid grid, ClueBlock clueBlock, AppletSettings appletSettings, boolean keywordMode, boolean forPopup) {
		
		GridPanel instance = new GridPanel();
    	// impl is created after the panel because it receives the panel itself.
    	instance.impl = PuzzleGridPanel.create(instance, grid, clueBlock, appletSettings, keywordMode, forPopup, grid.cellSize);
		instance.setBackground(grid.background);
		return instance;
	}

    public Dimension getPreferredSize() {

		return impl.getPreferredSize();
	}
	
	@Override
	public String getToolTipText(MouseEvent e) {
    	Cell cell = impl.cellAt(e);
    	if (cell == null) return null;
    	String answer = cell.getAnswer();
    	// Answers of one letter or none give no tooltip.
    	if (answer == null || answer.length() <= 1) return null;
    	
    	return answer;
	}

     /**
     * Returns the letter font size.
     */
    public int getLetterFontSize() {
        return impl.getLetterFontSize();
    }

	@Override
	public void printComponent(final Graphics g) {
		
		// isPrinting is set only for the duration of the paint and is reset even if painting
		// throws.
		try {
			impl.isPrinting = true;
			paintComponent(g);
		}
		finally {
			impl.isPrinting = false;
		}
	}

    @Override
	public void paintComponent(final Graphics g) {

		Graphics2D g2d = (Graphics2D)g;
		//First paint a background, that might be bigger than our actual grid. This only happens if this is a keyword-type puzzle; otherwise, paint the panel's parent background color
		if (impl.keywordMode) g2d.setColor(impl.grid.gridLineColor);
		else g2d.setColor(getParent().getBackground());
		g2d.fillRect(0, 0, getWidth(), getHeight());
		impl.paintGrid(g2d);
	}

	public void onKeyTyped(char keyChar) {
        impl.onKeyTyped(keyChar);
    }

	public boolean onKeyPressed(KeyEvent ke) {
		return impl.onKeyPressed(ke);
	}

    /** If the mouse was released over a square, update our current cell location
     * @param cc The square under the mouse
     */
    public void onMouseUp(CellComponent cc) {
    	impl.onMouseUp(cc);
    }
    
    public void revealWord() {
		impl.revealWord();
	}

	public void revealLetter() {
    	impl.revealLetter();
    }

	public void showSolution() {
		impl.showSolution();
	}

	public void check() {
		impl.check();
		// Repaints here because check may change what cells display.
		repaint();
	}

	public void revert() {
		impl.revert();
	}

	public void inputChar(char a) {
		impl.inputChar(a);
	}

	public void switchPencilMode(boolean selected) {
		impl.switchPencilMode(selected);
	}

}
