/*
 * Draws one puzzle grid cell on a canvas, and handles clicks and grid events for it. The static
 * create method builds the cell, registers it as an observer of the grid and, except in word
 * searches, makes one label for each clue in the cell. setBounds then fits those labels into the
 * cell by shrinking their font. update either recolours the labels or marks the cell invalid and
 * repaints it. paintComponent paints the layers in a fixed order: fill, block or clue labels,
 * background image, then numbers, letter and arrows. paintArrows stores shared geometry in fields
 * that the Draw*Arrow helpers read, so those helpers depend on paintArrows having run first.
 */
package com.cc.gui;

import com.cc.clue.Clue;
import com.cc.clue.ClueBlock;
import com.cc.domain.AppletSettings;
import com.cc.event.PuzzleObserver;
import com.cc.event.PuzzleSubject;
import com.cc.grid.Arrow;
import com.cc.grid.Cell;
import com.cc.grid.Grid;
import com.cc.grid.GridEvent;
import com.cc.grid.Word;
import com.cc.standalone.GraphicsUtils;
import com.cc.standalone.InsetsF;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ImageObserver;
import java.net.URI;

/**
 * Represents a cell in the grid.
 */
public class CellComponent extends CCCanvas implements PuzzleObserver {

    /**
     * Horizontal gap, in the cell's local units, between a cell edge and the left- or
     * right-aligned numbers drawn in paintNumbers.
     */
    protected static final float NUMBER_X_OFFSET = 2;

    private PuzzleGridPanel gridPanel;

    protected Cell cell ;

    private AppletSettings appletSettings;

    private Grid grid;

    private ClueBlock clueBlock;

    /**
     * When true, circles, numbers, arrows, the background image and the selection colours are all
     * suppressed, and the letter is centred by its ascent.
     */
    private boolean keywordMode;

    /**
     * Null exactly when the cell shows no clue text, which isClueInCell tests; otherwise labels[i]
     * renders clues[i].
     */
    private HtmlSnippetLabel2[] labels;

    /**
     * Set by create for every grid that is not a word search, even when the array is empty.
     */
    private Clue[] clues;

    /**
     * Only top is read here; it is subtracted from the number and letter baselines, so a larger
     * top moves that text up.
     */
    protected InsetsF borders = new InsetsF(0, 0, 0, 0);
    
    /**
     * Used as both the width and height of the cell when the letter baseline and a
     * single-character letter are centred, instead of the current bounds.
     */
    private float cellSize;

    /**
     * {@inheritDoc}
     */
    public Point2D.Float toLocalCoordinates(Point2D.Float pointInParentCoordinates){
        // Subtracts this cell's origin; for example, parent point (105, 42) with bounds at (100,
        // 40) gives local (5, 2).
        return new Point2D.Float(pointInParentCoordinates.x - this.bounds.x,pointInParentCoordinates.y - this.bounds.y);
     }


    /**
     * Private so that callers go through create, which also registers the observer and builds the
     * clue labels.
     */
    private CellComponent(PuzzleGridPanel gridPanel, Cell cell, AppletSettings appletSettings
            , Grid grid, ClueBlock clueBlock, boolean keywordMode, float cellSize) {

        super(gridPanel.component);
        this.gridPanel = gridPanel;
        this.keywordMode = keywordMode;
        this.cell = cell;
        this.appletSettings = appletSettings;
        this.grid = grid;
        this.cellSize = cellSize;
        this.clueBlock = clueBlock;
    }

    /**
     * Factory that returns a fully wired cell; the word-search early return leaves clues and
     * labels null.
     */
    public static CellComponent create(PuzzleGridPanel gridPanel, Cell cell, AppletSettings appletSettings
            , Grid grid, ClueBlock clueBlock, boolean keywordMode, float cellSize) {

        CellComponent cellComponent = new CellComponent(gridPanel, cell, appletSettings
            , grid, clueBlock, keywordMode, cellSize);
        // Registered before the word-search return, so word-search cells also receive events;
        // update filters the ones they ignore.
        grid.addObserver(cellComponent);
        if (grid.wordSearch) {
            return cellComponent;
        }
        // If the array is empty, labels stays null and the cell paints as an ordinary cell.
        Clue[] clues = clueBlock.getCluesInCell(cell);
        cellComponent.clues = clues;

        if (clues.length > 0) {
            HtmlSnippetLabel2[] labels = new HtmlSnippetLabel2[clues.length];

            for (int i = 0; i < clues.length; i++) {
                // Each part of the split question goes on its own line and is centred, with the
                // label's initial width set to cellSize truncated to an int.
                HtmlSnippetLabel2 label = new HtmlSnippetLabel2(
                        clues[i].question.withoutLineBreaks().split("\\n",false),
                        cellComponent.getClueSquareFont(), (int) cellSize, false, cellComponent);
                label.setEachPartNewLine(true);
                label.setHorizontalAlign(HtmlSnippetLabel2.CENTER);
                // Background precedence: the cell's own colour, then the grid's clue background,
                // then the grid background.
                label
                        .setBackground(cell.BackCol != null ? cell.BackCol
                                : grid.clueBackgroundColor != null ? grid.clueBackgroundColor
                                        : grid.background);
                labels[i] = label;
            }
            cellComponent.labels = labels;
        }
        return cellComponent;
    }

    /**
     * Beyond storing the bounds, this stacks the clue labels vertically and picks one font size
     * for all of them so that they fit.
     */
    public void setBounds(Rectangle2D.Float bounds) {
       super.setBounds(bounds);

        if (!isClueInCell()) {
            return;
        }
        int[] h = new int[labels.length];
        // Starting one past the height makes the fit test fail on the first pass, so the labels
        // are always measured at least once.
        float totalH = bounds.height  + 1;
        float maxW = 0 ;
        if (labels.length == 0) {
            return;
        }
        float clueFontLines = cell.clueFontLines ;
        // The starting size gives each clue-font line an equal share of the height, with a minimum
        // of 5; for example, height 40 and 4 lines give 10.
        float initialFontSize = Math.max(5, bounds.height / clueFontLines) ;

        Font clueSquareFont = getClueSquareFont();
        // shrink the font until all labels fit into the cell
        Font f2,font = new Font(clueSquareFont.getName(), clueSquareFont.getStyle(), Math.round(initialFontSize + .4f));
        // Tries sizes in half-point steps, from at least 6 down to 4, and stops before measuring
        // once the total height and widest label fit. For example, 10, 9.5, 9 and so on. If
        // nothing fits, the sizes measured at 4 are kept.
        for (float fsize = Math.max(6, initialFontSize); fsize >= 4; fsize-=.5f) {
            if (!(totalH > bounds.height || maxW > bounds.width)){
              break;
            }
            totalH = 0;
            maxW = 0 ;
            f2 = font.deriveFont(fsize) ;
            for (int i = 0; i < labels.length; i++) {
                labels[i].setFont(f2);

                labels[i].setMaxWidth(bounds.width);
                Dimension size = labels[i].getPreferredSize();
                maxW = Math.max(size.width,maxW) ;

                h[i] = size.height;
                totalH += h[i];
            }
        }

        // centre the labels vertically
        float ly = (bounds.height  - totalH) / 2;
        for (int i = 0; i < labels.length; i++) {
            labels[i].setForeground(appletSettings.clueColor);
            labels[i].setBounds(0, ly, bounds.width, (int)(h[i]+.99));
            // The next label starts at the bottom of the previous one.
            ly += labels[i].getBounds().height;
        }
    }

    /**
     * A cell with both a background image and a link opens the link and ignores clue labels.
     * Otherwise the point, in local coordinates, is tested against each label with inclusive
     * edges. The first label hit selects its clue and moves the cursor to the clue's start. A hit
     * on a clue with no start is consumed without effect.
     */
    public void mousePressed(Point2D.Float pressedAt) {
        if (cell.hasBackgroundImage() && cell.hasImageHref()) {
            openUrlInBrowser(cell.imageHref);
        } else if (isClueInCell()) {
            for (int i = 0; i < labels.length; i++) {
                Rectangle bounds = labels[i].getIntBounds();
                if (pressedAt.x >= bounds.x
                        && pressedAt.x <= bounds.x
                                + bounds.width
                        && pressedAt.y >= bounds.y
                        && pressedAt.y <= bounds.y
                                + bounds.height) {
                    if (clues[i].getStartAt() != null) {
                        clueBlock.selectClue(clues[i]);
                        grid.setCursorOwner(clues[i].getStartAt());
                    }
                    return ;
                }
            }
        }
    }
    
    @Deprecated
    public void mousePressed(Point pressedAt) {     
        // Converts the integer point and delegates to the float version.
        mousePressed(new Point2D.Float(pressedAt.x, pressedAt.y));
    }

    /**
     * Any failure, such as an unsupported desktop or an invalid URI string, is printed to standard
     * error and not thrown to the caller.
     */
    private void openUrlInBrowser(String url) {
        try {
            Desktop.getDesktop().browse(URI.create(url));
        }
        catch (Exception e) {
            System.err.println("Error opening URL: " + url);
            e.printStackTrace();
        }
    }

    /**
     * The argument is cast to GridEvent, so any other argument type throws ClassCastException.
     */
    public void update(PuzzleSubject subject, Object arg) {

        GridEvent event = (GridEvent) arg;

        // Word searches ignore cursor moves and word selections.
        if ((event.eventType == GridEvent.CURSOR_MOVED || event.eventType == GridEvent.NEW_WORD_SELECTED)
                && grid.wordSearch) {
            return;
        }

        // A word selection only recolours labels for the selected clue. Any other event repaints just
        // the cells it lists as affected.
        if (isClueInCell() && event.eventType == GridEvent.NEW_WORD_SELECTED) {
            for (int i = 0; i < clues.length; i++) {
                if (clueBlock.getSelectedClue() == clues[i]) {
                    labels[i].setForeground(appletSettings.clueSelectionColor);
                } else {
                    labels[i].setForeground(appletSettings.clueColor);
                }
            }
        } else if (event.affectedCells.indexOf(cell) > -1) {
            // Clearing valid before repainting marks the cell stale; paintComponent sets it back
            // to true when it finishes.
            valid = false;
            repaint();
        }

    }

    /**
     * The layers are painted in a fixed order, so a later layer (image, letter, arrows) covers an
     * earlier one.
     */
    protected void paintComponent(Graphics2D g2d) {
        float width = getBounds().width;
        float height = getBounds().height;
        // The fill colour is also the background of the image drawn below.
        g2d.setColor(background());
        GraphicsUtils.fillRect(g2d,0, 0, width, height);

        if (cell.isBlock()) {
            paintBlockCell(g2d, width, height);
        } else if (isClueInCell() ) {
            g2d.setColor(grid.gridLineColor);
            for (int i = 0; i < labels.length; i++) {
                Rectangle2D.Float b = labels[i].getBounds();
                labels[i].paint(g2d, b.x, b.y, b.width, b.height);
                // A divider is drawn at the top of every label after the first. Its length is the
                // fraction clueDividerWidth of the cell width, centred; for example, width 40 and
                // fraction 0.8 give an offset of 4 and a line from 4 to 36.
                if (i > 0 && grid.clueDividerWidth!=0) {
                    float offset=width*(1-(float)grid.clueDividerWidth)/2;

                    GraphicsUtils.drawLine(g2d, offset, b.y,
                            width-offset, b.y);
                }
            }
        }

        if  (cell.drawBackgroundImage() && !keywordMode && !cell.isSelected()) {
            // Drawn once, one pixel past each edge so the image covers the grid lines. An image
            // still loading is drawn again when its observer, the parent, repaints.
            g2d.drawImage(cell.getBackgroundImage(), -1, -1, Math.round(width+2), Math.round(height+2), background(), (ImageObserver) parent);
            // A rebus cell with an image shows only the image; numbers, letter and arrows are
            // skipped.
            if (cell.rebus)
            {
                valid = true;
                return;
            }
        }

        if (cell.isPlaceForLetter()) {
            paintLetterCell(g2d, width, height);
        }

        valid = true;
    }

    /**
     * The circle is drawn first so that numbers, letter and arrows appear on top of it.
     */
    private void paintLetterCell(Graphics2D g2d, float width, float height) {

        if (cell.hasCircleInSquare && !keywordMode) {
            paintBackgroundCircle(g2d, width, height);
        }

        if (!appletSettings.hideNumbersInCell && !keywordMode) {
            paintNumbers(g2d, width);
        }

        // The letter is painted unless the cell has no answer and also no hint.
        if (!cell.noAnswer() || cell.hasHint) {
            paintLetter(g2d);
        }

        if (!keywordMode) {
            paintArrows(g2d);
        }
    }

    /**
     * Two arcs are drawn, the second inset by half a scale unit, which gives a thicker outline.
     * The angles are in degrees, counterclockwise from three o'clock. A top-right number gives a
     * sweep from 80 to 380, leaving a gap from 20 to 80. A left number leaves a gap from 120 to
     * 160, and a bottom-right number leaves one from 280 to 340.
     */
    protected void paintBackgroundCircle(Graphics2D g2d, float width, float height) {
       GraphicsUtils.configureForCurves(g2d);
        // The circle uses its own shape colour, else the cell colour, else the grid line colour;
        // this is why background() skips the cell colour for circled cells.
        g2d.setColor(cell.BackgroundShapeCol != null ? cell.BackgroundShapeCol : ((cell.BackCol == null) ? grid.gridLineColor : cell.BackCol));
        float scale = GraphicsUtils.scale;
        // leave a gap in the circle where a number is drawn
        int startAngle, arcAngle;
        if (cell.topRightNumber != null) {
            startAngle = 80;
            arcAngle = 300;
        } else if (cell.hasNumber()) {
            startAngle = 160;
            arcAngle = 320;
        } else if (cell.bottomRightNumber != null) {
            startAngle = 340;
            arcAngle = 300;
        } else {
            startAngle = 0;
            arcAngle = 360;
        }
        GraphicsUtils.drawArc(g2d, 0, 0, width, height, startAngle, arcAngle);
        GraphicsUtils.drawArc(g2d, 0.5f * scale, 0.5f * scale, width - scale,
                height - scale, startAngle, arcAngle);
    }

    public boolean isClueInCell() {
        return labels != null;
    }

    /**
     * Selection colours apply only to letter cells in normal interactive display, meaning not
     * keyword mode, not a word search and not printing. The cursor cell takes precedence over the
     * highlight of the selected word. The selected word is used without a null check.
     */
    protected Color background() {
        if (cell.isPlaceForLetter() && !keywordMode && !grid.wordSearch
                && !gridPanel.isPrinting) {
            if (cell.isSelected() && !grid.wordSearch){
                return grid.cursorColor;
            }
            Word selectedWord = grid.getSelectedWord();
            if (selectedWord.belongs(cell)) {
                return grid.wordSearch ? grid.cursorColor
                        : grid.selectedCellsColor;
            }
        }

        // A circled cell keeps the plain background, because its cell colour is used for the
        // circle stroke instead.
        if (cell.BackCol != null && !cell.hasCircleInSquare) {
            return cell.BackCol;
        }
        if (cell.isClueInCell() && grid.clueBackgroundColor != null) {
            return grid.clueBackgroundColor;
        }
        return grid.background;
    }

    protected void paintBlockCell(Graphics2D g2d, float width, float height) {

        // In Italian style the block is inset by 2 scale units on every side, leaving a background
        // border; for example, at scale 1 a 30-unit cell is filled from 2 to 28.
        g2d.setColor(cell.BackCol == null ? grid.blockColor : cell.BackCol);
        float scale = GraphicsUtils.scale;
        float italianInset = grid.italianStyle ? 2 * scale : 0;
        GraphicsUtils.fillRect(g2d, italianInset, italianInset,
                width - italianInset * 2, height - italianInset * 2);
    }

    protected void paintNumbers(Graphics2D g2d, float width) {

        g2d.setColor(grid.numberColor);
        // Numbers use the grid font's style, or plain when there is no grid font, at the panel's
        // number size.
        g2d.setFont(deriveGridFont( (grid.gridFont==null?Font.PLAIN : grid.gridFont.getStyle()), gridPanel.getNumberFontSize()));

        FontMetrics numberFM = g2d.getFontMetrics();

        // Height minus descent equals ascent plus leading, so this baseline puts the top of the
        // text at the top edge; for example, height 12 and descent 3 give 9, minus borders.top.
        float yOffset = numberFM.getHeight() - numberFM.getDescent() - borders.top;
        if (cell.hasNumber()) {
            float xPos = NUMBER_X_OFFSET;

            GraphicsUtils.drawString(g2d, cell.number, xPos, yOffset);
        }

        if (cell.topRightNumber != null) {
            // Right-aligned by subtracting the measured string width from the right margin.
            float xPos = width - NUMBER_X_OFFSET - numberFM.stringWidth(cell.topRightNumber);
            GraphicsUtils.drawString(g2d, cell.topRightNumber, xPos, yOffset);
        }

        if (cell.bottomRightNumber != null) {
            Rectangle2D.Float bounds = getBounds();
            float xPos = width - NUMBER_X_OFFSET - numberFM.stringWidth(cell.bottomRightNumber);
            // The bottom-right number's descent ends 2 units above the cell's bottom edge.
            float yPos = bounds.height - numberFM.getDescent() - 2;
            GraphicsUtils.drawString(g2d, cell.bottomRightNumber, xPos, yPos);
        }
    }

    /**
     * Worked example with cellSize 30: when numbers are shown, descent 4 gives 30 minus (4+2)/2 in
     * integer division, which is 27. Otherwise, ascent 20 gives 30 minus 10/2, which is 25.
     */
    private float getLetterBaseline(Graphics2D g2d) {
       
    	float letterBaseline ; 
            // With no numbers in the grid, or in keyword mode, the letter is centred vertically by
            // its ascent. Otherwise it sits near the bottom above half the descent.
            if (grid.NumberingScheme != Grid.NO_NUMBERS_NUMBERING_SCHEME && !keywordMode) {
            	letterBaseline = cellSize - (g2d.getFontMetrics().getDescent() + 2) / 2;
            } else {
            	letterBaseline = cellSize
                        - (cellSize - g2d.getFontMetrics().getAscent()) / 2;
            }
        
            return letterBaseline ; 
    }

    
    private void paintLetter(Graphics2D g2d) {
        Rectangle2D.Float cellBounds=getBounds();

        // A checked-wrong cell gets a cross drawn corner to corner, using the width for both
        // extents. The cross is white on a red background so that it stays visible.
        if (cell.isCheckedWrong){
            if(Color.red.equals(cell.BackCol)){
                g2d.setColor(Color.white);
            }else{
                g2d.setColor(Color.red);
            }
            GraphicsUtils.drawLine(g2d, 0, 0, cellBounds.width, cellBounds.width);
            GraphicsUtils.drawLine(g2d, cellBounds.width, 0, 0, cellBounds.width);
        }

        // Pencil marks are italic, in the pencil colour or the cell's foreground colour
        // brightened.
        if (cell.isPencilMark()) {
            g2d.setFont(deriveGridFont(Font.ITALIC, gridPanel.getLetterFontSize()));
            g2d.setColor(cell.ForeCol == null ? grid.pencilColor : cell.ForeCol.brighter());
        } else {
            int style = (grid.gridFont==null?Font.PLAIN : grid.gridFont.getStyle());
            // Letters that are not hints are drawn bold.
            if (!cell.hasHint){
              style= style | Font.BOLD;
            }
            g2d.setFont(deriveGridFont(style, gridPanel.getLetterFontSize()));
            // The revealed colour is used only when it is a different Color reference from the
            // normal font colour.
            if (cell.getRevealed() && grid.revealedColor!=grid.fontColor){
                g2d.setColor(cell.ForeCol == null ? grid.revealedColor : cell.ForeCol.brighter());
            } else {
                g2d.setColor(cell.ForeCol == null ? grid.fontColor : cell.ForeCol);
            }
        }
        // Showing wrong answers overrides every colour chosen above.
        if (grid.showWrong && !cell.matchSolution())
        {
          g2d.setColor(grid.WrongColor);
        }

            String letter = cell.getAnswer();
            // In qualifying sudoku cells, the pencil overlay replaces the normal letter drawing
            // entirely.
            if (shouldPaintSudokuPencilOverlay(letter)) {
            paintSudokuPencilOverlay(g2d, letter, cellBounds.width, cellBounds.height);
            return;
            }

            // A single character is centred within cellSize using that character's advance width.
            if(letter.length()==1) {
            	float letterBaseline = getLetterBaseline(g2d);
               float xpos=(cellSize-g2d.getFontMetrics().charWidth(letter.charAt(0)))/2;
               float ypos=letterBaseline - 1 - borders.top;
               g2d.drawString(letter, xpos, ypos);
            } else {
               // if string width of answer is longer than cell, adjust font size
               while(appletSettings.stringWidthFloat(g2d, letter) >= cellBounds.width) {
                  g2d.setFont(new Font (g2d.getFont().getName(), g2d.getFont().getStyle(), g2d.getFont().getSize()-1) );    
               }
               float letterBaseline = getLetterBaseline(g2d);
               float xpos= (cellBounds.width - appletSettings.stringWidthFloat(g2d, letter)+1)/2;
               float ypos=letterBaseline - 1 - borders.top;
               g2d.drawString(letter, xpos, ypos);
            }
      }

    /**
     * All conditions are required: a sudoku grid, a pencil-mark cell, a single-character alphabet
     * of 1 to 9 items, and a non-empty value.
     */
    private boolean shouldPaintSudokuPencilOverlay(String letter) {
            String[] alphabet = grid.getAlphabetItems();
            return grid.Sudoku && cell.isPencilMark()
                && grid.usesSingleCharacterAlphabet() && alphabet.length > 0 && alphabet.length <= 9 && letter.length() > 0;
       }

    private void paintSudokuPencilOverlay(Graphics2D g2d, String value, float width, float height) {
        String[] alphabet = grid.getAlphabetItems();
        int columns = grid.sudokuBoxWidth;
        int rows = grid.sudokuBoxHeight;
        // The sudoku box shape is used only when it has room for the alphabet and at most 9 slots.
        // Otherwise a near-square layout is computed, for example 9 items give 3 by 3, and 6 or 5
        // items give 3 columns by 2 rows.
        if (columns <= 0 || rows <= 0 || columns * rows < alphabet.length || columns * rows > 9) {
            columns = (int) Math.ceil(Math.sqrt(alphabet.length));
            rows = (int) Math.ceil(alphabet.length / (double) columns);
        }
        float slotWidth = width / columns;
        float slotHeight = height / rows;
        // The font is 75% of the smaller slot side, with a minimum of 7; for example, a 36-unit
        // cell with 3 by 3 slots gives 12-unit slots and a size of 9.
        int fontSize = Math.max(7, (int) (Math.min(slotWidth, slotHeight) * 0.75f));
        g2d.setFont(deriveGridFont(Font.PLAIN, fontSize));
        g2d.setColor(cell.ForeCol == null ? grid.pencilColor : cell.ForeCol.brighter());
        FontMetrics metrics = g2d.getFontMetrics();
        for (int i = 0; i < alphabet.length; i++) {
            String candidate = alphabet[i];
            // A candidate is shown when it appears anywhere in the value, and slots are filled
            // row-major; for example, index 4 with 3 columns lands in column 1, row 1, the centre.
            if (value.indexOf(candidate) >= 0) {
                int column = i % columns;
                int row = i / columns;
                float x = column * slotWidth + (slotWidth - metrics.stringWidth(candidate)) / 2f;
                float y = row * slotHeight + (slotHeight - metrics.getHeight()) / 2f + metrics.getAscent();
                GraphicsUtils.drawString(g2d, candidate, x, y);
            }
        }
    }

   /**
    * All arrow dimensions are the grid's fractions multiplied by the cell width; for example,
    * width 40 and head width 0.2 give HalfW 4. The head half-width and length are clamped to at
    * least 1 and 2.
    */
   private void paintArrows(Graphics2D g) {

        g.setColor(grid.gridLineColor);
        arrowGraphics=g;
       Rectangle2D.Float bounds=getBounds();

        float h=bounds.height, w=bounds.width;
       float r=w,b=h,l=0,t=0;
       Stem=grid.arrowStem*w;
       HalfW=Math.max(1,grid.arrowHeadWidth/2*w);
       HeadLen=Math.max(2,grid.arrowHeadLen*w);
           
        float BendStart=grid.arrowBendStart*w;
        BendEnd=grid.arrowBendEnd*w;
        float BendOffset=grid.arrowBendSideOffset*w;

        // The diagonal run from a corner is capped at a quarter of the width; for example, width
        // 40 and BendStart 14 give min(10, 10), which is 10.
        float DiagStart= Math.min(w/4F,BendStart/1.4f);

        float f,to,frac,s,X,Y;
        
        for (int i=0;i<cell.getArrows().length;i++){
            Arrow arrow=cell.getArrows()[i];
            if (! arrow.isHidden()){
                f = arrow.getFrom();
                to = arrow.getTo();
                frac = (float) arrow.getFromFraction();
                // Continuing arrows handle only two combinations: top to right runs up near the
                // bottom-left, and left to bottom runs across near the top-right. Any other
                // continuing combination draws nothing.
                if (arrow.isContinue){
                  if (f==Arrow.TOP && to==Arrow.RIGHT){
                    s=l+BendOffset;
                    GraphicsUtils.drawLine(g, s, b-BendOffset-Stem,s,b-BendOffset);
                    DrawRightArrow(s,b-BendOffset, false);
                  } else if (f==Arrow.LEFT && to==Arrow.BOTTOM){
                    s=r-BendOffset;
                    GraphicsUtils.drawLine(g, s-Stem,t+BendOffset,s,t+BendOffset);
                    DrawDownArrow(s,t+BendOffset,false);
                  }
                } else {
                  // An arrow starts on a side or at a corner; it points to a side, TOP being up and
                  // BOTTOM down.
                  if (f==Arrow.BOTTOM){
                     if(to==Arrow.TOP) {
                        DrawUpArrow((l+r)/2,b,false);
                     } else if(to==Arrow.LEFT) {
                       s=r-BendOffset;
                       GraphicsUtils.drawLine(g, s,b,s,b-BendStart);
                       DrawLeftArrow(s,b-BendStart,true);
                     } else if(to==Arrow.RIGHT) {
                       s=l+BendOffset;
                       GraphicsUtils.drawLine(g, s,b,s,b-BendStart);
                       DrawRightArrow(s,b-BendStart,true);
                     }
                  }
                  if (f==Arrow.TOP){
                     if(to==Arrow.BOTTOM) {
                        DrawDownArrow((l+r)/2,t,false);
                     } else if(to==Arrow.LEFT) {
                       s=r-BendOffset;
                       GraphicsUtils.drawLine(g, s,t,s,t+BendStart);
                       DrawLeftArrow(s,t+BendStart,true);
                     } else if(to==Arrow.RIGHT) {
                       s=l+BendOffset;
                       GraphicsUtils.drawLine(g, s,t,s,t+BendStart);
                       DrawRightArrow(s,t+BendStart,true);
                     }
                  }
                  if (f==Arrow.LEFT){
                    if (to==Arrow.RIGHT){
                      // Horizontal straight arrows sit at the arrow's fraction of the height,
                      // whereas vertical straight arrows always use the horizontal centre.
                      DrawRightArrow(l,t+h*frac,false);
                    } else if (to==Arrow.TOP){
                      s=b-BendOffset;
                      GraphicsUtils.drawLine(g, l,s,l+BendStart,s);
                      DrawUpArrow(l+BendStart,s,true);
                    } else if (to==Arrow.BOTTOM){
                      s=t+BendOffset;
                      GraphicsUtils.drawLine(g, l,s,l+BendStart,s);
                      DrawDownArrow(l+BendStart,s,true);
                    }
                  }
                  if (f==Arrow.RIGHT){
                    if (to==Arrow.LEFT){
                      DrawLeftArrow(r,t+h*frac,false);
                    } else if (to==Arrow.TOP){
                      s=b-BendOffset;
                      GraphicsUtils.drawLine(g, r,s,r-BendStart,s);
                      DrawUpArrow(r-BendStart,s,true);
                    } else if (to==Arrow.BOTTOM){
                      s=t+BendOffset;
                      GraphicsUtils.drawLine(g, r,s,r-BendStart,s);
                      DrawDownArrow(r-BendStart,s,true);
                    }
                  }
                  // Corner arrows run diagonally DiagStart inward from the corner, then draw a
                  // BendEnd segment and a BendEnd shaft with its head, so the turned part is twice
                  // BendEnd long.
                  if (f==Arrow.BOTTOMLEFT){
                    X=l+DiagStart;
                    Y=b-DiagStart;
                    if (to==Arrow.TOP){
                      GraphicsUtils.drawLine(g, l,b,X,Y);
                      GraphicsUtils.drawLine(g, X,Y,X,Y-BendEnd);
                      DrawUpArrow(X,Y-BendEnd,true);
                    } else if (to==Arrow.RIGHT){
                      GraphicsUtils.drawLine(g, l,b,X,Y);
                      GraphicsUtils.drawLine(g, X,Y,X+BendEnd,Y);
                      DrawRightArrow(X+BendEnd,Y, true);
                    }
                  }
                  if (f==Arrow.BOTTOMRIGHT){
                    X=r-DiagStart;
                    Y=b-DiagStart;
                    if (to==Arrow.TOP){
                      GraphicsUtils.drawLine(g, r,b,X,Y);
                      GraphicsUtils.drawLine(g, X,Y,X,Y-BendEnd);
                      DrawUpArrow(X,Y-BendEnd,true);
                    } else if (to==Arrow.LEFT){
                      GraphicsUtils.drawLine(g, r,b,X,Y);
                      GraphicsUtils.drawLine(g, X,Y,X-BendEnd,Y);
                      DrawLeftArrow(X-BendEnd,Y, true);
                    }
                  }
                  if (f==Arrow.TOPLEFT){
                    X=l+DiagStart;
                    Y=t+DiagStart;
                    if (to==Arrow.BOTTOM){
                      GraphicsUtils.drawLine(g, l,t,X,Y);
                      GraphicsUtils.drawLine(g, X,Y,X,Y+BendEnd);
                      DrawDownArrow(X,Y+BendEnd,true);
                    } else if (to==Arrow.RIGHT){
                      GraphicsUtils.drawLine(g, l,t,X,Y);
                      GraphicsUtils.drawLine(g, X,Y,X+BendEnd,Y);
                      DrawRightArrow(X+BendEnd,Y,true);
                    }
                  }
                  if (f==Arrow.TOPRIGHT){
                    X=r-DiagStart;
                    Y=t+DiagStart;
                    if (to==Arrow.BOTTOM){
                      GraphicsUtils.drawLine(g, r,t,X,Y);
                      GraphicsUtils.drawLine(g, X,Y,X,Y+BendEnd);
                      DrawDownArrow(X,Y+BendEnd,true);
                    } else if (to==Arrow.LEFT){
                      GraphicsUtils.drawLine(g, r,t,X,Y);
                      GraphicsUtils.drawLine(g, X,Y,X-BendEnd,Y);
                      DrawLeftArrow(X-BendEnd,Y,true);
                    }
                  }
                } // not a continuing arrow
            } // arrow not hidden
        }  //each arrow
    }  // paintArrows


    // Arrow geometry set by paintArrows and used by the Draw*Arrow helpers
    private float HeadLen, HalfW, Stem, BendEnd;
    /**
     * Set at the start of paintArrows and used by every Draw*Arrow helper, which therefore draw in
     * the colour paintArrows set.
     */
    private Graphics2D arrowGraphics;
    /**
     * Draws a shaft from (X, Y) upward, BendEnd long when bend is true and Stem long otherwise,
     * then a triangle head of width 2*HalfW with its tip HeadLen beyond. For example, X 20, Y 40,
     * Stem 10, HalfW 4 and HeadLen 6 give a shaft to 30 and a head at (16,30), (24,30), (20,24).
     * The head is both filled and outlined.
     */
    private void DrawUpArrow(float X, float Y, boolean bend){
          float Y2= Y-(bend?BendEnd:Stem);
          GraphicsUtils.drawLine(arrowGraphics, X, Y, X, Y2);
          Path2D.Float p=new Path2D.Float();
          p.moveTo(X-HalfW,Y2);
          p.lineTo(X+HalfW,Y2);
          p.lineTo(X,Y2-HeadLen);
          p.closePath();
          arrowGraphics.fill(p);
          arrowGraphics.draw(p);
    } 
    /**
     * Same construction as DrawUpArrow, mirrored to point in the negative x direction.
     */
    private void DrawLeftArrow(float X, float Y, boolean bend){
          float X2= X-(bend?BendEnd:Stem);
          GraphicsUtils.drawLine(arrowGraphics, X, Y, X2, Y);
          Path2D.Float p=new Path2D.Float();
          p.moveTo(X2,Y-HalfW);
          p.lineTo(X2,Y+HalfW);
          p.lineTo(X2-HeadLen,Y);
          p.closePath();
          arrowGraphics.fill(p);
          arrowGraphics.draw(p);
    }
    /**
     * Same construction as DrawUpArrow, with the shaft and tip extending in the positive y
     * direction.
     */
    private void DrawDownArrow(float X, float Y, boolean bend){
          float Y2= Y+(bend?BendEnd:Stem);
          GraphicsUtils.drawLine(arrowGraphics, X, Y, X, Y2);
          Path2D.Float p=new Path2D.Float();
          p.moveTo(X-HalfW,Y2);
          p.lineTo(X+HalfW,Y2);
          p.lineTo(X,Y2+HeadLen);
          p.closePath();
          arrowGraphics.fill(p);
          arrowGraphics.draw(p);
    }
    /**
     * Same construction as DrawLeftArrow, with the shaft and tip extending in the positive x
     * direction.
     */
    private void DrawRightArrow(float X, float Y, boolean bend){
          float X2= X+(bend?BendEnd:Stem);
          GraphicsUtils.drawLine(arrowGraphics, X, Y, X2, Y);
          Path2D.Float p=new Path2D.Float();
          p.moveTo(X2,Y-HalfW);
          p.lineTo(X2,Y+HalfW);
          p.lineTo(X2+HeadLen,Y);
          p.closePath();
          arrowGraphics.fill(p);
          arrowGraphics.draw(p);
    }

    /**
     * A clue-square font set on the grid takes precedence over the applet-wide clue font.
     */
    private Font getClueSquareFont() {
        return (grid.clueSquareFont != null) ? grid.clueSquareFont
                : appletSettings.ClueFont;
    }

    /**
     * Always builds a new font from the grid font's name, or SansSerif when there is none, and the
     * style argument replaces the grid font's own style.
     */
    private Font deriveGridFont(int style, int size) {
        Font baseFont = grid.gridFont;
        String fontName = baseFont == null ? "SansSerif" : baseFont.getName();
        return new Font(fontName, style, size);
    }

}
