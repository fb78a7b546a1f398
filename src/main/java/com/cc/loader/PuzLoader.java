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

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a .puz byte buffer into the grid, clue block and settings. The header is at fixed offsets:
 * width at 44, height at 45, solution grid from 52, then the fill grid, strings, clues and
 * optional extension sections.
 */
public class PuzLoader {

	private static final String MAGIC_STRING = "ACROSS&DOWN";
	private byte data[];
	private Charset puzzleCharset;

	public PuzLoader(byte[] contentBuffer) {
		this.data = contentBuffer;
	}

	private boolean isSolutionRestricted() {
		// A buffer too short to hold the flag byte at 50 is treated as restricted, so solution and
		// check actions stay off.
		if (data.length <= 50) return true;
		// Mask 6 tests bits 1 and 2 of byte 50. If either is set, the solution is treated as
		// scrambled or locked.
		return (((data[50]) & 6) != 0);
	}

	// Picks the text charset from the version string at offset 24: "1.x" files use ISO-8859-1, others UTF-8
	private void determineCharset() {
		int versionOffset = 24;
		int versionMaxLength = 4;
		// The version needs at least one byte at offset 24. A shorter buffer falls back to
		// ISO-8859-1.
		if (data.length < versionOffset + 1) {
			puzzleCharset = StandardCharsets.ISO_8859_1;
			System.err.println("Warning: PUZ data too short for version string, defaulting to ISO-8859-1.");
			return;
		}
		int actualLength = 0;
		byte[] versionBytes = new byte[versionMaxLength];
		int bytesToCopy = Math.min(versionMaxLength, data.length - versionOffset);
		// Stops at the first zero byte or after four bytes. "1.3\0" gives "1.3", and a missing
		// version string gives "", which selects UTF-8.
		for (int i = 0; i < bytesToCopy && data[versionOffset + i] != 0; i++) {
			versionBytes[i] = data[versionOffset + i];
			actualLength++;
		}
		String versionStr = new String(versionBytes, 0, actualLength, StandardCharsets.US_ASCII);
		if (versionStr.startsWith("1.")) {
			puzzleCharset = StandardCharsets.ISO_8859_1;
		} else {
			puzzleCharset = StandardCharsets.UTF_8;
		}
	}

	public void load(AppletSettings appletSettings, Grid grid, ClueBlock clueBlock) {
		// An invalid file still leaves a 1x1 grid and blank strings, so callers get a usable,
		// empty puzzle.
		if (!isSupportedFormat()) {
			System.err.println("Error: PUZ file format not supported or invalid magic string.");
			appletSettings.m_title = "Error: Invalid File";
			appletSettings.creator = "";
			appletSettings.m_copyright = "";
			grid.setGridSize(1, 1);
			return;
		}

		// Must run before any cell or string is decoded, because all of them use puzzleCharset.
		determineCharset();

		appletSettings.clueRightAlign = true;
		appletSettings.clueBoldNumbers = true;
		appletSettings.cluesIndentAlign = true;

		// The grid must be sized before setCell is called.
		grid.setGridSize(getWidth(), getHeight());

		for (int y = 0; y < getHeight(); y++)
			for (int x = 0; x < getWidth(); x++) {
				final String solutionChar = getSolution(x, y);
				// A '.' in the solution grid marks a block. Any other byte is a letter cell whose
				// fill is upper-cased.
				final int cellType = solutionChar.equals(".") ? Cell.BLOCK : Cell.LETTER;
				final Cell cell = new Cell(cellType);
				if (cellType == Cell.LETTER) {
					cell.solution = solutionChar;
					cell.answer = getCellState(x, y).toUpperCase();
				}
				grid.setCell(cell, x, y);
			}
		// The strings start after the solution and fill grids, one byte per cell each. A 15x15
		// grid gives 52 + 2*225 = 502.
		int cursor = 52 + 2 * getWidth() * getHeight();
		byte[] buf = readNullTerminatedString(cursor);
		appletSettings.m_title = new String(buf, puzzleCharset);
		// The +1 skips the terminating zero. This holds even when the string is empty.
		cursor += buf.length + 1;
		// Any text after "Note:" in the title becomes the instructions, and the title keeps only
		// the trimmed part before it.
		int noteIndex = appletSettings.m_title.indexOf("Note:"); 
		if (noteIndex != -1) {
			appletSettings.instructions = appletSettings.m_title.substring(noteIndex+5).trim();
			appletSettings.m_title = appletSettings.m_title.substring(0, noteIndex).trim();
		}
		buf = readNullTerminatedString(cursor);
		appletSettings.creator = new String(buf, puzzleCharset);
		cursor += buf.length + 1;
		buf = readNullTerminatedString(cursor);
		appletSettings.m_copyright = new String(buf, puzzleCharset);
		cursor += buf.length + 1;
		appletSettings.copyright = new HtmlSnippet(appletSettings.m_copyright);

		// Clues are read in the order loadClues numbers the cells. The cursor it returns points
		// just past the last clue it read.
		cursor = loadClues(grid, clueBlock, cursor);
		if (cursor < data.length) {
			// the next section is optional!
			buf = readNullTerminatedString(cursor); // the buffer is null terminated, too.
			appletSettings.description = new String(buf, puzzleCharset).trim();
			cursor += buf.length + 1;
		} else {
			appletSettings.description = "";
		}

		// Extension Sections

		cursor = loadRebus(grid, cursor);
		if (cursor != 0 && cursor < data.length) {
			cursor = loadTim(grid, cursor);
		}

		if (cursor != 0 && cursor < data.length) {
			cursor = loadExt(grid, cursor);
		}

		if (cursor != 0 && cursor < data.length) {
			cursor = loadRusr(grid, cursor);
		}

		// Check, solution and reveal actions are enabled only when the solution is not restricted.
		// Pencil is always enabled.
		if (!isSolutionRestricted()) {
			appletSettings.actions.enableSolutionAction("Solution");
			appletSettings.actions.enableCheckAction("Check");
			appletSettings.actions.enableRevealAction("Reveal Word");
			appletSettings.actions.enableRevealLetterAction("Reveal");
		}
		appletSettings.actions.enablePencilAction("Pencil");
		appletSettings.CompletionMessage = LanguageManager.getString("status.completion");
	}

	/**
	 * Builds the across and down words, then reads one clue string per word start. Returns the
	 * cursor after the clues, or stops early at the end of data.
	 */
	private int loadClues(Grid grid, ClueBlock clueBlock, int cursor) {
		// first we collect the words: runs of at least 2 letter cells,
		// scanned row by row for across and column by column for down
		List<Word> words_across = new ArrayList<Word>();
		List<Word> words_down = new ArrayList<Word>();
		int wordInstanceIdCounter = 0;
		for (int y = 0; y < grid.height; y++) {
			// Across and down words share one id counter, so every word id is unique. Ids are
			// consumed even by runs that are discarded.
			Word w = new Word(String.valueOf(++wordInstanceIdCounter));
			for (int x = 0; x < grid.width; x++) {
				Cell c = grid.getCell(x, y, true);
				if (c.isPlaceForLetter())
					w.addCell(c);
				else {
					if (w.getCells().size() > 0) {
						// A single letter cell is dropped, not stored as a word. A run of one gets
						// neither a word nor a clue.
						if (w.getCells().size() > 1) {
							words_across.add(w);
							grid.addWord(w);
						}
						w = new Word(String.valueOf(++wordInstanceIdCounter));
					}
				}
			}
			// Flushes a run that reaches the grid's right edge. The down loop does the same at the
			// bottom edge.
			if (w.getCells().size() > 1) {
				words_across.add(w);
				grid.addWord(w);
			}
		}
		for (int x = 0; x < grid.width; x++) {
			Word w = new Word(String.valueOf(++wordInstanceIdCounter));
			for (int y = 0; y < grid.height; y++) {
				Cell c = grid.getCell(x, y, true);
				if (c.isPlaceForLetter())
					w.addCell(c);
				else {
					if (w.getCells().size() > 0) {
						if (w.getCells().size() > 1) {
							words_down.add(w);
							grid.addWord(w);
						}
						w = new Word(String.valueOf(++wordInstanceIdCounter));

					}
				}
			}
			if (w.getCells().size() > 1) {
				words_down.add(w);
				grid.addWord(w);
			}
		}
		// then we look up the clues for all these fields in the right sequence
		ClueViewSettings clues_across = new ClueViewSettings();
		clues_across.title = new HtmlSnippet(new HtmlSnippet.Partition[] { new HtmlSnippet.Partition("Across", true, false, HtmlSnippet.Partition.PLAIN_TEXT) });

		ClueViewSettings clues_down = new ClueViewSettings();
		clues_down.title = new HtmlSnippet(new HtmlSnippet.Partition[] { new HtmlSnippet.Partition("Down", true, false, HtmlSnippet.Partition.PLAIN_TEXT) });

		clueBlock.add(clues_across);
		clueBlock.add(clues_down);

		// One number is given to each cell that starts an across or down word, scanning row-major.
		// At such a cell the across clue is read before the down clue, matching the clue order in
		// the file.
		int cellNumber = 1;
		for (int y = 0; y < grid.height; y++)
			for (int x = 0; x < grid.width; x++) {
				Cell c = grid.getCell(x, y, true);
				if (!c.isBlock()) {
					// A cell starts a word when its left (or upper) neighbour is an edge or a
					// block and the next cell holds a letter. This is the same length-2 rule the
					// word scan uses.
					boolean isAcrossStart = (x == 0 || grid.getCell(x - 1, y, true).isBlock()) && (x + 1 < grid.width)
							&& grid.getCell(x + 1, y, true).isPlaceForLetter();

					boolean isDownStart = (y == 0 || grid.getCell(x, y - 1, true).isBlock()) && (y + 1 < grid.height)
							&& grid.getCell(x, y + 1, true).isPlaceForLetter();

					Word wordAcross = null;
					Word wordDown = null;

					if (isAcrossStart) wordAcross = getWordThatStartsAtTheCell(words_across, c);
					if (isDownStart) wordDown = getWordThatStartsAtTheCell(words_down, c);

					if (wordAcross != null || wordDown != null) {
						c.number = String.valueOf(cellNumber);
						if (wordAcross != null) {
							// A clue section cut short ends numbering here, so later cells get no
							// number.
							if (cursor >= data.length) return cursor;
							byte[] buf = readNullTerminatedString(cursor);
							cursor += buf.length + 1;
							String clue = new String(buf, puzzleCharset);
							addClue(clues_across, grid, wordAcross, c.number, clue, 0);
						}
						if (wordDown != null) {
							if (cursor >= data.length) return cursor;
							byte[] buf = readNullTerminatedString(cursor);
							cursor += buf.length + 1;
							String clue = new String(buf, puzzleCharset);
							addClue(clues_down, grid, wordDown, c.number, clue, 1);
						}
						cellNumber++;
					}
				}
			}
		return cursor;
	}

	private void addClue(ClueViewSettings clueView, Grid grid, Word w, String number, String clue, int containerId) {
		// Grows the array by one for each clue, appending in reading order. Clue count stays
		// small, so the quadratic copy is accepted.
		Clue[] tmp = new Clue[clueView.clues.length + 1];
		System.arraycopy(clueView.clues, 0, tmp, 0, clueView.clues.length);
		tmp[tmp.length - 1] = new Clue(containerId, grid);
		tmp[tmp.length - 1].question = new HtmlSnippet(clue);
		tmp[tmp.length - 1].setWordId(w.getId());
		tmp[tmp.length - 1].number = number;
		tmp[tmp.length - 1].direction = containerId;
		clueView.clues = tmp;
	}

	private Word getWordThatStartsAtTheCell(List<Word> words, Cell cell) {
		for (int i = 0; i < words.size(); i++) {
			Word w = words.get(i);
			// Compares cells by reference. The cell must be the same Cell object that was stored
			// in the grid.
			if (w.getCells().size() > 0 && w.getCells().get(0) == cell) return w;
		}
		return null;
	}

	// Extension Sections Handling

	// Helper to read the section code (first 4 bytes) as a string
	private String readSectionCode(int offset) {
		// An empty code never equals a section name, so callers treat a short buffer as "section
		// absent".
		if (offset + 4 > data.length) return ""; // Not enough data
		return new String(data, offset, 4, StandardCharsets.US_ASCII);
	}

	private int loadTim(Grid grid, int cursor) {
		// LTIM section contains timer information: "0,0"
		// This is optional and we don't need to parse it for reading
		try {
			if (cursor + 8 > data.length) return cursor; // Not enough data for header
			String sectionCode = readSectionCode(cursor); // Basic check
			if (!sectionCode.equals("LTIM")) return cursor;

			// The header is 8 bytes. The length and checksum fields are not read or verified.
			cursor += 8; // Skip header (4 bytes code + 2 bytes length + 2 bytes checksum)

			// The LTIM data follows; it is skipped
			if (cursor < data.length) {
				byte[] buf = readNullTerminatedString(cursor); // Assuming LTIM data is null-terminated
				cursor += buf.length + 1;
			}
			return cursor;

		} catch (Exception e) {
			System.err.println("Error loading LTIM: " + e.getMessage());
			return 0;
		}
	}

	private int loadExt(Grid grid, int cursor) {
		// GEXT section contains cell modification flags (e.g. circled)
		try {
			if (cursor + 8 > data.length) return cursor; // Not enough data for header
			String sectionCode = readSectionCode(cursor);
			if (!sectionCode.equals("GEXT")) return cursor;

			// GEXT has one byte per cell (size is grid width * height)
			int gextDataLength = getWidth() * getHeight();
			cursor += 8; // Skip header (4 bytes code + 2 bytes length + 2 bytes checksum)

			// A truncated GEXT body is skipped, leaving the cursor just after the header.
			if (cursor + gextDataLength <= data.length) {
				byte[] gextData = readBytes(cursor, gextDataLength);
				cursor += gextDataLength; // Move cursor past the data
				// Skip the section's trailing null byte
				if (cursor < data.length && data[cursor] == 0) {
					cursor++;
				}

				// Process flags for each cell
				for (int y = 0; y < getHeight(); y++) {
					for (int x = 0; x < getWidth(); x++) {
						byte flags = gextData[(y * getWidth()) + x];

						// Check for circled flag (bit 7)
						if ((flags & 0x80) != 0) { // Check if bit 7 is set
							// Bit 0x80 marks a circled cell. Other flag bits are ignored.
							grid.getCell(x, y,false).hasCircleInSquare = true;
						}
					}
				}
				return cursor;
			} else {
				return cursor;
			}
		} catch (Exception e) {
			System.err.println("Error loading GEXT: " + e.getMessage());
			return 0;
		}
	}

	private int loadRusr(Grid grid, int cursor) {
		// RUSR section contains user entered content
		// If it exists, it overrides the 'answer' read from the main grid data

		try {
			// Check for RUSR header
			if (cursor + 8 > data.length) return cursor; // Not enough data for header
			String sectionCode = readSectionCode(cursor);
			if (!sectionCode.equals("RUSR")) return cursor;

			// RUSR section data consists of null-terminated strings,
			// read row by row, one per grid position.

			cursor += 8; // Skip header (4 bytes code + 2 bytes length + 2 bytes checksum)

			for (int y = 0; y < getHeight(); y++) {
				for (int x = 0; x < getWidth(); x++) {
					// RUSR holds one string per cell, blocks included, in row-major order. A
					// truncated section keeps the entries read so far.
					if (cursor >= data.length) {
						return cursor; // Reached end of data
					}
					byte[] buf = readNullTerminatedString(cursor);
					String text = new String(buf, puzzleCharset);
					cursor += buf.length + 1; // Move cursor past the string and null terminator

					// An empty entry keeps the answer from the fill grid. A non-empty entry
					// replaces it, but only for letter cells.
					if (text.length() > 0) {
						Cell cell = grid.getCell(x, y,false);
						// Only set if it's not a block
						if (cell != null && cell.isPlaceForLetter()) {
							cell.answer = text; // Set the answer based on RUSR data
						}
					}
				}
			}

			return cursor; // Return cursor after reading all RUSR data

		} catch (Exception e) {
			// Handle parsing errors
			System.err.println("Error loading RUSR: " + e.getMessage());
			return 0; // Indicate failure
		}
	}

	private int loadRebus(Grid grid, int cursor) {
		// GRBS section contains grid indices referencing the RTBL table
		// RTBL section contains the actual rebus strings
		try {
			if (cursor + 8 > data.length) return cursor; // Not enough data for header

			String sectionCode = readSectionCode(cursor);
			if (!sectionCode.equals("GRBS")) return cursor;

			// GRBS section has one byte per cell (size is grid width * height)
			int grbsDataLength = getWidth() * getHeight();
			cursor += 8; // Skip header

			// Without a full GRBS body, no rebus is applied. RTBL is then not looked for.
			if (cursor + grbsDataLength > data.length) return cursor; // Not enough data for GRBS data

			byte[] rebusGridData = readBytes(cursor, grbsDataLength);
			cursor += grbsDataLength;
			// Skip the section's trailing null byte
			if (cursor < data.length && data[cursor] == 0) {
				cursor++;
			}

			// Now look for RTBL section
			if (cursor + 8 > data.length) return cursor; // Not enough data for RTBL header
			sectionCode = readSectionCode(cursor);
			if (!sectionCode.equals("RTBL")) return cursor; // RTBL not found after GRBS

			cursor += 8; // Skip RTBL header

			// Read RTBL data - it's a single null-terminated string
			if (cursor < data.length) {
				byte[] rtblBuf = readNullTerminatedString(cursor);
				String rtblString = new String(rtblBuf, puzzleCharset);
				cursor += rtblBuf.length + 1;

				// Parse the RTBL string and apply rebus solutions
				// Format is "NNN: SOLUTION;" (e.g., "  0: BOAT;")
				String[] entries = rtblString.split(";");
				for (String entry : entries) {
					entry = entry.trim();
					if (entry.length() > 0) {
						String[] parts = entry.split(":", 2);
						if (parts.length == 2) {
							try {
								int rebusKeyFromFile = Integer.parseInt(parts[0].trim());
								// The actual value in the GRBS section is rebusKeyFromFile + 1
								int grbsCodeToMatch = rebusKeyFromFile + 1;
								String rebusSolution = parts[1].trim();

								// Apply this rebus solution to the correct cells based on the GRBS value
								for (int y = 0; y < getHeight(); y++) {
									for (int x = 0; x < getWidth(); x++) {
										// The mask keeps values 128 to 255 positive.
										int cellRebusId = rebusGridData[(y * getWidth()) + x] & 0xFF; // Get unsigned byte GRBS value
										if (cellRebusId == grbsCodeToMatch) { // Compare with the value from the GRBS section
											Cell cell = grid.getCell(x, y,false);
											if (cell != null) {
												// Override the solution with the rebus string
												cell.solution = rebusSolution;
											}
										}
									}
								}
							} catch (NumberFormatException e) {
								// One bad key skips only that entry. The other entries are still
								// applied.
								System.err.println("Warning: Malformed RTBL entry: " + entry);
								// Continue parsing other entries
							}
						}
					}
				}
				// Return the cursor after parsing the RTBL section
				return cursor;

			} else {
				// RTBL header found, but no data
				return cursor;
			}

		} catch (Exception e) {
			// Handle parsing errors
			System.err.println("Error loading Rebus (GRBS/RTBL): " + e.getMessage());
			return 0; // Indicate failure
		}
	}

	// Getter functions

	public String getCellState(int x, int y) {
		// The fill grid follows the solution grid. For cell (2,1) in a 15-wide, 15-tall puzzle,
		// the offset is 52 + 225 + 15 + 2 = 294.
		int offset = 52 + getWidth() * getHeight() + y * getWidth() + x;
		if (offset >= data.length) return "";
		byte cellByte = data[offset];
		// '-' and zero both mean an empty cell and give "".
		if (cellByte == '-' || cellByte == 0) return "";
		// Convert single byte to String for consistency, though it holds a char
		return new String(new byte[] { cellByte }, puzzleCharset);
	}

	public String getSolution(int x, int y) {
		int offset = 52 + y * getWidth() + x;
		// A cell past the end of data reads as a block.
		if (offset >= data.length) return ".";
		// Convert single byte to String for consistency, though it holds a char
		return new String(new byte[] { data[offset] }, puzzleCharset);
	}

	public boolean isSupportedFormat() {
		// Check if data is long enough for offset 2 + magic string length + null byte
		int requiredLength = 2 + MAGIC_STRING.length() + 1; // offset + length + null
		if (data == null || data.length < requiredLength) return false;

		// Read the string starting at offset 2, up to the null terminator
		byte[] readBytes = readNullTerminatedString(2);

		// Convert bytes to string for comparison, using ASCII
		return MAGIC_STRING.equals(new String(readBytes, StandardCharsets.US_ASCII));
	}

	private int getHeight() {
		// Width and height are unsigned bytes, so each is 0 to 255. A short buffer gives 0, which
		// makes every grid loop empty.
		if (data.length <= 45) return 0; // Check if data is long enough
		return (data[45] & 0xFF); // unsigned byte
	}

	private int getWidth() {
		if (data.length <= 44) return 0; // Check if data is long enough
		return (data[44] & 0xFF); // unsigned byte
	}

	// Helper function to read a null-terminated string from the data array
	private byte[] readNullTerminatedString(int offset) {
		// Past the end, returns an empty array. If no zero byte is found, returns the bytes up to
		// the end of data.
		if (offset >= data.length) return new byte[0]; // Check bounds

		int currentPos = offset;
		// Find the null terminator
		while (currentPos < data.length && data[currentPos] != 0) {
			currentPos++;
		}

		// Extract the bytes up to the null terminator
		int length = currentPos - offset;
		byte[] result = new byte[length];
		if (length > 0) {
			System.arraycopy(data, offset, result, 0, length);
		}
		return result;
	}

	// Helper function to read a specific number of bytes
	private byte[] readBytes(int offset, int count) {
		// An out-of-range request is cut down to the bytes available instead of throwing.
		if (offset < 0 || count < 0 || offset + count > data.length) {
			// Adjust count if it goes beyond the end of data, or return empty array
			int availableCount = Math.max(0, data.length - offset);
			count = Math.min(count, availableCount);
			if (count <= 0) return new byte[0]; // No data available
		}

		byte[] buffer = new byte[count];
		System.arraycopy(data, offset, buffer, 0, count);
		return buffer;
	}
}
