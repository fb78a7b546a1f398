package com.cc.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cc.clue.ClueBlock;
import com.cc.clue.ClueViewSettings;
import com.cc.domain.AppletSettings;
import com.cc.grid.Cell;
import com.cc.grid.Grid;
import com.cc.grid.GridEvent;
import com.cc.grid.Word;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Loads puzzles as PuzzleFrame does: new Grid, new ClueBlock, load, then initAfterLoad. Both test
 * puzzles hold the same 3x3 grid: CAT / A#O / ROW.
 */
class PuzzleLoadingTest {

	private final AppletSettings settings = new AppletSettings();
	private final Grid grid = new Grid();
	private final ClueBlock clueBlock = new ClueBlock(grid);
	private final List<Integer> events = new ArrayList<Integer>();

	/**
	 * A .puz as PuzLoader reads it: header fields at their offsets (checksums left zero, as the
	 * loader does not read them), solution and fill grids, strings, clues, optional sections.
	 */
	static byte[] puz(String magic, String fill, byte[] sections) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] header = new byte[52];
		byte[] magicBytes = magic.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(magicBytes, 0, header, 2, magicBytes.length);
		System.arraycopy("1.3".getBytes(StandardCharsets.US_ASCII), 0, header, 24, 3);
		header[44] = 3;
		header[45] = 3;
		header[46] = 4;
		out.write(header);
		out.write("CATA.OROW".getBytes(StandardCharsets.ISO_8859_1));
		out.write(fill.getBytes(StandardCharsets.ISO_8859_1));
		for (String s : new String[] { "Small puz", "Tester", "2026 Tester", "Pet that purrs", "Vehicle",
				"Pull along", "Line of seats", "" }) {
			out.write(s.getBytes(StandardCharsets.ISO_8859_1));
			out.write(0);
		}
		out.write(sections);
		return out.toByteArray();
	}

	private void load(byte[] data) {
		new PuzLoader(data).load(settings, grid, clueBlock);
		grid.initAfterLoad(clueBlock);
		grid.addObserver((subject, event) -> events.add(((GridEvent) event).eventType));
	}

	private void type(String... rows) {
		for (int y = 0; y < rows.length; y++)
			for (int x = 0; x < rows[y].length(); x++)
				if (rows[y].charAt(x) != '#')
					grid.setAnswer(grid.getCell(x, y, false), String.valueOf(rows[y].charAt(x)), false);
	}

	private void assertSmallPuzzle() {
		assertEquals(3, grid.width);
		assertEquals(3, grid.height);
		assertTrue(grid.getCell(1, 1, false).isBlock());
		assertEquals("1", grid.getCell(0, 0, false).number);
		assertEquals("2", grid.getCell(2, 0, false).number);
		assertEquals("3", grid.getCell(0, 2, false).number);
		assertEquals(4, grid.getWords().size());
		ClueViewSettings[] lists = clueBlock.toArray();
		assertEquals("Across", lists[0].title.toPlainText());
		assertEquals("Pet that purrs", lists[0].clues[0].question.toPlainText());
		assertEquals("Pull along", lists[1].clues[1].question.toPlainText());
		assertEquals("2", lists[1].clues[1].number);
		Word tow = lists[1].clues[1].getWord();
		assertEquals(grid.getCell(2, 2, false), tow.getEndOn());
		assertEquals("T", tow.getStartAt().solution);
		assertEquals("Tester", settings.creator);
	}

	@Test
	void puzLoadsGridWordsAndClues() throws IOException {
		load(puz("ACROSS&DOWN", "C--------", new byte[0]));
		assertSmallPuzzle();
		assertEquals("Small puz", settings.m_title);
		assertEquals("C", grid.getCell(0, 0, false).getAnswer());
		assertTrue(settings.actions.isRevealActionEnabled());
	}

	@Test
	void ipuzLoadsGridWordsAndClues() throws IOException {
		byte[] data;
		try (InputStream in = getClass().getResourceAsStream("/small.ipuz")) {
			data = in.readAllBytes();
		}
		IpuzLoader loader = new IpuzLoader(data);
		assertTrue(loader.isSupportedFormat());
		loader.load(settings, grid, clueBlock);
		grid.initAfterLoad(clueBlock);
		assertSmallPuzzle();
		assertTrue(grid.getCell(1, 2, false).hasCircleInSquare);
		assertFalse(grid.getCell(1, 2, false).hasNumber(), "a styled cell with the empty value is unnumbered");
		assertEquals("Line of seats (3)", clueBlock.toArray()[0].clues[1].question.toPlainText());
		assertTrue(clueBlock.toArray()[0].clues[1].question.getParts()[1].isItalic());
	}

	@Test
	void rightAnswersCompleteThePuzzleAndAWrongLetterDoesNot() throws IOException {
		load(puz("ACROSS&DOWN", "---------", new byte[0]));
		type("CAT", "X#O", "ROW");
		assertTrue(events.contains(GridEvent.PUZZLE_COMPLETED));
		assertFalse(events.contains(GridEvent.PUZZLE_CORRECTLY_COMPLETED));

		grid.setAnswer(grid.getCell(0, 1, false), "a", false);
		assertTrue(events.contains(GridEvent.PUZZLE_CORRECTLY_COMPLETED));
	}

	@Test
	void checkMarksOnlyWrongFirmLetters() throws IOException {
		load(puz("ACROSS&DOWN", "---------", new byte[0]));
		type("CXT");
		grid.setAnswer(grid.getCell(2, 1, false), "Q", true);
		grid.check();
		assertTrue(grid.getCell(1, 0, false).isCheckedWrong);
		assertFalse(grid.getCell(0, 0, false).isCheckedWrong);
		assertFalse(grid.getCell(2, 1, false).isCheckedWrong, "pencil marks are not checked");
		assertFalse(grid.getCell(0, 1, false).isCheckedWrong, "empty cells are not checked");

		grid.setAnswer(grid.getCell(1, 0, false), "A", false);
		assertFalse(grid.getCell(1, 0, false).isCheckedWrong, "a new entry clears the mark");
	}

	@Test
	void revealFillsFromTheSolutionAndCountsAsRevealed() throws IOException {
		load(puz("ACROSS&DOWN", "C--------", new byte[0]));
		Cell a = grid.getCell(1, 0, false);
		grid.revealLetter(a);
		assertEquals("A", a.getAnswer());
		assertTrue(a.getRevealed());
		assertFalse(grid.getCell(0, 0, false).getRevealed(), "a correct letter is left as it is");

		Word row = clueBlock.toArray()[0].clues[1].getWord();
		row.reveal(grid);
		assertEquals("ROW", row.getProgress());
		assertTrue(grid.getCell(2, 2, false).getRevealed());

		grid.revert(null);
		assertEquals("", a.getAnswer());
		assertFalse(a.getRevealed());
	}

	@Test
	void rebusSectionNeedsTheWholeEntry() throws IOException {
		// GRBS marks cell (2,2) with rebus 1, and RTBL key 0 holds its solution
		ByteArrayOutputStream sections = new ByteArrayOutputStream();
		sections.write("GRBS\u0009\0\0\0".getBytes(StandardCharsets.ISO_8859_1));
		sections.write(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 1, 0 });
		sections.write("RTBL\0\0\0\0 0:WIN;\0".getBytes(StandardCharsets.ISO_8859_1));
		load(puz("ACROSS&DOWN", "---------", sections.toByteArray()));

		Cell cell = grid.getCell(2, 2, false);
		assertEquals("WIN", cell.solution);
		cell.setAnswer("W", false);
		assertFalse(cell.matchSolution());
		cell.setAnswer("win", false);
		assertTrue(cell.matchSolution());
	}

	@Test
	void hintCellShowsItsLetterWithoutAUserAnswer() {
		Cell cell = new Cell(2);
		cell.solution = "E";
		cell.hasHint = true;
		assertEquals("E", cell.getAnswer());
		assertTrue(cell.noAnswer());
		assertFalse(cell.hasUserAnswer());
		assertTrue(cell.matchSolution());

		cell.setAnswer("E", false);
		assertFalse(cell.hasUserAnswer(), "the hint letter itself is not the solver's");
		cell.setAnswer("F", true);
		assertTrue(cell.hasUserAnswer());
		assertTrue(cell.isPencilMark());
	}

	@Test
	void ipuzValuesWrittenAsStringsAndOneClueList() {
		String ipuz = "{\"version\": \"http://ipuz.org/v2\", \"kind\": [\"http://ipuz.org/crossword#1\"],"
				+ " \"dimensions\": {\"width\": 3, \"height\": 3},"
				+ " \"puzzle\": [[\"1\", \"0\", \"2\"], [\"0\", \"#\", \"0\"], [\"3\", \"0\", \"0\"]],"
				+ " \"solution\": [[\"C\", \"A\", \"T\"], [\"A\", \"#\", \"O\"], [\"R\", \"O\", \"W\"]],"
				+ " \"clues\": {\"Across\": [[\"1\", \"Pet &lt;feline&gt;\"], [\"3\", \"Line of seats\"]]}}";
		new IpuzLoader(ipuz.getBytes(StandardCharsets.UTF_8)).load(settings, grid, clueBlock);
		grid.initAfterLoad(clueBlock);
		assertEquals("3", grid.getCell(0, 2, false).number);
		assertEquals("T", grid.getCell(2, 0, false).solution);
		ClueViewSettings[] lists = clueBlock.toArray();
		assertEquals("3", lists[0].clues[1].number);
		assertEquals("Pet <feline>", lists[0].clues[0].question.toPlainText());
		// the empty Down list is passed over both ways
		assertEquals(0, lists[1].clues.length);
		assertEquals(lists[0].clues[0], clueBlock.nextClue(lists[0].clues[1]));
		assertEquals(lists[0].clues[1], clueBlock.previousClue(lists[0].clues[0]));
	}

	@Test
	void sudokuPencilCandidatesAreWholeAlphabetItems() {
		grid.Sudoku = true;
		grid.alphabet = "1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16";
		assertEquals("312", grid.toggleAlphabetCandidate("12", "3"));
		assertEquals("112", grid.toggleAlphabetCandidate("12", "1"));
		assertEquals("12", grid.toggleAlphabetCandidate("112", "1"));
		assertEquals("1", grid.toggleAlphabetCandidate("112", "12"));
	}

	@Test
	void otherFilesAreRefused() throws IOException {
		byte[] notPuz = puz("ACROSS&DOWX", "---------", new byte[0]);
		PuzLoader loader = new PuzLoader(notPuz);
		assertFalse(loader.isSupportedFormat());
		loader.load(settings, grid, clueBlock);
		assertEquals("Error: Invalid File", settings.m_title);
		assertEquals(1, grid.width);

		assertFalse(new IpuzLoader(puz("ACROSS&DOWN", "---------", new byte[0])).isSupportedFormat());
		assertFalse(new IpuzLoader("{\"version\": \"http://ipuz.org/v2\", \"kind\": [\"http://ipuz.org/wordsearch#1\"]}"
				.getBytes(StandardCharsets.UTF_8)).isSupportedFormat());
	}
}
