package com.cc.standalone.print;

import com.cc.clue.ClueBlock;
import com.cc.clue.HtmlSnippet;
import com.cc.domain.AppletSettings;
import com.cc.grid.Grid;
import com.cc.gui.HtmlSnippetLabel2;
import com.cc.standalone.Launcher;
import com.cc.standalone.MainFrame;
import com.cc.standalone.i18n.LanguageManager;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

/**
 * Printable that lays the puzzle out once into a Page and then prints that page's grid and clue
 * columns, with a title on every sheet and instructions on the first.
 */
public class CCPrinter implements Printable
{
	/**
	 * Declared but not read in this class; the margins below are in points (1/72 inch), so 86
	 * points is about 1.5cm.
	 */
	private static final int DPI = 144;
	private static final int COLUMN_SPACE = 14;
	private static final int TOP_MARGIN = 86; // 1.5cm
	private static final int LEFT_MARGIN = 86; // 1.5cm
	private static final int BOTTOM_MARGIN = 86; // 1.5cm
	private static final int RIGHT_MARGIN = 86; // 1.5cm

	private int pageLeft;
	private int pageTop;
	private int pageWidth;

	int titleOffset = 0;
	int instructionOffset = 0;
	private final Font TITLE_FONT = new Font("SansSerif", Font.BOLD, 14);
	private static final int TITLE_SPACER = 12;

	private Grid grid;
	private ClueBlock clues;
	public AppletSettings appletSettings;
	private int columnsCount = 2;
	private boolean wrapGrid = false;
	/*
	 * Attempt to fit to available space - ignored when WrapGrid == true
	 */
	private boolean fitPage = true;
	/**
	 * When set to true, will print grid with grey cells instead of black
	 */
	private boolean saveInk = false;

	/**
	 * Built lazily on the first print call and reused for every later page index, so layout
	 * settings changed after printing starts have no effect on this job.
	 */
	private Page page = null;

	public CCPrinter(Grid grid, ClueBlock clues, AppletSettings appletSettings)
	{
		this.grid = grid;
		this.clues = clues;
		this.appletSettings = appletSettings;
	}

	/**
	 * Shows the platform print dialog and, if the user accepts, prints synchronously on the
	 * calling thread with a wait cursor; a cancelled dialog does nothing.
	 */
	public void startJob()
	{
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setPrintable(this);
		boolean ok = job.printDialog();
		if (ok)
		{
			MainFrame mainWindow = Launcher.getMainWindow();
			Cursor originalCursor = mainWindow.getCursor();
			try
			{
				mainWindow.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				mainWindow.showStatusMessage(LanguageManager.getString("status.printing"));
				job.print();
				mainWindow.setCursor(originalCursor);
				mainWindow.showStatusMessage("");
			}
			catch (PrinterException ex)
			{
				mainWindow.setCursor(originalCursor);
				mainWindow.showStatusMessage("");

				System.err.println("Printing error: " + ex.getMessage());
				String errorMessage = LanguageManager.getString("print.error");

				// The message text picks a localized error: "in use" and "no printer" get specific
				// strings, anything else appends the raw message, and a null message keeps the
				// generic one.
				if (ex.getMessage() != null)
				{
					if (ex.getMessage().contains("being used by another process"))
					{
						errorMessage = LanguageManager.getString("print.error.inUse");
					}
					else if (ex.getMessage().contains("no printer"))
					{
						errorMessage = LanguageManager.getString("print.error.noPrinter");
					}
					else
					{
						errorMessage = LanguageManager.getString("print.error") + ": " + ex.getMessage();
					}
				}

				Launcher.showErrorMessage(errorMessage, ex);
			}
		}
	}

	/**
	 * Attempt to fit to available space - ignored when WrapGrid == true
	 */
	public void setFitPage(boolean fitPage)
	{
		this.fitPage = fitPage;
	}

	/**
	 * When set to true, will print grid with grey cells instead of black
	 */
	public void setSaveInk(boolean saveInk)
	{
		this.saveInk = saveInk;
	}

	public void setColumnsCount(int columnsCount)
	{
		this.columnsCount = columnsCount;
	}

	public void setWrapGrid(boolean wrapGrid)
	{
		this.wrapGrid = wrapGrid;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.print.Printable#print(java.awt.Graphics, java.awt.print.PageFormat, int)
	 */
	@Override
	public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException
	{
		// Enable anti-aliasing for better quality
		if (graphics instanceof Graphics2D)
		{
			Graphics2D g2d = (Graphics2D) graphics;
			configureForHighQualityPrinting(g2d);
		}

		// Find page size (width)
		pageLeft = Math.max((int) pageFormat.getImageableX(), LEFT_MARGIN);
		pageTop = Math.max((int) pageFormat.getImageableY(), TOP_MARGIN);

		int rightPrintable = (int) (pageFormat.getImageableX() + pageFormat.getImageableWidth());
		int paperWidth = (int) pageFormat.getWidth();
		int rightMargin = Math.max(paperWidth - rightPrintable, RIGHT_MARGIN);
		// With a 612-point wide sheet and 86-point margins on both sides this gives 612 - 86 - 86
		// - 1 = 439.
		pageWidth = paperWidth - pageLeft - rightMargin - 1; // cater for exclusive
															// length

		// Find printable height and title offset
		int bottomPrintable = (int) (pageFormat.getImageableY() + pageFormat.getImageableHeight());
		int paperHeight = (int) pageFormat.getHeight();
		int bottomMargin = Math.max(paperHeight - bottomPrintable, BOTTOM_MARGIN);
		int printableHeight = paperHeight - bottomMargin - pageTop - 1; // cater for
																	// exclusive
																	// length
		titleOffset = (graphics.getFontMetrics(TITLE_FONT)).getHeight() + TITLE_SPACER + COLUMN_SPACE;

		// Find Instructions offset
		HtmlSnippetLabel2 instructionLabel = null;
		Font f = null;
		if (this.appletSettings.instructions.length() > 0)
		{
			/*
			 * create a temporary html label to measure the instructions.
			 */
			f = new Font(appletSettings.ClueFont.getName(), appletSettings.ClueFont.getStyle(), 10);

			// A throwaway one-column Page serves only as parent for measuring; the height found
			// here is recomputed on every call because the final layout needs it before the real
			// page exists.
			instructionLabel = new HtmlPrintSnippetLabel(new HtmlSnippet(appletSettings.instructions), f, pageWidth, true,
					Page.create(graphics, grid, clues, appletSettings, 1, wrapGrid, new Dimension(pageWidth, printableHeight)), graphics);
			Dimension size = instructionLabel.getPreferredSize();
			instructionOffset = TITLE_SPACER + size.height;
		}
		else
		{
			instructionOffset = 0;
		}

		// NB: The printed page is laid out only once, on the first call
		if (page == null)
		{
			// Only the first page loses room to the instructions, yet this height is used for
			// every page, so later pages keep the same unused gap at the bottom.
			int pageHeight = printableHeight - titleOffset - instructionOffset;
			page = Page.create(graphics, grid, clues, appletSettings, columnsCount, wrapGrid, new Dimension(pageWidth, pageHeight));
			page.fillPanel(this.fitPage);
		}

		// Printing runs page index upward from 0 until NO_SUCH_PAGE, which tells the job to stop.
		if (pageIndex < page.getPagesCount())
		{
			printPage(graphics, pageIndex);
			// The title is drawn after the page body so it sits on top of anything that overlaps
			// it.
			printTitle(graphics);
			// redo instructions
			if (instructionLabel != null && pageIndex == 0)
			{
				// Rebuilt with the real page as parent so the instructions are measured and
				// painted against the final layout rather than the temporary one.
				instructionLabel = new HtmlPrintSnippetLabel(new HtmlSnippet(appletSettings.instructions), f, pageWidth, true, page,
						graphics);
				printInstructions((Graphics2D) graphics, instructionLabel);
			}
			// Erase bottom margin
			graphics.setColor(Color.white);
			// Painted last, so clue text that overran the printable height is blanked out between
			// the bottom margin and the imageable bottom edge.
			graphics.fillRect(0, paperHeight - bottomMargin, (int) pageFormat.getWidth(), bottomPrintable - (paperHeight - bottomMargin) + 1);
			return PAGE_EXISTS;
		}
		else
			return NO_SUCH_PAGE;
	}

	private void printTitle(Graphics graphics)
	{
		// Print title
		String title = appletSettings.m_title;
		if (title == null || title.trim().length() == 0)
			return;
		graphics.setFont(TITLE_FONT);
		graphics.setColor(Color.BLACK);
		// Too-wide titles fall back to 11 point once; a title still too wide at 11 point is drawn
		// past the right margin.
		if (appletSettings.stringWidth(graphics, title) > pageWidth)
			graphics.setFont(new Font("SansSerif", Font.BOLD, 11));
		graphics.drawString(title, pageLeft, pageTop + graphics.getFontMetrics().getMaxAscent() + TITLE_SPACER);
	}

	/**
	 * The label paints at its own origin, so the graphics origin is moved to the instruction area
	 * and restored afterwards.
	 */
	private void printInstructions(Graphics2D g, HtmlSnippetLabel2 instructionLabel)
	{
		g.setColor(Color.BLACK);
		Dimension size = instructionLabel.getPreferredSize();
		int top = pageTop + titleOffset;
		instructionLabel.setBounds(new Rectangle2D.Float(0, 0, size.width, size.height));
		g.translate(pageLeft, top);
		instructionLabel.paint(g);
		g.translate(-pageLeft, -top);
	}

	/**
	 * Page paints in its own coordinates; the origin is moved past the margin, title and, on page
	 * 0, the instructions.
	 */
	private void printPage(Graphics graphics, int pageIndex)
	{
		// Set up page to display correct page
		page.setVisiblePage(pageIndex);

		// Offset the page below the title
		int top = pageTop + titleOffset;
		// cater for the instructions on the first page.
		if (pageIndex == 0)
			top += instructionOffset;

		graphics.translate(pageLeft, top);
		page.paint(graphics, saveInk);
		graphics.translate(-pageLeft, -top);
	}

	/**
	 * Configure Graphics2D for high-quality printing with anti-aliasing enabled
	 * 
	 * @param g2d
	 *            The Graphics2D object to configure
	 */
	private void configureForHighQualityPrinting(Graphics2D g2d)
	{
		// Enable anti-aliasing for smooth text and graphics
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

		// Use high quality rendering
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

		// Enable high quality color rendering
		g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);

		// Enable fractional metrics for better text positioning
		g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

		// Use high quality interpolation for images
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);

		// Improve stroke quality
		g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
	}
}
