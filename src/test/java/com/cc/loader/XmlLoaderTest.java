/*
 * Loads puzzle XML into AppletSettings, a Grid and a ClueBlock, then checks the grid, words, clue
 * lists and settings that result. Every load follows the same order: format detection, load, then
 * grid.initAfterLoad. The same checks run on a copy wrapped in a JavaScript string, and on text
 * written by XmlStorage either from the loader's parsed document or as a new document. Entries and
 * marks made after loading are checked again after a save and reopen. Further tests cover a
 * .puz-format puzzle saved as XML, refused inputs, a coded grid and a word search.
 */
package com.cc.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cc.clue.ClueBlock;
import com.cc.clue.ClueViewSettings;
import com.cc.domain.AppletSettings;
import com.cc.grid.Cell;
import com.cc.grid.Grid;
import com.cc.standalone.XmlStorage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.text.StringEscapeUtils;
import org.junit.jupiter.api.Test;

class XmlLoaderTest {

	/**
	 * JUnit Jupiter builds a new test instance for each test method by default, so every test
	 * starts from empty settings, an empty grid and an empty clue block. The clue block is bound
	 * to this same grid, so clue start cells resolve to its squares.
	 */
	private final AppletSettings settings = new AppletSettings();
	private final Grid grid = new Grid();
	private final ClueBlock clueBlock = new ClueBlock(grid);

	/**
	 * Reads the whole bundled puzzle from the classpath into a new array on each call.
	 * getResourceAsStream gives null for a missing resource, so a missing file fails here with a
	 * NullPointerException rather than inside a loader.
	 */
	static byte[] smallJpz() throws IOException {
		try (InputStream in = XmlLoaderTest.class.getResourceAsStream("/small.jpz")) {
			return in.readAllBytes();
		}
	}

	/**
	 * Keeps the order the loader needs: detection must succeed first, load then fills the three
	 * objects, and initAfterLoad builds the words and clue links that the assertions read through
	 * getWords, findWord and getStartAt. The loader is returned so that a save can reuse its
	 * parsed document.
	 */
	private XmlLoader load(byte[] data, AppletSettings settings, Grid grid, ClueBlock clueBlock) {
		XmlLoader loader = new XmlLoader(data);
		assertTrue(loader.detectIfNewFormat());
		loader.load(settings, grid, clueBlock);
		grid.initAfterLoad(clueBlock);
		return loader;
	}

	private void assertSmallJpz(AppletSettings settings, Grid grid, ClueBlock clueBlock) {
		assertEquals(3, grid.width);
		assertTrue(grid.getCell(1, 1, false).isBlock());
		assertEquals("3", grid.getCell(0, 2, false).number);
		assertTrue(grid.getCell(2, 1, false).hasCircleInSquare);
		assertEquals(4, grid.getWords().size());
		// A word's answer is its cells' solutions joined in order, starting from an empty string,
		// so cells C, A and T give CAT; word 4 yields TOW the same way.
		assertEquals("CAT", grid.findWord("1").getCells().stream().map(c -> c.solution).reduce("", String::concat));
		assertEquals("TOW", grid.findWord("4").getCells().stream().map(c -> c.solution).reduce("", String::concat));

		// List 0 holds the clues with a bold first title part, and list 1 holds the Down clues.
		// The second clue of list 0 starts at the square numbered 3, so its start cell equals the
		// grid's cell at (0, 2).
		ClueViewSettings[] lists = clueBlock.toArray();
		assertEquals(2, lists.length);
		assertEquals("Down", lists[1].title.toPlainText());
		assertTrue(lists[0].title.getParts()[0].isBold());
		assertEquals("Pet that purrs", lists[0].clues[0].question.toPlainText());
		// The question is compared as plain text with the ampersand as a single character, and the
		// same clue also carries its own hint address.
		assertEquals("Pull & drag", lists[1].clues[1].question.toPlainText());
		assertEquals("http://127.0.0.1/hint", lists[1].clues[1].getUrl());
		assertEquals(grid.getCell(0, 2, false), lists[0].clues[1].getStartAt());

		// These values come straight from the puzzle file: the timer starts at 75 seconds, three
		// reveals are allowed, and the submit address still holds its %SUBMIT% marker.
		assertEquals("Small jpz", settings.m_title);
		assertEquals("Tester", settings.creator);
		assertEquals("Fill the grid.", settings.instructions);
		assertEquals("Well done!", settings.CompletionMessage);
		assertEquals(3, settings.MaxCheats);
		assertEquals(75, settings.timerInitialValue);
		assertEquals("Serif", settings.ClueFont.getFamily());
		assertEquals(14, settings.ClueFont.getSize());
		assertTrue(settings.clueNumberPeriod);
		assertTrue(settings.actions.isRevealLetterActionEnabled());
		assertEquals("http://127.0.0.1/submit?a=%SUBMIT%", settings.SubmitURL);
		// Cell size and the thick border are stored on the grid rather than on the settings
		// object.
		assertEquals(28, grid.cellSize);
		assertTrue(grid.thickBorder);
	}

	@Test
	void jpzOpensIntoGridWordsCluesAndSettings() throws IOException {
		load(smallJpz(), settings, grid, clueBlock);
		assertSmallJpz(settings, grid, clueBlock);
		// Beyond the shared checks, the bundled file carries a solver's state: a typed C in the
		// first square, a pencil mark beside it and a revealed letter at the end of the row.
		assertEquals("C", grid.getCell(0, 0, false).getAnswer());
		assertTrue(grid.getCell(1, 0, false).isPencilMark());
		assertTrue(grid.getCell(2, 0, false).getRevealed());
	}

	@Test
	void javaScriptWrappedPuzzleOpensTheSame() throws IOException {
		// escapeJava turns the XML's quotes and line breaks into backslash escapes. The JavaScript
		// loader must undo them so that the extracted bytes pass the same checks as the raw file.
		String js = "var CrosswordPuzzleData = \"" + StringEscapeUtils.escapeJava(new String(smallJpz(), StandardCharsets.UTF_8))
				+ "\";\n";
		SimpleJsLoader jsLoader = new SimpleJsLoader(js.getBytes(StandardCharsets.UTF_8));
		assertTrue(jsLoader.detectIfJsWithXml());
		load(jsLoader.extractXmlData(), settings, grid, clueBlock);
		assertSmallJpz(settings, grid, clueBlock);
	}

	/**
	 * Leaves one mark of each kind for the save round trip. These are a plain A, a pencilled R
	 * (the true flag, later checked as isPencilMark), a cleared first square that the file had
	 * filled, a revealed square, and a timer moved from the file's 75 seconds to 130.
	 */
	private void typeAndMark() {
		grid.setAnswer(grid.getCell(0, 1, false), "A", false);
		grid.setAnswer(grid.getCell(0, 2, false), "R", true);
		grid.setAnswer(grid.getCell(0, 0, false), "", false);
		grid.revealLetter(grid.getCell(1, 2, false));
		settings.timerInitialValue = 130;
	}

	/**
	 * Loads the saved text into fresh objects, so nothing can come from the first load. Square (0,
	 * 1) must come back typed but not revealed, which shows that typed and revealed letters are
	 * kept apart.
	 */
	private void assertReopened(String saved) {
		AppletSettings settings2 = new AppletSettings();
		Grid grid2 = new Grid();
		ClueBlock clueBlock2 = new ClueBlock(grid2);
		load(saved.getBytes(StandardCharsets.UTF_8), settings2, grid2, clueBlock2);
		assertEquals("A", grid2.getCell(0, 1, false).getAnswer());
		Cell pencil = grid2.getCell(0, 2, false);
		assertEquals("R", pencil.getAnswer());
		assertTrue(pencil.isPencilMark());
		assertEquals("", grid2.getCell(0, 0, false).getAnswer());
		assertTrue(grid2.getCell(1, 2, false).getRevealed());
		assertFalse(grid2.getCell(0, 1, false).getRevealed());
		assertEquals(130, settings2.timerInitialValue);
		assertEquals("Pet that purrs", clueBlock2.toArray()[0].clues[0].question.toPlainText());
		assertTrue(settings2.isSolving);
	}

	@Test
	void savedEntriesReopenThroughTheUpdatePath() throws IOException {
		// Because the loader is handed over, save works from the document that this loader parsed;
		// the contains check shows that the root namespace survives.
		XmlLoader loader = load(smallJpz(), settings, grid, clueBlock);
		typeAndMark();
		String saved = new XmlStorage().save(settings, grid, clueBlock, loader);
		assertTrue(saved.contains("xmlns=\"http://crossword.info/xml/crossword-compiler\""), "the original is kept");
		assertReopened(saved);
	}

	@Test
	void savedEntriesReopenThroughANewDocument() throws IOException {
		load(smallJpz(), settings, grid, clueBlock);
		typeAndMark();
		// Without a loader, save has only the model objects and writes a new document from them.
		String saved = new XmlStorage().save(settings, grid, clueBlock);
		assertReopened(saved);
	}

	@Test
	void puzSavedAsJpzKeepsItsCluesAndHeadings() throws IOException {
		// A .puz-format puzzle built by the other test class's helper is loaded through PuzLoader,
		// so the XML written here comes only from the model. initAfterLoad must run before
		// setAnswer and save.
		new PuzLoader(PuzzleLoadingTest.puz("ACROSS&DOWN", "---------", new byte[0])).load(settings, grid, clueBlock);
		grid.initAfterLoad(clueBlock);
		grid.setAnswer(grid.getCell(1, 0, false), "A", false);
		String saved = new XmlStorage().save(settings, grid, clueBlock);

		AppletSettings settings2 = new AppletSettings();
		Grid grid2 = new Grid();
		ClueBlock clueBlock2 = new ClueBlock(grid2);
		load(saved.getBytes(StandardCharsets.UTF_8), settings2, grid2, clueBlock2);
		assertEquals("Across", clueBlock2.toArray()[0].title.toPlainText());
		assertEquals("Pull along", clueBlock2.toArray()[1].clues[1].question.toPlainText());
		assertEquals("A", grid2.getCell(1, 0, false).getAnswer());
		assertEquals("Small puz", settings2.m_title);
	}

	@Test
	void otherFilesAreRefused() throws IOException {
		// Binary .puz bytes, well-formed XML with another root, and a lone opening tag with
		// nothing after it are all refused at detection.
		assertFalse(new XmlLoader(PuzzleLoadingTest.puz("ACROSS&DOWN", "---------", new byte[0])).detectIfNewFormat());
		assertFalse(new XmlLoader("<?xml version=\"1.0\"?><html><body/></html>".getBytes(StandardCharsets.UTF_8))
				.detectIfNewFormat());
		assertFalse(new XmlLoader("<crossword-compiler-applet>".getBytes(StandardCharsets.UTF_8)).detectIfNewFormat());
	}
	@Test
	void codedRevealThatTheGridRefusesIsNotMarkedRevealed() {
		// A coded puzzle with alphabet ABC: three squares numbered 1 to 3 with solutions A, B and
		// C, and one word over all three, written with one-based x and y values.
		String coded = "<crossword-compiler-applet><rectangular-puzzle alphabet=\"ABC\"><coded><grid width=\"3\" height=\"1\">"
				+ "<cell x=\"1\" y=\"1\" solution=\"A\" number=\"1\"/><cell x=\"2\" y=\"1\" solution=\"B\" number=\"2\"/>"
				+ "<cell x=\"3\" y=\"1\" solution=\"C\" number=\"3\"/></grid><word id=\"1\" x=\"1-3\" y=\"1\"/>"
				+ "</coded></rectangular-puzzle></crossword-compiler-applet>";
		load(coded.getBytes(StandardCharsets.UTF_8), settings, grid, clueBlock);
		assertTrue(grid.Coded);
		// A stands as a wrong final letter elsewhere, so the grid refuses it in its own square
		grid.setAnswer(grid.getCell(1, 0, false), "A", false);
		Cell first = grid.getCell(0, 0, false);
		grid.revealLetter(first);
		// Both checks are needed: the square stays empty and its revealed flag stays off, so a
		// refused reveal leaves no trace on the square.
		assertEquals("", first.getAnswer());
		assertFalse(first.getRevealed());
	}

	@Test
	void wordSearchShowsItsLettersAndTheWordsFound() throws IOException {
		byte[] xml;
		try (InputStream in = XmlLoaderTest.class.getResourceAsStream("/wordsearch.jpz")) {
			xml = in.readAllBytes();
		}
		load(xml, settings, grid, clueBlock);
		assertTrue(grid.wordSearch);
		// The word search's letters load as shown answers, so square (1, 1) reads W without any
		// typing.
		assertEquals("W", grid.getCell(1, 1, false).getAnswer());
		// Word 1 was found in the saved state and is shown, while word 2 was not found and stays
		// hidden.
		assertFalse(grid.findWord("1").isHidden(), "CAT was found");
		assertTrue(grid.findWord("2").isHidden());
		// the other saved circle was the solver's own, and stays as one
		assertEquals(3, grid.getWords().size());
		assertTrue(grid.getWords().get(2).isUserCircled());
	}
}
