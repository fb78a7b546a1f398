/*
 * Loads one crossword file into a grid and clue block, then builds the Swing panel that shows it:
 * a scrollable grid on the left of a split pane, clue list views on the right, and a question
 * panel on top. Construction goes through create, which must load the file before the layout can
 * be sized and must create the event dispatcher before any clue views are built. After that, menu
 * actions come in through the public click methods, which change the grid, open dialogs or URLs,
 * and write the puzzle back as XML. A tick counter driven from outside keeps the solving time, and
 * that time is stored in the settings when the puzzle is saved. Zoom, font changes and divider
 * moves rebuild the grid panel or the clue views in place.
 */
package com.cc.standalone;

import com.cc.clue.ClueBlock;
import com.cc.clue.ClueViewSettings;
import com.cc.domain.AppletSettings;
import com.cc.domain.CrosswordActions;
import com.cc.grid.Grid;
import com.cc.grid.GridEvent;
import com.cc.gui.PuzzleGridPanel;
import com.cc.loader.IpuzLoader;
import com.cc.loader.PuzLoader;
import com.cc.loader.SimpleJsLoader;
import com.cc.loader.XmlLoader;
import com.cc.standalone.components.AlphabetComponent;
import com.cc.standalone.components.ClueView;
import com.cc.standalone.components.GridPanel;
import com.cc.standalone.components.QuestionPanel;
import com.cc.standalone.i18n.LanguageManager;
import com.cc.standalone.print.CCPrinter;
import com.cc.standalone.print.PrintDialog;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

public class PuzzleFrame extends JPanel   {
    private static final long serialVersionUID = 1L;
    private static final boolean DEBUG = false;
    /**
     * Built fresh in loadPuzzleAndInitializeVariables and filled by whichever loader accepts the
     * file; the other methods read fonts, URLs, messages and widths from it.
     */
    public transient AppletSettings appletSettings;
    transient Grid grid;
    private transient ClueBlock clueBlock;
    private JPanel gridPanelContainer = new JPanel(){private static final long serialVersionUID = 1L;};
    private transient JPanel cluesContainer;
    private transient ClueView[] clueViews;
    private transient GridPanel gridPanel;
    private transient PuzzleFrameEventDispatcher dispatcher;
    public transient File puzzleFile;
    private transient JSplitPane splitPane = null;
    /**
     * The timer counts only while this flag and timeCompleted are both false.
     */
    private boolean timerPaused = false;
    private boolean timeCompleted = false;
    public static final int MAX_CELL_SIZE = 30;
    private boolean hasClueViews;
    private transient MainFrame mainFrame;
    private boolean useSplitPane;
    public transient QuestionPanel questionPanel;
    /**
     * Width of the clue area in pixels. It starts at 200 and is updated from the divider position
     * in initializeComponents and onSplitDividerMoved.
     */
    private int lastClueWidth = 200;
    /**
     * Set only when the file was read by the plain XML path. Saving passes it on to XmlStorage,
     * and SaveClick uses its root element name to choose the offered file extensions.
     */
    private transient XmlLoader currentLoader;
    /** Create a new top level puzzle frame */

    private PuzzleFrame() {
        super(new BorderLayout());
    }

    /**
     * Creation has to happen in this order. The load comes first because clueBlock and
     * appletSettings only exist afterwards. The dispatcher comes before initializeComponents
     * because addCluesViewsIntoContainer hands the new views to it. Throws IOException if no
     * loader accepts the file.
     */
    public static PuzzleFrame create(MainFrame mainFrame, File puzzleFile) throws IOException {

        PuzzleFrame frame = new PuzzleFrame();
        frame.mainFrame = mainFrame;

        frame.loadPuzzleAndInitializeVariables(puzzleFile);
        // Clue views are built only for clue settings that are not drawn inside the cells.
        frame.hasClueViews = frame.clueBlock.getClueSettingsCountExceptInCellClues() > 0;

        // The flag is set true right before it is tested, so the split pane is always built here.
        frame.useSplitPane = true;
        if (frame.useSplitPane) {
            frame.splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, false);
            if (!frame.hasClueViews)
                frame.splitPane.setDividerSize(0);            
            // When the pane is resized, 70% of any extra width goes to the grid side.
            frame.splitPane.setResizeWeight(0.7);
        }

        // A clue font chosen in the main window replaces the one from the puzzle file. This is
        // done before the dispatcher and the views are created, so they are built with it.
        if (mainFrame.overrideClueFont != null)
            frame.appletSettings.ClueFont = mainFrame.overrideClueFont;
        frame.dispatcher = PuzzleFrameEventDispatcher.create(frame,frame.grid,frame.appletSettings,null);
        if (frame.useSplitPane)
            frame.add(frame.splitPane);
        frame.initializeComponents();
        frame.initializeDispatcherAndListeners();
        return frame;
    }

    /**
     * Builds the grid side first, then the clue side, then the question panel at the top. Finally
     * it places the divider and records the clue width.
     */
    private void initializeComponents() {
        createGridPanelAndAddIntoContainer();

        if (useSplitPane) {
            splitPane.setLeftComponent(gridPanelContainer);
            if (hasClueViews) {
                // One row per clue view, so each clue list gets an equal share of the height.
                cluesContainer = new JPanel(new GridLayout(clueBlock.getClueSettingsCountExceptInCellClues(), 1));
                addCluesViewsIntoContainer();

                // The minimum height of 80 pixels per list keeps the split pane from squeezing the
                // clue lists flat.
                cluesContainer.setMinimumSize(new Dimension(150, 80 * clueViews.length));

                splitPane.setRightComponent(cluesContainer);
            }
        } else {
            add(gridPanelContainer);
        }
        questionPanel = QuestionPanel.create(grid, clueBlock);
        add(questionPanel,BorderLayout.NORTH);
        if (useSplitPane)
            splitPane.validate();

        if (useSplitPane && hasClueViews) {
            // The divider goes 20 pixels past the grid's preferred width. For example, a grid 400
            // pixels wide puts the divider at 420.
            int preferredGridWidth = gridPanel.getPreferredSize().width;
            // place the divider just past the grid's preferred width
            splitPane.setDividerLocation(preferredGridWidth + 20);
            // derive lastClueWidth from the divider position, falling back to the settings width
            lastClueWidth = splitPane.getWidth() - splitPane.getDividerLocation()
                            - splitPane.getDividerSize() - splitPane.getInsets().right;
            // Results outside the range 150 to 500 are not used. This includes a negative value
            // while the pane has no width yet. In that case the width from the settings is used
            // instead.
            if ((lastClueWidth < 150) || (lastClueWidth > 500))
                lastClueWidth = appletSettings.ClueViewWidth;
        }

        revalidate();
    }

    /**
     * Gives the dispatcher the current clue views, if there are any. addCluesViewsIntoContainer
     * has already done the same during initializeComponents.
     */
    private void initializeDispatcherAndListeners() {
        if (hasClueViews)
            dispatcher.setClueViews(clueViews);
    }

    /**
     * Reads the whole file into memory and tries the formats in a fixed order: JavaScript with
     * embedded XML, new-format XML, .puz, then .ipuz. The first one detected is loaded, and a file
     * that none of them accepts raises an IOException. After a successful load it adjusts the
     * settings and restores the saved timer value.
     */
    private void loadPuzzleAndInitializeVariables(File puzzleFile) throws IOException {
        this.puzzleFile = puzzleFile;
        // Text width is measured with the graphics font render context. Adding 0.8 before
        // truncating rounds up any fraction of at least 0.2. For example, 10.3 becomes 11 and 10.1
        // stays 10.
        appletSettings = new AppletSettings() {
            @Override
            public int stringWidth(Graphics g, String s) {
                FontRenderContext frc = ((Graphics2D) g).getFontRenderContext();
                return (int) (g.getFont().getStringBounds(s, frc).getWidth() + 0.8);

            }
        };

        grid = new Grid();
        clueBlock = new ClueBlock(grid);
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(puzzleFile);
            // The bytes are read once and shared by all four loaders, so format detection never
            // reads the stream again.
            byte[] buf = readToBuffer(inputStream);

            // Try to load the puzzle with appropriate loaders
            SimpleJsLoader simpleJsLoader = new SimpleJsLoader(buf);
            XmlLoader xmlLoader = new XmlLoader(buf);
            PuzLoader puzLoader = new PuzLoader(buf);
            IpuzLoader ipuzLoader = new IpuzLoader(buf);

            currentLoader = null;

            // Check if this is a JavaScript file with XML data (SimpleJsLoader)
            if (simpleJsLoader.detectIfJsWithXml()) {
                try {
                    byte[] xmlData = simpleJsLoader.extractXmlData();
                    if (xmlData != null && xmlData.length > 0) {
                        // Create content-specific loader with extracted XML
                        XmlLoader extractedXmlLoader = new XmlLoader(xmlData);

                        // Check if the extracted data is in the new format
                        boolean isValidFormat = extractedXmlLoader.detectIfNewFormat();

                        if (!isValidFormat) {
                            System.err.println("PuzzleFrame: Extracted XML data is not in the expected format");
                            throw new IOException(LanguageManager.getString("puzzle.error.format"));
                        }

                        try {
                            extractedXmlLoader.load(appletSettings, grid, clueBlock);
                        } catch (Exception e) {
                            System.err.println("PuzzleFrame: Error loading puzzle from XML: " + e.getMessage());
                            throw new IOException(LanguageManager.getString("puzzle.error.xml") + " " + e.getMessage(), e);
                        }
                    } else {
                        System.err.println("PuzzleFrame: Failed to extract valid XML data from JavaScript file");
                        throw new IOException(LanguageManager.getString("puzzle.error.extract"));
                    }
                } catch (Exception e) {
                    System.err.println("PuzzleFrame: Error processing JavaScript file: " + e.getMessage());
                    throw new IOException(LanguageManager.getString("puzzle.error.processing") + " " + e.getMessage(), e);
                }
            }
            // Check if this is a regular XML file (new format)
            else if (xmlLoader.detectIfNewFormat()) {
                xmlLoader.load(appletSettings, grid, clueBlock);
                // Only this path keeps the loader, so only plain XML files are saved with it
                // later.
                currentLoader = xmlLoader;
            }
            // Check if this is a .puz file
            else if (puzLoader.isSupportedFormat()) {
                puzLoader.load(appletSettings, grid, clueBlock);
            }
            // Check if this is a .ipuz file
            else if (ipuzLoader.isSupportedFormat()) {
                ipuzLoader.load(appletSettings, grid, clueBlock);
            }
            else {
                throw new IOException(LanguageManager.getString("puzzle.error.unsupported"));
            }

            // A puzzle with no submit address has its submit action disabled.
            if ((appletSettings.SubmitURL == null)
                || (appletSettings.SubmitURL.length() == 0)) {
                appletSettings.actions.disableSubmitAction();
            }

            // When cluesPosition is 2, the clue width is fixed at 200 whatever the file said.
            if (appletSettings.cluesPosition == 2)
                appletSettings.ClueViewWidth = 200;

            // Must run after the loader has filled the clue block. It is given that block to
            // finish setting up the grid.
            grid.initAfterLoad(clueBlock);

            // Resumes the clock from the value stored at the last save, so solving time keeps
            // adding up across sessions.
            timerTicks = appletSettings.timerInitialValue;
        } finally {
            // Runs even when loading fails, so the grid starts out unmodified. Errors while
            // closing the stream are reported but do not hide the result of the load.
            grid.isModified = false;
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException e) {
                Launcher.error(e);
            }
        }

    }

    /**
     * Adds a panel below the grid. It can hold an alphabet row, shown only when the grid asks for
     * it and has an alphabet, and a row with a keyword grid when the grid has a keyword.
     */
    private void addAlphabetAndKeyWord(JComponent parent) {
        JPanel container = new JPanel(new BorderLayout(3,3));
        parent.add(container,BorderLayout.SOUTH);
        if (grid.showAlphabet && (grid.alphabet!=null)) {
            AlphabetComponent alphabetComponent = AlphabetComponent.create(grid,this);
            // The alphabet font follows the grid's letter size but is never larger than 24 points.
            int fontSize = Math.min(24,gridPanel.getLetterFontSize());
            alphabetComponent.setFont(new Font("SansSerif",Font.BOLD,fontSize));
            JPanel alphabetRow = new JPanel(new FlowLayout(FlowLayout.CENTER));
            alphabetRow.add(alphabetComponent);
            container.add(alphabetRow, BorderLayout.SOUTH);
        }
        if (grid.getKeyword()!=null) {
            GridPanel keywordPanel = GridPanel.create(grid, clueBlock, appletSettings,true);
            JPanel keywordRow = new JPanel(new FlowLayout(FlowLayout.CENTER));
            keywordRow.add(keywordPanel);
            // Both rows are added at SOUTH in the same BorderLayout. When both exist, the keyword
            // row takes that spot and the alphabet row no longer shows.
            container.add(keywordRow, BorderLayout.SOUTH);
        }
    }

    /**
     * Rebuilds the clue views from scratch, so it is safe to call again after a width or font
     * change. The old views are removed before the new ones are created.
     */
    private void addCluesViewsIntoContainer() {
        // remove all first
        cluesContainer.removeAll();
        ClueViewSettings[] clueSettings=clueBlock.toArray();
        // Each entry of the settings array not flagged cluesInCells gets a view, wherever it
        // stands; the dispatcher is handed the new views.
        int nviews = clueBlock.getClueSettingsCountExceptInCellClues();
        clueViews = new ClueView[nviews];

        // i walks over all the clue settings while view counts only the ones that get a view. For
        // example, with settings in-cell, across and down, i runs 0 to 2 and view fills slots 0
        // and 1.
        for (int i = 0, view = 0; i < clueSettings.length; i++) {
            if (!clueSettings[i].cluesInCells)
                cluesContainer.add(clueViews[view++] = ClueView.create (appletSettings, clueSettings[i], this, grid,clueBlock));
        }
        dispatcher.setClueViews(clueViews);
    }

    /**
     * Creates a new grid panel inside a scroll pane and adds the alphabet and keyword rows. It
     * also attaches mouse listeners so the view can be dragged with the mouse. recreateGrid calls
     * this again after it clears the container.
     */
    private void createGridPanelAndAddIntoContainer() {
        gridPanelContainer.setLayout(new BorderLayout(0,0));
        gridPanel = GridPanel.create(grid, clueBlock, appletSettings,false);
        final JScrollPane scroller= new JScrollPane (gridPanel);
        // One click on a scroll arrow moves the view by exactly one cell.
        scroller.getVerticalScrollBar().setUnitIncrement((int) gridPanel.impl.getCellSize());
        scroller.getHorizontalScrollBar().setUnitIncrement((int) gridPanel.impl.getCellSize());
        scroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        scroller.setBorder(BorderFactory.createEmptyBorder());
        Dimension gridSize = gridPanel.getPreferredSize();
        // The scroller asks for the grid's full preferred size, so the layout leaves room for the
        // whole grid before it adds scroll bars.
        scroller.setPreferredSize(gridSize);
        gridPanelContainer.add(scroller, BorderLayout.CENTER);
        addAlphabetAndKeyWord(gridPanelContainer);
        MouseInputAdapter mia = new MouseInputAdapter() {
            int m_XDifference, m_YDifference;
            Container c;

            // Dragging moves the view only when a scroll bar is showing and the puzzle is not a
            // word search. The view moves opposite to the mouse by the distance from the press
            // point. For example, with the view at x = 100, pressed at x = 50 and dragged to x =
            // 70, the new x is 80.
            public void mouseDragged(MouseEvent e) {
                c = gridPanel.getParent();
                if (c instanceof JViewport && ( scroller.getHorizontalScrollBar().isVisible() || scroller.getVerticalScrollBar().isVisible() ) &&  !grid.wordSearch){
                    PuzzleFrame.this.setCursor(Cursor.getPredefinedCursor (Cursor.MOVE_CURSOR));
                    JViewport jv = (JViewport) c;
                    Point p = jv.getViewPosition();
                    int newX = p.x - (e.getX() - m_XDifference);
                    int newY = p.y - (e.getY() - m_YDifference);

                    // The largest view offset keeps the far edge of the grid at the edge of the
                    // viewport. Offsets are clamped to the range 0 to that maximum.
                    int maxX = gridPanel.getWidth() - jv.getWidth();
                    int maxY = gridPanel.getHeight() - jv.getHeight();
                    if (newX < 0)
                        newX = 0;
                    if (newX > maxX)
                        newX = maxX;
                    if (newY < 0)
                        newY = 0;
                    if (newY > maxY)
                        newY = maxY;

                    jv.setViewPosition(new Point(newX, newY));
                }
            }

            // Remembers where the press happened, in grid panel coordinates, as the reference
            // point for the drag.
            public void mousePressed(MouseEvent e) {
                m_XDifference = e.getX();
                m_YDifference = e.getY();
            }

            // The move cursor set while dragging is put back to the default on release.
            public void mouseReleased(MouseEvent e) {
                PuzzleFrame.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        };
        ///// allow use mouse to move grid view /////
        gridPanel.addMouseMotionListener(mia);
        gridPanel.addMouseListener(mia);
    }

    /**
     * Reads 1000 bytes at a time until read returns -1 and appends each chunk. An empty file gives
     * an empty array.
     */
    private byte[] readToBuffer(InputStream inputStream) throws IOException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        byte[] buf = new byte[1000];
        int readCount = inputStream.read(buf);
        while (readCount > -1) {
            content.write(buf, 0, readCount);
            readCount = inputStream.read(buf);
        }
        return content.toByteArray();
    }

    /**
     * Marks the time as completed so the timer stops, then reacts to the first setting present. A
     * completion image is shown in a dialog. Otherwise a completion URL is opened and the method
     * returns. Otherwise a non-empty completion message is shown in a dialog. If none is set,
     * nothing is shown.
     */
    public void puzzleCompleted() {
        ImageIcon icon = null;

        timeCompleted = true;
        if (appletSettings.completionImage != null) {
            icon = new ImageIcon(appletSettings.completionImage);
        } else if (appletSettings.CompletionURL != null) {
            showProcessedURL(appletSettings.CompletionURL, false);
            return;
        }

        if (icon == null
            && (appletSettings.CompletionMessage == null || appletSettings.CompletionMessage.equals("")))
            return;

        JOptionPane.showMessageDialog(this, icon != null ? icon : appletSettings.CompletionMessage, LanguageManager.getString("puzzle.completed.title"),
                                      JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Fills the placeholders in the URL from the settings and the elapsed ticks, then opens it.
     * With post set, the URL is posted and the address returned by the post is opened through a
     * second call with post set to false. Empty URLs are ignored, and in every other case focus
     * goes back to the grid afterwards.
     */
    public void showProcessedURL(String url, boolean post) {
        if (url == null || url.length() == 0)
            return;
        String processURL = grid.subPlaceholders(appletSettings, url, timerTicks, false);
        try {
            if(post) {
                String redirectUrl = GridEvent.postSubmissionUrl(processURL);
                showProcessedURL(redirectUrl, false);
            } else {
                MiscUtils.openURL(processURL);
            }
        } catch (MalformedURLException e) {
            Launcher.error(e);
        } catch (IOException e) {
            Launcher.error(e);
        }
        gridPanel.requestFocus();
    }

    /**
     * Elapsed solving time in seconds if the caller ticks once a second. The minute and second
     * getters divide it by 60.
     */
    private int timerTicks = 0;

    public void timerTick() {
        // Time is not counted while paused, after completion, or while the main window is
        // minimized.
        if (!timerPaused && !timeCompleted && mainFrame.getState() != Frame.ICONIFIED)
            timerTicks ++;
    }
    public void pauseTimer(boolean pause) {
        timerPaused = pause;
    }
    /**
     * Whole minutes, padded to two digits. For example, 125 ticks give "02". Values of 100 minutes
     * or more give three or more digits.
     */
    public String getTimerMins () {
        String strVal = Integer.toString (timerTicks / 60);
        if (strVal.length() == 1)
            strVal = "0".concat(strVal);
        return strVal;
    }
    /**
     * Seconds past the minute, padded to two digits. For example, 125 ticks give "05".
     */
    public String getTimerSecs () {
        String strVal = Integer.toString (timerTicks % 60);
        if (strVal.length() == 1)
            strVal = "0".concat(strVal);
        return strVal;
    }


    /**
     * Shows the solution only after the user confirms. It also marks the time as completed so the
     * timer stops.
     */
    public void SolutionClick() {
        if (JOptionPane.showConfirmDialog(this, LanguageManager.getString("dialog.solution.confirm"), LanguageManager.getString("dialog.solution.title"),
                                          JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
            gridPanel.showSolution();
            timeCompleted = true;
        }
        gridPanel.requestFocus();
    }

    public void CheckClick() {
        gridPanel.check();
        gridPanel.requestFocus();
    }

    public void RevealClick() {
        dispatcher.RevealClick(null);
    }

    /**
     * After confirmation it undoes the entries and clears the completed flag, so the timer runs
     * again.
     */
    public void RevertClick() {
        if (JOptionPane.showConfirmDialog(this, LanguageManager.getString("dialog.revert.confirm"), LanguageManager.getString("dialog.revert.title"),
                                          JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
            gridPanel.revert();
            timeCompleted = false;
        }
        gridPanel.requestFocus();
    }

    public void SubmitClick() {
        String url = appletSettings.SubmitURL;
        // When the submit URL has no placeholder, the grid's submission string is added to its
        // end. The method is POST only when SubmitMethod is exactly "POST", with case counted.
        if (AppletSettings.HasNoPlaceholder(url))

            url += grid.getSubmit(this.appletSettings, false);
        showProcessedURL (url, "POST".equals(appletSettings.SubmitMethod));
    }

    /**
     * @return true if the file was written; only then does the puzzle take it as its file
     */
    private boolean savePuzzleFile(File file) {
        try {
            // The current ticks go into the settings before serialising, so the file carries the
            // elapsed time that the next load will resume from.
            appletSettings.timerInitialValue = timerTicks;
            String data;
            // Plain XML files are saved together with the loader that read them. Puzzles read by
            // the other loaders use the form without a loader.
            if (currentLoader != null) {
                data = new XmlStorage().save(appletSettings, grid, clueBlock, currentLoader);
            }
            else {
                data = new XmlStorage().save(appletSettings, grid, clueBlock);
            }

            try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                fileOutputStream.write(data.getBytes("UTF8"));
            }
            // The new file and solving state are taken on only after the write succeeded. Setting
            // isSolving makes later non-Save-As saves go straight to this file.
            puzzleFile = file;
            appletSettings.isSolving = true;
            grid.isModified = false;
            return true;
        } catch (Exception e) {
            Launcher.showErrorMessage(LanguageManager.getString("puzzle.error.save") + "\n" + e.getMessage(), e);
            return false;
        }
    }
    /**
     * Saves without asking when Save As was not chosen and the puzzle is either being solved or
     * was read from a .jpz or .ccxml file, with case ignored. Otherwise it shows a file chooser.
     * Returns false on cancel or when writing fails.
     */
    public boolean SaveClick(boolean saveAs) {
        if (!saveAs && (appletSettings.isSolving || (puzzleFile != null && (puzzleFile.getName().toLowerCase().endsWith(".jpz") || puzzleFile.getName().toLowerCase().endsWith(".ccxml"))))) {
            return savePuzzleFile(puzzleFile);
        }

        // Determine the preferred extension based on the current loader
        String defaultExtension = ".jpz";
        boolean includeCcxml = false;

        if (currentLoader != null) {
            String rootElementName = currentLoader.getRootElementName();
            // A root element named "crossword-compiler" makes .ccxml the default extension and
            // adds it to the choices.
            if ("crossword-compiler".equals(rootElementName)) {
                defaultExtension = ".ccxml";
                includeCcxml = true;
            }
        }

        // Choose the offered extensions based on the detected format
        String[] extensions;
        if (includeCcxml) {
            extensions = new String[]{"ccxml", "jpz", "xml"};
        } else {
            extensions = new String[]{"jpz", "xml"};
        }

        // Get the parent frame from the window ancestor, or null if not available
        Frame parentFrame = SwingUtilities.getWindowAncestor(this) instanceof Frame ?
            (Frame) SwingUtilities.getWindowAncestor(this) : null;

        File selectedFile = PlatformUtils.showFileChooser(parentFrame, "Save Puzzle", true, extensions, MainFrame.previousDir);
        if (selectedFile != null) {
            String fileName = selectedFile.getPath();
            // The default extension is added only when the chosen file's name has no dot.
            if (selectedFile.getName().indexOf(".") == -1) {
                fileName += defaultExtension;
                selectedFile = new File(fileName);
            }
            return savePuzzleFile(selectedFile);
        } else {
            return false;
        }
    }

    /**
     * Shows a wait cursor while the printer is set up. Puzzles with clue lists go through the
     * print dialog, and grid-only puzzles start the print job directly. The cursor and status line
     * are restored afterwards, and also when an exception is thrown.
     */
    public void printClick() {
        try {        	
        	MainFrame mainWindow = Launcher.getMainWindow();
        	Cursor originalCursor = mainWindow.getCursor();
        	mainWindow.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        	mainWindow.showStatusMessage("Preparing to print...");
            CCPrinter printer = new CCPrinter (grid, clueBlock, appletSettings);

            // Check if the puzzle has clue lists outside the cells
            if (clueBlock.getClueSettingsCountExceptInCellClues() > 0) {
                // Clue lists present - show print dialog
            	mainWindow.setCursor(originalCursor);
                mainFrame.CenterAndShowDialog(PrintDialog.create(printer));
            } else {
                // No clue lists - print directly
                printer.startJob();
            }
            // The modal print dialogs are closed by now, printed or cancelled.
            mainWindow.setCursor(originalCursor);
            mainWindow.showStatusMessage("");
        } catch (Exception ex) {
        	Launcher.getMainWindow().setCursor(Cursor.getDefaultCursor());
            Launcher.getMainWindow().showStatusMessage("");
            System.err.println("Error initializing print job: " + ex.getMessage());
            Launcher.showErrorMessage(LanguageManager.getString("print.error.init") + ex.getMessage(), ex);
        }
    }

    public Dimension getPreferredSize() {
        // A hidden panel asks for no space, so the surrounding layout gives it zero size.
        if (!isVisible()) {
            return new Dimension(0, 0);
        } else {
            return super.getPreferredSize();
        }
    }

    public PuzzleFrameEventDispatcher getDispatcher() {
        return dispatcher;
    }
    public CrosswordActions getPuzzleActions() { return appletSettings.actions; }
    public File getPuzzleFile() { return puzzleFile; }
    /**
     * Uses the puzzle's own title when it is not empty, and the file name otherwise.
     */
    public String getPuzzleTitle() {
        if (appletSettings.m_title != null && appletSettings.m_title.length() > 0)
            return appletSettings.m_title;
        else
            return puzzleFile.getName();
    }
    public String getPuzzleCopyrightInfo() {
        String info = appletSettings.m_title;

        if(appletSettings.creator.length() > 0 && !appletSettings.creator.equalsIgnoreCase("XXXXX")) {
            info = info + " - " + appletSettings.creator + "  ";
        }
        if(appletSettings.m_copyright.length() > 0) {
            info = info + appletSettings.copyrightString();
        }
        return info;
    }

    /**
     * Changes the cell size by a fixed number of pixels and rebuilds the grid panel.
     */
    public void zoom(int zoomIncrement) {
        grid.cellSize += zoomIncrement;
        recreateGrid();
    }

    /**
     * Zooming in adds a quarter of the cell size and zooming out takes away a fifth. For example,
     * a cell size of 20 becomes 25 or 16. These steps are not inverses, so zooming in and then out
     * does not get back to the exact starting size.
     */
    public void zoom(boolean zoomin) {
        float zoomIncrement;

        if (zoomin)
            zoomIncrement = grid.cellSize / 4f;
        else
            zoomIncrement = -grid.cellSize / 5f;

        grid.cellSize += zoomIncrement;

        recreateGrid();
    }
    /**
     * Throws away the old grid panel, scroller, listeners and alphabet and keyword rows, and
     * builds new ones at the current cell size and fonts.
     */
    private void recreateGrid() {
        gridPanelContainer.removeAll();
        createGridPanelAndAddIntoContainer();
        revalidate();
    }
    public String GetProgress() {
        return grid.getProgressString(0, false);
    }
    public PuzzleGridPanel getPuzzleGridPanel() {
        return gridPanel.impl;
    }
    public GridPanel getGridPanel() {
        return gridPanel;
    }

    public JSplitPane getSplitPane() {
        return splitPane;
    }

    public Font getClueFont() {
        return appletSettings.ClueFont;
    }

    public Font getEditableClueFont() {
        // Puzzles with clues only in the cells are edited in the clue square font. All other
        // puzzles use the clue list font.
        return isClueSquaresOnlyPuzzle() ? getClueSquareFont() : getClueFont();
    }

    public boolean isClueSquaresOnlyPuzzle() {
        return clueBlock != null
               && grid != null
               && grid.hasCluesInSquares
               && clueBlock.getClueSettingsCountExceptInCellClues() == 0;
    }

    /** change puzzle font family */
    public void changePuzzleFontFamily(Font font) {
        // Rebuilds the grid only if some clue settings are drawn in the cells, because only those
        // draw clue text inside the grid. The clue list views are rebuilt whenever any exist.
        appletSettings.ClueFont = font;
        ClueViewSettings[] clueSettings = clueBlock.toArray();
        // look for incell clue settings
        for (int i = 0; i < clueSettings.length; i++)
            if (clueSettings[i].cluesInCells) {
                recreateGrid();
                break;
            }
        // rebuild the clue views if there are any
        if(clueBlock.getClueSettingsCountExceptInCellClues() > 0) {
            addCluesViewsIntoContainer();
            revalidate();
        }
    }

    public void changeClueSquareFontFamily(String family) {
        Font currentFont = getClueSquareFont();
        // Keeps the current style but fixes the size at 12 points. The CSS-style font description
        // stored in the grid is rebuilt to match.
        grid.clueSquareFont = new Font(family, currentFont.getStyle(), 12);
        grid.clueSquareFontAttribute = buildClueSquareFontAttribute(grid.clueSquareFont);
        recreateGrid();
        if(questionPanel != null)
            questionPanel.refreshDisplay();
        revalidate();
        repaint();
    }

    private Font getClueSquareFont() {
        return grid.clueSquareFont != null ? grid.clueSquareFont : appletSettings.ClueFont;
    }

    /**
     * Builds a CSS-like font description with the style words first. For example, a bold italic
     * SansSerif font gives "italic bold sans-serif".
     */
    private String buildClueSquareFontAttribute(Font font) {
        StringBuilder attribute = new StringBuilder();
        if((font.getStyle() & Font.ITALIC) != 0)
            attribute.append("italic ");
        if((font.getStyle() & Font.BOLD) != 0)
            attribute.append("bold ");
        attribute.append(toCssFontFamily(font.getFamily()));
        return attribute.toString().trim();
    }

    /**
     * Maps the three logical Java font families to their CSS generic names. Other names are left
     * bare unless they contain a space, comma or double quote, in which case they are quoted with
     * backslashes and quotes escaped. For example, Times New Roman becomes "Times New Roman" in
     * double quotes.
     */
    private String toCssFontFamily(String family) {
        if("SansSerif".equalsIgnoreCase(family))
            return "sans-serif";
        if("Serif".equalsIgnoreCase(family))
            return "serif";
        if("Monospaced".equalsIgnoreCase(family))
            return "monospace";
        if(family.indexOf(' ') < 0 && family.indexOf(',') < 0 && family.indexOf('"') < 0)
            return family;
        return "\"" + family.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public void setFittingGridRect(Dimension size) {
        // rebuild the grid when a fitting cell size was computed
        float cellSize = gridPanel.impl.calculateCellSizeThatFits(size, false);

        // The grid is rebuilt only when the computed cell size is more than 1. Smaller results
        // leave the grid as it is.
        if (cellSize > 1)
            recreateGrid();
    }
    /**
     * Keeps at least 150 pixels for the clues, refits the grid when fitting is on, and rebuilds
     * the clue views only when their width really changed. This avoids rebuilding the views on
     * every divider event. Calls made while the main window is refreshing its state are ignored.
     */
    public void onSplitDividerMoved () {
        if (MainFrame.refreshingState) return;
        int clueWidth = splitPane.getWidth() - splitPane.getDividerLocation()
                                             - splitPane.getDividerSize()
                                             - splitPane.getInsets().right;
        int minClueWidth = 150;
        // A divider dragged too far right is pushed back. For example, in an 800-pixel pane with a
        // 5-pixel divider, a location of 700 leaves only 95 pixels and the divider moves to 800 -
        // 150 - 5 = 645.
        if (clueWidth < minClueWidth) {
            int newDividerLocation = splitPane.getWidth() - minClueWidth
                                       - splitPane.getDividerSize()
                                       - splitPane.getInsets().right;
            splitPane.setDividerLocation (newDividerLocation);
            clueWidth = minClueWidth;
        }
        lastClueWidth = clueWidth;
        if (MainFrame.fitGrid) {
            // The grid is fitted to the space left of the divider, using the full height of the
            // pane.
            int gridWidth = splitPane.getDividerLocation()
                          - splitPane.getInsets().left;
            setFittingGridRect(new Dimension (gridWidth,
                                              splitPane.getHeight()));
            revalidate();
            repaint();
        }
        if ((clueBlock.getClueSettingsCountExceptInCellClues() > 0)
             && (appletSettings.ClueViewWidth != clueWidth)) {
            appletSettings.ClueViewWidth = clueWidth;
            addCluesViewsIntoContainer();
            cluesContainer.revalidate();
        }
    }

    public int getLastClueWidth () {
        return lastClueWidth;
    }

    public boolean hasClues() {
        // True when the clue block has any clue settings at all, including ones drawn in the
        // cells.
        return clueBlock != null && clueBlock.toArray().length > 0;
    }
    
    /**
     * Method to show the instructions for the puzzle
     */
    public void showInstructions() {
        // Shows nothing when the instructions are blank. Otherwise, line breaks become HTML breaks
        // and the text is wrapped at 400 pixels wide.
        if(appletSettings.instructions.trim().length() > 0) {
            // Create HTML text label
            JLabel instructionsLabel = new JLabel();
            instructionsLabel.setFont(new Font("SansSerif", Font.PLAIN, 14));

            // Format the instructions with HTML
            String htmlContent = "<html><body style='width: 400px'>" +
                                 appletSettings.instructions.replace("\n", "<br>") +
                                 "</body></html>";
            instructionsLabel.setText(htmlContent);

            // Show the instructions in a dialog
            JOptionPane.showMessageDialog(this, instructionsLabel, LanguageManager.getString("dialog.instructions.title"), JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Toggle multi-letter entry mode
     */
    public void toggleRebusMode() {
        // Flips the grid's multi-letter entry mode between on and off.
        gridPanel.impl.setMultiLetterMode(!gridPanel.impl.getMultiLetterMode());
    }
    private String displayName = null;
    public void setDisplayName(String name) {
        displayName = name;
    }
    public String getDisplayName () {
        // Uses the name set with setDisplayName if there is one, and the file name otherwise. A
        // lowercase ".jpz" or ".ccxml" ending is removed, so "Puzzle.jpz" becomes "Puzzle" but
        // "Puzzle.JPZ" is kept as it is.
        String name = displayName == null ? getPuzzleFile().getName() : displayName;
        if (name.endsWith(".jpz") || name.endsWith(".ccxml")) name = name.substring(0, name.lastIndexOf('.'));
        return name;
    }
}
