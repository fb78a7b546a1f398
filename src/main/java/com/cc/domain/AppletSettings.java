package com.cc.domain;

import com.cc.clue.HtmlSnippet;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;

/**
 * The settings and metadata of one puzzle. The loaders fill what their file holds; every other
 * field keeps the value that a puzzle without that setting needs.
 */
public class AppletSettings {

	/** The placeholders that Grid.subPlaceholders replaces in an address. */
	private static final String[] PLACEHOLDERS = { "%SUBMIT%", "%PROGRESS%", "%MARKED%", "%CHARSET%", "%TIME%",
			"%KEYWORD%" };

	public int width = 0;
	public int height = 0;
	public Color appletBackgroundColor = null;
	public CrosswordActions actions = new CrosswordActions();

	// metadata
	public String m_title = "";
	public String m_copyright = "";
	/** Formatted title and copyright from the settings, or null when the file has none. */
	public HtmlSnippet title = null;
	public HtmlSnippet copyright = null;
	public String creator = "";
	public String created = "";
	public String editor = "";
	public String rights = "";
	public String publisher = "";
	public String description = "";
	public String instructions = "";

	/** True once the puzzle has been saved as the solver's own file. */
	public boolean isSolving = false;
	/** Progress last submitted; revert goes back to it, or to an empty grid when null. */
	public String storedProgress = null;
	public boolean hideNumbersInCell = false;

	// clue lists
	public Font ClueFont = new Font("SansSerif", Font.PLAIN, 12);
	public int ClueGutter = 4;
	public int ClueViewWidth = 250;
	/** 0 right of the grid, 1 left, 2 below. */
	public int cluesPosition = 0;
	public Color clueColor = Color.black;
	public Color clueSelectionColor = Color.blue;
	public boolean clueRightAlign = false;
	public boolean cluesIndentAlign = false;
	public boolean clueBoldNumbers = false;
	public boolean clueCenterHeading = false;
	public boolean clueNumberPeriod = false;
	public String clueUrlText = "Hint";
	public String clueUrlTargetFrame = "_blank";
	public Color clueUrlColor = Color.blue;
	public Color ScrollColor = null;
	public Color solvedClueColor = Color.gray;

	// buttons
	public boolean buttonsBelow = false;
	public boolean wideButtons = false;
	public boolean graphicalButtons = false;

	// submit and completion
	public String SubmitURL = null;
	public String SubmitFrame = "_blank";
	public String SubmitMethod = "GET";
	public String OutputCharset = "UTF-8";
	public boolean CompleteOnlyIfCorrect = true;
	public boolean FriendlySubmitString = false;
	/** Reveals allowed before the reveal buttons are disabled. */
	public int MaxCheats = Integer.MAX_VALUE;
	public boolean showSolution = true;
	public String CompletionMessage = "";
	public String CompletionURL = null;
	public Image completionImage = null;

	// timer
	public boolean timerOn = true;
	public boolean allowPauseTimer = true;
	public boolean startTimerOnLoad = true;
	/** Seconds already spent on the puzzle when it was loaded. */
	public int timerInitialValue = 0;

	/**
	 * Width of the string in the graphics' current font, in whole pixels.
	 */
	public int stringWidth(Graphics g, String s) {
		// Rounded to whole pixels, so summing many of these drifts. stringWidthFloat keeps the
		// fractions.
		return g.getFontMetrics().stringWidth(s);
	}

	/**
	 * Width of the string in the graphics' current font, with fractions kept.
	 */
	public float stringWidthFloat(Graphics2D g, String s) {
		return (float) g.getFont().getStringBounds(s, g.getFontRenderContext()).getWidth();
	}

	/**
	 * The copyright as shown after the title: with a copyright sign in front unless the text
	 * already starts with one.
	 */
	public String copyrightString() {
		String text = m_copyright.trim();
		String lower = text.toLowerCase();
		if (text.startsWith("\u00A9") || lower.startsWith("(c)") || lower.startsWith("copyright"))
			return text;
		return "\u00A9 " + text;
	}

	/**
	 * @return true when the address holds none of the placeholders that the grid fills in, so
	 *         the entries must be appended to it
	 */
	public static boolean HasNoPlaceholder(String url) {
		// Any of the listed placeholders counts, wherever it stands in the address. The address
		// must not be null, or indexOf throws.
		for (String placeholder : PLACEHOLDERS)
			if (url.indexOf(placeholder) >= 0)
				return false;
		return true;
	}
}
