/*
 * Lays out a puzzle grid on a host AWT component, paints it, and turns mouse and key input into
 * edits, cursor moves and clue selection on the shared Grid. The create method fixes the cell
 * size, then builds one CellComponent per cell, or a single row for a keyword. Four border passes
 * then add line widths to each component's insets and collect strips outside the cell area, and
 * only after that are the component bounds shrunk by their insets. paintGrid draws cells, side
 * numbers, word-search arcs and then borders, shifted by the outer strip widths. Input goes
 * through Squares or componentsByCell to the Grid, which holds the cursor cell, the selected word
 * and the answers.
 */
package com.cc.gui;

import com.cc.clue.Clue;
import com.cc.clue.ClueBlock;
import com.cc.clue.HtmlSnippet;
import com.cc.domain.AppletSettings;
import com.cc.event.PuzzleObserver;
import com.cc.event.PuzzleSubject;
import com.cc.grid.Cell;
import com.cc.grid.Grid;
import com.cc.grid.GridEvent;
import com.cc.grid.GridUtils;
import com.cc.grid.Word;
import com.cc.standalone.BorderSizes;
import com.cc.standalone.GraphicsUtils;
import com.cc.standalone.InsetsF;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.swing.UIManager;

/**
 * Serves as mouse listener for the host component and, in word-search grids, as motion listener
 * and grid observer, so that dragging builds a selection and puzzle actions trigger repaints.
 */
public class PuzzleGridPanel
        implements MouseListener, MouseMotionListener, PuzzleObserver {
    /**
     * Host component that gets the listeners and repaint requests, and that is handed to each
     * side-number label.
     */
    Component component;

    /**
     * Array for all squares in puzzle (created in init)
     */
    public CellComponent[][] Squares;

    /**
     * When true, paintGrid applies the printing setup on top of the normal grid rendering setup.
     */
    public boolean isPrinting = false;

    /**
     * Full pixel extent of the laid-out grid, set by the init methods; getPreferredSize adds one
     * before truncating.
     */
    public float GridHeight, GridWidth;

    public final Grid grid;

    public final GridUtils gridUtils;

    /**
     * When on, typed input is appended to the cursor cell's answer instead of replacing it, and
     * the cursor stays in that cell.
     */
    private boolean multiLetterMode = false;

    /**
     * Supplies the selected clue and its next and previous clues for Tab, Enter and shift-arrow
     * navigation.
     */
    protected ClueBlock clueBlock;

    public AppletSettings appletSettings;

    /**
     * Size threshold in cells, below which calculateCellSizeThatFits reserves one extra cell of
     * margin on each side.
     */
    private static final int LOW_CELLS = 8;

    /**
     * Links each Cell to its component; a spanning cell has a single entry, which the border
     * passes, painting, arcs and Squares lookups all reuse.
     */
    private Hashtable<Cell, CellComponent> componentsByCell = new Hashtable<Cell, CellComponent>();

    /**
     * Outer edge strips and corner patches found during layout, painted after the per-cell inset
     * bars.
     */
    private List<Rectangle2D.Float> borders = new ArrayList<Rectangle2D.Float>();
    private float cellSize;
    /**
     * Base line width, taken from GraphicsUtils.scale at construction; thick outer borders use
     * twice this value.
     */
    private float linew;

    /**
     * Fits the grid into targetSize, using linew as it stands at the time of the call. Example:
     * 300x300 target, thick border, linew 1, a 5x5 grid with no side numbers or keyword: 298
     * pixels each way and 5 cells, raised to 7 because 5 is below 8, so the result is 298/7 ≈
     * 42.57.
     */
    public float calculateCellSizeThatFits(Dimension targetSize, boolean addKeyWord) {
        float width = targetSize.width - (grid.thickBorder ? 2 * linew : 0);
        float height = targetSize.height - (grid.thickBorder ? 2 * linew : 0);
        float wCells = grid.width + (grid.NumberedSides ? 1 : 0);
        // The keyword adds two rows only when the caller asks for it and the grid actually has a
        // keyword.
        float hCells = grid.height + (grid.NumberedSides ? 1 : 0) + (addKeyWord && grid.getKeyword() != null ? 2 : 0);
        // small grids get an extra cell of margin on each side
        if (Math.max(wCells, hCells) < LOW_CELLS) {
            wCells += 2;
            hCells += 2;
        }
        // The smaller ratio is the limiting one, so the grid fits in both directions.
        return Math.min(width / wCells, height / hCells);
    }

    public float getCellSize() {
        return cellSize;
    }

    /**
     * Pixel size for a given cell size, with no keyword rows and no small-grid margin. Example:
     * 5x5 grid, cellSize 40, thick border, linew 1 gives 2 + 200 = 202 in each direction,
     * truncated to int.
     */
    public Dimension calculateArea(float cellSize) {
        float width = grid.thickBorder ? 2 * linew : 0;
        float height = grid.thickBorder ? 2 * linew : 0;
        width += (grid.width + (grid.NumberedSides ? 1 : 0)) * cellSize;
        height += (grid.height + (grid.NumberedSides ? 1 : 0)) * cellSize;
        return new Dimension((int) width, (int) height);
    }

    /**
     * Only create calls this constructor, so every panel is built and laid out in one step.
     */
    private PuzzleGridPanel(Component component, Grid data, ClueBlock clueBlock,
                            AppletSettings appletSettings, boolean keywordMode, boolean ghost, float cellSize) {
        this.grid = data;
        this.cellSize = cellSize;
        this.component = component;
        gridUtils = new GridUtils(grid);
        this.clueBlock = clueBlock;
        this.appletSettings = appletSettings;
        this.keywordMode = keywordMode;
        // Read after create may have reset the scale, so line widths match the scale chosen for
        // this panel.
        linew = GraphicsUtils.scale;
    }

    /**
     * Create an array for all cells in a puzzle and prepare it for drawing.
     */
    public static PuzzleGridPanel create(Component component, final Grid data, ClueBlock clueBlock,
                                         AppletSettings appletSettings, boolean keywordMode, boolean ghost, float cellSize) {
        // A non-ghost panel recomputes the scale, which is read statically through
        // GraphicsUtils.scale and so shared, and snaps the cell size to whole pixels. A ghost
        // panel keeps the caller's size and gets no listeners.
        if (!ghost) {
            GraphicsUtils.setScale(GraphicsUtils.calculateOptimalScale());
            cellSize = GraphicsUtils.adjustCellSizeForIntegerPixels(cellSize);
        }
        final PuzzleGridPanel panel = new PuzzleGridPanel(component, data, clueBlock,
                appletSettings, keywordMode, ghost, cellSize);
        if (keywordMode) {
            panel.initKeywordCellComponents();
        } else {
            panel.initCellComponents();
        }
        if (!ghost) {
            component.addMouseListener(panel);

            // Motion events and grid notifications are only needed for word search, where a drag
            // draws a cursor word and puzzle actions need a repaint.
            if (data.wordSearch) {
                component.addMouseMotionListener(panel);
                data.addObserver(panel);
            }
        }
        return panel;
    }

    public boolean keywordMode;

    public Dimension getPreferredSize() {
        return new Dimension((int) (GridWidth + 1), (int) (GridHeight + 1));
    }

    /**
     * Only a puzzle action event causes a repaint; all other notifications are ignored here.
     */
    public void update(PuzzleSubject subject, Object arg) {
        if (arg instanceof GridEvent && ((GridEvent) arg).eventType == GridEvent.PUZZLE_ACTION_CALLED) {
            component.repaint();
        }

    }

    /**
     * Puts the keyword letters in one row starting at (1,1). The step is cellSize plus linew, or
     * 3*linew after a separator. Example: cellSize 30, linew 1, four cells with a separator after
     * the second: x = 1, 32, 65, 96, giving GridWidth 127 and GridHeight 32.
     */
    private void initKeywordCellComponents() {
        Word key = grid.getKeyword();
        Squares = new CellComponent[1][key.getCells().size()];
        final List<Cell> cells = key.getCells();
        final Rectangle2D.Float bounds = new Rectangle2D.Float(1, 1, cellSize, cellSize);
        for (int j = 0; j < cells.size(); j++) {
            Cell cellObj = cells.get(j);
            CellComponent cell = CellComponent.create(this, cellObj,
                    appletSettings, grid, clueBlock, keywordMode, cellSize);
            cell.setBounds(bounds);
            bounds.x += bounds.width + (key.hasSeparatorAfterCell(j) ? 3 * linew : linew);
            Squares[0][j] = cell;
            componentsByCell.put(cellObj, cell);
        }
        GridWidth = bounds.x;
        GridHeight = bounds.height + 2;
    }

    /**
     * Side-number labels, including the empty corner label; they are painted after the cells and
     * before the borders.
     */
    public Vector<HtmlSnippetLabel2> numbers = new Vector<HtmlSnippetLabel2>();

    /**
     * Widest outer strip on each side; these strips lie outside the cell area and are added to the
     * grid size.
     */
    private InsetsF extraBorders = new InsetsF(0, 0, 0, 0);

    /**
     * The order is required here. Side numbers take row 0 and column 0, so the cells move by one
     * cellSize. The four border passes read the unshrunk component bounds to place their strips,
     * so the loop that subtracts insets from the bounds must come after all of them.
     */
    private void initCellComponents() {
        float xOffset = 0;
        float yOffset = 0;

        if (grid.NumberedSides) {

            // Empty label for the corner where the numbered row and column meet.
            createLabelForSideNumber("", 0, 0);

            for (int i = 0; i < grid.topSideNumbers.length; i++) {
                HtmlSnippetLabel2 l = createLabelForSideNumber(grid.topSideNumbers[i], i + 1, 0);
                l.setHorizontalAlign(HtmlSnippetLabel2.CENTER);
            }
            for (int i = 0; i < grid.leftSideNumbers.length; i++) {
                HtmlSnippetLabel2 l = createLabelForSideNumber(grid.leftSideNumbers[i], 0, i + 1);
                l.setHorizontalAlign(HtmlSnippetLabel2.RIGHT);
            }
            xOffset = yOffset = cellSize;
        }

        createComponentsForCells(xOffset, yOffset);
        calculateLeftBorders();

        calculateTopBorders();

        calculateRightBorders();
        calculateBottomBorders();


        // Shrinks each component by its accumulated insets, so the lines take up space between
        // cells and paintBorders can draw them just outside the new bounds. Example: a 40-wide
        // cell with left inset 2 and right inset 0 moves 2 to the right and becomes 38 wide.
        for (int x = 0; x < grid.width; x++) {
            for (int y = 0; y < grid.height; y++) {
                Cell c = grid.getCell(x, y, true);
                if (c != null) {
                    CellComponent component = componentsByCell.get(c);
                    Rectangle2D.Float b = component.getBounds();
                    InsetsF i = component.borders;
                    b.setRect(b.x + i.left, b.y + i.top, b.width - i.left - i.right,
                            b.height - i.top - i.bottom);
                    component.setBounds(b);
                }
            }
        }

        // The outer strips collected in extraBorders lie outside the cell area. They are added to
        // the size here, and paintGrid shifts the drawing by the left and top strips to match.
        GridWidth = (int) (grid.width * cellSize) + extraBorders.left + extraBorders.right + xOffset;
        // Only the cell product is truncated; the strip widths and the side-number offset stay
        // fractional.
        GridHeight = (int) (grid.height * cellSize) + extraBorders.top + extraBorders.bottom + yOffset;
    }

    /**
     * Adds each real cell's left-line share to its own left inset. When there is no cell at all to
     * the left, the outer share becomes a strip outside the cell and widens extraBorders.left.
     * Otherwise the share goes to that neighbour's right inset, even when the neighbour is out of
     * bounds.
     */
    private void calculateLeftBorders() {
        for (int x = 0; x < grid.width; x++) {
            for (int y = 0; y < grid.height; y++) {
                Cell cell = grid.getCell(x, y, true);
                if (cell == null || cell.isOutOfBounds()) {
                    continue;
                }
                final Cell neighbour = gridUtils.getAnyCellLeft(cell);
                final BorderSizes b = calculateLeftBorders(cell);
                final CellComponent c = componentsByCell.get(cell);
                c.borders.left = c.borders.left + b.borderSize;

                if (neighbour == null) {
                    extraBorders.left = Math.max(extraBorders.left, b.neighbourBorderSize);
                    float delta = 0;
                    if (grid.thickBorder) {
                        // The outer strip is widened by a hundredth of a line width so it overlaps
                        // the fill next to it.
                        delta = linew / 100;
                    }

                    borders.add(new Rectangle2D.Float(c.getBounds().x - b.neighbourBorderSize, c.getBounds().y,
                            b.neighbourBorderSize + delta, c.getBounds().height));
                } else {
                    componentsByCell.get(neighbour).borders.right += b.neighbourBorderSize;
                }
            }
        }
    }

    /**
     * Returns the line width charged to this cell and the width charged to the side beyond its
     * left edge. With linew 1: a barred cell on the edge of a thick-bordered grid gives 3 and 2;
     * an unbarred interior cell gives 1 and 0, or 0 and 0 when lines are hidden.
     */
    private BorderSizes calculateLeftBorders(Cell cell) {
        Cell neighbour = gridUtils.getAnyCellLeft(cell);
        float borderSize = cell.leftBar ? linew : 0;
        float neighbourBorderSize = cell.leftBar ? linew : 0;
        if (neighbour == null || neighbour.isOutOfBounds()) {
            borderSize += (grid.thickBorder ? 2 * linew : linew);
            neighbourBorderSize += grid.thickBorder ? linew : 0;
        } else {
            borderSize += (grid.hideLines ? 0 : linew);
        }
        return new BorderSizes(borderSize, neighbourBorderSize);
    }

    /**
     * An interior cell contributes nothing here, because the left pass of the cell to its right
     * already counted the shared line. At the edge the result is 1 and 2 with a thick border and
     * linew 1, and 0 and 1 without.
     */
    private BorderSizes calculateRightBorders(Cell cell) {
        Cell neighbour = gridUtils.getAnyCellRight(cell);
        float borderSize = 0;
        float neighbourBorderSize = 0;
        if (neighbour == null || neighbour.isOutOfBounds()) {
            borderSize += grid.thickBorder ? linew : 0;
            neighbourBorderSize += grid.thickBorder ? 2 * linew : linew;
        }
        return new BorderSizes(borderSize, neighbourBorderSize);

    }

    /**
     * Right-hand pass, the mirror of the left pass, creating outer strips where no cell lies to
     * the right.
     */
    private void calculateRightBorders() {
        for (int x = 0; x < grid.width; x++) {
            for (int y = 0; y < grid.height; y++) {
                Cell cell = grid.getCell(x, y, true);
                if (cell == null || cell.isOutOfBounds()) {
                    continue;
                }
                Cell neighbour = gridUtils.getAnyCellRight(cell);
                BorderSizes b = calculateRightBorders(cell);
                CellComponent c = componentsByCell.get(cell);
                c.borders.right = c.borders.right + b.borderSize;
                if (neighbour == null) {
                    extraBorders.right = Math.max(extraBorders.right, b.neighbourBorderSize);
                    float delta = 0;
                    if (grid.thickBorder) {
                        delta = linew / 100;
                    }
                    borders.add(new Rectangle2D.Float(c.getBounds().x + c.getBounds().width, c.getBounds().y,
                            b.neighbourBorderSize + delta, c.getBounds().height));

                } else {
                    CellComponent nc = componentsByCell.get(neighbour);
                    // A neighbour taller than one row is reached from several cells on its left,
                    // so the maximum is kept instead of one addition per row.
                    if (neighbour.spanHeight > 1) {
                        nc.borders.left = Math.max(nc.borders.left, b.neighbourBorderSize);
                    } else {
                        nc.borders.left += b.neighbourBorderSize;
                    }

                }
            }
        }

    }

    /**
     * Top pass, the same as the left pass but using topBar and the cell above. It also adds corner
     * patches so the outer strips join.
     */
    private void calculateTopBorders() {
        for (int x = 0; x < grid.width; x++) {
            for (int y = 0; y < grid.height; y++) {
                Cell cell = grid.getCell(x, y, true);
                if (cell == null || cell.isOutOfBounds()) {
                    continue;
                }

                float borderSize = cell.topBar ? linew : 0;
                float neighbourBorderSize = cell.topBar ? linew : 0;

                Cell neighbour = gridUtils.getAnyCellAbove(cell);
                if (neighbour == null || neighbour.isOutOfBounds()) {

                    borderSize += (grid.thickBorder ? 2 * linew : linew);
                    neighbourBorderSize += grid.thickBorder ? linew : 0;
                } else {
                    borderSize += (grid.hideLines ? 0 : linew);
                }


                CellComponent c = componentsByCell.get(cell);
                c.borders.top = c.borders.top + borderSize;
                if (neighbour == null) {
                    extraBorders.top = Math.max(extraBorders.top, neighbourBorderSize);
                    borders.add(new Rectangle2D.Float(c.getBounds().x, c.getBounds().y - neighbourBorderSize,
                            c.getBounds().width, neighbourBorderSize));

                } else {
                    CellComponent nc = componentsByCell.get(neighbour);
                    // A neighbour wider than one column is reached from several cells below it, so
                    // the maximum is kept instead of a sum.
                    if (neighbour.spanWidth > 1) {
                        nc.borders.bottom = Math.max(nc.borders.bottom, neighbourBorderSize);
                    } else {
                        nc.borders.bottom += neighbourBorderSize;
                    }

                }

                // Wherever the cell gives a share to its left side, whether at a thick outer edge
                // or because of a left bar, a patch of that width and of the top share's height
                // fills the corner above and to the left.
                final float patchBorderF = calculateLeftBorders(cell).neighbourBorderSize;
                if (patchBorderF > 0) {
                    borders.add(new Rectangle2D.Float(c.getBounds().x - patchBorderF, c.getBounds().y - neighbourBorderSize,
                            patchBorderF, neighbourBorderSize));

                }
                // Same corner fill above the right edge, using the share the right pass gives to
                // the far side.
                final float rightBorderF = calculateRightBorders(cell).neighbourBorderSize;
                if (rightBorderF > 0) {
                    borders.add(new Rectangle2D.Float(c.getBounds().x + c.getBounds().width, c.getBounds().y - neighbourBorderSize,
                            rightBorderF, neighbourBorderSize));
                }
            }
        }

    }

    /**
     * Bottom pass, the mirror of the top pass. Only a cell with no letter cell below it produces a
     * non-zero share, so interior neighbours get 0 added to their top inset.
     */
    private void calculateBottomBorders() {
        for (int x = 0; x < grid.width; x++) {
            for (int y = 0; y < grid.height; y++) {
                Cell cell = grid.getCell(x, y, true);
                if (cell == null || cell.isOutOfBounds()) {
                    continue;
                }

                float borderSize = 0;
                float neighbourBorderSize = 0;

                final Cell neighbour = gridUtils.getAnyCellBelow(cell);
                if (neighbour == null || neighbour.isOutOfBounds()) {
                    borderSize += (grid.thickBorder ? linew : 0);
                    neighbourBorderSize += (grid.thickBorder ? 2 * linew : linew);
                }

                CellComponent c = componentsByCell.get(cell);
                c.borders.bottom = c.borders.bottom + borderSize;
                if (neighbour == null) {
                    extraBorders.bottom = Math.max(extraBorders.bottom, neighbourBorderSize);

                    borders.add(new Rectangle2D.Float(c.getBounds().x, c.getBounds().y + c.getBounds().height,
                            c.getBounds().width, neighbourBorderSize));

                } else {
                    CellComponent componentObj = componentsByCell.get(neighbour);
                    componentObj.borders.top += neighbourBorderSize;
                }

                // Corner patches below the cell, with the same widths as in the top pass and the
                // height of the bottom share.
                final float patchBorderF = calculateLeftBorders(cell).neighbourBorderSize;
                if (patchBorderF > 0) {
                    borders.add(new Rectangle2D.Float(c.getBounds().x - patchBorderF, c.getBounds().y + c.getBounds().height,
                            patchBorderF, neighbourBorderSize));

                }
                final float rightBorderF = calculateRightBorders(cell).neighbourBorderSize;
                if (rightBorderF > 0) {
                    borders.add(new Rectangle2D.Float(c.getBounds().x + c.getBounds().width, c.getBounds().y + c.getBounds().height,
                            rightBorderF, neighbourBorderSize));
                }
            }
        }
    }

    /**
     * Builds the components in x-then-y order. A position covered by a spanning cell reuses the
     * covering cell's component, which the lookup finds only if that cell's own position came
     * earlier in the loop.
     */
    private void createComponentsForCells(float xOffset, float yOffset) {
        Squares = new CellComponent[grid.width][grid.height];
        // Create array of cells
        for (int x = 0; x < grid.width; x++) {
            for (int y = 0; y < grid.height; y++) {
                Cell cell = grid.getCell(x, y, true);
                if (cell == null) {
                    Squares[x][y] = componentsByCell.get(grid.getCell(x, y, false));
                    continue;
                }
                // Each component is enlarged by a hundredth of the scale on every side so
                // neighbours overlap slightly. Example: cellSize 40, scale 1, x = 2, no offset:
                // xPos 79.99, width 40.02.
                float delta = GraphicsUtils.scale / 100;
                float xPos = xOffset + x * cellSize
                        - delta;
                float yPos = yOffset + y * cellSize
                        - delta;
                float width = cellSize * cell.getSpanWidth() + delta * 2;
                float height = cellSize * cell.getSpanHeight() + delta * 2;

                Squares[x][y] = CellComponent.create(this, cell, appletSettings, grid, clueBlock, keywordMode, cellSize);
                Squares[x][y].setBounds(new Rectangle2D.Float(xPos, yPos, width, height));
                componentsByCell.put(cell, Squares[x][y]);
            }
        }
    }

    /**
     * Font size is (cellSize - 2) * 8 / 15, so a 32-pixel cell gives 16. The font family and style
     * come from gridFont, or SansSerif plain when no grid font is set. The label at column 0 is
     * right-aligned and moved 3 to the left; the others are centred and moved 6 down. Callers may
     * change the alignment afterwards.
     */
    private HtmlSnippetLabel2 createLabelForSideNumber(String number, int x, int y) {
        HtmlSnippet snippet = new HtmlSnippet(number);
        int intCellSize = (int) cellSize;
        int fontSize = (int) ((cellSize - 2) * 8 / 15);
        Font sideNumberFont = new Font(grid.gridFont == null ? "SansSerif" : grid.gridFont.getName(), grid.gridFont == null ? Font.PLAIN : grid.gridFont.getStyle(), fontSize);
        HtmlSnippetLabel2 label = new HtmlSnippetLabel2(
                snippet, sideNumberFont, intCellSize, false, component);
        // The text colour comes from the look-and-feel label colour, not from the grid colours.
        label.setForeground(UIManager.getColor("Label.foreground"));

        float xPos = x * cellSize;
        float yPos = y * cellSize;
        // The label whose coordinate equals the number of left side numbers gets an extra scale
        // unit of width or height.
        final float width = grid.leftSideNumbers.length == x ? cellSize + GraphicsUtils.scale : cellSize;
        final float height = grid.leftSideNumbers.length == y ? cellSize + GraphicsUtils.scale : cellSize;
        label.setBounds(xPos, yPos, width, height);
        if (x == 0) {
            label.setHorizontalAlign(HtmlSnippetLabel2.RIGHT);
            label.setShift(new Point(-3, 0));
        } else {
            label.setShift(new Point(0, 6));
            label.setHorizontalAlign(HtmlSnippetLabel2.CENTER);
        }
        numbers.addElement(label);
        return label;
    }

    /**
     * Paints cells first and borders last, so the lines cover any cell fill that overlaps them.
     * The translation by the left and top strip widths matches the extra space reserved in
     * GridWidth and GridHeight.
     */
    public void paintGrid(Graphics2D g2d) {
        GraphicsUtils.configureForGridRendering(g2d);

        if (isPrinting) {
            GraphicsUtils.configureForPrinting(g2d);
        }

        g2d.translate(extraBorders.left, extraBorders.top);

        // main loop to paint all cells; a keyword row holds its own cells, not the grid's places
        for (int x = 0; x < Squares.length; x++) {
            for (int y = 0; y < Squares[x].length; y++) {
                // In keyword mode Squares is a single 1xN row, so the cell is taken from the
                // component and not looked up by grid coordinates.
                Cell cell = keywordMode ? Squares[x][y].cell : grid.getCell(x, y, true);
                if (cell == null) {
                    continue;// position is covered by a cell with spans
                }
                Rectangle2D.Float bounds = Squares[x][y].getBounds();
                Squares[x][y].paint(g2d, bounds.x, bounds.y, bounds.width, bounds.height);
            }
        }

        // A keyword row has no side numbers, word arcs or border insets to paint.
        if (keywordMode) {
            return;
        }
        Enumeration<HtmlSnippetLabel2> e = numbers.elements();
        while (e.hasMoreElements()) {
            HtmlSnippetLabel2 l = e.nextElement();
            Rectangle2D.Float bounds = l.getBounds();
            l.paint(g2d, bounds.x, bounds.y, bounds.width, bounds.height);
        }

        if (grid.wordSearch) {
            for (int i = 0; i < grid.getWords().size(); i++) {
                paintWord(g2d, grid.getWords().get(i));
            }
            // The cursor word, the drag still in progress, is drawn after the saved words.
            paintWord(g2d, grid.cursorWord);
        }

        paintBorders(g2d);


    }

    /**
     * Draws each inset as a bar that runs the full outer width or height of the cell, so the
     * corners are filled. Example: bounds x 42, width 38, insets left 2, right 0, top 2: the top
     * bar starts at x 40, is 40 wide and 2 high. The outer strips come next, then the dotted
     * separators over them.
     */
    private void paintBorders(Graphics2D g2d) {
        g2d.setColor(grid.gridLineColor);

        for (int x = 0; x < grid.width; x++) {
            for (int y = 0; y < grid.height; y++) {
                Cell c = grid.getCell(x, y, true);
                if (c == null) {
                    continue;
                }
                CellComponent cc = componentsByCell.get(c);
                Rectangle2D.Float bounds = cc.getBounds();
                InsetsF cellInsets = cc.borders;

                float x1 = bounds.x - cellInsets.left;
                float width = bounds.width + cellInsets.left + cellInsets.right;
                if (cellInsets.top > 0) {
                    GraphicsUtils.fillRect(g2d, x1, bounds.y - cellInsets.top,
                            width, cellInsets.top);
                }

                if (cellInsets.bottom > 0) {
                    GraphicsUtils.fillRect(g2d, x1, bounds.y + bounds.height,
                            width, cellInsets.bottom);
                }

                float y1 = bounds.y - cellInsets.top;
                float h = bounds.height + cellInsets.top + cellInsets.bottom;
                if (cellInsets.left > 0) {
                    GraphicsUtils.fillRect(g2d, bounds.x - cellInsets.left, y1,
                            cellInsets.left, h);
                }

                if (cellInsets.right > 0) {
                    GraphicsUtils.fillRect(g2d, bounds.x + bounds.width, y1,
                            cellInsets.right, h);
                }
            }
        }


        for (int i = 0; i < borders.size(); i++) {
            Rectangle2D.Float r = borders.get(i);
            GraphicsUtils.fillRect(g2d, r.x, r.y, r.width, r.height);
        }

        paintDottedCollocationSeparators(g2d);
    }

    /**
     * For barred cells, paints over the bar area and one linew beyond it with the cell background,
     * then draws dots, but only when collocation bars use the dotted style.
     */
    private void paintDottedCollocationSeparators(Graphics2D g2d) {
        if (!usesDottedCollocationSeparators()) {
            return;
        }

        for (int x = 0; x < grid.width; x++) {
            for (int y = 0; y < grid.height; y++) {
                Cell cell = grid.getCell(x, y, true);
                if (cell == null) {
                    continue;
                }

                CellComponent component = componentsByCell.get(cell);
                Rectangle2D.Float bounds = component.getBounds();
                InsetsF insets = component.borders;

                if (cell.leftBar) {
                    paintDottedSeparator(g2d, cell,
                            bounds.x - insets.left - linew, bounds.y - insets.top,
                            insets.left + linew, bounds.height + insets.top + insets.bottom,
                            true);
                }

                if (cell.topBar) {
                    paintDottedSeparator(g2d, cell,
                            bounds.x - insets.left, bounds.y - insets.top - linew,
                            bounds.width + insets.left + insets.right, insets.top + linew,
                            false);
                }
            }
        }
    }

    private boolean usesDottedCollocationSeparators() {
        return grid.isBarsInCollocations()
                && "dotted".equalsIgnoreCase(grid.getCollocationSeparatorStyle().trim());
    }

    /**
     * Dots are at least one pixel, spaced three dot sizes apart, start one dot size into the area,
     * and the last one is cut to fit. Example: vertical, height 20, dotSize 1: dots at offsets 1,
     * 4, 7, 10, 13, 16 and 19. The previous colour is restored at the end.
     */
    private void paintDottedSeparator(Graphics2D g2d, Cell cell,
                                      float x, float y, float width, float height,
                                      boolean vertical) {
        Color previousColor = g2d.getColor();
        float dotSize = Math.max(1, linew);
        float gap = dotSize * 2;

        g2d.setColor(cellBackground(cell));
        GraphicsUtils.fillRect(g2d, x, y, width, height);

        g2d.setColor(grid.gridLineColor);
        if (vertical) {
            float dotX = x + (width - dotSize) / 2;
            for (float dotY = y + dotSize; dotY < y + height; dotY += dotSize + gap) {
                GraphicsUtils.fillRect(g2d, dotX, dotY, dotSize,
                        Math.min(dotSize, y + height - dotY));
            }
        } else {
            float dotY = y + (height - dotSize) / 2;
            for (float dotX = x + dotSize; dotX < x + width; dotX += dotSize + gap) {
                GraphicsUtils.fillRect(g2d, dotX, dotY,
                        Math.min(dotSize, x + width - dotX), dotSize);
            }
        }

        g2d.setColor(previousColor);
    }

    private Color cellBackground(Cell cell) {
        if (cell.BackCol != null) {
            return cell.BackCol;
        }
        return grid.background;
    }

    /**
     * Hidden words and words with no start cell are skipped. A word the user circled is drawn in
     * WrongColor when wrong answers are shown; otherwise the selected-cells colour is used.
     */
    private void paintWord(Graphics2D g, Word word) {
        if (word.isHidden()) {
            return;
        }

        g.setColor(word.isUserCircled() && grid.showWrong ? grid.WrongColor
                : grid.selectedCellsColor);
        Cell start = word.getStartAt();
        Cell end = word.getEndOn();

        if (start == null) {
            return;
        }
        Point2D.Float p1 = getCenter(componentsByCell.get(start));
        Point2D.Float p2 = getCenter(componentsByCell.get(end));

        paintArc(g, p1, p2);
    }

    /**
     * Draws a capsule shape: half-circles of diameter d around both end cells, joined by two
     * parallel lines. The angle depends on the direction in screen coordinates: right 90, left
     * -90, down 0, up 180, down-right 45, up-right 135, down-left -45, up-left -135. With cellSize
     * 40 and scale 1, d is 36. The caller's stroke is restored at the end.
     */
    private void paintArc(Graphics2D g2d, Point2D.Float p1, Point2D.Float p2) {
        GraphicsUtils.configureForCurves(g2d);
        float scale = GraphicsUtils.scale;
        Stroke s = g2d.getStroke();
        g2d.setStroke(new BasicStroke(2 * scale, BasicStroke.CAP_ROUND,
                BasicStroke.JOIN_ROUND));

        int angle;
        float signX = Math.signum(p2.x - p1.x);
        float signY = Math.signum(p2.y - p1.y);


        float d = cellSize - 4 * scale;
        if (signY == 0) {
            angle = (int) (90 * signX);
        } else {
            if (signX == 0) {
                angle = (int) (90 - 90 * signY);
            } else {
                angle = (int) (signX * (signY < 0 ? 135 : 45));
            }
        }
        // AWT arc angles run counter-clockwise from three o'clock, so the start circle sweeps +180
        // and the end circle -180, which gives the two opposite outer halves.
        GraphicsUtils.drawArc(g2d, p1.x - d / 2, (p1.y - d / 2), d, d, angle, 180);
        GraphicsUtils.drawArc(g2d, p2.x - d / 2, (p2.y - d / 2), d, d, angle, -180);


        // (vx, vy) is half of d, at right angles to the word's direction; for a horizontal word
        // (angle 90) it is (0, d/2), which puts the lines above and below the centres.
        double a = angle * Math.PI / 180;
        float vx = (float) (-Math.cos(a) * d / 2);
        float vy = (float) (Math.sin(a) * d / 2);


        GraphicsUtils.drawLine(g2d, p1.x + vx, p1.y + vy, p2.x + vx, p2.y + vy);
        GraphicsUtils.drawLine(g2d, p1.x - vx, p1.y - vy, p2.x - vx, p2.y - vy);
        g2d.setStroke(s);


    }

    /**
     * The centre of the full outer box, insets included, so arcs line up with the grid pitch even
     * when the line widths around a cell differ.
     */
    private Point2D.Float getCenter(CellComponent cellComponent) {
        Rectangle2D.Float bounds = cellComponent.getBounds();
        InsetsF insets = cellComponent.borders;
        float x = bounds.x - insets.left;
        float y = bounds.y - insets.top;
        float w = bounds.width + insets.left + insets.right;
        float h = bounds.height + insets.top + insets.bottom;
        return new Point2D.Float(w / 2 + x, h / 2 + y);
    }

    public void mouseClicked(MouseEvent e) {

    }

    /**
     * Every pressed component gets the press in its own coordinates; only letter cells then go on
     * to cursor and word selection.
     */
    public void mousePressed(MouseEvent e) {
        CellComponent componentObj = componentByEvent(e);
        if (componentObj != null) {
            Point point = e.getPoint();
            componentObj.mousePressed(componentObj
                    .toLocalCoordinates(new Point2D.Float(point.x,
                            point.y)));
            if (componentObj.cell.isPlaceForLetter()) {
                onMouseClicked(componentObj);
            }
        }
    }

    /**
     * At the end of a word-search drag, the cursor word is copied, the drag anchors and the cursor
     * word are cleared, and the copy goes to the grid to reveal or circle before completion is
     * checked. Other releases go to onMouseUp.
     */
    public void mouseReleased(MouseEvent e) {

        if (grid.wordSearch && startDragged != null) {

            Word newWord = grid.cursorWord.copy();
            startDragged = null;
            endDragged = null;
            grid.clearCursorWord();
            grid.unhideCorrectWordOrAddUserCircled(newWord);
            grid.checkCompletion();

        } else if (componentByEvent(e) != null) {
            onMouseUp(componentByEvent(e));
        }

    }

    public void mouseEntered(MouseEvent e) {

    }

    public void mouseExited(MouseEvent e) {

    }

    public void mouseDragged(MouseEvent e) {
        if (componentByEvent(e) != null) {
            onMouseDragged(componentByEvent(e));
        }

    }

    public void mouseMoved(MouseEvent e) {

    }

    /**
     * Drag anchor and last cell reached; both are reset when a word-search drag is released.
     */
    CellComponent startDragged = null, endDragged = null;

    /**
     * Clicking a cell that is already selected changes the selected word among those through the
     * cell; any other cell becomes the cursor cell. Multi-letter mode is always turned off.
     */
    public void onMouseClicked(CellComponent cellComponent) {
        setMultiLetterMode(false);
        if (cellComponent.cell.isSelected()) {
            grid.changeSelectedWord(grid.findWordsByCell(cellComponent.cell), false);
        } else {
            grid.setCursorOwner(cellComponent.cell);
        }
    }

    /**
     * The first drag event fixes the start cell. Repeated events over the same cell are ignored,
     * so the cursor word changes only when the pointer reaches a new cell.
     */
    public void onMouseDragged(CellComponent component) {
        if (startDragged == null) {
            startDragged = component;
        }

        if (component == endDragged) {
            return;
        }

        endDragged = component;
        Point start = grid.getCellPosition(startDragged.cell);
        Point end = grid.getCellPosition(endDragged.cell);

        grid.updateCursorWord(start, end);
    }

    /**
     * Letters use 70% of the cell size and numbers 35%; a 40-pixel cell gives 28 and 14.
     */
    public int getLetterFontSize() {
        return (int) (cellSize * 0.7);
    }

    public int getNumberFontSize() {
        return (int) (cellSize * 0.35);
    }

    public void onKeyTyped(char c) {
        inputChar(c);
    }

    public void switchPencilMode(boolean isSelected) {
        grid.setPencilMode(isSelected);
    }

    /**
     * Returns true in every branch, the default one included. Down and right count as forward, up
     * and left as backward; holding shift keeps navigation inside the current direction.
     */
    public boolean onKeyPressed(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.VK_DOWN:
                setMultiLetterMode(false);
                moveCursorOrSelectAnotherClue(gridUtils.getLetterCellBelow(grid.getCursorOwner()), event.isShiftDown(), true);
                break;
            case KeyEvent.VK_RIGHT:
                setMultiLetterMode(false);
                moveCursorOrSelectAnotherClue(gridUtils.getLetterCellRight(grid.getCursorOwner()), event.isShiftDown(), true);
                break;
            case KeyEvent.VK_LEFT:
                setMultiLetterMode(false);
                moveCursorOrSelectAnotherClue(gridUtils.getLetterCellLeft(grid.getCursorOwner()), event.isShiftDown() , false);
                break;
            case KeyEvent.VK_UP:
                setMultiLetterMode(false);
                moveCursorOrSelectAnotherClue(gridUtils.getLetterCellAbove(grid.getCursorOwner()), event.isShiftDown(), false);
                break;

            // Does nothing when no clue is selected; with shift it goes to the previous clue.
            case KeyEvent.VK_TAB:
            case KeyEvent.VK_ENTER:
                setMultiLetterMode(false);
                if (clueBlock.getSelectedClue() != null) {
                    if (event.isShiftDown()) {
                        userSelectClue(clueBlock.previousClue(clueBlock.getSelectedClue()));
                    } else {
                        userSelectClue(clueBlock.nextClue(clueBlock.getSelectedClue()));
                    }
                }
                break;
            case KeyEvent.VK_BACK_SPACE:
                // In multi-letter mode, in Sudoku append mode or in Sudoku pencil mode, the last
                // character of the answer is removed and an empty answer stays empty. Otherwise
                // the cell is cleared and the cursor steps back within the selected word, if there
                // is a previous cell.
                if (getMultiLetterMode() || shouldUseSudokuAnswerAppend(grid.getCursorOwner()) || (grid.Sudoku && grid.isPencilMode())) {
                    String answer = grid.getCursorOwner().getAnswer();
                    if (answer.length() > 0) {
                        answer = answer.substring(0, answer.length() - 1);
                    }
                    grid.setAnswer(grid.getCursorOwner(), answer, grid.isPencilMode());
                } else {
                    SetCurLet('\0');
                    Cell previousCell = grid.getSelectedWord().getPrevious(grid.getPrevCursorOwner(), grid.getCursorOwner());
                    if (previousCell != null) {
                        grid.setCursorOwner(previousCell);
                    }
                }
                break;
            // Clears the cursor cell without moving the cursor.
            case KeyEvent.VK_DELETE:
            case KeyEvent.VK_SPACE:
                SetCurLet('\0');
                break;
            // Ctrl or Cmd with I, and the Insert key, switch multi-letter mode; both are ignored
            // for Sudoku.
            case KeyEvent.VK_I:
                if ((event.isControlDown() || event.isMetaDown()) && !grid.Sudoku) {
                    setMultiLetterMode(!getMultiLetterMode());
                }
                break;
            case KeyEvent.VK_INSERT:
                if (!grid.Sudoku) {
                    setMultiLetterMode(!getMultiLetterMode());
                }
                break;
            default:
                return true;
        }
        return true;
    }

    /**
     * With shift held, leaving the selected word, or having no cell to move to, jumps to the next
     * or previous clue instead. Without shift, the cursor moves if no clue is selected or the
     * target is in the selected word. If the target is in another word through the cursor cell,
     * that word is selected and the cursor moves only if the current cell already has an answer.
     * So on an empty cell, the first arrow press turns the direction and a second press moves.
     */
    private void moveCursorOrSelectAnotherClue(Cell position, boolean onlyCurrentDirection, boolean forward) {
        boolean moveCursor = false;
        if (onlyCurrentDirection) {
            Clue c = clueBlock.getSelectedClue();
            if ((position == null || !grid.getSelectedWord().belongs(position)) && c != null) {
                if (!forward) {
                    userSelectClue(clueBlock.previousClue(c));
                } else {
                    userSelectClue(clueBlock.nextClue(c));
                }
                return;
            }
        }
        if (position != null) {
            moveCursor = (clueBlock.getSelectedClue() == null || onlyCurrentDirection);
            moveCursor = moveCursor || grid.getSelectedWord().belongs(position);
            if (!moveCursor) {
                moveCursor = true;
                List<Word> words = grid.findWordsByCell(grid.getCursorOwner());
                for (int i = 0; i < words.size(); i++) {
                    if (words.get(i).belongs(position)) {
                        moveCursor = grid.getCursorOwner().getAnswer().length() > 0;
                        grid.changeSelectedWord(words, onlyCurrentDirection);
                        break;
                    }
                }
            }
        }
        // A null position never reaches this point with moveCursor set, so the cursor cell is
        // never set to null here.
        if (moveCursor) {
            grid.setCursorOwner(position);
        }
    }


    public Cell cellAt(MouseEvent e) {
        CellComponent cellComponent = componentByEvent(e);
        if (cellComponent != null) {
            return cellComponent.cell;
        } else {
            return null;
        }
    }

    /**
     * Ignored on the cursor cell, on clue cells and in word search. The larger displacement picks
     * the axis. Example: cursor at (3,2), release at (7,3): dx 4 is more than dy 1, so the left
     * and right neighbours are tried to find a horizontal word containing the cursor.
     */
    public void onMouseUp(CellComponent c) {
        if (grid.getCursorOwner() == c.cell || c.isClueInCell() || grid.wordSearch) {
            return;
        }

        Point eventPoint, CurPos;
        eventPoint = grid.getCellPosition(c.cell);
        CurPos = grid.getCellPosition(grid.getCursorOwner());
        if (Math.abs(eventPoint.x - CurPos.x) > Math.abs(eventPoint.y - CurPos.y)) {
            // horizontal
            if (trySelectClueWhichOwnTheCell(gridUtils.getAnyCellLeft(grid.getCursorOwner()))) {
                return;
            }
            if (trySelectClueWhichOwnTheCell(gridUtils
                    .getAnyCellRight(grid.getCursorOwner()))) {
                return;
            }
        } else {
            if (trySelectClueWhichOwnTheCell(gridUtils
                    .getAnyCellBelow(grid.getCursorOwner()))) {
                return;
            }
            if (trySelectClueWhichOwnTheCell(gridUtils
                    .getAnyCellAbove(grid.getCursorOwner()))) {
                return;
            }
        }

    }

    /**
     * Selects the first word through the neighbour that also contains the cursor cell, which is
     * the word running along that axis.
     */
    private boolean trySelectClueWhichOwnTheCell(Cell neighbour) {
        if (neighbour != null) {
            List<Word> words = grid.findWordsByCell(neighbour);
            for (int i = 0; i < words.size(); i++) {
                Word w = words.get(i);
                if (w.belongs(grid.getCursorOwner())) {
                    grid.selectWord(w);

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A null clue does nothing. Outside word search the cursor moves to the clue's first empty
     * cell.
     */
    private void userSelectClue(Clue clue) {
        if (clue != null) {
            clueBlock.selectClue(clue);
            grid.selectWord(clue.getWord());
            if (!grid.wordSearch) {
                grid.setCursorOwner(clue.getFirstEmpty());
            }
        }
    }

    /**
     * The character '\0' stands for clearing the cell.
     */
    private boolean SetCurLet(char c) {
        return SetCurLet(c == '\0' ? "" : String.valueOf(c));
    }

    /**
     * In multi-letter mode an empty value clears the whole answer and any other value is appended;
     * otherwise the value replaces the answer. Returns false only when there is no cursor cell.
     */
    private boolean SetCurLet(final String value) {
        Cell cursorOwner = grid.getCursorOwner();
        if (cursorOwner == null) {
            return false;
        }
        if (getMultiLetterMode()) {
            String answer = cursorOwner.getAnswer();
            if (value.length() == 0) {
                answer = "";
            } else {
                answer = answer + value;
            }

            grid.setAnswer(cursorOwner, answer, grid.isPencilMode());
        } else {
            grid.setAnswer(cursorOwner, value, grid.isPencilMode());
        }
        return true;
    }

    /**
     * Appending applies only to Sudoku outside pencil mode, when the alphabet has multi-letter
     * items or the cell's solution is longer than one character.
     */
    private boolean shouldUseSudokuAnswerAppend(Cell cell) {
        if (!grid.Sudoku || cell == null || grid.isPencilMode()) {
            return false;
        }
        return grid.hasMultiLetterAlphabetItems() || cell.solution != null && cell.solution.length() > 1;
    }

    private boolean sudokuAllowsEntry(String value) {
        return grid.canBeSudokuEntry(value);
    }

    /**
     * Cells with a hint never change. In pencil mode a one-character value toggles a candidate
     * when the alphabet has only single characters; otherwise it is appended, and the result must
     * pass the pencil check. In normal mode the appended answer is tried first, then the value
     * alone. Example: answer "1", typing "2": "12" is kept if allowed, otherwise "2" replaces it
     * if "2" is allowed.
     */
    private boolean setSudokuInput(String value, boolean wholeAlphabetEntry) {
        Cell cursorOwner = grid.getCursorOwner();
        if (cursorOwner == null || cursorOwner.hasHint) {
            return false;
        }

        value = grid.normalizeAlphabetEntry(value);
        if (grid.isPencilMode()) {
            String nextAnswer;
            if (grid.usesSingleCharacterAlphabet() && value.length() == 1) {
                nextAnswer = grid.toggleAlphabetCandidate(cursorOwner.getAnswer(), value);
            } else {
                nextAnswer = cursorOwner.getAnswer() + value;
            }
            if (!grid.isSudokuPencilValueAllowed(cursorOwner, nextAnswer, true)) {
                return false;
            }
            return grid.setAnswer(cursorOwner, nextAnswer, true);
        }

        String nextAnswer = value;
        if (!wholeAlphabetEntry && shouldUseSudokuAnswerAppend(cursorOwner)) {
            String appendedAnswer = cursorOwner.getAnswer() + value;
            if (sudokuAllowsEntry(appendedAnswer)) {
                nextAnswer = appendedAnswer;
            } else if (!sudokuAllowsEntry(value)) {
                return false;
            }
        }

        if (!sudokuAllowsEntry(nextAnswer)) {
            return false;
        }
        return grid.setAnswer(cursorOwner, nextAnswer, false);
    }

    /**
     * Linear search of the integer bounds in x-then-y order; returns the first component that
     * contains the point, or null. Positions covered by a spanning cell share a component, so that
     * component can be found from any of them.
     */
    private CellComponent componentByEvent(MouseEvent e) {
        for (int x = 0; x < Squares.length; x++) {
            for (int y = 0; y < Squares[x].length; y++) {
                if (Squares[x][y] != null) {
                    Rectangle bounds = Squares[x][y].getIntBounds();
                    if (bounds.contains(e.getPoint())) {
                        return Squares[x][y];
                    }
                }
            }
        }
        return null;
    }

    /**
     * A crossword reveals the selected word through the grid. Word search reveals the selected
     * clue, if any, and repaints directly.
     */
    public void revealWord() {
        if (!grid.wordSearch) {
            grid.getSelectedWord().reveal(grid);
        } else {
            Clue clue = clueBlock.getSelectedClue();
            if (clue != null) {
                clue.reveal();
            }
            component.repaint();
        }

    }

    public void revealLetter() {
        if (grid.getCursorOwner() != null) {
            grid.revealLetter(grid.getCursorOwner());

        }
    }

    public void showSolution() {
        grid.showSolution();
    }

    public void check() {
        grid.check();
    }

    /**
     * Goes back to the progress stored in the applet settings.
     */
    public void revert() {
        grid.revert(appletSettings.storedProgress);
    }

    /**
     * A single typed character always goes through the per-code-point path.
     */
    public void inputChar(char c) {
        inputString(String.valueOf(c), false);
    }

    /**
     * Text with more than one code point is entered as one token, for example a pasted
     * multi-letter alphabet item such as "AB"; inputChar would split it into "A" and "B".
     */
    public void inputString(final String text) {
        inputString(text, true);
    }

    private void inputString(final String text, boolean keepMultiLetterToken) {
        if (text == null || text.length() == 0) {
            return;
        }
        if (keepMultiLetterToken && text.codePointCount(0, text.length()) > 1) {
            inputToken(text, true);
            return;
        }
        // Moves by code point, so a surrogate pair stays one token.
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            inputToken(new String(Character.toChars(codePoint)), false);
            i += Character.charCount(codePoint);
        }
    }

    /**
     * Tokens are upper-cased with the root locale and filtered against the alphabet. On a cell
     * with a hint nothing is written, but the cursor still moves on as if a letter had been typed.
     * Cursor cells that take no letter are ignored.
     */
    private void inputToken(final String token, boolean wholeAlphabetEntry) {
        if (token == null || token.length() == 0) {
            return;
        }
        final String input = token.toUpperCase(Locale.ROOT);

        if (!belongsAlphabet(input)) {
            return;
        }
        final Cell cursorOwner = grid.getCursorOwner();
        if (cursorOwner != null && cursorOwner.isPlaceForLetter()) {
            // Recorded before the write, because the skip rule below depends on whether the cell
            // was empty before typing.
            final boolean wasEmpty = cursorOwner.getAnswer().length() == 0;
            if (!cursorOwner.hasHint) {
                if (grid.Sudoku) {
                    if (!setSudokuInput(input, wholeAlphabetEntry)) {
                        return;
                    }
                } else {
                    if (!SetCurLet(input)) {
                        return;
                    }
                }
            }

            // Appending modes and pencil mode keep the cursor in place so more characters can go
            // into the same cell.
            if (getMultiLetterMode() || shouldUseSudokuAnswerAppend(cursorOwner) || grid.isPencilMode()) {
                return;
            }
            Cell nextCell = grid.getSelectedWord().getNext(
                    grid.getPrevCursorOwner(), grid.getCursorOwner(),
                    grid.skipExistingLetters);
            // With skipExistingLetters on, typing into an empty cell moves the cursor only if the
            // next cell is also empty; a cell that was already filled always moves the cursor on.
            if (nextCell != null
                    && (!grid.skipExistingLetters || !wasEmpty || nextCell.getAnswer()
                    .length() == 0)) {
                grid.setCursorOwner(nextCell);
            }

        }
    }

    /**
     * Because && binds tighter than ||, the strict check applies when the alphabet is both shown
     * and enforced, or for any Sudoku. It accepts either a Sudoku entry or an alphabet entry.
     */
    private boolean belongsAlphabet(String value) {

        if (grid.showAlphabet && grid.enforceAlphabet || grid.Sudoku) {
            return grid.canBeSudokuEntry(value) || grid.isAlphabetEntry(value);
        }
        // reject control characters up to carriage return and delete
        if (value.length() == 1 && ((value.charAt(0) <= 13) || value.charAt(0) == 127)) {
            return false;
        }
        return true;
    }

    /**
     * Returns null for a cell that has no component in this panel.
     */
    public CellComponent getCellComponent(Cell cell) {
        return componentsByCell.get(cell);
    }

    public boolean getMultiLetterMode() {
        return multiLetterMode;
    }

    /**
     * The grid is notified of a multi-letter mode change only when the mode actually changes.
     */
    public void setMultiLetterMode(boolean mode) {
        boolean oldMode = multiLetterMode;
        multiLetterMode = mode;
        if (oldMode != mode) {
            grid.notifyEvent(new GridEvent(GridEvent.MULTI_LETTER_MODE_CHANGED));
        }
    }

}
