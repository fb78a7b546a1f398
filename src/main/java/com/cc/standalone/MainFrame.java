package com.cc.standalone;

import com.cc.domain.CrosswordActions;
import com.cc.standalone.components.DownloadDialog;
import com.cc.standalone.components.FontChoose;
import com.cc.standalone.components.ScratchDialog;
import com.cc.standalone.i18n.LanguageConfig;
import com.cc.standalone.i18n.LanguageManager;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * This is the application window that shows the currently loaded puzzles, one at a time. 
 *         
 */
public class MainFrame extends JFrame {
	private static final long serialVersionUID = 1L;
	
	private static final int RECENT_FILES_COUNT = 12;
	private static String AppName;  // application name
	public static final String PrefsRoot = "/com/wordwebsoftware/crosswordsolver";
 			
	private class OpenPuzzleAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		private final File selectedFile;

		private OpenPuzzleAction(String name, File selectedFile) {
			super(name);
			this.selectedFile = selectedFile;
		}

		public void actionPerformed(ActionEvent e) {
			showPuzzle(selectedFile, null);
		}
		
		/**
		 * This path is the value persisted to preferences for the recent list.
		 */
		public String getAbsolutePathToPuzzleFile() {
			return selectedFile.getAbsolutePath();
		}
		
		/**
		 * hashCode and equals use only the file, not the label, so duplicates are detected by
		 * path.
		 */
		@Override
		public int hashCode() {
			return selectedFile.hashCode();
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof OpenPuzzleAction) {
				OpenPuzzleAction other = (OpenPuzzleAction)obj;
				return other.selectedFile.equals(this.selectedFile);
			}
			return false;
		}
	}		

	public static final boolean MAC_OS_X = PlatformUtils.IS_MAC;
	
	// get sample puzzle directory
	private static final String PUZZLE_DIR = System.getProperty("solver.puzdir");

	public Font overrideClueFont = null;
	
	public static String previousDir = null;

	public static boolean fitGrid = true;
	public static boolean showTimer = true;
	
	// theme modes
	public static final String THEME_SYSTEM = "system";
	public static final String THEME_LIGHT = "light";
	public static final String THEME_DARK = "dark";
	public static String themeMode = THEME_SYSTEM;

	static JToggleButton pencilButton;
	static JMenuItem pencilMenuItem;
	static JMenuItem fontMenu;
	
	static JToggleButton rebusButton;
	static JButton instructionButton;
		
	private JPanel puzzlePanel = new JPanel(new CardLayout());	
	private JToggleButton timeBut = new JToggleButton("00:00");
	private JPanel timerPlaceholder = new JPanel();
	private JLabel messageLabel = new JLabel("");
	private JToolBar toolbar = new JToolBar();

	private PuzzleFrame activePuzzleFrame; // the currently visible puzzle
	
	private JMenu switchToMenu;	
	private JMenu recentFilesMenu;
	private ArrayList<PuzzleFrame> puzzleFrames = new ArrayList<PuzzleFrame>();
	
	// actions relating to Puzzle Frame
	private AbstractAction openPuzzleAction;
	private AbstractAction closePuzzleAction;
	private AbstractAction savePuzzleAction;
	private AbstractAction saveAsPuzzleAction;
	private AbstractAction printPuzzleAction;
	private AbstractAction revealAction;
	private AbstractAction instructionAction;
	private AbstractAction revealLetterAction;
	private JButton submitButton;
	
	private AbstractAction submitAction;
	private AbstractAction revertAction;
	private AbstractAction solutionAction;
	private AbstractAction checkAction;
	private AbstractAction pencilModeAction;
	private AbstractAction rebusAction;
	private AbstractAction zoomInAction;
	private AbstractAction zoomOutAction;
	private AbstractAction scratchPadAction;
		
	private AbstractAction fontAction;
	protected Dimension storedSize;
	
	private PuzzleAction fitGridAction;
	private JCheckBoxMenuItem fitGridMenuItem;

	private LinkedList<OpenPuzzleAction> openRecentFileActions = new LinkedList<OpenPuzzleAction>();
	
	private transient Timer tickTimer;

	/**
	 *  Initialize the MainFrame
	 *  
	 */
	public MainFrame() {
		super(LanguageManager.getString("app.name"));
		AppName = LanguageManager.getString("app.name");
		
		try {
			
			// load saved settings if available			
			loadSettings();	
					
			// These menus are created before the deferred menu build and recent-file load that use
			// them.
			switchToMenu = new JMenu(LanguageManager.getString("menu.window"));
			recentFilesMenu = new JMenu(LanguageManager.getString("menu.file.openRecent"));
			
			// Load recent files from file asynchronously
			final MainFrame thisFrame = this;
			// Deferred to the event thread. This load runs before the menu build queued below, so
			// the recent menu has entries when it is attached.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					thisFrame.loadRecentFilesFromFile();
					thisFrame.updateRecentFilesMenu();
				}
			});
			
			messageLabel = new JLabel("");
			submitButton = new JButton();
			rebusButton = new JToggleButton();
			instructionButton = new JButton();
			
			pencilButton = new JToggleButton();
			fontMenu = new JMenuItem(LanguageManager.getString("menu.view.clueFont"));
		
			zoomInAction = new PuzzleAction(LanguageManager.getString("menu.view.zoomIn"), "zoom-in") {
				public void actionPerformed(ActionEvent e) {
					implementZoom(true);
				}
			};
		
			zoomOutAction = new PuzzleAction(LanguageManager.getString("menu.view.zoomOut"), "zoom-out") {
				public void actionPerformed(ActionEvent e) {
					implementZoom(false);
				}
			};	
		
			fontAction = new PuzzleAction(LanguageManager.getString("menu.view.clueFont"), null) {
				public void actionPerformed(ActionEvent e) {
					if (activePuzzleFrame != null) {
						boolean clueSquaresOnly = activePuzzleFrame.isClueSquaresOnlyPuzzle();
						Font editableFont = activePuzzleFrame.getEditableClueFont();
						// Starts from the active puzzle's current editable clue font.
						FontChoose box = FontChoose.create(MainFrame.this, editableFont.getSize(), editableFont.getFamily(), false);
						// we don't support changing the size of clue square only puzzles in the interface
						// but allow changing the font family
						if (clueSquaresOnly) {
							box.setSizeSelectionVisible(false);
							box.setUseAllVisible(false);
						}
						CenterAndShowDialog(box);
						if (box.getReturnStatus() == FontChoose.RET_OK) {
							String fontFamily = box.getSelectedFont();
							if (clueSquaresOnly) {
								activePuzzleFrame.changeClueSquareFontFamily(fontFamily);
							} else {
								int fontSize = box.getSelectedSize();
		
								Font clueFont = activePuzzleFrame.getClueFont();
								Font newFont = new Font(fontFamily, clueFont.getStyle(), fontSize);
								// "Use all" saves the font as the override for later puzzles.
								// Otherwise the override is cleared, and the change applies only
								// to this puzzle.
								if (box.useAll())
									overrideClueFont = newFont;
								else
									overrideClueFont = null;
		
								saveSettings();
								activePuzzleFrame.changePuzzleFontFamily(newFont);
							}
							refreshFrameFromState(false);		
						}
					}
				}
			};	
		
			closePuzzleAction = new AbstractAction(LanguageManager.getString("menu.file.close")) {
				public void actionPerformed(ActionEvent e) {
					closePuzzleAndRefresh();
				}
			};			
		
			printPuzzleAction = new PuzzleAction(LanguageManager.getString("menu.file.print"), "print") {
				public void actionPerformed(ActionEvent e) {
					if (activePuzzleFrame != null)
						activePuzzleFrame.printClick();	
				}
			};	
			
			savePuzzleAction = new PuzzleAction(LanguageManager.getString("menu.file.save"), "save") {
				public void actionPerformed(ActionEvent e) {
					if (activePuzzleFrame != null)
						savePuzzle(false);
				}
			};	
			
			saveAsPuzzleAction = new PuzzleAction(LanguageManager.getString("menu.file.saveAs"), "save") {
				public void actionPerformed(ActionEvent e) {
					if (activePuzzleFrame != null)
						savePuzzle(true);
				}
			};	
						
			revealAction = new PuzzleAction(LanguageManager.getString("menu.actions.revealWord"), "reveal_word_new") {
				protected int getAppletAction() {
					return CrosswordActions.REVEAL_ACTION;
				}
			};

			revealLetterAction = new PuzzleAction(LanguageManager.getString("menu.actions.revealLetter"), "reveal_letter_new") {
				protected int getAppletAction() {
					return CrosswordActions.REVEAL_LETTER_ACTION;
				}
			};
		
			submitAction = new PuzzleAction(LanguageManager.getString("menu.actions.submit"), "submit") {
				protected int getAppletAction() {
					return CrosswordActions.SUBMIT_ACTION;
				}
			};
		
			revertAction = new PuzzleAction(LanguageManager.getString("menu.actions.revert"), "revert") {						 
				protected int getAppletAction() {
					return CrosswordActions.REVERT_ACTION;
				}
			};
		
			pencilModeAction = new PuzzleAction(LanguageManager.getString("menu.actions.pencil"), "pencil") {
				protected int getAppletAction() {
					return CrosswordActions.PENCIL_ACTION;
				}
			};	
		
			solutionAction = new PuzzleAction(LanguageManager.getString("menu.actions.solution"), "solution2") {
				protected int getAppletAction() {
					return CrosswordActions.SOLUTION_ACTION;
				}
			};	
		
			checkAction = new PuzzleAction(LanguageManager.getString("menu.actions.check"), "check") {
				protected int getAppletAction() {
					return CrosswordActions.CHECK_ACTION;
				}
			};
		
			rebusAction = new PuzzleAction(LanguageManager.getString("menu.actions.rebus"), "rebus") {
				public void actionPerformed(ActionEvent e) {
					activePuzzleFrame.toggleRebusMode();
				}
			};
		
			instructionAction = new PuzzleAction(LanguageManager.getString("menu.file.instructions"), "qmark") {
				public void actionPerformed(ActionEvent e) {
					activePuzzleFrame.showInstructions();
				}
			};
		
			scratchPadAction = new PuzzleAction(LanguageManager.getString("menu.view.scratchPad"), null) {
				public void actionPerformed(ActionEvent e) {
					showScratchPad();
				}
			};		
			
			final MainFrame frame = this;
			
			// The menu, timer, handlers and layout are built later on the event thread, after the
			// constructor returns. Code that needs them must not run before this task.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// set up the menu bar with all menus 
					menuBar = new JMenuBar();
					menuBar.setLayout(new BoxLayout(menuBar, BoxLayout.X_AXIS));
					frame.setJMenuBar(menuBar);
					compileMenu();
					compileTimer();	
					registerApplicationEventHandlers();		
				
					// Load recent files
					frame.loadRecentFilesFromFile();
				
					// set up GUI
					setupUI();
				}
			});
			
		} catch (Exception e) {
			System.err.println("Error initializing MainFrame: " + e.getMessage());
			e.printStackTrace();
			// Any failure while building the frame ends the process with status 1.
			System.exit(1);
		}
	}
	
	/**
	 * Set up the user interface components
	 */
	private void setupUI() {
		JPanel panel = new JPanel(new BorderLayout());

		// The placeholder takes the timer's preferred size, so hiding the timer does not shift the
		// message label.
		timerPlaceholder.setPreferredSize(timeBut.getPreferredSize());

		if (showTimer)
			panel.add(timeBut, BorderLayout.EAST);
		else
			panel.add(timerPlaceholder, BorderLayout.EAST);

		panel.add(messageLabel, BorderLayout.CENTER);
		panel.setBorder(BorderFactory.createTitledBorder(""));				
		
		getContentPane().setLayout(new BorderLayout());

		// Use standard Swing background color
		puzzlePanel.setBackground(UIManager.getColor("Panel.background"));
	    
		toolbar.setFloatable(false);
		// Padding around the toolbar buttons
		toolbar.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		// Transparent toolbar area
		toolbar.setOpaque(false);

			
		getContentPane().add(puzzlePanel, BorderLayout.CENTER);
		getContentPane().add(panel, BorderLayout.SOUTH);
		
		// create a panel to make the toolbar fill the width
		JPanel topPanel = new JPanel(new BorderLayout(0, 0));			
		topPanel.add(toolbar, BorderLayout.NORTH);
		getContentPane().add(topPanel, BorderLayout.NORTH);
	

		// accept puzzle files dropped onto the window
		new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, new DropPuzzleFileListener(this), true, null);
            
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher() {
			// whether the last key press went to an open menu, which has closed by the time the
			// press's typed character comes
			private boolean menuTookKey;

			@Override
			public boolean dispatchKeyEvent(final KeyEvent e) {
				if (e.getID() == KeyEvent.KEY_PRESSED)
					menuTookKey = MenuSelectionManager.defaultManager().getSelectedPath().length > 0;
				
				// only handle if no special keys are pressed and no menu is open (i.e. let default
				// system behaviour work)
				if (activePuzzleFrame == null || !MainFrame.this.isActive() || e.isMetaDown() || e.isControlDown() || e.isAltDown()
						|| MenuSelectionManager.defaultManager().getSelectedPath().length > 0)
					return false; // do nothing (don't break components using regular event dispatch mechanism)
				
				switch (e.getID()) {
				case KeyEvent.KEY_PRESSED:
					activePuzzleFrame.getDispatcher().keyPressed(e);
					break;
				case KeyEvent.KEY_RELEASED:
					activePuzzleFrame.getDispatcher().keyReleased(e);
					break;
				case KeyEvent.KEY_TYPED:
					if (!menuTookKey)
						activePuzzleFrame.getDispatcher().keyTyped(e);
					break;
				default:
					return false;
				}
				// Returning true consumes the event, so focused Swing components never see plain
				// typing while a puzzle is shown.
				return true;
			}
		});
		
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				frameResized(e);
			}
		});	
	}
	
	@Override
	public void dispose() {		
		// closePuzzle with noRefresh skips all prompts, so unsaved changes are discarded here.
		// Each closed puzzle is still added to the recent list.
		while (activePuzzleFrame != null)
			closePuzzle(true);
		
		tickTimer.cancel();
		
		if (previousDir != null)
			Preferences.userRoot().node(PrefsRoot).put("previousDir", previousDir);

		super.dispose();
		
		// Exits the JVM even if other windows remain. Exiting also stops the non-daemon tick timer
		// thread.
		System.exit(0);
	}
	
	@Override
	protected void processWindowEvent(WindowEvent e) {
		// take 'close box' clicks as quit
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			// dispose saves the last folder and exits, as File > Exit does
			if (quit()) {
				dispose();
			}
		} else {
			super.processWindowEvent(e);
		}
	}
	
	/**
	 * Close puzzles or quit the application 
	 * @return false if the user cancelled closing a puzzle
	 */
	public boolean quit() {
		boolean hasClosed = false;
		// Each successful query closes the active puzzle and moves activation to another one. The
		// loop ends when none remain, or it returns false on the first cancel, leaving the rest
		// open.
		while (activePuzzleFrame != null) {
			// After the first close, the frame is refreshed before prompting for another modified
			// puzzle, so the user can see which puzzle the save prompt refers to.
			if (activePuzzleFrame.grid.isModified && hasClosed)
				refreshFrameFromState();
			
			if (!queryClosePuzzle())
				return false;
			
			hasClosed = true;
		}		
		return true;
	}
	
	/**
	 *  Save user settings to the preferences store
	 */
	private void saveSettings() {		
		Preferences prefs = Preferences.userRoot().node(PrefsRoot);
		// The clue font is stored as a flag plus family and size. When the flag is false, the old
		// name and size keys are left as they are.
		prefs.putBoolean("clueFont", overrideClueFont != null);
		
		if (overrideClueFont != null) {
			prefs.put("clueName", overrideClueFont.getFamily());
			prefs.putInt("clueSize", overrideClueFont.getSize());
		}
		
		prefs.putBoolean("fitGrid", fitGrid);	
		prefs.putBoolean("showTimer", showTimer);
		prefs.put("themeMode", themeMode);
	}
	
	/**
	 *  Load user settings from the preferences store
	 */	
	private void loadSettings() {
		Preferences prefs = Preferences.userRoot().node(PrefsRoot);
		previousDir = prefs.get("previousDir", null);

		overrideClueFont = null;
		if (prefs.getBoolean("clueFont", false)) {
			String fontFamily = prefs.get("clueName", "SansSerif");
			int fontSize = prefs.getInt("clueSize", 12);

			// The restored override is always PLAIN. The style is not persisted; the font action
			// builds the font from the puzzle font's own style.
			overrideClueFont = new Font(fontFamily, Font.PLAIN, fontSize);
		}
		
		fitGrid = prefs.getBoolean("fitGrid", true);
		showTimer = prefs.getBoolean("showTimer", true);
		// Theme changes are only stored here. The message shown after selection tells the user
		// when the change takes effect.
		themeMode = prefs.get("themeMode", MainFrame.THEME_SYSTEM);
	}
	
	/*
	 * Load recent files from preferences
	 */
	private void loadRecentFilesFromFile() {
		Preferences prefs = Preferences.userRoot().node(PrefsRoot);

		// The recent list is rebuilt from preferences. doFiles is false here, so addToRecent
		// neither recurses into this method nor writes back.
		int numRecent = prefs.getInt("NumRecent", 0);
		openRecentFileActions.clear();
		for (int i = 0; i < numRecent; i++) {
			addToRecent(new File(prefs.get("file" + i, "")), false);						
		}		 
	}
	
	/**
	 * Update the recent files menu
	 */
	private void updateRecentFilesMenu() {
		recentFilesMenu.removeAll();
		if (openRecentFileActions.size() == 0) {
			recentFilesMenu.setEnabled(false);
		} else {
			recentFilesMenu.setEnabled(true);
			for (OpenPuzzleAction action : openRecentFileActions) {
				recentFilesMenu.add(action);
			}
		}
	}

	private void compileTimer() {
		timeBut.setEnabled(false);
		timeBut.setToolTipText(LanguageManager.getString("toolbar.timer"));
		timeBut.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (activePuzzleFrame != null) {
					// The toggle state is the pause state. When the timer is resumed, the label is
					// restored at once rather than waiting for the next tick.
					if (timeBut.isSelected()) {
						activePuzzleFrame.pauseTimer(true);
						timeBut.setText(LanguageManager.getString("status.paused"));
					} else {
						activePuzzleFrame.pauseTimer(false);
				
						String timerMins = activePuzzleFrame.getTimerMins();
						String timerSecs = activePuzzleFrame.getTimerSecs();
				
						timeBut.setText(timerMins + ":" + timerSecs);
					}
				}
			}
		});

		// The java.util.Timer thread hands each tick, once per second starting immediately, to the
		// Swing event thread, where the puzzles and the button change. While the frame is hidden,
		// the puzzle timer does not advance.
		Runnable tick = new Runnable() {
			public void run() {
				if (activePuzzleFrame != null) {
					if (!isVisible())
						return;
					
					activePuzzleFrame.timerTick();
					
					if (showTimer) {
						timeBut.setEnabled(true);
						timeBut.setContentAreaFilled(true); 
						timeBut.setBorderPainted(true); 

						// A paused (selected) button keeps its "paused" label instead of showing
						// the time.
						if (!timeBut.isSelected()) {
							String timerMins = activePuzzleFrame.getTimerMins();
							String timerSecs = activePuzzleFrame.getTimerSecs();
				
							timeBut.setText(timerMins + ":" + timerSecs);
						}
					}
				} else {
					if (showTimer) {
						timeBut.setText("00:00");
						timeBut.setEnabled(false);
					}
				}
			}
		};

		TimerTask runTimer = new TimerTask() {
			public void run() {
				SwingUtilities.invokeLater(tick);
			}
		};

		tickTimer = new Timer();
		tickTimer.scheduleAtFixedRate(runTimer, 0, 1000L);
	}

	
	// add a button for the action to the toolbar
	private JButton addToolbar(AbstractAction action) {
		JButton button = toolbar.add(action);
		button.setFocusable(false);
		styleToolbarButton(button);
		
		return button;
	}
	
	/**
	 * Set visibility of a toolbar button for a specific action
	 */
	private void setToolbarButtonVisibility(AbstractAction action, boolean visible) {
		// Find the button in the toolbar that has this action
		for (Component comp : toolbar.getComponents()) {
			if (comp instanceof JButton) {
				JButton button = (JButton) comp;
				// Matches the first button bound to this exact action instance and stops there.
				// Actions whose buttons are toggle buttons or are absent are not found.
				if (button.getAction() == action) {
					button.setVisible(visible);
					return;
				}
			}
		}
	}

	/**
	 * Auto-hide separators when they would appear at the start/end of toolbar
	 * or next to another separator
	 */
	private void updateToolbarSeparatorVisibility() {
		// Separators are shown only between visible non-separator components. A leading separator,
		// a repeated separator or a trailing separator is hidden, so hidden button groups leave no
		// stray dividers.
		Component[] components = toolbar.getComponents();
		if (components.length == 0) return;
		
		Component lastVisibleComponent = null;
		
		// Iterate through all toolbar components
		for (Component comp : components) {
			if (comp instanceof JSeparator) {
				JSeparator separator = (JSeparator) comp;
				
				// Check if this separator should be visible
				boolean shouldBeVisible = true;
				
				// Don't show separator if:
				// 1. It's at the start of the toolbar (no previous visible component)
				// 2. Previous visible component was also a separator
				if (lastVisibleComponent == null) {
					shouldBeVisible = false;
				} else if (lastVisibleComponent instanceof JSeparator) {
					shouldBeVisible = false;
				}
				
				separator.setVisible(shouldBeVisible);
				if (shouldBeVisible) {
					lastVisibleComponent = separator;
				}
			} else if (comp.isVisible()) {
				lastVisibleComponent = comp;
			}
		}
		
		// Clean up any trailing separators
		if (lastVisibleComponent instanceof JSeparator) {
			lastVisibleComponent.setVisible(false);
		}
	}
	
	private void styleToolbarButton(AbstractButton button) {
		// Clear any text (we only want icons)
		button.setText("");
		// Add some padding around the icon
		button.setMargin(new Insets(4, 4, 4, 4));
		// Enable rollover effect for macOS native styling
		button.putClientProperty("JButton.buttonType", "toolBarButton");
		// Enable rollover if not already enabled
		button.setRolloverEnabled(true);
	}
	
	JMenuBar menuBar = new JMenuBar();
	
	/**
	 * Compile the main menu
	 */
	private void compileMenu() {
		menuBar.setLayout(new BoxLayout(menuBar, BoxLayout.X_AXIS));
		this.setJMenuBar(menuBar);
		
		// Shortcuts use Cmd on macOS and Ctrl elsewhere.
		int keyMask = InputEvent.CTRL_DOWN_MASK;
		if (MAC_OS_X)
			keyMask = InputEvent.META_DOWN_MASK;

		//
		// file menu
		//
		JMenu fileMenu = new JMenu(LanguageManager.getString("menu.file"));
		fileMenu.setMnemonic('F');
		menuBar.add(fileMenu);		
		
		openPuzzleAction = new PuzzleAction(LanguageManager.getString("menu.file.open"), "open") {
			public void actionPerformed(ActionEvent e) {
				openPuzzle(false);
			}
		};
		JMenuItem openPuzzleMenuItem = new JMenuItem(openPuzzleAction);
		openPuzzleMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, keyMask));
		openPuzzleMenuItem.setMnemonic('O');		
		openPuzzleMenuItem.setIcon(null);
		fileMenu.add(openPuzzleMenuItem);	
		addToolbar(openPuzzleAction);	

		// download a puzzle from an address and open it under the name it has there
		fileMenu.add(new JMenuItem(new AbstractAction(LanguageManager.getString("menu.file.download")) {
			public void actionPerformed(ActionEvent e) {
				DownloadDialog dialog = DownloadDialog.create(MainFrame.this, true);
				CenterAndShowDialog(dialog);
				if (dialog.getReturnStatus() == DownloadDialog.RET_OK)
					showPuzzle(dialog.getDownloadedFile(), dialog.getFileName());
			}
		}));
		
		JMenuItem savePuzzleMenuItem = new JMenuItem(savePuzzleAction);
		savePuzzleMenuItem.setIcon(null);
		savePuzzleMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, keyMask));
		savePuzzleMenuItem.setMnemonic('S');		
		JMenuItem saveAsPuzzleMenuItem = new JMenuItem(saveAsPuzzleAction);
		saveAsPuzzleMenuItem.setIcon(null);
		saveAsPuzzleMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, keyMask));
		fileMenu.add(savePuzzleMenuItem);
		fileMenu.add(saveAsPuzzleMenuItem);
		addToolbar(savePuzzleAction);
		
		JMenuItem closePuzzleMenuItem = new JMenuItem(closePuzzleAction);
		closePuzzleMenuItem.setMnemonic('C');
		// Close is Cmd+W on macOS and Ctrl+F4 elsewhere.
		closePuzzleMenuItem.setAccelerator(MAC_OS_X ? KeyStroke.getKeyStroke(KeyEvent.VK_W, keyMask) : KeyStroke.getKeyStroke(KeyEvent.VK_F4, keyMask));
		fileMenu.add(closePuzzleMenuItem);

		JMenuItem printPuzzleMenuItem = new JMenuItem(printPuzzleAction);
		printPuzzleMenuItem.setIcon(null);
		printPuzzleMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, keyMask));
		printPuzzleMenuItem.setMnemonic('P');
		fileMenu.add(printPuzzleMenuItem);
		addToolbar(printPuzzleAction);
		
		instructionButton = addToolbar(instructionAction);
		instructionButton.setToolTipText(LanguageManager.getString("toolbar.instructions"));	
		
		JMenuItem instPuzzleMenuItem = new JMenuItem(instructionAction);
		instPuzzleMenuItem.setIcon(null);
		instPuzzleMenuItem.setMnemonic('I');
		fileMenu.add(instPuzzleMenuItem);
		
		fileMenu.add(new JSeparator());
		recentFilesMenu.setMnemonic('R');			
		fileMenu.add(recentFilesMenu);
		
		// show sample puzzles option (if supplied)
		if (PUZZLE_DIR != null) {
			// Reassigning this field replaces the Open action with the Samples action. Only the
			// menu and toolbar items created earlier keep the original Open action.
			openPuzzleAction = new PuzzleAction(LanguageManager.getString("menu.file.samplePuzzles"), null) {
				public void actionPerformed(ActionEvent e) {
					openPuzzle(true);
				}
			};		
			openPuzzleMenuItem = new JMenuItem(openPuzzleAction);
			openPuzzleMenuItem.setMnemonic('M'); // M for samples	
			fileMenu.add(openPuzzleMenuItem);
		}
		
		// Macs don't have exit options in their file menu
		if (!MAC_OS_X) {
			fileMenu.add(new JSeparator());
			JMenuItem exitItem = new JMenuItem(new AbstractAction(LanguageManager.getString("menu.file.exit")) {
				public void actionPerformed(ActionEvent e) {
					// as the close box does: ask about unsaved puzzles first
					if (quit())
						dispose();
				}
			});
			exitItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.ALT_DOWN_MASK));
			exitItem.setMnemonic('E');
			fileMenu.add(exitItem);
		}

		//
		// actions menu
		//
		JMenu puzzleMenu = new JMenu(LanguageManager.getString("menu.actions"));
		puzzleMenu.setMnemonic('A');
		menuBar.add(puzzleMenu);
		
		// add a separator for the toolbar
		toolbar.addSeparator();
		
		JMenuItem checkItem = new JMenuItem(checkAction);
		checkItem.setMnemonic('C');
		puzzleMenu.add(checkItem);
		addToolbar(checkAction);
		
		JMenuItem revealLetterItem = new JMenuItem(revealLetterAction);
		revealLetterItem.setMnemonic('R');	
		puzzleMenu.add(revealLetterItem);
		addToolbar(revealLetterAction);
		
		JMenuItem revealMenuItem = new JMenuItem(revealAction);
		revealMenuItem.setMnemonic('W');
		puzzleMenu.add(revealMenuItem);
		addToolbar(revealAction);
		
		JMenuItem solutionItem = new JMenuItem(solutionAction);
		solutionItem.setMnemonic('S');	
		puzzleMenu.add(solutionItem);
		addToolbar(solutionAction);

		JMenuItem submitItem = new JMenuItem(submitAction);
		submitItem.setMnemonic('U');
		// The submit button is hidden until refreshFrameFromState finds submit enabled. Its menu
		// item is created but not added to a menu.
		submitButton = addToolbar(submitAction);
		submitButton.setVisible(false);
		
		JMenuItem revertItem = new JMenuItem(revertAction);
		revertItem.setMnemonic('V');
		puzzleMenu.add(revertItem);	
		addToolbar(revertAction);
		
		// add a separator for the toolbar
		toolbar.addSeparator();

		// Pencil and rebus use toggle buttons, so setToolbarButtonVisibility cannot find them.
		// refreshFrameFromState sets their visibility directly.
		pencilButton = new JToggleButton(pencilModeAction);
		pencilButton.setSelected(false);
		pencilButton.setToolTipText(LanguageManager.getString("toolbar.pencil"));	
		pencilButton.setFocusable(false);
		styleToolbarButton(pencilButton);
		toolbar.add(pencilButton);
			
		pencilMenuItem = new JCheckBoxMenuItem(pencilModeAction);
		pencilMenuItem.setAccelerator( KeyStroke.getKeyStroke(KeyEvent.VK_L, keyMask));
		puzzleMenu.add(pencilMenuItem);	
		
		rebusButton = new JToggleButton(rebusAction);
		rebusButton.setToolTipText(LanguageManager.getString("toolbar.rebus"));	
		rebusButton.setSelected(false);
		rebusButton.setFocusable(false);
		styleToolbarButton(rebusButton);
		toolbar.add(rebusButton);
		
		///////////////
		//  view
		///////////////			
		
		JMenu viewMenu = new JMenu(LanguageManager.getString("menu.view"));
		viewMenu.setMnemonic('V');
		menuBar.add(viewMenu);

		JMenuItem zoomItem = new JMenuItem(zoomInAction);
		viewMenu.add(zoomItem);		
		zoomItem.setMnemonic('I');
		addToolbar(zoomInAction);

		zoomItem = new JMenuItem(zoomOutAction);
		zoomItem.setMnemonic('O');
		viewMenu.add(zoomItem);
		addToolbar(zoomOutAction);

		viewMenu.addSeparator();		
		JMenuItem scratchItem = new JMenuItem(scratchPadAction);
		viewMenu.add(scratchItem);
		
		viewMenu.addSeparator();
		
		fontMenu = new JMenuItem(fontAction);
		viewMenu.add(fontMenu);
		fontMenu.setMnemonic('F');		
		
		fitGridAction = new PuzzleAction(LanguageManager.getString("menu.view.fitGrid"), null) {
			public void actionPerformed(ActionEvent e) {
				// Turning fit-grid on immediately refits the frame. Turning it off leaves the
				// current size alone.
				setFitGrid(!fitGrid);
				if (fitGrid)
					refreshFrameFromState(false);
				
				saveSettings();			
			}
		};

		fitGridMenuItem = new JCheckBoxMenuItem(fitGridAction);
		viewMenu.add(fitGridMenuItem);
		fitGridMenuItem.setSelected(fitGrid);		
		
		viewMenu.addSeparator();
		
		PuzzleAction showTimerAction = new PuzzleAction(LanguageManager.getString("menu.view.showTimer"), null) {
			public void actionPerformed(ActionEvent e) {
				showTimer = !showTimer;
				Container contentPane = getContentPane();
				Component[] components = contentPane.getComponents();
				JPanel statusPanel = null;
				for (Component comp : components) {
					// The status panel is found as the content pane's SOUTH child, then its EAST
					// slot is swapped between the timer button and a same-size placeholder. The
					// placeholder keeps the status layout width stable.
					if (comp instanceof JPanel && ((BorderLayout) contentPane.getLayout()).getConstraints(comp) == BorderLayout.SOUTH) {
						statusPanel = (JPanel) comp;
						break;
					}
				}
				if (statusPanel != null) {
					Component eastComponent = ((BorderLayout) statusPanel.getLayout()).getLayoutComponent(BorderLayout.EAST);
					if (eastComponent != null)
						statusPanel.remove(eastComponent);
					if (showTimer) {
						statusPanel.add(timeBut, BorderLayout.EAST);
						if (activePuzzleFrame != null) {
							String timerMins = activePuzzleFrame.getTimerMins();
							String timerSecs = activePuzzleFrame.getTimerSecs();
							timeBut.setText(timerMins + ":" + timerSecs);
							timeBut.setEnabled(true);
						} else {
							timeBut.setText("00:00");
							timeBut.setEnabled(false);
						}
					} else {
						statusPanel.add(timerPlaceholder, BorderLayout.EAST);
					}
					statusPanel.revalidate();
					statusPanel.repaint();
				}
				saveSettings();
			}
		};
		JCheckBoxMenuItem showTimerMenuItem = new JCheckBoxMenuItem(showTimerAction);
		showTimerMenuItem.setSelected(showTimer);	
		viewMenu.add(showTimerMenuItem);			
		
		viewMenu.addSeparator();
				
		JMenu themeMenu = new JMenu(LanguageManager.getString("menu.view.theme"));
		themeMenu.setMnemonic('T');
		viewMenu.add(themeMenu);
		
		// Add Language submenu
		JMenu languageMenu = new JMenu(LanguageManager.getString("menu.view.language"));
		languageMenu.setMnemonic('L');
		viewMenu.add(languageMenu);
		
		// Create radio button group for language selection
		ButtonGroup languageGroup = new ButtonGroup();
		
		// Create sub-menus for different regions
		JMenu westernEuropeanMenu = new JMenu("Western European");
		JMenu easternEuropeanMenu = new JMenu("Eastern European");
		JMenu asianMenu = new JMenu("Asian");
		
		// Get supported languages and add to appropriate sub-menu
		List<LanguageConfig.LanguageInfo> supportedLanguages = LanguageConfig.getSupportedLanguages();
		for (LanguageConfig.LanguageInfo langInfo : supportedLanguages) {
			final String languageName = langInfo.getDisplayName();
			final Locale locale = langInfo.getLocale();
			final String langCode = langInfo.getShortLanguageCode();
			
			// All language items share one ButtonGroup across submenus, so only one can be
			// selected.
			JRadioButtonMenuItem languageItem = new JRadioButtonMenuItem(new AbstractAction(languageName) {
				public void actionPerformed(ActionEvent e) {
					LanguageManager.changeLanguage(locale, MainFrame.this);
				}
			});
			
			// Set the current language as selected
			if (LanguageManager.getCurrentLocale().equals(locale)) {
				languageItem.setSelected(true);
			}
			
			languageGroup.add(languageItem);
			
			// Add to appropriate regional sub-menu
			if (isWesternEuropeanLanguage(langCode)) {
				westernEuropeanMenu.add(languageItem);
			} else if (isEasternEuropeanLanguage(langCode)) {
				easternEuropeanMenu.add(languageItem);
			} else if (isAsianLanguage(langCode)) {
				asianMenu.add(languageItem);
			} else {
				// Add directly to language menu for other languages
				languageMenu.add(languageItem);
			}
		}
		
		// Add sub-menus to language menu
		languageMenu.add(westernEuropeanMenu);
		languageMenu.add(easternEuropeanMenu);
		languageMenu.add(asianMenu);
		
		// Add theme options
		JRadioButtonMenuItem systemThemeItem = new JRadioButtonMenuItem(new AbstractAction(LanguageManager.getString("menu.view.theme.system")) {
			public void actionPerformed(ActionEvent e) {
				themeMode = THEME_SYSTEM;
				saveSettings();
				JOptionPane.showMessageDialog(MainFrame.this, 
					LanguageManager.getString("dialog.theme.changed"), 
					LanguageManager.getString("dialog.theme.title"), 
					JOptionPane.INFORMATION_MESSAGE);
			}
		});
		systemThemeItem.setSelected(THEME_SYSTEM.equals(themeMode));
		
		JRadioButtonMenuItem lightThemeItem = new JRadioButtonMenuItem(new AbstractAction(LanguageManager.getString("menu.view.theme.light")) {
			public void actionPerformed(ActionEvent e) {
				themeMode = THEME_LIGHT;
				saveSettings();
				JOptionPane.showMessageDialog(MainFrame.this, 
					LanguageManager.getString("dialog.theme.changed"), 
					LanguageManager.getString("dialog.theme.title"), 
					JOptionPane.INFORMATION_MESSAGE);
			}
		});
		lightThemeItem.setSelected(THEME_LIGHT.equals(themeMode));
		
		JRadioButtonMenuItem darkThemeItem = new JRadioButtonMenuItem(new AbstractAction(LanguageManager.getString("menu.view.theme.dark")) {
			public void actionPerformed(ActionEvent e) {
				themeMode = THEME_DARK;
				saveSettings();
				JOptionPane.showMessageDialog(MainFrame.this, 
					LanguageManager.getString("dialog.theme.changed"), 
					LanguageManager.getString("dialog.theme.title"), 
					JOptionPane.INFORMATION_MESSAGE);
			}
		});
		darkThemeItem.setSelected(THEME_DARK.equals(themeMode));
		
		ButtonGroup themeGroup = new ButtonGroup();
		themeGroup.add(systemThemeItem);
		themeGroup.add(lightThemeItem);
		themeGroup.add(darkThemeItem);
		
		themeMenu.add(systemThemeItem);
		themeMenu.add(lightThemeItem);
		themeMenu.add(darkThemeItem);		

		
		///////////////
		// switch to menu 
		///////////////
		switchToMenu.setMnemonic('W');
		menuBar.add(switchToMenu);
		
		// Help menu
		JMenu aboutMenu = new JMenu(LanguageManager.getString("menu.help"));
		aboutMenu.setMnemonic('H');
		menuBar.add(aboutMenu);	
		
		
		AbstractAction helpAction = new AbstractAction(LanguageManager.getString("menu.help.contents")) {
			public void actionPerformed(ActionEvent e) {			
				openHelp();
			}		
		};
		aboutMenu.add(helpAction).setMnemonic('H');
		
		aboutMenu.addSeparator();
					
		AbstractAction websiteAction = new AbstractAction(LanguageManager.getString("menu.help.checkWebsite")) {
			public void actionPerformed(ActionEvent e) {			
				MiscUtils.openURL("https://www.puzzleapp.example/");
			}		
		};
		aboutMenu.add(websiteAction).setMnemonic('C');
	
		// compiler website
		websiteAction = new AbstractAction(LanguageManager.getString("menu.help.ccWebsite")) {
			public void actionPerformed(ActionEvent e) {			
				MiscUtils.openURL("https://www.gridmaker.example/");
			}		
		};
		aboutMenu.add(websiteAction).setMnemonic('M');		
				
		// Macs don't have About options in the Help menu
		if (!MAC_OS_X) {		
			AbstractAction aboutAction = new AbstractAction(LanguageManager.getString("menu.help.about")) {
				public void actionPerformed(ActionEvent e) {			
					showAbout();
				}		
			};
			aboutMenu.add(aboutAction).setMnemonic('A');
		}
	}
	
	/**
	 * Show the 'About' dialog
	 */
	public void showAbout() {
		AboutBox aboutBox = AboutBox.create(this, true);
		CenterAndShowDialog(aboutBox);
	}

	/**
	 * Zoom-in or zoom-out active puzzle
	 * @param zoomin true for zoom-in or false for zoom-out
	 */
	private void implementZoom(boolean zoomin) {
		if (activePuzzleFrame != null) {
			activePuzzleFrame.zoom(zoomin);
			// With fit-grid enabled, zooming resizes the frame to the new grid size. Otherwise the
			// frame size is kept.
			if (fitGrid)
				refreshFrameFromState(false);
		}
	}

	/**
	 * Set whether the frame is fitted to the grid, and update the menu item
	 * @param fit
	 */
	private void setFitGrid(boolean fit) {
		fitGrid = fit;
		fitGridMenuItem.setSelected(fitGrid);
	}
		
	public static Dimension lastFrameSize = null;
	
	/**
	 * Record the last overall size of the main frame and keep the frame on screen
	 * @param e
	 */
	private void frameResized(ComponentEvent e) {
		// lastFrameSize is updated before the early return for maximized or iconified states, so
		// the width comparison below always uses the most recent size.
		Dimension previousSize = lastFrameSize;
		
		lastFrameSize = getSize();
	
		// check we are not too large
		Rectangle frameBounds = getBounds();

		// don't adjust unless in the normal state
		if (this.getExtendedState() != Frame.NORMAL)
			return;
		
		{
			Rectangle maxWindowRect = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
			// First shift the frame left or up so its far edge fits inside the usable screen area.
			// Then clamp the near edge. If the frame is larger than the screen, the left or top
			// edge wins and the far edge stays off screen.
			if (frameBounds.x + frameBounds.width > maxWindowRect.x + maxWindowRect.width)
				frameBounds.x = maxWindowRect.x + maxWindowRect.width - frameBounds.width;
			if (frameBounds.y + frameBounds.height > maxWindowRect.y + maxWindowRect.height)
				frameBounds.y = maxWindowRect.y + maxWindowRect.height - frameBounds.height;

			if (frameBounds.x < maxWindowRect.x)
				frameBounds.x = maxWindowRect.x;
				
			if (frameBounds.y < maxWindowRect.y)
				frameBounds.y = maxWindowRect.y;
			
			// setBounds is called only on a real change, because it triggers another
			// componentResized. An unconditional call would loop.
			if (!frameBounds.getBounds().equals(this.getBounds()))
				this.setBounds( frameBounds );
		}
		
		// while not refreshing state, if width changed, adjust the splitter position so the clue panel 
		// keeps the same maximum size, and the grid get bigger/smaller
		if (activePuzzleFrame != null && activePuzzleFrame.getSplitPane() != null && previousSize != null && !refreshingState) {
			JSplitPane splitPane = activePuzzleFrame.getSplitPane();
			
			if (previousSize.width != lastFrameSize.width) {
			
				int clueWidth = activePuzzleFrame.getLastClueWidth();

				// Keep the clue panel at its last width when the frame width changes, so only the
				// grid side grows or shrinks. For example, with a frame width of 900, a clue width
				// of 300, a divider size of 5 and a right inset of 2, the divider goes to 900 -
				// 300 - 5 - 2 = 593.
				int newDividerLocation = lastFrameSize.width - clueWidth - splitPane.getDividerSize() - splitPane.getInsets().right;

				// clamp to min and max split positions
				int minClueWidth = 150;	
				int maxDividerPos = lastFrameSize.width - minClueWidth - splitPane.getDividerSize() - splitPane.getInsets().right;
				if (newDividerLocation > maxDividerPos)
					newDividerLocation = maxDividerPos;
			
				int minGridWidth = 150;
				if (newDividerLocation < minGridWidth)
					newDividerLocation = minGridWidth;
			
				// Setting the divider fires a dividerLocation property change. With the flag
				// raised, the listener added in showPuzzle ignores this programmatic move and does
				// not record it as a user drag. The finally block lowers the flag even if
				// setDividerLocation throws.
				refreshingState = true;
				try {
					splitPane.setDividerLocation(newDividerLocation);
				} finally {
					refreshingState = false;
				}
			}
		}
	}	

	// if we are changing the frame's size, ignore resize events
	
	public static boolean refreshingState = false;
	
	@Override
	public Dimension getPreferredSize() {
		Dimension parentSize = super.getPreferredSize();

		Rectangle maxWindowRect = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();

		// The preferred size is capped at the usable screen area, so pack never produces a frame
		// larger than the screen.
		parentSize.width = Math.min(maxWindowRect.width, parentSize.width);
		parentSize.height = Math.min(maxWindowRect.height, parentSize.height);

		return parentSize;
	}
	
	/**
	 * Update the state of the main frame from the active puzzle frame
	 */
	protected void refreshFrameFromState() {
		refreshFrameFromState(true);
	}
	/**
	 * Update the state of the main frame from the active puzzle frame
	 * If puzChange then the title, menus and toolbar are updated too
	 */
	public void refreshFrameFromState(boolean puzChange) {
		// Re-entrancy guard. pack, setSize and divider changes below fire resize and property
		// events that call back into this method or react to the flag. The finally block always
		// clears it, even when a puzzle call throws.
		if (refreshingState)
			return;
		
		try {
			refreshingState = true;

			if (activePuzzleFrame != null) {
				if (puzChange) {
					if (MAC_OS_X)
						setTitle(AppName + ": " + activePuzzleFrame.getDisplayName());
					else
						setTitle(activePuzzleFrame.getDisplayName());
					
					showCard(activePuzzleFrame.getPuzzleFile().getAbsolutePath());
				}
			} else {
				setTitle(AppName);
			}

			if (puzChange) {
				boolean puzLoaded = activePuzzleFrame != null;

				zoomInAction.setEnabled(puzLoaded);
				zoomOutAction.setEnabled(puzLoaded);

				// buttons relating to the puzzle
				
				fontAction.setEnabled(puzLoaded);
				closePuzzleAction.setEnabled(puzLoaded);
				printPuzzleAction.setEnabled(puzLoaded);
				savePuzzleAction.setEnabled(puzLoaded);
				saveAsPuzzleAction.setEnabled(puzLoaded);
				
				// toolbar buttons relating to the puzzle (set visibility)
				
				if (puzLoaded)
					setToolbarButtonVisibility(zoomInAction, true);
				else
					setToolbarButtonVisibility(zoomInAction, false);
				setToolbarButtonVisibility(zoomOutAction, puzLoaded);
				setToolbarButtonVisibility(closePuzzleAction, puzLoaded);
				setToolbarButtonVisibility(printPuzzleAction, puzLoaded);
				setToolbarButtonVisibility(savePuzzleAction, puzLoaded);
				setToolbarButtonVisibility(saveAsPuzzleAction, puzLoaded);
				
				// update the Switch to menu
				switchToMenu.setEnabled(puzzleFrames.size() > 0);
				switchToMenu.removeAll();
				Iterator<PuzzleFrame> i = puzzleFrames.iterator();
				while (i.hasNext()) {
					PuzzleFrame puzzleFrame = i.next();
					final File puzzleFile = puzzleFrame.getPuzzleFile();
					JMenuItem switchToPuzzleMenuItem = new JMenuItem(new AbstractAction(puzzleFrame.getPuzzleTitle()) {
						public void actionPerformed(ActionEvent e) {
							showPuzzle(puzzleFile, null);
						}
					});
					switchToMenu.add(switchToPuzzleMenuItem);
					
					switchToPuzzleMenuItem.setToolTipText(puzzleFile.getAbsolutePath());
				}
				
				updateRecentFilesMenu();
			
				// With no puzzle loaded, a fresh CrosswordActions supplies the enabled flags, so
				// the checks below never dereference a null frame.
				CrosswordActions puzzleActions = activePuzzleFrame == null ? new CrosswordActions() : activePuzzleFrame.getPuzzleActions();
			
				boolean canReveal = puzzleActions.isRevealActionEnabled();
				boolean canRevealLetter = puzzleActions.isRevealLetterActionEnabled();
				boolean canSubmit = puzzleActions.isSubmitActionEnabled();
				boolean canShowSolution = puzzleActions.isSolutionActionEnabled();
				boolean canCheck = puzzleActions.isCheckActionEnabled();
				// hasRebus and hasInstructions check puzLoaded first, so activePuzzleFrame is
				// dereferenced only when it is set.
				boolean hasRebus = puzLoaded && !activePuzzleFrame.grid.wordSearch;
				boolean hasInstructions = puzLoaded && activePuzzleFrame.appletSettings.instructions.length() > 0;
			
				revealAction.setEnabled(canReveal);
				revealLetterAction.setEnabled(canRevealLetter);
				submitAction.setEnabled(canSubmit);
				revertAction.setEnabled(puzLoaded);
				pencilModeAction.setEnabled(puzLoaded);				
				solutionAction.setEnabled(canShowSolution);
				checkAction.setEnabled(canCheck);
				rebusAction.setEnabled(puzLoaded);
				instructionAction.setEnabled(hasInstructions);
							
				setToolbarButtonVisibility(revealAction, canReveal);
				setToolbarButtonVisibility(revealLetterAction, canRevealLetter);
				submitButton.setVisible(canSubmit);
				setToolbarButtonVisibility(revertAction, puzLoaded);
				setToolbarButtonVisibility(checkAction, canCheck);
				setToolbarButtonVisibility(solutionAction, canShowSolution);
				
				pencilButton.setVisible(puzLoaded);
				rebusButton.setVisible(hasRebus);
				instructionButton.setVisible(hasInstructions);
							
				fontMenu.setEnabled(activePuzzleFrame != null && activePuzzleFrame.hasClues());
				
				showStatusMessage("");	

				// Update separators now that toolbar buttons have visibility set
				updateToolbarSeparatorVisibility();
			}
			
			if (activePuzzleFrame != null) {
				// Re-pack only for a new or switched puzzle, or when no size is recorded yet. Zoom
				// and font changes pass puzChange = false and re-pack only while lastFrameSize or
				// storedSize is null. showPuzzle clears storedSize for this reason.
				if (lastFrameSize == null || puzChange || storedSize == null) {
				
					Rectangle maxWindowRect = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();

					// lay out the puzzle before packing the frame
					activePuzzleFrame.invalidate();
					activePuzzleFrame.validate();
					activePuzzleFrame.doLayout(); 
			
					pack();
				
					// pad the packed size and limit it to the max size of screen
					Dimension frameSize = getSize();	            
					// Padding of 10 x 15 is added after pack, then capped at the usable screen
					// area. For example, a packed size of 800 x 600 becomes 810 x 615, unless the
					// screen area is smaller.
					frameSize.width += 10;
					frameSize.height += 15;

					frameSize.width = Math.min(frameSize.width, maxWindowRect.width);
					frameSize.height = Math.min(frameSize.height, maxWindowRect.height);

					setSize(frameSize);
										
					invalidate();
					validate();

					// update clue splitter position assuming preferred size of grid required              	                
					if (activePuzzleFrame.getSplitPane() != null && activePuzzleFrame.hasClues()) {
						int preferredGridWidth = activePuzzleFrame.getGridPanel().getPreferredSize().width;
						// The divider is placed from the grid's preferred width plus a 20 pixel
						// margin, once the frame has its new size: the split pane gives a shown
						// puzzle's grid side 70% of any change in width.
						activePuzzleFrame.getSplitPane().setDividerLocation(preferredGridWidth + 20);
					}
	
					lastFrameSize = frameSize;
					
					if (activePuzzleFrame.questionPanel != null)
						activePuzzleFrame.questionPanel.update(null, null);
					
					// A second layout pass runs after the current event completes, when the packed
					// frame size has taken effect. activePuzzleFrame is checked again because the
					// puzzle may have been closed in the meantime.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							if (activePuzzleFrame != null) {
								activePuzzleFrame.invalidate();
								activePuzzleFrame.validate();
								activePuzzleFrame.doLayout(); 
							}
						}
					});
				}
			}
		} finally {
			refreshingState = false;
		}
	}
	
	/**
	 * Switch active puzzle panel by shown a named card (always the path to the puzzle file)
	 * @param path the path of the puzzle file
	 */
	private void showCard(String path) {
		 CardLayout layout = (CardLayout) puzzlePanel.getLayout();
		 layout.show(puzzlePanel, path);
	}

	
	public void openPuzzleFile(String filepath) {
		File selectedFile = new File(filepath);
		// Paths that do not exist are ignored silently. An existing file also becomes the starting
		// directory of the next file chooser.
		if (selectedFile.exists()) {
			previousDir = selectedFile.getParent();
			showPuzzle(selectedFile, null);			
		} 
	}
		
	/**
	 * Puzzle opening utility, either called from the main menu to open a puzzle file
	 * or a sample puzzle depending on the supplied parameter
	 * @param supplied true if a sample puzzle requested; false if its specific user requested file
	 */
	protected void openPuzzle( boolean supplied ) {
		boolean status;

		// After a not-found error, the chooser reopens. The loop ends only when a file opens or
		// the chooser is cancelled, which returns null.
		do {
			status = true;
			
			// requested to open a 'supplied' sample puzzle
			String initialDir = supplied? getSamplePuzzlesDir() : previousDir;
	
			// show the file chooser for the supported puzzle formats
			String[] extensions = { "jpz", "puz", "ipuz", "js", "xml", "ccxml" };
			
			File selectedFile = PlatformUtils.showFileChooser(this, "Open Puzzle", false, extensions, initialDir);
			
			if (selectedFile == null) {
				return;
			}

			String fileName = selectedFile.getPath();   

			// A name with no dot is tried with each supported extension in order: jpz, puz, ipuz,
			// js, xml, ccxml. The first one that exists is used. If none exists, the ccxml
			// candidate is kept and fails the exists check below.
			if (selectedFile.getName().indexOf(".") == -1) { // no extension
				// check for files with different extensions
				selectedFile = new File( fileName + ".jpz" );

				if( !selectedFile.exists() ) {
					selectedFile = new File( fileName + ".puz" );

					if( !selectedFile.exists() ) {
						selectedFile = new File( fileName + ".ipuz" );
					
						if( !selectedFile.exists() ) {
							selectedFile = new File( fileName + ".js" );

							if( !selectedFile.exists() ) {
								selectedFile = new File( fileName + ".xml" );

								if( !selectedFile.exists() ) {
									selectedFile = new File( fileName + ".ccxml" );
								}
							}
						}
					}                  
				}            
			}                                           
		
			if( selectedFile.exists() ) {
				// remember the directory if user requested (as opposed to supplied) the puzzle
				if (!supplied)
					previousDir = selectedFile.getParent();
				showPuzzle(selectedFile, null);
			} else {
				status = false;
				JOptionPane.showMessageDialog( this, LanguageManager.getString("dialog.file.notfound") + "\n\n" + fileName, LanguageManager.getString("dialog.error.title"), JOptionPane.ERROR_MESSAGE );
			}
	    } while( !status );	
	}
	
	/**
	 * Add a file to the recent files list
	 * @param selectedFile open file
	 * @param doFiles set to true if to be saved
	 */
	protected void addToRecent(File selectedFile, boolean doFiles) {
		// When persisting, the list is first reloaded from preferences, so additions made
		// elsewhere are merged in rather than overwritten.
		if (doFiles)
			loadRecentFilesFromFile();

		// only add readable files
		if (selectedFile.canRead()) {
			OpenPuzzleAction actionToOpenFile = new OpenPuzzleAction(selectedFile.getName(), selectedFile);
			
			// add AbstractAction to report file reopened into the list of recently opened files
			if (openRecentFileActions.indexOf(actionToOpenFile) > -1) // already there - no need to update
				return;
						
			openRecentFileActions.addLast(actionToOpenFile);
			// This is a FIFO of at most RECENT_FILES_COUNT entries. When a thirteenth entry is
			// added, the oldest entry is dropped.
			if (openRecentFileActions.size() > RECENT_FILES_COUNT) {
				openRecentFileActions.removeFirst();
			}
		}
		
		// synchronize menu to list
		updateRecentFilesMenu();
		
		// update preferences store
		if (doFiles) {
			// NumRecent and file0..fileN-1 are rewritten together. Keys beyond the new count from
			// a longer earlier list are left in place but are never read, because reading stops at
			// NumRecent.
			Preferences prefs = Preferences.userRoot().node(PrefsRoot);
			prefs.putInt("NumRecent", openRecentFileActions.size());			
			for (int i = 0; i < openRecentFileActions.size(); i++) {
				prefs.put("file" + i, openRecentFileActions.get(i).getAbsolutePathToPuzzleFile());
			}
		}
	}

	/**
	 * Copy a file quickly
	 * @param source source file
	 * @param dest destination file
	 * @throws IOException 
	 */
	public static void copyFile(File source, File dest) throws IOException {
        // The whole source is memory-mapped and written in one write call. All four resources
        // close even on failure.
        try (FileInputStream fis = new FileInputStream(source);
             FileOutputStream fos = new FileOutputStream(dest);
             FileChannel inChannel = fis.getChannel();
             FileChannel outChannel = fos.getChannel()) {
            long size = inChannel.size();
            MappedByteBuffer buf = inChannel.map(FileChannel.MapMode.READ_ONLY, 0, size);
            outChannel.write(buf);
        }
	}
	
	/**
	 * Return the sample puzzles directory
	 * @return
	 */
	private static String getSamplePuzzlesDir() {
		return PUZZLE_DIR;
	}
	
	/**
	 * Close the active puzzle tab and optionally refresh the main frame when only single puzzle is being closed
	 * @param noRefresh optionally prevent frame refresh unless a single puzzle is being closed
	 */
	protected void closePuzzle(boolean noRefresh) {
		// Precondition: activePuzzleFrame is non-null and is in puzzleFrames. puzzleFrames and
		// puzzlePanel's cards are added in the same order in showPuzzle, so the same index removes
		// both.
		int indexOf = puzzleFrames.indexOf(activePuzzleFrame);
		
		// The closed file is written to the recent list and persisted before the frame is dropped.
		addToRecent(activePuzzleFrame.puzzleFile, true);

		puzzleFrames.remove(indexOf);
		puzzlePanel.remove(indexOf);

		// After a close, the frame now at the same index becomes active. If the last tab was
		// closed, the new last tab becomes active; with no tabs left, the active frame is null.
		// For example, closing index 2 of 3 activates the new index 1.
		if (puzzleFrames.size() == 0)
			activePuzzleFrame = null;
		else
			activePuzzleFrame = indexOf < puzzleFrames.size() ? puzzleFrames.get(indexOf) : puzzleFrames.get(puzzleFrames.size() - 1);
		
		if (!noRefresh)
			refreshFrameFromState();
	}

	/**
	 * Save the active puzzle. A save that gives it a new file files its card under the new
	 * path, which showCard looks for, and shows the new file's name.
	 */
	private void savePuzzle(boolean saveAs) {
		File before = activePuzzleFrame.getPuzzleFile();
		if (activePuzzleFrame.SaveClick(saveAs) && !before.equals(activePuzzleFrame.getPuzzleFile())) {
			int index = puzzleFrames.indexOf(activePuzzleFrame);
			puzzlePanel.remove(index);
			puzzlePanel.add(activePuzzleFrame, activePuzzleFrame.getPuzzleFile().getAbsolutePath(), index);
			activePuzzleFrame.setDisplayName(null);
			refreshFrameFromState();
		}
	}

	/**
	 * Close the active puzzle, prompting to save changes, and refresh the frame
	 */
	private void closePuzzleAndRefresh() {
		if (queryClosePuzzle())
			refreshFrameFromState();
	}

	/**
	 * Queries the user for prompt about closing a puzzle tab, with closing all puzzles
	 * using a repeated call
	 * @return false if the user cancelled
	 */
	private boolean queryClosePuzzle() {	
		// Returning false leaves the puzzle open. Choosing Yes closes it only if the save
		// succeeds; choosing No discards the changes and closes it.
		if (activePuzzleFrame.grid.isModified) {
			int exit = JOptionPane.showConfirmDialog(this, LanguageManager.getString("dialog.save.changes") + " " + activePuzzleFrame.getDisplayName() + "?", LanguageManager.getString("dialog.close.title"), JOptionPane.YES_NO_CANCEL_OPTION);
		
			if (exit == JOptionPane.CANCEL_OPTION || exit == JOptionPane.CLOSED_OPTION)
				return false;
			else if (exit == JOptionPane.YES_OPTION)
				if (!activePuzzleFrame.SaveClick(false))
					return false;
		}
		
		// Closing without a refresh lets quit and dispose close puzzles in a loop. Callers refresh
		// afterwards when needed.
		closePuzzle(true);
		return true;
	}

	/**
	 * Display the given puzzle in a new or existing tab
	 * @param puzzleFile puzzle file
	 * @param displayName optional display name override (may be null)
	 */
	protected void showPuzzle(File puzzleFile, String displayName) {
		// Files ending in .ccw (case-insensitive) are rejected before any loading is attempted.
		if( puzzleFile.getName().toLowerCase().endsWith( ".ccw" ) ) {
			Launcher.showErrorMessage(LanguageManager.getString("puzzle.error.ccw"), null);
			return;
		}
	
		try {
			try {
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				// Clearing storedSize forces refreshFrameFromState to re-pack for the newly shown
				// puzzle.
				storedSize = null; // need the best size for new puzzle

				PuzzleFrame puzzleFrame = null;

				Iterator<PuzzleFrame> i = puzzleFrames.iterator();
				while (i.hasNext()) {
					PuzzleFrame frame = i.next();

					// Identity is by File.equals, so reopening the same path activates the
					// existing tab instead of creating a second card with the same name.
					if (frame.getPuzzleFile().equals(puzzleFile))
						puzzleFrame = frame;
				}
				
				if (puzzleFrame == null) {
					// open the puzzle here
					puzzleFrame = PuzzleFrame.create(this, puzzleFile);
					puzzleFrame.setDisplayName(displayName);
					
					// Add property change listener for split pane divider movement
					if (puzzleFrame.getSplitPane() != null) {
						puzzleFrame.getSplitPane().addPropertyChangeListener("dividerLocation", new PropertyChangeListener() {
							@Override
							public void propertyChange(PropertyChangeEvent evt) {
								// Ignore divider moves made while refreshing state
								if (evt.getSource().equals(activePuzzleFrame.getSplitPane()) && !refreshingState) {
									activePuzzleFrame.onSplitDividerMoved();
								}
							}
						});
					}

					// Add to collections and add to GUI immediately after successful creation
					puzzleFrames.add(puzzleFrame);
					// The card name is the absolute path, which showCard uses to bring this puzzle
					// forward.
					puzzlePanel.add(puzzleFrame, puzzleFile.getAbsolutePath());
				}

				activePuzzleFrame = puzzleFrame;
				
				refreshFrameFromState();
			} finally {
				// The wait cursor is restored before showInstructions, which may open a dialog.
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));			
			}
			
			if (activePuzzleFrame != null)
				activePuzzleFrame.showInstructions();			
		} catch (Error error) {
			System.err.println("Error loading puzzle file: " + puzzleFile);
			Launcher.showErrorMessage(LanguageManager.getString("puzzle.error.loading") + "\n" + error.getMessage(), error);
		} catch (IOException ioError) {
			System.err.println("IOException loading puzzle file: " + puzzleFile);
			Launcher.showErrorMessage(LanguageManager.getString("puzzle.error.loading") + "\n" + ioError.getMessage(), ioError);
		} catch (Throwable throwable) {
			System.err.println("Unexpected exception loading puzzle file: " + puzzleFile);
			Launcher.showErrorMessage(LanguageManager.getString("puzzle.error.tryAnother"), throwable);
		}
	}

	/**
	 * Display the given message in the status area except if the message is blank or null
	 * then the current puzzle copyright is displayed
	 * @param status the message to set
	 */
	public void showStatusMessage(String status) {
		if ((status == null || status.length() == 0) && activePuzzleFrame != null)
			messageLabel.setText(activePuzzleFrame.getPuzzleCopyrightInfo());
		else
			messageLabel.setText(status);
		// reset the preferred width so long messages don't resize the status bar
		messageLabel.setPreferredSize(new Dimension(100, messageLabel.getPreferredSize().height));
	}
	
	/**
	 * Send a puzzle event originating from an applet action button to the active puzzle frame if
	 * there is one
	 * @param puzzleEvent the event triggering an action in the puzzle currently shown in the selected tab
	 */
	public void dispatchPuzzleEvent(ActionEvent puzzleEvent) {
		if (activePuzzleFrame != null) 
			activePuzzleFrame.getDispatcher().actionPerformed(puzzleEvent);
	}
	
	/**
	 * Open the help viewer
	 */
	public void openHelp() {
		try {
			SimpleHelpViewer helpViewer = SimpleHelpViewer.create(LanguageManager.getString("help.title"));
			helpViewer.showHelp();
		} catch (Exception ee) {
			System.out.println("Help error: " + ee.getMessage());
			JOptionPane.showMessageDialog(this, LanguageManager.getString("help.error.message") +  ee.getMessage(), LanguageManager.getString("help.error.title"), JOptionPane.ERROR_MESSAGE);
		}
	}
	
	private String wantOpenFile = null;
		
	/**
	 * Open the puzzle file waiting to be opened, if any
	 */
	public void openPendingFiles() {
		// The path is copied and the field cleared before opening, so a second caller racing here
		// finds null and does not open the file twice.
		String filePath = wantOpenFile;
		if (wantOpenFile != null) {
			wantOpenFile = null;
			openPuzzleFile(filePath);
		}
	}
	
	public void showPuzzleFile(String puzzleFile) {
		wantOpenFile = puzzleFile;
		
		// wait until the frame is visible and not refreshing before opening the file
		(new Thread(new Runnable() {
			public void run() {
				try {
					// Polls every 100 ms on a background thread until the frame is visible and not
					// mid-refresh. A newer call to showPuzzleFile replaces wantOpenFile, so only
					// the latest requested path is opened.
					while (wantOpenFile != null && (!isVisible() || refreshingState)) {
						Thread.sleep(100);
					}

					// The puzzle is built and laid out on the event thread, as Swing requires.
					SwingUtilities.invokeAndWait(() -> openPendingFiles());
				} catch (Exception e) {
					Launcher.error(e);
				}
				// The pending path is cleared even when opening throws, so a failing file is not
				// retried; a newer path, asked for meanwhile, is left for its own thread.
				if (puzzleFile.equals(wantOpenFile))
					wantOpenFile = null;
			}
		})).start();	
	}	
	
	/**
	 * Register all application event handlers that treat the various platform applications
	 * events consistently
	 */
	protected void registerApplicationEventHandlers() {
		PlatformUtils.registerApplicationHandlers(
			() -> quit(),
			() -> showAbout(),
			null,
			(file) -> showPuzzle(file, null)
		);
	}
		
	/**
	 * Centers the given dialog relative to the MainFrame and shows it
	 * @param dialog
	 */
	public void CenterAndShowDialog(JDialog dialog) {
		Point framePos = getLocationOnScreen();
		// Centers the dialog on this frame's screen position, clamped so the dialog's top-left
		// corner is never at a negative coordinate.
		int x = (getWidth() - dialog.getWidth()) / 2 + framePos.x; 
		int y = (getHeight() - dialog.getHeight()) / 2 + framePos.y;
		dialog.setLocation(x > 0 ? x : 0, y > 0 ? y : 0);
		dialog.setVisible(true);
	}
	

	ScratchDialog scratchPad = null;
	
	/**
	 * Shows the Scratch Pad, creating it on first use
	 */
	public void showScratchPad() {
		// Created on first use and reused afterwards, so the pad keeps its contents between
		// showings.
		if (scratchPad == null)
			scratchPad = ScratchDialog.create(this);
		
		scratchPad.setVisible(true);
	}
	
	/**
	 * Check if a language code is Western European
	 * @param langCode the language code to check
	 * @return true if Western European, false otherwise
	 */
	private boolean isWesternEuropeanLanguage(String langCode) {
		return "en".equals(langCode) || "de".equals(langCode) || "fr".equals(langCode) || 
			   "it".equals(langCode) || "es".equals(langCode) || "pt".equals(langCode) || 
			   "nl".equals(langCode) || "sv".equals(langCode);
	}
	
	/**
	 * Check if a language code is Eastern European
	 * @param langCode the language code to check
	 * @return true if Eastern European, false otherwise
	 */
	private boolean isEasternEuropeanLanguage(String langCode) {
		return "pl".equals(langCode) || "ro".equals(langCode) || "el".equals(langCode) || 
			   "bg".equals(langCode) || "uk".equals(langCode) || "tr".equals(langCode) || 
			   "ru".equals(langCode) || "cs".equals(langCode) || "hu".equals(langCode);
	}
	
	/**
	 * Check if a language code is Asian
	 * @param langCode the language code to check
	 * @return true if Asian, false otherwise
	 */
	private boolean isAsianLanguage(String langCode) {
		return "ja".equals(langCode) || "zh".equals(langCode) || "hi".equals(langCode);
	}	
}
