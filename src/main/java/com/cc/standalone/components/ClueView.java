/*
 * Builds one clue list pane: an optional title panel on top and a ClueContentPanel inside a
 * vertical-only scroll pane below. Queries about clues and selection, and scroll requests, are
 * forwarded to the content panel.
 */
package com.cc.standalone.components;

import com.cc.clue.Clue;
import com.cc.clue.ClueBlock;
import com.cc.clue.ClueViewSettings;
import com.cc.domain.AppletSettings;
import com.cc.grid.Grid;
import com.cc.standalone.PuzzleFrame;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ClueView extends JPanel {

	private static final long serialVersionUID = 1L;
	private transient AppletSettings appletSettings;
	private transient ClueContentPanel contentPanel;
	private transient TitlePanel titlePanel;
	private transient JScrollPane scrollPane;
	
	private ClueView() {
		setLayout(new BorderLayout(0, 0));
	}
	
	public static ClueView create(
			AppletSettings appletSettings,
			ClueViewSettings settings, PuzzleFrame frame,
			Grid grid, ClueBlock clueBlock) {
		final ClueView view = new ClueView();
		view.appletSettings = appletSettings;
		
		// The title panel is added only for a non-empty title, so a missing or blank title leaves
		// no header space.
		if(settings.title!=null && settings.title.toPlainText().length()>0) {
			view.titlePanel = TitlePanel.create(appletSettings, settings);
			view.add(view.titlePanel, BorderLayout.NORTH);
		}
		
		view.contentPanel = ClueContentPanel.create(frame.getDispatcher(), 
				appletSettings, 
				settings, grid, clueBlock);
		
		// Horizontal scrolling is off because the content panel tracks the viewport width and
		// rewraps its labels; the 20-pixel unit matches the content panel's unit increment.
		view.scrollPane = new JScrollPane(view.contentPanel);
		view.scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		view.scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		view.scrollPane.setBorder(BorderFactory.createEmptyBorder());
		view.scrollPane.getVerticalScrollBar().setUnitIncrement(20);
		view.add(view.scrollPane, BorderLayout.CENTER);
		
		return view;
	}

	@Override
	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
	}
	
	@Override
	public Dimension getPreferredSize() {
		// Width comes from the settings; the height is a fixed default of 100, while the clues
		// scroll inside the scroll pane.
		return new Dimension(appletSettings.ClueViewWidth, 100); // Default height
	}
	
	public Clue[] getClues() {
		return contentPanel.getClues();
	}

	public int getSelectedClue() {
		return contentPanel.getSelectedClue();
	}

	public ClueViewSettings getViewSettings() {
		return contentPanel.getViewSettings();
	}

	public boolean isSelected() {
		return contentPanel.isSelected();
	}

	public void scrollToClue(int clueIndex) {
		contentPanel.scrollToClue(clueIndex);
	}
}
