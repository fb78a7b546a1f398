/*
 * Reads a puzzle in the ipuz JSON format from raw bytes and fills the application's settings, grid
 * and clue lists from it. load first calls isSupportedFormat, which parses the bytes into the
 * shared JSON object and decides between crossword and Sudoku handling. Every later step reads
 * that object, so nothing else may run before the parse. For crosswords the cells are built first,
 * then runs of letter cells are cut into Across and Down words, and only then are clues matched to
 * those words by the number in each word's first cell. Sudoku puzzles get a grid with box bars and
 * given digits but no words or clues.
 */
package com.cc.loader;

import com.cc.clue.Clue;
import com.cc.clue.ClueBlock;
import com.cc.clue.ClueViewSettings;
import com.cc.clue.HtmlSnippet;
import com.cc.domain.AppletSettings;
import com.cc.grid.Cell;
import com.cc.grid.Grid;
import com.cc.grid.Word;
import com.cc.standalone.i18n.LanguageManager;

import java.awt.Color;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class IpuzLoader {

    /**
     * Raw file bytes as given to the constructor; they are decoded as UTF-8 again each time
     * isSupportedFormat runs.
     */
    private byte[] data;
    /**
     * Parsed root object, set by isSupportedFormat and read by every setup method, so those
     * methods depend on a successful parse having happened first.
     */
    private JSONObject ipuzData;
    /**
     * The version string only has to start with this prefix, so any version number written after
     * it is accepted.
     */
    private static final String IPUZ_VERSION_PREFIX = "http://ipuz.org/v";
    /**
     * Crossword and Sudoku kinds are matched by prefix, so longer kind strings that extend them
     * also match; the cryptic kind is compared exactly.
     */
    private static final String IPUZ_CROSSWORD_KIND = "http://ipuz.org/crossword";
    private static final String IPUZ_CRYPTIC_CROSSWORD_KIND = "http://ipuz.org/crossword/crypticcrossword";
    private static final String IPUZ_SUDOKU_KIND = "http://ipuz.org/sudoku";
    /**
     * Only ever set to true, by isSupportedFormat; load uses it to take the Sudoku path instead of
     * building words and clues.
     */
    private boolean isSudoku = false;
    
    // References to components needed for processing
    private ClueBlock clueBlock;
    /**
     * Both are stored by load so that findClueByWordId can look up words and clues while linked
     * clues are processed.
     */
    private Grid grid;
    
    // Storage for Across and Down words loaded from the puzzle
    private List<Word> loadedAcrossWords = new ArrayList<Word>();
    /**
     * Replaced by setupClues with the lists it finds; processLinkedClue picks one of them by the
     * direction of a continued entry.
     */
    private List<Word> loadedDownWords = new ArrayList<Word>();
    // Words that continue another clue's word; their own clues, loaded later, are marked as links
    private List<Word> linkedWords = new ArrayList<Word>();
    
    /**
     * Only stores the bytes; no parsing happens until isSupportedFormat or load is called.
     */
    public IpuzLoader(byte[] data) {
        this.data = data;
    }
    
    /**
     * Parses the bytes and checks the header, leaving ipuzData set as a side effect even when the
     * answer is false. A missing version or kind, a version without the expected prefix, or no
     * supported entry in the kind array gives false; any parse or type error is caught, logged and
     * also gives false.
     */
    public boolean isSupportedFormat() {
        try {
            String jsonString = new String(data, StandardCharsets.UTF_8);
            // JSONTokener reads the whole decoded string; a syntax error throws and ends in the
            // catch below.
            ipuzData = new JSONObject(new JSONTokener(jsonString));
            
            // Check if it has the required fields
            if (!ipuzData.has("version") || !ipuzData.has("kind")) {
                return false;
            }
            
            // Check version starts with expected prefix
            String version = ipuzData.getString("version");
            if (!version.startsWith(IPUZ_VERSION_PREFIX)) {
                return false;
            }
            
            // Check kind array contains a supported kind
            JSONArray kindArray = ipuzData.getJSONArray("kind");
            if (kindArray == null) {
                return false;
            }

            boolean isSupportedFormat = false;
            // Non-string entries are skipped. A crossword kind stops the scan at once, while a
            // Sudoku kind sets the flag and lets the scan go on.
            for (int i = 0; i < kindArray.length(); i++) {
                Object kind = kindArray.get(i);
                if (kind instanceof String) {
                    String kindStr = (String) kind;
                    if (kindStr.startsWith(IPUZ_CROSSWORD_KIND) || kindStr.equals(IPUZ_CRYPTIC_CROSSWORD_KIND)) {
                        isSupportedFormat = true;
                        break;
                    } else if (kindStr.startsWith(IPUZ_SUDOKU_KIND)) {
                        isSudoku = true;
                        isSupportedFormat = true;
                        System.out.println("Detected Sudoku puzzle.");
                    }
                }
            }
            // False when the kind array is empty or holds no matching kind.
            return isSupportedFormat;

        } catch (Exception e) {
            // getJSONArray throws when kind is not an array, and that case also ends here.
            System.err.println("Error checking ipuz format: " + e.getMessage());
            return false;
        }
    }
    
    public void load(AppletSettings appletSettings, Grid grid, ClueBlock clueBlock) {
        this.clueBlock = clueBlock;
        this.grid = grid;
        
        // Parsing happens here rather than in the constructor, so ipuzData is set before any setup
        // method reads it.
        if (!isSupportedFormat()) {
            System.err.println("Error: IPUZ file format not supported or invalid.");
            // Set error values and a minimal grid
            appletSettings.m_title = "Error: Invalid File";
            appletSettings.creator = "";
            appletSettings.m_copyright = "";
            // The grid is cut to one cell and no clues or actions are set up on this path.
            grid.setGridSize(1, 1);
            return;
        }
        
        // Metadata is applied for both puzzle kinds; only the grid and clue steps differ.
        setupAppletSettings(appletSettings);
        if (isSudoku) {
            setupSudokuGrid(grid);
        } else {
            setupGrid(grid);
            // Must follow setupGrid, because word finding scans the cells that setupGrid has just
            // placed.
            setupClues(grid, clueBlock);
        }
        // Actions are enabled for every supported puzzle, Sudoku included.
        setupActions(appletSettings);
    }
    
    private void setupAppletSettings(AppletSettings appletSettings) {
        // Set clue options
        appletSettings.clueRightAlign = true;
        appletSettings.clueBoldNumbers = true;
        appletSettings.cluesIndentAlign = true;
        
        // Set title
        if (ipuzData.has("title")) {
            appletSettings.m_title = ipuzData.getString("title");
        }
        
        // Set author/creator
        if (ipuzData.has("author")) {
            appletSettings.creator = ipuzData.getString("author");
        }
        
        // Set copyright
        if (ipuzData.has("copyright")) {
            appletSettings.m_copyright = ipuzData.getString("copyright");
            appletSettings.copyright = new HtmlSnippet(appletSettings.m_copyright);
        }
        
        // Set publisher
        if (ipuzData.has("publisher")) {
            appletSettings.publisher = ipuzData.getString("publisher");
        }
        
        // Set intro/instructions
        if (ipuzData.has("intro")) {
            appletSettings.instructions = ipuzData.getString("intro");
        }
        
        // Set notes/description
        if (ipuzData.has("notes")) {
            appletSettings.description = ipuzData.getString("notes");
        } else if (ipuzData.has("explanation")) {
            appletSettings.description = ipuzData.getString("explanation");
        }

        // setupActions assigns the same localized string again.
        appletSettings.CompletionMessage = LanguageManager.getString("status.completion");
    }
    
    /**
     * Builds every cell from the puzzle array, then copies solution letters onto the letter cells.
     * The array must hold at least height rows of at least width entries each, since the main loop
     * reads every position with get, which throws when an index is past the end.
     */
    private void setupGrid(Grid grid) {
        // Get dimensions
        JSONObject dimensions = ipuzData.getJSONObject("dimensions");
        int width = dimensions.getInt("width");
        int height = dimensions.getInt("height");
        // Size comes from dimensions, not from the array lengths, so extra rows or columns in the
        // array are ignored.
        grid.setGridSize(width, height);
        
        // Get puzzle and solution arrays
        JSONArray puzzle = ipuzData.getJSONArray("puzzle");
        JSONArray solution = null;
        if (ipuzData.has("solution")) {
            solution = ipuzData.getJSONArray("solution");
        }
        
        // Default values for special cells
        String emptyChar = "0";  // Default empty character
        // emptyChar marks an unnumbered letter cell and blockChar a black cell; both are compared
        // as whole strings against string entries, and emptyChar also against numbers after
        // conversion, so the default "0" makes a numeric 0 unnumbered.
        if (ipuzData.has("empty")) {
            emptyChar = ipuzData.getString("empty");
        }
        
        String blockChar = "#";  // Default block character
        if (ipuzData.has("block")) {
            blockChar = ipuzData.getString("block");
        }
        

        // Track out-of-bounds cells (null entries in the puzzle)
        boolean[][] isOutOfBounds = new boolean[height][width];
        
        // Mark any nulls in puzzle as out of bounds
        for (int y = 0; y < height && y < puzzle.length(); y++) {
            // JSON null entries come back from get as JSONObject.NULL rather than Java null, so
            // this pass records them with isNull and the main loop turns them into void cells. The
            // extra bounds on both loops keep short rows from throwing here.
            JSONArray puzzleRow = puzzle.getJSONArray(y);
            for (int x = 0; x < width && x < puzzleRow.length(); x++) {
                if (puzzleRow.isNull(x)) {
                    isOutOfBounds[y][x] = true;
                }
            }
        }
        
        // Process each cell in the grid
        for (int y = 0; y < height; y++) {
            // Rows are read by index up to height, so a puzzle array shorter than height throws
            // here.
            JSONArray row = puzzle.getJSONArray(y);
            for (int x = 0; x < width; x++) {
                Object cellValue = row.get(x);
                Cell cell;
                
                // Handle out-of-bounds cells
                if (cellValue == null || isOutOfBounds[y][x]) {
                    System.out.println("Out of bounds cell at (" + x + ", " + y + ")");
                    cell = new Cell(Cell.VOID);
                } else if (cellValue instanceof String) {
                    String cellStr = (String) cellValue;
                    // A string equal to blockChar is a black cell; any other string is a letter
                    // cell whose text, unless it equals emptyChar, becomes the shown number. With
                    // the defaults, "#" is a block, "0" an unnumbered letter cell and "12" a
                    // letter cell numbered 12.
                    if (cellStr.equals(blockChar)) {
                        // Black cell
                        cell = new Cell(Cell.BLOCK);
                    } else {
                        // Normal cell with content
                        cell = new Cell(Cell.LETTER);
                        if (!cellStr.equals(emptyChar)) {
                            cell.number = cellStr;  // Store as string
                        }
                    }
                } else {
                    // Handle other types (numbers, objects) as normal cells
                    cell = new Cell(Cell.LETTER);
                    
                    if (cellValue instanceof Number) {
                        // Numbers are cut to int before the comparison: with the default empty
                        // "0", a 0 leaves the cell unnumbered and a 7 stores "7".
                        int cellNum = ((Number) cellValue).intValue();
                        if (!String.valueOf(cellNum).equals(emptyChar)) {
                            cell.number = String.valueOf(cellNum);  // Store as string
                        }
                    } else if (cellValue instanceof String) {
                        cell.number = (String) cellValue;
                    } else if (cellValue instanceof JSONObject) {
                        // Object cells are always letter cells; each known key adds to the cell
                        // and unknown keys are ignored.
                        JSONObject cellObj = (JSONObject) cellValue;
                        // Handle properties like style, value (including rebus), etc.

                        // Get cell number if present
                        if (cellObj.has("cell")) {
                            // A cell value of any other type, such as a nested object or array,
                            // leaves the cell unnumbered.
                            Object cellNum = cellObj.get("cell");
                            // The empty value means an unnumbered cell here too.
                            if ((cellNum instanceof Number || cellNum instanceof String)
                                    && !String.valueOf(cellNum).equals(emptyChar)) {
                                cell.number = String.valueOf(cellNum);
                            }
                        }
                        
                        // Get cell hint value if present
                        if (cellObj.has("value")) {
                            Object cellValueObj = cellObj.get("value");
                            if (cellValueObj instanceof String) {
                                // Pre-fill hint for this cell
                                String valueStr = (String) cellValueObj;
                                // A given value is stored as the solution and flagged as a hint; a
                                // solution entry for the same position, read after this block,
                                // overwrites the stored text but not the hint flag.
                                cell.solution = valueStr;
                                cell.hasHint = true;
                                
                                // If it's a rebus (multiple chars), set the rebus flag
                                if (valueStr.length() > 1) {
                                    cell.rebus = true;
                                }
                            }
                        }
                        
                        if (cellObj.has("style")) {
                            // getJSONObject throws when style or mark is not an object, and
                            // nothing in this method catches it, so the whole load fails.
                            JSONObject style = cellObj.getJSONObject("style");
                            if (style.has("shapebg")) {
                                // Only the shape name circle is recognised; other shapes leave the
                                // cell unchanged.
                                String shape = style.getString("shapebg");
                                if (shape.equals("circle")) {
                                    cell.hasCircleInSquare = true;
                                }
                            }

                            if (style.has("barred")) {
                                String barredStyle = style.getString("barred");
                                // The barred string may name several sides at once, for example
                                // "TL" sets both bars.
                                setBarredStyle(cell, barredStyle);
                            }

                            if (style.has("color")) {
                                String colorStr = style.getString("color");
                                // parseColor returns null for an empty or unreadable string, so
                                // BackCol or ForeCol can end up null.
                                cell.BackCol = parseColor(colorStr);
                            }

                            if (style.has("colortext")) {
                                String colorStr = style.getString("colortext");
                                cell.ForeCol = parseColor(colorStr);
                            }

                            if (style.has("mark")) {
                                JSONObject mark = style.getJSONObject("mark");

                                // Corner marks are stored as text with one flag per corner; only
                                // the top-right and bottom-right marks are kept.
                                if (mark.has("TR")) {
                                    cell.topRightNumber = mark.getString("TR");
                                    cell.hasTopRightNumber = true;
                                }
                                if (mark.has("BR")) {
                                    cell.bottomRightNumber = mark.getString("BR");
                                    cell.hasBottomRightNumber = true;
                                }
                                if (mark.has("BL")) {
                                }
                            }
                        }
                    }
                }

                // Handle solution for letter cells, whether their puzzle value is a number, a string or an object
                if (cell.isPlaceForLetter() && solution != null && y < solution.length()) {
                    // Solutions are read for letter cells only, so blocks and void cells get none.
                    // A solution string or an object's value replaces any hint text, and more than
                    // one character marks a rebus, for example "QU". Rows or entries missing from
                    // the solution array leave the cell without a solution, and a malformed row
                    // throws into the catch, which drops only this cell's solution.
                    try {
                        JSONArray solRow = solution.getJSONArray(y);
                        if (x < solRow.length()) {
                            Object solValue = solRow.get(x);
                            
                            if (solValue instanceof String) {
                                cell.solution = (String) solValue;
                                // Check for rebus (more than one character)
                                if (((String)solValue).length() > 1) {
                                    cell.rebus = true;
                                }
                            } else if (solValue instanceof JSONObject) {
                                JSONObject solObj = (JSONObject) solValue;
                                if (solObj.has("value")) {
                                    String solStr = solObj.getString("value");
                                    cell.solution = solStr;
                                    
                                    // Check for rebus (more than one character)
                                    if (solStr.length() > 1) {
                                        cell.rebus = true;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Just ignore if solution array is not formatted as expected
                    }
                }
                
                // Add cell to grid
                grid.setCell(cell, x, y);
            }
        }
    }

    /**
     * Builds a Sudoku grid. Box size follows the charset length (16 gives 4 by 4 boxes, 4 gives 2
     * by 2, anything else 3 by 3), while the grid size is taken from the puzzle array itself.
     * Given symbols become pre-filled hint cells, the solution array supplies the answers, and
     * bars are set along box edges.
     */
    private void setupSudokuGrid(Grid grid) {
        String charset = "123456789"; // Default

        if (ipuzData.has("charset")) {
            charset = ipuzData.getString("charset");
        }

        grid.Sudoku = true;
        int width = 9;
        int height = 9;
        if (charset.length() == 16) {
            grid.sudokuBoxWidth = 4;
            grid.sudokuBoxHeight = 4;
            width = 16;
            height = 16;
        } else if (charset.length() == 4) {
            grid.sudokuBoxWidth = 2;
            grid.sudokuBoxHeight = 2;
            width = 4;
            height = 4;
        } else {
            // Default to 3x3
            grid.sudokuBoxWidth = 3;
            grid.sudokuBoxHeight = 3;
        }
        
        grid.alphabet = charset;

        JSONArray puzzle = ipuzData.getJSONArray("puzzle");
        // These override the sizes chosen above: the row count and the first row's length. Every
        // later row must be at least as long as the first, or get(x) throws.
        height = puzzle.length();
        width = puzzle.getJSONArray(0).length();
        grid.setGridSize(width, height);

        JSONArray solution = null;
        if (ipuzData.has("solution")) {
            solution = ipuzData.getJSONArray("solution");
        }

        for (int y = 0; y < height; y++) {
            JSONArray row = puzzle.getJSONArray(y);
            for (int x = 0; x < width; x++) {
                Cell cell = new Cell(Cell.LETTER);
                Object cellValue = row.get(x);
                // sudokuCellValue turns every blank marker into an empty string, so only real
                // givens enter this block.
                String givenValue = sudokuCellValue(cellValue);
                if (givenValue.length() > 0) {
                    cell.solution = givenValue;
                    // The given is also written as the cell's answer, so the cell starts out
                    // filled in.
                    cell.setAnswer(cell.solution, false);
                    cell.hasHint = true;
                    cell.rebus = givenValue.length() > 1;
                }

                if (solution != null) {
                    // A solution entry overwrites the given's stored text; numbers are cut to int,
                    // and other types such as JSON null leave it as it was. No catch surrounds
                    // this, so a solution row shorter than the puzzle row throws.
                    Object solValue = solution.getJSONArray(y).get(x);
                    if (solValue instanceof Number) {
                        cell.solution = String.valueOf(((Number)solValue).intValue());
                    } else if (solValue instanceof String) {
                        cell.solution = (String)solValue;
                    }
                }


                // Bars go on the first row and column of each box except along the outer edge.
                // With 3 by 3 boxes, rows 3 and 6 get top bars and columns 3 and 6 get left bars.
                if (grid.sudokuBoxWidth > 0 && grid.sudokuBoxHeight > 0) {
                    if (y % grid.sudokuBoxHeight == 0 && y > 0)
                        cell.topBar = true;
                    if (x % grid.sudokuBoxWidth == 0 && x > 0)
                        cell.leftBar = true;
                }

                grid.setCell(cell, x, y);
            }
        }
    }

    /**
     * Reduces a puzzle entry to its given symbol, or to an empty string when the cell is blank.
     * JSON null, zero or negative numbers, blank strings, "0" and "." all count as blank, and
     * strings are trimmed, so " 5 " gives "5". An object is read through its value key
     * recursively; any other type, or an object without value, is blank.
     */
    private String sudokuCellValue(Object cellValue) {
        if (cellValue == null || JSONObject.NULL.equals(cellValue)) {
            return "";
        }

        if (cellValue instanceof Number) {
            int value = ((Number)cellValue).intValue();
            return value > 0 ? String.valueOf(value) : "";
        }
        if (cellValue instanceof String) {
            String value = ((String)cellValue).trim();
            if (value.length() == 0 || "0".equals(value) || ".".equals(value)) {
                return "";
            }
            return value;
        }
        if (cellValue instanceof JSONObject) {
            JSONObject cell = (JSONObject)cellValue;
            if (cell.has("value")) {
                return sudokuCellValue(cell.get("value"));
            }
        }
        return "";
    }
    /**
     * Letters are tested with contains, so order and repeats do not matter, lowercase letters do
     * not count and other letters are ignored.
     */
    private void setBarredStyle(Cell cell, String barredStyle) {
        if (barredStyle.contains("T")) {
            cell.topBar = true;
        }
        if (barredStyle.contains("L")) {
            cell.leftBar = true;
        }
    }

    /**
     * Creates the Across and Down views, cuts words out of the grid, registers them, and only then
     * reads the clues. Words get string ids counted from 1 through all Across words and on through
     * the Down words: with 10 Across words the first Down word is 11. These ids are internal;
     * clues find their words by the number in each word's first cell.
     */
    private void setupClues(Grid grid, ClueBlock clueBlock) {
        // Create Across and Down categories in clueBlock
        ClueViewSettings acrossClues = new ClueViewSettings();
        acrossClues.title = new HtmlSnippet(new HtmlSnippet.Partition[] {
            new HtmlSnippet.Partition("Across", true, false, HtmlSnippet.Partition.PLAIN_TEXT)
        });
        
        ClueViewSettings downClues = new ClueViewSettings();
        downClues.title = new HtmlSnippet(new HtmlSnippet.Partition[] {
            new HtmlSnippet.Partition("Down", true, false, HtmlSnippet.Partition.PLAIN_TEXT)
        });
        
        // Views are added while still empty and filled afterwards by addClue, which replaces each
        // view's clues array.
        clueBlock.add(acrossClues);
        clueBlock.add(downClues);
        
        // First, find Across and Down words in the grid
        List<Word> acrossWords = findAcrossWords(grid, 1);
        // Down ids start right after the last Across id, so no two words share an id.
        List<Word> downWords = findDownWords(grid, acrossWords.size() + 1);
        
        // Store the loaded words for linked clues processing
        loadedAcrossWords = acrossWords;
        loadedDownWords = downWords;
        
        // Add words to grid
        for (Word word : acrossWords) {
            // Words are registered with the grid before any clue is processed, so findClueByWordId
            // can reach them through grid.findWord.
            grid.addWord(word);
        }
        for (Word word : downWords) {
            grid.addWord(word);
        }
        
        // Now process the clues from ipuz
        if (ipuzData.has("clues")) {
            JSONObject clues = ipuzData.getJSONObject("clues");
            
            // Process Across clues
            if (clues.has("Across")) {
                // Across is processed before Down, so a Down clue that continues an Across word
                // finds that clue already present, while the reverse case relies on linkedWords
                // when the clue is added later. Direction 0 is passed for Across and 1 for Down.
                JSONArray acrossCluesList = clues.getJSONArray("Across");
                processClues(acrossCluesList, acrossClues, grid, acrossWords, 0);
            }
            
            // Process Down clues
            if (clues.has("Down")) {
                JSONArray downCluesList = clues.getJSONArray("Down");
                processClues(downCluesList, downClues, grid, downWords, 1);
            }
        }
    }
    
    /**
     * Turns one direction's clue list into Clue entries, accepting both the two-element array form
     * and the object form. A clue whose number matches no word is dropped without a message, and
     * entries of any other type are skipped.
     */
    private void processClues(JSONArray cluesList, ClueViewSettings clueView, Grid grid, 
                              List<Word> words, int direction) {
        for (int i = 0; i < cluesList.length(); i++) {
            Object clueValue = cluesList.get(i);
            
            if (clueValue instanceof JSONArray) {
                // Format: [number, "clue text"]
                JSONArray clueArray = (JSONArray) clueValue;
                // The number may be written as a number or as a string.
                String number = clueArray.get(0) instanceof Number ? String.valueOf(clueArray.getInt(0)) : clueArray.getString(0);
                Object clueText = clueArray.get(1);
                String text;
                
                // A clue object in the second slot yields its clue field, or its JSON text when
                // that field is missing; any other value is used through toString.
                if (clueText instanceof String) {
                    text = (String) clueText;
                } else if (clueText instanceof JSONObject) {
                    JSONObject clueObj = (JSONObject) clueText;
                    if (clueObj.has("clue")) {
                        text = clueObj.getString("clue");
                    } else {
                        text = clueText.toString();
                    }
                } else {
                    text = clueText.toString();
                }
                
                // Find the word with this number
                Word word = findWordByNumber(words, number);
                if (word != null) {
                    addClue(clueView, grid, word, number, text, direction);
                }
            } else if (clueValue instanceof JSONObject) {
                // Format: {"number": "x" (can be num or string), "label": y, "clue": "text", "enumeration": "x y z", "answer": "...", "continued": [...]}
                JSONObject clueObj = (JSONObject) clueValue;
                String numberId;
                // Only an Integer-valued number takes the numeric path; any other value is read
                // with getString.
                if (clueObj.get("number") instanceof Integer) {
                    numberId = String.valueOf(clueObj.getInt("number"));
                } else {
                    numberId = clueObj.getString("number");
                }
                // A label changes only the number that is shown; the word is still looked up by
                // the number field. Example: number 5 with label "5, 12" shows "5, 12" but
                // attaches to the word whose first cell is numbered "5".
                String number = numberId; // Default to numberId for display

                // Store the label if its present.
                if (clueObj.has("label")) {
                    number = clueObj.getString("label");
                }

                
                // getString throws when clue is absent, and nothing here catches it, so a clue
                // object without text fails the load.
                String text = clueObj.getString("clue");
                
                // Check for continued property (list of linked words: [{"direction": "Across", "number": 11}])
                boolean isLinked = clueObj.has("continued");
                
                // Get enumeration if available
                String enumeration = null;
                if (clueObj.has("enumeration")) {
                    enumeration = clueObj.getString("enumeration");
                }
                
                // Get the answer if available (used for solution)
                String answer = null;
                if (clueObj.has("answer") && !clueObj.isNull("answer")) {
                    // String.valueOf lets a non-string answer such as a number still become text;
                    // a JSON null answer is skipped by the isNull test.
                    answer = String.valueOf(clueObj.get("answer"));
                }
                
                // Find the word with this number
                Word word = findWordByNumber(words, numberId);
                if (word != null) {
                    // Add the clue
                    Clue clue = addClue(clueView, grid, word, number, text, direction);
                    
                    // If we have an answer, use it as the word's solution
                    applyAnswerToWord(word, answer);
                    
                    // Add enumeration to the clue text if available
                    if (enumeration != null) {
                        // Replace spaces with commas for the enumeration format
                        String formattedEnumeration = enumeration.replace(" ", ",");
                        // An enumeration of "3 4" is appended after the clue text partitions as "
                        // (3,4)".
                        clue.question.addPartition(new HtmlSnippet.Partition(" (" + formattedEnumeration + ")"));
                    }
                    
                    // Handle linked words if present
                    if (isLinked) {
                        // Runs after the clue is added, so the continued words' cells are appended
                        // to this clue's word.
                        processLinkedClue(clue, clueObj.getJSONArray("continued"));
                    }
                }
            }
        }
    }
    
    // Helper method to apply an answer to a word as its solution
    private void applyAnswerToWord(Word word, String answer) {
        // A missing or empty answer leaves the word as it is.
        if (answer == null || answer.length() == 0) {
            return;
        }
        word.setSolution(answer);
        // If the word contains spaces, we should update the grid to have bars between the words
        if (answer.indexOf(' ') >= 0) {
            // Any space in the answer turns on the separator bars, for example in "ICE CREAM".
            word.setWordSeparatorBars(true);
        }
    }
    
    // Handle linked clues (words that continue across other words)
    private void processLinkedClue(Clue clue, JSONArray continuedArray) {
        // Each continued entry names a direction and a number; the matching word's cells are
        // appended to this clue's word in array order, and the linked word's own clue is flagged
        // as a link. Entries that are not objects, lack either key, or name no known word are
        // skipped.
        Word mainWord = clue.getWord();
        
        // For each linked word, combine it with our word
        for (int i = 0; i < continuedArray.length(); i++) {
            Object continuedValue = continuedArray.get(i);
            
            if (continuedValue instanceof JSONObject) {
                JSONObject continuedObj = (JSONObject) continuedValue;
                
                if (continuedObj.has("direction") && continuedObj.has("number")) {
                    String direction = continuedObj.getString("direction");
                    
                    // Get the number of the linked word
                    String number = String.valueOf(continuedObj.get("number"));
                    
                    // Handle quoted strings
                    if (number.startsWith("\"") && number.endsWith("\"")) {
                        // Strips one pair of surrounding quote characters when the number text
                        // itself contains them, so it can match a cell number.
                        number = number.substring(1, number.length() - 1);
                    }
                    
                    // Find the word using the appropriate list based on direction
                    List<Word> wordList;
                    // Any direction other than Across, in any letter case, selects the Down list.
                    if (direction.equalsIgnoreCase("Across")) {
                        wordList = loadedAcrossWords;
                    } else {
                        wordList = loadedDownWords;
                    }
                    
                    // Find the linked word in our loaded words list
                    Word linkedWord = findWordByNumber(wordList, number);
                    
                    if (linkedWord != null) {
                        // Mark the linked word's clue as a link, now or when addClue adds it
                        linkedWords.add(linkedWord);
                        Clue linkedClue = findClueByWordId(linkedWord.getId());
                        if (linkedClue != null) {
                            linkedClue.isLink = 1;
                        }
                        
                        // Add the linked word's cells to this word
                        for (Cell cell : linkedWord.getCells()) {
                            // The cells stay in the linked word as well; they are added to the
                            // main word after its own cells, in the linked word's order.
                            mainWord.addCell(cell);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Returns null when the grid holds no word with this id or the clue block has no clue for it;
     * depends on the grid and clueBlock fields set by load.
     */
    private Clue findClueByWordId(String wordId) {
        Word word = grid.findWord(wordId);
        if (word != null) {
            return clueBlock.findClueByWord(word);
        }
        return null;
    }
    
    /**
     * Returns the first word whose first cell carries exactly this number text, so "05" does not
     * match "5"; words with no cells are skipped, and null means no match.
     */
    private Word findWordByNumber(List<Word> words, String number) {
        for (Word word : words) {
            if (word.getCells().size() > 0) {
                Cell firstCell = word.getCells().get(0);
                if (firstCell.number != null && firstCell.number.equals(number)) {
                    return word;
                }
            }
        }
        return null;
    }
    
    /**
     * Appends one clue by copying the view's array into a new one that is one slot larger, so
     * clues keep the order in which they appear in the file. The clue gets the processed question,
     * the word's id, the shown number and the direction, and is marked as a link when an earlier
     * continued entry named its word.
     */
    private Clue addClue(ClueViewSettings clueView, Grid grid, Word word, String number, String text, int direction) {
        // Create new arrays with extra space for our clue
        Clue[] tmp = new Clue[clueView.clues.length + 1];
        System.arraycopy(clueView.clues, 0, tmp, 0, clueView.clues.length);
        
        // Create new clue
        Clue clue = new Clue(direction, grid);
        clue.question = processClueText(text);
        clue.setWordId(word.getId());
        clue.number = number;
        clue.direction = direction;
        if (linkedWords.contains(word))
            clue.isLink = 1;
        tmp[tmp.length - 1] = clue;
        clueView.clues = tmp;
        
        return clue;
    }
    
    /**
     * Scans each row left to right, collecting consecutive letter cells; a non-letter or missing
     * cell, or the end of the row, closes the run. Example: a row of letter, letter, block,
     * letter, letter, letter gives two words of 2 and 3 cells, with ids n and n+1.
     */
    private List<Word> findAcrossWords(Grid grid, int firstWordId) {
        List<Word> acrossWords = new ArrayList<Word>();
        
        int nextWordId = firstWordId;
        
        for (int y = 0; y < grid.height; y++) {
            List<Cell> cells = new ArrayList<Cell>();
            for (int x = 0; x < grid.width; x++) {
                Cell c = grid.getCell(x, y, true);
                if (c != null && c.isPlaceForLetter()) {
                    cells.add(c);
                } else {
                    nextWordId = addWordIfLongEnough(acrossWords, cells, nextWordId);
                    cells = new ArrayList<Cell>();
                }
            }
            nextWordId = addWordIfLongEnough(acrossWords, cells, nextWordId);
        }
        
        return acrossWords;
    }
    
    /**
     * Same scan down each column, leftmost column first, so Down ids follow column order and not
     * clue numbers.
     */
    private List<Word> findDownWords(Grid grid, int firstWordId) {
        List<Word> downWords = new ArrayList<Word>();
        
        int nextWordId = firstWordId;
        
        for (int x = 0; x < grid.width; x++) {
            List<Cell> cells = new ArrayList<Cell>();
            for (int y = 0; y < grid.height; y++) {
                Cell c = grid.getCell(x, y, true);
                if (c != null && c.isPlaceForLetter()) {
                    cells.add(c);
                } else {
                    nextWordId = addWordIfLongEnough(downWords, cells, nextWordId);
                    cells = new ArrayList<Cell>();
                }
            }
            nextWordId = addWordIfLongEnough(downWords, cells, nextWordId);
        }
        
        return downWords;
    }
    
    /**
     * Turns a run into a word only when it has at least two cells; a single cell or an empty run
     * is dropped and uses up no id. Returns the id for the next word.
     */
    private int addWordIfLongEnough(List<Word> words, List<Cell> cells, int nextWordId) {
        if (cells.size() > 1) {
            Word word = new Word(String.valueOf(nextWordId++));
            for (Cell cell : cells) {
                word.addCell(cell);
            }
            words.add(word);
        }
        return nextWordId;
    }
    
    /**
     * Enables the solution, check, reveal-word, reveal-letter and pencil actions with fixed
     * English labels, whatever the puzzle kind.
     */
    private void setupActions(AppletSettings appletSettings) {
        appletSettings.actions.enableSolutionAction("Solution");
        appletSettings.actions.enableCheckAction("Check");
        appletSettings.actions.enableRevealAction("Reveal Word");
        appletSettings.actions.enableRevealLetterAction("Reveal");
        appletSettings.actions.enablePencilAction("Pencil");

        // Set the completion message
        appletSettings.CompletionMessage = LanguageManager.getString("status.completion");
    }
    
    // Converts clue text with simple inline markup (<i>, <em>, <b>, <strong>) and entities into an HtmlSnippet
    private HtmlSnippet processClueText(String text) {
        // Markup is parsed only when one of these lowercase opening tags or an ampersand appears;
        // otherwise the text becomes a snippet unchanged. Example: "See <i>this</i> now" gives
        // plain "See ", italic "this" and plain " now".
        if (text.contains("<i>") || text.contains("<b>") || text.contains("<em>") || text.contains("<strong>") || text.contains("&")) {
            // HTML entities like &amp;, &lt;, &gt; are replaced in each part once the tags are
            // found, so an escaped bracket stays text
            List<HtmlSnippet.Partition> partitions = new ArrayList<HtmlSnippet.Partition>();
            int currentPos = 0;
            
            while (currentPos < text.length()) {
                // Look for opening tag
                int tagStart = text.indexOf('<', currentPos);
                
                if (tagStart == -1) {
                    // No more tags, add the remaining text and finish
                    String plainText = text.substring(currentPos);
                    if (!plainText.isEmpty()) {
                        partitions.add(new HtmlSnippet.Partition(replaceHtmlEntities(plainText), false, false, HtmlSnippet.Partition.PLAIN_TEXT));
                    }
                    break;
                }
                
                // Add text before the tag if any
                if (tagStart > currentPos) {
                    String plainText = text.substring(currentPos, tagStart);
                    partitions.add(new HtmlSnippet.Partition(replaceHtmlEntities(plainText), false, false, HtmlSnippet.Partition.PLAIN_TEXT));
                }
                
                // Get tag type
                int tagEnd = text.indexOf('>', tagStart);
                if (tagEnd == -1) {
                    // Malformed tag, add the rest as plain text
                    String plainText = text.substring(tagStart);
                    partitions.add(new HtmlSnippet.Partition(replaceHtmlEntities(plainText), false, false, HtmlSnippet.Partition.PLAIN_TEXT));
                    break;
                }
                
                // Everything between the brackets is the name, so a tag with attributes counts as
                // unknown and is skipped; the closing tag is then searched for as exactly "</"
                // plus the lowercased name plus ">".
                String tag = text.substring(tagStart + 1, tagEnd).toLowerCase();
                
                if (tag.equals("i") || tag.equals("em")) {
                    // Find closing tag
                    int closeTagStart = text.indexOf("</" + tag + ">", tagEnd + 1);
                    // Nesting is not parsed: text up to the first matching close tag forms one
                    // partition, with any inner tags kept as literal text.
                    if (closeTagStart != -1) {
                        // Add italic text
                        String italicText = text.substring(tagEnd + 1, closeTagStart);
                        partitions.add(new HtmlSnippet.Partition(replaceHtmlEntities(italicText), false, true, HtmlSnippet.Partition.PLAIN_TEXT));
                        currentPos = closeTagStart + tag.length() + 3; // +3 for </>
                    } else {
                        // No closing tag found, add the rest as plain text
                        String plainText = text.substring(tagEnd + 1);
                        partitions.add(new HtmlSnippet.Partition(replaceHtmlEntities(plainText), false, false, HtmlSnippet.Partition.PLAIN_TEXT));
                        break;
                    }
                } else if (tag.equals("b") || tag.equals("strong")) {
                    // Find closing tag
                    int closeTagStart = text.indexOf("</" + tag + ">", tagEnd + 1);
                    if (closeTagStart != -1) {
                        // Add bold text
                        String boldText = text.substring(tagEnd + 1, closeTagStart);
                        partitions.add(new HtmlSnippet.Partition(replaceHtmlEntities(boldText), true, false, HtmlSnippet.Partition.PLAIN_TEXT));
                        currentPos = closeTagStart + tag.length() + 3; // +3 for </>
                    } else {
                        // No closing tag found, add the rest as plain text
                        String plainText = text.substring(tagEnd + 1);
                        partitions.add(new HtmlSnippet.Partition(replaceHtmlEntities(plainText), false, false, HtmlSnippet.Partition.PLAIN_TEXT));
                        break;
                    }
                } else {
                    // Unknown tag, skip
                    currentPos = tagEnd + 1;
                    // Unknown tags, stray closing tags included, are dropped while the text around
                    // them is kept.
                    continue;
                }
            }
            
            // Convert list to array of partitions
            if (!partitions.isEmpty()) {
                // When no partition was produced, for example for text made only of unknown tags,
                // the raw text is used unchanged below.
                return new HtmlSnippet(partitions.toArray(new HtmlSnippet.Partition[0]));
            }
        }
        
        return new HtmlSnippet(text);
    }
    
    // Helper method to replace common HTML entities
    private String replaceHtmlEntities(String text) {
        // Replace some common entities directly
        text = text.replace("&quot;", "\"");
        // Named entities handled here run first, then numeric ones, then any name found in
        // HTML_ENTITIES; each String.replace changes every occurrence of that entity at once.
        text = text.replace("&amp;", "&");
        text = text.replace("&lt;", "<");
        text = text.replace("&gt;", ">");
        text = text.replace("&nbsp;", " ");
        text = text.replace("&deg;", "°");
        text = text.replace("&cent;", "¢");
        text = text.replace("&ccedil;", "ç");
        text = text.replace("&Eacute;", "É");
        text = text.replace("&ldquo;", "\"");
        text = text.replace("&rdquo;", "\"");
        
        // Replace numeric entities (&#NNN; or &#xHHH;)
        int entityStart = text.indexOf("&#");
        while (entityStart >= 0) {
            int entityEnd = text.indexOf(";", entityStart);
            // Numeric entities: "&#65;" and "&#x41;" both give "A". The next semicolon after the
            // ampersand ends the entity, and text that fails to parse or names no valid code point
            // stays as it was; NumberFormatException is itself an IllegalArgumentException, so one
            // catch covers both cases.
            if (entityEnd > entityStart) {
                String entity = text.substring(entityStart, entityEnd + 1);
                String numStr = entity.substring(2, entity.length() - 1);
                
                try {
                    int charCode;
                    if (numStr.startsWith("x") || numStr.startsWith("X")) {
                        charCode = Integer.parseInt(numStr.substring(1), 16);
                    } else {
                        charCode = Integer.parseInt(numStr);
                    }
                    
                    text = text.replace(entity, Character.toString(charCode));
                } catch (IllegalArgumentException e) {
                    // If it can't be parsed, or names no character, just leave it as is
                }
            }
            // Searching goes on from just after this ampersand, whether or not it was replaced.
            entityStart = text.indexOf("&#", entityStart + 1);
        }
        
        // Use HashMap for the rest
        entityStart = text.indexOf("&");
        // Remaining "&name;" forms are looked up case-sensitively, so "Eacute" and "eacute" are
        // separate keys; names not in the map stay as written.
        while (entityStart >= 0) {
            int entityEnd = text.indexOf(";", entityStart);
            if (entityEnd > entityStart) {
                String entityName = text.substring(entityStart + 1, entityEnd);
                Integer replacement = HTML_ENTITIES.get(entityName);
                
                if (replacement != null) {
                    String entity = text.substring(entityStart, entityEnd + 1);
                    // The code point is cast to char, which holds every value in the map.
                    text = text.replace(entity, String.valueOf((char)replacement.intValue()));
                }
            }
            
            entityStart = text.indexOf("&", entityStart + 1);
        }
        
        return text;
    }
    
    // HTML entities map
    private static final Map<String, Integer> HTML_ENTITIES = new HashMap<String, Integer>();
    static {
        // Initialize with common HTML entities
        // Representing as a JSON string to parse into the map
        String entityTxt =
            "{" +
            "\"nbsp\": 160," +
            "\"iexcl\": 161," +
            "\"cent\": 162," +
            "\"pound\": 163," +
            "\"curren\": 164," +
            "\"yen\": 165," +
            "\"brvbar\": 166," +
            "\"sect\": 167," +
            "\"uml\": 168," +
            "\"copy\": 169," +
            "\"ordf\": 170," +
            "\"laquo\": 171," +
            "\"not\": 172," +
            "\"shy\": 173," +
            "\"reg\": 174," +
            "\"macr\": 175," +
            "\"deg\": 176," +
            "\"plusmn\": 177," +
            "\"sup2\": 178," +
            "\"sup3\": 179," +
            "\"acute\": 180," +
            "\"micro\": 181," +
            "\"para\": 182," +
            "\"middot\": 183," +
            "\"cedil\": 184," +
            "\"sup1\": 185," +
            "\"ordm\": 186," +
            "\"raquo\": 187," +
            "\"frac14\": 188," +
            "\"frac12\": 189," +
            "\"frac34\": 190," +
            "\"iquest\": 191," +
            "\"Agrave\": 192," +
            "\"Aacute\": 193," +
            "\"Acirc\": 194," +
            "\"Atilde\": 195," +
            "\"Auml\": 196," +
            "\"Aring\": 197," +
            "\"AElig\": 198," +
            "\"Ccedil\": 199," +
            "\"Egrave\": 200," +
            "\"Eacute\": 201," +
            "\"Ecirc\": 202," +
            "\"Euml\": 203," +
            "\"Igrave\": 204," +
            "\"Iacute\": 205," +
            "\"Icirc\": 206," +
            "\"Iuml\": 207," +
            "\"ETH\": 208," +
            "\"Ntilde\": 209," +
            "\"Ograve\": 210," +
            "\"Oacute\": 211," +
            "\"Ocirc\": 212," +
            "\"Otilde\": 213," +
            "\"Ouml\": 214," +
            "\"times\": 215," +
            "\"Oslash\": 216," +
            "\"Ugrave\": 217," +
            "\"Uacute\": 218," +
            "\"Ucirc\": 219," +
            "\"Uuml\": 220," +
            "\"Yacute\": 221," +
            "\"THORN\": 222," +
            "\"szlig\": 223," +
            "\"agrave\": 224," +
            "\"aacute\": 225," +
            "\"acirc\": 226," +
            "\"atilde\": 227," +
            "\"auml\": 228," +
            "\"aring\": 229," +
            "\"aelig\": 230," +
            "\"ccedil\": 231," +
            "\"egrave\": 232," +
            "\"eacute\": 233," +
            "\"ecirc\": 234," +
            "\"euml\": 235," +
            "\"igrave\": 236," +
            "\"iacute\": 237," +
            "\"icirc\": 238," +
            "\"iuml\": 239," +
            "\"eth\": 240," +
            "\"ntilde\": 241," +
            "\"ograve\": 242," +
            "\"oacute\": 243," +
            "\"ocirc\": 244," +
            "\"otilde\": 245," +
            "\"ouml\": 246," +
            "\"divide\": 247," +
            "\"oslash\": 248," +
            "\"ugrave\": 249," +
            "\"uacute\": 250," +
            "\"ucirc\": 251," +
            "\"uuml\": 252," +
            "\"yacute\": 253," +
            "\"thorn\": 254," +
            "\"yuml\": 255" +
            "}";
        
        // The names and code points 160 to 255 are kept as JSON text and parsed into the map once,
        // when the class loads. HTML_ENTITIES is declared above this block because static
        // initialisers run in source order. A parse failure is logged and leaves the map empty or
        // partly filled, so only the directly handled names and numeric entities still decode.
        try {
            JSONObject entityMap = new JSONObject(entityTxt);
            for (String key : entityMap.keySet()) {
                HTML_ENTITIES.put(key, entityMap.getInt(key));
            }
        } catch (Exception e) {
            System.err.println("Error initializing HTML entities: " + e.getMessage());
        }
    }

    /**
     * Reads a bare hex colour of six digits, or of three digits where each is scaled by 17: "F80"
     * gives 255, 136, 0. Null, empty or any other length returns null, as does a non-hex digit
     * after the error is logged.
     */
    private Color parseColor(String colorStr) {
        if (colorStr == null || colorStr.isEmpty()) {
            return null;
        }        
        try {
            // If the color string is in the format RRGGBB
            if (colorStr.length() == 6) {
                int r = Integer.parseInt(colorStr.substring(0, 2), 16);
                int g = Integer.parseInt(colorStr.substring(2, 4), 16);
                int b = Integer.parseInt(colorStr.substring(4, 6), 16);
                return new Color(r, g, b);
            } else if (colorStr.length() == 3) {
                // Allow short form like RGB
                int r = Integer.parseInt(colorStr.substring(0, 1), 16) * 17;
                int g = Integer.parseInt(colorStr.substring(1, 2), 16) * 17;
                int b = Integer.parseInt(colorStr.substring(2, 3), 16) * 17;
                return new Color(r, g, b);
            }
        } catch (NumberFormatException e) {
            System.err.println("Invalid color format: " + colorStr);
        }
        
        return null;
    }
}
