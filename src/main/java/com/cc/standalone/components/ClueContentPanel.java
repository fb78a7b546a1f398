/*
 * Lays out and draws one clue list as a scrollable panel. Each clue gets a text label with a
 * number column, plus a URL label on its right, and the rows are stacked top to bottom.
 * createLabels runs at creation and again on every resize with a positive size, recomputing
 * positions and the preferred height. Each paint recolours the labels from the clue block's
 * selection and the grid state. Mouse handlers select clues, open URLs, show status text and
 * scroll by drag or wheel, and as a grid observer the panel scrolls to the affected clue and
 * repaints.
 */
package com.cc.standalone.components;

import com.cc.clue.Clue;
import com.cc.clue.ClueBlock;
import com.cc.clue.ClueViewSettings;
import com.cc.clue.HtmlSnippet;
import com.cc.clue.HtmlSnippet.Partition;
import com.cc.domain.AppletSettings;
import com.cc.event.PuzzleObserver;
import com.cc.event.PuzzleSubject;
import com.cc.grid.Grid;
import com.cc.grid.GridEvent;
import com.cc.gui.HtmlSnippetLabel2;
import com.cc.gui.PuzzleEventDispatcher;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * The content panel containing the clues - provides the scrollable content
 */
public class ClueContentPanel extends JPanel implements PuzzleObserver, Scrollable {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Left margin in pixels before each clue label; it is also taken off the available width.
	 */
	private static final int CLUES_INDENT = 2;
	
	/**
	 * Taken from settings.clues; index i here matches index i in labelsForClues and labelsForUrls.
	 */
	private final transient Clue[] clues;
	private final transient ClueViewSettings settings;
	/**
	 * Rebuilt by createLabels; the bounds set there are used both for painting and for mouse hit
	 * testing.
	 */
	private transient HtmlSnippetLabel2[] labelsForClues;
	private transient HtmlSnippetLabel2[] labelsForUrls;
	private final transient ClueBlock clueBlock;
	private final transient Grid grid;
	private final transient AppletSettings appletSettings;
	private final transient PuzzleEventDispatcher eventDispatcher;
	
	// Drag scrolling variables
	private Point lastDragPoint;
	/**
	 * Set by the first drag event of a gesture and cleared on release; lastDragPoint keeps the
	 * previous drag position so each event scrolls by the difference.
	 */
	private boolean isDragging = false;
	
	private ClueContentPanel(
			PuzzleEventDispatcher eventDispatcher,
			AppletSettings appletSettings,
			ClueViewSettings settings, 
			Grid grid,
			ClueBlock clueBlock) {
		this.grid = grid;
		this.clueBlock = clueBlock;
		this.settings=settings;
		clues=settings.clues;
		this.appletSettings = appletSettings;
		this.eventDispatcher = eventDispatcher;
	}

	/**
	 * Labels are built here using the settings width fallback, because the panel has no size yet.
	 * The panel registers with the grid only after that, so grid updates always find labels in
	 * place.
	 */
	public static ClueContentPanel create(
			PuzzleEventDispatcher eventDispatcher,
			AppletSettings appletSettings, ClueViewSettings settings,
			Grid grid, ClueBlock clueBlock) {
		final ClueContentPanel panel = new ClueContentPanel(eventDispatcher,
				appletSettings, 
				settings, grid, clueBlock);
		panel.addMouseListener(new MouseAdapter() {
			@Override
	        public void mousePressed(MouseEvent e) {
	            panel.handleMousePressed(e);
	        }
			
			@Override
			public void mouseExited(MouseEvent e) {
				// Leaving the panel clears any URL shown in the status by handleMouseMoved.
				if(eventDispatcher!=null)eventDispatcher.showStatus("");
			}
			
			@Override
			public void mouseReleased(MouseEvent e) {
				panel.handleMouseReleased(e);
			}
			
		});
		panel.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				panel.handleMouseMoved(e);
			}
			
			@Override
			public void mouseDragged(MouseEvent e) {
				panel.handleMouseDragged(e);
			}
		});
		
		// Add mouse wheel scroll support
		panel.addMouseWheelListener(new MouseWheelListener() {
			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				panel.handleMouseWheelMoved(e);
			}
		});
		
		panel.createLabels();
		grid.addObserver(panel);

		return panel;
	}

	private void createLabels() {
		// Before layout the width is 0, so the configured clue view width is used instead; for
		// example ClueViewWidth 200 gives 198.
		int clueWidth = getWidth()-CLUES_INDENT;
		if(clueWidth<=0)clueWidth=appletSettings.ClueViewWidth-CLUES_INDENT;

		labelsForClues = new HtmlSnippetLabel2[clues.length];
		labelsForUrls = new HtmlSnippetLabel2[clues.length];
		int maxUrlWidth=0;
		
		String numSep = appletSettings.clueNumberPeriod? ". ": " ";  
		for(int i=0; i<clues.length; i++) {
			// The number text is empty when the clue has no number or numbers are hidden, which
			// leaves the number column blank.
			Partition number = new Partition(
					clues[i].number.length()>0 && !settings.hideNumbers? clues[i].number+numSep: "", 
							appletSettings.clueBoldNumbers, false, Partition.PLAIN_TEXT);
			labelsForClues[i] = new HtmlSnippetLabel2(clues[i].question, appletSettings.ClueFont, clueWidth, true, this);

			// A trailing space is added unless numbers are hidden. With right alignment it is
			// added only when the text is longer than the separator plus one character: with ". ",
			// "5. " (3 chars) stays as is and "12. " (4) is padded.
			if((!appletSettings.clueRightAlign || number.getText().length()>numSep.length()+1) && !settings.hideNumbers)
				number.setText(number.getText()+" ");  

			labelsForClues[i].setLeftColumn(number, appletSettings.clueRightAlign);
			
			// Every clue gets a URL label, a single space when it has no URL, so each row has both
			// columns; the widest label sets maxUrlWidth, the URL column width.
			HtmlSnippet urlSnippet = new HtmlSnippet(new Partition[]{
				new Partition(clues[i].isUrlSpecified()? appletSettings.clueUrlText: " ", true, false, Partition.PLAIN_TEXT)
			});
			labelsForUrls[i] = new HtmlSnippetLabel2(urlSnippet, appletSettings.ClueFont, clueWidth, true, this);
			labelsForUrls[i].setForeground(appletSettings.clueUrlColor);
			labelsForUrls[i].setEachPartNewLine(true);
			maxUrlWidth = Math.max(labelsForUrls[i].getPreferredSize().width, maxUrlWidth);
		}
		
		// Clue text gets whatever width remains after the URL column.
		int clueLabelWidth = clueWidth-maxUrlWidth;
		int numberIndent = 0;
		if(appletSettings.cluesIndentAlign && clues.length > 0) {
			// A two-digit bold sample number sets the number column width, measured with the
			// first clue's label; an empty clue list needs no indent.
			Partition sampleNumber = new Partition("99"+numSep, true, false, Partition.PLAIN_TEXT);
			numberIndent = labelsForClues[0].getPartitionWidth(sampleNumber);
		}
		
		// Calculate total height while positioning labels
		int y = 0;
		// Second pass, now that the URL column width is known: each label is narrowed, its wrapped
		// height is measured, and rows stack by accumulating y, so the final y is the total
		// content height.
		for(int i=0; i<labelsForClues.length; i++) {
			labelsForClues[i].setMaxWidth(clueLabelWidth);
			labelsForClues[i].setLeftColumnSpace(numberIndent);
			int h = labelsForClues[i].getPreferredSize().height;
			
			// Position labels at their final locations for Graphics2D rendering
			labelsForClues[i].setBounds((float) CLUES_INDENT, y, clueLabelWidth, h);
			if(labelsForUrls[i]!=null)labelsForUrls[i].setBounds(CLUES_INDENT+clueLabelWidth, y, maxUrlWidth, h);
			
			y += h;
		}
		
		// Set preferred size for scrolling
		setPreferredSize(new Dimension(clueWidth + CLUES_INDENT, y));
	}

	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2d = (Graphics2D) g;
		
		// Colours are recomputed on every paint rather than stored, so any repaint reflects the
		// current selection and grid state.
		updateClueColors();
		
		// Render all labels at their stored bounds
		for (int i = 0; i < clues.length; i++) {
			if (labelsForClues[i] != null) {
				Rectangle b = labelsForClues[i].getIntBounds();
				labelsForClues[i].paint(g2d, b.x, b.y, b.width, b.height);
			}
			if (labelsForUrls[i] != null) {
				Rectangle b = labelsForUrls[i].getIntBounds();
				labelsForUrls[i].paint(g2d, b.x, b.y, b.width, b.height);
			}
		}
	}
	
	private void updateClueColors() {
		Clue selClue = getSelClue();
		
		// Colours come from the current look and feel; without an accent colour a fixed blue is
		// used, and in a dark theme the accent is brightened.
		Color defaultColor = UIManager.getColor("Label.foreground");
        
		Color selectionColor = UIManager.getColor("Component.accentColor");

        if (selectionColor == null) {
        	selectionColor = new Color(0, 120, 215);
        } else if (UIManager.getBoolean("dark")) {
            selectionColor = selectionColor.brighter();
        }
		Color solvedColor = Color.gray;
		
		for(int i=0; i<clues.length; i++) {
			HtmlSnippetLabel2 lab = labelsForClues[i];
			
			// Set Border
			if(clues[i]==selClue) {
				lab.setBorderColor(selectionColor);
			} else {
				lab.setBorderColor(null);	
			}
			
			// In a crossword, the clue whose word holds the cursor uses the selection colour and
			// firmly filled words turn grey, both only while a clue is selected; in a word search,
			// clues whose word is not hidden are highlighted.
			if(!grid.wordSearch) {
				if(clues[i].isSquareBelong(grid.getCursorOwner()) && selClue!=null)
					lab.setForeground(selectionColor); 
				else if(clues[i].getWordId()!=null && grid.findWord(clues[i].getWordId()).isFirmFilled() && selClue!=null)
					lab.setForeground(solvedColor);
				else 
					lab.setForeground(defaultColor);
			} else {
				if(clues[i].getWordId()!=null && !grid.findWord(clues[i].getWordId()).isHidden())
					lab.setForeground(selectionColor); 
				else 
					lab.setForeground(defaultColor);
			}
		}
	}

	private void handleMousePressed(MouseEvent e) {
		Point p = e.getPoint();
		// The first row whose clue or URL bounds contain the click wins. Selecting also moves the
		// grid cursor to the clue's first empty square, except in word search. A click in the URL
		// column opens the URL whenever the clue has one, even with clue links off.
		for(int i=0; i<labelsForUrls.length; i++) {
			Rectangle labelBounds = labelsForClues[i].getIntBounds();
			Rectangle urlBounds = labelsForUrls[i]==null? new Rectangle(): labelsForUrls[i].getIntBounds();
			if(labelBounds.contains(p) || urlBounds.contains(p)) {
				if(!settings.noClueLinks()) {
					clueBlock.selectClue(clues[i]);
					if(!grid.wordSearch) {
						grid.setCursorOwner(clues[i].getFirstEmpty());
					}
				}
				
				// Handle URL clicks
				if(urlBounds.contains(p) && clues[i].isUrlSpecified()) {
					if(eventDispatcher!=null)eventDispatcher.showProcessedURL(clues[i].getUrl(), appletSettings.clueUrlTargetFrame, false, false);
				}
				break;
			}
		}
	}
	
	/**
	 * Hovering a URL label of a clue with a URL shows the URL as status and a hand cursor;
	 * anywhere else resets both.
	 */
	private void handleMouseMoved(MouseEvent e) {
		Point p = e.getPoint();
		for(int i=0; i<labelsForUrls.length; i++) {
			if(labelsForUrls[i] != null) {
				Rectangle b = labelsForUrls[i].getIntBounds();
				if(b.contains(p) && clues[i].isUrlSpecified()) {
					if(eventDispatcher!=null)eventDispatcher.showStatus(clues[i].getUrl());
					setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					return;
				}
			}
		}
		if(eventDispatcher!=null)eventDispatcher.showStatus("");
		setCursor(Cursor.getDefaultCursor());
	}
	
	private void handleMouseDragged(MouseEvent e) {
		Point currentPoint = e.getPoint();
		
		// The first drag event only records the start point; scrolling begins with the next event.
		if (!isDragging) {
			lastDragPoint = currentPoint;
			isDragging = true;
			setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
		} else {
			// Calculate the drag delta
			int deltaY = lastDragPoint.y - currentPoint.y;
			
			// Get the visible area
			Rectangle visibleRect = getVisibleRect();
			
			// Scroll the viewport
			visibleRect.y += deltaY;
			
			// Constrain scrolling
			if (visibleRect.y < 0) {
				visibleRect.y = 0;
			} else if (visibleRect.y + visibleRect.height > getHeight()) {
				// Example: panel height 1000 and view height 300, so y 750 is clamped to 700; a
				// view taller than the panel stays at 0.
				visibleRect.y = Math.max(0, getHeight() - visibleRect.height);
			}
			
			// Apply the scroll
			scrollRectToVisible(visibleRect);
			
			lastDragPoint = currentPoint;
		}
	}
	
	private void handleMouseWheelMoved(MouseWheelEvent e) {
		// Get the visible area
		Rectangle visibleRect = getVisibleRect();
		
		// Wheel units times the fixed 20-pixel unit increment: 3 units scroll 60 pixels, and
		// negative units scroll up.
		int scrollAmount = e.getUnitsToScroll() * getScrollableUnitIncrement(visibleRect, 1, 1);
		visibleRect.y += scrollAmount;
		
		// Constrain scrolling
		if (visibleRect.y < 0) {
			visibleRect.y = 0;
		} else if (visibleRect.y + visibleRect.height > getHeight()) {
			visibleRect.y = Math.max(0, getHeight() - visibleRect.height);
		}
		
		// Apply the scroll
		scrollRectToVisible(visibleRect);
	}
	
	private void handleMouseReleased(MouseEvent e) {
		// Ends the gesture so the next drag starts again from its own first point.
		if (isDragging) {
			isDragging = false;
			setCursor(Cursor.getDefaultCursor());
		}
	}
	
	/**
	 * Out-of-range indices, including the -1 that getSelectedClue returns, are ignored.
	 */
	public void scrollToClue(int clueIndex) {
		if (clueIndex >= 0 && clueIndex < labelsForClues.length) {
			Rectangle bounds = labelsForClues[clueIndex].getIntBounds();
			scrollRectToVisible(bounds);
		}
	}
	
	public Clue getSelClue() {
		// With clue links off no clue counts as selected, so painting draws no border and no
		// cursor highlight.
		return settings.noClueLinks()? null: clueBlock.getSelectedClue();
	}

	public Clue[] getClues(){
		return clues;
	}

	public ClueViewSettings getViewSettings(){
		return settings;
	}

	/**
	 * Compares by identity: true only when the clue block's selected clue is one of this panel's
	 * own Clue objects.
	 */
	public boolean isSelected() {
		for(int i=0; i<clues.length; i++) {
			if(clues[i]==clueBlock.getSelectedClue())
				return true;
		}
		return false;
	}

	/**
	 * Same identity search, giving the index in this list or -1.
	 */
	public int getSelectedClue() {
		for(int i=0; i<clues.length; i++) {
			if(clues[i]==clueBlock.getSelectedClue())
				return i;
		}
		return -1;
	}

	@Override
	public void update(PuzzleSubject subject, Object arg) {
		if(arg instanceof GridEvent) {
			GridEvent event = (GridEvent) arg;
			// A word search change only repaints. The other types may also scroll to the affected
			// clue, but only when clue links are enabled.
			if(event.eventType == GridEvent.WORD_SEARCH_CHANGED) {
				repaint();
			} else if(!settings.noClueLinks()) {
				int scrollIndex = indexOfClueToScroll(event);
				if(scrollIndex>-1) {
					scrollToClue(scrollIndex);
				}
				repaint();
			}
		}
	}

	private int indexOfClueToScroll(GridEvent event) {
		// An uncovered or newly selected word is matched by the event's word id to the clue's word
		// id. A cursor move finds the clue whose word contains the cursor square.
		if(event.eventType == GridEvent.WORD_UNCOVERED) {
			for(int i=0; i<clues.length; i++) {
				if(event.word.getId().equals(clues[i].getWordId()))
					return i;
			}
		} else if(event.eventType == GridEvent.CURSOR_MOVED) {
			for(int i=0; i<clues.length; i++) {
				// Clues without a word id are skipped before the grid is asked for their word.
				if(clues[i].getWordId() != null && grid.findWord(clues[i].getWordId()).belongs(grid.getCursorOwner()))
					return i;
			}
		} else if(event.eventType == GridEvent.NEW_WORD_SELECTED) {
			for(int i=0; i<clues.length; i++)
				if(event.word.getId().equals(clues[i].getWordId()))
					return i;
		}
		return -1;
	}

	@Override
	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		// Zero-sized bounds skip the rebuild; any other resize rewraps every label to the new
		// width and recomputes the preferred height.
		if(width>0 && height>0)
			createLabels();
	}

	// Scrollable implementation

	@Override
	public Dimension getPreferredScrollableViewportSize() {
		// The viewport asks for the full content size; the enclosing layout decides how much of it
		// is visible.
		return getPreferredSize();
	}

	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		// A fixed 20 pixels, the same step used by the wheel handler and set on the scroll bar by
		// ClueView.
		return 20;
	}

	@Override
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		// One block scrolls a whole visible page in the given direction.
		return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
	}

	@Override
	public boolean getScrollableTracksViewportWidth() {
		// The viewport sets the panel's width, which goes through setBounds and relays out the
		// labels, so there is never horizontal scrolling.
		return true;
	}

	@Override
	public boolean getScrollableTracksViewportHeight() {
		// Height is not tracked, so content taller than the viewport scrolls vertically.
		return false;
	}
}
