/*
 * Keeps the state of one puzzle grid, whether crossword, Sudoku, coded puzzle or word search, and
 * is where answers are entered, checked, revealed, reverted and written out as progress.
 * setGridSize must come first, because it builds the cell array and span tables that setCell fills
 * and getCell reads. initAfterLoad then attaches the clue block and places the cursor; the cursor
 * placement needs that block to choose a word. Each entry made through setAnswer is checked
 * against the Sudoku or coded rules, reported to observers as a GridEvent, and followed by a
 * completion test. The per-cell and word-search progress strings that getProgressString writes are
 * the formats revert parses back, and subPlaceholders splices them into submit URLs.
 */
package com.cc.grid;

import com.cc.clue.Clue;
import com.cc.clue.ClueBlock;
import com.cc.domain.AppletSettings;
import com.cc.event.PuzzleSubject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class Grid extends PuzzleSubject {
	/**
	 * Values for NumberingScheme; they are distinct codes rather than an order, since the
	 * no-numbers scheme takes 2 and the coded scheme takes 3.
	 */
	public static final int NORMAL_NUMBERING_SCHEME = 0;
	public static final int SEQUENTIAL_NUMBERING_SCHEME = 1;
	public static final int CODED_NUMBERING_SCHEME = 3;

	public static final int NO_NUMBERS_NUMBERING_SCHEME = 2;

	/**
	 * Set when an answer or word-search circle actually changes; revert clears it after replaying
	 * saved progress, because that replay sets it too.
	 */
	public boolean isModified = false;

	public int width, height;

	public boolean NumberedSides = false;
	public String[] topSideNumbers;
	public String[] leftSideNumbers;

	public double clueDividerWidth = 1.0;

	public boolean thickBorder = false;
	public boolean italianStyle = false;
	public boolean showWrong = false;

	public boolean oneLetterWords = false; // allows one-cell words in word search
	public int NumberingScheme = NORMAL_NUMBERING_SCHEME;

	public float cellSize = 25;


	// arrows
	public boolean customArrowStyle = false; // if true, use custom definition
	public float arrowStem =  0.1f;
	public float arrowHeadWidth = 0.1f;
	public float arrowHeadLen = 0.1f;
	public float arrowBendEnd = 0.1f;
	public float arrowBendSideOffset = 0.1f;
	public float arrowBendStart = 0.2f;

	public Color WrongColor = Color.black;
	public Color gridLineColor = Color.black;
	public Color blockColor = Color.black;
	public Color fontColor = Color.black;
	public Color pencilColor = Color.blue;
	public Color numberColor = Color.black;
	public Color selectedCellsColor = Color.lightGray;
	/**
	 * Takes the value fontColor has when the object is built, so a later change to fontColor does
	 * not carry over here.
	 */
	public Color revealedColor = fontColor;
	public Color clueBackgroundColor = null;

	public Color cursorColor = Color.yellow;
	public Color background = Color.white;

	public String gridFontAttribute = null;
	public String clueSquareFontAttribute = null;
	public Font gridFont = null;
	public Font clueSquareFont = null;

	/**
	 * Each Specified flag records whether its setter was ever called, so a caller can tell an
	 * explicit false or empty style from the default.
	 */
	private boolean barsInCollocations = false;
	private boolean barsInCollocationsSpecified = false;
	private String collocationSeparatorStyle = "";
	private boolean collocationSeparatorStyleSpecified = false;

	public boolean hideLines = false;

	public boolean Sudoku;
	public boolean Coded;
	public boolean wordSearch;
	public String alphabet;
	public boolean showAlphabet; // whether the alphabet string is shown
	public boolean enforceAlphabet = true;
	public boolean validateSudoku = true;

	/**
	 * Indexed [x][y]. For each position, spanX and spanY hold its offset from the top-left origin
	 * of the cell that covers it, and 0,0 marks an origin.
	 */
	private Cell[][] squares;
	private int[][] spanX, spanY;

	private ClueBlock clueBlock;

	private List<Word> words = new ArrayList<Word>();
	/**
	 * Holds the cells under the current word-search drag line, which updateCursorWord and
	 * clearCursorWord replace.
	 */
	public Word cursorWord = new Word("wordsearch");
	private boolean pencilMode;
	/**
	 * Once a completion event is sent, its flag stays off until revert turns it on again, so each
	 * event fires at most once per play-through.
	 */
	private boolean notifyOnComplete = true;
	private boolean notifyOnCorrect = true;

	/**
	 * Rebuilt on every call. A Sudoku alphabet containing a comma is split on commas, trimmed, and
	 * empty parts dropped, so "1, 2,,10" gives 1, 2 and 10. Any other alphabet gives one item per
	 * code point, so "ABC" gives A, B and C. A null or empty alphabet gives an empty array.
	 */
	public String[] getAlphabetItems() {
		if (alphabet == null || alphabet.length() == 0)
			return new String[0];

		if (Sudoku && alphabet.indexOf(',') >= 0) {
			String[] parts = alphabet.split(",");
			List<String> result = new ArrayList<String>();
			for (int i = 0; i < parts.length; i++) {
				String part = parts[i].trim();
				if (part.length() > 0)
					result.add(part);
			}
			return result.toArray(new String[result.size()]);
		}

		List<String> result = new ArrayList<String>();
		// Steps by code point, so a character outside the basic plane stays one item instead of
		// two surrogate halves.
		for (int i = 0; i < alphabet.length(); ) {
			int codePoint = alphabet.codePointAt(i);
			result.add(new String(Character.toChars(codePoint)));
			i += Character.charCount(codePoint);
		}
		return result.toArray(new String[result.size()]);
	}

	public boolean hasAlphabetItems() {
		return getAlphabetItems().length > 0;
	}

	/**
	 * length() counts UTF-16 chars, so a single character outside the basic plane also counts as
	 * multi-letter here.
	 */
	public boolean hasMultiLetterAlphabetItems() {
		String[] items = getAlphabetItems();
		for (int i = 0; i < items.length; i++)
			if (items[i].length() > 1)
				return true;
		return false;
	}

	public boolean isBarsInCollocations() {
		return barsInCollocations;
	}

	public void setBarsInCollocations(boolean barsInCollocations) {
		this.barsInCollocations = barsInCollocations;
		barsInCollocationsSpecified = true;
	}

	public boolean isBarsInCollocationsSpecified() {
		return barsInCollocationsSpecified;
	}

	public String getCollocationSeparatorStyle() {
		return collocationSeparatorStyle;
	}

	public void setCollocationSeparatorStyle(String collocationSeparatorStyle) {
		this.collocationSeparatorStyle = collocationSeparatorStyle == null ? "" : collocationSeparatorStyle;
		collocationSeparatorStyleSpecified = true;
	}

	public boolean isCollocationSeparatorStyleSpecified() {
		return collocationSeparatorStyleSpecified;
	}

	/**
	 * False when there is no alphabet, so callers that need single-character items also require
	 * that an alphabet exists.
	 */
	public boolean usesSingleCharacterAlphabet() {
		String[] items = getAlphabetItems();
		if (items.length == 0)
			return false;
		for (int i = 0; i < items.length; i++)
			if (items[i].length() != 1)
				return false;
		return true;
	}

	/**
	 * Gives the alphabet's own spelling of a case-insensitive match, so with items A to Z, "a"
	 * becomes "A". A value not in the alphabet comes back unchanged, and null becomes "".
	 */
	public String normalizeAlphabetEntry(String value) {
		if (value == null)
			return "";
		String[] items = getAlphabetItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i].equals(value) || items[i].equalsIgnoreCase(value))
				return items[i];
		}
		return value;
	}

	/**
	 * With no alphabet every non-null value counts as an entry.
	 */
	public boolean isAlphabetEntry(String value) {
		if (value == null)
			return false;
		String[] items = getAlphabetItems();
		if (items.length == 0)
			return true;
		for (int i = 0; i < items.length; i++) {
			if (items[i].equals(value) || items[i].equalsIgnoreCase(value))
				return true;
		}
		return false;
	}

	/**
	 * True only for a proper, case-insensitive start of a longer item. With items 1 to 12, "1" is
	 * true because of 10, 11 and 12, while "5" is false.
	 */
	public boolean hasAlphabetEntryPrefix(String value) {
		if (value == null || value.length() == 0)
			return false;
		String[] items = getAlphabetItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i].length() > value.length() && items[i].regionMatches(true, 0, value, 0, value.length()))
				return true;
		}
		return false;
	}

	/**
	 * An empty value is accepted because it clears the cell. Otherwise the value must be a whole
	 * item or the start of one that is still being typed.
	 */
	public boolean canBeSudokuEntry(String value) {
		if (value == null)
			return false;
		if (value.length() == 0)
			return true;
		return isAlphabetEntry(value) || hasAlphabetEntryPrefix(value);
	}

	/**
	 * Rebuilds the pencil string in alphabet order with the candidate's presence flipped. With
	 * items 1 to 9, current "35" and candidate "5" give "3", and candidate "4" gives "345". Tokens
	 * in current that are not items are dropped, and a candidate that is not an item is never
	 * added.
	 */
	public String toggleAlphabetCandidate(String current, String candidate) {
		String normalizedCandidate = normalizeAlphabetEntry(candidate);
		boolean hasCandidate = containsAlphabetToken(current, normalizedCandidate);
		StringBuilder result = new StringBuilder();
		String[] items = getAlphabetItems();
		for (int i = 0; i < items.length; i++) {
			boolean include = items[i].equals(normalizedCandidate)
							? !hasCandidate
							: containsAlphabetToken(current, items[i]);
			if (include)
				result.append(items[i]);
		}
		return result.toString();
	}

	/**
	 * Asks whether value splits wholly into alphabet items that the placement rules allow at this
	 * cell. When allowTrailingPrefix is set, the tail may be the start of an item. The memo has
	 * one slot per start index, so each position is solved once.
	 */
	public boolean isSudokuPencilValueAllowed(Cell cell, String value, boolean allowTrailingPrefix) {
		if (value == null || value.length() == 0)
			return true;
		if (!hasAlphabetItems())
			return true;
		Boolean[] memo = new Boolean[value.length() + 1];
		return canMatchSudokuPencilValue(cell, value, 0, allowTrailingPrefix, memo);
	}

	private boolean canMatchSudokuPencilValue(Cell cell, String value, int index,
										 boolean allowTrailingPrefix, Boolean[] memo) {
		// The memo holds, for each start index, whether value[index..] can be matched; a null slot
		// means that index has not been tried yet.
		if (index == value.length())
			return true;
		if (memo[index] != null)
			return memo[index].booleanValue();

		String remaining = value.substring(index);
		String[] items = getAlphabetItems();
		for (int i = 0; i < items.length; i++) {
			String item = items[i];
			if (item.length() == 0)
				continue;
			// Matching an item here only succeeds if that item may be placed at the cell and the
			// rest of the value also splits.
			if (value.regionMatches(true, index, item, 0, item.length())
					&& isSudokuCandidateAllowed(cell, item)
					&& canMatchSudokuPencilValue(cell, value, index + item.length(),
									allowTrailingPrefix, memo)) {
				memo[index] = Boolean.TRUE;
				return true;
			}
			// An unfinished tail is accepted without a placement check. With items 1 to 12 and
			// value "51", a 1 already placed in the row still lets "1" through as the start of 10.
			if (allowTrailingPrefix
					&& remaining.length() < item.length()
					&& item.regionMatches(true, 0, remaining, 0, remaining.length())) {
				memo[index] = Boolean.TRUE;
				return true;
			}
		}
		memo[index] = Boolean.FALSE;
		return false;
	}

	/**
	 * Placement is checked only for a value that is a complete item and starts no longer item; any
	 * other value passes.
	 */
	private boolean isSudokuCandidateAllowed(Cell cell, String candidate) {
		return !shouldValidateSudokuPlacement(candidate) || validSudokuPlacement(cell, candidate);
	}

	/**
	 * Case-insensitive search for token among the alphabet items that value is read as (see
	 * alphabetTokens), so "1" is not found inside "12" when both are items. With no alphabet, any
	 * place in value counts. A null value or an empty token never matches.
	 */
	private boolean containsAlphabetToken(String value, String token) {
		if (value == null || token == null || token.length() == 0)
			return false;
		String[] items = getAlphabetItems();
		if (items.length > 0) {
			for (String item : alphabetTokens(value, items))
				if (item.equalsIgnoreCase(token))
					return true;
			return false;
		}
		// With no alphabet this is a plain case-insensitive substring search. A token longer than
		// value gives no iterations and so no match.
		for (int i = 0; i <= value.length() - token.length(); i++) {
			if (value.regionMatches(true, i, token, 0, token.length()))
				return true;
		}
		return false;
	}

	/**
	 * The alphabet items that value lists. toggleAlphabetCandidate writes them in alphabet order,
	 * so that reading is tried first, longer items before shorter ones: "112" is 1 and 12 when both
	 * are items. Any other value is read from the left, taking the longest item at each place and
	 * skipping a character that starts none.
	 */
	private List<String> alphabetTokens(String value, String[] items) {
		// The strict alphabet-order split, which matches what toggleAlphabetCandidate writes, is
		// tried first.
		List<String> tokens = alphabetTokensInOrder(value, 0, 0, items);
		if (tokens != null)
			return tokens;
		tokens = new ArrayList<String>();
		// Fallback greedy scan. With items 1, 2 and 12, "121" has no in-order split, so it reads
		// as 12 then 1.
		for (int i = 0; i < value.length(); ) {
			String longest = null;
			for (int j = 0; j < items.length; j++)
				if (value.regionMatches(true, i, items[j], 0, items[j].length())
						&& (longest == null || items[j].length() > longest.length()))
					longest = items[j];
			if (longest != null)
				tokens.add(longest);
			i += longest == null ? 1 : longest.length();
		}
		return tokens;
	}

	/**
	 * Splits value[index..] into items from items[first..] in alphabet order, or gives null.
	 */
	private List<String> alphabetTokensInOrder(String value, int index, int first, String[] items) {
		if (index == value.length())
			return new ArrayList<String>();
		// Tries the longest length first and backtracks on a null rest. Passing i + 1 means each
		// item is used at most once and in alphabet order.
		for (int length = value.length() - index; length > 0; length--) {
			for (int i = first; i < items.length; i++) {
				if (items[i].length() == length && value.regionMatches(true, index, items[i], 0, length)) {
					List<String> rest = alphabetTokensInOrder(value, index + length, i + 1, items);
					if (rest != null) {
						rest.add(0, items[i]);
						return rest;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Box size for Sudoku. Placement and pencil clean-up find a cell's box by integer division of
	 * its position by these values.
	 */
	public int sudokuBoxWidth  = 3;
	public int sudokuBoxHeight = 3;

	public boolean hasCluesInSquares = false;

	/**
	 * Set by setAnswer whenever a pencil entry is attempted, and cleared by setPencilMode.
	 */
	public boolean pencilUsed = false;

	public boolean skipExistingLetters = false;

	/**
	 * Must run after the cells and words are loaded. The clue block is stored first because
	 * placing the cursor may call changeSelectedWord, which looks up clues in it.
	 */
	public void initAfterLoad(ClueBlock clueBlock) {
		this.clueBlock = clueBlock;
		if (this.Coded) {
			for (int x = 0; x < squares.length; ++x)
				for (int y = 0; y < squares[x].length; ++y)
					if (squares[x][y] != null && squares[x][y].isPlaceForLetter() && squares[x][y].hasNumber()) {
						// In a coded puzzle, cells sharing a number share the hint flag: if any
						// cell numbered 7 has a hint, every cell numbered 7 gets one.
						boolean hasHint = false;
						List<Cell> cellsWithSameNumber = findCellByNumber(squares[x][y].number);
						for(int i=0;i < cellsWithSameNumber.size() && !hasHint;++i)
							hasHint = cellsWithSameNumber.get(i).hasHint;
						for (int i=0;i < cellsWithSameNumber.size();++i)
							cellsWithSameNumber.get(i).hasHint = hasHint;
					}
		}

		this.hasCluesInSquares = false;
		boolean setCursor = false;
		// The outer loop runs over x, so the cursor goes to the top letter cell of the leftmost
		// column that has one. hasCluesInSquares is recomputed across the whole grid.
		for (int x = 0; x < squares.length; ++x)
			for (int y = 0; y < squares[x].length; ++y)
				if (squares[x][y] != null)
					if ( squares[x][y].isClueInCell() )
						this.hasCluesInSquares = true;
					else if ( !setCursor && squares[x][y].isPlaceForLetter() ) {
						this.setCursorOwner(squares[x][y]);
						// The first word from findWordsByCell is selected, so word-list order
						// decides the starting direction.
						if (this.findWordsByCell(this.getCursorOwner()).size() > 0)
							this.selectWord(this.findWordsByCell(this.getCursorOwner()).get(0));
						setCursor = true;
					}
			
	}


	public void addWord(Word word) {
		words.add(word);
	}

	public List<Word> getWords() {
		return words;
	}

	/**
	 * Throws rather than returning null when no word has the id.
	 */
	public Word findWord(String id) {
		for (int i = 0; i < words.size(); ++i) {
			if (words.get(i).getId().equals(id))
				return words.get(i);
		}
		throw new IllegalArgumentException(
						"Can not find word with id=" + id);
	}

	/**
	 * Keyword and hidden words are left out, so the cursor never selects them.
	 */
	public List<Word> findWordsByCell(Cell cell) {
		List<Word> result = new ArrayList<Word>();
		for (int i = 0; i < words.size(); ++i) {
		  if (!words.get(i).isKeyword() && !words.get(i).isHidden()
		    && words.get(i).belongs(cell)) {
		    result.add(words.get(i));
		  }
		}
		return result;
	}

	/**
	 * Replaces every cell with a VOID cell and resets all spans, so any earlier content is
	 * discarded.
	 */
	public void setGridSize(int width, int height) {
		this.width = width;
		this.height = height;
		squares = new Cell[width][height];
		spanX = new int[width][height];
		spanY = new int[width][height];
		for (int x = 0; x < width; ++x) {
			for (int y = 0; y < height; ++y) {
				squares[x][y] = new Cell(Cell.VOID);
				spanX[x][y] = 0;
				spanY[x][y] = 0;
			}
		}
	}

	/**
	 * Writes the offsets for every position the cell covers. A 2x2 cell at (3,4) gives (4,5) the
	 * offsets 1,1. The span must fit inside the grid.
	 */
	public void setCell(Cell cell, int x, int y) {
		squares[x][y] = cell;
		for(int i=0; i<cell.getSpanWidth(); ++i) {
			for(int j=0; j<cell.getSpanHeight(); ++j) {
				spanX[x+i][y+j] = i;
				spanY[x+i][y+j] = j;
			}
		}
	}

	/**
	 * Resolves a covered position to its origin cell: (4,5) above gives squares[3][4]. With
	 * returnNullIfSpan set, covered positions give null, so loops that must visit each cell once
	 * pass true.
	 */
	public Cell getCell(int x, int y, boolean returnNullIfSpan) {
		int spanWidth = spanX[x][y];
		int spanHeight = spanY[x][y];
		if ((spanWidth > 0 || spanHeight > 0) && returnNullIfSpan) {
			return null;
		}
		return squares[x-spanWidth][y-spanHeight];
	}

	public Cell[][] getSquares() {
		return squares;
	}

	private Cell cursorOwner, prevCursorOwner;

	/**
	 * Does nothing in word search or when the cell is already the owner, and the cell must not be
	 * null. The cursorMoved event is sent before the word changes. The current word is kept if it
	 * holds the new cell; otherwise a word through the cell is chosen, keeping the direction where
	 * possible.
	 */
	public void setCursorOwner(Cell cursorPosition) {
		if (cursorOwner != cursorPosition && !wordSearch){
			if (cursorOwner != null)
				cursorOwner.setSelected(false);
			cursorPosition.setSelected(true);
			prevCursorOwner = cursorOwner;
			cursorOwner = cursorPosition;
			setChanged();
			notifyObservers(GridEvent.cursorMoved(prevCursorOwner,
							cursorPosition));
			if (! getSelectedWord().belongs(cursorPosition)) {
					changeSelectedWord(findWordsByCell(cursorPosition), true);
				}
		}
	}
	
	/**
	 * No word selects nullWord, and one word selects that word. When the current word is among
	 * several, it is kept, or 1-index picks the other entry of the pair. Otherwise the first
	 * word's clue container id is compared with the current word's, with -1 when a clue is
	 * missing. Matching ids while keeping direction, or differing ids while switching, select the
	 * first word; any other case selects the second.
	 */
	public void changeSelectedWord(List<Word> words, boolean dontChangeDirectionIfPossible) {
		if (words.size() == 0) {
			selectWord(nullWord);
		} else if (words.size() == 1) {
			selectWord(words.get(0));
		} else {
			int index = words.indexOf(getSelectedWord());
			if (index > -1) {
				selectWord(words.get(dontChangeDirectionIfPossible?index:(1-index)));
			} else {
				Clue clue1 = clueBlock.findClueByWord(words.get(0));
				Clue clue0 = clueBlock.findClueByWord(getSelectedWord());
				int container1 = (clue1 != null?clue1.getContainerId():-1);
				int container0 = (clue0 != null?clue0.getContainerId():-1);
				if (container1 == container0 && dontChangeDirectionIfPossible ||
					container1 != container0 &&! dontChangeDirectionIfPossible) {
					selectWord(words.get(0));
				} else {
					selectWord(words.get(1));
				}
			}
		}		
	}

	public Cell getCursorOwner() {
		return cursorOwner;
	}

	/**
	 * Scans squares by identity, so it costs a full grid pass per call. It throws for a cell that
	 * is not stored there, such as one only reached through a span.
	 */
	public Point getCellPosition(Cell cell) {
		for (int x = 0; x < squares.length; ++x) {
			for (int y = 0; y < squares[x].length; ++y) {
				if (cell == squares[x][y])
					return new Point(x, y);
			}
		}
		throw new IllegalArgumentException("Cell [" + cell + "] does not exist");
	}

	public void revealLetter(Cell cell){
		// An ink entry that is already correct is left alone; a correct pencil entry is still
		// rewritten in ink.
		if(cell.getAnswer().equals(cell.solution) && !cell.isPencilMark()){
			return;
		}
		// A letter that the grid's rules refuse is not put in, and so not marked revealed.
		if (setAnswer(cell, cell.solution, false))
			cell.setRevealed();
	}

	/**
	 * Both completion flags are cleared first, so the answers that are revealed do not announce a
	 * solve; they stay off until revert.
	 */
	public void showSolution() {
		notifyOnComplete = false;
		notifyOnCorrect = false;

		if (wordSearch) {
			showWordSearchSolution();
		} else {
			for (int x = 0; x < width; ++x) {
				for (int y = 0; y < height; ++y) {
					Cell cell = getCell(x, y, false);
					if (cell.isPlaceForLetter()) {
						revealLetter(cell);
					}
				}
			}
		}
		notifyEvent(GridEvent.puzzleActionCalled());
	}

	public void notifyEvent(GridEvent event) {
		setChanged();
		notifyObservers(event);
	}

	/**
	 * Circles are collected and removed after the loop, so the list is not changed while it is
	 * being walked.
	 */
	private void showWordSearchSolution() {
		List<Word> userCircledWords = new ArrayList<Word>();
		for (int i = 0; i < words.size(); ++i) {
			if (words.get(i).isUserCircled()) {
				userCircledWords.add(words.get(i));
			}
			words.get(i).setHidden(false);
		}
		words.removeAll(userCircledWords);
	}

	/**
	 * Letter cells are marked checked. In a word search, the visible circles that match no word
	 * are removed instead.
	 */
	public void check() {
		if (wordSearch) {
			checkWordSearch();
		} else {
			for (int y = 0; y < height; ++y) {
				for (int x = 0; x < width; ++x) {
					Cell cell = getCell(x, y, false);
					if (cell.isPlaceForLetter()) {
						cell.setCheckedState();
					}
				}
			}
		}
		notifyEvent(GridEvent.puzzleActionCalled());
	}

	private void checkWordSearch() {
		// Walks backwards so each removal does not shift indexes still to be visited.
		for (int i = words.size() - 1; i >= 0; i--) {
			if (!(words.get(i).isUserCircled() && !words.get(i).isHidden())) {
				continue;
			}
			removeWord(words.get(i));
		}
	}

	/**
	 * Any empty or non-matching letter cell fails the grid. A word search is correct only when the
	 * list is non-empty and every word is visible and none is a solver's circle.
	 */
	public boolean checkCorrect() {
		if (wordSearch) {
			return checkWordSearchCorrect();
		} else {
			for (int y = 0; y < height; ++y) {
				for (int x = 0; x < width; ++x) {
					Cell cell = getCell(x, y, false);
					if (cell.isPlaceForLetter()) {
						if (cell.getAnswer().length() == 0) {
							return false;
						}
						if (!cell.matchSolution()) {
							return false;
						}
					}
				}
			}
		}
		return true;
	}

	private boolean checkWordSearchCorrect() {
		int uncoveredWords = 0;
		for (int i = 0; i < words.size(); ++i) {
			if (words.get(i).isHidden()) {
				continue;
			}
			if (!words.get(i).isUserCircled()) {
				uncoveredWords++;
			}
		}
		return uncoveredWords == words.size() && words.size() > 0;
	}

	public boolean checkCompleted() {
		if (wordSearch == false) {
			for (int y = 0; y < height; ++y) {
				for (int x = 0; x < width; ++x) {
					Cell cell = getCell(x, y, false);
					if (cell.isPlaceForLetter() && cell.getAnswer().length() == 0) {
						return false;
					}
				}
			}
			return true;
		} else {
			return checkWordSearchCompleted();
		}
	}

	/**
	 * Unlike the correctness test, this passes when extra circles are present, as long as every
	 * non-circled word is visible and there is at least one such word.
	 */
	private boolean checkWordSearchCompleted() {
		int xmlWords = 0;
		for (int i = 0; i < words.size(); ++i) {
			if (words.get(i).isUserCircled()) {
				continue;
			}
			if (words.get(i).isHidden()) {
				return false;
			}
			xmlWords++;
		}
		return xmlWords > 0;
	}

	/**
	 * Every letter cell is first reset to its hint letter or to empty and marked unrevealed. Saved
	 * progress is then replayed in row order, y outer, which is the order
	 * getNonFriendlyProgressString writes. isModified is cleared after the replay because each
	 * setAnswer sets it.
	 */
	public void revert(String progressParameter) {
		if (wordSearch) {
			revertWordSearch(progressParameter);
		} else {
			for (int y = 0; y < height; ++y) {
				for (int x = 0; x < width; ++x) {
					Cell cell = getCell(x, y, true);
					if (cell == null || !cell.isPlaceForLetter()){
						continue;
					}
					if(cell.hasHint){
						setAnswer(cell, cell.getHintLetter(), false);
					} else {
						setAnswer(cell, "", false);
					}
					cell.setRevealed(false);
				}
			}

			if (progressParameter != null && progressParameter.length() > 0){
				int index = 0;
				for (int y = 0; y < height; ++y) {
					for (int x = 0; x < width; ++x) {
						Cell cell = getCell(x, y, true);
						if (cell == null || !cell.isPlaceForLetter()){
							continue;
						}
						// Each letter cell takes one token: a single char, or "|...|" for longer
						// text. A leading * marks pencil and "-" means empty. For example
						// "A|*BC|-" gives A, pencil BC, then empty.
						char c = progressParameter.charAt(index);
						index++;
						String answer = String.valueOf(c);
						if (c == '|') {
							int index2 = progressParameter.indexOf('|', index);
							answer = progressParameter.substring(index, index2);
							index = index2 + 1;
						}
						boolean pencilMark = false;
						if (answer.startsWith("*")){
							pencilMark = true;
							answer = answer.substring(1);
						}
						if (answer.equals("-")){
							answer = "";
						}
						// A hinted cell still uses up its token, so later cells stay aligned, but
						// it keeps its hint.
						if(!cell.hasHint){
							setAnswer(cell, answer, pencilMark);
						}
					}
				}
			}
		}
		notifyOnComplete = true;
		notifyOnCorrect = true;
		isModified = false;
		notifyEvent(GridEvent.puzzleActionCalled());
	}

	/**
	 * Visible circles are removed and every other word is hidden. Each "(x1,y1,x2,y2)" group is
	 * then replayed as a drawn line: a matching word is unhidden, and any other line becomes a
	 * circle again. Text between groups, such as marks or word progress, is ignored.
	 */
	private void revertWordSearch(String progressParameter) {
		for (int i = words.size() - 1; i >= 0; i--) {
			Word wd = words.get(i);
			if (wd.isUserCircled() && !wd.isHidden() ) {
				removeWord(wd);
			} else {
				wd.setHidden(true);
			}
		}

		if (progressParameter != null && !progressParameter.isEmpty()) {
			int index1 = progressParameter.indexOf('(');
			while (index1 > -1) {
				int index2 = progressParameter.indexOf(')', index1);
				if (index2 == -1) {
					break;
				}
				String coordinates = progressParameter.substring(index1 + 1, index2);
				StringTokenizer tokenizer = new StringTokenizer(coordinates, ",");
				
				// A group with fewer than four numbers is skipped, and tokens after the fourth are
				// ignored. An unclosed '(' ends parsing.
				if (tokenizer.countTokens() < 4) {
					index1 = progressParameter.indexOf('(', index2);
					continue;
				}
				
				try {
					// Extract start and end points
					int x1 = Integer.parseInt(tokenizer.nextToken());
					int y1 = Integer.parseInt(tokenizer.nextToken());
					int x2 = Integer.parseInt(tokenizer.nextToken());
					int y2 = Integer.parseInt(tokenizer.nextToken());
					String wordId = "loaded-word-" + x1 + "-" + y1 + "-" + x2 + "-" + y2;
					Word tmpWord = new Word(wordId);
					// Create the word as drawing does: a circle the solver made, unless it matches
					// a real word
					tmpWord.setUserCircled(true);
					tmpWord.cells = gatherCells(new Point(x1, y1), new Point(x2, y2));
					unhideCorrectWordOrAddUserCircled(tmpWord);
				} catch (NumberFormatException e) {
					System.err.println("Error parsing wordsearch coordinates: " + e.getMessage());
				}
				
				index1 = progressParameter.indexOf('(', index2);
			}
		}
		super.setChanged();
		super.notifyObservers(new GridEvent(GridEvent.WORD_SEARCH_CHANGED));
	}


	/**
	 * Gives the cells on a horizontal, vertical or exact 45-degree line, ends included. (0,0) to
	 * (3,3) gives four cells, while (0,0) to (2,3) gives none. Positions covered by a span are
	 * skipped, and both points must lie inside the grid.
	 */
	public List<Cell> gatherCells(Point start, Point end) {
		List<Cell> newCells = new ArrayList<Cell>();
		int signX = signum(end.x - start.x);
		int signY = signum(end.y - start.y);
		if (signX != 0 && signY != 0 && 
			Math.abs(start.x - end.x) != Math.abs(start.y - end.y)) {
			return newCells;
		}
		int delta = Math.max(Math.abs(end.x - start.x), Math.abs(end.y - start.y));
		for (int i = 0; i <= delta; ++i) {
			int x = start.x + signX * i;
			int y = start.y + signY * i;
			Cell cell = getCell(x, y, true);
			if (cell != null) {
				newCells.add(cell);
			}
		}
		return newCells;
	}
	
	/**
	 * For each position on the old line, it adds the neighbour one step further along x and the
	 * one one step further along y, where these lie inside the grid, so observers repaint them
	 * too. (1,1) to (2,2) adds (2,1), (1,2), (3,2) and (2,3). A line of fewer than two cells adds
	 * nothing.
	 */
	private List<Cell> getExtraRedrawCells(List<Cell> cells) {
		List<Cell> newCells = new ArrayList<Cell>();
		if (cells.size() < 2) {
			return newCells;
		}
		Point start = getCellPosition(cells.get(0));
		Point end = getCellPosition(cells.get(cells.size() - 1));
		int signX = signum(end.x - start.x);
		int signY = signum(end.y - start.y);
		if (signX != 0 && signY != 0 && Math.abs(start.x - end.x) != Math.abs(start.y - end.y)) {
			return newCells;
		}
		int delta = Math.max(Math.abs(end.x - start.x), Math.abs(end.y - start.y));
		for (int i = 0; i <= delta; ++i) {
			int x = start.x + signX * i;
			int y = start.y + signY * i;
			if (signX != 0 && x + signX >= 0 && x + signX < width) {
				Cell cell = getCell(x + signX, y, true);
				if (cell != null) {
					newCells.add(cell);
				}
			}
			if (signY != 0 && y + signY >= 0 && y + signY < height) {
				Cell cell = getCell(x, y + signY, true);
				if (cell != null) {
					newCells.add(cell);
				}
			}
		}		
		return newCells;
	}

	private int signum(int i) {
		return i == 0?0:(i > 0?1:-1);
	}

	public boolean setAnswer(Cell cell, String letter, boolean pencilMode) {
		// pencilUsed is set before validation, so a rejected pencil entry still counts.
		if (pencilMode){
			this.pencilUsed = true;
		}
		// A rejected entry returns false before anything is written or announced.
		if (Sudoku && ! validSudokuInput(cell, letter, pencilMode)) {
			return false;
		}
		if (Coded && ! validCodedInput(cell, letter, pencilMode)) {
			return false;
		}

		setAnswerAndUpdateObservers(cell, letter, pencilMode);

		// Only an ink Sudoku entry removes its value from peers' pencil marks.
		if (Sudoku && ! pencilMode) {
			this.removeSudokuPeerPencilCandidates(cell, letter);
		}

		// In a coded puzzle the entry is copied to every cell with the same number, the entered
		// cell included.
		if (Coded && cell.hasNumber()){
			for(int x = 0; x < width; ++x)
				for (int y = 0; y < height; ++y) {
					Cell c = getCell(x, y, true);
					if(c != null && c.hasNumber() && c.number.equals(cell.number)) {
						setAnswerAndUpdateObservers(c, letter, pencilMode);
					}
				}
		}

		checkCompletion();

		return true;
	}

	private List<Cell> findCellByNumber(String number){
		List<Cell> result = new ArrayList<Cell>();
		for(int x = 0; x < width; ++x)
			for (int y = 0; y < height; ++y) {
				Cell c = getCell(x, y, true);
				if(c != null && c.hasNumber() && c.number.equals(number)) {
					result.add(c);
				}
			}
		return result;
	}

	/**
	 * A correct grid takes precedence and also turns off the plain completion event. Filling the
	 * last cell wrongly sends puzzleCompleted, and a later correction still sends
	 * puzzleCorrectlyCompleted once.
	 */
	public void checkCompletion() {
		GridEvent event = null;
		if (notifyOnCorrect && checkCorrect()) {
			event = GridEvent.puzzleCorrectlyCompleted();
			notifyOnCorrect = false;
			notifyOnComplete = false;
		} else if (notifyOnComplete && checkCompleted()) {
			event = GridEvent.puzzleCompleted();
			notifyOnComplete = false;
		}
		if (event != null) {
			notifyEvent(event);
		}
	}

	/**
	 * isModified is set and an event is sent only when Cell.setAnswer reports a change.
	 */
	private void setAnswerAndUpdateObservers(Cell cell, String letter, boolean pencilMark){
		if (cell.setAnswer(letter, pencilMark)) {
			isModified = true;
			super.setChanged();
			super.notifyObservers(GridEvent.answerChanged(cell, letter));
		}

	}

	/**
	 * Clearing, pencil entries and re-entering the cell's own letter always pass. Otherwise the
	 * entry is refused if any other cell holds the same letter in ink, compared case-sensitively:
	 * with "A" in the cells numbered 5, typing "A" into a cell numbered 8 is refused.
	 */
	private boolean validCodedInput(Cell cell, String letter, boolean pencilMark){
		if (letter.length() == 0 || pencilMark || cell.getAnswer().equals(letter)) {
			return true;
		}

		for (int x = 0; x < width; ++x) {
			for (int y = 0; y < height; ++y) {
				Cell anotherCell = getCell(x, y, false);
				if (this.isCodedConflict(cell, anotherCell, letter)) {
					return false;
				}
			}
		}
		return true;
	}

	private boolean isCodedConflict(Cell cellToCheck, Cell anotherCell, String answerToCheck) {
		if (cellToCheck.equals(anotherCell)) {
			return false;
		}

		if (anotherCell.getAnswer().length() == 0 || anotherCell.isPencilMark()) {
			return false;
		}
		return anotherCell.getAnswer().equals(answerToCheck);
	}

	private boolean validSudokuInput(Cell cell,
		String letter, boolean pencilMode)
	{
		// The checks run in order: clearing, pencil entry or validation turned off accepts at
		// once; then the alphabet form is checked; placement is checked last.
		if (letter.length() == 0 || pencilMode || ! this.validateSudoku)
			return true;

		if (hasAlphabetItems() && !canBeSudokuEntry(letter))
			return false;

		// With no alphabet, only single-character entries are taken.
		if (! hasAlphabetItems() && letter.length() > 1)
			return false;

		if (! shouldValidateSudokuPlacement(letter))
			return true;

		return validSudokuPlacement(cell, letter);
	}

	/**
	 * With items 1 to 12, "1" skips the placement check because 10, 11 or 12 may still be typed;
	 * "5" does not skip it.
	 */
	private boolean shouldValidateSudokuPlacement(String value) {
		return validateSudoku
				&& value != null
				&& value.length() > 0
				&& isAlphabetEntry(value)
				&& ! hasAlphabetEntryPrefix(value);
	}

	/**
	 * The box is found by integer division: with 3x3 boxes, cell (7,4) lies in box (2,1), which
	 * covers x 6 to 8 and y 3 to 5. Box, row and column are scanned, and only ink entries
	 * conflict.
	 */
	private boolean validSudokuPlacement(Cell cell, String letter) {
		Point cellPosition = getCellPosition(cell);
		int blockX = cellPosition.x / sudokuBoxWidth;
		int blockY = cellPosition.y / sudokuBoxHeight;

		for (int x = 0; x < sudokuBoxWidth; ++x) {
			for (int y = 0; y < sudokuBoxHeight; ++y ) {
				Cell cellInTheBlock = getCell(
						blockX * sudokuBoxWidth + x,
						blockY * sudokuBoxHeight + y,
						false);
				if (isSudokuConflict(cell, cellInTheBlock, letter)) return false;
			}
		}

		for (int x = 0; x < width; ++x) {
			Cell cellInTheRow = getCell(x, cellPosition.y, false);
			if (isSudokuConflict(cell, cellInTheRow, letter)) return false;
		}

		for (int y = 0; y < height; ++y) {
			Cell cellInTheColumn = getCell(cellPosition.x, y, false);
			if (isSudokuConflict(cell, cellInTheColumn, letter)) return false;
		}

		return true;
	}

	/**
	 * Runs only for a one-character value in a single-character alphabet. The seen list stops a
	 * cell shared by the row, column or box from being handled twice.
	 */
	private void removeSudokuPeerPencilCandidates(Cell selectedCell, String value) {
		if (! Sudoku || selectedCell == null || value == null || value.length() != 1
				|| ! usesSingleCharacterAlphabet()) {
			return;
		}

		Point cellPosition = getCellPosition(selectedCell);
		List<Cell> seen = new ArrayList<Cell>();

		for (int x = 0; x < width; ++x) {
			removeSudokuPencilCandidate(selectedCell, getCell(x, cellPosition.y, false), value, seen);
		}
		for (int y = 0; y < height; ++y) {
			removeSudokuPencilCandidate(selectedCell, getCell(cellPosition.x, y, false), value, seen);
		}

		int blockX = cellPosition.x / sudokuBoxWidth;
		int blockY = cellPosition.y / sudokuBoxHeight;
		for (int x = 0; x < sudokuBoxWidth; ++x) {
			for (int y = 0; y < sudokuBoxHeight; ++y) {
				removeSudokuPencilCandidate(selectedCell,
						getCell(blockX * sudokuBoxWidth + x, blockY * sudokuBoxHeight + y, false),
						value,
						seen);
			}
		}
	}

	/**
	 * Rebuilds the pencil string in alphabet order without the value, so pencil "159" less "5"
	 * becomes "19". An empty result is written as an ink blank, which clears the cell.
	 */
	private void removeSudokuPencilCandidate(Cell selectedCell, Cell cell, String value,
			List<Cell> seen) {
		if (cell == null || cell == selectedCell || seen.contains(cell) || ! cell.isPencilMark()
				|| ! containsAlphabetToken(cell.getAnswer(), value)) {
			return;
		}

		seen.add(cell);
		StringBuilder nextValue = new StringBuilder();
		String[] items = getAlphabetItems();
		for (int i = 0; i < items.length; i++) {
			if (! items[i].equalsIgnoreCase(value) && containsAlphabetToken(cell.getAnswer(), items[i])) {
				nextValue.append(items[i]);
			}
		}
		setAnswerAndUpdateObservers(cell, nextValue.toString(), nextValue.length() > 0);
	}

	private boolean isSudokuConflict(Cell cellToBeChecked, Cell anotherCell,
		String answerToBeChecked)
	{
		if ( cellToBeChecked.equals(anotherCell) ) {
			return false;
		}

		if ( anotherCell.getAnswer().length() == 0 ){
			return false;
		}

		if ( anotherCell.isPencilMark()) {
			return false;
		}

		// Compared case-insensitively, unlike the coded-puzzle check.
		return anotherCell.getAnswer().equalsIgnoreCase( answerToBeChecked );
	}

	/**
	 * Word search has its own format. Sudoku, or friendly 0, gives the per-cell string; 1 gives
	 * word progress joined by '+'; 2 also puts one 0/1 mark per word in front.
	 */
	public String getProgressString(int friendly, boolean encode) {
		if (wordSearch) {
			return getWordSearchProgressString(friendly, encode);
		}
		if (friendly == 0 || Sudoku) {
			return getNonFriendlyProgressString();
		} else {
			return getFriendlyProgressString(friendly==2, encode);
		}
	}

	/**
	 * Each visible word becomes "(x1,y1,x2,y2)", preceded by its progress when friendly is set.
	 * Marks are 1 for a real word and 0 for a circle. Friendly 0 with two words gives
	 * "(0,0,3,0)+(1,1,1,4)", while friendly 2 gives "10+(0,0,3,0)+(1,1,1,4)" with each word's
	 * progress text before its group.
	 */
	private String getWordSearchProgressString(int friendly, boolean encode) {
		String progress = "";
		String marks = "";
		for (int i=0; i < words.size(); i++) {
			Word word = words.get(i);
			if (word.isHidden()) continue;
			marks += (word.isUserCircled()? '0': '1');
			progress += "+";
			Point start = getCellPosition(word.getStartAt());
			Point end = getCellPosition(word.getEndOn());
			if (friendly != 0) {
				progress += mayEncode(word.getProgress(), encode);
			}
			progress += "(" + start.x + "," + start.y + "," + end.x + "," + end.y + ")";
		}
		if ( progress.length() > 0 ) {
			return friendly == 2? marks + progress: progress.substring(1);
		} else {
			return "";
		}
	}

	/**
	 * Row order, skipping span-covered positions, which is the order revert reads. Any token
	 * longer than one char is wrapped in bars, so a single pencil letter B becomes "|*B|".
	 */
	private String getNonFriendlyProgressString() {
		String progress = "";
		for (int y = 0; y < height; ++y) {
			for (int x = 0; x < width; ++x) {
				Cell cell = getCell(x, y, true);
				if (cell == null || !cell.isPlaceForLetter()) {
					continue;
				}
				String cellProgress = cell.noAnswer()?
					"-":
					cell.getAnswer();

				if(cell.isPencilMark() ){
					cellProgress = "*"+cellProgress;
				}
				if(cellProgress.length()>1){
					cellProgress = "|"+cellProgress+"|";
				}
				progress += cellProgress;
			}
		}
		return progress;
	}

	/**
	 * Covers every word, hidden and keyword ones included, each marked 1 or 0 by whether it
	 * matches its solution.
	 */
	private String getFriendlyProgressString(boolean addMark, boolean encode) {
		String progress = "";
		String marks = "";
		for (int i = 0; i < words.size(); ++i) {
			Word word = words.get(i);
			progress += "+" + mayEncode(word.getProgress(), encode);
			marks += (word.matchSolution() ? '1' : '0');
		}
		return addMark? marks + progress: progress.substring(1);
	}

	/**
	 * Stands in when nothing is selected, so callers can call belongs on the selected word without
	 * a null check.
	 */
	private Word nullWord = new Word("null");
	private Word selectedWord = null;
	public Word getSelectedWord(){
		return selectedWord!=null?selectedWord:nullWord;
	}

	/**
	 * Does nothing for a word equal to the current one, so no event is sent; otherwise the event
	 * carries both the previous word and the new one.
	 */
	public void selectWord(Word selectedWord) {
		if (getSelectedWord().equals(selectedWord)) {
			return;
		}
		Word prevSelectedWord = getSelectedWord();
		this.selectedWord = selectedWord;
		super.setChanged();
		super.notifyObservers(GridEvent.newWordSelected(prevSelectedWord,
				selectedWord));
	}

	public Word getEqualsWord(Word newWord) {
		for (int i = 0; i < words.size(); ++i) {
			Word word = words.get(i);
			if (word.sameCells(newWord)) {
				return word;
			}
		}
		return null;
	}
	
	private void removeWord(Word word) {
		words.remove(word);
	}

	public boolean isPencilMode() {
		return pencilMode;
	}

	/**
	 * Each change of mode resets pencilUsed.
	 */
	public void setPencilMode(boolean pencilMode) {
		this.pencilUsed = false;
		this.pencilMode = pencilMode;
	}

	public Word getKeyword() {
		for (int i = 0; i < words.size(); ++i) {
			Word word = words.get(i);
			if (word.isKeyword()) {
				return word;
			}
		}
		return null;
	}

	public Cell getPrevCursorOwner() {
		return prevCursorOwner;
	}

	/**
	 * Drawing the same line again toggles it: a matching circle is removed and a real word's
	 * hidden state flips. A new line is added as given unless it starts and ends on the same cell
	 * and one-letter words are off. The event is sent in every case.
	 */
	public void unhideCorrectWordOrAddUserCircled(Word newWord) {
		Word alreadyExisted = getEqualsWord(newWord);
		if (alreadyExisted != null) {
			if (alreadyExisted.isUserCircled()) {
				removeWord(alreadyExisted);
			} else {
				alreadyExisted.setHidden(!alreadyExisted.isHidden());
			}
			// revert, which rebuilds the saved circles through here, clears the flag again
			isModified = true;
		} else {
			if ((newWord.getStartAt() == newWord.getEndOn()) && !oneLetterWords) {
				// do not put cursorWord
			} else {
				addWord(newWord);
				isModified = true;
			}
		}
		setChanged();
		notifyObservers(GridEvent.wordUncovered(newWord));
	}
	
	/**
	 * The event's affected cells include the old line and its neighbours, so observers can erase
	 * the previous drag.
	 */
	public void updateCursorWord(Point start, Point end) {
		List<Cell> cells = cursorWord.cells;
		cursorWord.cells = gatherCells(start, end);
		GridEvent event = GridEvent.wordUncovered(cursorWord); 
		event.affectedCells.addAll(cells);
		event.affectedCells.addAll(getExtraRedrawCells(cells));
		setChanged();
		notifyObservers(event);
	}
	
	public void clearCursorWord() {
		List<Cell> cells = cursorWord.cells;
		cursorWord.cells = new ArrayList<Cell>();
		GridEvent event = GridEvent.wordUncovered(cursorWord); 
		event.affectedCells.addAll(cells);
		setChanged();
		notifyObservers(event);		
	}

	/**
	 * Records the progress in appletSettings.storedProgress as well as returning it.
	 */
	public String getSubmit(AppletSettings appletSettings, boolean encode) {
		String progress = getProgressString(
		        appletSettings.FriendlySubmitString ? 1 : 0 , encode);
		appletSettings.storedProgress = progress;
		return progress;
	}

	private static String URLencode(String input) {
	    try {
	        // Form-encodes the text as UTF-8. The fallback keeps ASCII letters and digits and
	        // writes every other UTF-8 byte as %XX. If that also fails, the text built so far is
	        // returned.
	        return URLEncoder.encode(input, "UTF-8");
	    } catch (UnsupportedEncodingException e) {
	        System.err.println("Error encoding URL: " + e.getMessage());
	        StringBuilder out = new StringBuilder(input.length());
	        try {
	            byte[] bytes = input.getBytes("UTF-8");
	            
	            for (byte b : bytes) {
	                if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')) {
	                    out.append((char) b);
	                } else {
	                    out.append('%');
	                    out.append(String.format("%02X", b & 0xFF));
	                }
	            }
	        } catch (Exception ex) {
	            System.err.println("Error in fallback encoding: " + ex.getMessage());
	        }
	        
	        return out.toString();
	    }
	}
	
	private String mayEncode(String input, boolean encode) {
		return encode? URLencode(input): input;
	}

	/**
	 * Each placeholder is replaced only at its first occurrence, in this fixed order, so a
	 * placeholder that appears inside an earlier substitution is also replaced. forPost decides
	 * encoding, and %SUBMIT% also stores the progress. %KEYWORD% stays in the URL when there is no
	 * keyword.
	 */
	public String subPlaceholders(AppletSettings appletSettings,
			String inputUrl, int seconds, boolean forPost) {

		String processedUrl = inputUrl;
		int index = processedUrl.indexOf("%SUBMIT%");
		if (index != -1) {
			processedUrl = processedUrl.substring(0,
							index)
					+ getSubmit(appletSettings, forPost)
					+ processedUrl.substring(index
							+ "%SUBMIT%".length());
		}

		// Friendly level 0 never passes through mayEncode, so this text is inserted unencoded even
		// when forPost is set.
		index = processedUrl.indexOf("%PROGRESS%");
		if (index != -1) {
			processedUrl = processedUrl.substring(0,
							index)
					+ getProgressString(0,
									forPost)
					+ processedUrl.substring(index
							+ "%PROGRESS%".length());
		}

		index = processedUrl.indexOf("%MARKED%");
		if (index != -1) {
			processedUrl = processedUrl.substring(0,
							index)
					+ getProgressString(2,
									forPost)
					+ processedUrl.substring(index
							+ "%MARKED%".length());
		}

		index = processedUrl.indexOf("%CHARSET%");
		if (index != -1) {
			processedUrl = processedUrl.substring(0,
							index)
					+ appletSettings.OutputCharset
					+ processedUrl.substring(index
							+ "%CHARSET%".length());
		}

		index = processedUrl.indexOf("%TIME%");
		if (index != -1) {
			processedUrl = processedUrl.substring(0,
							index)
					+ Integer.toString(seconds)
					+ processedUrl.substring(index
							+ "%TIME%".length());
		}

		index = processedUrl.indexOf("%KEYWORD%");
		if (index != -1 && getKeyword() != null) {
			processedUrl = processedUrl.substring(0,
							index)
					+ getKeyword().getProgress()
					+ processedUrl.substring(index
							+ "%KEYWORD%".length());
		}
		return processedUrl;
	}
}
