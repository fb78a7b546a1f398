package com.cc.clue;

import com.cc.grid.Cell;
import com.cc.grid.Grid;
import com.cc.grid.Word;

import sjg.xml.Element;

/**
 * One clue: its text and number, and the word of the grid that it names by id.
 */
public class Clue
{
	public HtmlSnippet question = new HtmlSnippet("");
	public String number = "";
	/** 0 across, 1 down, or the index of the clue list for other puzzles. */
	public int direction;
	/** The clue square that shows this clue, or null for a clue in a list. */
	public Cell inCell = null;
	/** Greater than 0 when the clue only points to the clue of a word it continues. */
	public int isLink = 0;
	/** The element the clue was read from; it is saved back unchanged. */
	public Element inputXML = null;

	private final int containerId;
	private final Grid grid;
	private String wordId = null;
	private String url = null;

	/**
	 * @param containerId index of the clue list in the ClueBlock that holds this clue
	 * @param grid the grid whose word the clue names
	 */
	public Clue(int containerId, Grid grid)
	{
		this.containerId = containerId;
		this.grid = grid;
	}

	public int getContainerId()
	{
		return containerId;
	}

	public String getWordId()
	{
		return wordId;
	}

	public void setWordId(String wordId)
	{
		this.wordId = wordId;
	}

	/**
	 * @return the word this clue names, or null when it names none
	 */
	public Word getWord()
	{
		// The word is looked up by id on every call rather than kept, so the clue follows whatever
		// word the grid holds under that id at the time.
		return wordId == null ? null : grid.findWord(wordId);
	}

	/**
	 * @return the address of the clue's hint page, or null
	 */
	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public boolean isUrlSpecified()
	{
		// An empty address counts as none, the same as null.
		return url != null && url.length() > 0;
	}

	/**
	 * Reveals the clue's word in the grid.
	 */
	public void reveal()
	{
		Word word = getWord();
		if (word != null)
			word.reveal(grid);
	}

	/**
	 * This method, getStartAt and isSquareBelong give null or false when the clue names no word.
	 * reveal does nothing in that case.
	 */
	public Cell getFirstEmpty()
	{
		Word word = getWord();
		return word == null ? null : word.getFirstEmpty();
	}

	public Cell getStartAt()
	{
		Word word = getWord();
		return word == null ? null : word.getStartAt();
	}

	public boolean isSquareBelong(Cell cell)
	{
		Word word = getWord();
		return word != null && word.belongs(cell);
	}

}
