package com.cc.grid;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Describes one change in the grid; affectedCells lists every cell a listener should redraw.
 */
public class GridEvent {

	public static final int ANSWER_CHANGED     = 0;
	public static final int CURSOR_MOVED       = 1;
	public static final int PUZZLE_COMPLETED   = 2;
	public static final int PUZZLE_CORRECTLY_COMPLETED = 3;
	public static final int WORD_UNCOVERED     = 4;
	public static final int NEW_WORD_SELECTED  = 5;
	public static final int PUZZLE_ACTION_CALLED = 6;
	public static final int WORD_SEARCH_CHANGED = 7;
	public static final int MULTI_LETTER_MODE_CHANGED = 8;

	public int eventType;
	public List<Cell> affectedCells = new ArrayList<Cell>();
	public String newAnswer;
	public Word word;

	public GridEvent(int eventType) {
		this.eventType = eventType;
	}

	public static GridEvent puzzleActionCalled() {
		return new GridEvent(PUZZLE_ACTION_CALLED);
	}
	
	public static GridEvent puzzleCompleted() {
		return new GridEvent(PUZZLE_COMPLETED);
	}

	public static GridEvent puzzleCorrectlyCompleted() {
		return new GridEvent(PUZZLE_CORRECTLY_COMPLETED);
	}

	public static GridEvent answerChanged(Cell cell, String newAnswer) {
		GridEvent event = new GridEvent(ANSWER_CHANGED);
		event.affectedCells.add(cell);
		event.newAnswer = newAnswer;
		return event;
	}

	/**
	 * The new cursor cell goes first and the previous one second; either may be null if the caller
	 * passes null.
	 */
	public static GridEvent cursorMoved(Cell prevCursorOwner, Cell newCursorOwner) {
		GridEvent event = new GridEvent(CURSOR_MOVED);
		event.affectedCells.add(newCursorOwner);
		event.affectedCells.add(prevCursorOwner);
		return event;
	}
	
	/**
	 * Both words must be non-null, since their cells are read directly. A cell shared by both
	 * words appears twice in the list.
	 */
	public static GridEvent newWordSelected(Word prevSelectedWord, Word newSelectedWord) {
		GridEvent event = new GridEvent(NEW_WORD_SELECTED);
		event.word = newSelectedWord;
		
		// if a new word has been selected then update the cells accordingly
		event.affectedCells.addAll(newSelectedWord.getCells());
		
		// update the affected cells to show that they are no longer part of the selected word
		event.affectedCells.addAll(prevSelectedWord.getCells());
		return event;
	}

	public static GridEvent wordUncovered(Word word) {
		GridEvent event = new GridEvent(WORD_UNCOVERED);
		event.word = word;
		event.affectedCells.addAll(word.getCells());
		return event;
	}
	
	/**
	 * @param processURL The URL that will be POSTed to.
	 * @return The URL found as a result of the POST.
	 * @throws java.io.IOException
	 */
	public static String postSubmissionUrl(String processURL) throws IOException {
	    URL url;
	    URLConnection urlConn = null;
	    DataOutputStream printout;
	    BufferedReader input = null;

	    // Find the end of the URL and the beginning of the query string; a URL without one is
	    // posted with an empty body.
	    if (processURL.indexOf('?') < 0)
	        processURL += '?';
	    int index = processURL.indexOf('?');

	    try {
	        url = (URI.create(processURL.substring(0, index))).toURL();

	        // URL connection channel.
	        urlConn = url.openConnection();

	        // Let the run-time system (RTS) know that we want input.
	        urlConn.setDoInput(true);

	        // Let the RTS know that we want to do output.
	        urlConn.setDoOutput(true);

	        // Don't use a cached copy.
	        urlConn.setUseCaches(false);

	        // Use a post method so the server knows that we are going to
	        // send content of the type specified below.
	        urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

	        // Create a DataOutputStream.
	        printout = new DataOutputStream(urlConn.getOutputStream());

	        // Send the args.
	        printout.writeBytes(processURL.substring(index + 1));
	        printout.flush();
	        printout.close();

	        // Get the response.
	        input = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
	        String line;
	        // Returns the text after the first "url=" found on any line, matched without regard to
	        // case, while keeping the line's own case. Returns null if no line holds it.
	        while (null != ((line = input.readLine()))) {
	            String lowerLine = line.toLowerCase();
	            int urlIndex = lowerLine.indexOf("url=");
	            if (urlIndex > -1) {
	                return line.substring(urlIndex + "url=".length());
	            }
	        }
	        return null;
	    } finally {
	        if (input != null) {
	            input.close();
	        }
	    }
    }

}
