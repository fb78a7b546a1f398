package com.cc.standalone;

import java.awt.Desktop;
import java.net.URI;

/**
 * Small helpers for the standalone program.
 */
public class MiscUtils {

	/**
	 * Opens the address in the system browser: through java.awt.Desktop where the platform
	 * supports it, else with the platform's own opener.
	 */
	public static void openURL(String url) {
		try {
			// Support is checked first, since the Desktop calls throw where they are unsupported.
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(url));
				return;
			}
			// The fallback picks the opener by os.name. Anything that is neither mac nor win gets
			// xdg-open.
			String os = System.getProperty("os.name").toLowerCase();
			String[] command;
			if (os.contains("mac"))
				command = new String[] { "open", url };
			else if (os.contains("win"))
				command = new String[] { "rundll32", "url.dll,FileProtocolHandler", url };
			else
				command = new String[] { "xdg-open", url };
			Runtime.getRuntime().exec(command);
		} catch (Exception e) {
			System.err.println("Could not open " + url + ": " + e.getMessage());
		}
	}
}
