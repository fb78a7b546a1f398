package com.cc.standalone.print;

import com.cc.clue.Clue;
import com.cc.clue.ClueBlock;
import com.cc.clue.ClueViewSettings;
import com.cc.clue.HtmlSnippet;
import com.cc.domain.AppletSettings;
import com.cc.grid.Grid;
import com.cc.gui.HtmlSnippetLabel2;
import com.cc.gui.PuzzleGridPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.JPanel;

/**
 * Acts as a page for display or printing.
 */
public class Page extends JPanel
{
	private static final long serialVersionUID = 1L;

	private static final int DPI = 144;
	private static final int COLUMN_SPACE = 14;

	/**
	 * Marks view title labels so layout can keep a title together with its first clue and skip
	 * empty titles.
	 */
	private static final int TITLE_TAG = 1;

	// Form state as created:
	private transient Grid grid;
	private transient ClueBlock clues;
	private transient AppletSettings appletSettings;
	private int columnsCount = 2;
	private boolean wrapGrid = false;
	private int pageWidth;
	private int pageHeight;

	// Holder for derived data:
	private transient Graphics printGraphics;
	private transient HtmlSnippetLabel2[] clueLabels;
	private transient PuzzleGridPanel gridPanel;
	private transient PuzzleGridPanel keywordPanel = null;

	// State set dynamically:
	private int pageIndex;

	private Page()
	{
		// Null layout manager: children are placed by explicit bounds in layoutClueLabels.
		super(null);
	}

	public static Page create(Graphics graphics, Grid grid, ClueBlock clues, AppletSettings appletSettings, int columnCount, boolean wrapGrid, Dimension page)
	{
		Page p = new Page();
		p.printGraphics = graphics;
		p.grid = grid;
		p.clues = clues;
		p.appletSettings = appletSettings;
		p.columnsCount = columnCount;
		p.pageWidth = page.width;
		p.pageHeight = page.height;
		p.wrapGrid = wrapGrid;
		p.initializeUI(page);
		return p;
	}

	private void initializeUI(Dimension page)
	{
		setSize(page);
		setPreferredSize(page);
		setBackground(Color.WHITE);
	}

	/**
	 * Lays out the grid and the clue labels. When fitPage is set, the clue font size is reduced until the clues fit on one
	 * page or the minimum font size is reached.
	 * 
	 * @param fitPage
	 */
	public void fillPanel(boolean fitPage)
	{
		// Work out columns space
		int columnWidth = (pageWidth - ((columnsCount - 1) * COLUMN_SPACE)) / columnsCount;

		// Grid dimensions
		Rectangle gridArea = createGridPanel(columnWidth);

		// Clues are laid out only when every clue view has a title
		ClueViewSettings[] clueViews = clues.toArray();
		boolean fillSideClues = clueViews.length > 0;
		for (int c = 0; c < clueViews.length; c++)
		{
			if (clueViews[c].title == null)
			{
				fillSideClues = false;
				break;
			}
		}
		// If shrinking hit the minimum size without fitting one page, the labels are rebuilt at
		// the configured font size and allowed to span several pages.
		if (fillSideClues && !createAndLayoutLabelsForClues(columnWidth, gridArea, fitPage))
		{
			// Try again, without size reduction
			createAndLayoutLabelsForClues(columnWidth, gridArea, false);
		}
	}

	private Rectangle createGridPanel(int columnWidth)
	{
		int leftCorner = calculateGridLeftCorner(columnWidth);
		int rightCorner = calculateGridRightCorner(columnWidth);

		gridPanel = PuzzleGridPanel.create(this, grid, clues, appletSettings, false, true, grid.cellSize);
		float cellSizeThatFits = gridPanel.calculateCellSizeThatFits(new Dimension(pageWidth - (leftCorner + rightCorner), pageHeight - 20), true);
		// Without wrapping or clues in squares, the grid is capped at two thirds of its normal
		// cell size so it leaves room for the clue columns.
		if (!wrapGrid && !grid.hasCluesInSquares && cellSizeThatFits > grid.cellSize * 2f / 3)
			cellSizeThatFits = grid.cellSize * 2f / 3;
		gridPanel = PuzzleGridPanel.create(this, grid, clues, appletSettings, false, true, cellSizeThatFits);
		int gridAreaHeight = (int) gridPanel.GridHeight + getFontMetrics(appletSettings.ClueFont).getMaxAscent();

		// establish a keyword panel if there is a keyword.
		if (grid.getKeyword() != null)
		{
			int ncells = grid.getKeyword().getCells().size();
			// A keyword longer than the grid width gets proportionally smaller cells than the grid.
			if (ncells > grid.width)
			{
				cellSizeThatFits = cellSizeThatFits * grid.width / ncells;
			}
			keywordPanel = PuzzleGridPanel.create(this, grid, clues, appletSettings, true, true, cellSizeThatFits);
			// increase the grid height by the keyword height plus spacing
			gridAreaHeight += (int) (keywordPanel.GridHeight * 3 / 2);
		}

		return new Rectangle(leftCorner, 0, pageWidth - (leftCorner + rightCorner), gridAreaHeight);
	}

	private int calculateGridLeftCorner(int columnWidth)
	{
		// With wrapping and clues present the grid is shifted right by one column, leaving the
		// first column for clues beside it.
		return (wrapGrid && clues.toArray().length > 0) ? (COLUMN_SPACE + columnWidth) : 0;
	}

	private int calculateGridRightCorner(int columnWidth)
	{
		return (!wrapGrid && clues.toArray().length <= 0) ? (COLUMN_SPACE + columnWidth) : 0;
	}

	private boolean createAndLayoutLabelsForClues(int columnWidth, Rectangle gridArea, boolean fontSizeAdjust)
	{
		int fontSize = appletSettings.ClueFont.getSize();
		int pages;
		do
		{
			clueLabels = createClueLabels(columnWidth, fontSize);
			pages = layoutClueLabels(clueLabels, columnWidth, gridArea, fontSize);
			fontSize--;
		}
		while (fontSizeAdjust && fontSize > 5 && pages > 1);
		// True when the clues fit on one page, or no shrinking was asked for.
		return pages <= 1 || !fontSizeAdjust;
	}

	private int layoutClueLabels(HtmlSnippetLabel2[] clueLabels, int columnWidth, Rectangle gridArea, int fontSize)
	{
		int x = 0;
		int pageNumber = 0;
		int y = calculateTopOfCluesColumnByLeftCorner(gridArea, x, pageNumber);
		for (int i = 0; i < clueLabels.length; i++)
		{
			Dimension size = clueLabels[i].getPreferredSize();
			boolean nextPage = false;
			if (clueLabels[i].tag != TITLE_TAG || clueLabels[i].getSnippet().toPlainText().length() != 0)
			{
				// Does label fit in this column?
				// If not, try next column or page
				if (size.height + y > pageHeight || ((clueLabels[i].tag == TITLE_TAG) && (i < (clueLabels.length - 1))
						&& ((size.height + y + 1.2 * clueLabels[i + 1].getPreferredSize().height) > pageHeight)))
				{
					// New column
					x += (columnWidth + COLUMN_SPACE);
					y = calculateTopOfCluesColumnByLeftCorner(gridArea, x, pageNumber);
					// Check to see if we can fit remainder onto first page
					if (pageNumber == 0 && y + size.height >= pageHeight)
						nextPage = true;
				}

				// Check to see if we are on to second page
				if (nextPage || (x >= pageWidth))
				{
					// New page:
					x = 0;
					pageNumber++;
					y = calculateTopOfCluesColumnByLeftCorner(gridArea, x, pageNumber);
				}

				// Bounds are stored on one tall virtual strip: page n starts at n * pageHeight,
				// which paint undoes with a translate.
				clueLabels[i].setBounds(x, y + (pageNumber * pageHeight), columnWidth, size.height);
				// Advance y, reducing the gutter for smaller fonts
				y += size.height;
				if (fontSize < 12)
					y -= 2;
				if (fontSize < 10)
					y -= 2;
			}
		}
		return pageNumber + 1;
	}

	private int calculateTopOfCluesColumnByLeftCorner(Rectangle gridArea, int leftCorner, int pageNumber)
	{
		// Only page 0 columns at or right of the grid start below the grid; all others start at
		// the top.
		return leftCorner >= gridArea.x && pageNumber == 0 ? gridArea.height : 0;
	}

	public void paint(Graphics g, boolean saveInk)
	{
		Graphics2D g2d = (Graphics2D) g;
		// Print grid stuff (if this page has it)
		if (pageIndex == 0)
		{
			int columnWidth = (pageWidth - ((columnsCount - 1) * COLUMN_SPACE)) / columnsCount;

			// do the grid ----------------------------------------------------
			gridPanel.isPrinting = true; // avoid selection type actions

			g.translate(calculateGridLeftCorner(columnWidth), 0);
			Color oldColor = gridPanel.grid.blockColor;
			if (saveInk)
				gridPanel.grid.blockColor = Color.lightGray;
			try
			{
				gridPanel.paintGrid((Graphics2D) g);
			}
			finally
			{
				if (saveInk)
					gridPanel.grid.blockColor = oldColor;
			}
			// finish do the grid ---------------------------------------------

			int underGridR = (int) gridPanel.GridWidth;
			if (appletSettings.m_copyright.length() > 0)
			{
				String copyright = appletSettings.copyrightString();
				g.setFont(new Font("SansSerif", Font.BOLD, 7));
				g.setColor(Color.BLACK);
				underGridR -= appletSettings.stringWidth(g, copyright);
				g.drawString(copyright, underGridR, (int) gridPanel.GridHeight + g.getFontMetrics().getMaxAscent());
			}
			if (appletSettings.creator.length() > 0 && appletSettings.m_copyright.indexOf(appletSettings.creator) == -1)
			{
				g.setFont(new Font("SansSerif", Font.BOLD, 7));
				g.setColor(Color.BLACK);
				underGridR -= appletSettings.stringWidth(g, appletSettings.creator);
				if (underGridR > 0)
					g.drawString(appletSettings.creator, 0, (int) gridPanel.GridHeight + g.getFontMetrics().getMaxAscent());
			}
			// paint keyword if present.
			if (keywordPanel != null)
			{
				int offset = (int) (gridPanel.GridHeight + g.getFontMetrics().getMaxAscent() + keywordPanel.GridHeight / 3);
				// centre the keyword under the grid
				g.translate((int) ((gridPanel.GridWidth - keywordPanel.GridWidth) / 2), offset);
				keywordPanel.isPrinting = true;
				g.setColor(keywordPanel.grid.gridLineColor);
				g.fillRect(0, 0, (int) keywordPanel.GridWidth, (int) keywordPanel.GridHeight);
				keywordPanel.paintGrid((Graphics2D) g);
				g.translate((int) (-(gridPanel.GridWidth - keywordPanel.GridWidth) / 2), -offset);
			}
			g.translate(-calculateGridLeftCorner(columnWidth), 0);
		}

		// clue labels are laid out across all pages, so shift up by the
		// height of the preceding pages
		int startPageY = pageHeight * pageIndex;
		g.translate(0, -startPageY);
		// Paint clue labels
		if (clueLabels != null)
		{
			for (int i = 0; i < clueLabels.length; i++)
			{
				Rectangle b = clueLabels[i].getIntBounds();

				// disregard labels that are not part of the page -----------
				if (b.y >= startPageY && b.y <= startPageY + pageHeight)
				{
					// skip printing of title labels that have no text in them
					if (clueLabels[i].tag == TITLE_TAG && clueLabels[i].getSnippet().toPlainText().length() == 0)
						continue;
					g.translate(b.x, b.y);
					/*
					 * clip the label so its line spacing does not overlap into the neighbouring labels.
					 */
					Shape clip = g.getClip();
					g.setClip(0, 3, b.width, b.height - 4);
					clueLabels[i].paint(g2d);
					g.setClip(clip);
					g.translate(-b.x, -b.y);
				}
			}
		}
		g.translate(0, startPageY);
	}

	public HtmlSnippetLabel2[] createClueLabels(int columnWidth, int fontSize)
	{
		ClueViewSettings[] clueViews = clues.toArray();

		// one label per clue plus one title label per view
		int size = 0;
		for (int c = 0; c < clueViews.length; c++)
			size += clueViews[c].clues.length + 1;

		// Alloc labels
		HtmlSnippetLabel2[] clueLabels = new HtmlSnippetLabel2[size];
		int offset = 0;
		for (int c = 0; c < clueViews.length; c++)
		{
			// Create title label
			clueLabels[offset] = createSnippetLabel(clueViews[c].title, columnWidth, fontSize);
			clueLabels[offset].tag = TITLE_TAG;
			offset++;

			// Now create clue labels
			for (int i = 0; i < clueViews[c].clues.length; i++)
			{
				Clue clue = clueViews[c].clues[i];
				clueLabels[offset] = createClueLabel(clue, columnWidth, fontSize, clueViews[c].hideNumbers);
				offset++;
			}
		} // Views loop

		if (appletSettings.cluesIndentAlign)
		{
			String numSep = appletSettings.clueNumberPeriod ? ". " : " ";

			// use a two-digit clue number to measure the indent
			HtmlSnippet.Partition p99 = new HtmlSnippet.Partition("99" + numSep, true, false, HtmlSnippet.Partition.PLAIN_TEXT);
			// The indent is measured with the labels' own font, as they measure their numbers.
			int numberIndent = clueLabels[0].getPartitionWidth(p99);
			for (int i = 0; i < clueLabels.length; i++)
				clueLabels[i].setLeftColumnSpace(numberIndent);
		}

		return clueLabels;
	}

	private HtmlSnippetLabel2 createClueLabel(Clue clue, int columnWidth, int fontSize, boolean hideNumbers)
	{
		HtmlSnippetLabel2 result = createSnippetLabel(clue.question, columnWidth, fontSize);
		String numSep = appletSettings.clueNumberPeriod ? ". " : " ";
		HtmlSnippet.Partition number = new HtmlSnippet.Partition(
				(clue.number.length() > 0) && !hideNumbers ? clue.number + numSep : "", appletSettings.clueBoldNumbers, false,
				HtmlSnippet.Partition.PLAIN_TEXT);
		// add an extra trailing space unless the number is short and right aligned, or numbers are hidden.
		if ((appletSettings.clueRightAlign && number.getText().length() <= (numSep.length() + 1)) || hideNumbers)
		{
			// do nothing
		}
		else
		{
			number.setText(number.getText() + " ");
		}
		result.setLeftColumn(number, appletSettings.clueRightAlign);
		result.setForeground(Color.BLACK);
		return result;
	}

	private HtmlSnippetLabel2 createSnippetLabel(HtmlSnippet snippet, int columnWidth, int fontSize)
	{
		Font f = new Font(appletSettings.ClueFont.getName(), appletSettings.ClueFont.getStyle(), fontSize);
		HtmlSnippetLabel2 label = new HtmlPrintSnippetLabel(snippet, f, columnWidth, true, this, printGraphics);
		label.setForeground(Color.BLACK);
		return label;
	}

	public int getPagesCount()
	{
		if (clueLabels == null)
			return 1;
		HtmlSnippetLabel2 label = clueLabels[clueLabels.length - 1];
		// Rounds up the bottom of the last label: a bottom at 1.2 page heights gives 2 pages; it
		// assumes the last label sits lowest.
		return (int) (0.999 + (label.getBounds().getMaxY() / pageHeight));
	}

	public void setVisiblePage(int pageIndex)
	{
		this.pageIndex = pageIndex;
	}
}
