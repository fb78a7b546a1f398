/*
 * Display options for one block of clues; noClueLinks reports true for any ordering other than the
 * two named constants, null included.
 */
package com.cc.clue;

public class ClueViewSettings
{
	public boolean cluesInCells = false;
	public boolean hideNumbers = false;
	public static final String NORMAL_ORDERING = "normal";
	public static final String POSITION_ORDERING = "by-position";
	public String ordering = NORMAL_ORDERING;
	public HtmlSnippet
			title;
	public Clue[] clues = new Clue[0];

	public boolean noClueLinks()
	{
		return !NORMAL_ORDERING.equals(ordering) && !POSITION_ORDERING.equals(ordering);
	}
}
