/*
 * Paints an optional heading above a clue list, built from the title snippet in the clue view
 * settings and drawn through an HtmlSnippetLabel2 that the panel owns. The factory constructs the
 * panel and calls createTitle once, but at that point getWidth is zero, so the label is rebuilt
 * each time setBounds delivers a positive width. paintComponent draws the label inside its stored
 * bounds, and getPreferredSize reports the configured clue view width with the label's height, or
 * zero height when there is no title.
 */
package com.cc.standalone.components;

import com.cc.clue.ClueViewSettings;
import com.cc.clue.HtmlSnippet;
import com.cc.domain.AppletSettings;
import com.cc.gui.HtmlSnippetLabel2;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

public class TitlePanel extends JPanel {

  private static final long serialVersionUID = 1L;
  private transient HtmlSnippetLabel2 titleLabel;
  private final transient AppletSettings appletSettings;
  private static final int CLUES_INDENT = 2;
  private final transient ClueViewSettings settings;

  private TitlePanel(AppletSettings appletSettings, ClueViewSettings settings) {
    this.appletSettings = appletSettings;
    this.settings = settings;
  }

  public static TitlePanel create(AppletSettings appletSettings, ClueViewSettings settings) {
    var panel = new TitlePanel(appletSettings, settings);
    panel.createTitle();
    return panel;
  }

  private void createTitle() {
    // A title that is null or has empty plain text leaves titleLabel as it was, null at first, so
    // nothing is painted and the preferred height stays 0.
    if (settings.title != null && settings.title.toPlainText().length() > 0) {
      // The heading uses the clue font two points larger, for example 12 becomes 14.
      var font = new Font(appletSettings.ClueFont.getName(), Font.PLAIN, appletSettings.ClueFont.getSize() + 2);
      titleLabel = new HtmlSnippetLabel2(settings.title, font, this.getWidth(), true, this);
      titleLabel.setOccupyMinimalHeight(true);

      if (appletSettings.clueCenterHeading) {
        titleLabel.setHorizontalAlign(HtmlSnippetLabel2.CENTER);
      }
      var numberIndent = 0;
      // With indent alignment on, the left column reserves the width of "99" plus the separator,
      // such as "99. ", so the title lines up with clue text after two-digit numbers.
      if (appletSettings.cluesIndentAlign) {
        var numSep = appletSettings.clueNumberPeriod ? ". " : " "; // Clue separator
        // pass string of numbers and HtmlSnippetLabel will calc total width of string
        var p99 = new HtmlSnippet.Partition("99" + numSep, true, false, HtmlSnippet.Partition.PLAIN_TEXT);
        var tempLabel = new HtmlSnippetLabel2(new HtmlSnippet(""), appletSettings.ClueFont, this.getWidth(), true, this);
        // NOTE replace above quick check of getPartitionWidth() with accurate way of measuring biggest number so far
        numberIndent = tempLabel.getPartitionWidth(p99);
      }
      titleLabel.setLeftColumnSpace(numberIndent);
      // The label starts CLUES_INDENT pixels in and fills the rest, so a panel 300 wide gives x 2
      // and width 298.
      titleLabel.setBounds(CLUES_INDENT, 0, (this.getWidth() - CLUES_INDENT), titleLabel.getPreferredSize().height);
    }
  }

  @Override
  public void paintComponent(Graphics g) {
    super.paintComponent(g);
    if (titleLabel != null) {
      var g2d = (Graphics2D) g;
      var b = titleLabel.getIntBounds();
      titleLabel.paint(g2d, b.x, b.y, b.width, b.height);
    }
  }

  @Override
  public Dimension getPreferredSize() {
    // Make preferred height what's needed to contain label
    if (titleLabel != null) {
      return new Dimension(appletSettings.ClueViewWidth, titleLabel.getPreferredSize().height);
    }
    return new Dimension(appletSettings.ClueViewWidth, 0);
  }

  @Override
  public void setBounds(int x, int y, int width, int height) {
    // second time in it will have the new width set
    super.setBounds(x, y, width, height);
    // A zero width is skipped because the label would be laid out with no room.
    if (width > 0) {
      createTitle();
    }
  }

}
