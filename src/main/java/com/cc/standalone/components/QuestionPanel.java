/*
 * Shows the currently selected clue as one painted HTML label across the panel. create stores the
 * grid and clue block, then moves the label setup, the sizing and the registration as a grid
 * observer onto the event thread. After that, each grid notification calls update, which rebuilds
 * the label only when the clue block's selected clue has changed. paintComponent then draws the
 * label inset by PADDING on each side.
 */
package com.cc.standalone.components;

import com.cc.clue.Clue;
import com.cc.clue.ClueBlock;
import com.cc.clue.HtmlSnippet;
import com.cc.event.PuzzleObserver;
import com.cc.event.PuzzleSubject;
import com.cc.grid.Grid;
import com.cc.gui.HtmlSnippetLabel2;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

/**
 * A panel displaying the currently selected clue
 * 
 */
public class QuestionPanel extends JPanel implements PuzzleObserver {
	private static final long serialVersionUID = 1L;
	private transient Grid grid;
	private transient ClueBlock clueBlock;

	private transient Clue selectedClue = null;
	private transient HtmlSnippetLabel2 label;
	private transient Font defaultFont;
    private static final int PADDING = 4;

    private QuestionPanel() {
	}

    public static QuestionPanel create(Grid grid, ClueBlock clueBlock) {

    	QuestionPanel instance = new QuestionPanel();
    	instance.grid = grid;
		instance.clueBlock = clueBlock;
		
		Font font = new Font("SansSerif", Font.PLAIN, 16);
		instance.defaultFont = font;
		instance.setFont(font);

		instance.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));

		
		SwingUtilities.invokeLater(()-> {
			// An update that ran first has already built the label for the selected clue.
			if (instance.label == null)
				instance.createEmptyLabel();
			//Size ourselves to the height we need. Allow for a margin of at least 1pt top and bottom
			instance.setPreferredSize(new Dimension(0, instance.getFontMetrics(instance.getFont()).getHeight() * 4/3));
			grid.addObserver(instance);
		});
		
    	return instance;
    }

	private void createEmptyLabel() {
		label = new HtmlSnippetLabel2(
    			new HtmlSnippet("  "),
    			this, getWidth() - PADDING * 2, // w
    			false);
	}
    
	@Override
	public void update(PuzzleSubject subject, Object arg) 
	{
		// Compares by identity, so the same Clue object selected again causes no rebuild; subject
		// and arg are unused, which lets refreshDisplay pass null.
		if (selectedClue == clueBlock.getSelectedClue()) return; // selection unchanged
        selectedClue = clueBlock.getSelectedClue();
        if (selectedClue != null) {
        	// Label width is the panel width minus 4 pixels on each side, so a 300-pixel panel
        	// gives 292.
        	label = new HtmlSnippetLabel2(getStatusSnippet(selectedClue),
        			getStatusFont(selectedClue),
        			getWidth() - PADDING * 2, // w
        			true, this);
        }
        else {
        	createEmptyLabel();
        }
        label.setBounds(PADDING,
        		0,
        		getWidth() - PADDING * 2, // w
        		getHeight());
 		this.repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
        super.paintComponent(g);
		if (label != null) label.paint((Graphics2D)g, PADDING, 0, getWidth() - PADDING * 2, getHeight());
	}

    /** Update the status bar */
    public void refreshDisplay() {
		selectedClue = null; // forces a rebuild of the label
    	update(null, null);
	}
    
    static HtmlSnippet getStatusSnippet(Clue currentClue) {
    	
    	// In-cell clues are flattened to one line: the two-character text \n, carriage returns and
    	// line feeds each become a space, so A\nB reads A B.
    	if (currentClue == null || currentClue.question == null) return new HtmlSnippet("  ");
    	// A clue with no inCell keeps its question snippet unchanged.
    	if (currentClue.inCell == null) return (currentClue.question);
    	
    	// Remove newlines. We want a single line.
		String text = currentClue.question.toPlainText()
				.replace("\\n", " ")
				.replace('\r', ' ')
				.replace('\n', ' ');
		return new HtmlSnippet(text);
    }
    
    private Font getStatusFont(Clue currentClue) {
    	
    	// In-cell clues borrow the family and style of the grid's clue-square font but keep the
    	// default size of 16.
    	if (currentClue != null && currentClue.inCell != null && grid != null && grid.clueSquareFont != null) {
    		return new Font(grid.clueSquareFont.getName(), grid.clueSquareFont.getStyle(), defaultFont.getSize());
    	}
    	return defaultFont;
	}
}
