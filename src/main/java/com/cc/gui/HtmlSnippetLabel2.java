/*
 * Lays out and paints an HtmlSnippet's words as wrapped, styled text on a canvas.
 * recalculatePartitionPosition(int) writes a pixel position into each Partition's startAt: it
 * wraps words that would pass the width, then may shift each line for alignment and nudges
 * subscript and superscript parts. getPreferredSize and painting both rerun this layout, so the
 * positions are mutable state kept on the snippet and match whichever width was laid out last.
 * Painting draws each part at its stored position, then an optional left-column label and a
 * border. Font metrics come from the parent when it is a Component, else from a fresh JPanel.
 */
package com.cc.gui;

import com.cc.clue.HtmlSnippet;
import com.cc.clue.HtmlSnippet.Partition;
import com.cc.clue.HtmlSnippet.Word;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import javax.swing.JPanel;

public class HtmlSnippetLabel2 extends CCCanvas {
	/**
	 * Share of a line's free width that centerX puts before the line: 0 keeps it flush left, 1
	 * pushes it to the right edge, and 0.5 splits the slack evenly.
	 */
	public static final float LEFT = 0.0f;
	public static final float RIGHT = 1.0f;
	public static final float CENTER = 0.5f;
	/**
	 * Floor used by decreaseFontSize, which refuses to shrink once the size is 4 or less.
	 */
	public static final int MIN_SNIPPET_FONT_SIZE = 4;
	/**
	 * Pixels taken off the layout width, and the smallest left inset a line can have.
	 */
	protected static final int INTERNAL_PADDING = 2;
	protected HtmlSnippet snippet;
	protected Font font;
	/**
	 * Rightmost pen x (left inset included) reached by the last layout pass; getPreferredSize
	 * reports it as the width.
	 */
	protected int preferredWidth;
	protected Color borderColor;
	/**
	 * Width used for layout when computing the preferred size; painting lays out to the bounds
	 * width instead.
	 */
	protected float maxWidth;
	
	protected boolean forPrintout = false;
	
	/**
	 * When true, every word that is not a line break starts its own line and the width test never
	 * wraps.
	 */
	protected boolean eachPartNewLine = false;
	/**
	 * When true, painting stops at the first word whose baseline is at or below the clip bottom.
	 */
	protected boolean fullHeightLinesOnly = false;
	protected float horizontalAlign = LEFT;
	/**
	 * Optional top-left label; if it is wider than leftColumnSpace, its width sets the first
	 * line's indent.
	 */
	protected Partition leftColumn = new Partition("");
	protected int leftColumnSpace = INTERNAL_PADDING;
	/**
	 * True right-aligns the label inside the indent; false puts it at INTERNAL_PADDING.
	 */
	protected boolean leftColumnRight = true;
	/**
	 * Added to the first line's indent (x) and to its baseline (y).
	 */
	protected Point shift = new Point();
	public int tag = 0;
	private Component parentComponent = null;
		/**
		 * With autoSplit the label keeps the result of snippet.split(" ", true), so its words come
		 * from that split; otherwise the caller's word grouping is used as given.
		 */
		public HtmlSnippetLabel2(HtmlSnippet snippet, Font font,
				int maxWidth, boolean autoSplit, CCCanvas parent) {
			super(parent);
			this.font = font;
			this.maxWidth = maxWidth;
			if (autoSplit) {
				this.snippet = snippet.split(" ", true);
			} else {
				this.snippet = snippet;
			}
		}
		
		/**
		 * Also keeps the parent, which is later passed to drawImage as the image observer.
		 */
		public HtmlSnippetLabel2(HtmlSnippet snippet, Font font,
				int maxWidth, boolean autoSplit, Component parent) {
			super(parent);
			this.font = font;
			this.maxWidth = maxWidth;
			if (autoSplit) {
				this.snippet = snippet.split(" ", true);
			} else {
				this.snippet = snippet;
			}
			parentComponent = parent;
		}
		/**
		 * Takes its font from the parent component.
		 */
		public HtmlSnippetLabel2(HtmlSnippet snippet, Component parent, int maxWidth, boolean autoSplit) {
			this(snippet, parent.getFont(), maxWidth, autoSplit, parent);
		}
		
		/**
		 * Leaves snippet and font null; layout and getFontForPart read font, so setFont must be
		 * called before use.
		 */
		public HtmlSnippetLabel2(Component parent) {
			super(parent);
			fullHeightLinesOnly = false;
		}
				
		public void setFont(Font font) {
			this.font = font;
		}
		
		/**
		 * Keeps the name and style and rounds the size, so 11.5 gives 12.
		 */
		public void setFontSize(float fsize) {
			this.font = new Font(font.getName(), font.getStyle(), Math.round(fsize));
		}
		
		/**
		 * Returns false and changes nothing at or below the floor, so a caller can keep shrinking
		 * until it returns false.
		 */
		public boolean decreaseFontSize() {
			if (font.getSize() <= MIN_SNIPPET_FONT_SIZE)
				return false;
			setFontSize(font.getSize() - 1);
			return true;
		}
		
		/**
		 * Lays out at maxWidth and takes the height as the last part's baseline plus 4 pixels
		 * below it for descenders.
		 */
		public Dimension getPreferredSize() {
			if (snippet.getWords().length == 0)
				return new Dimension(0, 0);
			recalculatePartitionPosition((int) maxWidth);
			return new Dimension(preferredWidth, snippet.getParts()[snippet.getParts().length - 1].startAt.y + 4);
		}

		private Image dbImage = null;

		/**
		 * Draws through the off-screen image when one is set, otherwise straight onto the given
		 * graphics.
		 */
		@Override
		protected void paintComponent(Graphics2D g2d) {
			if (dbImage != null) {
				Graphics2D	dbg = (Graphics2D) dbImage.getGraphics();
				_paintComponent(dbg);
				g2d.drawImage(dbImage, 0,0,  parentComponent);
				dbg.dispose();
			} else {
				_paintComponent(g2d);
			}
		}
		
	    public void _paintComponent(Graphics2D g2d) {		
			// The whole background is filled first so nothing from the previous paint shows
			// through.
			g2d.setColor(backgroundColor);
			g2d.fillRect(0, 0, (int) bounds.width, (int) bounds.height);
			if (snippet.getWords().length == 0)
				return;
			
			// Lays out to the current bounds width, which may differ from maxWidth.
			recalculatePartitionPosition ((int) bounds.width);
			int maxy = 0;
			Rectangle b = g2d.getClipBounds();
			if (b != null)
				maxy = b.y + b.height;
			else
				maxy = 1024 * 1024;
			g2d.setColor(foreground);
			Word[] words = snippet.getWords();
			for (int i = 0; i < words.length; i++) {
				Partition firstPart = words[i].get(0);
				// Example: with the clip bottom at 40 and this word's baseline at 42, " ..." is
				// drawn at this word's x, 4 pixels below the previous word's baseline, and
				// painting stops. If the cut word is empty or a single space, it is skipped and
				// the next one is tested.
				if (firstPart.startAt.y >= maxy && fullHeightLinesOnly) {
					if (i > 0 && firstPart.getText().length() > 0 && !firstPart.getText().equals(" ")) {
						g2d.drawString(" ...", words[i].get(0).startAt.x, words[i - 1].get(0).startAt.y + 4);
						break;
					}
					continue;
				}
				paintWord(g2d, words[i]);
			}
			
			int leftSpace = Math.max(getPartitionWidth(leftColumn), leftColumnSpace);
			// The label is drawn only when it has text and the first line is visible, or when
			// clipping is off.
			if (leftColumn.getText().length() > 0 && (words[0].get(0).startAt.y < maxy || !fullHeightLinesOnly)) {
				g2d.setFont(getFontForPart(leftColumn));
				int numberTop = g2d.getFontMetrics().getHeight() + shift.y;
				// Right-aligned example: indent 20 and label 8 pixels wide gives x 12, but x never
				// goes below the padding.
				g2d.drawString(leftColumn.getText(), leftColumnRight ? Math.max(INTERNAL_PADDING, leftSpace - getPartitionWidth(leftColumn)) : INTERNAL_PADDING, numberTop);
			}
			if (borderColor != null) {
				g2d.setColor(borderColor);
				// The rectangle is inset by 1 so its right and bottom edges fall inside the
				// bounds.
				g2d.drawRect(0, 0, (int) (bounds.width - 1), (int) (bounds.height - 1));
			}
		}
		
		protected void paintWord (Graphics2D g2d, Word word) {
			for (int i = 0; i < word.parts.size(); i++) {
			    Partition p = word.get(i);
			    // Line-break parts only hold a position and draw nothing.
			    if (p.isLineBreak())
			    	continue;
			    g2d.setFont(getFontForPart(p));
				g2d.drawString(p.getText(), p.startAt.x, p.startAt.y);
				if (p.isUnderline()) {			
					FontMetrics fm = g2d.getFontMetrics();
					int textWidth = fm.stringWidth(p.getText());
					// The underline sits 1 pixel below the baseline and spans the text width in
					// the part's own font.
					int y = p.startAt.y + 1;
					g2d.drawLine(p.startAt.x, y, p.startAt.x + textWidth, y);
				}
			}			
		}
		
		/**
		 * When true, layout raises the first baseline by 5 pixels.
		 */
		protected boolean occupyMinimalHeight = false;
		public void setOccupyMinimalHeight(boolean occupyMinimalHeight) {
			this.occupyMinimalHeight = occupyMinimalHeight;
			repaint();
		}
		
		private FontMetrics refFontMetrics(Font f) {
			if (parent instanceof Component) {
				return ((Component)parent).getFontMetrics(f);
			}
			return new JPanel().getFontMetrics(f);
		}
		/**
		 * Places one word in its own coordinates: each part's x is the total width of the parts
		 * before it and its y is 0. Line breaks get a position but add no width. Example: "ab" at
		 * 12 pixels and "c" at 6 give x values 0 and 12 and a return of 18. The return lets the
		 * caller test the fit before offsetting the word.
		 */
		protected int recalculatePartitionPosition (Word w) {
			int width = 0;
			for (int i=0; i < w.parts.size(); i++) {
				Partition part = w.get(i);
				if (part.isLineBreak()) {
                    part.startAt.x = width;
                    part.startAt.y = 0;
				} else {
					FontMetrics fm = refFontMetrics(getFontForPart(part));
                    part.startAt.x = width;
                    part.startAt.y = 0;
					width += fm.stringWidth(part.getText());
				}
			}
			return width;
		}
		
		/**
		 * The first line starts at baseline fontHeight + shift.y and at the wider of the label and
		 * leftColumnSpace, plus shift.x; wrapped lines start at leftColumnSpace.
		 */
		protected void recalculatePartitionPosition (int width) {
			width -= INTERNAL_PADDING;
			int fontHeight = refFontMetrics(font).getHeight();
			int currentOffsetY = fontHeight + shift.y;
			if(occupyMinimalHeight)
				currentOffsetY -= 5;
			int leftSpace = Math.max(getPartitionWidth(leftColumn), leftColumnSpace) + shift.x;
			int currentOffsetX = leftSpace;
			Word[] words = snippet.getWords();
			preferredWidth = 0;
			for (int i = 0; i < words.length; i++) {
				Word w = words[i];
				// A line-break word takes the current pen position and then moves the pen to the
				// start of the next line.
				if (w.isLineBreak()) {
					w.get(0).startAt.x = currentOffsetX;
					w.get(0).startAt.y = currentOffsetY;
					preferredWidth = Math.max(preferredWidth, currentOffsetX);
					currentOffsetY += fontHeight;
					currentOffsetX = leftColumnSpace;
				} else {
					int  wordWidth= recalculatePartitionPosition (w);
					// Example: width 100 becomes 98 after padding; with the pen at 90, a 15-pixel
					// word needs 105, so it wraps. A word on a fresh line is placed there even if
					// it is still too wide.
					if (wordWidth + currentOffsetX > width && !eachPartNewLine) {
						currentOffsetY += fontHeight;
						currentOffsetX = leftColumnSpace;
						// A leading space is pulled left by one space width, so the wrapped text
						// lines up with the indent.
						if (w.get(0).getText().startsWith(" "))
							currentOffsetX -= refFontMetrics(getFontForPart(w.get(0))).charWidth(' ');
					}
					
					// Offsets are added to the 0-based positions just set for this word, so
					// running the layout again does not stack up shifts.
					for (int j=0; j < words[i].parts.size(); j++) {
						w.get(j).startAt.x += currentOffsetX;
						w.get(j).startAt.y += currentOffsetY;
					}
					
					currentOffsetX += wordWidth;
					preferredWidth = Math.max(preferredWidth, currentOffsetX);
					if (eachPartNewLine) { 
						currentOffsetX = leftColumnSpace;
						currentOffsetY += fontHeight;
					}
				}
			}
			
			if (horizontalAlign != LEFT)
				align(width);

			// Subscript and superscript move a quarter of the base line height (16 gives 4 pixels)
			// after alignment, so align still groups parts by their unshifted baselines.
			Partition[] parts = snippet.getParts();
			for (int i=0; i < parts.length; i++) {
				Partition part = parts[i];
				if (part.getVerticalAlign() == Partition.SUBSCRIPT) {
					snippet.getParts()[i].startAt.y += fontHeight / 4;					
				} else if (part.getVerticalAlign() == Partition.SUPERSCRIPT) {
					snippet.getParts()[i].startAt.y -= fontHeight / 4;					
				}
			}
		}
		
		/**
		 * Walks the parts in order and starts a new line wherever y increases, so it depends on
		 * layout giving a non-decreasing y in part order.
		 */
		protected void align(int width) {
			if (snippet.getWords().length == 0)
				return;
			int lineY = snippet.getParts()[0].startAt.y;
			int lineXIndex = 0;
			Partition[] parts = snippet.getParts();
			for (int i=1; i < parts.length; i++) {
				if (lineY < snippet.getParts()[i].startAt.y) {
					centerX(lineXIndex, i - 1, width, horizontalAlign);
					lineXIndex = i;
					lineY = snippet.getParts()[i].startAt.y;
				}						
			}
			
			centerX(lineXIndex, parts.length - 1, width, horizontalAlign);
		}
	
		protected void centerX (int firstXInLine, int lastXInLine, int width, float align) {
			int lineWidth = 0;
			Partition[] parts = snippet.getParts();
			for (int i = firstXInLine; i <= lastXInLine; i++) {
				Partition part = parts[i];
				if (part.isLineBreak())
					continue;
			    lineWidth += refFontMetrics(getFontForPart(part)).stringWidth(part.getText());
			}
			int offset = (int) ((width - lineWidth) * align);
			for (int i = firstXInLine; i <= lastXInLine; i++)
				snippet.getParts()[i].startAt.x += offset;
		}
		
		/**
		 * Repaints only when the value actually changes.
		 */
		public void setHorizontalAlign(float horizontalAlign) {
			if (this.horizontalAlign != horizontalAlign) {
				this.horizontalAlign = horizontalAlign;
				repaint();
			}
		}
		
		public String toString() {
			return "Label " + getBounds() + ": " + snippet;
		}
		
		public void setMaxWidth (float maxWidth) {
			this.maxWidth = maxWidth;
		}
				
		public void setBorderColor (Color borderColor) {
			// Returns early when the colour is unchanged; null removes the border.
			if (this.borderColor == null && borderColor == null)
				return;
			if (this.borderColor != null && this.borderColor.equals(borderColor))
				return;
			this.borderColor = borderColor;
			repaint();
		}
		
		public void setEachPartNewLine(boolean eachPartNewLine) {
			this.eachPartNewLine = eachPartNewLine;
		}
		
		public void setFullHeightLinesOnly(boolean fullHeightLinesOnly) {
			this.fullHeightLinesOnly = fullHeightLinesOnly;
		}
		
		/**
		 * Shrinks the font one point at a time while the preferred size, laid out at maxWidth, is
		 * larger than the new bounds, stopping at size 6.
		 */
		@Override
		public void setBounds(Rectangle2D.Float bounds) {
			super.setBounds(bounds);			
			while ((getPreferredSize().height > bounds.height || getPreferredSize().width > bounds.width) && font.getSize() > 6)
				font = new Font(font.getName(), font.getStyle(), font.getSize() - 1);
		}
		
		/**
		 * The stored indent includes the padding, so an offset of 10 is stored as 12.
		 */
		public void setLeftColumnSpace (int offset) {	
			leftColumnSpace = offset + INTERNAL_PADDING;
		}

		public void setLeftColumn (Partition leftColumn, boolean leftColumnRight) {
			this.leftColumn = leftColumn;
			this.leftColumnRight = leftColumnRight;
		}
		
		public int getPartitionWidth (Partition part) {
			Font f = getFontForPart(part);
		    return refFontMetrics(f).stringWidth(part.getText());		
		}
		
		/**
		 * Bold and italic are added to the base style. Subscript and superscript get two-thirds of
		 * the size but at least 10: base 18 gives 12, and base 12 gives 10.
		 */
		protected Font getFontForPart (Partition part) {
			int style = font.getStyle();
			if (part.isBold())
				style |= Font.BOLD;
			if (part.isItalic())
				style |= Font.ITALIC;
			Font result = new Font(font.getName(), style, font.getSize());
			if (part.getVerticalAlign() == Partition.SUBSCRIPT || part.getVerticalAlign() == Partition.SUPERSCRIPT)
				result = new Font(result.getName(), result.getStyle(), Math.max(10, result.getSize() * 2 / 3));
			return result;
		}
		
		/**
		 * The Point is kept by reference, so later changes to it also change the layout.
		 */
		public void setShift (Point shift) {
			this.shift = shift;
		}

		public HtmlSnippet getSnippet() {
			return snippet;
		}
	}
