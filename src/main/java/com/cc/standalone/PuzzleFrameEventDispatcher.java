package com.cc.standalone;

import com.cc.domain.AppletSettings;
import com.cc.domain.CrosswordActions;
import com.cc.event.PuzzleSubject;
import com.cc.grid.Cell;
import com.cc.grid.Grid;
import com.cc.grid.GridEvent;
import com.cc.gui.CellComponent;
import com.cc.gui.PuzzleEventDispatcher;
import com.cc.gui.PuzzleGridPanel;
import com.cc.standalone.components.ClueView;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.util.List;

import javax.swing.Action;

/**
 * EventDispatcher for use by a PuzzleFrame.
 */
public class PuzzleFrameEventDispatcher extends PuzzleEventDispatcher
{
	private int cheatCount = 0;
	private final PuzzleFrame puzzleFrame;
	private final AppletSettings appletSettings;
	private final Grid grid;

	/**
	 * The constructor is private so that create() can register the dispatcher as a grid observer
	 * only after it is fully built.
	 */
	private PuzzleFrameEventDispatcher(
		PuzzleFrame puzzleFrame, Grid grid, AppletSettings appletSettings, ClueView[] clueViews)
	{
		super(clueViews);

		this.puzzleFrame = puzzleFrame;
		this.grid = grid;
		this.appletSettings = appletSettings;
	}

	public static PuzzleFrameEventDispatcher create(
		PuzzleFrame puzzleFrame, Grid grid, AppletSettings appletSettings, ClueView[] clueViews)
	{
		PuzzleFrameEventDispatcher dispatcher = new PuzzleFrameEventDispatcher(
			puzzleFrame, grid, appletSettings, clueViews);

		// Without this registration update() is never called, so word selection, pencil state and
		// completion would not reach the frame.
		grid.addObserver(dispatcher);

		return dispatcher;
	}

	@Override
	protected PuzzleGridPanel getPuzzleGridPanel()
	{
		return puzzleFrame.getGridPanel().impl;
	}

	@Override
	protected void startTimer()
	{
	}

	@Override
	public void update(PuzzleSubject subject, Object arg)
	{
		GridEvent event = (GridEvent) arg;
		// A new word selection drives two independent reactions: scrolling the word into view here, and
		// leaving pencil mode below.
		if (event.eventType == GridEvent.NEW_WORD_SELECTED && !grid.wordSearch)
		{
			// Scroll as many cells of the word as possible into view.
			Rectangle wordBounds = new Rectangle();
			List<Cell> cells = event.word.getCells();
			for (int i = 0; i < cells.size(); i++)
			{
				CellComponent cc =
					getPuzzleGridPanel().getCellComponent(cells.get(i));
				if (cc != null)
				{
					// The first cell with a component seeds the rectangle and later cells grow it.
					if (wordBounds.isEmpty())
					{
						wordBounds.setBounds(cc.getIntBounds());
					}
					else
					{
						wordBounds.add(cc.getIntBounds());
					}
				}
			}
			puzzleFrame.getGridPanel().scrollRectToVisible(wordBounds);
		}

		// If the pencil was used, stop showing the grid
		// as being in pencil mode.
		if (event.eventType == GridEvent.NEW_WORD_SELECTED && grid.pencilUsed)
		{
			setPencilMode(false);
		}
		else if (event.eventType == GridEvent.MULTI_LETTER_MODE_CHANGED)
		{
			// Update the multi-letter cell mode button
			// to reflect the current PuzzleGridPanel setting.
			MainFrame.rebusButton.setSelected(
				puzzleFrame.getPuzzleGridPanel().getMultiLetterMode());
		}

		// A correct completion always completes the puzzle; a plain completion also counts only when
		// CompleteOnlyIfCorrect is off.
		boolean done = event.eventType == GridEvent.PUZZLE_CORRECTLY_COMPLETED;
		if (!appletSettings.CompleteOnlyIfCorrect)
			done |= (event.eventType == GridEvent.PUZZLE_COMPLETED);

		if (done)
			puzzleFrame.puzzleCompleted();
	}

	@Override
	public void actionPerformed(ActionEvent ae)
	{
		if (puzzleFrame.getGridPanel() == null)
		{
			return;
		}
		String s = ae.getActionCommand();
		try
		{
			// Integer.decode also accepts hex and octal forms, so "0x7" reaches the pencil case. A
			// non-numeric command throws and is only printed, and unknown numbers do nothing.
			int command = Integer.decode(s);
			switch (command)
			{
				case CrosswordActions.REVEAL_ACTION:
					RevealClick((Action) ae.getSource());
					break;
				case CrosswordActions.SUBMIT_ACTION:
					puzzleFrame.SubmitClick();
					break;
				case CrosswordActions.CHECK_ACTION:
					puzzleFrame.CheckClick();
					break;
				case CrosswordActions.SOLUTION_ACTION:
					puzzleFrame.SolutionClick();
					break;
				case CrosswordActions.REVERT_ACTION:
					puzzleFrame.RevertClick();
					break;
				case CrosswordActions.REVEAL_LETTER_ACTION:
					RevealLetterClick((Action) ae.getSource());
					break;
				case CrosswordActions.PENCIL_ACTION:
					pencilClick(ae.getSource());
					break;
				case CrosswordActions.SAVE_ACTION:
					puzzleFrame.SaveClick(false);
					break;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void pencilClick(Object source)
	{
		// Toggle pencil mode; setPencilMode keeps the button
		// and menu item synchronized.
		setPencilMode(!grid.isPencilMode());
	}

	private void setPencilMode(boolean pencilMode)
	{
		grid.setPencilMode(pencilMode);
		MainFrame.pencilButton.setSelected(pencilMode);
		MainFrame.pencilMenuItem.setSelected(pencilMode);
	}

	@Override
	public void itemStateChanged(ItemEvent e)
	{
		// getSelectedObjects returns null when nothing is selected, so a non-null array means the
		// item is on.
		boolean isSelected = (e.getItemSelectable().getSelectedObjects() != null);
		puzzleFrame.getGridPanel().switchPencilMode(isSelected);
	}

	/**
	 * @param button	cheat button
	 */
	private void updateCheats(Action button)
	{
		// The button stays enabled until the count reaches MaxCheats. With MaxCheats 3, the third
		// reveal works and then disables it.
		if ((cheatCount >= appletSettings.MaxCheats) && (button != null))
			button.setEnabled(false);
		puzzleFrame.getGridPanel().requestFocus();
	}

	public void RevealClick(Action button)
	{
		// The count rises before the check, so a click past the limit still counts but reveals
		// nothing.
		cheatCount++;
		if (cheatCount <= appletSettings.MaxCheats)
			puzzleFrame.getGridPanel().revealWord();
		updateCheats(button);
	}

	public void RevealLetterClick(Action button)
	{
		cheatCount++;
		if (cheatCount <= appletSettings.MaxCheats)
			puzzleFrame.getGridPanel().revealLetter();
		updateCheats(button);
	}

	@Override
	public void showProcessedURL(String input, String urlFrame, boolean showSelf, boolean post)
	{
		puzzleFrame.showProcessedURL(input, post);
	}

	@Override
	public void showStatus(String status)
	{
		Launcher.getMainWindow().showStatusMessage(status);
	}
}
