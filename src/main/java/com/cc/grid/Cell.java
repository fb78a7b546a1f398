package com.cc.grid;

import com.cc.gui.JavaVersion;

import java.awt.Color;
import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * One square of the grid: its type, the solution and the solver's answer, and how it is drawn.
 * Type codes are bits, so GridUtils can select several types with one mask.
 */
public class Cell {
	/**
	 * Each type is a distinct bit, but a cell holds exactly one of them, which is why the
	 * is-methods compare with ==.
	 */
	public static final int BLOCK = 1;
	public static final int LETTER = 2;
	public static final int VOID = 4;
	public static final int CLUE = 8;

	private final int type;

	/** The solver's entry; a hint cell that the solver has not touched holds "". */
	public String answer = "";
	public String solution = "";
	public String number = null;
	/** Set when the background picture stands for the answer, so no letter is drawn over it. */
	public boolean rebus = false;

	public String topRightNumber = null;
	public String bottomRightNumber = null;
	public boolean hasTopRightNumber = false;
	public boolean hasBottomRightNumber = false;

	public boolean hasCircleInSquare = false;
	/** A hint cell shows its solution from the start and takes no input. */
	public boolean hasHint = false;
	public boolean isCheckedWrong = false;
	public boolean topBar = false;
	public boolean leftBar = false;
	public int spanWidth = 1;
	public int spanHeight = 1;

	public Color BackCol = null;
	public Color ForeCol = null;
	public Color BackgroundShapeCol = null;
	public float clueFontLines = 5.0f;

	/** Format of the background picture (PNG, JPEG, SVG, ...), or null when the cell has none. */
	public String imageFormat = null;
	/** The picture: SVG as its text, any other format Base64 encoded. */
	public String encodedImage = null;
	/** Address opened when the picture is clicked. */
	public String imageHref = null;

	private boolean pencilMark = false;
	private boolean revealed = false;
	private boolean selected = false;
	private Arrow[] arrows = new Arrow[0];
	private Image backgroundImage = null;
	private boolean backgroundImageDecoded = false;

	public Cell(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public boolean isBlock() {
		return type == BLOCK;
	}

	public boolean isPlaceForLetter() {
		return type == LETTER;
	}

	public boolean isClueInCell() {
		return type == CLUE;
	}

	public boolean isOutOfBounds() {
		return type == VOID;
	}

	public boolean hasNumber() {
		return number != null && number.length() > 0;
	}

	/**
	 * A hint cell with no entry of its own shows its hint letter.
	 */
	public String getAnswer() {
		if (hasHint && answer.length() == 0)
			return getHintLetter();
		return answer;
	}

	/**
	 * Sets the entry and whether it is a pencil mark. A changed entry is no longer checked wrong
	 * or revealed.
	 *
	 * @return true when the entry or its pencil state changed
	 */
	public boolean setAnswer(String answer, boolean pencilMark) {
		if (answer == null)
			answer = "";
		// Only a non-empty entry can be a pencil mark, so clearing a cell also clears its pencil
		// state.
		boolean pencil = pencilMark && answer.length() > 0;
		// An unchanged call returns false and keeps the checked-wrong and revealed marks.
		if (answer.equals(this.answer) && pencil == this.pencilMark)
			return false;
		this.answer = answer;
		this.pencilMark = pencil;
		isCheckedWrong = false;
		revealed = false;
		return true;
	}

	/**
	 * @return true when the solver has entered something other than the hint letter
	 */
	public boolean hasUserAnswer() {
		// The comparison with the hint letter is exact, not case-blind.
		return answer.length() > 0 && !(hasHint && answer.equals(getHintLetter()));
	}

	/**
	 * @return true when the solver has entered nothing; a hint cell may still show its hint
	 */
	public boolean noAnswer() {
		return answer.length() == 0;
	}

	/**
	 * The whole entry is compared with the whole solution, ignoring case, so a rebus cell
	 * matches only when every letter of it has been entered.
	 */
	public boolean matchSolution() {
		// getAnswer is used, so a hint cell with no entry matches because it shows its own
		// solution.
		return getAnswer().equalsIgnoreCase(solution);
	}

	public String getHintLetter() {
		return solution;
	}

	public boolean isPencilMark() {
		return pencilMark;
	}

	public boolean getRevealed() {
		return revealed;
	}

	public void setRevealed() {
		setRevealed(true);
	}

	public void setRevealed(boolean revealed) {
		this.revealed = revealed;
	}

	/**
	 * Marks a firm entry that does not match the solution; empty cells and pencil marks are left
	 * unmarked.
	 */
	public void setCheckedState() {
		// noAnswer reads the raw entry, so an untouched hint cell is never marked wrong.
		isCheckedWrong = !noAnswer() && !pencilMark && !matchSolution();
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public int getSpanWidth() {
		return spanWidth;
	}

	public int getSpanHeight() {
		return spanHeight;
	}

	public Arrow[] getArrows() {
		return arrows;
	}

	public void addArrow(Arrow arrow) {
		// The array is replaced, never changed in place, so an array already returned by getArrows
		// keeps its old contents.
		Arrow[] more = new Arrow[arrows.length + 1];
		System.arraycopy(arrows, 0, more, 0, arrows.length);
		more[arrows.length] = arrow;
		arrows = more;
	}

	public boolean hasBackgroundImage() {
		return imageFormat != null && encodedImage != null;
	}

	/**
	 * @return true when the cell has a picture and it could be decoded
	 */
	public boolean drawBackgroundImage() {
		return hasBackgroundImage() && getBackgroundImage() != null;
	}

	/**
	 * Decodes the picture on first use; null when there is none or it can not be read.
	 */
	public Image getBackgroundImage() {
		if (!backgroundImageDecoded && hasBackgroundImage()) {
			// Set before decoding, so a picture that fails is not decoded again and stays null.
			backgroundImageDecoded = true;
			try {
				// SVG is taken as its UTF-8 text. Other formats use the MIME decoder, which skips
				// the line breaks that Base64 text in a file often has.
				byte[] data = "SVG".equalsIgnoreCase(imageFormat)
						? encodedImage.getBytes(StandardCharsets.UTF_8)
						: Base64.getMimeDecoder().decode(encodedImage);
				backgroundImage = JavaVersion.bytesToImage(new ByteArrayInputStream(data), imageFormat);
			} catch (IllegalArgumentException e) {
				backgroundImage = null;
			}
		}
		return backgroundImage;
	}

	public boolean hasImageHref() {
		return imageHref != null && imageHref.length() > 0;
	}
}
