/*
 * Reads a puzzle file from its raw bytes into an AppletSettings, a Grid and a ClueBlock.
 * getOriginalXmlDocument parses the bytes once, using the encoding named in the XML declaration,
 * and caches the tree; detectIfNewFormat and getRootElementName read that tree. load then walks
 * the root in a fixed order: the puzzle kind and metadata, the applet settings, the grid cells,
 * the words, the clue lists, then the in-cell clues and any word search progress. load expects
 * data that parses and holds a rectangular-puzzle element. The small helpers below turn attributes
 * into values, and most of them fall back to a default.
 */
package com.cc.loader;

import com.cc.clue.Clue;
import com.cc.clue.ClueBlock;
import com.cc.clue.ClueViewSettings;
import com.cc.clue.HtmlSnippet;
import com.cc.domain.AppletSettings;
import com.cc.domain.CrosswordActions;
import com.cc.grid.Arrow;
import com.cc.grid.Cell;
import com.cc.grid.Grid;
import com.cc.grid.Word;

import java.awt.Color;
import java.awt.Font;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sjg.xml.Document;
import sjg.xml.Element;
import sjg.xml.Parser;

/**
 * Reads the XML puzzle format that XmlStorage writes (.jpz, .xml and .ccxml files) into the
 * settings, grid and clue block. Positions in the file are 1-based; a range such as x="2-4"
 * covers several columns.
 */
public class XmlLoader {

	/** Root of the format as the applet pages embed it, and as XmlStorage writes it. */
	private static final String APPLET_ROOT = "crossword-compiler-applet";
	/** Root of the same format as the compiler saves it on its own. */
	private static final String COMPILER_ROOT = "crossword-compiler";
	/**
	 * Captures the name from the XML declaration, so encoding='ISO-8859-1' gives group 1 =
	 * ISO-8859-1; either quote style matches.
	 */
	private static final Pattern ENCODING = Pattern.compile("encoding\\s*=\\s*[\"']([^\"']+)[\"']");
	/**
	 * The index of a name here is the side code passed to Arrow; a missing or unknown name gives
	 * 0, the same as "left".
	 */
	private static final String[] ARROW_SIDES = { "left", "right", "top", "bottom", "topleft", "topright",
			"bottomleft", "bottomright" };

	/**
	 * The raw file; it is decoded only by getOriginalXmlDocument.
	 */
	private final byte[] data;
	/**
	 * Null until a parse succeeds; after that every caller shares this one tree.
	 */
	private Document document;

	public XmlLoader(byte[] data) {
		this.data = data;
	}

	/**
	 * @return true when the data is well-formed XML whose root names this puzzle format
	 */
	public boolean detectIfNewFormat() {
		// Both root names lead to the same layout, which load reads the same way.
		String root = getRootElementName();
		return APPLET_ROOT.equals(root) || COMPILER_ROOT.equals(root);
	}

	/**
	 * @return the name of the root element, or null when the data is not XML
	 */
	public String getRootElementName() {
		// Triggers the parse if it has not happened yet.
		Document doc = getOriginalXmlDocument();
		return doc == null ? null : doc.getRoot().getName();
	}

	/**
	 * @return the parsed file, kept unchanged so that saving can update it; null when the data
	 *         is not XML
	 */
	public Document getOriginalXmlDocument() {
		// The tree is parsed on first use only; when parsing throws IllegalArgumentException
		// nothing is cached, so a later call parses again.
		if (document == null) {
			try {
				// The bytes are decoded with the declared charset before parsing, so a non-UTF-8
				// file keeps its accented letters.
				document = Parser.parse(new String(data, charset()));
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
		return document;
	}

	/** The encoding the XML declaration names, UTF-8 when it names none or one unknown here. */
	private Charset charset() {
		// Only the first 200 bytes are looked at, read as ISO-8859-1 so that each byte becomes one
		// char and the ASCII declaration reads correctly whatever the real encoding is.
		String head = new String(data, 0, Math.min(data.length, 200), StandardCharsets.ISO_8859_1);
		// The search stops at the first "?>", so an encoding attribute later in the file is never
		// taken; without "?>" indexOf gives -1, the head becomes "" and UTF-8 is used.
		Matcher m = ENCODING.matcher(head.substring(0, Math.max(0, head.indexOf("?>"))));
		try {
			// Charset.forName throws IllegalCharsetNameException or UnsupportedCharsetException
			// for a bad name; both are IllegalArgumentException, so both fall back to UTF-8.
			return m.find() ? Charset.forName(m.group(1)) : StandardCharsets.UTF_8;
		} catch (IllegalArgumentException e) {
			return StandardCharsets.UTF_8;
		}
	}

	public void load(AppletSettings appletSettings, Grid grid, ClueBlock clueBlock) {
		Element root = getOriginalXmlDocument().getRoot();
		// rectangular-puzzle holds the metadata and the element of the puzzle's kind;
		// applet-settings is its sibling under the root.
		Element puzzle = root.child("rectangular-puzzle");
		Element puzzleXml = puzzleElement(puzzle, grid);

		// Null when the file names no alphabet.
		grid.alphabet = puzzle.getAttributeValue("alphabet");
		loadMetadata(puzzle.child("metadata"), appletSettings);
		if (puzzle.child("instructions") != null)
			appletSettings.instructions = text(puzzle.child("instructions"));

		// Without applet-settings every setting keeps the value AppletSettings starts with.
		Element settingsXml = root.child("applet-settings");
		if (settingsXml != null)
			loadAppletSettings(settingsXml, appletSettings, grid);

		// The grid is filled before the words, because addCells takes each word's cells from the
		// grid.
		Element gridXml = puzzleXml.child("grid");
		List<Element[]> cellClues = loadGrid(gridXml, grid);

		// Words are added in file order; clues find theirs later by id through Grid.findWord.
		for (Enumeration<Element> e = puzzleXml.elements("word"); e.hasMoreElements();)
			grid.addWord(loadWord(e.nextElement(), grid));

		// Each clues element becomes one list, and its index in the block is the container id of
		// its clues.
		for (Enumeration<Element> e = puzzleXml.elements("clues"); e.hasMoreElements();)
			loadClueList(e.nextElement(), grid, clueBlock);

		// In-cell clues go last, so the clue lists shown beside the grid come first in the block.
		if (!cellClues.isEmpty()) {
			// The in-cell block is added after every list, so its index is one past the last
			// list's.
			int block = clueBlock.addInCellBlock();
			// The array element is the settings object the block holds, so setting its clues below
			// fills the block itself.
			ClueViewSettings inCell = clueBlock.toArray()[block];
			List<Clue> clues = new ArrayList<Clue>();
			for (Element[] cellAndClue : cellClues) {
				Clue clue = loadClue(cellAndClue[1], block, grid);
				// The clue square is the cell's first column and row; a cell written x="2-3" gives
				// column 1.
				clue.inCell = grid.getCell(position(cellAndClue[0], "x"), position(cellAndClue[0], "y"), false);
				clues.add(clue);
			}
			inCell.clues = clues.toArray(new Clue[clues.size()]);
		}

		// Word search progress is the list of circled words; revert puts it back.
		String wordSearchState = settingsXml == null ? null : settingsXml.getAttributeValue("solve-state");
		if (puzzleXml.getAttributeValue("solve-state") != null)
			wordSearchState = puzzleXml.getAttributeValue("solve-state");
		// Only a word search restores progress here; other puzzles keep it per cell in
		// solve-state.
		if (grid.wordSearch && wordSearchState != null)
			grid.revert(wordSearchState);
	}

	/** Finds the element of the puzzle's kind and sets the grid's kind from it. */
	private Element puzzleElement(Element puzzle, Grid grid) {
		// The kinds are tried in this order; when none of sudoku, coded or word-search is present,
		// the crossword element is used and no kind flag is set.
		Element sudoku = puzzle.child("sudoku");
		if (sudoku != null) {
			grid.Sudoku = true;
			// Missing or non-numeric box sizes leave the grid's own values.
			grid.sudokuBoxWidth = integer(sudoku, "box-width", grid.sudokuBoxWidth);
			grid.sudokuBoxHeight = integer(sudoku, "box-height", grid.sudokuBoxHeight);
			return sudoku;
		}
		if (puzzle.child("coded") != null) {
			grid.Coded = true;
			return puzzle.child("coded");
		}
		if (puzzle.child("word-search") != null) {
			grid.wordSearch = true;
			return puzzle.child("word-search");
		}
		return puzzle.child("crossword");
	}

	private void loadMetadata(Element metadata, AppletSettings settings) {
		if (metadata == null)
			return;
		// text gives "" for a missing child, so each of these fields is overwritten, with "" when
		// its element is absent.
		settings.creator = text(metadata.child("creator"));
		settings.created = text(metadata.child("created"));
		settings.m_title = text(metadata.child("title"));
		settings.editor = text(metadata.child("editor"));
		settings.rights = text(metadata.child("rights"));
		settings.m_copyright = text(metadata.child("copyright"));
		settings.publisher = text(metadata.child("publisher"));
		settings.description = text(metadata.child("description"));
	}

	private void loadAppletSettings(Element xml, AppletSettings settings, Grid grid) {
		settings.width = integer(xml, "width", settings.width);
		settings.height = integer(xml, "height", settings.height);
		settings.appletBackgroundColor = color(xml, "background-color", settings.appletBackgroundColor);
		grid.showAlphabet = bool(xml, "show-alphabet", grid.showAlphabet);
		grid.enforceAlphabet = bool(xml, "enforce-alphabet", grid.enforceAlphabet);
		// Only the presence of wrong-letter-color turns showWrong on; an unreadable colour still
		// turns it on and keeps the previous WrongColor.
		if (xml.getAttributeValue("wrong-letter-color") != null) {
			grid.showWrong = true;
			grid.WrongColor = color(xml, "wrong-letter-color", grid.WrongColor);
		}
		grid.validateSudoku = bool(xml, "validate-sudoku", grid.validateSudoku);
		settings.isSolving = bool(xml, "is-solving", settings.isSolving);
		settings.hideNumbersInCell = bool(xml, "hide-numbers", settings.hideNumbersInCell);
		grid.selectedCellsColor = color(xml, "selected-cells-color", grid.selectedCellsColor);
		grid.cursorColor = color(xml, "cursor-color", grid.cursorColor);
		grid.pencilColor = color(xml, "pencil-color", grid.pencilColor);

		Element completion = xml.child("completion");
		if (completion != null) {
			settings.CompleteOnlyIfCorrect = bool(completion, "only-if-correct", settings.CompleteOnlyIfCorrect);
			settings.FriendlySubmitString = bool(completion, "friendly-submit", settings.FriendlySubmitString);
			// The cheating attribute is the number of reveals allowed; when it is absent MaxCheats
			// keeps its value.
			settings.MaxCheats = integer(completion, "cheating", settings.MaxCheats);
			settings.showSolution = bool(completion, "show-solution", settings.showSolution);
			// The message is the element's own text, trimmed.
			settings.CompletionMessage = text(completion);
		}

		Element timer = xml.child("timer");
		// With applet settings present, a missing timer element turns the timer off, although
		// AppletSettings starts with it on.
		settings.timerOn = timer != null;
		if (timer != null) {
			settings.allowPauseTimer = bool(timer, "allow-pause", settings.allowPauseTimer);
			settings.startTimerOnLoad = bool(timer, "start-on-load", settings.startTimerOnLoad);
			settings.timerInitialValue = integer(timer, "initial-value", settings.timerInitialValue);
		}

		Element actions = xml.child("actions");
		if (actions != null)
			loadActions(actions, settings);

		Element clues = xml.child("clues");
		if (clues != null)
			loadClueSettings(clues, settings);

		if (xml.child("title") != null)
			settings.title = HtmlSnippet.parse(xml.child("title"));
		if (xml.child("copyright") != null)
			settings.copyright = HtmlSnippet.parse(xml.child("copyright"));
	}

	private void loadActions(Element xml, AppletSettings settings) {
		// Only the exact value "below" sets this; any other value or none sets it to false.
		settings.buttonsBelow = "below".equals(xml.getAttributeValue("buttons-layout"));
		settings.wideButtons = bool(xml, "wide-buttons", settings.wideButtons);
		settings.graphicalButtons = bool(xml, "graphical-buttons", settings.graphicalButtons);
		settings.SubmitURL = attribute(xml, "target-url", settings.SubmitURL);
		settings.SubmitFrame = attribute(xml, "target-frame", settings.SubmitFrame);
		CrosswordActions actions = settings.actions;
		// Each action is enabled only when its element exists; the label passed on is that
		// element's label attribute, null when it has none.
		enable(xml, "reveal-word", actions::enableRevealAction);
		enable(xml, "reveal-letter", actions::enableRevealLetterAction);
		enable(xml, "check", actions::enableCheckAction);
		enable(xml, "revert", actions::enableRevertAction);
		enable(xml, "submit", actions::enableSubmitAction);
		enable(xml, "solution", actions::enableSolutionAction);
		enable(xml, "save", actions::enableSaveAction);
		enable(xml, "pencil", actions::enablePencilAction);
	}

	/** Enables an action, with its label, when the actions element holds its element. */
	private static void enable(Element actions, String name, Consumer<String> enableWithLabel) {
		Element action = actions.child(name);
		if (action != null)
			enableWithLabel.accept(action.getAttributeValue("label"));
	}

	private void loadClueSettings(Element xml, AppletSettings settings) {
		// "right", "left" and "below" map to 0, 1 and 2, the codes cluesPosition uses; an unknown
		// value keeps the current one.
		settings.cluesPosition = indexOf(new String[] { "right", "left", "below" },
				xml.getAttributeValue("layout"), settings.cluesPosition);
		// The font is always rebuilt as plain, with family and size each falling back to the
		// current font's.
		settings.ClueFont = new Font(attribute(xml, "font-family", settings.ClueFont.getFamily()), Font.PLAIN,
				integer(xml, "font-size", settings.ClueFont.getSize()));
		settings.clueColor = color(xml, "color", settings.clueColor);
		settings.ClueGutter = integer(xml, "gutter", settings.ClueGutter);
		settings.ClueViewWidth = integer(xml, "width", settings.ClueViewWidth);
		settings.clueSelectionColor = color(xml, "selection-color", settings.clueSelectionColor);
		settings.clueRightAlign = bool(xml, "right-align-numbers", settings.clueRightAlign);
		settings.cluesIndentAlign = bool(xml, "clue-indent-align", settings.cluesIndentAlign);
		settings.clueUrlText = attribute(xml, "hint-url-text", settings.clueUrlText);
		settings.clueUrlTargetFrame = attribute(xml, "target-frame", settings.clueUrlTargetFrame);
		settings.clueUrlColor = color(xml, "url-color", settings.clueUrlColor);
		settings.clueBoldNumbers = bool(xml, "bold-numbers", settings.clueBoldNumbers);
		settings.clueCenterHeading = bool(xml, "heading-centered", settings.clueCenterHeading);
		settings.clueNumberPeriod = bool(xml, "period-with-numbers", settings.clueNumberPeriod);
		settings.ScrollColor = color(xml, "scroll-color", settings.ScrollColor);
		settings.solvedClueColor = color(xml, "completed-color", settings.solvedClueColor);
	}

	/**
	 * Fills the grid from its cells.
	 *
	 * @return each clue element found in a clue square, with its cell element
	 */
	private List<Element[]> loadGrid(Element xml, Grid grid) {
		// The size is set before any cell is placed; a missing width or height gives 0.
		grid.setGridSize(integer(xml, "width", 0), integer(xml, "height", 0));
		grid.oneLetterWords = bool(xml, "one-letter-words", grid.oneLetterWords);
		Element look = xml.child("grid-look");
		if (look != null)
			loadGridLook(look, grid);

		List<Element[]> cellClues = new ArrayList<Element[]>();
		for (Enumeration<Element> e = xml.elements("cell"); e.hasMoreElements();) {
			Element cellXml = e.nextElement();
			Cell cell = loadCell(cellXml);
			// A word search shows its letters from the start; its progress is the words found.
			if (grid.wordSearch)
				cell.setAnswer(cell.solution, false);
			// A cell that spans several squares is placed at its first column and row; its span is
			// kept in the cell.
			grid.setCell(cell, position(cellXml, "x"), position(cellXml, "y"));
			// Each clue is kept with its cell element, so its position can be read once the
			// in-cell block index exists.
			for (Enumeration<Element> c = cellXml.elements("clue"); c.hasMoreElements();)
				cellClues.add(new Element[] { cellXml, c.nextElement() });
		}
		return cellClues;
	}

	private void loadGridLook(Element look, Grid grid) {
		Element sides = look.child("numbered-sides");
		if (sides != null) {
			grid.NumberedSides = true;
			// split with limit -1 keeps empty items, so "1,,3," gives four entries: "1", "", "3",
			// "".
			grid.topSideNumbers = list(sides.getAttributeValue("top"));
			grid.leftSideNumbers = list(sides.getAttributeValue("left"));
		}
		Element arrows = look.child("arrows");
		if (arrows != null) {
			grid.customArrowStyle = true;
			grid.arrowStem = number(arrows, "stem", grid.arrowStem);
			grid.arrowHeadWidth = number(arrows, "head-width", grid.arrowHeadWidth);
			grid.arrowHeadLen = number(arrows, "head-length", grid.arrowHeadLen);
			grid.arrowBendStart = number(arrows, "bend-start", grid.arrowBendStart);
			grid.arrowBendEnd = number(arrows, "bend-end", grid.arrowBendEnd);
			grid.arrowBendSideOffset = number(arrows, "bend-side-offset", grid.arrowBendSideOffset);
		}
		grid.hideLines = bool(look, "hide-lines", grid.hideLines);
		grid.italianStyle = bool(look, "italian-style", grid.italianStyle);
		grid.thickBorder = bool(look, "thick-border", grid.thickBorder);
		// The setters run only when the attribute exists, so the grid's own setting is left
		// otherwise.
		if (look.getAttributeValue("bars-in-collocations") != null)
			grid.setBarsInCollocations(bool(look, "bars-in-collocations", false));
		if (look.getAttributeValue("collocation-separator-style") != null)
			grid.setCollocationSeparatorStyle(look.getAttributeValue("collocation-separator-style"));
		grid.gridFontAttribute = look.getAttributeValue("font");
		// Null when the attribute is missing or blank.
		grid.gridFont = font(grid.gridFontAttribute);
		grid.clueSquareFontAttribute = look.getAttributeValue("clue-square-font");
		grid.clueSquareFont = font(grid.clueSquareFontAttribute);
		// The scheme name picks the constant at the same index: "coded" gives 2,
		// CODED_NUMBERING_SCHEME; a missing or unknown name gives 0, the normal scheme.
		grid.NumberingScheme = new int[] { Grid.NORMAL_NUMBERING_SCHEME, Grid.SEQUENTIAL_NUMBERING_SCHEME,
				Grid.CODED_NUMBERING_SCHEME, Grid.NO_NUMBERS_NUMBERING_SCHEME }[indexOf(
				new String[] { "normal", "sequential", "coded", "none" }, look.getAttributeValue("numbering-scheme"), 0)];
		grid.cellSize = integer(look, "cell-size-in-pixels", (int) grid.cellSize);
		grid.gridLineColor = color(look, "grid-line-color", grid.gridLineColor);
		grid.blockColor = color(look, "block-color", grid.blockColor);
		grid.fontColor = color(look, "font-color", grid.fontColor);
		grid.pencilColor = color(look, "pencil-color", grid.pencilColor);
		grid.numberColor = color(look, "number-color", grid.numberColor);
		// Revealed letters keep the font colour unless a colour of their own is given.
		grid.revealedColor = color(look, "revealed-color", grid.fontColor);
		grid.clueDividerWidth = number(look, "clue-square-divider-width", (float) grid.clueDividerWidth);
	}

	private Cell loadCell(Element xml) {
		// The type name picks the cell bit at the same index: "void" gives Cell.VOID; a missing or
		// unknown type gives a letter cell.
		Cell cell = new Cell(new int[] { Cell.BLOCK, Cell.LETTER, Cell.VOID, Cell.CLUE }[indexOf(
				new String[] { "block", "letter", "void", "clue" }, xml.getAttributeValue("type"), 1)]);
		// "2-4" spans 3 columns; a single position spans 1.
		cell.spanWidth = span(xml.getAttributeValue("x"));
		cell.spanHeight = span(xml.getAttributeValue("y"));
		cell.solution = attribute(xml, "solution", "");
		cell.hasHint = bool(xml, "hint", false);
		// Null when absent, so hasNumber is false.
		cell.number = xml.getAttributeValue("number");
		if (xml.getAttributeValue("top-right-number") != null) {
			cell.topRightNumber = xml.getAttributeValue("top-right-number");
			cell.hasTopRightNumber = true;
		}
		if (xml.getAttributeValue("bottom-right-number") != null) {
			cell.bottomRightNumber = xml.getAttributeValue("bottom-right-number");
			cell.hasBottomRightNumber = true;
		}
		// Only the value "circle" draws a circle; any other shape gives none.
		cell.hasCircleInSquare = "circle".equals(xml.getAttributeValue("background-shape"));
		cell.topBar = bool(xml, "top-bar", false);
		cell.leftBar = bool(xml, "left-bar", false);
		// Null means the cell has no colour of its own.
		cell.BackCol = color(xml, "background-color", null);
		cell.ForeCol = color(xml, "foreground-color", null);
		cell.clueFontLines = number(xml, "clue-font-lines", cell.clueFontLines);

		// solve-state is the saved entry; solve-status says whether it was pencilled or revealed.
		String state = xml.getAttributeValue("solve-state");
		if (state != null) {
			String status = xml.getAttributeValue("solve-status");
			cell.setAnswer(state, "pencil".equals(status));
			// This must follow setAnswer, which clears the revealed flag; in the other order a
			// revealed cell would load as unrevealed.
			cell.setRevealed("revealed".equals(status));
		}

		Element picture = xml.child("background-picture");
		if (picture != null) {
			cell.rebus = bool(picture, "rebus", false);
			cell.imageFormat = picture.getAttributeValue("format");
			// Text between the children is skipped; when several child elements are present, the
			// last one read is kept.
			for (Enumeration<Object> e = picture.mixedContents(); e.hasMoreElements();) {
				Object content = e.nextElement();
				if (content instanceof Element) {
					Element image = (Element) content;
					// An SVG picture is kept as its text; any other format as its Base64 text.
					cell.encodedImage = image.getName().equals("encoded-image") ? text(image) : image.toString();
				}
			}
		}

		for (Enumeration<Element> e = xml.elements("arrow"); e.hasMoreElements();) {
			Element arrowXml = e.nextElement();
			// from-fraction defaults to 0.5 when it is missing or not a number.
			Arrow arrow = new Arrow(indexOf(ARROW_SIDES, arrowXml.getAttributeValue("from"), 0),
					number(arrowXml, "from-fraction", 0.5f), indexOf(ARROW_SIDES, arrowXml.getAttributeValue("to"), 0));
			arrow.isContinue = bool(arrowXml, "continue-word", false);
			arrow.setHidden(bool(arrowXml, "hidden", false));
			cell.addArrow(arrow);
		}
		return cell;
	}

	/** A word lists its cells as cells elements, or as x and y ranges of its own. */
	private Word loadWord(Element xml, Grid grid) {
		// Clues name this word through this id.
		Word word = new Word(xml.getAttributeValue("id"));
		word.setHidden(bool(xml, "hidden", false));
		word.setKeyword(bool(xml, "keyword", false));
		// The setter runs only when the attribute exists.
		if (xml.getAttributeValue("word-separator-bars") != null)
			word.setWordSeparatorBars(bool(xml, "word-separator-bars", false));
		// Null when the word has no solution attribute.
		word.setSolution(xml.getAttributeValue("solution"));
		// A word may give a range on itself and also cells children; both are added, the range
		// first.
		if (xml.getAttributeValue("x") != null)
			addCells(word, xml, grid);
		for (Enumeration<Element> e = xml.elements("cells"); e.hasMoreElements();)
			addCells(word, e.nextElement(), grid);
		return word;
	}

	private void addCells(Word word, Element xml, Grid grid) {
		int x = position(xml, "x");
		int y = position(xml, "y");
		// For x="3-5": x is 2, the span is 3, and toX is 2 + 3 - 1 = 4, so columns 2 to 4 are
		// added.
		int toX = x + span(xml.getAttributeValue("x")) - 1;
		int toY = y + span(xml.getAttributeValue("y")) - 1;
		// Rows are the outer loop, so a block range is added row by row, left to right.
		for (int i = y; i <= toY; i++)
			for (int j = x; j <= toX; j++)
				word.addCell(grid.getCell(j, i, false));
	}

	private void loadClueList(Element xml, Grid grid, ClueBlock clueBlock) {
		ClueViewSettings list = new ClueViewSettings();
		// NORMAL_ORDERING is used when the list names no ordering.
		list.ordering = attribute(xml, "ordering", ClueViewSettings.NORMAL_ORDERING);
		list.hideNumbers = bool(xml, "hide-numbers", false);
		list.title = xml.child("title") == null ? new HtmlSnippet("") : HtmlSnippet.parse(xml.child("title"));
		// The first list gets index 0 and the second 1, which as clue directions read across and
		// down.
		int index = clueBlock.add(list);
		List<Clue> clues = new ArrayList<Clue>();
		for (Enumeration<Element> e = xml.elements("clue"); e.hasMoreElements();)
			clues.add(loadClue(e.nextElement(), index, grid));
		list.clues = clues.toArray(new Clue[clues.size()]);
	}

	private Clue loadClue(Element xml, int containerId, Grid grid) {
		Clue clue = new Clue(containerId, grid);
		// The direction of a clue is the index of its list, as Clue documents it.
		clue.direction = containerId;
		// The clue text is parsed from the clue element itself.
		clue.question = HtmlSnippet.parse(xml);
		clue.setWordId(xml.getAttributeValue("word"));
		clue.number = attribute(xml, "number", "");
		clue.setUrl(xml.getAttributeValue("hint-url"));
		// A missing or non-numeric value gives 0, a clue that is not a link.
		clue.isLink = integer(xml, "is-link", 0);
		// The element is kept so saving can write the clue back unchanged.
		clue.inputXML = xml;
		return clue;
	}

	// Attribute helpers: each gives the default when the attribute is missing or unreadable.

	private static String attribute(Element xml, String name, String def) {
		String value = xml.getAttributeValue(name);
		return value == null ? def : value;
	}

	private static boolean bool(Element xml, String name, boolean def) {
		String value = xml.getAttributeValue(name);
		// Only "true", in any case, is true; "yes" or "1" give false.
		return value == null ? def : Boolean.parseBoolean(value.trim());
	}

	private static int integer(Element xml, String name, int def) {
		try {
			// A missing attribute throws NullPointerException and a non-number throws
			// NumberFormatException; both are RuntimeException, so both give the default.
			return Integer.parseInt(xml.getAttributeValue(name).trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	private static float number(Element xml, String name, float def) {
		try {
			return Float.parseFloat(xml.getAttributeValue(name).trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	/** Colours are written #RRGGBB. */
	private static Color color(Element xml, String name, Color def) {
		try {
			// Color.decode reads "#FF0000" as red; it also takes 0x and plain decimal forms.
			return Color.decode(xml.getAttributeValue(name).trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	/** The 0-based first column or row of a 1-based position or range such as "2-4". */
	private static int position(Element xml, String name) {
		// Unlike the helpers above it has no default: a missing or non-numeric attribute throws.
		// "2-4" reads "2" and gives 1.
		String value = xml.getAttributeValue(name);
		int dash = value.indexOf('-');
		return Integer.parseInt((dash < 0 ? value : value.substring(0, dash)).trim()) - 1;
	}

	/** How many columns or rows a position covers: "2-4" covers 3. */
	private static int span(String value) {
		// "5" gives 1; "2-4" gives 4 - 2 + 1 = 3.
		int dash = value.indexOf('-');
		if (dash < 0)
			return 1;
		return Integer.parseInt(value.substring(dash + 1).trim()) - Integer.parseInt(value.substring(0, dash).trim()) + 1;
	}

	/**
	 * Matching is exact and case-sensitive; a null name matches nothing and gives the default.
	 */
	private static int indexOf(String[] names, String name, int def) {
		for (int i = 0; i < names.length; i++)
			if (names[i].equals(name))
				return i;
		return def;
	}

	private static String[] list(String value) {
		// Null and "" both give an empty array.
		return value == null || value.length() == 0 ? new String[0] : value.split(",", -1);
	}

	private static String text(Element xml) {
		// Both a missing element and one with no contents give "".
		String text = xml == null ? null : xml.getContentsUntrimmed();
		return text == null ? "" : text.trim();
	}

	/**
	 * Reads a CSS-like font such as "italic bold sans-serif" or "bold \"Times New Roman\"", as
	 * PuzzleFrame writes it; null when there is none.
	 */
	private static Font font(String attribute) {
		if (attribute == null || attribute.trim().length() == 0)
			return null;
		int style = Font.PLAIN;
		String family = attribute.trim();
		// Leading keywords may come in any order and repeat: "bold italic serif" gives BOLD |
		// ITALIC and the family "serif". A keyword must be followed by a space, so "bold" on its
		// own is taken as a family.
		while (true) {
			if (family.startsWith("italic ")) {
				style |= Font.ITALIC;
				family = family.substring(7).trim();
			} else if (family.startsWith("bold ")) {
				style |= Font.BOLD;
				family = family.substring(5).trim();
			} else {
				break;
			}
		}
		// A quoted family loses its quotes and escapes: "\"Times New Roman\"" gives Times New
		// Roman.
		if (family.startsWith("\"") && family.endsWith("\"") && family.length() > 1)
			family = family.substring(1, family.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
		// The CSS generic names become the Java logical font names; any other family is used as
		// written.
		if (family.equalsIgnoreCase("sans-serif"))
			family = "SansSerif";
		else if (family.equalsIgnoreCase("serif"))
			family = "Serif";
		else if (family.equalsIgnoreCase("monospace"))
			family = "Monospaced";
		// The attribute carries no size, so every font read here is 12 point.
		return new Font(family, style, 12);
	}
}
