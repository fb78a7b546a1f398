package com.cc.standalone;

import java.awt.Desktop;
import java.awt.Frame;
import java.io.File;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * What differs between the platforms the program runs on.
 */
public class PlatformUtils {

	/**
	 * The empty default keeps a missing os.name from throwing; the platform then counts as not a
	 * Mac.
	 */
	public static final boolean IS_MAC = System.getProperty("os.name", "").toLowerCase().startsWith("mac");

	/**
	 * Shows a file chooser for the given extensions.
	 *
	 * @param save true for a save dialog, false for an open dialog
	 * @param initialDir the folder it starts in; null for the user's default
	 * @return the chosen file, or null when the dialog was cancelled
	 */
	public static File showFileChooser(Frame parent, String title, boolean save, String[] extensions,
			String initialDir) {
		JFileChooser chooser = new JFileChooser(initialDir);
		chooser.setDialogTitle(title);
		// Extensions are given without dots, and there must be at least one, or
		// FileNameExtensionFilter throws. For "puz" and "ipuz" the description reads "puz, ipuz".
		// The All Files filter stays available.
		chooser.setFileFilter(new FileNameExtensionFilter(String.join(", ", extensions), extensions));
		int result = save ? chooser.showSaveDialog(parent) : chooser.showOpenDialog(parent);
		// A save dialog returns the name as typed; no extension is added here.
		return result == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
	}

	/**
	 * Connects the platform's application menu and events to the program, where the platform has
	 * them; a null handler is left out.
	 *
	 * @param quit closes the puzzles; false when the user cancelled, and the program stays
	 * @param openFile opens a file that the platform hands to the program
	 */
	public static void registerApplicationHandlers(BooleanSupplier quit, Runnable about, Runnable preferences,
			Consumer<File> openFile) {
		if (!Desktop.isDesktopSupported())
			return;
		Desktop desktop = Desktop.getDesktop();
		if (quit != null && desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER))
			desktop.setQuitHandler((event, response) -> {
				if (quit.getAsBoolean())
					response.performQuit();
				else
					response.cancelQuit();
			});
		if (about != null && desktop.isSupported(Desktop.Action.APP_ABOUT))
			desktop.setAboutHandler(event -> about.run());
		if (preferences != null && desktop.isSupported(Desktop.Action.APP_PREFERENCES))
			desktop.setPreferencesHandler(event -> preferences.run());
		if (openFile != null && desktop.isSupported(Desktop.Action.APP_OPEN_FILE))
			desktop.setOpenFileHandler(event -> event.getFiles().forEach(openFile));
	}
}
