package com.cc.standalone;

import com.cc.clue.Clue;
import com.cc.clue.ClueBlock;
import com.cc.clue.ClueViewSettings;
import com.cc.domain.AppletSettings;
import com.cc.grid.Arrow;
import com.cc.grid.Cell;
import com.cc.grid.Grid;
import com.cc.grid.Word;
import com.cc.loader.XmlLoader;

import java.awt.Point;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import sjg.xml.Document;
import sjg.xml.Element;
import sjg.xml.Parser;

public class XmlStorage {
    /**
     * Serializes the current puzzle state to XML format
     * @param appletSettings Applet configuration, metadata and title/copyright information
     * @param gridSettings Grid configuration, cell states, and solve progress
     * @param clueBlock Collection of all clues and their hints/question materials
     * @return XML string representation of the complete puzzle state
     * @throws UnsupportedEncodingException if encoding issues occur
     */
	public String save(AppletSettings appletSettings, Grid gridSettings, ClueBlock clueBlock) throws UnsupportedEncodingException {
		return save(appletSettings, gridSettings, clueBlock, null);
	}
	
	/**
	 * Creates XML data from grid, clues, and appletSettings data
	 * IMPORTANT: If xmlLoader has an original XML document, this method will update
	 * the existing XML document with current game state instead of creating a new one.
	 * 
	 * @param appletSettings Applet configuration, metadata and title/copyright information
	 * @param gridSettings Grid configuration, cell states, and solve progress
	 * @param clueBlock Collection of all clues and their hints/question materials
	 * @param xmlLoader XmlLoader instance containing the original XML document
	 * @return XML string representation of current game state
	 * @throws UnsupportedEncodingException If encoding issues occur during XML generation
	 */
	public String save(AppletSettings appletSettings, Grid gridSettings, ClueBlock clueBlock, XmlLoader xmlLoader)
			throws UnsupportedEncodingException {

		// Update the existing XML instead of creating a new one, preserving the original structure
		if (xmlLoader != null && xmlLoader.getOriginalXmlDocument() != null) {
			// Work on a copy of the original XML document by re-parsing it
			Document xmlDocument = xmlLoader.getOriginalXmlDocument();
			String xmlString = xmlDocument.toString();
			// Re-parsing the string form yields a separate tree, so the attribute edits below
			// never touch the loader's stored original document.
			xmlDocument = Parser.parse(xmlString);
			Element crosswordCompiler = xmlDocument.getRoot();
			Element puzzle = crosswordCompiler.child("rectangular-puzzle");

			if (puzzle == null) {
				// Every missing structural element sends the method back to a full rebuild, which
				// drops whatever else the original held.
				return createNewXmlDocument(appletSettings, gridSettings, clueBlock);
			}

			// Find the crossword element within the rectangular-puzzle element
			Element crosswordXml = null;

			// Check for different puzzle types
			if (gridSettings.Coded) {
				crosswordXml = puzzle.child("coded");
			} else if (gridSettings.Sudoku) {
				crosswordXml = puzzle.child("sudoku");
			} else if (gridSettings.wordSearch) {
				crosswordXml = puzzle.child("word-search");
			} else {
				crosswordXml = puzzle.child("crossword");
			}

			if (crosswordXml == null) {
				return createNewXmlDocument(appletSettings, gridSettings, clueBlock);
			}

			// Update the grid element
			Element gridXml = crosswordXml.child("grid");
			if (gridXml == null) {
				return createNewXmlDocument(appletSettings, gridSettings, clueBlock);
			}

			// Update the solve-state attributes in existing cell elements
			updateCellSolveStates(gridSettings, gridXml);

			// Update applet-settings to reflect current solving state
			Element appletSettingsXml = crosswordCompiler.child("applet-settings");
			if (appletSettingsXml != null) {
				// Only is-solving and the timer's elapsed time are changed on the existing
				// applet-settings; all other settings keep the values from the original document.
				appletSettingsXml.addAttribute("is-solving", true);
				Element timerXml = appletSettingsXml.child("timer");
				if (timerXml != null)
					timerXml.addAttribute("initial-value", appletSettings.timerInitialValue);
			}

			// For word-search puzzles, update the overall solve state
			if (gridSettings.wordSearch) {
				// Word-search progress is kept on the puzzle element here, but
				// createNewXmlDocument puts it on applet-settings.
				crosswordXml.addAttribute("solve-state", gridSettings.getProgressString(0, false));
			}

			return xmlDocument.toString();
		}

		// Fallback: If no original XML document, create new XML
		return createNewXmlDocument(appletSettings, gridSettings, clueBlock);
	}

	/**
	 * Updates solve-state attributes in existing XML elements with current game state
	 * 
	 * @param gridSettings Current grid state
	 * @param gridXml Existing grid XML element
	 */
	private void updateCellSolveStates(Grid gridSettings, Element gridXml) {
		// Don't modify solve-state attributes for word-search puzzles
		if (gridSettings.wordSearch) {
			return;
		}
		
		// Create a map of position to cell for quick lookup
		HashMap<String, Cell> cellMap = new HashMap<String, Cell>();
		for (int x = 0; x < gridSettings.width; x++) {
			for (int y = 0; y < gridSettings.height; y++) {
				Cell cell = gridSettings.getCell(x, y, false);
				if (cell != null) {
					// Keys use 1-based coordinates to match the x/y attributes written to XML, so
					// grid cell (0,0) becomes key "1,1".
					cellMap.put((x + 1) + "," + (y + 1), cell);
				}
			}
		}
		
		// Update all cell elements in the XML
		Enumeration<Element> e = gridXml.elements("cell");
		while (e.hasMoreElements()) {
			Element cellXml = e.nextElement();
			String xAttr = cellXml.getAttributeValue("x");
			String yAttr = cellXml.getAttributeValue("y");
			
			// Handle potential range values like "1-3"
			int x = Integer.parseInt(xAttr.contains("-") ? xAttr.substring(0, xAttr.indexOf("-")) : xAttr);
			int y = Integer.parseInt(yAttr.contains("-") ? yAttr.substring(0, yAttr.indexOf("-")) : yAttr);
			
			String key = x + "," + y;
			
			// XML cells with no matching grid cell keep their attributes unchanged.
			Cell cell = cellMap.get(key);
			if (cell != null) {
				// Don't write solve-state for cells with hints unless user has entered content
				// When cells have hints and no user answer, solve-state should be removed
				if (cell.hasHint && !cell.hasUserAnswer()) {
					cellXml.removeAttribute("solve-state");
					cellXml.removeAttribute("solve-status");
					continue;
				}
				
				// Update solve-state attribute with current cell answer
				String answer = cell.getAnswer();
				if (answer.length() > 0 ) {
					cellXml.addAttribute("solve-state", answer);
					
					// Update solve-status based on current cell state
					if (cell.isPencilMark()) {
						cellXml.addAttribute("solve-status", "pencil");
					} else if (cell.getRevealed()) {
						cellXml.addAttribute("solve-status", "revealed");
					} else {
						// A plain entry clears any older pencil or revealed status left from the
						// earlier save.
						cellXml.removeAttribute("solve-status");
					}
				} else {
					// Remove solve-state if cell is empty
					cellXml.removeAttribute("solve-state");
					cellXml.removeAttribute("solve-status");
				}
			}
		}
	}
	
	/**
	 * Creates a new XML document from scratch (fallback method)
	 * 
	 * @param appletSettings Applet configuration
	 * @param gridSettings Grid configuration
	 * @param clueBlock Clue data
	 * @return XML string representation
	 * @throws UnsupportedEncodingException If encoding issues occur
	 */
	private String createNewXmlDocument(AppletSettings appletSettings, Grid gridSettings, ClueBlock clueBlock)
			throws UnsupportedEncodingException {
		// Create the root XML structure
		Element crosswordCompiler = new Element("crossword-compiler-applet");
		Document xmlDocument = new Document(crosswordCompiler);

		// Add applet-settings section with configuration attributes
		Element appletSettingsXml = new Element("applet-settings");
		crosswordCompiler.addContents(appletSettingsXml);
		saveAppletSettings(appletSettings, gridSettings, appletSettingsXml);

		// Add rectangular-puzzle element with alphabet attribute
		Element puzzle = new Element("rectangular-puzzle");
		crosswordCompiler.addContents(puzzle);
		puzzle.addAttribute("alphabet", gridSettings.alphabet);

		// Add metadata element with bibliographic information
		Element metadataXml = puzzle.addElement("metadata", null);
		saveMetadata(metadataXml, appletSettings);

		// Add instructions if provided
		if (appletSettings.instructions.length() > 0) {
			Element instructions = new Element("instructions");
			puzzle.addContents(instructions);
			instructions.setContents(appletSettings.instructions);
		}

		// Create puzzle-specific XML element (crossword, coded, sudoku, etc.)
		Element crosswordXml = createCrosswordXml(gridSettings);
		puzzle.addContents(crosswordXml);

		// Add grid structure
		Element gridXml = new Element("grid");
		crosswordXml.addContents(gridXml);

		// Add Sudoku-specific box dimensions if applicable
		if (gridSettings.Sudoku) {
			crosswordXml.addAttribute("box-height", gridSettings.sudokuBoxHeight);
			crosswordXml.addAttribute("box-width", gridSettings.sudokuBoxWidth);
		}

		// Add grid settings and cell data
		saveGridSettings(gridSettings, gridXml, clueBlock);

		// Add word definitions
		for (int i = 0; i < gridSettings.getWords().size(); i++) {
			Word word = gridSettings.getWords().get(i);
			// Skip user-circled words for word search puzzles
			if (!gridSettings.wordSearch || !word.isUserCircled()) {
				Element wordElement = saveWord(word, gridSettings);
				crosswordXml.addContents(wordElement);
			}
		}

		// Add clue views if any non-inline clues exist
		if (clueBlock.getClueSettingsCountExceptInCellClues() > 0) {
			ClueViewSettings[] clueViews = clueBlock.toArray();
			for (int i = 0; i < clueViews.length; i++) {
				saveClueView(clueViews[i], crosswordXml);
			}
		}

		return xmlDocument.toString();
	}

	/**
	 * Saves metadata information to the XML document
	 * @param metadataXml XML element for metadata
	 * @param metadata Puzzle information container
	 */
	private void saveMetadata(Element metadataXml, AppletSettings metadata) {
		metadataXml.addElement("creator", metadata.creator);
		metadataXml.addElement("created", metadata.created);
		metadataXml.addElement("title", metadata.m_title);
		metadataXml.addElement("editor", metadata.editor);
		metadataXml.addElement("rights", metadata.rights);
		metadataXml.addElement("copyright", metadata.m_copyright);
		metadataXml.addElement("publisher", metadata.publisher);
		metadataXml.addElement("description", metadata.description);
	}
	
	/**
	 * Creates appropriate XML root element based on puzzle type
	 * @param grid Puzzle configuration with type flags
	 * @return XML element for the specific puzzle type
	 */
	private Element createCrosswordXml(Grid grid) {
		// The later checks win, so word-search takes priority over sudoku, and sudoku over coded.
		// The update path in save checks coded first, so the two orders differ when more than one
		// flag is set.
		String name = "crossword";
		if (grid.Coded) name = "coded";
		if (grid.Sudoku) name = "sudoku";
		if (grid.wordSearch) name = "word-search";
		return new Element(name);
	}

	/**
	 * Saves applet configuration settings to XML
	 * @param appletSettings Applet display and behavior settings
	 * @param gridSettings Grid configuration
	 * @param appletSettingsXml XML element to populate
	 */
	private void saveAppletSettings(AppletSettings appletSettings, Grid gridSettings, Element appletSettingsXml) {
		// Basic display settings
		appletSettingsXml.addAttribute("width", appletSettings.width);
		appletSettingsXml.addAttribute("height", appletSettings.height);
		appletSettingsXml.addAttribute("background-color", appletSettings.appletBackgroundColor);
		appletSettingsXml.addAttribute("show-alphabet", gridSettings.showAlphabet);

		// Alphabet enforcement
		if (gridSettings.showAlphabet && !gridSettings.enforceAlphabet)
			appletSettingsXml.addAttribute("enforce-alphabet", gridSettings.enforceAlphabet);

		// Add overall solve state for word-search puzzles
		if (gridSettings.wordSearch) {
			appletSettingsXml.addAttribute("solve-state", gridSettings.getProgressString(0, false));
		}
		
		// Solving feedback settings
		if (gridSettings.showWrong)
			appletSettingsXml.addAttribute("wrong-letter-color", gridSettings.WrongColor);

		// Gameplay settings
		appletSettingsXml.addAttribute("validate-sudoku", gridSettings.validateSudoku);
		appletSettingsXml.addAttribute("is-solving", true);
		appletSettingsXml.addAttribute("hide-numbers", appletSettings.hideNumbersInCell);

		// Color scheme settings
		appletSettingsXml.addAttribute("selected-cells-color", gridSettings.selectedCellsColor);
		appletSettingsXml.addAttribute("cursor-color", gridSettings.cursorColor);
		appletSettingsXml.addAttribute("pencil-color", gridSettings.pencilColor);

		// Completion and timing features
		saveCompletionElement(appletSettings, appletSettingsXml);
		saveTimerElement(appletSettings, appletSettingsXml);

		// Interactive elements
		saveActionsElement(appletSettings, appletSettingsXml);
		appletSettingsXml.addContents(saveAppletSettingForClues(appletSettings));

		// Optional title and copyright
		if (appletSettings.title != null) {
			Element title = new Element("title");
			appletSettingsXml.addContents(title);
			appletSettings.title.toXml(title);
		}
		if (appletSettings.copyright != null) {
			Element copyright = new Element("copyright");
			appletSettingsXml.addContents(copyright);
			appletSettings.copyright.toXml(copyright);
		}
	}

	/**
	 * Saves individual word information including cell positions
	 * @param word Word to serialize
	 * @param grid Grid containing cell positions
	 * @return XML element representing the word
	 */
	private Element saveWord(Word word, Grid grid) {
		Element wordXml = new Element("word");
		wordXml.addAttribute("id", word.getId());

		// Word attributes
		if (word.isHidden())
			wordXml.addAttribute("hidden", word.isHidden());
		if (word.isKeyword())
			wordXml.addAttribute("keyword", word.isKeyword());
		if (word.isWordSeparatorBarsSpecified() || word.isWordSeparatorBars())
			wordXml.addAttribute("word-separator-bars", word.isWordSeparatorBars());
		if (word.getSolution().length() > 0)
			wordXml.addAttribute("solution", word.getSolution());

		// Add cell coordinates for each letter in the word
		List<Cell> cells = word.getCells();
		for (int i = 0; i < cells.size(); i++) {
			Element cellXml = new Element("cells");
			wordXml.addContents(cellXml);
			Cell cell = cells.get(i);
			Point cellPosition = grid.getCellPosition(cell);
			// Positions are written 1-based, matching the cell x/y attributes.
			cellXml.addAttribute("x", cellPosition.x + 1);
			cellXml.addAttribute("y", cellPosition.y + 1);
		}

		return wordXml;
	}

	/**
	 * Saves a clue view to XML - Returns immediately if cluesInCells is true
	 * @param clueView Clue view configuration and content
	 * @param gridXmlElement Parent XML element
	 */
	private void saveClueView(ClueViewSettings clueView, Element gridXmlElement) {
		// Return immediately if cluesInCells is true in the clue view settings
		if (clueView.cluesInCells) {
			return;
		}

		Element clueListXml = new Element("clues");

		// Handle non-sequential clue ordering
		if (!ClueViewSettings.NORMAL_ORDERING.equals(clueView.ordering)) {
			clueListXml.addAttribute("ordering", clueView.ordering);
		}
		if (clueView.hideNumbers) {
			clueListXml.addAttribute("hide-numbers", clueView.hideNumbers);
		}

		// Add clue view title and content
		Element titleXml = new Element("title");
		clueListXml.addContents(titleXml);
		clueView.title.toXml(titleXml);

		for (int i = 0; i < clueView.clues.length; i++) {
			clueListXml.addContents(saveClue(clueView.clues[i]));
		}
		gridXmlElement.addContents(clueListXml);
	}

	/**
	 * Saves grid layout and configuration settings
	 * @param grid Grid configuration object
	 * @param gridXml XML element for grid data
	 * @param clueBlock Clue data for cell associations
	 */
	private void saveGridSettings(Grid grid, Element gridXml, ClueBlock clueBlock) {
		// Basic grid dimensions and features
		gridXml.addAttribute("width", grid.width);
		gridXml.addAttribute("height", grid.height);
		gridXml.addAttribute("one-letter-words", grid.oneLetterWords);

		Element gridUIXml = new Element("grid-look");
		gridXml.addContents(gridUIXml);

		// Numbered sides feature
		if (grid.NumberedSides) {
			Element numberedSides = new Element("numbered-sides");
			gridUIXml.addContents(numberedSides);
			numberedSides.addAttribute("top", arrayToXml(grid.topSideNumbers));
			numberedSides.addAttribute("left", arrayToXml(grid.leftSideNumbers));
		}

		// Custom arrow styling
		if (grid.customArrowStyle) {
			Element arrows = new Element("arrows");
			gridUIXml.addContents(arrows);
			arrows.addAttribute("stem", grid.arrowStem);
			arrows.addAttribute("head-width", grid.arrowHeadWidth);
			arrows.addAttribute("head-length", grid.arrowHeadLen);
			arrows.addAttribute("bend-start", grid.arrowBendStart);
			arrows.addAttribute("bend-end", grid.arrowBendEnd);
			arrows.addAttribute("bend-side-offset", grid.arrowBendSideOffset);
		}

		// Display style settings
		gridUIXml.addAttribute("hide-lines", grid.hideLines);
		gridUIXml.addAttribute("italian-style", grid.italianStyle);
		gridUIXml.addAttribute("thick-border", grid.thickBorder);

		// Optional collocation formatting
		if (grid.isBarsInCollocationsSpecified()) {
			gridUIXml.addAttribute("bars-in-collocations", grid.isBarsInCollocations());
		}
		if (grid.isCollocationSeparatorStyleSpecified()) {
			gridUIXml.addAttribute("collocation-separator-style", grid.getCollocationSeparatorStyle());
		}

		// Font and numbering settings
		if (grid.gridFontAttribute != null) {
			gridUIXml.addAttribute("font", grid.gridFontAttribute);
		}
		if (grid.clueSquareFontAttribute != null) {
			gridUIXml.addAttribute("clue-square-font", grid.clueSquareFontAttribute);
		}
		gridUIXml.addAttribute("numbering-scheme", constantToXml(grid.NumberingScheme,
				new String[] { "normal", "sequential", "coded", "none" },
				new int[] { Grid.NORMAL_NUMBERING_SCHEME, Grid.SEQUENTIAL_NUMBERING_SCHEME, Grid.CODED_NUMBERING_SCHEME,
						Grid.NO_NUMBERS_NUMBERING_SCHEME }));

		// Cell size and color scheme
		gridUIXml.addAttribute("cell-size-in-pixels", (int) grid.cellSize);
		saveGridColor(grid, gridUIXml);

		// Clue squares configuration
		if (grid.hasCluesInSquares) {
			gridUIXml.addAttribute("clue-square-divider-width", grid.clueDividerWidth);
		}

		// Add all grid cells
		saveCells(grid, gridXml, clueBlock);
	}

	/**
	 * Saves definitions for all grid cells including special properties
	 * @param grid Grid containing cell data
	 * @param gridXml Parent XML element
	 * @param clueBlock Clue data for cell associations
	 */
	private void saveCells(Grid grid, Element gridXml, ClueBlock clueBlock) {
		// Check if cell elements already exist
		boolean hasExistingCells = false;
		Enumeration<Element> e = gridXml.elements("cell");
		if (e.hasMoreElements()) {
			hasExistingCells = true;
		}

		// A freshly created grid element has no cells, so on the new-document path this always
		// goes to createNewCells.
		if (hasExistingCells) {
			// Update existing cell elements instead of creating new ones
			updateCellSolveStates(grid, gridXml);
		} else {
			// Create new cell elements if they don't exist
			createNewCells(grid, gridXml, clueBlock);
		}
	}

	/**
	 * Creates new XML elements for all grid cells (fallback method)
	 * @param grid Grid containing cell data
	 * @param gridXml Parent XML element
	 * @param clueBlock Clue data for cell associations
	 */
	private void createNewCells(Grid grid, Element gridXml, ClueBlock clueBlock) {
		for (int x = 0; x < grid.width; x++) {
			for (int y = 0; y < grid.height; y++) {
				// The true flag here differs from the false used in updateCellSolveStates, so the
				// two lookups may return different cells.
				Cell cell = grid.getCell(x, y, true);
				if (cell != null) {
					Element cellXml = new Element("cell");
					gridXml.addContents(cellXml);

					// Handle solution and user input data
					String answer = cell.getAnswer();

					// Don't write solve-state for cells with hints unless user has entered content
					// When cells have hints and no user answer, solve-state should be removed
					if (!grid.wordSearch && answer.length() > 0 && !(cell.hasHint && !cell.hasUserAnswer())) {
						cellXml.addAttribute("solve-state", answer);

						// Use correct solve-status for pencil and revealed letters
						// Check if cell is a pencil mark first
						if (cell.isPencilMark()) {
							cellXml.addAttribute("solve-status", "pencil");
						}
						// Check if cell has been revealed
						else if (cell.getRevealed()) {
							cellXml.addAttribute("solve-status", "revealed");
						}
					}

					// Cell type (block, letter, void, clue)
					if (cell.getType() != Cell.LETTER)
						cellXml.addAttribute("type",
								constantToXml(cell.getType(), new String[] { "block", "letter", "void", "clue" },
										new int[] { Cell.BLOCK, Cell.LETTER, Cell.VOID, Cell.CLUE }));

					// Cell position and spanning
					if (cell.spanWidth == 1) {
						cellXml.addAttribute("x", x + 1);
					} else {
						// The range end is inclusive and 1-based: for x = 1 and spanWidth = 3 the
						// value is "2-4".
						cellXml.addAttribute("x", (x + 1) + "-" + (x + cell.spanWidth));
					}
					if (cell.spanHeight == 1) {
						cellXml.addAttribute("y", y + 1);
					} else {
						cellXml.addAttribute("y", (y + 1) + "-" + (y + cell.spanHeight));
					}

					// Answer and user data
					if (!cell.solution.equals(""))
						cellXml.addAttribute("solution", cell.solution);
					if (cell.hasHint)
						cellXml.addAttribute("hint", cell.hasHint);

					// Numbering and formatting
					if (cell.number != null && !cell.number.equals(""))
						cellXml.addAttribute("number", cell.number);
					if (cell.hasTopRightNumber)
						cellXml.addAttribute("top-right-number", cell.topRightNumber);
					if (cell.hasBottomRightNumber)
						cellXml.addAttribute("bottom-right-number", cell.bottomRightNumber);
					if (cell.hasCircleInSquare)
						cellXml.addAttribute("background-shape", "circle");
					// Bar formatting
					if (cell.topBar)
						cellXml.addAttribute("top-bar", cell.topBar);
					if (cell.leftBar)
						cellXml.addAttribute("left-bar", cell.leftBar);

					// Color customization
					if (cell.BackCol != null)
						cellXml.addAttribute("background-color", cell.BackCol);
					if (cell.ForeCol != null)
						cellXml.addAttribute("foreground-color", cell.ForeCol);

					// Clue-specific properties (only for clue type cells)
					if (cell.getType() == Cell.CLUE) {
						// Clue font lines (default is 5.0)
						if (Math.abs(cell.clueFontLines - 5.0f) > 0.001f) {
							cellXml.addAttribute("clue-font-lines", cell.clueFontLines);
						}
					}

					// Background picture with proper SVG XML parsing
					if (cell.imageFormat != null) {
						Element backImage = new Element("background-picture");
						cellXml.addContents(backImage);
						backImage.addAttribute("rebus", cell.rebus);
						backImage.addAttribute("format", cell.imageFormat);
						
						// Check if this is SVG format and parse content properly
						if ("SVG".equalsIgnoreCase(cell.imageFormat)) {
							try {
								// Parse SVG text into XML document and get root element
								Document svgDoc = Parser.parse(cell.encodedImage);
								Element svgElement = svgDoc.getRoot();
								if (svgElement != null) {
									// Add the parsed SVG element directly as content
									backImage.addContents(svgElement);
								} else {
									// Fallback: treat as text content
									System.err.println("Warning: Failed to parse SVG content");
									Element encodedImage = new Element("encoded-image");
									backImage.addContents(encodedImage);
									encodedImage.addContents(cell.encodedImage);
								}
							} catch (Exception e) {
								// If SVG parsing fails, fall back to text encoding
								System.err.println("Warning: Failed to parse SVG content: " + e.getMessage());
								Element encodedImage = new Element("encoded-image");
								backImage.addContents(encodedImage);
								encodedImage.addContents(cell.encodedImage);
							}
						} else {
							// Handle non-SVG images as encoded image content
							if (cell.encodedImage != null) {
								Element encodedImage = new Element("encoded-image");
								backImage.addContents(encodedImage);
								encodedImage.addContents(cell.encodedImage);
							}
						}
					}

					// Arrows
					for (int i = 0; i < cell.getArrows().length; i++) {
						Arrow arrow = cell.getArrows()[i];
						Element arrowXml = new Element("arrow");
						cellXml.addContents(arrowXml);

						arrowXml.addAttribute("from-fraction", arrow.getFromFraction());
						arrowXml.addAttribute("from", constantToXml(arrow.getFrom(),
								new String[] { "left", "right", "top", "bottom", "topleft", "topright", "bottomleft", "bottomright" },
								new int[] { Arrow.LEFT, Arrow.RIGHT, Arrow.TOP, Arrow.BOTTOM, Arrow.TOPLEFT, Arrow.TOPRIGHT,
								Arrow.BOTTOMLEFT, Arrow.BOTTOMRIGHT }));

						arrowXml.addAttribute("to",
								constantToXml(arrow.getTo(), new String[] { "left", "right", "top", "bottom" },
										new int[] { Arrow.LEFT, Arrow.RIGHT, Arrow.TOP, Arrow.BOTTOM }));

						if (arrow.isContinue)
							arrowXml.addAttribute("continue-word", arrow.isContinue);
						if (arrow.isHidden())
							arrowXml.addAttribute("hidden", true);
					}

					// Associated clues
					Clue[] clues = clueBlock.getCluesInCell(cell);
					for (int i = 0; i < clues.length; i++) {
						cellXml.addContents(saveClue(clues[i]));
					}

				}
			}
		}
	}

	/**
	 * Saves an individual clue definition
	 * @param clue Clue to serialize
	 * @return XML element representing the clue
	 */
	private Element saveClue(Clue clue) {
		// Preserve inherited clue in its original form
		if (clue.inputXML == null) {
			Element clueXml = new Element("clue");
			clueXml.addAttribute("word", clue.getWordId());

			// Clue text content
			clue.question.toXml(clueXml);

			// Optional URL reference
			if (clue.isUrlSpecified()) {
				clueXml.addAttribute("hint-url", clue.getUrl());
			}

			clueXml.addAttribute("number", clue.number);

			// Link indicator
			if (clue.isLink > 0) {
				clueXml.addAttribute("is-link", clue.isLink);
			}

			return clueXml;
		}

		// A clue loaded from XML is returned as its original element, and none of its current
		// fields are re-serialized.
		return clue.inputXML;
	}

	/**
	 * Saves color scheme settings for the grid
	 * @param gridSettings Grid containing color information
	 * @param gridColorXml XML element for color settings
	 */
	private void saveGridColor(Grid gridSettings, Element gridColorXml) {
		gridColorXml.addAttribute("grid-line-color", gridSettings.gridLineColor);
		gridColorXml.addAttribute("block-color", gridSettings.blockColor);
		gridColorXml.addAttribute("font-color", gridSettings.fontColor);
		gridColorXml.addAttribute("pencil-color", gridSettings.pencilColor);
		gridColorXml.addAttribute("number-color", gridSettings.numberColor);
		// Colors are compared by reference, so revealed-color can be written even when it equals
		// fontColor by value.
		if(gridSettings.revealedColor != gridSettings.fontColor) {
			gridColorXml.addAttribute("revealed-color", gridSettings.revealedColor);
		}
	}

	/**
	 * Saves available user actions configuration
	 * @param appletSettings Applet settings containing button configurations
	 * @param appletSettingsXml Parent XML element
	 */
	private void saveActionsElement(AppletSettings appletSettings, Element appletSettingsXml) {
		Element actionsXml = new Element("actions");
		appletSettingsXml.addContents(actionsXml);

		// UI styling for buttons
		actionsXml.addAttribute("buttons-layout", appletSettings.buttonsBelow ? "below" : "left");
		actionsXml.addAttribute("wide-buttons", appletSettings.wideButtons);
		actionsXml.addAttribute("graphical-buttons", appletSettings.graphicalButtons);

		// Individual action buttons with custom labels
		if (appletSettings.actions.isRevealActionEnabled()) {
			Element actionXml = new Element("reveal-word");
			actionXml.addAttribute("label", appletSettings.actions.getRevealActionLabel());
			actionsXml.addContents(actionXml);
		}
		if (appletSettings.actions.isRevealLetterActionEnabled()) {
			Element actionXml = new Element("reveal-letter");
			actionXml.addAttribute("label", appletSettings.actions.getRevealLetterActionLabel());
			actionsXml.addContents(actionXml);
		}
		if (appletSettings.actions.isCheckActionEnabled()) {
			Element actionXml = new Element("check");
			actionXml.addAttribute("label", appletSettings.actions.getCheckActionLabel());
			actionsXml.addContents(actionXml);
		}
		if (appletSettings.actions.isRevertActionEnabled()) {
			Element actionXml = new Element("revert");
			actionXml.addAttribute("label", appletSettings.actions.getRevertActionLabel());
			actionsXml.addContents(actionXml);
		}
		if (appletSettings.actions.isSubmitActionEnabled()) {
			Element actionXml = new Element("submit");
			actionXml.addAttribute("label", appletSettings.actions.getSubmitActionLabel());
			actionsXml.addContents(actionXml);
			// Submit URL and target
			actionsXml.addAttribute("target-url", appletSettings.SubmitURL);
			actionsXml.addAttribute("target-frame", appletSettings.SubmitFrame);
		}
		if (appletSettings.actions.isSolutionActionEnabled()) {
			Element actionXml = new Element("solution");
			actionXml.addAttribute("label", appletSettings.actions.getSolutionActionLabel());
			actionsXml.addContents(actionXml);
		}
		if (appletSettings.actions.isSaveActionEnabled()) {
			Element actionXml = new Element("save");
			actionXml.addAttribute("label", appletSettings.actions.getSaveActionLabel());
			actionsXml.addContents(actionXml);
		}
		if (appletSettings.actions.isPencilActionEnabled()) {
			Element actionXml = new Element("pencil");
			actionXml.addAttribute("label", appletSettings.actions.getPencilActionLabel());
			actionsXml.addContents(actionXml);
		}
	}

	/**
	 * Saves clue display configuration settings
	 * @param appletSettings Applet settings containing clue display options
	 * @return XML element for clue settings
	 */
	private Element saveAppletSettingForClues(AppletSettings appletSettings) {
		Element cluesXml = new Element("clues");

		// Positioning and general styling
		cluesXml.addAttribute("layout", constantToXml(appletSettings.cluesPosition,
				new String[] { "right", "left", "below" }, new int[] { 0, 1, 2 }));
		cluesXml.addAttribute("font-family", appletSettings.ClueFont.getFamily());
		cluesXml.addAttribute("font-size", appletSettings.ClueFont.getSize());
		cluesXml.addAttribute("color", appletSettings.clueColor);
		// Layout configuration
		cluesXml.addAttribute("gutter", appletSettings.ClueGutter);
		cluesXml.addAttribute("width", appletSettings.ClueViewWidth);
		cluesXml.addAttribute("selection-color", appletSettings.clueSelectionColor);

		// Clue numbering and formatting
		cluesXml.addAttribute("right-align-numbers", appletSettings.clueRightAlign);
		cluesXml.addAttribute("clue-indent-align", appletSettings.cluesIndentAlign);

		// Interactive elements (visual appearance only)
		cluesXml.addAttribute("hint-url-text", appletSettings.clueUrlText);
		cluesXml.addAttribute("target-frame", appletSettings.clueUrlTargetFrame);
		cluesXml.addAttribute("url-color", appletSettings.clueUrlColor);

		// Additional visual styling
		cluesXml.addAttribute("bold-numbers", appletSettings.clueBoldNumbers);
		cluesXml.addAttribute("heading-centered", appletSettings.clueCenterHeading);
		cluesXml.addAttribute("period-with-numbers", appletSettings.clueNumberPeriod);
		cluesXml.addAttribute("scroll-color", appletSettings.ScrollColor);
		cluesXml.addAttribute("completed-color", appletSettings.solvedClueColor);
		return cluesXml;
	}

	/**
	 * Saves timer configuration settings
	 * @param appletSettings Applet settings containing timer options
	 * @param appletSettingsXml Parent XML element
	 */
	private void saveTimerElement(AppletSettings appletSettings, Element appletSettingsXml) {
		if (appletSettings.timerOn) {
			Element timeXml = new Element("timer");
			appletSettingsXml.addContents(timeXml);
			timeXml.addAttribute("allow-pause", appletSettings.allowPauseTimer);
			timeXml.addAttribute("start-on-load", appletSettings.startTimerOnLoad);
			timeXml.addAttribute("initial-value", appletSettings.timerInitialValue);
		}
	}

	/**
	 * Saves completion behavior configuration
	 * @param appletSettings Applet settings containing completion options
	 * @param appletSettingsXml Parent XML element
	 */
	private void saveCompletionElement(AppletSettings appletSettings, Element appletSettingsXml) {
		// completion is always written, but timer only when timerOn is set, so a missing timer
		// element means the timer is off.
		Element completionXml = new Element("completion");
		appletSettingsXml.addContents(completionXml);

		// Completion validation and behavior
		completionXml.addAttribute("only-if-correct", appletSettings.CompleteOnlyIfCorrect);
		completionXml.addAttribute("friendly-submit", appletSettings.FriendlySubmitString);
		completionXml.addAttribute("cheating", appletSettings.MaxCheats);
		completionXml.addAttribute("show-solution", appletSettings.showSolution);

		// Completion message
		completionXml.setContents(appletSettings.CompletionMessage);
	}

	/**
	 * Converts string array to comma-separated XML attribute value
	 * @param array String array to convert
	 * @return Comma-separated string
	 */
	private String arrayToXml(String[] array) {
		// An empty array gives an empty attribute; {"1","2"} gives "1,2".
		if (array.length == 0)
			return "";
		String result = array[0];
		for (int i = 1; i < array.length; i++) {
			result += "," + array[i];
		}
		return result;
	}

	/**
	 * Converts numeric constants to XML string representations
	 * @param value Numeric value to convert
	 * @param enumeration String representations
	 * @param constants Numeric constants corresponding to enumeration
	 * @return XML string representation
	 * @throws IllegalArgumentException if arrays don't match or value is invalid
	 */
	private String constantToXml(int value, String[] enumeration, int[] constants) {
		// Both arrays are parallel: enumeration[i] is the XML name for constants[i].
		if (constants.length != enumeration.length) {
			throw new IllegalArgumentException("Size of enumeration does not equal to size of constants!");
		}

		for (int i = 0; i < enumeration.length; i++) {
			if (value == constants[i]) {
				return enumeration[i];
			}
		}
		// An unmapped value throws instead of writing a default, so a save fails on any code that
		// is not in the table.
		throw new IllegalArgumentException("Value (" + value + ") is invalid!");
	}
}
