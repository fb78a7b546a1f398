/*
 * Lays out each word's partitions left to right, using widths measured with the font render
 * context of the print graphics, and puts back the foreground colour after painting.
 */
package com.cc.standalone.print;

import com.cc.clue.HtmlSnippet;
import com.cc.gui.HtmlSnippetLabel2;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;

/**
 * Html snippet label that measures its text with the font render context of the print graphics.
 */
public class HtmlPrintSnippetLabel extends HtmlSnippetLabel2
{
	private FontRenderContext fontRenderContext;

	public HtmlPrintSnippetLabel(HtmlSnippet snippet, Font font, int maxWidth, boolean autoSplit, Component parent, Graphics g)
	{
		super(snippet, font, maxWidth, autoSplit, parent);
		// The cast requires g to be a Graphics2D; its context is captured once here and reused for
		// every later measurement.
		fontRenderContext = ((Graphics2D) g).getFontRenderContext();
		forPrintout = true;
	}

	@Override
	public void paint(Graphics2D g2d)
	{
		Color originalColor = foreground;
		super.paint(g2d);
		// Restores the colour saved before super.paint, so any change made while painting does not
		// persist.
		foreground = originalColor;
	}

	@Override
	protected int recalculatePartitionPosition(HtmlSnippet.Word w)
	{
		int width = 0; // move X across each time
		for (int i = 0; i < w.parts.size(); i++)
		{
			HtmlSnippet.Partition part = w.get(i);
			part.startAt.x = width;
			part.startAt.y = 0;
			// Each width is truncated to an int separately; parts 10.7 and 5.6 wide place the
			// second at x=10 and return 15.
			width += (int) getFontForPart(part).getStringBounds(part.getText(), fontRenderContext).getWidth();
		}
		return width;
	}

}
