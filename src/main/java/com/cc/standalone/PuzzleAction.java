package com.cc.standalone;

import java.awt.event.ActionEvent;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

/**
 * An action of the menus and the toolbar. By default it hands the number of its puzzle action
 * to the active puzzle, through the main window.
 */
public class PuzzleAction extends AbstractAction {
	private static final long serialVersionUID = 1L;

	/**
	 * @param name the menu text, also the tool tip since toolbar buttons show no text
	 * @param iconName the name of a PNG in the icons resources; null for no icon
	 */
	public PuzzleAction(String name, String iconName) {
		super(name);
		putValue(SHORT_DESCRIPTION, name);
		// getResource gives null for a missing PNG, which leaves the action without an icon.
		URL icon = iconName == null ? null : PuzzleAction.class.getResource("/icons/" + iconName + ".png");
		if (icon != null)
			putValue(SMALL_ICON, new ImageIcon(icon));
	}

	/**
	 * @return the CrosswordActions number that PuzzleFrameEventDispatcher acts on
	 */
	protected int getAppletAction() {
		// Subclasses return their own number; otherwise -1 is sent.
		return -1;
	}

	/**
	 * Sends getAppletAction() as the command, with this action as the source.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// The number travels as the action command text, for example "5" for action 5.
		Launcher.getMainWindow().dispatchPuzzleEvent(
				new ActionEvent(this, ActionEvent.ACTION_PERFORMED, String.valueOf(getAppletAction())));
	}
}
