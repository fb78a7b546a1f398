package com.cc.clue;

import com.cc.grid.Cell;
import com.cc.grid.Grid;
import com.cc.grid.Word;

import java.util.Enumeration;
import java.util.Vector;

// TODO: ClueViewSettings[] cluesViewSettings - change to Collection/List
public class ClueBlock
{
	private ClueViewSettings[] cluesViewSettings;
	private Grid grid;

	public ClueBlock(Grid grid)
	{
		this.cluesViewSettings = new ClueViewSettings[0];
		this.grid = grid;
	}

	/**
	 * Grows the array by one on each call, so n adds copy O(n^2) elements. Returns the index of
	 * the new entry.
	 */
	public int add(ClueViewSettings clueSettings)
	{
		ClueViewSettings[] enlarged = new ClueViewSettings[cluesViewSettings.length + 1];
		for (int i = 0; i < cluesViewSettings.length; i++)
		{
			enlarged[i] = cluesViewSettings[i];
		}
		enlarged[enlarged.length - 1] = clueSettings;
		cluesViewSettings = enlarged;
		return cluesViewSettings.length - 1;
	}

	/**
	 * Returns the index of the first in-cell block, creating one only if none exists, so repeated
	 * calls never add a second.
	 */
	public int addInCellBlock()
	{
		for (int i = 0; i < cluesViewSettings.length; i++)
		{
			if (cluesViewSettings[i].cluesInCells) return i;
		}
		ClueViewSettings clueViewSettings = new ClueViewSettings();
		clueViewSettings.cluesInCells = true;
		return add(clueViewSettings);
	}

	public int getClueSettingsCountExceptInCellClues()
	{
		int count = 0;
		for (int i = 0; i < cluesViewSettings.length; i++)
		{
			if (!cluesViewSettings[i].cluesInCells) count++;
		}
		return count;
	}

	/**
	 * Returns the live array, not a copy; writes into it change this block.
	 */
	public ClueViewSettings[] toArray()
	{
		return cluesViewSettings;
	}

	/**
	 * A null array becomes an empty array, so the loops never have to test for null.
	 */
	public void setArray(ClueViewSettings[] array)
	{
		if (array == null) this.cluesViewSettings = new ClueViewSettings[0];
		else this.cluesViewSettings = array;
	}

	// Prefers a clue in the same (or, if not requested, the other) direction as the current selection
	public void selectClueFromClueList(java.util.List<Word> words, boolean dontChangeDirectionIfPossible)
	{
		boolean foundClue = false;
		if (getSelectedClue() != null)
		{
			for (int i = 0; i < words.size(); i++)
			{
				Clue clue = findClueByWord(words.get(i));
				if (dontChangeDirectionIfPossible)
				{
					// findClueByWord can return null for a word with no clue, which throws here;
					// every word in the list needs a clue.
					foundClue = clue.getContainerId() == getSelectedClue().getContainerId();
				}
				else
				{
					foundClue = clue.getContainerId() != getSelectedClue().getContainerId();
				}
				if (foundClue)
				{
					selectClue(clue);
					return; // NOTE: Found and selected appropriate Clue
				}
			}
		}
		// Reached when nothing is selected or no word matched the direction rule; falls back to
		// the first word, and does nothing for an empty list.
		selectClue(words.size() > 0 ? findClueByWord(words.get(0)) : null);
	}

	public Clue findClueByWord(Word word)
	{
		String id = word.getId();
		for (int i = 0; i < cluesViewSettings.length; i++)
		{
			for (int j = 0; j < cluesViewSettings[i].clues.length; j++)
			{
				if (id.equals(cluesViewSettings[i].clues[j].getWordId())) return cluesViewSettings[i].clues[j];
			}
		}
		return null;
	}

	public void selectClue(Clue clueToSelect)
	{
		if (clueToSelect == null) return;
		String id = clueToSelect.getWordId();
		if (id != null) grid.selectWord(grid.findWord(id));
	}

	// NOTE: If was selected last clue, select first clue (restart cycle).
	public Clue nextClue(Clue clue)
	{
		for (int i = 0; i < cluesViewSettings.length; i++)
		{
			for (int j = 0; j < cluesViewSettings[i].clues.length; j++)
			{
				// Matched by identity, not equals, so only an instance held in this block is
				// found.
				if (cluesViewSettings[i].clues[j] == clue)
				{
					int nextInternal = cycledShiftForward(j, cluesViewSettings[i].clues.length - 1);
					int nextExternal = cycledShiftForward(i, cluesViewSettings.length - 1);
					// The wrap is detected by nextInternal being 0, so the last clue of a block
					// moves to the first clue of the next block that has clues, and the last block
					// wraps to block 0. A block with one clue always yields index 0 and so always
					// hands over to the next block.
					while (nextInternal == 0 && cluesViewSettings[nextExternal].clues.length == 0)
						nextExternal = cycledShiftForward(nextExternal, cluesViewSettings.length - 1);
					return nextInternal == 0 ? cluesViewSettings[nextExternal].clues[nextInternal] : cluesViewSettings[i].clues[nextInternal];
				}
			}
		}
		throw new IllegalArgumentException("Clue [" + clue + "] does not exist!");
	}

	// NOTE: If was selected first clue, select last clue (restart cycle).
	public Clue previousClue(Clue clue)
	{
		for (int i = 0; i < cluesViewSettings.length; i++)
		{
			for (int j = 0; j < cluesViewSettings[i].clues.length; j++)
			{
				if (cluesViewSettings[i].clues[j] == clue)
				{
					int nextInternal = cycledShiftBack(j, cluesViewSettings[i].clues.length - 1);
					int nextExternal = cycledShiftBack(i, cluesViewSettings.length - 1);
					// Unlike nextClue, the wrap is detected by j == 0, so the first clue of a
					// block moves to the last clue of the previous block that has clues, and block
					// 0 wraps to the last block.
					while (j == 0 && cluesViewSettings[nextExternal].clues.length == 0)
						nextExternal = cycledShiftBack(nextExternal, cluesViewSettings.length - 1);
					return j == 0 ? cluesViewSettings[nextExternal].clues[cluesViewSettings[nextExternal].clues.length - 1] : cluesViewSettings[i].clues[nextInternal];
				}
			}
		}
		throw new IllegalArgumentException("Clue [" + clue + "] does not exist!");
	}

	private int cycledShiftForward(int index, int arrayMaxIndex)
	{
		return index < arrayMaxIndex ? index + 1 : 0;
	}

	private int cycledShiftBack(int index, int arrayMaxIndex)
	{
		return index > 0 ? index - 1 : arrayMaxIndex;
	}

	public Clue[] getCluesInCell(Cell cell)
	{
		Vector result = new Vector();
		for (int i = 0; i < cluesViewSettings.length; i++)
		{
			for (int j = 0; j < cluesViewSettings[i].clues.length; j++)
			{
				Clue clue = cluesViewSettings[i].clues[j];
				if (clue.inCell == cell) result.addElement(clue);
			}
		}
		Clue[] resultArr = new Clue[result.size()];
		Enumeration enumer = result.elements();
		for (int j = 0; j < resultArr.length; j++)
		{
			resultArr[j] = (Clue) enumer.nextElement();
		}
		return resultArr;
	}

	/**
	 * Goes through findClueByWord, so a selected word with no clue gives null.
	 */
	public Clue getSelectedClue()
	{
		return findClueByWord(grid.getSelectedWord());
	}
}
