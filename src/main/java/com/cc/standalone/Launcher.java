package com.cc.standalone;

import com.cc.standalone.i18n.LanguageManager;

import java.awt.Dimension;
import java.lang.reflect.InvocationTargetException;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLightLaf;

/**
 * Starts the program: applies the stored theme, shows the main window and opens the puzzle file
 * named on the command line, if any.
 */
public class Launcher {

	private static MainFrame mainWindow;

	public static void main(String[] args) throws InterruptedException, InvocationTargetException {
		// invokeAndWait sets the look and feel before any component exists, and the frame is built
		// before main goes on.
		SwingUtilities.invokeAndWait(() -> {
			applyTheme();
			mainWindow = new MainFrame();
		});
		// Queued after the menus and layout that the MainFrame constructor queues; the refresh
		// turns off the actions that need a puzzle until one is open.
		SwingUtilities.invokeLater(() -> {
			mainWindow.refreshFrameFromState(true);
			mainWindow.setSize(new Dimension(800, 600));
			mainWindow.setLocationRelativeTo(null);
			mainWindow.setVisible(true);
		});
		// Only the first argument is opened, and any further arguments are ignored.
		if (args.length > 0)
			mainWindow.showPuzzleFile(args[0]);
	}

	/**
	 * Light and dark come from FlatLaf; the system theme is the platform's look and feel.
	 */
	private static void applyTheme() {
		// If no theme is stored, or the stored value is unknown, the platform's look and feel is
		// used.
		String theme = Preferences.userRoot().node(MainFrame.PrefsRoot).get("themeMode", MainFrame.THEME_SYSTEM);
		try {
			if (MainFrame.THEME_LIGHT.equals(theme))
				FlatLightLaf.setup();
			else if (MainFrame.THEME_DARK.equals(theme))
				FlatDarkLaf.setup();
			else
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			// On failure the default look and feel stays and start-up goes on.
			System.err.println("Could not set the look and feel: " + e.getMessage());
		}
	}

	public static MainFrame getMainWindow() {
		return mainWindow;
	}

	/**
	 * Shows an error dialog over the main window.
	 *
	 * @param message the text shown; the throwable's message when null
	 * @param throwable the cause, printed for the log; may be null
	 */
	public static void showErrorMessage(String message, Throwable throwable) {
		if (throwable != null)
			throwable.printStackTrace();
		if (message == null)
			message = throwable == null ? "" : String.valueOf(throwable.getMessage());
		// Before the main window exists the parent is null, and the dialog is centred on the
		// screen.
		JOptionPane.showMessageDialog(mainWindow, message, LanguageManager.getString("dialog.error.title"),
				JOptionPane.ERROR_MESSAGE);
	}

	public static void error(Throwable throwable) {
		showErrorMessage(null, throwable);
	}
}
