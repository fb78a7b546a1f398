/*
 * Starts the program once for the whole class through Launcher.main with a temporary puzzle, and
 * every test then works against that one shared MainFrame. Most tests open their own fresh copy of
 * the bundled puzzle, so that entries typed by one test do not reach another. Swing state is read
 * and changed only inside invokeAndWait on the event dispatch thread. Actions that show a modal
 * dialog are started with invokeLater, so the test thread stays free to poll for that dialog and
 * answer it. Components are found by walking container trees and matching text from
 * LanguageManager, so the checks follow whatever language strings are loaded. Some tests drive a
 * Robot or a loopback HttpServer.
 */
package com.cc.standalone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cc.clue.ClueBlock;
import com.cc.domain.AppletSettings;
import com.cc.grid.Cell;
import com.cc.grid.Grid;
import com.cc.loader.XmlLoader;
import com.cc.standalone.i18n.LanguageManager;
import com.cc.standalone.components.ClueContentPanel;
import com.cc.standalone.components.DownloadDialog;
import com.cc.standalone.components.FontChoose;
import com.cc.standalone.components.ScratchDialog;
import com.cc.standalone.print.CCPrinter;
import com.cc.standalone.print.PrintDialog;
import com.sun.net.httpserver.HttpServer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.AbstractDocument;
import javax.swing.text.html.HTMLDocument;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program as Launcher starts it, under a real (virtual) display. Menu actions are clicked as
 * a user clicks them; modal dialogs are answered as a user answers them.
 */
class ProgramTest {

	/**
	 * Static, so one temporary folder serves every test in the class and JUnit deletes it after
	 * the last one.
	 */
	@TempDir
	static Path dir;
	static MainFrame main;
	static File startFile;
	/**
	 * Counts the copies made, so each call to puzzle writes a new name; the start file is
	 * puzzle0.jpz, and the window title therefore begins with puzzle.
	 */
	static int copies = 0;

	@BeforeAll
	static void start() throws Exception {
		// The puzzle may not be showing yet when main returns, so start polls until a visible
		// PuzzleFrame appears before any test runs.
		startFile = puzzle(false);
		Launcher.main(new String[] { startFile.getPath() });
		main = Launcher.getMainWindow();
		waitFor(() -> activePuzzle() != null);
	}

	// ---- helpers ----

	/** A fresh copy of the test puzzle, with no entries, and with or without instructions. */
	static File puzzle(boolean instructions) throws IOException {
		String xml;
		try (InputStream in = ProgramTest.class.getResourceAsStream("/small.jpz")) {
			xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// Drops the solve-state and solve-status attributes, so a copy opens with none of the
		// bundled file's typed, pencilled or revealed letters.
		xml = xml.replaceAll(" solve-(state|status)=\"[^\"]*\"", "");
		// Instructions open a modal pane when a puzzle opens, and that pane would block open,
		// which waits on the dispatch thread; most tests therefore ask for copies without them.
		if (!instructions)
			xml = xml.replaceAll("<instructions>.*</instructions>", "");
		File file = dir.resolve("puzzle" + (copies++) + ".jpz").toFile();
		Files.writeString(file.toPath(), xml);
		return file;
	}

	/**
	 * invokeAndWait blocks the test thread until the task has run, so state read afterwards is
	 * current. Calling it from the dispatch thread itself throws an Error.
	 */
	static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/**
	 * The Callable's result is carried out through an AtomicReference, because the lambda cannot
	 * assign a local. A checked exception is wrapped, and invokeAndWait then reports it to the
	 * test thread as an InvocationTargetException.
	 */
	static <T> T onEdt(Callable<T> c) throws Exception {
		AtomicReference<T> result = new AtomicReference<T>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(c.call());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return result.get();
	}

	/**
	 * Polls up to 200 times with 50 ms sleeps, which is about ten seconds plus the time each check
	 * takes. Each check runs on the dispatch thread, and failure raises an AssertionError rather
	 * than returning.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			if (onEdt(condition))
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/** Waits for a showing window of the type, holding a component that passes the test. */
	static <T extends Window, C extends Component> C waitForWindow(Class<T> type, Class<C> inside,
			Predicate<C> test) throws Exception {
		AtomicReference<C> found = new AtomicReference<C>();
		// Scans every window on each poll, and the null check keeps the first match so that later
		// windows in the list cannot replace it.
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing() && found.get() == null)
					found.set(find(w, inside, test));
			return found.get() != null;
		});
		return found.get();
	}

	static JOptionPane waitForOptionPane() throws Exception {
		return waitForWindow(JDialog.class, JOptionPane.class, p -> true);
	}

	/**
	 * Setting the value closes the pane's dialog. OK_OPTION and YES_OPTION are both 0, so this
	 * also answers a Yes or No question with Yes.
	 */
	static void answer(JOptionPane pane) throws Exception {
		onEdt(() -> pane.setValue(JOptionPane.OK_OPTION));
	}

	/**
	 * A depth-first search that returns the first match in tree order, or null. A JMenu keeps its
	 * items in a popup menu rather than among its children, so getMenuComponents is used to reach
	 * them.
	 */
	static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
		for (Component c : root instanceof JMenu ? ((JMenu) root).getMenuComponents() : root.getComponents()) {
			if (type.isInstance(c) && test.test(type.cast(c)))
				return type.cast(c);
			if (c instanceof Container) {
				T found = find((Container) c, type, test);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	static PuzzleFrame activePuzzle() {
		// Other open puzzles stay in the content pane as hidden frames, so only the visible one
		// counts as active.
		return find(main.getContentPane(), PuzzleFrame.class, Component::isVisible);
	}

	static Container statusBar() {
		// Assumes the content pane uses a BorderLayout, and takes its south component as the
		// status bar.
		return (Container) ((BorderLayout) main.getContentPane().getLayout()).getLayoutComponent(BorderLayout.SOUTH);
	}

	static JMenuItem menuItem(String key) {
		// Matches by the localized label, so the first item in menu order whose text equals the
		// key's string wins.
		return find(main.getJMenuBar(), JMenuItem.class, i -> LanguageManager.getString(key).equals(i.getText()));
	}

	/** The Window menu's item for an open puzzle's file, or null. */
	static JMenuItem windowMenuItem(File file) {
		// Menu index 3 is the Window menu in the order checked by the first test, and its items
		// carry the puzzle's absolute path as their tooltip.
		return find(main.getJMenuBar().getMenu(3), JMenuItem.class, i -> file.getAbsolutePath().equals(i.getToolTipText()));
	}

	static AbstractButton toolbarButton(String key) {
		// Toolbar buttons are matched through their Action's Name value rather than their text.
		return find(main.getContentPane(), AbstractButton.class,
				b -> b.getAction() != null && LanguageManager.getString(key).equals(b.getAction().getValue("Name")));
	}

	/**
	 * Runs showPuzzle synchronously, so it is only for puzzles without instructions. It then
	 * checks that the frame made active is the one for this file.
	 */
	static PuzzleFrame open(File file) throws Exception {
		onEdt(() -> main.showPuzzle(file, null));
		PuzzleFrame frame = activePuzzle();
		assertEquals(file, frame.getPuzzleFile());
		return frame;
	}

	/**
	 * Sends KEY_TYPED events straight to the frame's dispatcher, one per character, so typing does
	 * not depend on keyboard focus; KEY_TYPED events must carry VK_UNDEFINED.
	 */
	static void type(PuzzleFrame frame, String letters) throws Exception {
		onEdt(() -> {
			for (char c : letters.toCharArray())
				frame.getDispatcher().keyTyped(new KeyEvent(frame, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
		});
	}

	static Cell cell(PuzzleFrame frame, int x, int y) {
		return frame.grid.getCell(x, y, false);
	}

	/**
	 * Renders a three-square row as text: # for a block, - for an empty square, otherwise the
	 * answer. For example, typing ca into the first word gives CA-.
	 */
	static String row(PuzzleFrame frame, int y) {
		String row = "";
		for (int x = 0; x < 3; x++)
			row += cell(frame, x, y).isBlock() ? "#" : cell(frame, x, y).noAnswer() ? "-" : cell(frame, x, y).getAnswer();
		return row;
	}

	/** The pane's text, read while the loader of its page cannot change its document. */
	static String text(JEditorPane pane) {
		// The pane loads its page on another thread, and holding the document's read lock keeps
		// that loader from changing the document while the text is read.
		AbstractDocument document = (AbstractDocument) pane.getDocument();
		document.readLock();
		try {
			return pane.getText();
		} finally {
			document.readUnlock();
		}
	}

	// ---- tests ----

	@Test
	void startShowsTheWindowMenusAndThePuzzleGiven() throws Exception {
		assertTrue(main.isShowing());
		// The menu bar's titles must appear in this exact order; windowMenuItem relies on the
		// Window menu being at index 3.
		List<String> menus = new ArrayList<String>();
		for (int i = 0; i < main.getJMenuBar().getMenuCount(); i++)
			menus.add(main.getJMenuBar().getMenu(i).getText());
		List<String> expected = new ArrayList<String>();
		for (String key : new String[] { "menu.file", "menu.actions", "menu.view", "menu.window", "menu.help" })
			expected.add(LanguageManager.getString(key));
		assertEquals(expected, menus);

		PuzzleFrame frame = find(main.getContentPane(), PuzzleFrame.class, f -> f.getPuzzleFile().equals(startFile));
		assertNotNull(frame);
		assertTrue(onEdt(() -> main.getTitle()).startsWith("puzzle"));
		// The grid is laid out whole beside the clues, and the selected clue shows above it.
		waitFor(() -> frame.getSplitPane().getDividerLocation() >= frame.getGridPanel().getPreferredSize().width);
		// Paints the question panel into an offscreen image to see whether clue text was drawn
		// without reading the screen.
		BufferedImage question = onEdt(() -> {
			BufferedImage image = new BufferedImage(frame.questionPanel.getWidth(), frame.questionPanel.getHeight(),
					BufferedImage.TYPE_INT_RGB);
			frame.questionPanel.paint(image.getGraphics());
			return image;
		});
		int dark = 0;
		for (int y = 0; y < question.getHeight(); y++)
			for (int x = 0; x < question.getWidth(); x++)
				if ((question.getRGB(x, y) & 0x808080) == 0)
					dark++;
		assertTrue(dark > 20, "clue text drawn");
	}

	@Test
	void instructionsShowWhenAPuzzleOpensAndFromTheMenu() throws Exception {
		File file = puzzle(true);
		// invokeLater is needed here: the instructions pane is modal, and invokeAndWait would not
		// return until it closed.
		SwingUtilities.invokeLater(() -> main.showPuzzle(file, null));
		JOptionPane shown = waitForOptionPane();
		// The instructions pane's message is a JLabel whose text holds the file's instructions.
		assertTrue(((JLabel) shown.getMessage()).getText().contains("Fill the grid."));
		answer(shown);
		waitFor(() -> activePuzzle() != null && activePuzzle().getPuzzleFile().equals(file));
		SwingUtilities.invokeLater(() -> menuItem("menu.file.instructions").doClick());
		JOptionPane again = waitForOptionPane();
		assertTrue(((JLabel) again.getMessage()).getText().contains("Fill the grid."));
		answer(again);
	}

	@Test
	void unsupportedAndCcwFilesAreRefused() throws Exception {
		File text = dir.resolve("notes.txt").toFile();
		Files.writeString(text.toPath(), "not a puzzle");
		File ccw = dir.resolve("source.ccw").toFile();
		Files.writeString(ccw.toPath(), "<x/>");
		// The active frame is recorded first, so the last check shows that neither refused file
		// replaced it.
		PuzzleFrame before = onEdt(ProgramTest::activePuzzle);

		SwingUtilities.invokeLater(() -> main.showPuzzle(text, null));
		JOptionPane error = waitForOptionPane();
		assertTrue(error.getMessage().toString().contains(LanguageManager.getString("puzzle.error.unsupported")));
		answer(error);

		SwingUtilities.invokeLater(() -> main.showPuzzle(ccw, null));
		JOptionPane ccwError = waitForOptionPane();
		// The unsupported-file message only has to contain its string, but the .ccw refusal must
		// be exactly the localized message.
		assertEquals(LanguageManager.getString("puzzle.error.ccw"), ccwError.getMessage());
		answer(ccwError);
		waitFor(() -> activePuzzle() == before);
	}

	@Test
	void menuActionsCheckRevealRevertAndShowTheSolution() throws Exception {
		PuzzleFrame frame = open(puzzle(false));
		// The cursor starts in the first square, whose solution is C, so a typed x is marked wrong
		// by Check.
		type(frame, "x");
		onEdt(() -> menuItem("menu.actions.check").doClick());
		assertTrue(cell(frame, 0, 0).isCheckedWrong);

		onEdt(() -> frame.grid.setCursorOwner(cell(frame, 0, 0)));
		onEdt(() -> menuItem("menu.actions.revealLetter").doClick());
		assertTrue(cell(frame, 0, 0).getRevealed());
		onEdt(() -> menuItem("menu.actions.revealWord").doClick());
		assertEquals("CAT", row(frame, 0));

		// Revert asks for confirmation first, and answer gives OK, which equals Yes.
		SwingUtilities.invokeLater(() -> menuItem("menu.actions.revert").doClick());
		answer(waitForOptionPane());
		waitFor(() -> row(frame, 0).equals("---") && !cell(frame, 0, 0).getRevealed());

		// The puzzle allows three reveals; the third turns the reveal actions off.
		onEdt(() -> menuItem("menu.actions.revealLetter").doClick());
		assertFalse(menuItem("menu.actions.revealLetter").isEnabled());
		// Called past the disabled menu item, the dispatcher's handler adds no letter, and the
		// first row still reads C--.
		onEdt(() -> frame.getDispatcher().RevealLetterClick(null));
		assertEquals("C--", row(frame, 0));

		SwingUtilities.invokeLater(() -> menuItem("menu.actions.solution").doClick());
		answer(waitForOptionPane());
		// Showing the solution is confirmed the same way, and then it fills every square: CAT, A#O
		// and ROW.
		waitFor(() -> row(frame, 2).equals("ROW") && row(frame, 1).equals("A#O"));
	}

	@Test
	void pencilAndRebusModes() throws Exception {
		PuzzleFrame frame = open(puzzle(false));
		// Pencil mode stays on until the same item is clicked again, and a typed q is stored in
		// upper case.
		onEdt(() -> menuItem("menu.actions.pencil").doClick());
		type(frame, "q");
		assertTrue(cell(frame, 0, 0).isPencilMark());
		assertEquals("Q", cell(frame, 0, 0).getAnswer());
		onEdt(() -> menuItem("menu.actions.pencil").doClick());
		assertFalse(frame.grid.isPencilMode());

		onEdt(() -> frame.grid.setCursorOwner(cell(frame, 2, 2)));
		// In rebus mode, every typed letter goes into the one square, so ab gives AB; after the
		// second click, a typed w replaces it.
		onEdt(() -> toolbarButton("menu.actions.rebus").doClick());
		type(frame, "ab");
		assertEquals("AB", cell(frame, 2, 2).getAnswer());
		assertFalse(cell(frame, 2, 2).isPencilMark());
		onEdt(() -> toolbarButton("menu.actions.rebus").doClick());
		type(frame, "w");
		assertEquals("W", cell(frame, 2, 2).getAnswer());
	}

	@Test
	void anOpenMenuTakesTheKeysThatTheGridWouldTake() throws Exception {
		// Two puzzles are opened so that, once the front one closes, the other becomes active and
		// can be checked for a stray letter.
		PuzzleFrame other = open(puzzle(false));
		PuzzleFrame frame = open(puzzle(false));
		Robot robot = new Robot();
		robot.setAutoDelay(30);
		Container statusBar = statusBar();
		Point click = onEdt(() -> statusBar.getLocationOnScreen());
		// Clicking 20 pixels into the status bar gives the main window focus without touching a
		// grid, so the Robot's keys reach the menu bar.
		robot.mouseMove(click.x + 20, click.y + statusBar.getHeight() / 2);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		waitFor(main::isFocused);
		// Alt+F opens the File menu; C then chooses its Close item.
		robot.keyPress(KeyEvent.VK_ALT);
		robot.keyPress(KeyEvent.VK_F);
		robot.keyRelease(KeyEvent.VK_F);
		robot.keyRelease(KeyEvent.VK_ALT);
		// The C is pressed only once the menu is really open, that is, when the selection path is
		// no longer empty.
		waitFor(() -> MenuSelectionManager.defaultManager().getSelectedPath().length > 0);
		robot.keyPress(KeyEvent.VK_C);
		robot.keyRelease(KeyEvent.VK_C);
		waitFor(() -> find(main.getContentPane(), PuzzleFrame.class, f -> f == frame) == null);
		assertTrue(cell(frame, 0, 0).noAnswer());
		// The C that chose Close is typed into neither puzzle.
		robot.waitForIdle();
		assertEquals(other, onEdt(ProgramTest::activePuzzle));
		assertEquals("---", row(other, 0));
		assertFalse(other.grid.isModified);
	}

	@Test
	void tabMovesTheCursorIntoTheNextCluesWord() throws Exception {
		PuzzleFrame frame = open(puzzle(false));
		// Tab leaves the first word for the next clue's word, which begins at (0, 2), the square
		// numbered 3, so r lands there and the first row stays empty.
		onEdt(() -> frame.getDispatcher().keyPressed(
				new KeyEvent(frame, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_TAB, '\t')));
		type(frame, "r");
		assertEquals("R--", row(frame, 2));
		assertEquals("---", row(frame, 0));

		// Shift+Right inside the word moves along it; off its end, it selects the next clue
		Runnable shiftRight = () -> frame.getDispatcher().keyPressed(new KeyEvent(frame, KeyEvent.KEY_PRESSED, 0,
				InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED));
		onEdt(shiftRight);
		type(frame, "w");
		assertEquals("R-W", row(frame, 2));
		onEdt(shiftRight);
		type(frame, "c");
		assertEquals("C--", row(frame, 0));
	}

	@Test
	void submitPostsTheEntriesToThePuzzlesAddress() throws Exception {
		AtomicReference<String> body = new AtomicReference<String>();
		AtomicReference<String> path = new AtomicReference<String>();
		// Port 0 lets the system pick a free port on the loopback address, and the handler records
		// the request's path and body for the checks.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/submit", exchange -> {
			path.set(exchange.getRequestURI().getPath());
			body.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// A length of -1 tells the server that the reply has no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			PuzzleFrame frame = open(puzzle(false));
			frame.appletSettings.SubmitURL = "http://127.0.0.1:" + server.getAddress().getPort() + "/submit?entries=";
			frame.appletSettings.SubmitMethod = "POST";
			type(frame, "ca");
			onEdt(() -> toolbarButton("menu.actions.submit").doClick());
			// The entries are listed in grid order, with - for each empty square. Eight white
			// squares with c and a typed give CA followed by six dashes, appended to the address's
			// query as the POST body.
			assertEquals("entries=CA------", body.get());

			// an address with no query string takes the entries in its path, and an empty body
			frame.appletSettings.SubmitURL = "http://127.0.0.1:" + server.getAddress().getPort() + "/submit/%SUBMIT%";
			onEdt(() -> toolbarButton("menu.actions.submit").doClick());
			assertEquals("/submit/CA------", path.get());
			assertEquals("", body.get());
		} finally {
			server.stop(0);
		}
	}

	@Test
	void zoomChangesTheCellSizeAndFitResizesTheWindowToTheGrid() throws Exception {
		PuzzleFrame frame = open(puzzle(false));
		// Cell sizes are compared only as bigger or smaller, because the zoom step is not fixed
		// here.
		float size = frame.getPuzzleGridPanel().getCellSize();
		onEdt(() -> menuItem("menu.view.zoomIn").doClick());
		float bigger = frame.getPuzzleGridPanel().getCellSize();
		assertTrue(bigger > size);
		onEdt(() -> menuItem("menu.view.zoomOut").doClick());
		assertTrue(frame.getPuzzleGridPanel().getCellSize() < bigger);

		// With fit on, the window is laid out again around the zoomed grid; with it off, the
		// divider stays where it was.
		assertTrue(MainFrame.fitGrid);
		onEdt(() -> menuItem("menu.view.zoomIn").doClick());
		Callable<Boolean> fitted = () -> frame.getSplitPane().getDividerLocation()
				== frame.getGridPanel().getPreferredSize().width + 20;
		assertTrue(onEdt(fitted));
		onEdt(() -> menuItem("menu.view.fitGrid").doClick());
		onEdt(() -> menuItem("menu.view.zoomIn").doClick());
		assertFalse(onEdt(fitted));
		// Fit is turned back on because the flag is shared by every test, and the test that
		// switches between puzzles expects the fitted divider.
		onEdt(() -> menuItem("menu.view.fitGrid").doClick());
	}

	@Test
	void timerCountsWhileRunningAndNotWhilePaused() throws Exception {
		PuzzleFrame frame = open(puzzle(false));
		AbstractButton timer = find(main.getContentPane(), AbstractButton.class,
				b -> LanguageManager.getString("toolbar.timer").equals(b.getToolTipText()));
		// The timer shows minutes and seconds as separate strings, so 01 and 15 give 75 seconds.
		Callable<Integer> seconds = () -> Integer.parseInt(frame.getTimerMins()) * 60
				+ Integer.parseInt(frame.getTimerSecs());
		int start = onEdt(seconds);
		// Sleeping 2.2 seconds leaves a margin over the two seconds the check asks for.
		Thread.sleep(2200);
		assertTrue(onEdt(seconds) >= start + 2);

		onEdt(() -> timer.doClick());
		assertEquals(LanguageManager.getString("status.paused"), timer.getText());
		int paused = onEdt(seconds);
		Thread.sleep(2200);
		assertEquals(paused, onEdt(seconds));
		// The timer is resumed, so tests that run later see it counting.
		onEdt(() -> timer.doClick());
	}

	@Test
	void saveWritesAFileThatReopensWithTheEntries() throws Exception {
		File file = puzzle(false);
		PuzzleFrame frame = open(file);
		type(frame, "ca");
		onEdt(() -> menuItem("menu.file.save").doClick());
		assertFalse(frame.grid.isModified);

		// The saved file is loaded into a new frame rather than the open one, so the row is read
		// from the file itself.
		PuzzleFrame reopened = onEdt(() -> PuzzleFrame.create(main, file));
		assertEquals("CA-", row(reopened, 0));
	}

	/** Answers the option pane that the program shows next with the given option. */
	static void answer(int option) throws Exception {
		JOptionPane pane = waitForOptionPane();
		// Unlike answer with a pane, this form waits until the pane has closed, so the next step
		// sees the program after the answer.
		onEdt(() -> pane.setValue(option));
		waitFor(() -> !pane.isShowing());
	}

	/** Chooses File > Save As and the given file in its file chooser. */
	static void saveAs(File file) throws Exception {
		// The file chooser is modal, so it is opened with invokeLater. approveSelection then acts
		// like the user pressing its approve button.
		SwingUtilities.invokeLater(() -> menuItem("menu.file.saveAs").doClick());
		JFileChooser chooser = waitForWindow(JDialog.class, JFileChooser.class, c -> true);
		onEdt(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	@Test
	void exitAsksAboutUnsavedEntriesAsTheCloseBoxDoes() throws Exception {
		PuzzleFrame frame = open(puzzle(false));
		type(frame, "c");
		SwingUtilities.invokeLater(() -> menuItem("menu.file.exit").doClick());
		// Cancel keeps both the program and the typed entry.
		answer(JOptionPane.CANCEL_OPTION);
		assertEquals(frame, onEdt(ProgramTest::activePuzzle));
		assertEquals("C--", row(frame, 0));

		// Escape in the box answers as Cancel does.
		SwingUtilities.invokeLater(() -> menuItem("menu.file.exit").doClick());
		JOptionPane box = waitForOptionPane();
		// Looks up the action bound to Escape in the pane's focused-window input map and runs it
		// directly, so the test does not depend on which component has focus.
		Object escape = box.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
		onEdt(() -> box.getActionMap().get(escape).actionPerformed(new ActionEvent(box, ActionEvent.ACTION_PERFORMED, null)));
		waitFor(() -> !box.isShowing());
		assertEquals(frame, onEdt(ProgramTest::activePuzzle));
		assertEquals("C--", row(frame, 0));
		assertTrue(frame.grid.isModified);
	}

	@Test
	void aFailedSaveKeepsThePuzzlesFileAndItsChanges() throws Exception {
		File file = puzzle(false);
		PuzzleFrame frame = open(file);
		type(frame, "c");
		// a folder that is a file can't be written
		saveAs(new File(file, "copy.jpz"));
		answer(JOptionPane.OK_OPTION);
		assertEquals(file, frame.getPuzzleFile());
		assertTrue(frame.grid.isModified);

		// Yes to "Save the changes?" closes the puzzle only when the save succeeds.
		Files.delete(file.toPath());
		// Replacing the puzzle's file with a folder of the same name makes a plain save fail too,
		// so the Yes path meets an error.
		Files.createDirectory(file.toPath());
		SwingUtilities.invokeLater(() -> menuItem("menu.file.close").doClick());
		answer(JOptionPane.YES_OPTION);
		answer(JOptionPane.OK_OPTION);
		assertEquals(frame, onEdt(ProgramTest::activePuzzle));
		SwingUtilities.invokeLater(() -> menuItem("menu.file.close").doClick());
		// No discards the changes without saving, so this close succeeds where the Yes path did
		// not.
		answer(JOptionPane.NO_OPTION);
		waitFor(() -> activePuzzle() != frame);
	}

	@Test
	void circlingAWordSearchWordIsAChangeToSave() throws Exception {
		File file = dir.resolve("search.jpz").toFile();
		// The resource is copied into the temporary folder first, so saves and closes never touch
		// the bundled file.
		Files.copy(ProgramTest.class.getResourceAsStream("/wordsearch.jpz"), file.toPath());
		PuzzleFrame frame = open(file);
		// the saved circles are back, and opening changed nothing
		assertEquals(3, frame.grid.getWords().size());
		assertFalse(frame.grid.isModified);

		// a drag from O to L circles OWL
		onEdt(() -> {
			// Drags through the centres of squares (0, 1) and (2, 1) and then releases, as a mouse
			// drag along the middle row would.
			for (int x : new int[] { 0, 2 }) {
				Rectangle bounds = frame.getPuzzleGridPanel().Squares[x][1].getIntBounds();
				frame.getPuzzleGridPanel().mouseDragged(new MouseEvent(frame, MouseEvent.MOUSE_DRAGGED, 0, 0,
						(int) bounds.getCenterX(), (int) bounds.getCenterY(), 0, false));
			}
			frame.getPuzzleGridPanel().mouseReleased(new MouseEvent(frame, MouseEvent.MOUSE_RELEASED, 0, 0, 0, 0, 1, false));
		});
		assertFalse(frame.grid.findWord("2").isHidden());
		SwingUtilities.invokeLater(() -> menuItem("menu.file.close").doClick());
		// Closing must ask about unsaved changes, since answer waits for a pane; answering No
		// closes the puzzle without saving it.
		answer(JOptionPane.NO_OPTION);
		waitFor(() -> activePuzzle() != frame);
	}

	@Test
	void aPuzzleSavedUnderANewNameIsShownAgainFromTheWindowMenu() throws Exception {
		File first = puzzle(false);
		File second = puzzle(false);
		PuzzleFrame frame = open(first);
		open(second);
		// showPuzzle on a file that is already open brings back its frame, so Save As applies to
		// the first puzzle.
		onEdt(() -> main.showPuzzle(first, null));
		File renamed = dir.resolve("renamed.jpz").toFile();
		saveAs(renamed);
		waitFor(() -> main.getTitle().equals("renamed"));
		// Switches away through the second puzzle's item, and then returns through the item for
		// the new name, which must exist under that path.
		for (File file : new File[] { second, renamed })
			onEdt(() -> windowMenuItem(file).doClick());
		assertEquals(frame, onEdt(ProgramTest::activePuzzle));
		assertEquals("renamed", onEdt(() -> main.getTitle()));
	}

	@Test
	void aSwitchedToPuzzleShowsItsWholeGrid() throws Exception {
		File wide = puzzle(false);
		File narrow = dir.resolve("narrow.ipuz").toFile();
		Files.copy(ProgramTest.class.getResourceAsStream("/small.ipuz"), narrow.toPath());
		open(wide);
		open(narrow);
		// Each switch, including the return to the first puzzle, must lay the divider out again at
		// the grid's preferred width plus 20, which relies on fit being on.
		for (File file : new File[] { wide, narrow, wide }) {
			onEdt(() -> windowMenuItem(file).doClick());
			PuzzleFrame frame = onEdt(ProgramTest::activePuzzle);
			assertEquals(file, frame.getPuzzleFile());
			assertEquals(onEdt(() -> frame.getGridPanel().getPreferredSize().width + 20),
					onEdt(() -> frame.getSplitPane().getDividerLocation()));
		}
	}

	@Test
	void aSecondFileAskedForWhileTheFirstOpensIsOpenedToo() throws Exception {
		File first = puzzle(true);
		File second = puzzle(false);
		// Called from the test thread, like a request from outside the program, rather than
		// through onEdt.
		main.showPuzzleFile(first.getPath());
		// The first one's instructions hold it open; the second waits for the window to settle.
		JOptionPane instructions = waitForOptionPane();
		// Setting the shared flag keeps the window marked as busy, so the second request must
		// wait.
		MainFrame.refreshingState = true;
		main.showPuzzleFile(second.getPath());
		answer(instructions);
		waitFor(() -> activePuzzle().getPuzzleFile().equals(first));
		// The half-second pause gives the waiting request time to act, so the next check shows it
		// did not open while the flag was set.
		Thread.sleep(500);
		MainFrame.refreshingState = false;
		waitFor(() -> activePuzzle().getPuzzleFile().equals(second));
	}

	@Test
	void anEmptyClueListAndAClueWithoutAWordLeaveTheListsWorking() throws Exception {
		File acrossOnly = dir.resolve("across.ipuz").toFile();
		try (InputStream in = ProgramTest.class.getResourceAsStream("/small.ipuz")) {
			Files.writeString(acrossOnly.toPath(), new String(in.readAllBytes(), StandardCharsets.UTF_8)
					.replaceAll("\"Down\": \\[.*\\]", "\"Down\": []"));
		}
		SwingUtilities.invokeLater(() -> main.showPuzzle(acrossOnly, null));
		waitFor(() -> activePuzzle() != null && activePuzzle().getPuzzleFile().equals(acrossOnly));
		File note = puzzle(false);
		// String.replace changes every occurrence, so each clue list in the copy gains a clue with
		// an empty number and no word.
		Files.writeString(note.toPath(), Files.readString(note.toPath()).replace("</clues>", "<clue number=\"\">See 1</clue></clues>"));
		PuzzleFrame frame = open(note);
		type(frame, "ca");
		// Tab still skips to the clue at (0, 2), so R lands there, with the unnumbered clue in the
		// list.
		onEdt(() -> frame.getDispatcher().keyPressed(new KeyEvent(frame, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_TAB, '\t')));
		type(frame, "r");
		assertEquals("CA-", row(frame, 0));
		assertEquals("R--", row(frame, 2));
	}

	@Test
	void closedPuzzlesGoToRecentFilesAndOpenOnesToTheWindowMenu() throws Exception {
		File first = puzzle(false);
		File second = puzzle(false);
		open(first);
		open(second);
		for (File file : new File[] { first, second })
			assertNotNull(windowMenuItem(file));

		// Close acts on the active puzzle, which is the second one opened.
		onEdt(() -> menuItem("menu.file.close").doClick());
		assertNull(windowMenuItem(second));
		// Open Recent is a submenu, and JMenu extends JMenuItem, so menuItem finds it and the cast
		// holds; find then reaches its items through getMenuComponents.
		JMenu recent = (JMenu) menuItem("menu.file.openRecent");
		assertNotNull(find(recent, JMenuItem.class, i -> second.getName().equals(i.getText())));
	}

	/** A printer for the puzzle file's text, loaded as PuzzleFrame loads it. */
	static CCPrinter printer(byte[] xml) {
		AppletSettings settings = new AppletSettings();
		Grid grid = new Grid();
		ClueBlock clueBlock = new ClueBlock(grid);
		// Loads without format detection, but keeps the order load, then initAfterLoad, as the
		// printer needs built words.
		new XmlLoader(xml).load(settings, grid, clueBlock);
		grid.initAfterLoad(clueBlock);
		return new CCPrinter(grid, clueBlock, settings);
	}

	/** A white sheet of the format's size to print on. */
	static BufferedImage whitePage(PageFormat format) {
		// The page is measured in points, one pixel per 1/72 inch; the default PageFormat uses
		// letter paper, 612 by 792.
		BufferedImage page = new BufferedImage((int) format.getWidth(), (int) format.getHeight(),
				BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = page.createGraphics();
		g.setColor(java.awt.Color.white);
		g.fillRect(0, 0, page.getWidth(), page.getHeight());
		return page;
	}

	@Test
	void printerDrawsTheGridAndCluesOfPageZero() throws Exception {
		CCPrinter printer = printer(Files.readAllBytes(puzzle(false).toPath()));
		PageFormat format = new PageFormat();
		BufferedImage page = whitePage(format);
		java.awt.Graphics2D g = page.createGraphics();
		assertEquals(Printable.PAGE_EXISTS, printer.print(g, format, 0));
		// The whole puzzle fits on page 0, so page 1 does not exist.
		assertEquals(Printable.NO_SUCH_PAGE, printer.print(g, format, 1));

		// The grid, with its black block square, sits under the title; the clue lists follow below.
		int black = 0, belowGrid = 0;
		for (int y = 0; y < page.getHeight(); y++)
			for (int x = 0; x < page.getWidth(); x++) {
				int rgb = page.getRGB(x, y);
				// Pure black pixels are counted only in the top quarter, the first 198 rows of a
				// 792-row page. Dark pixels below that quarter stand for clue text.
				if ((rgb & 0xFFFFFF) == 0 && y < page.getHeight() / 4)
					black++;
				if ((rgb & 0x808080) == 0 && y > page.getHeight() / 4)
					belowGrid++;
			}
		assertTrue(black > 100, "grid drawn");
		assertTrue(belowGrid > 100, "clues drawn");
	}

	@Test
	void aKeywordLongerThanTheGridIsPrintedWithinTheGridsWidth() throws Exception {
		// no clue lists, so the page holds the title, the grid and the five-cell keyword below it
		String xml = Files.readString(puzzle(false).toPath()).replaceAll("(?s)<clues ordering.*</clues>",
				"<word id=\"5\" keyword=\"true\"><cells x=\"1\" y=\"1\"/><cells x=\"2\" y=\"1\"/><cells x=\"3\" y=\"1\"/>"
						+ "<cells x=\"1\" y=\"2\"/><cells x=\"3\" y=\"2\"/></word>");
		PageFormat format = new PageFormat();
		BufferedImage page = whitePage(format);
		printer(xml.getBytes(StandardCharsets.UTF_8)).print(page.createGraphics(), format, 0);

		// The grid's top line is the first long dark run; the keyword below, centred, reaches at
		// most a line or two further right.
		int top = 0, gridRight = 0, right = 0;
		for (int y = 0; y < page.getHeight(); y++)
			for (int x = 0, run = 0; x < page.getWidth(); x++) {
				boolean dark = (page.getRGB(x, y) & 0x808080) == 0;
				// run counts consecutive dark pixels along a row and resets at each light one, so
				// a stretch of more than 30 marks the grid's top line.
				run = dark ? run + 1 : 0;
				if (top == 0 && run > 30)
					top = y;
				// On that top row, gridRight ends at its rightmost dark pixel; every dark pixel
				// below then pushes right outward.
				if (dark && top == y)
					gridRight = x;
				if (dark && top > 0 && y > top)
					right = Math.max(right, x);
			}
		assertTrue(top > 0);
		// The keyword may pass the grid's right edge by fewer than eight pixels, about the width
		// of a border line.
		assertTrue(right < gridRight + 8, right + " past " + gridRight);
	}

	@Test
	void helpViewerShowsItsFivePages() throws Exception {
		SimpleHelpViewer viewer = onEdt(() -> SimpleHelpViewer.create("Help"));
		JTabbedPane tabs = find(viewer.getContentPane(), JTabbedPane.class, t -> true);
		assertEquals(5, tabs.getTabCount());
		for (int i = 0; i < 5; i++) {
			JEditorPane page = find((Container) tabs.getComponentAt(i), JEditorPane.class, p -> true);
			// Pages load asynchronously, so each tab is polled until its page is set and its text
			// has a heading.
			waitFor(() -> page.getPage() != null && text(page).contains("<h2>"));
		}
		// The buttons page links to the pencil page, and the viewer follows the link in its pane.
		JEditorPane buttons = find((Container) tabs.getComponentAt(2), JEditorPane.class, p -> true);
		waitFor(() -> text(buttons).contains("href=\"pencil.html\""));
		// The link is resolved against the page's base, giving the same URL the viewer must then
		// load.
		URL target = new URL(((HTMLDocument) buttons.getDocument()).getBase(), "pencil.html");
		AtomicReference<Object> loaded = new AtomicReference<Object>();
		// The listener stores the page value that each page change brings, which shows which page
		// the pane moved to.
		buttons.addPropertyChangeListener("page", e -> loaded.set(e.getNewValue()));
		onEdt(() -> buttons.fireHyperlinkUpdate(new HyperlinkEvent(buttons, HyperlinkEvent.EventType.ACTIVATED, target)));
		waitFor(() -> target.equals(loaded.get()));
		assertTrue(onEdt(() -> buttons.getText()).contains("Turn on"));
		onEdt(viewer::dispose);
	}

	@Test
	void closedPrintDialogsLeaveTheWindowIdle() throws Exception {
		PuzzleFrame frame = open(puzzle(false));
		JLabel status = find(statusBar(), JLabel.class, l -> true);
		// Cancel closes the program's print dialog; a layout button prints, and this machine's
		// platform dialog then reports that it has no printer.
		for (String key : new String[] { "print.cancel", "print.columns3" }) {
			SwingUtilities.invokeLater(() -> menuItem("menu.file.print").doClick());
			AbstractButton button = waitForWindow(PrintDialog.class, AbstractButton.class,
					b -> LanguageManager.getString(key).equals(b.getText()));
			SwingUtilities.invokeLater(button::doClick);
			if (key.equals("print.columns3"))
				answer(JOptionPane.OK_OPTION);
			waitFor(() -> !button.isShowing() && status.getText().equals(frame.getPuzzleCopyrightInfo()));
			// Each way out must also leave the main window's cursor at the default rather than a
			// busy cursor.
			assertEquals(Cursor.DEFAULT_CURSOR, onEdt(() -> main.getCursor().getType()));
		}
	}

	@Test
	void aboutBoxShowsTheVersionAndOpensTheSystemInformation() throws Exception {
		AboutBox about = onEdt(() -> AboutBox.create(main, false));
		// The version label must be exactly the formatted version, and that text must contain the
		// plain version string.
		assertNotNull(find(about.getContentPane(), JLabel.class,
				l -> l.getText().equals(VersionInfo.getFormattedVersion()) && l.getText().contains(VersionInfo.getVersion())));
		// Started with invokeLater, because the button opens the system information window.
		SwingUtilities.invokeLater(() -> find(about.getContentPane(), AbstractButton.class,
				b -> LanguageManager.getString("sysinfo.title").equals(b.getText())).doClick());
		JButton close = waitForWindow(SystemInfoDialog.class, JButton.class,
				b -> LanguageManager.getString("sysinfo.close").equals(b.getText()));
		// Copy shows that it copied while the window goes on answering, then resets.
		JButton copy = find(SwingUtilities.getWindowAncestor(close), JButton.class,
				b -> LanguageManager.getString("sysinfo.copy").equals(b.getText()));
		onEdt(() -> copy.doClick());
		assertEquals(LanguageManager.getString("sysinfo.copied"), onEdt(copy::getText));
		// The label goes back to Copy after a delay, so the check polls rather than reading once.
		waitFor(() -> copy.getText().equals(LanguageManager.getString("sysinfo.copy")));
		onEdt(() -> close.doClick());
		onEdt(about::dispose);
	}

	@Test
	void clueFontDialogChangesThePuzzlesClueFont() throws Exception {
		PuzzleFrame frame = open(puzzle(false));
		SwingUtilities.invokeLater(() -> menuItem("menu.view.clueFont").doClick());
		JSpinner size = waitForWindow(FontChoose.class, JSpinner.class, s -> true);
		JButton ok = waitForWindow(FontChoose.class, JButton.class, b -> LanguageManager.getString("about.ok").equals(b.getText()));
		onEdt(() -> {
			// The spinner is set to 40 and OK is pressed in the same event task, so the dialog
			// reads the new size when it closes.
			size.setValue(40);
			ok.doClick();
		});
		waitFor(() -> frame.getClueFont().getSize() == 40);

		// Page Down scrolls the rebuilt Down list, the one shown, to its selected clue.
		onEdt(() -> frame.grid.setCursorOwner(cell(frame, 2, 2)));
		// Selects word 4, TOW, a Down word through square (2, 2), so the Down list shows a
		// selected clue.
		onEdt(() -> frame.grid.selectWord(frame.grid.findWord("4")));
		// The selected clue panel sits in a viewport, so scrolling it is measured as the view
		// position.
		JViewport down = onEdt(() -> (JViewport) find(frame, ClueContentPanel.class, ClueContentPanel::isSelected).getParent());
		// Scrolling to the top first means any later offset comes from Page Down.
		onEdt(() -> down.setViewPosition(new Point(0, 0)));
		onEdt(() -> frame.getDispatcher().keyPressed(
				new KeyEvent(frame, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_PAGE_DOWN, KeyEvent.CHAR_UNDEFINED)));
		assertTrue(onEdt(() -> down.getViewPosition().y) > 0);
	}

	@Test
	void scratchPadKeepsItsTextBetweenShowings() throws Exception {
		onEdt(() -> menuItem("menu.view.scratchPad").doClick());
		ScratchDialog pad = main.scratchPad;
		assertTrue(pad.isShowing());
		onEdt(() -> find(pad.getContentPane(), JTextArea.class, t -> true).setText("ROW?"));
		onEdt(() -> find(pad.getContentPane(), AbstractButton.class,
				b -> LanguageManager.getString("scratchpad.close").equals(b.getText())).doClick());
		assertFalse(pad.isShowing());
		onEdt(() -> menuItem("menu.view.scratchPad").doClick());
		assertEquals("ROW?", find(pad.getContentPane(), JTextArea.class, t -> true).getText());
		onEdt(pad::dispose);

		// With no room beside its frame, the pad's text grows past its window and scrolls.
		JFrame crowding = onEdt(() -> {
			JFrame f = new JFrame();
			// Places a 100-pixel-wide frame at the right edge of the usable screen area, leaving
			// no room beside it for the pad.
			f.setBounds(GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().width - 100, 0, 100, 100);
			return f;
		});
		ScratchDialog crowded = onEdt(() -> ScratchDialog.create(crowding));
		JTextArea text = find(crowded.getContentPane(), JTextArea.class, t -> true);
		// Five hundred lines make the text far taller than the viewport, so its preferred height
		// must exceed its parent's.
		onEdt(() -> text.setText("line\n".repeat(500)));
		assertTrue(onEdt(() -> text.getPreferredSize().height > text.getParent().getHeight()));
		onEdt(crowded::dispose);
		onEdt(crowding::dispose);
	}

	@Test
	void themeChoiceIsStoredForTheNextStart() throws Exception {
		SwingUtilities.invokeLater(() -> menuItem("menu.view.theme.dark").doClick());
		JOptionPane message = waitForOptionPane();
		assertEquals(LanguageManager.getString("dialog.theme.changed"), message.getMessage());
		answer(message);
		// The theme is written under the program's preferences node with the key themeMode, where
		// the next start reads it.
		assertEquals(MainFrame.THEME_DARK, Preferences.userRoot().node(MainFrame.PrefsRoot).get("themeMode", null));
		// Setting the theme back to system restores the stored choice, because user preferences
		// persist after the test run.
		SwingUtilities.invokeLater(() -> menuItem("menu.view.theme.system").doClick());
		answer(waitForOptionPane());
	}
	@Test
	void downloadedPuzzleOpensUnderItsNameAndAFailedOneDoesNot() throws Exception {
		// The served bytes are an entry-free copy of the bundled puzzle, read once and sent for
		// every request.
		byte[] served = Files.readAllBytes(puzzle(false).toPath());
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/puzzles/daily.jpz", exchange -> {
			exchange.sendResponseHeaders(200, served.length);
			exchange.getResponseBody().write(served);
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/puzzles/";
		try {
			PuzzleFrame before = onEdt(ProgramTest::activePuzzle);
			// No context is registered for missing.jpz, so the server answers it with a not-found
			// error.
			DownloadDialog failed = download(base + "missing.jpz");
			JOptionPane error = waitForOptionPane();
			assertTrue(error.getMessage().toString().startsWith(LanguageManager.getString("download.error.message")));
			answer(error);
			// After the error, the dialog stays open until Cancel is pressed, and the active
			// puzzle is unchanged.
			onEdt(() -> find(failed.getContentPane(), AbstractButton.class,
					b -> LanguageManager.getString("download.cancel").equals(b.getText())).doClick());
			waitFor(() -> !failed.isShowing());
			assertEquals(before, onEdt(ProgramTest::activePuzzle));

			download(base + "daily.jpz");
			waitFor(() -> activePuzzle() != before && activePuzzle() != null);
			// The downloaded puzzle is named after the last part of its address without the
			// extension, and the window title shows the same name.
			assertEquals("daily", activePuzzle().getDisplayName());
			assertEquals("daily", onEdt(() -> main.getTitle()));
		} finally {
			server.stop(0);
		}
	}

	/** Opens File > Download, types the address and presses Open. */
	static DownloadDialog download(String address) throws Exception {
		SwingUtilities.invokeLater(() -> menuItem("menu.file.download").doClick());
		JTextField field = waitForWindow(DownloadDialog.class, JTextField.class, f -> true);
		DownloadDialog dialog = (DownloadDialog) SwingUtilities.getWindowAncestor(field);
		onEdt(() -> {
			// Calling the key listeners directly does not insert the z, since only setText changes
			// the field. The typed event just triggers the dialog's reaction to a change in the
			// address.
			field.setText(address);
			// the dialog's own key handler, as a typed key reaches it
			for (java.awt.event.KeyListener listener : field.getKeyListeners())
				listener.keyTyped(new KeyEvent(field, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'z'));
		});
		// Open is pressed with invokeLater, because a failed download shows a modal error pane.
		SwingUtilities.invokeLater(() -> find(dialog.getContentPane(), AbstractButton.class,
				b -> LanguageManager.getString("download.open").equals(b.getText())).doClick());
		return dialog;
	}
}
