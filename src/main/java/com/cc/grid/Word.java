package com.cc.grid;

import java.util.ArrayList;
import java.util.List;

public class	Word
{
	private String id;
	protected List<Cell>   cells = new ArrayList<>();
    private boolean hidden = false;
    private boolean keyword = false;
    private boolean wordSeparatorBars = false;
    private boolean wordSeparatorBarsSpecified = false;
    private String solution = "";
    private boolean userCircled = false;
	
	public Word( String id)
	{
        if( id == null)
            throw new IllegalArgumentException( "Id can not be null!");
		this.id = id;
	}
	public boolean isHidden() {
		return hidden;
	}
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}
    /**
     * add a single square to this word.
     * @param square
     */
	public void	addCell( Cell square) {
		cells.add( square);
	}
	public boolean	belongs( Cell square)  {
		return indexOf( square, 0) > -1;
	}
	
	// Finds the index of the square, or Integer.MIN_VALUE if it is not found.
	private int		indexOf( Cell square, int startFrom) {
		for( int i=startFrom; i<cells.size(); i++) {
			if( cells.get( i) == square)
				return i;
		}
		return Integer.MIN_VALUE;
	}

	public Cell	getStartAt()
	{
		return cells.size() == 0 ? null :  cells.get( 0);
	}
	public Cell	getFirstEmpty() {
		if( cells.size() == 0)
			return null;
		for( int i=0; i<cells.size(); i++)
			if( cells.get( i).getAnswer().length() == 0)
				return cells.get( i);
		// With every cell filled, the first cell is returned so the caller still has a place to
		// start.
		return cells.get( 0);
	}

	public Cell	getEndOn()

	{

		return cells.size() == 0 ? null :  cells.get( cells.size() - 1);

	}
	private Cell cellAt( int index) {
		return index < 0 || index >= cells.size() ? null : cells.get( index);
	}

	public void reveal( Grid grid) {
		// Word search grids are not revealed letter by letter; only a hidden word is uncovered as
		// a whole.
		if( !grid.wordSearch) { // these are only revealed one letter at a time.
			for( int i=0; i<cells.size(); i++) {
				Cell cell = cells.get( i);
				grid.revealLetter( cell);
			}
		}
		else if( isHidden()) {
            grid.unhideCorrectWordOrAddUserCircled( this);
		}
	}
	public boolean matchSolution()
	{
		for( int i=0; i<cells.size(); i++) {
			Cell cell = cells.get( i);
			if( ! cell.matchSolution())
				return false;
		}
		return true;
	}
	/**
	 * Get the progress for this word.
	 * 
	 * @return
	 */
	public String getProgress()
	{
		String word = "";
		for( int i=0; i<cells.size(); i++) {
			Cell c = cells.get( i);
			if( c.hasHint) // show the hint letter still there.
				word += c.getHintLetter();
			else
				word += c.noAnswer() || (c.isPencilMark() && c.getAnswer().length() > 1)? "-" : c.getAnswer();
		}
		return word;
	}
	public boolean isFirmFilled()
	{
		for( int i=0; i<cells.size(); i++) {
			Cell c = cells.get( i);
			// a hint means answer is not needed. 
			if( !c.hasHint && (c.noAnswer() || c.isPencilMark()))
				return false;
		}
		return true;
	}
	public String getId() {
		return id;
	}

	public String toString() {
		return id;
	}

	private static int copyIndex = 0;

    public Word copy() {
        // Creates a user-circled word over the same cells.
        String stableId = "user-word";
        if( !cells.isEmpty()) {
            Cell start = getStartAt();
            Cell end = getEndOn();
            if( start != null && end != null) { 
                // Each copy with cells gets a new number from a counter shared by all words, so
                // two copies never share an id.
                stableId = "user-word-" + copyIndex++;
            }
        }
        Word copy = new Word( stableId);
        copy.userCircled = true;
        
        for( int i=0; i<cells.size(); i++) {
			Cell square = cells.get( i);
            copy.addCell( square);
        }
        return copy;
    }

    /**
     * Order is ignored: a reversed word over the same cells still matches. Duplicate cells could
     * make unequal lists match.
     */
    public boolean sameCells( Word anotherWord) {
        if( cells.size() != anotherWord.cells.size())
            return false;
        for( int i=0; i<cells.size(); i++) {
            Cell square = cells.get( i);
            if( !anotherWord.belongs( square)) {
                return false;
            }
        }

        return true;
    }

    /**
     * @return true if it was circled by the user.
     */
    public boolean isUserCircled() {
        return userCircled;
    }

    /**
     * @param userCircled
     *            true for a word the user circled.
     */
    public void setUserCircled(boolean userCircled) {
        this.userCircled = userCircled;
    }

    /**
     * @return Returns the keyword.
     */
    public boolean isKeyword() {
        return keyword;
    }

    /**
     * @param keyword The keyword to set.
     */
    public void setKeyword(boolean keyword) {
        this.keyword = keyword;
    }
    
    public List<Cell> getCells()
    {
		return this.cells;
    }
    public boolean isWordSeparatorBars() {
        return wordSeparatorBars;
    }
    public void setWordSeparatorBars(boolean wordSeparatorBars) {
        this.wordSeparatorBars = wordSeparatorBars;
        this.wordSeparatorBarsSpecified = true;
    }
    public boolean isWordSeparatorBarsSpecified() {
        return wordSeparatorBarsSpecified;
    }
    public String getSolution() {
        return solution;
    }
    public void setSolution(String solution) {
        this.solution = solution == null ? "" : solution;
    }
    /**
     * Spaces in the solution mark breaks. For "AB CD", letter index 1 (B) comes before the space,
     * so only cell index 1 gets a bar.
     */
    public boolean hasSeparatorAfterCell(int cellIndex) {
        // Never allow separator bars unless we have a solution word
        // that includes separator bars on this word.
        if (!wordSeparatorBars || solution == null || solution.length() == 0) {
            return false;
        }

        int letterIndex = 0;
        for (int i = 0; i < solution.length(); i++) {
            if (solution.charAt(i) == ' ') {
                // A leading space is ignored, since no cell precedes it.
                if (letterIndex > 0 && letterIndex - 1 == cellIndex) {
                    return true;
                }
                continue;
            }
            letterIndex++;
        }
        return false;
    }

	public Cell getNext( Cell previousCell, Cell cell, boolean skipExistingLetters) {
		return nextCell( previousCell, cell, 1, skipExistingLetters);
	}
	public Cell getPrevious( Cell previousCell, Cell cell) {
		return nextCell( previousCell, cell, -1, false);
	}
	
	/**
	 * A cell can occur more than once in a word, such as where a word loops back. The occurrence
	 * nearest previousCell is taken as the current position, and the step is made from there.
	 */
	public Cell nextCell( Cell previousCell, Cell cell, int direction, boolean skipExistingLetters) {
		// A previous cell outside the word counts as just before it, so the first occurrence is taken.
		int prevIndex = Math.max( indexOf( previousCell, 0), -1);
		int cellIndex = indexOf( cell, 0);
		int distance = Math.abs( cellIndex - prevIndex);
		Cell nextCell = cellAt( cellIndex + direction);
		for(; cellIndex>-1; cellIndex = indexOf( cell, cellIndex+1)) {
			if( Math.abs( cellIndex - prevIndex) < distance) {
				distance = Math.abs( cellIndex - prevIndex);
				nextCell = cellAt( cellIndex + direction);
			}
		}
		final boolean backToFirstEmpty = true;
		if( skipExistingLetters && direction >= 0 // only forward movement.
		 && ( nextCell == null || nextCell.getAnswer().length() != 0)) {
			// if the answer of this square is filled, then we move to the next square.
			if( backToFirstEmpty || nextCell != null)
			{
			    // before moving, make sure we have some empty answers left,
			    // otherwise the recursion below would not end.
				boolean hasEmpty = false;
				if( nextCell != null) {
					for( int i= indexOf( nextCell, 0); i<cells.size(); i++) {
						if( cells.get( i).getAnswer().length() == 0) {
					        hasEmpty = true;
						}
					}
				}
				if( !hasEmpty) {
					if( backToFirstEmpty) {
						for( int i=0; i<cells.size(); i++)
							if( cells.get( i).getAnswer().length() == 0)
							{
								nextCell = cellAt( i);
								break;
							}
					}
					else {
						return nextCell;
					}
				}
				else {
					if( nextCell == null)
						return null;
					else
						return nextCell( cell, nextCell, direction, skipExistingLetters); // we have already moved at least one step.
				}
			}
		}
		return nextCell;
	}
	
}
