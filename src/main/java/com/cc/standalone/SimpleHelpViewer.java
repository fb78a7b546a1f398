package com.cc.standalone;

import com.cc.standalone.i18n.LanguageManager;

import java.awt.BorderLayout;
import java.io.IOException;
import java.net.URL;
import java.util.Locale;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Simple help viewer that displays help content in a tabbed interface.
 */
public class SimpleHelpViewer extends JFrame
{
	private static final long serialVersionUID = 1L;
	
	private JEditorPane htmlPane;
	private JTabbedPane tabbedPane;
	
	/**
	 * Private constructor.
	 * @param title the window title
	 */
	private SimpleHelpViewer(String title)
	{
		super(title);
	}
	
	/**
	 * Factory method to create a new help viewer.
	 * @param title ignored; the localized help title is always used
	 * @return the help viewer
	 */
	public static SimpleHelpViewer create(String title)
	{
		// Always use the localized title
		String localizedTitle = LanguageManager.getString("help.title");
		// The title argument is deliberately not used; the localized "help.title" string always
		// wins.
		SimpleHelpViewer viewer = new SimpleHelpViewer(localizedTitle);
		viewer.initializeComponents();
		viewer.setSize(700, 500);
		// A null argument centers the window on the screen, not on another component.
		viewer.setLocationRelativeTo(null); // Center on screen
		// Disposing on close frees only this viewer, so each create() gives a separate window that
		// can close on its own.
		viewer.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		
		return viewer;
	}
	
	/**
	 * Initialize the components of the help viewer.
	 */
	private void initializeComponents()
	{
		// This pane gets a link listener but is never added to the frame; the visible panes are
		// the ones each addHelpTab call builds.
		htmlPane = new JEditorPane();
		htmlPane.setEditable(false);
		htmlPane.setContentType("text/html");
		
		// Set up hyperlink handling
		htmlPane.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent e) {
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					try {
						URL u = e.getURL();
						// Handle external links in a browser
						if (u.getProtocol().equalsIgnoreCase("mailto") ||
							u.getProtocol().equalsIgnoreCase("http") ||
							u.getProtocol().equalsIgnoreCase("https") ||
							u.getProtocol().equalsIgnoreCase("ftp")) {
							// Only these four schemes leave for the system browser. Any other
							// scheme, such as jar: or file: for bundled pages, loads inside the
							// same pane.
							MiscUtils.openURL(u.toString());
						} else {
							// Handle internal links
							htmlPane.setPage(u);
						}
					} catch (IOException ex) {
						// A page that fails to load leaves the pane showing its old content and
						// reports the error in a dialog.
						JOptionPane.showMessageDialog(SimpleHelpViewer.this,
							LanguageManager.getString("help.error.message") + " " + ex.getMessage(),
							LanguageManager.getString("help.error.title"),
							JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});
		
		// Create tabbed pane for different help sections
		tabbedPane = new JTabbedPane();
		
		// About tab
		addHelpTab(LanguageManager.getString("help.about"), "about");
		
		// How to Enter Words tab
		addHelpTab(LanguageManager.getString("help.enterwords"), "enterwords");
		
		// Buttons tab
		addHelpTab(LanguageManager.getString("help.buttons"), "buttons");
		
		// Rebus tab
		addHelpTab(LanguageManager.getString("help.rebus"), "rebus");
		
		// Pencil Mode tab
		addHelpTab(LanguageManager.getString("help.pencil"), "pencil");
		
		// Add tabbed pane to content pane
		getContentPane().add(tabbedPane, BorderLayout.CENTER);
	}
	
	/**
	 * Add a help tab with the specified title and content ID.
	 * @param title the tab title
	 * @param contentId the content ID (matches the HTML file name)
	 */
	private void addHelpTab(String title, String contentId)
	{
		// An IOException from setPage still adds the tab, with an error page, so the tab count and
		// order always match the calls.
		try
		{
			JEditorPane pane = new JEditorPane();
			pane.setEditable(false);
			pane.setContentType("text/html");
			
			// Get the localized help URL
			URL url = getLocalizedHelpContent(contentId);
			// A null URL means neither the language folder nor the default folder has the file.
			if (url != null) {
				pane.setPage(url);
			} else {
				// Error message if no help content is available
				pane.setText("<html><body><h2>" + LanguageManager.getString("help.error.title") + 
					"</h2><p>" + LanguageManager.getString("help.error.message") + " " + 
					contentId + "</p></body></html>");
			}
			
			// Add hyperlink listener to handle links
			pane.addHyperlinkListener(new HyperlinkListener() {
				public void hyperlinkUpdate(HyperlinkEvent e) {
					if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
						try {
							URL u = e.getURL();
							// Handle external links in a browser
							if (u.getProtocol().equalsIgnoreCase("mailto") ||
								u.getProtocol().equalsIgnoreCase("http") ||
								u.getProtocol().equalsIgnoreCase("https") ||
								u.getProtocol().equalsIgnoreCase("ftp")) {
								MiscUtils.openURL(u.toString());
							} else {
								// Handle internal links
								pane.setPage(u);
							}
						} catch (IOException ex) {
							JOptionPane.showMessageDialog(SimpleHelpViewer.this,
								LanguageManager.getString("help.error.message") + " " + ex.getMessage(),
								LanguageManager.getString("help.error.title"),
								JOptionPane.ERROR_MESSAGE);
						}
					}
				}
			});
			
			JScrollPane scrollPane = new JScrollPane(pane);
			tabbedPane.addTab(title, scrollPane);
		}
		catch (IOException e)
		{
			JScrollPane scrollPane = new JScrollPane();
			JEditorPane errorPane = new JEditorPane("text/html",
				"<html><body><h2>" + LanguageManager.getString("help.error.title") + 
				"</h2><p>" + LanguageManager.getString("help.error.message") + " " + 
				e.getMessage() + "</p></body></html>");
			errorPane.setEditable(false);
			scrollPane.setViewportView(errorPane);
			tabbedPane.addTab(title, scrollPane);
		}
	}
	
	/**
	 * Shows the help viewer.
	 */
	public void showHelp()
	{
		setVisible(true);
	}
	
	/**
	 * Get the URL for a localized help content file.
	 * Tries to find a content file in the current locale, falling back
	 * to the default version if necessary.
	 * 
	 * @param contentId the HTML file name without extension (e.g., "about")
	 * @return URL to the help content, or null if none is found
	 */
	private URL getLocalizedHelpContent(String contentId)
	{
		Locale currentLocale = LanguageManager.getCurrentLocale();
		String language = currentLocale.getLanguage();
		
		// Try localized version
		URL url = getClass().getResource("/help/content/" + language + "/" + contentId + ".html");
		
		// If localized version not found, fall back to the default version
		if (url == null) {
			url = getClass().getResource("/help/content/" + contentId + ".html");
		}
		
		return url;
	}
}
